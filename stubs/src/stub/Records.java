// Stand-in for the Northwind Go server (the real one does not exist): small helpers to read the
// values of a received record (codec.TaggedRecord) and to make values for codec.RecordBuffer.add.
package stub;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import codec.ByteReader;
import codec.TaggedRecord;

/**
 * Entry types as codec.RecordBuffer.add(type, key, value) takes them: 1 NUL-ended 8-bit string
 * (char[], see text), 2 two-byte chars (char[]), 3 int16 (Integer), 4 int32 (Integer), 5 packed
 * digits (codec.CompactNumber), 6 and 9 u8 (Integer), 7 u16 length + bytes (byte[], see bytes),
 * 8 date (java.util.Date), 10 nested list (a RecordBuffer made with new RecordBuffer(null, n)).
 */
public final class Records {

    public static final int STRING = 1;
    public static final int WIDE = 2;
    public static final int INT16 = 3;
    public static final int INT32 = 4;
    public static final int DIGITS = 5;
    public static final int BYTE = 6;
    public static final int BLOB = 7;
    public static final int DATE = 8;
    public static final int NESTED = 10;

    private Records() {
    }

    /** A type-1 value: the client reads each char as one byte. */
    public static char[] text(String s) {
        return s.toCharArray();
    }

    /** A type-7 value made of the text's 8-bit bytes (the client reads them back as chars). */
    public static byte[] bytes(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string (type 1 or 2) or blob (type 7, as 8-bit chars) under key, or null. */
    public static String string(TaggedRecord record, int key) {
        Object value = record.getValue(1, key, null);
        return value == null ? null : new String((char[]) value);
    }

    /** The bytes of the blob (type 7) under key, or null. */
    public static byte[] blob(TaggedRecord record, int key) {
        ByteReader reader = (ByteReader) record.getValue(2, key, null);
        if (reader == null) {
            return null;
        }
        return Arrays.copyOfRange(reader.source, reader.cursor, reader.cursor + reader.getLimit());
    }

    /** The integer (type 3, 4, 6 or 9) under key, or fallback when there is none. */
    public static int integer(TaggedRecord record, int key, int fallback) {
        return record.indexOfKey(0, (short) key, 0) < 0 ? fallback : record.getIntByKey((short) key);
    }

    /**
     * The packed digits (type 5, codec.CompactNumber: two a byte, high nibble first, each char - 43,
     * nibble 0 ends an odd count) under key as text, e.g. "5.00", or null. TaggedRecord keeps no
     * way to get them, so this walks the entries of the record (rawBytes: header, then entries).
     */
    public static String digits(TaggedRecord record, int key) {
        byte[] b = record.rawBytes();
        return digits(b, new int[] {7}, (b[5] & 0xFF) | (b[6] & 0xFF) << 8, key);
    }

    /** Walks count entries from at[0] (left after them); nested lists are skipped, not searched. */
    private static String digits(byte[] b, int[] at, int count, int key) {
        String found = null;
        for (int i = 0; i < count; i++) {
            int type = (b[at[0]] & 0xFF) >> 4;
            int entryKey = (b[at[0]] & 0xF) << 8 | (b[at[0] + 1] & 0xFF);
            int p = at[0] + 2;
            if (type == 1) {
                while (b[p++] != 0) {
                }
            } else if (type == 2) {
                do {
                    p += 2;
                } while (b[p] != 0);
                p += 2;
            } else if (type == 5 || type == 7 || type == 10) {
                int length = (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8;
                p += 2;
                if (type == 10) {
                    at[0] = p;
                    digits(b, at, length, -1);
                    p = at[0];
                } else if (type == 5 && entryKey == key && found == null) {
                    StringBuilder text = new StringBuilder();
                    for (int j = 0; j < 2 * length; j++) {
                        int nibble = j % 2 == 0 ? (b[p + j / 2] & 0xFF) >> 4 : b[p + j / 2] & 0xF;
                        if (nibble == 0 && j % 2 == 1) {
                            break;
                        }
                        text.append((char) (nibble + 43));
                    }
                    found = text.toString();
                }
                if (type != 10) {
                    p += length;
                }
            } else {
                p += type == 3 ? 2 : type == 4 ? 4 : type == 8 ? 8 : 1;
            }
            at[0] = p;
        }
        return found;
    }

    /** The nested list (type 10) under key, or null. */
    public static TaggedRecord nested(TaggedRecord record, int key) {
        return (TaggedRecord) record.getValue(4, key, null);
    }
}
