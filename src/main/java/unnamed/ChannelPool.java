/*
 * Owns a ten-slot PoolItem array: init creates it and sets manager state 2, and release empties
 * it, drops it and sets state 0.
 */
package unnamed;

public final class ChannelPool
        extends ManagerBase {

    private PoolItem[] channels;

    public final int init() {

        try {
            channels = new PoolItem[10];
        } catch (Exception e) {
            return -1;
        }

        super.state = 2;
        return 0;
    }

    public final int release() {
        for (int i = 0; i < 10; i++) {
            channels[i] = null;
        }

        channels = null;
        super.state = 0;

        return 0;
    }
}
