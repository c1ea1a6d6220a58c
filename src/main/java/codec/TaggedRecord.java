package codec;

import java.util.Date;

public final class TaggedRecord {

    private short[][] keys;

    private int tagCount = 6, count;
    private ByteReader reader;


    public int[] stringOffsets, stringLengths;
    private int[] intValues, intAlias;
    private CompactNumber[] stringValues;
    private TaggedRecord[] nested;
    public static int defaultCapacity = 10;

    public TaggedRecord(int capacity) {
        keys = new short[tagCount][];
        allocate(capacity);
    }

    private void allocate(int capacity) {
        int length = capacity + 1;
        intValues = new int[length];
        intAlias = intValues;
        short[] arr = new short[length];
        keys[0] = arr;
        keys[3] = arr;
        arr = new short[length];
        stringOffsets = new int[length];
        stringLengths = new int[length];
        keys[1] = arr;
        keys[2] = arr;
        nested = new TaggedRecord[length];
        keys[4] = new short[length];
        stringValues = new CompactNumber[length];
        keys[5] = new short[length];
    }

    public final void load(ByteReader reader, int size) {
        // every entry takes at least its head byte and tag byte
        int available = reader.source.length - reader.cursor;
        if (size < 0 || size > available / 2) {
            throw new IllegalArgumentException(new StringBuffer("entry count ").append(size).append(" exceeds remaining data").toString());
        }
        this.count = size;
        if (size >= intValues.length) {
            allocate(size);
        } else if (size == 0) {
            stringLengths[0] = 0;
        }

        int intIndex = 0, x = 0, nestedIndex = 0, numberIndex = 0;
        short[] arr = keys[0], stringKeys = keys[1], nestedKeys = keys[4], cnKeys = keys[5];
        for (int i = 0; i < size; ++i) {
            int head = reader.readUnsignedByte();
            int type = head >> 4;
            // low nibble of the head byte and the next byte form the tag
            short tag = (short) ((short) ((head & 15) << 8) | (short) reader.readUnsignedByte());
            switch (type) {
                case 1: {
                    // zero-terminated single-byte string
                    int marker = reader.cursor;
                    stringOffsets[x] = marker;
                    byte[] src = reader.source;
                    while (src[marker++] != 0)
                        ;
                    int length = marker - reader.cursor - 1;
                    reader.cursor = marker;
                    stringLengths[x] = length;
                    stringKeys[x] = tag;
                    ++x;
                    break;
                }
                case 2: {
                    // two-byte string, its length is stored negated
                    int marker = reader.cursor;
                    stringOffsets[x] = marker;
                    byte[] src = reader.source;
                    do {
                        marker += 2;
                    } while (src[marker] != 0 || src[marker + 1] != 0);
                    int length = marker - reader.cursor;
                    reader.cursor = marker + 2;
                    stringLengths[x] = -length;
                    stringKeys[x] = tag;
                    ++x;
                    break;
                }
                case 3: {
                    intValues[intIndex] = reader.readShort();
                    arr[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 4: {
                    intValues[intIndex] = reader.readInt();
                    arr[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 5: {
                    int length = reader.readUnsignedShort();
                    CompactNumber cn = stringValues[numberIndex];
                    if (cn == null) {
                        cn = new CompactNumber(24, false);
                        stringValues[numberIndex] = cn;
                    }
                    cn.readPacked(reader, length, false);
                    cnKeys[numberIndex] = tag;
                    ++numberIndex;
                    break;
                }
                case 6:
                case 9: {
                    intValues[intIndex] = reader.readUnsignedByte();
                    arr[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 7: {
                    int length = reader.readUnsignedShort();
                    stringOffsets[x] = reader.cursor;
                    stringLengths[x] = length;
                    stringKeys[x] = tag;
                    ++x;
                    reader.skip(length);
                    break;
                }
                case 8: {
                    intAlias[intIndex] = reader.cursor;
                    reader.skip(8);
                    arr[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 10: {
                    int length = reader.readUnsignedShort();
                    TaggedRecord rec = nested[nestedIndex];
                    if (rec == null || rec.intValues.length < length + 1) {
                        int capacity = length < defaultCapacity ? defaultCapacity : length;
                        rec = new TaggedRecord(capacity);
                        nested[nestedIndex] = rec;
                    }
                    rec.load(reader, length);
                    nestedKeys[nestedIndex] = tag;
                    ++nestedIndex;
                    break;
                }
            }
        }
        this.reader = reader;
        arr[intIndex] = 0;
        stringKeys[x] = 0;
        nestedKeys[nestedIndex] = 0;
        cnKeys[numberIndex] = 0;
    }

    public final int size() {
        return count;
    }

    public final byte[] rawBytes() {
        return reader.source;
    }

    public final int indexOfKey(int tag, short key, int startIndex) {
        short[] arr = keys[tag];
        int index = startIndex;
        do {
            if (arr[index] == 0) return -1;
            if (arr[index] == key) {
                return index;
            }
        } while (++index > -1);
        return -1;
    }

    public final char[] getString(int index) {
        reader.cursor = stringOffsets[index];
        index = stringLengths[index];
        return index >= 0 ? reader.readCharArray(index) : reader.readUtf16(-index);
    }

    public final int copyChars(char[] target, int offset, int count) {
        reader.cursor = stringOffsets[offset];
        offset = stringLengths[offset];
        if (offset + count > target.length) offset = target.length - count;
        reader.readChars(target, offset, count);
        return offset;
    }

    public final ByteReader seekReader(int index) {
        reader.cursor = stringOffsets[index];
        reader.limit = stringLengths[index];
        return reader;
    }

    public final long getLong(int index) {
        reader.cursor = intAlias[index];
        return RecordBuffer.fromFileTime(reader.readPackedLong());
    }

    public final int getInt(int index) {
        reader.cursor = intAlias[index] + 2;
        return reader.readInt();
    }

    public final int getIntByKey(short key) {
        short[] arr = this.keys[0];
        int index = 0;
        do {
            if (arr[index] == 0) return -1;
            if (arr[index] == key) {
                return intValues[index];
            }
        } while (++index > -1);
        return -1;
    }

    public final Object getValue(int tag, int key, CacheEntry cache) {
        Object obj = null;
        int offset = 0;
        if (cache != null) offset = cache.hash;
        int index = indexOfKey(tag, (short) key, offset);
        if (index != -1) {
            switch (tag) {
                case 0:
                    if (cache == null) cache = new CacheEntry();
                    cache.index = intValues[index];
                    obj = cache;
                    break;
                case 1:
                    obj = getString(index);
                    break;
                case 2:
                    obj = seekReader(index);
                    break;
                case 3:
                    obj = new Date(getLong(index));
                    break;
                case 4:
                    obj = nested[index];
                    break;
            }
            ++index;
            if (cache != null) {
                cache.hash = index;
                cache.value = obj;
            }
            return obj;
        }
        return obj;
    }

    public final int countKeys(int tag, int key) {
        short[] arr = keys[tag];
        int count = 0, i = count, index = i;
        for (; arr[index] != 0; ++i) {
            if (arr[i] == key) {
                ++count;
            }
            ++index;
        }
        return count;
    }
}
