/*
 * Base for a connection that writes outgoing data low byte first into outBuffer at outPosition.
 * Subclasses supply the transport through open, disconnect, processPacket, sendPacket and
 * flushBuffer. Every writer goes through writeByte, which calls flushBuffer when the buffer is
 * full, so flushBuffer must lower outPosition. Text and polling fields are static and shared, and
 * each constructor resets currentInterval to pollInterval.
 */
package codec;

public abstract class Connection {

    protected BlowfishCipher orderedCipher;
    protected BlowfishCipher unorderedCipher;

    protected byte[] outBuffer;
    protected volatile int outPosition;

    protected volatile int state = -1;
    protected volatile int linkState;

    public String disconnectReason;
    public static String peerClosedReason = "Connection closed by the server";

    public String host;

    public static String statusText;
    public static String noticeText;
    public static String connectingText = "Connecting";
    public static int pollInterval = 250;
    public static volatile int currentInterval;
    public static int ticksPerInterval = 1;

    public Connection() {
        currentInterval = pollInterval;
    }

    public abstract void disconnect();

    public abstract boolean open(ProtocolHandler handler, int reconnectAttempts, char[] host, char[] port);

    public abstract int processPacket(byte[] inputBuffer);

    public abstract void setIdle(boolean idle);

    public abstract void sendPacket(RecordBuffer record, boolean forceSend);

    public void setCiphers(BlowfishCipher ordered, BlowfishCipher unordered, byte[] connectionData) {
        this.orderedCipher = ordered;
        this.unorderedCipher = unordered;
    }

    public void requestClose() {
    }

    public int getState() {
        return state;
    }

    /**
     * Low 4 bits of value go above a low nibble of 3, then the next 8 bits follow: 0x25 gives
     * bytes 0x53, 0x02.
     */
    public final void writeTagged(int value) {
        writeByte(0x3 | (value & 0xF) << 4);
        writeByte(value >> 4);
    }

    public abstract void flushBuffer();

    /**
     * Keeps the low 8 bits. If the index overflows, the increment is undone and flushBuffer runs
     * before one retry.
     */
    public final void writeByte(int value) {
        try {
            this.outBuffer[(this.outPosition++)] = (byte)(value & 0xFF);
        }
        catch (Exception writeError) {
            // buffer full: flush it and retry
            this.outPosition -= 1;
            flushBuffer();
            this.outBuffer[(this.outPosition++)] = (byte)(value & 0xFF);
        }
    }

    /**
     * Example: start 10 and 5 encoded bytes give end 17, so 17-10-2 = 5 is written at 10 and 11
     * before outPosition returns to 17.
     */
    public final void writeEncodable(Writable encoder) {

        int start = this.outPosition;

        // reserve two bytes for the length prefix
        this.outPosition += 2;

        encoder.write(this);

        int end = this.outPosition;

        this.outPosition = start;

        writeShort(end - start - 2);

        this.outPosition = end;
    }

    public final void writeBytes(byte[] items) {

        int length = items.length;

        int offset = 0;

        // The first chunk fills all remaining space, and after each flush a chunk leaves one byte
        // free. The last piece that fits is copied after the loop.
        for (int chunk = this.outBuffer.length - this.outPosition; length > chunk; chunk = this.outBuffer.length - this.outPosition - 1) {

            System.arraycopy(items, offset, this.outBuffer, this.outPosition, chunk);

            this.outPosition += chunk;

            flushBuffer();

            length -= chunk;
            offset += chunk;
        }

        System.arraycopy(items, offset, this.outBuffer, this.outPosition, length);

        this.outPosition += length;
    }

    /**
     * Only each char's low byte is written. A NUL char is written and ends output at once, with no
     * second terminator.
     */
    public final void writeChars(char[] chars, int charCount, boolean terminate) {

        for (int index = 0; index < charCount; index++) {

            char value = chars[index];

            writeByte(value);

            if (value == '\000')
                return;
        }

        if (terminate)
            writeByte(0);
    }

    /**
     * Two bytes per char, low byte first; the terminator is two zero bytes.
     */
    final void writeWideChars(char[] chars, boolean terminate) {

        for (int index = 0; index < chars.length; index++) {

            writeByte(chars[index] & 0xFF);

            writeByte(chars[index] >>> 8);
        }

        if (terminate) {
            writeByte(0);
            writeByte(0);
        }
    }

    public final void writeShort(int value) {

        writeByte(value);
        writeByte(value >>> 8);
    }

    public final void writeInt(int value) {

        writeByte(value);
        writeByte(value >>> 8);
        writeByte(value >>> 16);
        writeByte(value >>> 24);
    }

    public final void writeLong(long value) {

        writeByte((int)value);
        writeByte((int)(value >>> 8));
        writeByte((int)(value >>> 16));
        writeByte((int)(value >>> 24));
        writeByte((int)(value >>> 32));
        writeByte((int)(value >>> 40));
        writeByte((int)(value >>> 48));
        writeByte((int)(value >>> 56));
    }

    /**
     * Returns the offset just past the two bytes, ready for the next write.
     */
    public static final int putShort(byte[] data, int offset, int value) {

        data[(offset++)] = (byte)(value & 0xFF);
        data[(offset++)] = (byte)(value >>> 8 & 0xFF);

        return offset;
    }

    /**
     * Unsigned, low byte first, matching putShort.
     */
    public static final int readShort(byte[] data, int offset) {
        return data[(offset++)] & 0xFF | (data[(offset++)] & 0xFF) << 8;
    }
}
