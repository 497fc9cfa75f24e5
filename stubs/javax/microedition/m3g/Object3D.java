// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


public abstract class Object3D {

	int userID;

	Object3D() {
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	/** This object if it has the ID, else the first match among the objects it references. */
	public Object3D find(int userID) {
		return this.userID == userID ? this : findReferenced(userID);
	}

	Object3D findReferenced(int userID) {
		return null;
	}

	static Object3D find(Object3D o, int userID) {
		return o == null ? null : o.find(userID);
	}

	/** Deep copy of a node subtree; components (appearances, textures, ...) stay shared. */
	public final Object3D duplicate() {
		return copy();
	}

	Object3D copy() {
		throw new IllegalStateException("stand-in duplicates nodes only");
	}
}
