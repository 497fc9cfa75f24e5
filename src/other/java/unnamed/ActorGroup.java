/*
 * Camera that also holds a list of Updatable members. setProjection creates the list, so add,
 * reset and release need it called first. reset updates each member, and release disposes each one
 * and then drops the list.
 */
package unnamed;

public final class ActorGroup extends Camera3D
{
    private NodeList members;

    public final void setProjection(float near, float fov, float far) {
        super.setProjection(near, fov, far);
        members = new NodeList();
    }

    public final void release()
    {
        int memberCount = members.count;
        for (int i = 0; i < memberCount; i++) {
            ((Updatable) members.get(i)).dispose();
        }
        members.clear();
        members = null;
    }
    
    public final void reset() {
        int memberCount = members.count;
        for (int i = 0; i < memberCount; i++) {
            ((Updatable) members.get(i)).update();
        }
    }

    public final void add(Updatable member) {
        members.add(member);
    }
    
}
