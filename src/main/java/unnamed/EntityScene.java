/*
 * Holds entities alongside the camera setup: init sets up the camera and then builds the list,
 * update and release call each entity in turn, and release also clears and drops the list.
 */
package unnamed;

/**
 * A camera rig holding a list of entities to release and update.
 */
public final class EntityScene extends CameraRig {
    private ObjectList entities;

    public final void init(float aspect, float fovy) {
        super.init(aspect, fovy);
        entities = new ObjectList();
    }

    public final void release() {
        int count = entities.size;

        int i = 0;
        while (i < count) {
            ((Entity) entities.get(i)).release();
            i++;
        }

        entities.clear();
        // Until init runs again, other calls here find no list.
        entities = null;
    }

    public final void update() {
        int count = entities.size;

        int i = 0;
        while (i < count) {
            ((Entity) entities.get(i)).update();
            i++;
        }
    }

    public final void addEntity(Entity entity) {
        entities.add(entity);
    }
}
