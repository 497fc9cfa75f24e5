// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), written for this project; not the real
// implementation. Only the members the game calls are present.
//
// This Loader does NOT read JSR-184 (.m3g) files. It reads only this project's own record format,
// written by the placeholder pack generator. Big-endian:
//
//   bytes 0-3  'P' '3' 'D' 0x01   magic + version
//   byte  4    n                  record count, 1..255
//   n records:
//     u8  kind     'W' World, 'G' Group, 'M' Mesh, 'A' Appearance, 'T' Texture2D, 'L' Light
//     s32 userID
//     u8  parent   index of an earlier record, 0xFF = root
//     'T' only:    u16 width, u16 height   (the texture gets its own RGB Image2D of that size)
//     'L' only:    u8 mode (128 AMBIENT .. 131 SPOT), f32 intensity
//
// G, M and L hang under a W or G (addChild); A under an M (its submesh 0 appearance); T under an A
// (texture 0); W only at the root. An M is one submesh over an empty VertexBuffer and
// TriangleStripArray(0, {3}). The count and the fixed record sizes mark the end: nothing after the
// last record is read. load returns the root records in file order, new objects on every call.
// A wrong magic or version, n = 0, an unknown kind, a parent that is not earlier or of the wrong
// kind, a bad light mode or data running past the array gives an IOException.
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Loader {

	private Loader() {
	}

	public static Object3D[] load(byte[] data, int offset) throws IOException {
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(data, offset, data.length - offset));
		if (in.readUnsignedByte() != 'P' || in.readUnsignedByte() != '3'
				|| in.readUnsignedByte() != 'D' || in.readUnsignedByte() != 0x01) {
			throw new IOException("not a stand-in M3G record block");
		}
		int n = in.readUnsignedByte();
		if (n == 0) {
			throw new IOException("no records");
		}
		Object3D[] objects = new Object3D[n];
		Vector roots = new Vector();
		for (int i = 0; i < n; i++) {
			int kind = in.readUnsignedByte();
			int userID = in.readInt();
			int p = in.readUnsignedByte();
			Object3D parent = null;
			if (p != 0xFF) {
				if (p >= i) {
					throw new IOException("record " + i + ": parent " + p + " not earlier");
				}
				parent = objects[p];
			}
			Object3D o;
			if (kind == 'W' || kind == 'G' || kind == 'M' || kind == 'L') {
				if (kind == 'W') {
					o = new World();
				} else if (kind == 'G') {
					o = new Group();
				} else if (kind == 'M') {
					o = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 3 }), null);
				} else {
					Light light = new Light();
					int mode = in.readUnsignedByte();
					if (mode < Light.AMBIENT || mode > Light.SPOT) {
						throw new IOException("record " + i + ": light mode " + mode);
					}
					light.setMode(mode);
					light.setIntensity(in.readFloat());
					o = light;
				}
				if (parent != null) {
					if (kind == 'W' || !(parent instanceof Group)) {
						throw new IOException("record " + i + ": wrong parent kind");
					}
					((Group) parent).addChild((Node) o);
				}
			} else if (kind == 'A') {
				o = new Appearance();
				if (parent != null) {
					if (!(parent instanceof Mesh)) {
						throw new IOException("record " + i + ": wrong parent kind");
					}
					((Mesh) parent).setAppearance(0, (Appearance) o);
				}
			} else if (kind == 'T') {
				int width = in.readUnsignedShort();
				int height = in.readUnsignedShort();
				o = new Texture2D(new Image2D(Image2D.RGB, width, height));
				if (parent != null) {
					if (!(parent instanceof Appearance)) {
						throw new IOException("record " + i + ": wrong parent kind");
					}
					((Appearance) parent).setTexture(0, (Texture2D) o);
				}
			} else {
				throw new IOException("record " + i + ": unknown kind " + kind);
			}
			o.setUserID(userID);
			objects[i] = o;
			if (parent == null) {
				roots.addElement(o);
			}
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}
}
