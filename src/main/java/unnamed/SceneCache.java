/*
 * Caches resources read from the packed /res/M_3D.spg file, keyed by the low 32 bits of a long
 * whose high 32 bits give the entry's byte offset in that file. startLoad installs a key list and
 * sets state 6; each advanceLoad call then has loadNext handle one key through readEntry, which
 * reads a 9-byte header and dispatches on its tag to a reader that stores an image, sprite, byte
 * slice, M3G object or appearance in the hashtable. Keys whose high word is emptyTag run a
 * registered LoadStep instead. It also loads language text tables and wraps RecordStore helpers
 * for single-record stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SceneCache extends ManagerBase {
	
	/**
	 * Scratch array sized by init (32000 bytes by default); readRawImage decodes from it and
	 * loadTexts fills it, so larger raw image payloads fail to load and longer text files are cut
	 * off.
	 */
	public static byte[] sharedBuffer;
	private static String resourceName = "M_3D";
	/**
	 * Next id that assignUserId gives a group still carrying user id 1; being static, the ids stay
	 * distinct across instances, starting at 65535.
	 */
	private static int nextUserId = 0xFFFF;
	/**
	 * Current load list: the high word is the entry offset in the resource or emptyTag for a
	 * load-step marker, the low word is the object id or the marker's step slot. Example:
	 * 0x0000012C00000007 reads the entry at offset 300 and stores it under id 7.
	 */
	public long[] keys;
	/**
	 * Position in keys of the key loadNext handles next; getProgress scales it to a percentage.
	 */
	private int loadIndex;
	private InputStream resourceStream;
	private DataInputStream dataStream;
	private boolean buffered; // buffered resource access
	/**
	 * Set once loadResourceBytes has copied the whole file into dataBuffer; setBuffered clears it
	 * so the next load refills the array.
	 */
	private boolean bufferLoaded;
	/**
	 * Holds the entire resource file in buffered mode; its size comes from setBuffered and must
	 * cover the file.
	 */
	private byte[] dataBuffer;
	public static long baseIndex = 0xFFFFFFFF00000000L;
	/**
	 * High-word value marking a key as a load-step marker rather than a resource entry; such keys
	 * are negative, so loadNext never loads them.
	 */
	public static int emptyTag = -1;
	/**
	 * Number of load-step slots, so a marker's low word must be 0 or 1.
	 */
	private static int slotCount = 2;
	private LoadStep[] loadSteps;
	/**
	 * Reused lookup key: each getter overwrites its id instead of allocating, while every put
	 * creates a fresh ResourceKey because the probe keeps changing.
	 */
	private ResourceKey probe;
	private Hashtable objects;
	/**
	 * Read attempts left for the current key; loadNext resets it to 3 for each key.
	 */
	private int retries;
	
	public final int init() {
		return this.init(128, 32000);
	}
	
	/**
	 * Ends in state 2, the only state in which startLoad accepts a key list.
	 */
	private int init(int capacity, int bufferSize) {
		this.loadSteps = new LoadStep[slotCount];
		this.objects = new Hashtable(capacity);
		sharedBuffer = new byte[bufferSize];
		this.buffered = false;
		this.probe = new ResourceKey(0);
		super.state = 2;
		this.retries = 3;
		return 0;
	}
	
	public final int dispose() {
		int i = 0;
		while(i < this.loadSteps.length) {
			this.loadSteps[i] = null;
			i++;
		}
		
		this.loadSteps = null;
		this.objects = null;
		return 0;
	}
	
	/**
	 * Buffered mode reads entries from an in-memory copy of the resource instead of reopening and
	 * skipping through the stream for each key; turning it off drops the array.
	 */
	public final void setBuffered(boolean enabled, int size) {
		this.buffered = enabled;
		this.dataBuffer = this.buffered ? new byte[size] : null;
		this.bufferLoaded = false;
	}
	
	/**
	 * Does one key of work per call while a load is in progress (state 6) and returns 0 otherwise,
	 * so callers can keep calling it until getProgress reaches 100.
	 */
	public final int advanceLoad() {
		return super.state == 6 ? this.loadNext() : 0;
	}
	
	/**
	 * Only groups still carrying user id 1, the id readMeshStream searches for, are renumbered;
	 * anything else keeps its id.
	 */
	private static void assignUserId(Object3D object) {
		if(object instanceof Group && ((Group)object).getUserID() == 1) {
			object.setUserID(nextUserId);
			++nextUserId;
			return;
		}
	}
	
	private Group lookupGroup(long key) {
		this.probe.id = (int)key;
		return ((Group)this.objects.get(this.probe));
	}
	
	/**
	 * Returns an independent duplicate of the cached group, or null when the id is absent; the
	 * cached original stays in the table.
	 */
	public final Group copyGroup(long key, int flags) {
		Object3D original = this.lookupGroup(key);
		if(original == null) {
			return null;
		}
		Group copy = (Group)original.duplicate();
		assignUserId(copy);
		return copy;
	}
	
	public final Appearance getAppearance(long key) {
		this.probe.id = (int)key;
		return ((Appearance)this.objects.get(this.probe));
	}
	
	public final Image getImage(long key) {
		this.probe.id = (int)key;
		return ((Image)this.objects.get(this.probe));
	}
	
	public final Sprite getSprite(long key) {
		this.probe.id = (int)key;
		return ((Sprite)this.objects.get(this.probe));
	}
	
	/**
	 * Returns -1 unless the cache is idle in state 2, so a call while a load is running is
	 * refused; on success loading restarts from the first key.
	 */
	public final int startLoad(long[] newKeys) 
	{
		int result = -1;
		
		if(super.state == 0) return result;
		
		if(super.state != 2) return result;
		
		ByteUtils.pause();
		
		// The array is held by reference until appendKeys replaces it with a larger copy.
		this.keys = newKeys;
		this.loadIndex = 0;
		
		super.state = 6;
		
		result = 0;
		
		return result;
	}
	
	public final ByteSlice getBlob(long key) {
		this.probe.id = (int)key;
		return ((ByteSlice)this.objects.get(this.probe));
	}
	
	private final boolean isLoaded(long key) {
		this.probe.id = (int)key;
		return this.objects.containsKey(this.probe);
	}
	
	/**
	 * Copies the resource byte by byte from offset 0; a file larger than dataBuffer throws inside
	 * the try, leaving bufferLoaded false so the next load tries again.
	 */
	private final void loadResourceBytes() {
		try {
			String path = new StringBuffer().append("/res/").append(resourceName).append(".spg").toString();
			this.resourceStream = this.getClass().getResourceAsStream(path);
			int position = 0;
			while(true) {
				int value = this.resourceStream.read();
				if(value == -1) {
					break;
				}
				this.dataBuffer[position] = ((byte)value);
				position++;
			}
			
			this.resourceStream.close();
			this.bufferLoaded = true;
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Handles one key per call: reloads after a flush request, loads the current key with retries,
	 * then runs a marker that follows it. Returns -1 only when a key is still absent after four
	 * reads, leaving state 6 so the next call retries that key.
	 */
	private final int loadNext() {
		long keyVal=0;
		
		// A pending flush drops the most recently loaded object so it is read again: step back
		// past markers (stopping at index 0) and remove that key's object. Example: keys [A, M, B]
		// at index 2 steps to M, then A, removes A, reloads it below, and M runs again in the same
		// call.
		if(Engine.flushPending && this.loadIndex > 0) {
			
			--this.loadIndex;
			while(((int)(this.keys[this.loadIndex] >> 32)) == emptyTag) {
				--this.loadIndex;
				if(this.loadIndex == 0) {
					break;
				}
			}
			
			this.removeObject(this.keys[this.loadIndex]);
			Engine.flushPending = false;
		}
		
		keyVal = this.keys[this.loadIndex];
		
		// Markers and other non-positive keys skip loading, and ids already in the table are not
		// read twice.
		if(keyVal > 0L) {
			
			if(!this.isLoaded(keyVal)) {
				
				if(this.buffered && !this.bufferLoaded) {
					this.loadResourceBytes();
				}
				
				System.gc();
				this.retries = 3;
				int found = 0;

				// Counts down from 3 before each retry, so a key gets four reads in all before the
				// load gives up.
				while(found == 0) {

					this.readEntry(keyVal);

					// Success is judged by the requested key's low word, so the entry header's own
					// id must match it; a mismatch or a reader that stored nothing counts as a
					// failed read.
					this.probe.id = (int)keyVal;
					if(this.objects.get(this.probe) != null) {
						found = 1;
						continue;
					}
					
					--this.retries;
					if(this.retries < 0) {
						return -1;
					}
					ByteUtils.pause();
				}
			}
		}
		
		// If a flush is pending here, the object just handled is dropped and the index stepped
		// back, so the increment below lands on the same key and the next call loads it again.
		if(Engine.flushPending) {
			
			this.removeObject(this.keys[this.loadIndex]);
			ByteUtils.pause();
			--this.loadIndex;
			Engine.flushPending = false;
		}
		
		++this.loadIndex;
		
		if(this.loadIndex != this.keys.length) {
			
			// A marker runs right after the key before it and receives that key, so the step can
			// read the object just loaded.
			long nextKey = this.keys[this.loadIndex];
			if(((int)(nextKey >> 32)) != emptyTag) {
				return 0;
			}
			
			// an entry tagged empty carries the index of the load step to run in its low word
			this.runLoadStep(keyVal, (int)nextKey);
			
			System.gc();
			
			++this.loadIndex;
			
			// Checked only after the step because a step may have extended keys through
			// appendKeys, and those keys are then loaded in the same run.
			if(this.loadIndex != this.keys.length) {
				return 0;
			}
		}
		
		// Reached once the index passes the last key: loading ends and state returns to 2.
		super.state = 2;
		ByteUtils.pause();
		
		return 0;
	}
	
	private final void runLoadStep(long key, int slot) {
		// An empty slot makes step.run throw a NullPointerException, caught like any failure of
		// the step, so the marker is passed over silently.
		LoadStep step = this.loadSteps[slot];
		try
		{
			step.run(key);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Fall-through groups the tags: 4, 6 and 7 are read as Blobs, while the payloads of 2, 3, 10
	 * and 12 are skipped in stream mode.
	 */
	private final void dispatchStream(byte tag, DataInputStream stream, int length, long key) throws IOException {
		switch(tag) {
			case 1: {
				this.readRawImage(stream, length, key);
				return;
			}
			case 2: {
			}
			case 3: {
				stream.readFully(new byte[length]);
				return;
			}
			case 4: {
			}
			case 6: {
			}
			case 7: {
				this.readByteArray(stream, length, key);
				return;
			}
			case 5: {
				this.readMeshStream(stream, length, key);
				return;
			}
			case 8: {
				this.readImage2DStream(stream, length, key);
				return;
			}
			case 9: {
				this.readRecords(stream, length);
				return;
			}
			case 10: {
			}
			case 12: {
				stream.readFully(new byte[length]);
				return;
			}
			case 11: {
				this.readPalettedImageStream(stream, length, key);
			}
		}

	}
	
	/**
	 * Buffered counterpart of dispatchStream: readers get offsets into dataBuffer and consume
	 * nothing, so tags 2, 3 and 10 just return, and unlike stream mode tag 12 builds an
	 * Appearance; unknown tags store nothing.
	 */
	private final void dispatchBuffer(byte resourceTag, int dataOffset, int dataLength, long key) throws Exception {
		switch(resourceTag) {
			case 1: {
				this.readImageBuffer(dataOffset, dataLength, key);
				return;
			}
			case 2: {
			}
			case 3: {
				return;
			}
			case 4: {
			}
			case 6: {
			}
			case 7: {
				this.readObjectBuffer(dataOffset, dataLength, key);
				return;
			}
			case 5: {
				this.readMeshBuffer(dataOffset, key);
				return;
			}
			case 8: {
				this.readImage2DBuffer(dataOffset, dataLength, key);
				return;
			}
			case 9: {
				this.readRecordsFromBuffer(dataOffset, dataLength);
				return;
			}
			case 10: {
				return;
			}
			case 11: {
				this.readPalettedImageBuffer(dataOffset, dataLength, key);
				break;
			}
			case 12: {
				this.readAppearance(dataOffset, key);
				return;
			}
		}
	}
	
	/**
	 * Reads the entry at the key's offset and dispatches its payload, returning the tag or -1; the
	 * object is stored under the id in the entry header, not the one passed in.
	 */
	private final byte readEntry(long entry) {
		byte tag = -1;
		try {
			if(this.buffered) {
				// Entry layout: 4-byte payload length, 4-byte id, 1-byte tag, then the payload
				// starting at position.
				int position = (int)(entry >> 32);
				int length = ByteUtils.readInt(this.dataBuffer, position);
				position += 4;
				int key = ByteUtils.readInt(this.dataBuffer, position);
				position += 4;
				tag = this.dataBuffer[position];
				position++;
				this.dispatchBuffer(tag, position, length, key);
				return tag;
			}
			
			// Stream mode reopens the resource for every entry and skips to its offset instead of
			// holding the file in memory.
			String path = new StringBuffer().append("/res/").append(resourceName).append(".spg").toString();
			this.resourceStream = this.getClass().getResourceAsStream(path);
			if(this.resourceStream != null) {
					this.dataStream = new DataInputStream(this.resourceStream);
					this.dataStream.skipBytes(((int)(entry >> 32)));
					int length = this.dataStream.readInt();
					int key = this.dataStream.readInt();
					tag = this.dataStream.readByte();
					this.dispatchStream(tag, this.dataStream, length, key);
					this.resourceStream.close();
					return tag;
			}
			ByteUtils.pause();
			return -1;
		}
		catch(Exception e) {
			// Any read or decode failure lands here; the stream is closed and the tag read so far
			// is returned, which loadNext treats as a failed attempt unless the object got stored.
			try {
				if(this.resourceStream != null) {
					this.resourceStream.close();
				}
			}
			catch(IOException e1) {
			}
			return tag;
		}
	}
	
	/**
	 * Payload is a 4-byte palette size, the palette as 16-bit values, then encoded image bytes
	 * filling the rest. Example: length 1004 with palette size 32 gives 16 entries and 968 image
	 * bytes. It consumes exactly length bytes, which readRecords relies on.
	 */
	private final int readPalettedImageStream(DataInputStream stream, int length, long key) throws IOException {
		int paletteSize = stream.readInt();
		int remaining = length - 4;
		byte[] paletteBytes = new byte[paletteSize];
		stream.readFully(paletteBytes);
		byte[] imageBytes = new byte[remaining - paletteSize];
		stream.readFully(imageBytes);
		remaining = imageBytes.length;
		Image image = Image.createImage(imageBytes, 0, remaining);
		short[] palette = new short[paletteSize / 2];
		int i = 0;
		while(i < paletteSize / 2) {
			palette[i] = ByteUtils.readShort(paletteBytes, i * 2);
			++i;
		}
		
		Sprite sprite = new Sprite();
		sprite.set(image, palette);
		this.objects.put(new ResourceKey(((int)key)), sprite);
		return 0;
	}
	
	/**
	 * Same layout read in place from dataBuffer: the palette is read first so offset ends at the
	 * image bytes, which number length minus 4 minus the palette size.
	 */
	private final int readPalettedImageBuffer(int offset, int length, long key) throws IOException {
		int paletteSize = ByteUtils.readInt(this.dataBuffer, offset);
		length -= 4;
		offset += 4;
		short[] palette = new short[paletteSize / 2];
		int i = 0;
		while(i < paletteSize / 2) {
			palette[i] = ByteUtils.readShort(this.dataBuffer, offset);
			offset += 2;
			++i;
		}
		
		Image image = Image.createImage(this.dataBuffer, offset, length - paletteSize);
		Sprite sprite = new Sprite();
		sprite.set(image, palette);
		this.objects.put(new ResourceKey(((int)key)), sprite);
		return 0;
	}
	
	/**
	 * Container entry: after a 4-byte prefix come nested entries with their own 9-byte headers,
	 * each stored under its own id, so loadNext finds the requested id only if a nested entry
	 * carries it. Example: length 30 with nested payloads 12 and 5 moves position 4, 25, 39 and
	 * stops. The stream stays aligned only because every reader, including the skipping cases,
	 * consumes exactly its entry length.
	 */
	private final int readRecords(DataInputStream stream, int length) throws IOException {
		int position = 0;
		stream.readFully(new byte[4]);
		position += 4;
		while(true) {
			if(position >= length) {
				break;
			}
			
			int entryLength = stream.readInt();
			int key = stream.readInt();
			byte tag = stream.readByte();
			this.dispatchStream(tag, stream, entryLength, key);
			position += entryLength + 9;
		}
		
		return 0;
	}
	
	/**
	 * Buffered container walk: offset tracks the absolute place in dataBuffer and is moved past
	 * each payload explicitly, since buffer readers consume nothing.
	 */
	private final int readRecordsFromBuffer(int offset, int length) throws Exception {
		int position = 4;
		offset += 4;
		while(true) {
			if(position >= length) {
				break;
			}
			
			int entryLength = ByteUtils.readInt(this.dataBuffer, offset);
			offset += 4;
			int key = ByteUtils.readInt(this.dataBuffer, offset);
			offset += 4;
			byte tag = this.dataBuffer[offset];
			++offset;
			this.dispatchBuffer(tag, offset, entryLength, key);
			position += entryLength + 9;
			offset += entryLength;
		}
		
		return 0;
	}
	
	/**
	 * Decodes an M3G payload and keeps the first node with user id 1 found in any root, detaching
	 * it from that root since an M3G node can have only one parent; with no such node the first
	 * root is stored whole.
	 */
	private final int readMeshStream(DataInputStream stream, int length, long key) throws IOException {
		byte[] bytes = new byte[length];
		stream.readFully(bytes);
		Object3D[] roots = Loader.load(bytes, 0);
		Object3D found = null;
		Group parent = null;
		int i = 0;
		while(i < roots.length) {
			found = roots[i].find(1);
			if(found != null) {
					parent = ((Group)roots[i]);
					break;
			}
			++i;
		}
		
		if(found == null) {
			found = roots[0];
		}
		else {
			parent.removeChild(((Node)found));
		}
		
		assignUserId(found);
		this.objects.put(new ResourceKey(((int)key)), found);
		return 0;
	}
	
	/**
	 * Same selection as readMeshStream, but Loader reads straight from dataBuffer at offset, so
	 * the entry length is not needed.
	 */
	private final int readMeshBuffer(int offset, long key) throws IOException 
	{

		Object3D[] roots = Loader.load(this.dataBuffer, offset);
		Object3D found = null;
		Group parent = null;
		int i = 0;
		while(i < roots.length) {
			found = roots[i].find(1);
			if(found != null) {

				parent = ((Group)roots[i]);

				break;
			}
			
			++i;
	
		}
		
		if(found == null) {
			found = roots[0];
		}
		else {
			parent.removeChild(((Node)found));
		}

		assignUserId(found);
		this.objects.put(new ResourceKey(((int)key)), found);
		

		return 0;
	}
	
	/**
	 * Copies the payload into a fresh array and stores a slice spanning all of it.
	 */
	private final int readByteArray(DataInputStream stream, int length, long key) throws IOException {
		byte[] bytes = new byte[length];
		stream.readFully(bytes);
		ByteSlice blob = new ByteSlice();
		blob.set(bytes, 0, length);
		this.objects.put(new ResourceKey(((int)key)), blob);
		return 0;
	}
	
	/**
	 * Stores a slice over dataBuffer itself at the payload's offset and length instead of
	 * allocating a new array.
	 */
	private final int readObjectBuffer(int offset, int length, long key) throws IOException {
		ByteSlice blob = new ByteSlice();
		blob.set(this.dataBuffer, offset, length);
		this.objects.put(new ResourceKey(((int)key)), blob);
		return 0;
	}
	
	/**
	 * Stream mode decodes tag 8 as an M3G file whose first root must be an Image2D, while buffered
	 * mode decodes a platform image and wraps it as RGB.
	 */
	private final int readImage2DStream(DataInputStream stream, int length, long key) throws IOException {
		byte[] bytes = new byte[length];
		stream.readFully(bytes);
		
		Image2D image = (Image2D)Loader.load(bytes, 0)[0];
		
		this.objects.put(new ResourceKey(((int)key)), image);
		
		return 0;
	}
	
	private final int readImage2DBuffer(int offset, int length, long key) throws IOException {
		try {
			Image image = Image.createImage(this.dataBuffer, offset, length);
			// Failures are swallowed and nothing is stored, so loadNext retries.
			Image2D image2D = new Image2D(Image2D.RGB, image);
			this.objects.put(new ResourceKey(((int)key)), image2D);
		}
		catch(Exception e) {
		}

		return 0;
	}
	
	/**
	 * Takes appearance 0 of child 0 from the first root whose subtree holds an object with user id
	 * 0, treating that root as a World whose first child is a Mesh. With no such root, appearance
	 * stays null and Hashtable.put throws a NullPointerException, so readEntry reports a failed
	 * read.
	 */
	private final int readAppearance(int offset, long key) throws IOException {

		Appearance appearance = null;
		Object3D[] roots = Loader.load(this.dataBuffer, offset);
		Object3D found = null;
		Object3D child = null;
		
		int i = 0;
		while(i < roots.length) {
				
				found = roots[i].find(0);
				
				if(found != null) {

					child = ((World)roots[i]).getChild(0);
					appearance = ((Mesh)child).getAppearance(0);

					break;
				}
				++i;
			
		}
	
		this.objects.put(new ResourceKey(((int)key)), appearance);
		
		return 0;
	}
	
	/**
	 * Payload is read into the shared scratch array and decoded from there; a payload longer than
	 * that array throws, and readEntry catches it.
	 */
	private final int readRawImage(DataInputStream stream, int length, long key) throws IOException {
		stream.readFully(SceneCache.sharedBuffer, 0, length);
		Image image = Image.createImage(SceneCache.sharedBuffer, 0, length);
		this.objects.put(new ResourceKey(((int)key)), image);
		return 0;
	}
	
	private final int readImageBuffer(int dataOffset, int dataLength, long key) throws Exception {
		Image image = Image.createImage(this.dataBuffer, dataOffset, dataLength);
		this.objects.put(new ResourceKey((int)key), image);
		return 0;
	}
	
	/**
	 * Grows the load list by copying into a new array with extraKeys after the existing ones; a
	 * running load reaches them because loadNext re-reads keys.length.
	 */
	public final void appendKeys(long[] extraKeys) {
		long[] merged = new long[this.keys.length + extraKeys.length];
		
		System.arraycopy(this.keys, 0, merged, 0, this.keys.length);
		System.arraycopy(extraKeys, 0, merged, this.keys.length, extraKeys.length);
		this.keys = merged;
	}
	
	/**
	 * Removes the object for every key in the list, skipping markers whose low word is a slot
	 * rather than an id; always returns 0.
	 */
	public final int releaseAll(long[] keyList) {
		int i = 0;
		while(i < keyList.length) {
			if(((int)(keyList[i] >> 32)) != SceneCache.emptyTag) {
				this.removeObject(keyList[i]);
			}
			
			++i;
		}
		
		return 0;
	}
	
	/**
	 * Returns 0 when an object was removed and -1 when the id was not cached.
	 */
	public final int removeObject(long key) {
		this.probe.id = (int)key;
		return (this.objects.remove(this.probe) != null ? 0 : -1);
	}
	
	/**
	 * Example: with 5 keys at loadIndex 2, each step is 25 and progress is 50. With one key the
	 * divisor is zero, giving infinity, and index 0 times infinity is NaN, which casts to 0.
	 */
	public final int getProgress() {
		int progress = 0;
		if(super.state == 2) {
			progress = 100;
		}
		else if(super.state == 6 && this.keys.length > 0) {
			float step = 100f / (this.keys.length - 1);
			progress = ((int)(this.loadIndex * step));
		}
		
		return progress;
	}
	
	/**
	 * Fills target from the start with the resource under /res/ and returns 0, or -1 when the
	 * resource is missing, -3 when reading fails and -4 on any other exception; content beyond
	 * target.length is not read.
	 */
	private final int readResource(byte[] target, String name) {
		try {
			StringBuffer path = new StringBuffer().append("/res/");
			InputStream resource = this.getClass().getResourceAsStream(path.append(name).toString());
			if(null == resource) {
				return -1;
			}
			
			DataInputStream stream = new DataInputStream(resource);
			if(null == stream) {
				return -2;
			}
			
			try {
				int read = 0;
				int count;
				// Stops at end of stream or once target is full, since a zero-length read returns
				// 0.
				while((count = stream.read(target, read, target.length - read)) > 0) {
					read += count;
				}
				stream.close();
				return 0;
			}
			catch(Exception e) {
			}
			
			return -3;
		}
		catch(Exception e) {
		}
		
		return -4;
	}
	
	/**
	 * language indexes the seven codes below, so values outside 0..6 throw before any reading.
	 * Each of the count entries becomes a ByteBuffer over sharedBuffer; a parse error ends the
	 * loop and leaves the remaining entries unset.
	 */
	public final void loadTexts(ByteBuffer[] entries, int language, int count) {
		String[] languages = new String[] {
			"en",
			"fr",
			"it",
			"de",
			"es",
			"nl",
			"pt"};
		
		int offset = 0;
		  
		this.readResource(SceneCache.sharedBuffer, new StringBuffer().append("cUItext_").append(languages[language]).append(".bin").toString());
		try {
			int i = 0;
			while(i < count) {
				// Entries are a 2-byte length followed by that many bytes. Example: a length of 5
				// at offset 0 gives bytes 2..6, and the next length is read at 7.
				short length = ByteUtils.readLength(SceneCache.sharedBuffer, offset);
				offset += 2;
				entries[i] = new ByteBuffer(SceneCache.sharedBuffer, offset, length);
				offset += length;
				++i;
			}
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * slot must be below slotCount (2); a marker whose low word names the slot runs this step.
	 */
	public final void setLoadStep(int slot, LoadStep step) {
		this.loadSteps[slot] = step;
	}
	
	public final void clearLoadStep(int slot) {
		this.loadSteps[slot] = null;
	}
	
	/**
	 * Sets the state directly, bypassing startLoad's checks; 6 makes advanceLoad step through keys
	 * and 2 marks the cache idle.
	 */
	public final void setPhase(int phase) {
		super.state = phase;
	}
	
	/**
	 * Replaces any store of that name with a new one holding data as its only record, which in a
	 * new store gets record id 1, the one readStore reads; returns false on RecordStore errors.
	 */
	public final boolean saveStore(String name, byte[] data) {
		try {
			if(SceneCache.storeExists(name)) {
				RecordStore.deleteRecordStore(name);
			}

			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				store.addRecord(data, 0, data.length);
			}
			finally {
				store.closeRecordStore();
			}
			return true;
		}
		catch(RecordStoreNotFoundException e) {
		}
		catch(RecordStoreFullException e) {
		}
		catch(RecordStoreException e) {
		}
		catch(IllegalArgumentException e) {
		}
		
		return false;
	}
	
	/**
	 * Returns true when the store was deleted or did not exist, false on any other RecordStore
	 * error.
	 */
	public static boolean deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch(RecordStoreNotFoundException e) {
			return true;
		}
		catch(RecordStoreException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Probes by opening without create and closing at once; any RecordStore failure counts as
	 * absent.
	 */
	public static boolean storeExists(String name) {
		try {
			RecordStore.openRecordStore(name, false).closeRecordStore();
		}
		catch(RecordStoreNotFoundException e) {
			return false;
		}
		catch(RecordStoreFullException e) {
			return false;
		}
		catch(RecordStoreException e) {
			return false;
		}
		catch(IllegalArgumentException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns record 1 of the named store, or null if the store or record cannot be read; the
	 * finally block closes the store on every path.
	 */
	public static byte[] readStore(String name) {
		byte[] record = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			store.getNumRecords();
			// getRecordSize throws when record 1 is missing, so that case returns null through the
			// RecordStoreException handler.
			store.getRecordSize(1);
			record = store.getRecord(1);
			store.closeRecordStore();
		}
		catch(RecordStoreNotFoundException e) {
			try {
			if(store != null) {
				store.closeRecordStore();
			}
		}
		catch(RecordStoreNotOpenException e1) {
		}
		catch(RecordStoreException e1) {
		}

			return null;
		}
		catch(RecordStoreFullException e) {
			try {
			if(store != null) {
				store.closeRecordStore();
			}
		}
		catch(RecordStoreNotOpenException e1) {
		}
		catch(RecordStoreException e1) {
		}

			return null;
		}
		catch(RecordStoreException e) {
			try {
			if(store != null) {
				store.closeRecordStore();
			}
		}
		catch(RecordStoreNotOpenException e1) {
		}
		catch(RecordStoreException e1) {
		}

			return null;
		}
		catch(IllegalArgumentException e) {
			try {
			if(store != null) {
				store.closeRecordStore();
			}
		}
		catch(RecordStoreNotOpenException e1) {
		}
		catch(RecordStoreException e1) {
		}

			return null;
		}
		finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			}
			catch(RecordStoreNotOpenException e) {
			}
			catch(RecordStoreException e) {
			}
		}

		return record;
	}
}
