package unnamed;

/**
 * A per-frame object: update runs every tick, release when its holder is torn down.
 */
public abstract class Entity {

    public abstract void update();

    public abstract void release();
}
