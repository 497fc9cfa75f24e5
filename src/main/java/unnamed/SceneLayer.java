/*
 * Keeps a NodeList of CameraRig objects: update calls each non-null rig's update, and destroy
 * releases them and drops the list, so init must run before any other call.
 */
package unnamed;

public final class SceneLayer extends ManagerBase {
	private NodeList list;

	public final int init() {
		list = new NodeList();
		return 0;
	}

	public final int destroy() {
		int count = list.count;

		for(int i = 0; i < count; ++i) {
			CameraRig rig;
			if((rig = (CameraRig)list.get(i)) != null) {
				rig.release();
			}
		}

		list.clear();
		list = null;
		return 0;
	}

	public final int update() {
		int count = list.count;

		for(int i = 0; i < count; ++i) {
			CameraRig rig;
			if((rig = (CameraRig)list.get(i)) != null) {
				rig.update();
			}
		}

		return 0;
	}

	public final int add(CameraRig rig) {
		list.add(rig);
		return 0;
	}
}
