package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Reads the blob stored under the key as 28-byte records. It turns each first value into an index,
 * sorts and removes duplicates, then appends the matching TrackMesh.modelIds so the same load
 * fetches them.
 */
public final class MeshIndexLoader extends LoadStep {

	@Override
	public final void run(long key) throws Exception 
	{
		ByteSlice blob = Engine.sceneCache.getBlob(key);
		
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(blob.data, blob.offset, blob.length));
		
		int bytes;
		if((bytes = blob.length) == 0) return;
		
		// each record holds seven floats; only the first (a one-based index) is used
		int indices[] = new int[(bytes / 4) / 7];
		
		int i = 0;
		while(i < indices.length) 
		{
			indices[i] = (int)dataIn.readFloat() - 1;
			dataIn.readFloat();
			dataIn.readFloat();
			dataIn.readFloat();
			dataIn.readFloat();
			dataIn.readFloat();
			dataIn.readFloat();
			++i;
		}
		
		dataIn.close();
		ByteUtils.sort(indices, 0, indices.length - 1);
		int previous = -1;

		Vector uniqueIndices = new Vector();
        
		i = 0;
		while(i < indices.length) 
		{
			if(indices[i] != previous)
			{
				uniqueIndices.addElement(new Integer(indices[i]));
				previous = indices[i];
			}
			
			++i;
		}
		
		long modelKeys[] = new long[uniqueIndices.size()];
		
		i = 0;
		while(i < uniqueIndices.size()) 
		{
			modelKeys[i] = TrackMesh.modelIds[((Integer)uniqueIndices.elementAt(i)).intValue()];
			++i;
		}
		
		Engine.sceneCache.appendKeys(modelKeys);
	}

}
