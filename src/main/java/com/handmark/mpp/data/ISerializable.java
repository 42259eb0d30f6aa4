package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that CacheFileTool writes to and reads from a cache file.
 */
public interface ISerializable
{
	boolean Deserialize(DataInputStream reader, int version) throws IOException;

	boolean Serialize(DataOutputStream writer) throws IOException;
}
