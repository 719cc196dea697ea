/*
 * Feeds ScanRecordParser one hand-built advertisement covering every handled field kind plus a
 * cut-off field, and a flags-only record that must yield no UUID list.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordParserTest {

    @Test
    public void uuidListsAndManufacturerDataAreReadUntilTheRecordIsCutShort() {
        // Fields: flags (type 0x01, ignored), two 16-bit UUIDs, one 32-bit, one 128-bit,
        // manufacturer 0x1234 with data 1, 2, 3, and a last field claiming 9 bytes with only 4
        // left, which stops parsing so 0x005A is never stored.
        byte[] record = {2, 0x01, 0x06,
                5, 0x03, (byte) 0xA8, (byte) 0xC5, 0x0F, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, (byte) 0xFF, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, (byte) 0x99,
                (byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00,
                6, (byte) 0xFF, 0x34, 0x12, 1, 2, 3,
                9, (byte) 0xFF, 0x5A, 0x00, 1};

        ScanRecordParser parsed = ScanRecordParser.parse(record);

        // UUID bytes are little-endian: A8 C5 reads as C5A8, and the 128-bit bytes FF down to 00
        // reversed give 00112233-4455-6677-8899-AABBCCDDEEFF.
        assertEquals(Arrays.asList(ParcelUuid.fromString("0000C5A8-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("12345678-0000-1000-8000-00805F9B34FB"),
                ParcelUuid.fromString("00112233-4455-6677-8899-AABBCCDDEEFF")), parsed.getServiceUuids());
        assertEquals(1, parsed.getManufacturerData().size());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getManufacturerData().get(0x1234));
        assertNull(ScanRecordParser.parse(new byte[] {2, 0x01, 0x06}).getServiceUuids());
    }
}
