/*
 * Pairs a value with an index and a stored hash. Equality and hashing use only that hash.
 */
package codec;

public final class CacheEntry {

    public int index;
    public Object value;
    public int hash = 0;

    public final String toString() {
        return this.value.toString();
    }

    public final int hashCode() {
        return this.hash;
    }

    public final boolean equals(Object object) {
        return (object instanceof CacheEntry && object.hashCode() == this.hash);
    }

    public final void clear() {

        this.hash = 0;
        this.index = 0;

        this.value = null;
    }
}
