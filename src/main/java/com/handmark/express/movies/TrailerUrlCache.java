/*
 * Keeps a process-wide map from movie ID to trailer URL in a single instance. The map is loaded
 * from a cache file when the class is first used and written back in full after each new entry.
 * Both lookup and insert lock on that instance.
 */
package com.handmark.express.movies;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class TrailerUrlCache implements ISerializable {
	
	private static final String FILENAME = "trailercache.dat";
	
	private static TrailerUrlCache _Instance = new TrailerUrlCache();
	private HashMap<String, String> mCache;
	
	static {
		// The map must exist before LoadFromCache, because Deserialize puts into it.
		_Instance.mCache = new HashMap<String, String>();
		_Instance.LoadFromCache();
	}
	
	/**
	 * The first URL stored for a movie is kept; later calls for the same ID change nothing and do
	 * not save.
	 */
	public static void addTrailer(String movieId, String url) {
		synchronized (_Instance) {
			if (!_Instance.mCache.containsKey(movieId)) {
				_Instance.mCache.put(movieId, url);
				SaveToCache();
			}
		}
	}
	
	/**
	 * Returns "" rather than null for an unknown movie, so callers test length.
	 */
	public static String getTrailerUrl(String movieId) {
		synchronized (_Instance) {
			String url = _Instance.mCache.get(movieId);
			return url == null ? "" : url;
		}
	}
	
	protected boolean LoadFromCache() {
	    CacheFileTool tool = new CacheFileTool(FILENAME,
	        Configuration.getApplicationContext(), false);
	    return tool.Load(this);
	}

	protected static boolean SaveToCache() {
		return _Instance.InternalSaveToCache();
	}
	
	protected boolean InternalSaveToCache() {
	    CacheFileTool tool = new CacheFileTool(FILENAME, 
	        Configuration.getApplicationContext(), false);
	    return tool.Save(this);
	  }

	/**
	 * The file holds a count followed by key-then-value string pairs. Java evaluates the two
	 * readUTF arguments left to right, so the first string read becomes the key.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		int count = reader.readInt();
	    for (int i=0; i<count; ++i) {
	        mCache.put(reader.readUTF(), reader.readUTF());
	    }
	    return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		writer.writeInt(mCache.size());
	    for (String movieId : mCache.keySet()) {
	    	writer.writeUTF(movieId);
	    	writer.writeUTF(mCache.get(movieId));
	    }
	    return true;
	}
}
