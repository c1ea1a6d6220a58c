/*
 * Parses a counted list of tagged entries from a ByteReader into per-kind arrays and answers
 * lookups by 12-bit tag. load walks the entries once and stores ints, string positions, packed
 * numbers and child records, each kind with its own key array closed by a 0 key. Strings, blobs
 * and type 8 values keep only their position in the reader's source, so accessors move the shared
 * reader's cursor and read on demand. getValue picks a key array by a tag number from 0 to 5 and
 * can resume a search through a CacheEntry.
 */
package codec;

import java.util.Date;

public final class TaggedRecord {

    /**
     * Indexed by getValue's tag: 0 and 3 share the int keys, 1 and 2 share the string keys, 4
     * holds the nested record keys and 5 the packed number keys.
     */
    private short[][] keys;

    private int tagCount = 6, count;
    private ByteReader reader;


    public int[] stringOffsets, stringLengths;
    /**
     * intAlias is intValues itself; type 8 entries store a source offset in it.
     */
    private int[] intValues, intAlias;
    private CompactNumber[] numbers;
    private TaggedRecord[] nested;
    public static int defaultCapacity = 10;

    public TaggedRecord(int capacity) {
        keys = new short[tagCount][];
        allocate(capacity);
    }

    /**
     * The one slot beyond capacity holds the closing 0 key.
     */
    private void allocate(int capacity) {
        int length = capacity + 1;
        intValues = new int[length];
        intAlias = intValues;
        short[] sharedKeys = new short[length];
        keys[0] = sharedKeys;
        keys[3] = sharedKeys;
        sharedKeys = new short[length];
        stringOffsets = new int[length];
        stringLengths = new int[length];
        keys[1] = sharedKeys;
        keys[2] = sharedKeys;
        nested = new TaggedRecord[length];
        keys[4] = new short[length];
        numbers = new CompactNumber[length];
        keys[5] = new short[length];
    }

    public final void load(ByteReader reader, int size) {
        // every entry takes at least its head byte and tag byte
        int available = reader.source.length - reader.cursor;
        // Each entry needs at least two bytes, so with 9 bytes left at most 4 entries are
        // accepted.
        if (size < 0 || size > available / 2) {
            throw new IllegalArgumentException(new StringBuffer("entry count ").append(size).append(" exceeds remaining data").toString());
        }
        this.count = size;
        // A size equal to the current length already needs a resize, to make room for the closing
        // key.
        if (size >= intValues.length) {
            allocate(size);
        } else if (size == 0) {
            stringLengths[0] = 0;
        }

        int intIndex = 0, stringIndex = 0, nestedIndex = 0, numberIndex = 0;
        short[] intKeys = keys[0], stringKeys = keys[1], nestedKeys = keys[4], numberKeys = keys[5];
        for (int i = 0; i < size; ++i) {
            int head = reader.readUnsignedByte();
            // The high nibble picks the type; an unknown type consumes only the head and tag
            // bytes.
            int type = head >> 4;
            // low nibble of the head byte and the next byte form the tag
            short tag = (short) ((short) ((head & 15) << 8) | (short) reader.readUnsignedByte());
            switch (type) {
                case 1: {
                    // zero-terminated single-byte string
                    int pos = reader.cursor;
                    stringOffsets[stringIndex] = pos;
                    byte[] src = reader.source;
                    while (src[pos++] != 0)
                        ;
                    // "ab" followed by 0 gives length 2 and moves the cursor 3 bytes.
                    int length = pos - reader.cursor - 1;
                    reader.cursor = pos;
                    stringLengths[stringIndex] = length;
                    stringKeys[stringIndex] = tag;
                    ++stringIndex;
                    break;
                }
                case 2: {
                    // two-byte string, its length is stored negated
                    int pos = reader.cursor;
                    stringOffsets[stringIndex] = pos;
                    byte[] src = reader.source;
                    // Scanning starts two bytes in, so the first unit always counts. Three units
                    // followed by a zero unit give length 6 and move the cursor 8 bytes.
                    do {
                        pos += 2;
                    } while (src[pos] != 0 || src[pos + 1] != 0);
                    int length = pos - reader.cursor;
                    reader.cursor = pos + 2;
                    stringLengths[stringIndex] = -length;
                    stringKeys[stringIndex] = tag;
                    ++stringIndex;
                    break;
                }
                case 3: {
                    intValues[intIndex] = reader.readShort();
                    intKeys[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 4: {
                    intValues[intIndex] = reader.readInt();
                    intKeys[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 5: {
                    int length = reader.readUnsignedShort();
                    CompactNumber number = numbers[numberIndex];
                    if (number == null) {
                        // Number objects are created once with 24 chars and reused by later loads.
                        number = new CompactNumber(24, false);
                        numbers[numberIndex] = number;
                    }
                    number.readPacked(reader, length, false);
                    numberKeys[numberIndex] = tag;
                    ++numberIndex;
                    break;
                }
                case 6:
                case 9: {
                    intValues[intIndex] = reader.readUnsignedByte();
                    intKeys[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 7: {
                    int length = reader.readUnsignedShort();
                    // Only the offset and byte count are kept and the payload is skipped. The
                    // non-negative length lets getString read it like type 1.
                    stringOffsets[stringIndex] = reader.cursor;
                    stringLengths[stringIndex] = length;
                    stringKeys[stringIndex] = tag;
                    ++stringIndex;
                    reader.skip(length);
                    break;
                }
                case 8: {
                    // getLong or getInt parses the 8 bytes later.
                    intAlias[intIndex] = reader.cursor;
                    reader.skip(8);
                    intKeys[intIndex] = tag;
                    ++intIndex;
                    break;
                }
                case 10: {
                    int length = reader.readUnsignedShort();
                    TaggedRecord child = nested[nestedIndex];
                    // Children load recursively from the same reader. A child is replaced only
                    // when it cannot hold length entries plus the closing key, and a new one gets
                    // at least defaultCapacity.
                    if (child == null || child.intValues.length < length + 1) {
                        int capacity = length < defaultCapacity ? defaultCapacity : length;
                        child = new TaggedRecord(capacity);
                        nested[nestedIndex] = child;
                    }
                    child.load(reader, length);
                    nestedKeys[nestedIndex] = tag;
                    ++nestedIndex;
                    break;
                }
            }
        }
        this.reader = reader;
        // Every search stops at these 0 keys, so a stored tag of 0 also ends its list.
        intKeys[intIndex] = 0;
        stringKeys[stringIndex] = 0;
        nestedKeys[nestedIndex] = 0;
        numberKeys[numberIndex] = 0;
    }

    public final int size() {
        return count;
    }

    public final byte[] rawBytes() {
        return reader.source;
    }

    /**
     * Returns the first matching index at or after startIndex, or -1 on reaching a 0 key.
     */
    public final int indexOfKey(int tag, short key, int startIndex) {
        short[] tagKeys = keys[tag];
        int index = startIndex;
        do {
            if (tagKeys[index] == 0) return -1;
            if (tagKeys[index] == key) {
                return index;
            }
        } while (++index > -1);
        return -1;
    }

    public final char[] getString(int index) {
        reader.cursor = stringOffsets[index];
        index = stringLengths[index];
        // A negative stored length marks two-byte text; its magnitude goes to readUtf16.
        return index >= 0 ? reader.readCharArray(index) : reader.readUtf16(-index);
    }

    public final int copyChars(char[] target, int index, int count) {
        reader.cursor = stringOffsets[index];
        index = stringLengths[index];
        if (index + count > target.length) index = target.length - count;
        reader.readChars(target, index, count);
        return index;
    }

    public final ByteReader seekReader(int index) {
        reader.cursor = stringOffsets[index];
        // For type 2 entries the limit is the negated length.
        reader.limit = stringLengths[index];
        return reader;
    }

    public final long getLong(int index) {
        reader.cursor = intAlias[index];
        // getValue passes this result to Date as milliseconds.
        return RecordBuffer.fromFileTime(reader.readPackedLong());
    }

    public final int getInt(int index) {
        // Skips the first 2 of the 8 payload bytes of a type 8 entry.
        reader.cursor = intAlias[index] + 2;
        return reader.readInt();
    }

    public final int getIntByKey(short key) {
        short[] intKeys = this.keys[0];
        int index = 0;
        do {
            if (intKeys[index] == 0) return -1;
            if (intKeys[index] == key) {
                return intValues[index];
            }
        } while (++index > -1);
        return -1;
    }

    /**
     * Tag 0 yields a CacheEntry holding the int, 1 the characters, 2 the positioned reader, 3 a
     * Date, 4 the child record and 5 null. After a match cache.hash becomes the next index, so
     * repeated calls with one cache step through duplicate keys. A miss leaves the cache
     * unchanged.
     */
    public final Object getValue(int tag, int key, CacheEntry cache) {
        Object value = null;
        int start = 0;
        if (cache != null) start = cache.hash;
        int index = indexOfKey(tag, (short) key, start);
        if (index != -1) {
            switch (tag) {
                case 0:
                    if (cache == null) cache = new CacheEntry();
                    cache.index = intValues[index];
                    value = cache;
                    break;
                case 1:
                    value = getString(index);
                    break;
                case 2:
                    value = seekReader(index);
                    break;
                case 3:
                    value = new Date(getLong(index));
                    break;
                case 4:
                    value = nested[index];
                    break;
            }
            ++index;
            if (cache != null) {
                cache.hash = index;
                cache.value = value;
            }
            return value;
        }
        return value;
    }

    public final int countKeys(int tag, int key) {
        short[] tagKeys = keys[tag];
        int count = 0, i = count, index = i;
        // i and index advance together and stop at the closing 0 key.
        for (; tagKeys[index] != 0; ++i) {
            if (tagKeys[i] == key) {
                ++count;
            }
            ++index;
        }
        return count;
    }
}
