/*
 * Computes SHA-1 over bytes fed through update. Bytes gather in a 4-byte buffer into big-endian
 * words that fill w[0..15], and the sixteenth word triggers transform. transform expands w to 80
 * words, runs four 20-round stages and adds the result into h0 to h4. When given no stream,
 * finishDigest pads the data, hashes the last block, returns the 20-byte hash and resets.
 */
package codec;

public class Sha1Digest implements Digest {

    private byte[] buffer;
    private int bufferOffset;

    private long byteCount;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Cleared after each transform, so unused words act as zero padding.
     */
    private int[] w;
    private int wordIndex;

    public Sha1Digest() {

        this.w = new int[80];
        this.buffer = new byte[4];
        this.bufferOffset = 0;

        this.reset();
    }

    private void processByte(byte value) {

        this.buffer[(this.bufferOffset++)] = value;

        if (this.bufferOffset == this.buffer.length) {

            this.processWord(this.buffer, 0);
            this.bufferOffset = 0;
        }

        this.byteCount += 1L;
    }

    public final void update(byte[] data) {
        update(data, 0, data.length);
    }

    /**
     * Finishes a pending partial word byte by byte, takes whole words straight from data, then
     * buffers the rest. The > test sends an exact final 4 bytes down the byte path, with the same
     * result.
     */
    public final void update(byte[] data, int offset, int length) {

        while (this.bufferOffset != 0 && length > 0) {

            processByte(data[offset]);

            offset++;
            length--;
        }

        while (length > this.buffer.length) {

            processWord(data, offset);

            offset += this.buffer.length;
            length -= this.buffer.length;

            this.byteCount += this.buffer.length;
        }

        while (length > 0) {

            processByte(data[offset]);

            offset++;
            length--;
        }
    }

    private void processWord(byte[] data, int offset) {

        // Big-endian: bytes 61 62 63 80 give 0x61626380.
        this.w[(this.wordIndex++)] = (((data[(offset + 0)] & 0xFF) << 24) << 0 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF);

        if (this.wordIndex == 16)
            transform();
    }

    private void writeWord(int word, byte[] out, int offset) {
        out[(offset + 0)] = (byte)(word >>> 24);
        out[(offset + 1)] = (byte)(word >>> 16);
        out[(offset + 2)] = (byte)(word >>> 8);
        out[(offset + 3)] = (byte)word;
    }

    private void appendLength(long bitLength) {

        // Past 14 words the two length words do not fit, so this block is hashed first. 56 message
        // bytes plus the 0x80 word reach 15 words; 55 bytes reach 14 and fit.
        if (this.wordIndex > 14)
            transform();

        this.w[14] = (int)(bitLength >>> 32);
        this.w[15] = (int)(bitLength & 0xFFFFFFFFFFFFFFFFL);
    }

    public final byte[] finishDigest(Connection stream) {

        // Taken before padding: 3 bytes give 24 bits.
        long bitLength = this.byteCount << 3;

        processByte((byte)-128);

        while (this.bufferOffset != 0)
            processByte((byte)0);

        appendLength(bitLength);
        transform();

        if (stream == null) {

            byte[] digest = new byte[20];

            writeWord(this.h0, digest, 0);
            writeWord(this.h1, digest, 4);
            writeWord(this.h2, digest, 8);
            writeWord(this.h3, digest, 12);
            writeWord(this.h4, digest, 16);

            reset();

            return digest;
        }

        return null;
    }

    private void reset() {

        this.byteCount = 0L;
        this.bufferOffset = 0;

        for (int index = 0; index < this.buffer.length; index++)
            this.buffer[index] = 0;

        // Standard SHA-1 initial chaining values.
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.wordIndex = 0;

        for (int index = 0; index != this.w.length; index++)
            this.w[index] = 0;
    }

    private static int ch(int x, int y, int z) {
        // Takes each bit from y where x is 1 and from z where x is 0.
        return x & y | (x ^ 0xFFFFFFFF) & z;
    }

    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z) {
        // Sets each bit that at least two inputs share.
        return x & y | x & z | y & z;
    }

    private static int rotateLeft(int value, int bits) {
        return value << bits | value >>> (32 - bits);
    }

    private void transform() {

        for (int i = 16; i <= 79; i++) {
            this.w[i] = rotateLeft(this.w[(i - 3)] ^ this.w[(i - 8)] ^ this.w[(i - 14)] ^ this.w[(i - 16)], 1);
        }

        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;

        // Each 20-round stage uses its own bit function and constant, then shifts the working
        // values along.
        for (int i = 0; i <= 19; i++) {

            int t = rotateLeft(a, 5) + ch(b, c, d) + e + this.w[i] + 1518500249;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 20; i <= 39; i++) {

            int t = rotateLeft(a, 5) + parity(b, c, d) + e + this.w[i] + 1859775393;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 40; i <= 59; i++) {

            int t = rotateLeft(a, 5) + majority(b, c, d) + e + this.w[i] + -1894007588;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 60; i <= 79; i++) {

            int t = rotateLeft(a, 5) + parity(b, c, d) + e + this.w[i] + -899497514;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        // Adding back into the chaining values carries state from block to block.
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.wordIndex = 0;

        for (int i = 0; i != this.w.length; i++)
            this.w[i] = 0;
    }

    public final void write(Connection stream) {
        finishDigest(stream);
    }
}
