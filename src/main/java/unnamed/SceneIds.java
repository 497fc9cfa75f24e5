/*
 * Defines the two sceneTable ids at offsets 0 and 1 from SceneCache.baseIndex.
 */
package unnamed;

public interface SceneIds {
  static final long BASE_ID = SceneCache.baseIndex + 0L;
  static final long NEXT_ID = SceneCache.baseIndex + 1L;
}
