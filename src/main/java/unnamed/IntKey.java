package unnamed;

/**
 * An int wrapper for use as a hash key. Changing value while the key is in a table makes the entry
 * unfindable.
 */
public final class IntKey {
    public int value;

    public IntKey(int v) {
        value = v;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof IntKey) {
            IntKey other = (IntKey) obj;
            return other.value == value;
        }
        return false;
    }

    public final int hashCode() {
        return value;
    }
}
