package codec;

public final class CompactNumber {

    public char[] buffer;
    public int length, value, kind;
    private char[] spare;
    public static int unitMode, offset = 2, trimmed = 0;

    public CompactNumber(int capacity, boolean canUse) {
        this.spare = new char[capacity];
        if (canUse) {
            this.buffer = new char[capacity];
            this.kind = 1;
        } else {
            this.buffer = this.spare;
        }
    }

    public final char readNumber(char ch, boolean octal) {
        this.buffer[0] = ch;
        this.buffer[1] = ':';
        int pos = offset;
        char k = this.buffer[pos];
        int start = offset;
        if (octal) {
            if (k == '-') {
                ++pos;
                this.value = (this.buffer[pos] - '0') * -1;
            } else {
                this.value = k - '0';
            }
            ++pos;
            int capacity = this.length;
            if (trimmed == -1) {
                int excess = capacity - 7;
                if (excess > 0) {
                    trimmed = excess;
                    capacity -= excess;
                } else {
                    trimmed = 0;
                }
            } else {
                capacity -= trimmed;
            }
            int max = start + capacity;
            for (; pos < max; ++pos) {
                k = this.buffer[pos];
                if (k != '.') {
                    this.value *= 10;
                    this.value += k - '0';
                }
            }
            this.value *= 10;
            return '0';
        }
        this.value = 0;
        do {
            this.value *= 10;
            this.value += k - 48;
            k = this.buffer[++pos];
        } while (k != '+' && k != 'k' && k != 'M');
        if (unitMode == 2) {
            if (k == 'M') {
                this.value *= 1000;
            } else if (k != 'k') {
                this.value = 0;
            }
        } else if (k == 'k' && unitMode == 1) {
            this.value *= 1000;
        }
        return k;
    }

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

    public final int readPacked(ByteReader reader, int length, boolean octal) {
        char[] data = this.spare;
        if (length == 0) {
            this.length = offset;
            this.kind = 1;
            return this.length;
        }
        int max = (length << 1) + offset;
        int packed = 0;
        boolean marker = true;
        // the digits and the '+' end mark must fit
        if (max >= data.length) {
            data[offset] = '0';
            this.length = offset + 1;
            reader.skip(length);
            return this.length;
        }
        // each byte holds two digits, one per nibble, stored as nibble + 43
        int pos;
        for (pos = offset; pos < max; ++pos) {
            if (marker) {
                packed = reader.readUnsignedByte();
                --length;
                data[pos] = (char) ((packed >>> 4) + 43);
            } else {
                data[pos] = (char) ((packed & 15) + 43);
                if (data[pos] == '+') {
                    break;
                }
            }
            marker = !marker;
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

    public final void writeTo(Connection out, boolean large) {
        int length = this.length + 1 >> 1;
        if (large) {
            out.writeShort(length);
        } else {
            out.writeByte(length);
        }
        int i = offset, max = this.length + offset;
        // two digits per byte, each stored as char - 43
        while (i < max) {
            out.writeByte((byte) (this.buffer[i++] - 43 << 4) | (byte) (this.buffer[i++] - 43));
        }
    }

    public final String toString() {
        return this.length == 0 ? "0" : new String(this.buffer, offset, this.length);
    }
}
