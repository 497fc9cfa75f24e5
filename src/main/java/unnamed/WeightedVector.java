/*
 * A Vector3 copy, w included, with an added weight that starts at 0.
 */
package unnamed;

public final class WeightedVector
        extends Vector3 {
    public float weight;

    public WeightedVector(Vector3 vector) {
        super(vector);
    }
}
