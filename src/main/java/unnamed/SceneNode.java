package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * One car of the race: its index (the Graph slot of its Car), the transform the car copies into
 * it each frame, and the model group shown in the world. As an ObjectGroup it runs the car's
 * entities (driver or AI, and its NodeSync) in execute.
 */
public final class SceneNode extends ObjectGroup {

    public int index;
    public Transform transform;

    private World world;
    private Group group;

    /**
     * parent is not used; the model goes straight into world.
     */
    public final void init(World world, Group parent, int index)
    {
        this.world = world;
        this.index = index;
        transform = new Transform();
    }

    public final void setTransform(Transform transform)
    {
        this.transform.set(transform);
        group.setTransform(this.transform);
    }

    public final void setGroup(Group group)
    {
        this.group = group;
        world.addChild(group);
    }

    /**
     * Takes the model out of the world; setGroup gives the next race its model.
     */
    public final void reset()
    {
        world.removeChild(group);
        group = null;
    }

    public final void addEntity(Entity entity)
    {
        add(entity);
    }

    public final void addSync(Entity entity)
    {
        add(entity);
    }

    public final void detachEntity(Entity entity)
    {
        remove(entity);
    }
}
