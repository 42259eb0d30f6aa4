package com.handmark.mpp.common;

import android.content.Context;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ISerializable;
import com.handmark.mpp.debug.Diagnostics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes one cache file. The file starts with the format version, which Load hands to
 * ISerializable.Deserialize.
 */
public class CacheFileTool
{
	private static final String TAG = "mpp:CacheFileTool";
	public static final int VERSION = 200;

	private File mFile;

	/**
	 * bPrivate keeps the file in the app's private files folder; otherwise it goes to the SD card
	 * folder.
	 */
	public CacheFileTool(String fileName, Context context, boolean bPrivate)
	{
		if (bPrivate)
			mFile = new File(context.getFilesDir(), fileName);
		else
			mFile = new File(Configuration.getSDCardRoot() + Configuration.sdlocation(), fileName);
	}

	public boolean Load(ISerializable item)
	{
		if (!mFile.exists())
			return false;
		try
		{
			DataInputStream reader = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
			try
			{
				return item.Deserialize(reader, reader.readInt());
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			Diagnostics.e(TAG, e);
		}
		return false;
	}

	public boolean Save(ISerializable item)
	{
		try
		{
			mFile.getParentFile().mkdirs();
			DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mFile)));
			try
			{
				writer.writeInt(VERSION);
				return item.Serialize(writer);
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{
			Diagnostics.e(TAG, e);
		}
		return false;
	}

	/**
	 * Deletes everything the app keeps on the SD card.
	 */
	public static void clearSDcard()
	{
		if (Configuration.getSDCardStatus())
			delete(new File(Configuration.getSDCardRoot() + Configuration.sdlocation()));
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
