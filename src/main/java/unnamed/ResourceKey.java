/*
 * Wraps an int id so it can key hash tables: two keys are equal exactly when their ids match, and
 * hashCode is the id.
 */
package unnamed;

public final class ResourceKey {
    public int id;

    public ResourceKey(int v) {
        id = v;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof ResourceKey) {
            ResourceKey other = (ResourceKey) obj;
            return other.id == id;
        }
        return false;
    }

    public final int hashCode() {
        return id;
    }
}
