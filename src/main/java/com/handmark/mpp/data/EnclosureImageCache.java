/*
 * Keeps image bytes in memory under a shortened form of each caller's key, and can also copy them
 * to files in an images folder on the SD card. A cache file written through CacheFileTool records
 * which keys exist. getInstance creates the single instance and loads that index; in the newer
 * format this restores entries without bytes, and getImage later reads those bytes back from the
 * SD card file. addImage and getImage add to a running byte total, and once it passes the limit
 * they drop the bytes of the least recently accessed items and save the index. addImage, getImage
 * and saving all lock imageMap.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class EnclosureImageCache implements ISerializable {
	private static EnclosureImageCache _SingleInstance = null;
	/**
	 * imageMap and imageArray hold the same ImageItem objects, the map for lookup and the list for
	 * sorting by access time, so every add or remove must change both.
	 */
	private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
	private ArrayList<ImageItem> imageArray = new ArrayList<ImageItem>();
	private static final long MAX_CACHE_SIZE = 2048000;
	/**
	 * Sum of the lengths of all non-null ImageBytes; checkCacheSize compares it with
	 * MAX_CACHE_SIZE and trims to 1024000.
	 */
	private long mTotalBytesInCache = 0;
	private String mImageCacheDir;
	private static final String images_folder = "images/";
	
	public static EnclosureImageCache getInstance() {
		
		if (_SingleInstance == null) {
			_SingleInstance = new EnclosureImageCache();
			_SingleInstance.LoadFromCache();
		}
		return _SingleInstance;
	}
	
	
	private static final String TAG = "mpp:EnclosureImageCache";
	private static final String FILENAME = "enclosureimagecache.dat";
	
	/**
	 * ImageBytes is null when the bytes were dropped from memory or not yet read; persist marks
	 * items that may be kept in the saved index; accessed sets eviction order and the one-week
	 * expiry.
	 */
	class ImageItem {
		public byte[] ImageBytes = null;
		public boolean persist = false;
		public String key = "";
		public long accessed = 0;
		
		public ImageItem(byte[] ImageBytes, boolean bPersist) {
			this.ImageBytes = ImageBytes;
			persist = bPersist;
		}
	}
	
	protected boolean LoadFromCache() {
		// The directory must be set before Load, because older-format data is replayed through
		// addImage, which writes files into it.
		mImageCacheDir = Configuration.getSDCardRoot() + Configuration.sdlocation() + images_folder;
		
		CacheFileTool ctool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
		return ctool.Load(this);
	}

	public static boolean SaveToCache() {
		if (_SingleInstance != null) {
			return _SingleInstance.InternalSaveToCache();
		}
		return false;
	}

	protected boolean InternalSaveToCache() {
		Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
		
		synchronized (imageMap) {
			CacheFileTool ctool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
			return ctool.Save(this);
		}
	}
	
	public void addImage(String key, byte[] imageBytes, boolean bSerialize) {
		boolean bUpdateCache = false;
		
		synchronized (imageMap) {
			key = getKey(key);
			
			// An entry with null bytes is replaced by a fresh item; an entry that still has bytes
			// is kept unchanged, and the new bytes and persist flag are ignored.
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				if (item.ImageBytes == null) {
					imageMap.remove(key);
					imageArray.remove(item);
				} else {
					// image bytes already exist for this item
					return;
				}
			}
			
			ImageItem item = new ImageItem(imageBytes, bSerialize);
			imageMap.put(key, item);
			imageArray.add(item);
			item.key = key;
			item.accessed = System.currentTimeMillis();
			
			if (imageBytes != null) {
				mTotalBytesInCache += imageBytes.length;
				
				if (checkCacheSize()) {
					bUpdateCache = true;
				}

				// Write failures are only printed, and the item stays in memory either way.
				if (bSerialize && Configuration.getSDCardStatus())
				{
					File folder = new File(mImageCacheDir);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					
					try {
						File sdcardfile = new File(mImageCacheDir + key);
						DataOutputStream bos = new DataOutputStream(new FileOutputStream(sdcardfile));
						try {
							bos.write(imageBytes);
							bos.flush();
						} finally {
							bos.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Saving happens after the synchronized block ends; InternalSaveToCache takes the lock
		// again itself.
		if (bUpdateCache) {
			InternalSaveToCache();
		}
	}
	
	public byte[] getImage(String key) {
		byte[] imageBytes = null;
		boolean bUpdateCache = false;
		
		synchronized (imageMap) {
			
			key = getKey(key);
			
			if (imageMap.containsKey(key)) {
				ImageItem item = imageMap.get(key);
				item.accessed = System.currentTimeMillis();
				
				// Bytes trimmed from memory are read back lazily from the SD card file; without
				// that file the call returns null.
				if ((item.ImageBytes == null) && Configuration.getSDCardStatus()) {
					try {
						File sdcardfile = new File(mImageCacheDir + key);
						if (sdcardfile.exists()) {
							int byte_count = (int) sdcardfile.length();
							byte[] bytes = new byte[byte_count];
							
							DataInputStream is = new DataInputStream(new FileInputStream(sdcardfile));
							try {
								is.readFully(bytes);
							} finally {
								is.close();
							}
							item.ImageBytes = bytes;
							
							if (item.ImageBytes != null) {
								mTotalBytesInCache += item.ImageBytes.length;

								if (checkCacheSize()) {
									bUpdateCache = true;
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				imageBytes = item.ImageBytes;
			}
		}
	
		if (bUpdateCache) {
			InternalSaveToCache();
		}

		return imageBytes;
	}
	
	private String getKey(String key) {
		int maxlen = key.length();
		int keylen = 16;
		if (keylen > maxlen) {
			keylen = maxlen;
		}
		
		int start_pos = key.lastIndexOf("/") + 1;
		
		StringBuilder sb = new StringBuilder();
		sb.append(key.hashCode()).append("_");
		sb.append(maxlen).append("_");
		sb.append(key.substring(Math.max(start_pos, maxlen - keylen)));
		
		key = sb.toString();
		return key;
	}
	
	private boolean checkCacheSize() {
		boolean bCacheUpdated = false;
		
		// Items are sorted oldest-accessed first, and their bytes are cleared until the total is
		// at most 1024000. The entries stay in the map and list so getImage can reload them from
		// disk.
		if (mTotalBytesInCache > MAX_CACHE_SIZE) {
			Collections.sort(imageArray, new SortChron());

			// reduce it to half
			int reduceto = 1024000;
			int index = 0;
			while (mTotalBytesInCache > reduceto) {
				ImageItem item = imageArray.get(index++);
				
				if (item.ImageBytes != null) {
					mTotalBytesInCache -= item.ImageBytes.length;
					item.ImageBytes = null;
				}
			}
			// True tells the caller to save the index after trimming.
			bCacheUpdated = true;
			Diagnostics.i(TAG, "reduced to " + mTotalBytesInCache);
		}
		return bCacheUpdated;
	}
	
	class SortChron implements Comparator<ImageItem> {
		@Override
		public int compare(ImageItem object1, ImageItem object2) {
			return (object1.accessed > object2.accessed) ? 1 : ((object1.accessed < object2.accessed) ? -1 : 0);
		}
	}


	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		
		// Below version 200 the bytes are stored inline and re-added through addImage, which
		// counts them and writes SD files. Later versions store only key and access time, so bytes
		// load on demand.
		if (version < 200) {
			int count = reader.readInt();
			for (int index=0; index < count; index++) {
				String key = reader.readUTF();
				int byte_count = reader.readInt();
				byte[] imageBytes = new byte[byte_count];
				reader.readFully(imageBytes);

				addImage(key, imageBytes, true);
			}
		} else {
			int count = reader.readInt();
			for (int index=0; index < count; index++) {
				ImageItem item = new ImageItem(null, true);
				item.key = reader.readUTF();
				item.accessed = reader.readLong();
				
				imageMap.put(item.key, item);
				imageArray.add(item);
			}
		}
		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// Only persisted items accessed within the last week are written, as a count followed by a
		// key and an access time for each. Expired persisted items lose their SD card file but
		// stay in memory.
		long current = System.currentTimeMillis();
		// 86400 * 1000 * 7 = 604800000 milliseconds.
		long oneweek = (86400 * 1000) * 7; // 86400 = 24 hours

		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		
		Iterator<ImageItem> iter = imageArray.iterator();
		while (iter.hasNext()) {
			ImageItem item = iter.next();
			
			if (item.persist) {
				if ((current - item.accessed) < oneweek) {
					items.add(item);
				} else {
					// it has expired so delete it from disk
					File sdcardfile = new File(mImageCacheDir + item.key);
					sdcardfile.delete();
				}
			}
		}

		writer.writeInt(items.size());
		
		iter = items.iterator();
		while (iter.hasNext()) {
			ImageItem item = iter.next();
			writer.writeUTF(item.key);
			writer.writeLong(item.accessed);
		}

		return true;
	}
}
