/*
 * Turns a paletted, multi-frame image resource into one RGB Image per frame and answers per-frame
 * drawing and size queries. The constructor reads the header and colour table, builds one ARGB
 * value per palette index, then maps each frame's index bytes through that table. loadVariant
 * reuses sprites through GameMain's cache arrays, keyed by path and variant. fromFile, loadImage
 * and load's plain constructors build a new Sprite on every call.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 调色板图片，多帧。文件格式：帧数、高、每帧宽、间距、颜色数 n（0 表示 256）、n 组 RGB，
// 然后逐帧按行存放颜色序号；序号 0 透明
public final class Sprite {
	public static byte[] palette;		//替换调色板（标志 16384）
	public int[] widths;				//每帧宽度
	public int height;
	public int gap;						//字间距
	public Image[] frames;

	public Sprite(int flags, String path) {
		try {
			InputStream stream = GameMain.openResource(path);
			int count = stream.read();
			height = stream.read();
			widths = new int[count];
			for (int i = 0; i < count; i++) {
				widths[i] = stream.read();
			}
			gap = stream.read();
			int colourCount = stream.read();
			// A count of 0 stands for 256 entries, so 768 bytes are read; a count of 4 reads 12.
			byte[] rgb = new byte[(colourCount == 0 ? 256 : colourCount) * 3];
			readFully(stream, rgb);
			int[] colours = new int[rgb.length / 3];
			for (int i = 0; i < colours.length; i++) {
				// With flag 16384, entry i comes from the shared palette only while that array has
				// a byte at i*3; later entries fall back to the file's colours.
				byte[] source = ((flags & 16384) != 0) && (i * 3 < palette.length) ? palette : rgb;
				// Masking each signed byte with 0xFF stops a byte such as -1 from filling the high
				// bits, so bytes 255, 0, 0 give opaque 0xFFFF0000.
				colours[i] = 0xFF000000 | (source[i * 3] & 0xFF) << 16 | (source[i * 3 + 1] & 0xFF) << 8 | (source[i * 3 + 2] & 0xFF);
				if ((flags & 512) != 0) {
					// XOR with 0xFFFFFF inverts the three channels and leaves alpha opaque:
					// 0xFF102030 becomes 0xFFEFDFCF.
					colours[i] ^= 0xFFFFFF;
				}
			}
			// Set after the loop so index 0 ends up fully transparent, whatever palette or
			// inversion was applied.
			colours[0] = 0;
			frames = new Image[count];
			for (int f = 0; f < count; f++) {
				// Frames follow one another in the stream, each widths[f]*height index bytes
				// stored row by row.
				byte[] pixels = new byte[widths[f] * height];
				readFully(stream, pixels);
				int[] argb = new int[pixels.length];
				for (int i = 0; i < argb.length; i++) {
					argb[i] = colours[pixels[i] & 0xFF];
				}
				frames[f] = Image.createRGBImage(argb, widths[f], height, true);
			}
			stream.close();
		}
		catch (Exception e) {
		}
	}

	public Sprite(int flags, int number) {
		this(flags, "/k" + number + ".hex");
	}

	public static final Sprite load(String path) {
		return loadVariant(path, 0);
	}

	// 经缓存读取
	public static final Sprite loadVariant(String path, int variant) {
		// The variant is also the constructor's flags, so one file loaded with different flags
		// gets separate cache entries.
		Sprite sprite = GameMain.findImage(path, variant);
		if (sprite == null) {
			sprite = new Sprite(variant, path);
			// The new entry is written at the old array length, after growArrays is called with
			// that length.
			int count = GameMain.cacheNames.length;
			GameMain.growArrays(count);
			GameMain.cacheNames[count] = path;
			GameMain.cacheSprites[count] = sprite;
			GameMain.cacheVariants[count] = variant;
		}
		return sprite;
	}

	public static final Sprite fromFile(String path) {
		return new Sprite(0, path);
	}

	public static final Sprite loadImage(int number, int flags) {
		return new Sprite(flags, number);
	}

	public static final void setPalette(byte[] colours) {
		palette = colours;
	}

	/**
	 * InputStream.read may return fewer bytes than asked, so this loops; a negative count before
	 * the array is full throws EOFException.
	 */
	public static final void readFully(InputStream stream, byte[] data) throws IOException {
		for (int done = 0; done < data.length;) {
			int n = stream.read(data, done, data.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int frameWidth(int frame) {
		return widths[frame];
	}

	public final int getWidth() {
		return widths[0];
	}

	public final int getHeight() {
		return height;
	}

	public final int spacing(int frame) {
		return gap;
	}

	public final Image toImage(int frame) {
		return frames[frame];
	}
}
