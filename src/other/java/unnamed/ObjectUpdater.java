/*
 * Links a TrackData to its kart: applyTarget fetches the kart at track.kartIndex from
 * GameData.collisions and hands that kart's target to track.setTarget, so track must be assigned
 * first.
 */
package unnamed;

public final class ObjectUpdater extends Updatable {

    public TrackData track;

    @Override
    public final void start() {
    }
    
    public final void applyTarget() {
        final KartPhysics kart = GameData.collisions.get(this.track.kartIndex);
        this.track.setTarget(kart.target);
    }
}
