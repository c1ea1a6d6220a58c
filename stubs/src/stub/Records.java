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

    /** The nested list (type 10) under key, or null. */
    public static TaggedRecord nested(TaggedRecord record, int key) {
        return (TaggedRecord) record.getValue(4, key, null);
    }
}
