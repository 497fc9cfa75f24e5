package unnamed;

import javax.microedition.m3g.World;

/**
 * The race's M3G world: track root, camera group and the cars' models hang under it.
 */
public final class SceneRoot extends World {
}
