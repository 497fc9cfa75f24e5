package unnamed;

/**
 * Element type of the ten-slot pools.
 */
public class PoolItem {
}
