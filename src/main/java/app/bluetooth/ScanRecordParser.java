/*
 * Parses a raw BLE advertisement into its service UUIDs and manufacturer data. parse walks the
 * bytes as a chain of fields, each a length byte followed by a type byte and data. UUID fields go
 * to parseUuids and manufacturer fields go straight into the SparseArray; the getters then read
 * the filled parser. Objects only come from parse, because the constructor is private.
 */
package app.bluetooth;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 描述：解析BLE广播数据（AD结构：长度、类型、数据），取出服务UUID列表和厂商数据
 */
public class ScanRecordParser
{

    private static final int TYPE_UUID16_PARTIAL = 0x02;
    private static final int TYPE_UUID16_COMPLETE = 0x03;
    private static final int TYPE_UUID32_PARTIAL = 0x04;
    private static final int TYPE_UUID32_COMPLETE = 0x05;
    private static final int TYPE_UUID128_PARTIAL = 0x06;
    private static final int TYPE_UUID128_COMPLETE = 0x07;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    //蓝牙基础UUID 0000xxxx-0000-1000-8000-00805F9B34FB 的高、低64位（xxxx部分为0）
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    //服务UUID列表，广播中没有时为null
    private List<ParcelUuid> serviceUuids;
    //厂商数据：键为小端序的16位厂商ID，值为其后的数据
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();

    private ScanRecordParser()
    {
    }

    /**
     * 解析广播数据。长度字节为0时结束；某一段长度超出数组末尾时停止解析（不抛异常），
     * 已解析的部分保留。null 得到空结果。
     */
    public static ScanRecordParser parse(byte[] advertisement)
    {
        ScanRecordParser parser = new ScanRecordParser();
        if (advertisement == null) return parser;
        int pos = 0;
        while (pos < advertisement.length)
        {
            // The length byte counts the type byte plus the data, so a field occupies fieldLength
            // bytes after it; & 0xFF reads lengths up to 255 as positive.
            int fieldLength = advertisement[pos++] & 0xFF;
            if (fieldLength == 0) break;
            // This check also covers the type byte read next, because fieldLength is at least 1
            // here; e.g. with 4 bytes left after the length byte, a length of 9 stops the loop and
            // nothing of that field is kept.
            if (pos + fieldLength > advertisement.length) break;
            int type = advertisement[pos] & 0xFF;
            int dataStart = pos + 1;
            // A field of length 1 has no data, so parseUuids reads nothing and manufacturer data
            // is skipped.
            int dataLength = fieldLength - 1;
            switch (type)
            {
                case TYPE_UUID16_PARTIAL:
                case TYPE_UUID16_COMPLETE:
                    parser.parseUuids(advertisement, dataStart, dataLength, 2);
                    break;
                case TYPE_UUID32_PARTIAL:
                case TYPE_UUID32_COMPLETE:
                    parser.parseUuids(advertisement, dataStart, dataLength, 4);
                    break;
                case TYPE_UUID128_PARTIAL:
                case TYPE_UUID128_COMPLETE:
                    parser.parseUuids(advertisement, dataStart, dataLength, 16);
                    break;
                case TYPE_MANUFACTURER_DATA:
                    if (dataLength >= 2)
                    {
                        // The first two data bytes are the company ID, low byte first: 0x34, 0x12
                        // gives 0x1234.
                        int companyId = (advertisement[dataStart] & 0xFF) | ((advertisement[dataStart + 1] & 0xFF) << 8);
                        // A later field with the same ID replaces the earlier entry; with exactly
                        // two data bytes the stored array is empty.
                        parser.manufacturerData.put(companyId,
                                Arrays.copyOfRange(advertisement, dataStart + 2, dataStart + dataLength));
                    }
                    break;
                default:
                    break;
            }
            // pos already points past the length byte, so adding fieldLength lands on the next
            // field's length byte.
            pos += fieldLength;
        }
        return parser;
    }

    //按 uuidLength 字节一个（小端序）读出UUID，末尾不足一个的字节忽略
    private void parseUuids(byte[] bytes, int start, int length, int uuidLength)
    {
        // The loop bound drops a trailing partial UUID: 5 data bytes with uuidLength 2 give two
        // UUIDs and ignore the last byte.
        for (int offset = start; offset + uuidLength <= start + length; offset += uuidLength)
        {
            UUID uuid;
            if (uuidLength == 16)
            {
                long lsb = 0;
                long msb = 0;
                // Bytes arrive least significant first, so the first 8 bytes reversed form the low
                // half and bytes 15 down to 8 the high half.
                for (int i = 7; i >= 0; i--) lsb = (lsb << 8) | (bytes[offset + i] & 0xFF);
                for (int i = 15; i >= 8; i--) msb = (msb << 8) | (bytes[offset + i] & 0xFF);
                uuid = new UUID(msb, lsb);
            }
            else
            {
                long value = 0;
                // Reading from the last byte back builds the little-endian number in a long, so
                // 32-bit values at or above 0x80000000 do not sign-extend.
                for (int i = uuidLength - 1; i >= 0; i--) value = (value << 8) | (bytes[offset + i] & 0xFF);
                // Shifting by 32 puts the short value in the top 32 bits of the base's high half:
                // 0x180F gives 0x0000180F00001000, i.e. 0000180F-0000-1000-8000-00805F9B34FB.
                uuid = new UUID(BASE_UUID_MSB | (value << 32), BASE_UUID_LSB);
            }
            // The list is created lazily, which is why getServiceUuids returns null when no UUID
            // was read; duplicates are kept in advertisement order.
            if (serviceUuids == null) serviceUuids = new ArrayList<>();
            serviceUuids.add(new ParcelUuid(uuid));
        }
    }

    /**
     * 服务UUID列表，广播中没有时返回null
     */
    public List<ParcelUuid> getServiceUuids()
    {
        return serviceUuids;
    }

    /**
     * 厂商数据，键为厂商ID（小端序），值为其后的数据
     */
    public SparseArray<byte[]> getManufacturerData()
    {
        // Returns the parser's own instance, never null; it is empty when the advertisement had no
        // usable manufacturer field.
        return manufacturerData;
    }

    @Override
    public String toString()
    {
        return "ScanRecordParser [serviceUuids=" + serviceUuids
                + ", manufacturerData=" + ByteUtils.sparseToString(manufacturerData) + "]";
    }

}
