package unnamed;

/**
 * State base of the managers, services and the resource cache.
 */
public abstract class Manager2 {

    public int state;
}
