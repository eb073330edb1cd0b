import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMain extends MIDlet {
	public static String textResource;
	/**
	 * Set by fitLine when it cut the text at a newline, so wrapLines can step over that one
	 * character.
	 */
	public static boolean brokeAtNewline;
	/**
	 * Maps a character code to its glyph number in the font; codes below 128 that are not in the
	 * glyph list map to 0.
	 */
	public static byte[] glyphIndex;
	/**
	 * Parallel arrays indexed together: each cached Sprite with the path and variant it was stored
	 * under.
	 */
	public static String[] cacheNames;
	public static Sprite[] cacheSprites;
	public static int[] cacheVariants;
	public static MIDlet sMain;
	public static Screen screen;
	public static int scale;
	public static int progress;
	public static Random random = new Random();
	public static Pointer pointer = new Pointer();
	public static int highScore;
	public static int unlocked;
	public static Sprite activeFont;
	public static Sprite font;
	public static Sprite highlightFont;
	public static int displayHeight;
	public static int displayWidth;
	public static boolean firstStart;
	public static boolean paused;

	public GameMain() {
		init(this);
	}

	static {
		scale = 1;
		textResource = null;
		progress = 1;
		highScore = 0;
		unlocked = 1;
		glyphIndex = new byte[128];
		cacheNames = new String[0];
		cacheSprites = new Sprite[0];
		cacheVariants = new int[0];
		paused = false;
		displayWidth = 0;
		displayHeight = 0;
		firstStart = true;
	}

	final static public String[] splitLines(String text, int lineWidth) {
		Vector vector = wrapLines(new Vector(), text, lineWidth);
		String[] result = new String[vector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)vector.elementAt(i);
		}
		return result;
	}

	/**
	 * Each pass skips leading spaces, offers fitLine at most 30 characters, then advances past the
	 * returned line plus the newline if one ended it; the line is stored trimmed. An empty text
	 * still yields one empty line, because the body runs before the test.
	 */
	final static public Vector wrapLines(Vector vector, String text, int lineWidth) {
		int pos = 0;
		do {
			while ((pos < text.length()) && (text.charAt(pos) == ' ')) {
				pos++;
			}
			int chunk = Math.min(text.length(), 30 + pos);
			brokeAtNewline = false;
			String line = fitLine(text.substring(pos, chunk), lineWidth);
			pos += (brokeAtNewline ? 1 : 0) + line.length();
			vector.addElement(line.trim());
		}
		while (pos < text.length());
		return vector;
	}

	final static public void quit() {
		if (screen != null) {
			screen.stop();
		}
		screen = null;
		Display.getDisplay(sMain).setCurrent(screen);
		sMain.notifyDestroyed();
	}

	/**
	 * Drops every cached sprite reference at once.
	 */
	static public final void clearResources() {
		cacheNames = new String[0];
		cacheSprites = new Sprite[0];
		cacheVariants = new int[0];
		System.gc();
	}

	/**
	 * Linear search; a hit needs both the same variant and an equal path, otherwise null.
	 */
	final static public Sprite findImage(String path, int variant) {
		for (int i = 0; i < cacheNames.length; i++) {
			if (((variant == cacheVariants[i]))
						&& (0 == path.compareTo(cacheNames[i]))) {
				return cacheSprites[i];
			} 
		} 
		return null;
	}

	final static public Image loadImage(String name, int flags, int frame) {
		return new Sprite(flags, name).toImage(frame);
	}

	/**
	 * A missing, empty or unparsable property gives defaultValue.
	 */
	final static public int getIntProperty(String key, int defaultValue) {
		try {
			String value = sMain.getAppProperty(key);
			if ((value != null) && (value.length() > 0)) {
				return Integer.parseInt(value);
			} 
		}
		catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * A range of 0 returns 0 instead of dividing by zero.
	 */
	final static public int randomInt(int range) {
		return (range == 0 ? 0 : Math.abs(random.nextInt()) % range);
	}

	static public final InputStream openResource(String name) {
		return sMain.getClass().getResourceAsStream(name);
	}

	static public final void close(InputStream stream) {
		try {
			stream.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * 0 means not yet read; the first call caches the property, falling back to 208.
	 */
	static public final int getDisplayHeight() {
		if (displayHeight == 0) {
			displayHeight = getIntProperty("Device-Display-Height", 208);
		}
		return displayHeight;
	}

	static public final int getDisplayWidth() {
		if (displayWidth == 0) {
			displayWidth = getIntProperty("Device-Display-Width", 176);
		}
		return displayWidth;
	}

	/**
	 * Builds arrays one slot longer than count and copies the first count entries; the new last
	 * slot starts as null, null and 0.
	 */
	static public final void growArrays(int count) {
		Sprite[] newSprites = new Sprite[count + 1];
		String[] newStrings = new String[count + 1];
		System.arraycopy(cacheNames, 0, newStrings, 0, count);
		System.arraycopy(cacheSprites, 0, newSprites, 0, count);
		int[] newInts = new int[count + 1];
		System.arraycopy(cacheVariants, 0, newInts, 0, count);
		cacheNames = newStrings;
		cacheSprites = newSprites;
		cacheVariants = newInts;
	}

	final public static void init(MIDlet midlet) {
		sMain = midlet;
		activeFont = Sprite.load("/k13.hex");
		font = activeFont;
		highlightFont = Sprite.loadVariant("/k13.hex", 512);

		String s = readText(19);

		// 字符到字形序号的映射
		for (int i = 0; i < s.length(); i++) {
			glyphIndex[s.charAt(i)] = (byte)i;
		}
	}

	/**
	 * A missing store makes loadRecord return an empty array, so the first readInt throws and all
	 * three values fall back to their defaults.
	 */
	final static public void loadState() {
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(loadRecord("rms_data")));
			progress = input.readInt();
			highScore = input.readInt();
			unlocked = input.readInt();
		}
		catch (Exception e) {
			progress = 1;
			highScore = 0;
			unlocked = 1;
		}
	}

	/**
	 * While highlighting is on and the left key is held, the text uses highlightFont. The key area
	 * spans 26 pixels above the text and 26 past its right end, and the normal font is restored
	 * afterwards.
	 */
	final public static void drawTextLeft(Graphics g, String text, int x, int y) {
		if (screen.keysHighlighted && (screen.leftKeyDown)) {
			activeFont = highlightFont;
		}

		screen.markLeftKey(x, y - 26, drawString(g, text, x, y) + 26, 26 + Config.fontHeight + 1);
		activeFont = font;
	}

	/**
	 * Mirrors drawTextLeft, except that the key area starts 26 pixels left of x.
	 */
	final public static void drawTextRight(Graphics g, String text, int x, int y) {
		if (screen.keysHighlighted && (screen.rightKeyDown)) {
			activeFont = highlightFont;
		}

		screen.markRightKey(x - 26, y - 26, drawString(g, text, x, y) + 26, 26 + Config.fontHeight + 1);
		activeFont = font;
	}

	/**
	 * With a null Graphics nothing is drawn and only the width is returned. For centring, the text
	 * is measured first and started at (displayWidth - width) >> 1, e.g. (176 - 60) >> 1 = 58. A
	 * space advances 6 pixels; any other byte advances by its glyph width plus spacing.
	 */
	final static public int drawString(Graphics g, String caption, int centerX, int y) {
		byte[] bytes = caption.getBytes();
		// 10000 表示水平居中
		int startX = centerX == 10000 ? getDisplayWidth() - drawString(null, caption, 0, 0) >> 1 : centerX;
		int x = startX;

		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != ' ') {
				byte glyph = glyphIndex[bytes[i]];
				if (g != null) {
					activeFont.draw(g, glyph, x, y);
				}
				x += activeFont.widths[glyph] + activeFont.spacing(glyph);
			}
			else {
				x += 6;
			}
		}
		return x - startX;
	}

	/**
	 * In palette mode, the first byte counts three-byte entries, with 0 meaning 256 of them: 16
	 * gives 48 bytes, 0 gives 768. Otherwise, the size is a 16-bit value with its low byte first.
	 * Any failure returns null.
	 */
	final static public byte[] readResource(String resourceName, boolean palette) {
		InputStream stream = null;
		try {
			stream = openResource(resourceName);
			int size;
			if (palette) {
				size = stream.read() * 3;
				if (size == 0) {
					size = 768;
				}
			}
			else {
				size = stream.read() & 0xFF | stream.read() << 8;
			}
			byte[] result = new byte[size];
			Sprite.readFully(stream, result);
			return result;
		}
		catch (Exception e) {
		}
		finally {
			close(stream);
		}
		return null;
	}

	final static public byte[] readResourceBytes(String resourceName) {
		return readResource(resourceName, true);
	}

	/**
	 * The store is opened without creating it, and only its first record is read; if the store is
	 * missing, the empty array is returned. In finally, re or rs may still be null, and the
	 * resulting exceptions are swallowed.
	 */
	final static public byte[] loadRecord(String name) {
		byte[] result = new byte[0];
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			rs = RecordStore.openRecordStore(name, false);

			re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				result = rs.getRecord(re.nextRecordId());
			}
		} 
		catch (Exception e) {
		}
		finally {
			try {
				re.destroy();
			}
			catch (Exception e) {
			}
			try {
				rs.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * The first byte gives the length, so at most 255 data bytes follow.
	 */
	final static public byte[] readMainData() {
		InputStream stream = null;
		try {
			stream = openResource("/k45.hex");
			byte[] result = new byte[stream.read()];
			Sprite.readFully(stream, result);
			return result;
		}
		catch (Exception e) {
		}
		finally {
			close(stream);
		}
		return null;
	}

	/**
	 * Returns the segment numbered lineIndex from a ';'-separated resource, dropping '\r'. For
	 * "A;B;C" and index 1, the first ';' brings the count to 0 so "B" is gathered, and the next
	 * ';' takes it below 0 and ends the read. An index past the last segment gives "", and a read
	 * failure gives null.
	 */
	final static public String readLine(int lineIndex, String resourceName) {
		try {
			InputStream stream = openResource(resourceName);
			String result = "";
			int c;
			while ((c = stream.read()) >= 0) {
				if (c == ';') {
					lineIndex--; if (lineIndex < 0) {
						break;
					}
				}
				else {
					if ((lineIndex == 0) && (c != '\r')) {
						result = result + (char)c;
					}
				}
			}

			stream.close();
			System.gc();
			return result;
		}
		catch (Exception e) {
		}

		return null;
	}

	/**
	 * Uses the bundled text resource while textResource is null.
	 */
	final static public String readText(int textId) {
		return readLine(textId, textResource == null ? "/k44.hex" : textResource);
	}

	/**
	 * Keeps only the text before the first newline. For example, "ab cd" that is too wide loses
	 * "d" and then "c", stopping at "ab ". Text with no space after its first character is cut one
	 * character at a time. Any cutting clears brokeAtNewline, since the line no longer reaches the
	 * newline.
	 */
	final static public String fitLine(String text, int maxWidth) {
		int pos = text.indexOf("\n");
		if (pos >= 0) {
			brokeAtNewline = true;
			text = text.substring(0, pos);
		}

		// 逐字截短，直到在空格处断开且不超过宽度
		while (drawString(null, text, 0, 0) > maxWidth) {
			do {
				brokeAtNewline = false;
				text = text.substring(0, text.length() - 1);
			}
			while (!text.endsWith(" ") && (text.length() > 1) && 
				(text.indexOf(" ") > 0));
		}
		return text;
	}

	/**
	 * unlocked is raised to progress but capped at levelCount + 1: unlocked 3, progress 5 and 3
	 * levels give 4. Write failures are ignored.
	 */
	final static public void saveState() {
		unlocked = Math.max(unlocked, progress);
		unlocked = Math.min(unlocked, Screen.levelCount + 1);

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);
			output.writeInt(progress);
			output.writeInt(highScore);
			output.writeInt(unlocked);
			writeRecord("rms_data", byteStream.toByteArray());
		} 
		catch (Exception e) {
		}
	}

	final static public void pauseGame() {
		paused = true;
		if (screen != null) {
			screen.state = 3;
		}
	}

	/**
	 * Only the first call builds the Screen, and state is loaded before the screen starts.
	 */
	final static public void startGame() {
		if (firstStart) {
			firstStart = false;
			screen = new Screen(1);
			loadState();
			screen.start();
			Display.getDisplay(sMain).setCurrent(screen);
		}
		else {
			pauseGame();
		}
	}

	/**
	 * Deleting the store first means the first-record read in loadRecord finds the data added
	 * here.
	 */
	final static public void writeRecord(String recordName, byte[] data) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} 
		catch (Exception e) {
		}

		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	protected final void destroyApp(boolean arg0) {
		quit();
	}

	protected final void pauseApp() {
		pauseGame();
	}

	protected final void startApp() {
		startGame();
	}
}
