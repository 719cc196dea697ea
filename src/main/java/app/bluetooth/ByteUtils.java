/*
 * Turns manufacturer data and byte-array maps into log strings, and pulls a type byte and a 32-bit
 * id from the last manufacturer-data entry of an advertisement. BluetoothLink's scan callback uses
 * the two parsers.
 */
package app.bluetooth;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * 描述：字节工具类，用于打印和解析字节byte[]数组
 */
class ByteUtils
{

    /**
     * 以 {key=[bytes]} 的格式输出SparseArray
     */
    static String sparseToString(SparseArray<byte[]> data)
    {
        if (data == null)
        {
            return "null";
        }
        if (data.size() == 0)
        {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append('{');
        // Entries come out in SparseArray index order, which is ascending key order.
        for (int i = 0; i < data.size(); i++)
        {
            buffer.append(data.keyAt(i)).append("=").append(Arrays.toString(data.valueAt(i)));
            if (i < data.size() - 1)
            {
                buffer.append(", ");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    static <T> String mapToString(Map<T, byte[]> data)
    {
        if (data == null) return "null";
        if (data.isEmpty()) return "{}";
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        Iterator<Map.Entry<T, byte[]>> iterator = data.entrySet().iterator();
        while (iterator.hasNext())
        {
            T key = iterator.next().getKey();
            // Each value is looked up again with get(key) instead of being read from the entry.
            buffer.append(key).append("=").append(Arrays.toString(data.get(key)));
            if (iterator.hasNext())
            {
                buffer.append(", ");
            }
        }
        buffer.append("}");
        return buffer.toString();
    }

    //取最后一组数据的倒数第5个字节
    static int getLastByteAt(SparseArray<byte[]> data)
    {
        // Returns 0 for null or empty data, or when the last array is null or shorter than 5
        // bytes.
        byte result = 0;
        if (data != null && data.size() != 0)
        {
            // The last index holds the largest key, since SparseArray keeps its keys sorted.
            byte[] dataBytes = data.valueAt(data.size() - 1);
            if (dataBytes != null && dataBytes.length >= 5)
            {
                // Example: for a 9-byte array this reads index 4; the byte is signed, so 0xF0
                // comes back as -16.
                result = dataBytes[dataBytes.length - 5];
            }
        }
        return result;
    }

    //将最后一组数据的末尾4个字节按倒序拼成十六进制数并解析为long
    static long parseLastBytesAsLong(SparseArray<byte[]> data)
    {
        if (data == null) return 0;
        if (data.size() == 0) return 0;
        long result = 0;
        byte[] dataBytes = data.valueAt(data.size() - 1);
        StringBuilder buffer = new StringBuilder("");
        if (dataBytes != null && dataBytes.length >= 4)
        {
            // Reads the last four bytes from the end backwards, giving a little-endian unsigned
            // value: trailing bytes 01 02 03 04 build 04030201, which parses to 67305985.
            for (int i = dataBytes.length - 1; i >= dataBytes.length - 4; i--)
            {
                String hex = Integer.toHexString(dataBytes[i] & 0xFF);
                // Pads single-digit values to two hex digits so each byte keeps its place.
                if (hex.length() < 2) buffer.append(0);
                buffer.append(hex);
            }
            // At most eight hex digits, up to ffffffff, which fits in a long.
            result = Long.parseLong(buffer.toString(), 16);
        }
        return result;
    }

}
