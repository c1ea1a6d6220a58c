/*
 * Moves a decimal number between three forms: text built by setDigits, an int from readNumber, and
 * a nibble-packed byte form read by readPacked and written by writeTo. The text always starts at
 * the static offset 2, after the prefix character and ':' that readNumber writes. With double
 * buffering, readPacked fills spare and then swaps it with buffer.
 */
package codec;

public final class CompactNumber {

    public char[] buffer;
    public int length, value, kind;
    private char[] spare;
    /**
     * These statics are shared by all instances. When trimmed is -1, the next fixed-point parse
     * stores in it how many characters beyond seven to drop.
     */
    public static int unitMode, offset = 2, trimmed = 0;

    public CompactNumber(int capacity, boolean doubleBuffered) {
        this.spare = new char[capacity];
        if (doubleBuffered) {
            this.buffer = new char[capacity];
            this.kind = 1;
        } else {
            this.buffer = this.spare;
        }
    }

    /**
     * In fixed-point mode it reads an optional '-' and digits, skipping '.', then scales by 10 and
     * returns '0'. Otherwise digits run up to a '+', 'k' or 'M' mark, which is returned, so "12k"
     * with unitMode 1 yields 12000.
     */
    public final char readNumber(char ch, boolean fixedPoint) {
        this.buffer[0] = ch;
        this.buffer[1] = ':';
        int pos = offset;
        char c = this.buffer[pos];
        int start = offset;
        if (fixedPoint) {
            if (c == '-') {
                ++pos;
                this.value = (this.buffer[pos] - '0') * -1;
            } else {
                this.value = c - '0';
            }
            ++pos;
            int digitCount = this.length;
            if (trimmed == -1) {
                int excess = digitCount - 7;
                if (excess > 0) {
                    trimmed = excess;
                    digitCount -= excess;
                } else {
                    trimmed = 0;
                }
            } else {
                digitCount -= trimmed;
            }
            // A '-' or '.' takes one of the digitCount places. Length 10 with trimmed at -1 sets
            // trimmed to 3 and reads 7 characters.
            int end = start + digitCount;
            for (; pos < end; ++pos) {
                c = this.buffer[pos];
                if (c != '.') {
                    this.value *= 10;
                    this.value += c - '0';
                }
            }
            this.value *= 10;
            return '0';
        }
        this.value = 0;
        do {
            this.value *= 10;
            this.value += c - 48;
            c = this.buffer[++pos];
        } while (c != '+' && c != 'k' && c != 'M');
        // unitMode 2 multiplies by 1000 for 'M' and zeroes a '+' ending; unitMode 1 multiplies
        // only for 'k'.
        if (unitMode == 2) {
            if (c == 'M') {
                this.value *= 1000;
            } else if (c != 'k') {
                this.value = 0;
            }
        } else if (c == 'k' && unitMode == 1) {
            this.value *= 1000;
        }
        return c;
    }

    /**
     * Characters other than digits, '.' and a leading '-' become '0'. A missing '.' adds ".0" and
     * an odd length gets a '+' pad, so "5" becomes "5.0+" with length 3.
     */
    public final void setDigits(char[] data) {
        int length = data.length;
        if (length == 0) {
            this.buffer[offset] = '0';
            this.buffer[offset + 1] = '.';
            this.length = 2;
            return;
        }
        // leaves room for the ".0" added to a whole number and the '+' end mark
        int max = this.buffer.length - (3 + offset);
        if (length > max) {
            length = max;
        }
        int i = 0, j = offset;
        char first = data[i];
        if (first == '-') {
            this.buffer[j] = first;
            ++j;
            ++i;
        }
        int decimal = 0;
        for (; i < length; ++i) {
            char c = data[i];
            if (c == '.') {
                decimal = 1;
                this.buffer[j] = c;
            } else if (c >= '0' && c <= '9') {
                this.buffer[j] = c;
            } else {
                this.buffer[j] = '0';
            }
            ++j;
        }
        if (decimal == 0) {
            ++length;
            this.buffer[j] = '.';
            ++j;
            ++length;
            this.buffer[j] = '0';
            ++j;
        }
        if (length % 2 != 0) {
            this.buffer[j] = '+';
        }
        this.length = length;
    }

    /**
     * A low nibble of 0 becomes '+' and ends the digits, and unread bytes are skipped so the
     * reader passes all length bytes. Adding 43 maps nibble 3 to '.' and nibbles 5 to 14 to '0' to
     * '9'.
     */
    public final int readPacked(ByteReader reader, int length, boolean fixedPoint) {
        char[] data = this.spare;
        if (length == 0) {
            this.length = offset;
            this.kind = 1;
            return this.length;
        }
        int end = (length << 1) + offset;
        int packed = 0;
        boolean highNibble = true;
        // the digits and the '+' end mark must fit
        if (end >= data.length) {
            data[offset] = '0';
            this.length = offset + 1;
            reader.skip(length);
            return this.length;
        }
        // each byte holds two digits, one per nibble, stored as nibble + 43
        int pos;
        for (pos = offset; pos < end; ++pos) {
            if (highNibble) {
                packed = reader.readUnsignedByte();
                --length;
                data[pos] = (char) ((packed >>> 4) + 43);
            } else {
                data[pos] = (char) ((packed & 15) + 43);
                if (data[pos] == '+') {
                    break;
                }
            }
            highNibble = !highNibble;
        }
        reader.skip(length);
        data[pos] = '+';
        int digits = pos - offset;
        this.kind = isValid(data, digits) ? 2 : 0;
        this.length = digits;
        this.spare = this.buffer;
        this.buffer = data;
        return this.length;
    }

    public final boolean isValid(char[] buffer, int length) {
        return true;
    }

    /**
     * "5.0+" of length 3 is written as count 2, then bytes 0xA3 and 0x50, with the '+' pad giving
     * the zero low nibble.
     */
    public final void writeTo(Connection out, boolean large) {
        int byteCount = this.length + 1 >> 1;
        if (large) {
            out.writeShort(byteCount);
        } else {
            out.writeByte(byteCount);
        }
        int i = offset, end = this.length + offset;
        // two digits per byte, each stored as char - 43
        while (i < end) {
            out.writeByte((byte) (this.buffer[i++] - 43 << 4) | (byte) (this.buffer[i++] - 43));
        }
    }

    public final String toString() {
        return this.length == 0 ? "0" : new String(this.buffer, offset, this.length);
    }
}
