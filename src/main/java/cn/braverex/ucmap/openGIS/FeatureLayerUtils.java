package cn.braverex.ucmap.openGIS;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;

/** Texture loading and the small file and text helpers of the feature layers. */
class FeatureLayerUtils {
	/** loads an image ('file:' or 'assets:', SVG too) as a texture; null when it cannot be read */
	static TextureItem loadTexture(String prefix, String src, int width, int height, int percent) {
		try {
			EngineBitmap bmp = GraphicsFactory.loadBitmap(prefix, src, width, height, percent);
			return bmp == null || bmp.bitmap == null ? null : new TextureItem(bmp.bitmap);
		} catch (Exception e) {
			return null;
		}
	}

	/** writes text to the file (UTF-8), replacing it */
	static void writeTextFile(String path, String text) {
		try {
			Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** the bytes of a small text file without trailing blanks and line ends; empty if unreadable */
	static byte[] readTrimmedBytes(String path) {
		try {
			byte[] b = Files.readAllBytes(new File(path).toPath());
			int n = b.length;
			while (n > 0 && (b[n - 1] == '\n' || b[n - 1] == '\r' || b[n - 1] == ' '))
				n--;
			return java.util.Arrays.copyOf(b, n);
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/** true when the text holds a character outside ASCII */
	static boolean hasNonAscii(String text) {
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 127)
				return true;
		return false;
	}

	/** the text encoded in the charset, cut to at most max bytes without splitting a character */
	static byte[] encodeTruncated(String text, String encoding, int max) {
		Charset cs;
		try {
			cs = Charset.forName(encoding);
		} catch (Exception e) {
			cs = Charset.defaultCharset();
		}
		CharsetEncoder enc = cs.newEncoder();
		ByteBuffer out = ByteBuffer.allocate(Math.max(0, max));
		enc.encode(CharBuffer.wrap(text), out, true);
		byte[] b = new byte[out.position()];
		out.flip();
		out.get(b);
		return b;
	}
}
