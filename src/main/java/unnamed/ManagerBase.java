package unnamed;

/**
 * State base of the managers, services and the resource cache.
 */
public abstract class ManagerBase {

    public int state;
}
