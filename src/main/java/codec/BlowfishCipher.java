/*
 * Implements the Blowfish block cipher on 8-byte big-endian blocks, with a byte-wise counter mask
 * for any tail shorter than a block. The constructor copies starting tables from preset and mixes
 * the key into them, and every later call uses those tables. encrypt works in place. decrypt reads
 * ciphertext from the stream given to setStream, so setStream must be called first.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class BlowfishCipher {

    private int[] pArray;
    /**
     * Four 256-entry substitution tables, indexed by the bytes of a 32-bit half, with s0 taking
     * the high byte.
     */
    private int[] s0;
    private int[] s1;
    private int[] s2;
    private int[] s3;
    /**
     * Ciphertext source for decryptBlock; each decrypt rewinds it to its mark.
     */
    private DataInputStream input;

    /**
     * preset holds the starting P-array at index 0 and the S-boxes at 1 to 4. They are copied, so
     * key mixing leaves the caller's arrays unchanged.
     */
    public BlowfishCipher(byte[] keyBytes, Object[] preset) {
        if (preset != null) {
            pArray = new int[18];
            s0 = new int[256];
            s1 = new int[256];
            s2 = new int[256];
            s3 = new int[256];
            System.arraycopy((int[]) preset[0], 0, pArray, 0, pArray.length);
            System.arraycopy((int[]) preset[1], 0, s0, 0, s0.length);
            System.arraycopy((int[]) preset[2], 0, s1, 0, s1.length);
            System.arraycopy((int[]) preset[3], 0, s2, 0, s2.length);
            System.arraycopy((int[]) preset[4], 0, s3, 0, s3.length);
        }
        int length = keyBytes.length;
        // With an empty key the tables stay exactly as copied.
        if (length == 0) {
            return;
        }
        // Key bytes are used cyclically, four per subkey, high byte first; key {1, 2, 3} gives
        // 0x01020301, then 0x02030102.
        int keyPos = 0, keyWord = 0;
        for (int i = 0; i < pArray.length; i++) {
            for (int j = 0; j < 4; j++) {
                keyWord = keyWord << 8 | keyBytes[keyPos] & 0xff;
                if (++keyPos == length) {
                    keyPos = 0;
                }
            }
            pArray[i] ^= keyWord;
        }
        // A zero block is encrypted repeatedly in place, and each result replaces the next two
        // entries. Every step depends on all earlier ones, so the loop order is fixed: 9 blocks
        // fill pArray and 128 fill each S-box.
        byte[] buf = new byte[8];
        for (int i = 0; i < pArray.length; i += 2) {
            encryptBlock(buf, 0);
            pArray[i] = readWord(buf, 0);
            pArray[i + 1] = readWord(buf, 4);
        }
        int boxLength = s0.length;
        for (int i = 0; i < boxLength; i += 2) {
            encryptBlock(buf, 0);
            s0[i] = readWord(buf, 0);
            s0[i + 1] = readWord(buf, 4);
        }
        for (int i = 0; i < boxLength; i += 2) {
            encryptBlock(buf, 0);
            s1[i] = readWord(buf, 0);
            s1[i + 1] = readWord(buf, 4);
        }
        for (int i = 0; i < boxLength; i += 2) {
            encryptBlock(buf, 0);
            s2[i] = readWord(buf, 0);
            s2[i + 1] = readWord(buf, 4);
        }
        for (int i = 0; i < boxLength; i += 2) {
            encryptBlock(buf, 0);
            s3[i] = readWord(buf, 0);
            s3[i + 1] = readWord(buf, 4);
        }
    }

    /**
     * Runs sixteen unrolled Feistel rounds. Each round XORs one half with F of the other and a
     * round subkey, where F is ((s0[a] + s1[b]) ^ s2[c]) + s3[d] over that half's bytes from high
     * to low; this grouping holds because + binds tighter than ^.
     */
    private void encryptBlock(byte[] block, int offset) {
        int left = readWord(block, offset), right = readWord(block, offset + 4);
        int[] s0 = this.s0, s1 = this.s1, s2 = this.s2, s3 = this.s3, p = this.pArray;
        int x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12, x13, x14, x15, x16, x17, x18;
        x1 = left ^ p[0];
        x2 = right ^ ((s0[x1 >>> 24] + s1[(x1 >>> 16) & 0xff] ^ s2[(x1 >>> 8) & 0xff]) + s3[x1 & 0xff] ^ p[1]);
        x3 = x1 ^ ((s0[x2 >>> 24] + s1[(x2 >>> 16) & 0xff] ^ s2[(x2 >>> 8) & 0xff]) + s3[x2 & 0xff] ^ p[2]);
        x4 = x2 ^ ((s0[x3 >>> 24] + s1[(x3 >>> 16) & 0xff] ^ s2[(x3 >>> 8) & 0xff]) + s3[x3 & 0xff] ^ p[3]);
        x5 = x3 ^ ((s0[x4 >>> 24] + s1[(x4 >>> 16) & 0xff] ^ s2[(x4 >>> 8) & 0xff]) + s3[x4 & 0xff] ^ p[4]);
        x6 = x4 ^ ((s0[x5 >>> 24] + s1[(x5 >>> 16) & 0xff] ^ s2[(x5 >>> 8) & 0xff]) + s3[x5 & 0xff] ^ p[5]);
        x7 = x5 ^ ((s0[x6 >>> 24] + s1[(x6 >>> 16) & 0xff] ^ s2[(x6 >>> 8) & 0xff]) + s3[x6 & 0xff] ^ p[6]);
        x8 = x6 ^ ((s0[x7 >>> 24] + s1[(x7 >>> 16) & 0xff] ^ s2[(x7 >>> 8) & 0xff]) + s3[x7 & 0xff] ^ p[7]);
        x9 = x7 ^ ((s0[x8 >>> 24] + s1[(x8 >>> 16) & 0xff] ^ s2[(x8 >>> 8) & 0xff]) + s3[x8 & 0xff] ^ p[8]);
        x10 = x8 ^ ((s0[x9 >>> 24] + s1[(x9 >>> 16) & 0xff] ^ s2[(x9 >>> 8) & 0xff]) + s3[x9 & 0xff] ^ p[9]);
        x11 = x9 ^ ((s0[x10 >>> 24] + s1[(x10 >>> 16) & 0xff] ^ s2[(x10 >>> 8) & 0xff]) + s3[x10 & 0xff] ^ p[10]);
        x12 = x10 ^ ((s0[x11 >>> 24] + s1[(x11 >>> 16) & 0xff] ^ s2[(x11 >>> 8) & 0xff]) + s3[x11 & 0xff] ^ p[11]);
        x13 = x11 ^ ((s0[x12 >>> 24] + s1[(x12 >>> 16) & 0xff] ^ s2[(x12 >>> 8) & 0xff]) + s3[x12 & 0xff] ^ p[12]);
        x14 = x12 ^ ((s0[x13 >>> 24] + s1[(x13 >>> 16) & 0xff] ^ s2[(x13 >>> 8) & 0xff]) + s3[x13 & 0xff] ^ p[13]);
        x15 = x13 ^ ((s0[x14 >>> 24] + s1[(x14 >>> 16) & 0xff] ^ s2[(x14 >>> 8) & 0xff]) + s3[x14 & 0xff] ^ p[14]);
        x16 = x14 ^ ((s0[x15 >>> 24] + s1[(x15 >>> 16) & 0xff] ^ s2[(x15 >>> 8) & 0xff]) + s3[x15 & 0xff] ^ p[15]);
        x17 = x15 ^ (s0[x16 >>> 24] + s1[(x16 >>> 16) & 0xff] ^ s2[(x16 >>> 8) & 0xff]) + s3[x16 & 0xff];
        // p[16] and p[17] whiten the final halves, which are written back swapped.
        x18 = x16;
        left = x17 ^ p[16];
        right = x18 ^ p[17];
        writeWord(block, offset, right);
        writeWord(block, offset + 4, left);
    }

    /**
     * Inverts encryptBlock by running the rounds with subkeys p[17] down to p[0]. Its input words
     * come from input, not from block. Each call consumes 8 stream bytes and throws EOFException
     * when they run out.
     */
    private void decryptBlock(byte[] block, int offset) throws IOException {
        int left = input.readInt(), right = input.readInt();
        int[] s0 = this.s0, s1 = this.s1, s2 = this.s2, s3 = this.s3, p = this.pArray;
        int x1, x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12, x13, x14, x15, x16, x17, x18;
        x1 = left ^ p[17];
        x2 = right ^ ((s0[x1 >>> 24] + s1[(x1 >>> 16) & 0xff] ^ s2[(x1 >>> 8) & 0xff]) + s3[x1 & 0xff] ^ p[16]);
        x3 = x1 ^ ((s0[x2 >>> 24] + s1[(x2 >>> 16) & 0xff] ^ s2[(x2 >>> 8) & 0xff]) + s3[x2 & 0xff] ^ p[15]);
        x4 = x2 ^ ((s0[x3 >>> 24] + s1[(x3 >>> 16) & 0xff] ^ s2[(x3 >>> 8) & 0xff]) + s3[x3 & 0xff] ^ p[14]);
        x5 = x3 ^ ((s0[x4 >>> 24] + s1[(x4 >>> 16) & 0xff] ^ s2[(x4 >>> 8) & 0xff]) + s3[x4 & 0xff] ^ p[13]);
        x6 = x4 ^ ((s0[x5 >>> 24] + s1[(x5 >>> 16) & 0xff] ^ s2[(x5 >>> 8) & 0xff]) + s3[x5 & 0xff] ^ p[12]);
        x7 = x5 ^ ((s0[x6 >>> 24] + s1[(x6 >>> 16) & 0xff] ^ s2[(x6 >>> 8) & 0xff]) + s3[x6 & 0xff] ^ p[11]);
        x8 = x6 ^ ((s0[x7 >>> 24] + s1[(x7 >>> 16) & 0xff] ^ s2[(x7 >>> 8) & 0xff]) + s3[x7 & 0xff] ^ p[10]);
        x9 = x7 ^ ((s0[x8 >>> 24] + s1[(x8 >>> 16) & 0xff] ^ s2[(x8 >>> 8) & 0xff]) + s3[x8 & 0xff] ^ p[9]);
        x10 = x8 ^ ((s0[x9 >>> 24] + s1[(x9 >>> 16) & 0xff] ^ s2[(x9 >>> 8) & 0xff]) + s3[x9 & 0xff] ^ p[8]);
        x11 = x9 ^ ((s0[x10 >>> 24] + s1[(x10 >>> 16) & 0xff] ^ s2[(x10 >>> 8) & 0xff]) + s3[x10 & 0xff] ^ p[7]);
        x12 = x10 ^ ((s0[x11 >>> 24] + s1[(x11 >>> 16) & 0xff] ^ s2[(x11 >>> 8) & 0xff]) + s3[x11 & 0xff] ^ p[6]);
        x13 = x11 ^ ((s0[x12 >>> 24] + s1[(x12 >>> 16) & 0xff] ^ s2[(x12 >>> 8) & 0xff]) + s3[x12 & 0xff] ^ p[5]);
        x14 = x12 ^ ((s0[x13 >>> 24] + s1[(x13 >>> 16) & 0xff] ^ s2[(x13 >>> 8) & 0xff]) + s3[x13 & 0xff] ^ p[4]);
        x15 = x13 ^ ((s0[x14 >>> 24] + s1[(x14 >>> 16) & 0xff] ^ s2[(x14 >>> 8) & 0xff]) + s3[x14 & 0xff] ^ p[3]);
        x16 = x14 ^ ((s0[x15 >>> 24] + s1[(x15 >>> 16) & 0xff] ^ s2[(x15 >>> 8) & 0xff]) + s3[x15 & 0xff] ^ p[2]);
        x17 = x15 ^ (s0[x16 >>> 24] + s1[(x16 >>> 16) & 0xff] ^ s2[(x16 >>> 8) & 0xff]) + s3[x16 & 0xff];
        x18 = x16;
        left = x17 ^ p[1];
        right = x18 ^ p[0];
        writeWord(block, offset, right);
        writeWord(block, offset + 4, left);
    }

    /**
     * ByteArrayInputStream caps the end at buffer.length, so every byte from offset on is
     * readable, and the mark makes each decrypt restart at offset.
     */
    public final void setStream(byte[] buffer, int offset) {
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer, offset, buffer.length);
        input = new DataInputStream(stream);
        input.mark(buffer.length);
    }

    /**
     * length is an end index, not a count. Whole blocks are decrypted from offset while they end
     * by length, then the tail bytes are copied from the stream and unmasked. Any exception, such
     * as running out of stream, ends the call quietly and keeps the bytes already written.
     */
    public final void decrypt(byte[] data, int offset, int length) {
        try {
            input.reset();
            int len = length - 8;
            for (; offset <= len; offset += 8) {
                decryptBlock(data, offset);
            }
            // len is now the tail size: length minus the first unblocked offset.
            len += 8;
            len -= offset;
            input.read(data, offset, len);
            // bytes that do not fill a whole block are xored with a counter starting at 209
            for (int counter = 209, end = counter + len; counter < end; ++counter) {
                data[offset] ^= counter;
                ++offset;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * With offset 0 and length 20, blocks go at 0 and 8, and bytes 16 to 19 are XORed with 209 to
     * 212; applying the same XOR again restores them.
     */
    public final void encrypt(byte[] data, int offset, int length) {
        int len = length - 8;
        for (; offset <= len; offset += 8) {
            encryptBlock(data, offset);
        }
        len += 8;
        len -= offset;
        // bytes that do not fill a whole block are xored with a counter starting at 209
        for (int counter = 209, end = counter + len; counter < end; ++counter) {
            data[offset] ^= counter;
            ++offset;
        }
    }

    /**
     * Stores the word big-endian and returns the index just past it.
     */
    private static int writeWord(byte[] data, int offset, int word) {
        data[offset++] = (byte) (word >>> 24 & 255);
        data[offset++] = (byte) (word >>> 16 & 255);
        data[offset++] = (byte) (word >>> 8 & 255);
        data[offset++] = (byte) (word & 255);
        return offset;
    }

    /**
     * Masking each byte with 255 stops sign extension from setting higher bits.
     */
    private static int readWord(byte[] data, int offset) {
        return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
    }
}
