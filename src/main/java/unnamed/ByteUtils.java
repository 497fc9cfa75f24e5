package unnamed;

/**
 * Big-endian reads from byte arrays, an int sort and the garbage-collection hint.
 */
public final class ByteUtils {

	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static short readShort(byte[] data, int offset) {
		return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static short readLength(byte[] data, int offset) {
		return readShort(data, offset);
	}

	/**
	 * Sorts values[lo] to values[hi], both included, into ascending order.
	 */
	public static void sort(int[] values, int lo, int hi) {
		int i = lo + 1;
		while(i <= hi) {
			int value = values[i];
			int j = i - 1;
			while(j >= lo && values[j] > value) {
				values[j + 1] = values[j];
				--j;
			}
			values[j + 1] = value;
			++i;
		}
	}

	public static void release() {
		System.gc();
	}

	public static void reset() {
		release();
	}

	public static void pause() {
		release();
	}
}
