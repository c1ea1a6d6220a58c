/*
 * Decodes framed packets whose multi-byte fields are stored low byte first. readHeader parses a
 * 7-byte header (start byte 39, packet length, marker, tag and a short kept in length) and can
 * collect it over several calls. readMarker then points source at the body, and the read methods
 * consume it from cursor. A negative cursor means header bytes are waiting in header. After a
 * parsed header, cursor is zero and limit and bodyLength hold the body size.
 */
package codec;

public final class ByteReader {

    public byte[] buffer;
    private byte[] header;
    public byte[] source;
    public int cursor;
    int limit;
    public int bodyLength;
    public int length;
    public short tag;
    byte marker;


    public final int getLimit() {
        return this.limit;
    }

    public ByteReader(int bufferSize) {
        this.buffer = new byte[bufferSize];
        this.header = new byte[7];
    }

    public final void reset() {
        this.cursor = 0;
        this.limit = 0;
    }

    public final int readHeader(byte[] input, int offset, int length) {

        /**
         * The header is 7 bytes long
         */
        int bytesProcessed;

        bytesProcessed = 7;

        /**
         * A negative cursor means part of the header arrived earlier; complete it
         */
        if (this.cursor < 0) {

            // This leaves the count of header bytes still missing: with 3 bytes kept earlier,
            // cursor is -3 and 4 are needed.
            bytesProcessed += this.cursor;

            /**
             * Still too few bytes: keep them after the earlier ones
             */
            if (length < bytesProcessed) {

                System.arraycopy(input, offset, this.header, -this.cursor, length);

                // cursor stays the negated count of stored bytes, so 3 kept plus 2 new gives -5.
                this.cursor -= length;

                return length;
            }

            System.arraycopy(input, offset, this.header, -this.cursor, bytesProcessed);

            // The completed header is parsed from the internal copy, and only the bytes taken from
            // input are reported.
            this.source = this.header;
            this.cursor = 0;
        }
        else {

            /**
             * Too few bytes for a whole header: keep them for the next call
             */
            if (length < bytesProcessed) {

                System.arraycopy(input, offset, this.header, 0, length);

                this.cursor = -length;

                return length;
            }

            // A whole header is present, so it is parsed in place and 7 is returned.
            this.source = input;
            this.cursor = offset;
        }

        /**
         * Check the start byte
         */
        if (readUnsignedByte() != 39)
            return 0;

        /**
         * Decode the body length (packet length minus the header)
         */
        int packetLength = readUnsignedShort();

        // A length below 7 cannot cover the header, so 0 is returned, as it is for a wrong start
        // byte.
        if (packetLength < 7)
            return 0;

        this.limit = packetLength - 7;
        this.bodyLength = this.limit;

        /**
         * Grow the buffer with some headroom when the body does not fit
         */
        if (this.limit > this.buffer.length) {

            // Adds a quarter for headroom, so a 100-byte body gets 125 bytes; earlier contents are
            // not carried over.
            byte[] larger = new byte[this.limit + (this.limit >> 2)];

            this.buffer = null;
            this.buffer = larger;
        }

        /**
         * Decode the remainder of the header
         */
        this.marker = (byte)readUnsignedByte();
        this.tag = (short)readUnsignedByte();
        this.length = readUnsignedShort();
        // Zero here makes the next readMarker read the body in place.
        this.cursor = 0;

        return bytesProcessed;
    }

    /**
     * With cursor zero, source becomes the caller's array at offset. Otherwise bodyLength bytes
     * are copied into buffer at cursor and reading restarts at its front. Returns the marker of
     * the last header.
     */
    public final byte readMarker(byte[] buffer, int offset) {

        if (this.cursor == 0) {

            this.cursor = offset;
            this.source = buffer;
        }
        else {

            System.arraycopy(buffer, offset, this.buffer, this.cursor, this.bodyLength);

            this.source = this.buffer;
            this.cursor = 0;
        }

        return this.marker;
    }

    public final void skip(int amount) {
        this.cursor += amount;
    }

    /**
     * Bytes for positions past the end of buffer still advance the cursor, which keeps later reads
     * aligned.
     */
    public final void readChars(char[] buffer, int length, int offset) {

        length += offset;

        for (int j = offset; j < length; j++) {

            if (j < buffer.length)
                buffer[j] = (char)readUnsignedByte();
            else
                this.cursor += 1;
        }
    }

    public final char[] readCharArray(int length) {

        char[] charArray = new char[length];

        for (int index = 0; index < charArray.length; index++)
            charArray[index] = (char)readUnsignedByte();

        return charArray;
    }

    /**
     * length counts bytes, so 5 bytes give 2 chars and the odd byte stays unread.
     */
    public final char[] readUtf16(int length) {

        char[] chars = new char[length / 2];

        for (int i = 0; i < chars.length; i++) {

            chars[i] = (char)readUnsignedShort();
        }
        return chars;
    }

    public final int readUnsignedByte() {
        return this.source[(this.cursor++)] & 0xFF;
    }

    /**
     * Sign-extended: bytes FF FF give -1, where readUnsignedShort gives 65535.
     */
    public final int readShort() {
        return (short)((this.source[(this.cursor++)] & 0xFF) | (this.source[(this.cursor++)] & 0xFF) << 8);
    }

    public final int readUnsignedShort() {
        return this.source[(this.cursor++)] & 0xFF | (this.source[(this.cursor++)] & 0xFF) << 8;
    }

    public final int readInt() {
        return this.source[(this.cursor++)] & 0xFF | (this.source[(this.cursor++)] & 0xFF) << 8 | (this.source[(this.cursor++)] & 0xFF) << 16 | (this.source[(this.cursor++)] & 0xFF) << 24;
    }

    public final long readPackedLong() {

        long shift = 0L;
        long result = 0L;

        for (int i = 0; i < 8; i++) {

            byte b = this.source[(this.cursor++)];

            // bytes with the high bit set are taken as unsigned values
            long value = (b & 0x80) == 128 ? ((b &= 0x7F) + 128) : b;

            // value is the unsigned byte, so byte i lands at bits 8*i and the sum equals an OR.
            result += (value << (int)shift);

            shift += 8L;
        }

        return result;
    }
}
