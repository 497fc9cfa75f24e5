// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
package javax.microedition.m3g;


import java.util.Vector;

public class Group extends Node {

	private final Vector children = new Vector();

	public Group() {
	}

	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException();
		}
		if (child.parent != null || child instanceof World) {
			throw new IllegalArgumentException("child has a parent or is a World");
		}
		for (Node n = this; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("child is this group or an ancestor");
			}
		}
		children.addElement(child);
		child.parent = this;
	}

	/** A null or a node that is not a child is ignored. */
	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.removeElement(child);
			child.parent = null;
		}
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public int getChildCount() {
		return children.size();
	}

	Object3D findReferenced(int userID) {
		for (int i = 0; i < children.size(); i++) {
			Object3D o = getChild(i).find(userID);
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	Object3D copy() {
		return copyChildren(new Group());
	}

	Group copyChildren(Group dst) {
		dst.copyFrom(this);
		for (int i = 0; i < children.size(); i++) {
			dst.addChild((Node) getChild(i).copy());
		}
		return dst;
	}
}
