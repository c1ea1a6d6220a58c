/*
 * Builds outgoing records as parallel arrays of tag, code and value and serializes them through a
 * Connection. A static current buffer from init takes fields through the static write methods.
 * Nested buffers come from a static pool that obtain hands out and that flush or send recycles by
 * resetting poolIndex. writeHeader emits the 7-byte layout that ByteReader.readHeader parses.
 */
package codec;

import java.util.Calendar;
import java.util.Date;

public final class RecordBuffer {

    private static RecordBuffer current;
    private static RecordBuffer[] pool;

    private static int poolIndex;
    private static int poolSize;

    public Connection stream;

    private byte[] tags;
    private short[] codes;

    private Object[] values;
    private int count;

    private short codeValue;
    private int tagValue;

    /**
     * Creates a buffer of poolSize with no connection on first use of a slot. init must run first,
     * and at most poolCount buffers fit between resets.
     */
    public static final RecordBuffer obtain() {

        RecordBuffer recordBuffer = pool[poolIndex];

        if (recordBuffer == null) {

            recordBuffer = new RecordBuffer(null, poolSize);
            pool[poolIndex] = recordBuffer;
        }

        poolIndex += 1;

        return recordBuffer;
    }

    public static final RecordBuffer init(Connection connection, int size, int poolCount, int pooledSize) {

        current = new RecordBuffer(connection, size);
        pool = new RecordBuffer[poolCount];

        poolSize = pooledSize;

        return current;
    }

    public static final void write(int tag, short code) {
        current.flush(tag, code);
    }

    public static final void write(int tag, short code, Object value) {
        current.add(tag, code, value);
    }

    public RecordBuffer(Connection connection, int size) {

        this.stream = connection;
        this.tags = new byte[size];
        this.codes = new short[size];
        this.values = new Object[size];
    }

    /**
     * Fields build up until writeHeader resets count; the arrays hold up to size fields.
     */
    public final void add(int tag, short code, Object value) {

        this.tags[this.count] = (byte)tag;
        this.codes[this.count] = code;
        this.values[this.count] = value;

        this.count++;
    }

    /**
     * Resets the pool, stores the header tag and code and passes this buffer on. It differs from
     * send only in passing false for forceSend.
     */
    public final void flush(int tag, short code) {

        poolIndex = 0;

        this.tagValue = tag;
        this.codeValue = code;

        this.stream.sendPacket(this, false);
    }

    public final void send(int tag, short code) {

        poolIndex = 0;

        this.tagValue = tag;
        this.codeValue = code;

        this.stream.sendPacket(this, true);
    }

    /**
     * Each field starts with type in the high nibble and code bits 8-11 in the low nibble, then
     * code bits 0-7. Type 3 with code 0x1A5 gives 0x31, 0xA5. An unlisted type writes only these
     * two bytes.
     */
    public final void writeTo(Connection connection) {

        for (int index = 0; index < this.count; index++) {

            byte type = this.tags[index];

            connection.writeByte((type & 0xF) << 4 | (this.codes[index] & 0xF00) >> 8);
            connection.writeByte(this.codes[index] & 0xFF);

            Object object = this.values[index];

            switch (type) {

                case 1: {

                    // 8-bit chars ending in a NUL.
                    char[] charArray = (char[])object;

                    connection.writeChars(charArray, charArray.length, true);

                    continue;
                }

                case 2: {

                    // UTF-16 low byte first, with a two-byte terminator.
                    connection.writeWideChars((char[])object, true);

                    continue;
                }

                case 3: {

                    connection.writeShort(((Integer)object).intValue());

                    continue;
                }

                case 4: {

                    connection.writeInt(((Integer)object).intValue());

                    continue;
                }

                case 5: {

                    ((CompactNumber)object).writeTo(connection, true);

                    continue;
                }

                case 6:

                case 9: {

                    connection.writeByte(((Integer)object).intValue());

                    continue;
                }

                case 7: {

                    // A byte array gets an explicit length short; any other value must be Writable
                    // and gets a backfilled length.
                    if (object.getClass().isArray()) {

                        byte[] byteArray = (byte[])object;

                        connection.writeShort(byteArray.length);
                        connection.writeBytes(byteArray);
                        continue;
                    }
                    connection.writeEncodable((Writable)object);

                    continue;
                }

                case 8: {

                    connection.writeLong(toFileTime(((Date)object).getTime()));

                    continue;
                }

                case 10: {

                    RecordBuffer recordBuffer = (RecordBuffer)object;

                    // Nested buffer: its field count, its fields, then it is emptied for reuse.
                    connection.writeShort(recordBuffer.count);

                    recordBuffer.writeTo(connection);

                    recordBuffer.count = 0;
                }
            }
        }
    }

    /**
     * Writes start byte 39, total length, tag, code and field count, then zeroes count, so a later
     * writeTo writes nothing.
     */
    public final void writeHeader(Connection connection, int length) {

        connection.writeByte(39);

        connection.writeShort(length);

        connection.writeByte(tagValue);
        connection.writeByte(codeValue);

        connection.writeShort(count);

        count = 0;
    }

    // Converts between 100-nanosecond units since 1601 and Java milliseconds since 1970
    public static final long fromFileTime(long fileTime) {
        return fileTime / 10000L - 11644473600000L;
    }

    public static final long toFileTime(long millis) {
        // toFileTime(0) gives 116444736000000000, and fromFileTime turns that back into 0.
        return (millis + 11644473600000L) * 10000L;
    }

    /**
     * Writes dd/mm/yy from DAY_OF_MONTH, MONTH (zero-based, hence +1) and YEAR: 7 March 2024 gives
     * 07/03/24, and 1999 gives 99. Returns the 8 chars written.
     */
    public static final int formatDate(Calendar calendar, char[] chars, int offset) {

        int day = calendar.get(5);
        int month = calendar.get(2);

        month = month + 1;
        month = month + 0;

        int year = calendar.get(1);
        year = year >= 2000 ? (year - 2000) : (year - 1900);

        int position = offset;

        chars[(position++)] = (char)(day / 10 + 48);
        chars[(position++)] = (char)(day % 10 + 48);
        chars[(position++)] = '/';
        chars[(position++)] = (char)(month / 10 + 48);
        chars[(position++)] = (char)(month % 10 + 48);
        chars[(position++)] = '/';
        chars[(position++)] = (char)(year / 10 + 48);
        chars[(position++)] = (char)(year % 10 + 48);

        return position - offset;
    }

    /**
     * Writes a 24-hour hh:mm from HOUR (0-11), MINUTE and AM_PM: 3:05 PM gives 15:05. Returns 5.
     */
    public static final int formatTime(Calendar calendar, char[] chars, int offset) {

        int hour = calendar.get(10);
        int minute = calendar.get(12);
        int amPm = calendar.get(9);

        if (amPm == 1)
            hour += 12;

        int position = offset;

        chars[(position++)] = (char)(hour / 10 + 48);
        chars[(position++)] = (char)(hour % 10 + 48);

        chars[(position++)] = ':';
        chars[(position++)] = (char)(minute / 10 + 48);
        chars[(position++)] = (char)(minute % 10 + 48);

        return position - offset;
    }
}
