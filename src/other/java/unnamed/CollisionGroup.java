/*
 * Owns the KartPhysics objects in a NodeList together with a square table of pair flags. add
 * creates a kart for a track and increments the static count, which hasPair and setPair use as the
 * row stride. updateAll first sets every flag back to true, then advances each kart by
 * GameData.deltaTime. dispose disposes each kart, clears the list and resets count to 0.
 */
package unnamed;

public final class CollisionGroup extends Service
{
    private NodeList nodes;
    /**
     * One entry per ordered pair at count * i + j. The table is sized from the count passed to
     * init, but indexing strides by the static count of karts added so far.
     */
    public boolean[] flags;

    /**
     * Shared by every instance; add increments it and only clear resets it to 0.
     */
    public static int count;
    
    public final int init(final int count, final int objectCount) {
        this.nodes = new NodeList(count, objectCount);
        this.flags = new boolean[count * count];
        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = true;
        }
        return 0;
    }

    public final int dispose() {
        for (int count = this.nodes.size, i = 0; i < count; ++i) {
            KartPhysics kart;
            if ((kart = (KartPhysics)this.nodes.get(i)) != null) {
                kart.dispose();
            }
        }
        this.clear();
        this.nodes = null;
        return 0;
    }
    
    public final int updateAll() {
        final float deltaTime = GameData.deltaTime;
        final int count = this.nodes.size;
        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = true;
        }
        for (int j = 0; j < count; ++j) {
            KartPhysics kart;
            if ((kart = (KartPhysics)this.nodes.get(j)) != null) {
                kart.update(deltaTime);
            }
        }
        return 0;
    }
    
    /**
     * True if either ordered entry is set; with count 3, pair (1, 2) checks flags[5] and flags[7].
     */
    public final boolean hasPair(final int i, final int j) {
        return this.flags[CollisionGroup.count * i + j] || this.flags[CollisionGroup.count * j + i];
    }
    
    /**
     * Writes both orders, so hasPair gives the same answer either way round.
     */
    public final void setPair(final int i, final int j, final boolean b) {
        this.flags[CollisionGroup.count * j + i] = b;
        this.flags[CollisionGroup.count * i + j] = b;
    }
    
    public final int add(final TrackData track) {
        final KartPhysics kart = new KartPhysics();
        kart.init(track);
        this.nodes.add(kart);
        CollisionGroup.count++;
        return 0;
    }
    
    public final KartPhysics get(final int index) {
        return (KartPhysics)this.nodes.get(index);
    }
    
    private int clear() {
        this.nodes.clear();
        CollisionGroup.count = 0;
        return 0;
    }
}
