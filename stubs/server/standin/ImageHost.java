package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in image host: any path is a plain placeholder PNG, one solid colour picked from the
 * name, at the size asked by w and h (120x80 unless asked).
 */
public class ImageHost implements StandInServer.Part
{
	public StandInServer.Reply answer(String path, Map<String, String> params) throws IOException
	{
		int width = params.containsKey("w") ? Integer.parseInt(params.get("w")) : 120;
		int height = params.containsKey("h") ? Integer.parseInt(params.get("h")) : 80;
		String name = params.containsKey("src") ? params.get("src") : path;
		return new StandInServer.Reply(200, "image/png", png(width, height, 0xFF000000 | (name.hashCode() & 0x7F7F7F)));
	}

	/**
	 * Stand-in media host: a video is a placeholder body of its name's bytes, served as MP4; the
	 * player that reads it is Robolectric's shadow.
	 */
	public static class Media implements StandInServer.Part
	{
		public StandInServer.Reply answer(String path, Map<String, String> params)
		{
			return new StandInServer.Reply(200, "video/mp4", path.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	static byte[] png(int width, int height, int argb) throws IOException
	{
		byte[] row = new byte[1 + width * 4];
		for (int x = 0; x < width; x++)
		{
			row[1 + x * 4] = (byte)(argb >> 16);
			row[2 + x * 4] = (byte)(argb >> 8);
			row[3 + x * 4] = (byte)argb;
			row[4 + x * 4] = (byte)(argb >> 24);
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++)
			raw.write(row);
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			compressed.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte)8).put((byte)6).put((byte)0).put((byte)0).put((byte)0).array());
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int)crc.getValue()).array());
	}
}
