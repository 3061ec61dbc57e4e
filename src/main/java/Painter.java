import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every draw call queues one command whose last int is its depth key; GameCanvas sorts the queue
 * by depthKeys and runs it with drawQueued at the end of paint. Callers pass world coordinates, and
 * the camera (WorldMap.cameraX, cameraY) comes off when a command is queued. Transforms are the
 * game's codes 0 none, 1 mirror left-right, 2 flip top-bottom, 3 both.
 *
 * Images by id: ids 0..299 are named by their number ("261"), 300+i and 600+i are tile i of the
 * current map's "b" and "a" files (setLayerNames), and the named images sit at 700+i eft<i>,
 * 800+i s<i>, 900+i r<i>, 1000+i head<i>, 1100+i f<i>. Image <name> is the resource
 * /img/<name>.png, loaded when first used and kept until released; a missing one is a blank image
 * that draws nothing. loadBytes(name) reads the resource /<name>.
 */
public final class Painter {

	/** Image names by id, as described above. GameWorld.findEffectIndex searches it. */
	static String[] imageNames = new String[1200];

	private static final String[] NAMED = { "eft", "s", "r", "head", "f" };

	static {
		for (int i = 0; i < imageNames.length; i++) {
			if (i < 300)
				imageNames[i] = "" + i;
			else if (i >= 700)
				imageNames[i] = NAMED[i / 100 - 7] + i % 100;
		}
	}

	/** Loaded images by id; null until first used. */
	private static Image[] images = new Image[imageNames.length];

	/** What a missing image loads as: one transparent pixel. */
	private static final Image BLANK = Image.createRGBImage(new int[1], 1, 1, true);

	/** MIDP transform for each of the game's codes 0..3. */
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	/** Commands queued this frame; the intro wipe alone queues 374. */
	static int queueCount;

	/** Slot numbers in drawing order. */
	static int[] drawQueue = new int[1024];

	/** Depth key by slot: larger keys are drawn later, on top. */
	static int[] depthKeys = new int[1024];

	/**
	 * Command by slot, {kind, x, y, w, h, a, b, anchor, value, extra}: kind 0 round rect, 1 rect,
	 * 2 arc (a and b the arc sizes or angles, value the colour, extra 1 to fill), 4 text (value the
	 * colour, extra the outline colour or -1), 5 image region (a and b the source x and y, value the
	 * image id, extra the transform).
	 */
	private static int[][] commands = new int[1024][];

	private static String[] texts = new String[1024];

	private static void queue(int kind, int x, int y, int w, int h, int a, int b, int anchor,
			int value, int extra, String text, int z) {
		// A full queue drops the command.
		if (queueCount == drawQueue.length)
			return;
		int slot = queueCount++;
		commands[slot] = new int[] { kind, x - WorldMap.cameraX, y - WorldMap.cameraY, w, h, a, b,
				anchor, value, extra };
		texts[slot] = text;
		depthKeys[slot] = z;
		drawQueue[slot] = slot;
	}

	static void drawQueued(Graphics g, int slot) {
		int[] c = commands[slot];
		int x = c[1];
		int y = c[2];
		int w = c[3];
		int h = c[4];
		int anchor = c[7];
		if (c[0] == 5) {
			drawSprite(g, c[8], x, y, c[5], c[6], w, h, anchor, c[9]);
		} else if (c[0] == 4) {
			// HCENTER|BOTTOM text is centred on y: callers give it the middle of its row.
			if (anchor == 33)
				y += g.getFont().getHeight() / 2;
			if (c[9] != -1) {
				g.setColor(c[9]);
				g.drawString(texts[slot], x - 1, y, anchor);
				g.drawString(texts[slot], x + 1, y, anchor);
				g.drawString(texts[slot], x, y - 1, anchor);
				g.drawString(texts[slot], x, y + 1, anchor);
			}
			g.setColor(c[8]);
			g.drawString(texts[slot], x, y, anchor);
		} else {
			// Shapes take the anchor by hand: 36 puts y at the bottom edge.
			if ((anchor & Graphics.HCENTER) != 0)
				x -= w / 2;
			if ((anchor & Graphics.RIGHT) != 0)
				x -= w;
			if ((anchor & Graphics.VCENTER) != 0)
				y -= h / 2;
			if ((anchor & Graphics.BOTTOM) != 0)
				y -= h;
			g.setColor(c[8]);
			switch (c[0]) {
			case 0:
				if (c[9] != 0)
					g.fillRoundRect(x, y, w, h, c[5], c[6]);
				else
					g.drawRoundRect(x, y, w, h, c[5], c[6]);
				break;
			case 1:
				if (c[9] != 0)
					g.fillRect(x, y, w, h);
				else
					g.drawRect(x, y, w, h);
				break;
			case 2:
				if (c[9] != 0)
					g.fillArc(x, y, w, h, c[5], c[6]);
				else
					g.drawArc(x, y, w, h, c[5], c[6]);
				break;
			}
		}
	}

	/** Draws a region of image img now, at screen coordinates (the map tiles). */
	static void drawSprite(Graphics g, int img, int x, int y, int sx, int sy, int w, int h,
			int anchor, int trans) {
		Image image = loadImage(img);
		if (image != BLANK)
			g.drawRegion(image, sx, sy, w, h, TRANSFORMS[trans], x, y, anchor);
	}

	/** Queues the region (sx, sy, w, h) of image img. */
	static void drawImage(int img, int x, int y, int sx, int sy, int w, int h, int anchor,
			byte trans, int z) {
		queue(5, x, y, w, h, sx, sy, anchor, img, trans, null, z);
	}

	/** Queues the whole of image img. */
	static void drawImage(int img, int x, int y, int anchor, byte trans, int z) {
		drawImage(img, x, y, 0, 0, loadImage(img).getWidth(), loadImage(img).getHeight(), anchor,
				trans, z);
	}

	/** Queues the region r = {sx, sy, w, h} of image img. */
	static void drawClip(int img, int x, int y, byte[] r, int anchor, byte trans, int z) {
		drawImage(img, x, y, r[0], r[1], r[2], r[3], anchor, trans, z);
	}

	/**
	 * Queues frame number frame: frames[frame] is a row of parts {clip, dx, dy, dx when mirrored,
	 * transform}, each drawn TOP|LEFT at (x + dx, y + dy); mirror takes the mirrored dx and
	 * transform ^ 1.
	 */
	static void drawFrame(int img, short[][] frames, byte[][] clips, int x, int y, int frame,
			boolean mirror, int z) {
		short[] parts = frames[frame];
		for (int i = 0; i + 4 < parts.length; i += 5)
			drawClip(img, x + parts[mirror ? i + 3 : i + 1], y + parts[i + 2], clips[parts[i]], 20,
					(byte) (parts[i + 4] ^ (mirror ? 1 : 0)), z);
	}

	static void drawFrame(int img, byte[][] frames, byte[][] clips, int x, int y, int frame,
			boolean mirror, int z) {
		short[][] parts = { new short[frames[frame].length] };
		for (int i = 0; i < parts[0].length; i++)
			parts[0][i] = frames[frame][i];
		drawFrame(img, parts, clips, x, y, 0, mirror, z);
	}

	/** Queues text s drawn in color over a one-pixel outline in outline. */
	static void drawText(byte type, String s, int x, int y, int anchor, int outline, int color,
			int z) {
		queue(type, x, y, 0, 0, 0, 0, anchor, color, outline, s, z);
	}

	static void drawText(byte type, String s, int x, int y, int anchor, int color, int z) {
		drawText(type, s, x, y, anchor, -1, color, z);
	}

	/** Queues shape type 0 round rect (a, b the arc sizes) or 2 arc (a, b the angles). */
	static void drawShape(byte type, int x, int y, int w, int h, int a, int b, boolean fill,
			int anchor, int color, int z) {
		queue(type, x, y, w, h, a, b, anchor, color, fill ? 1 : 0, null, z);
	}

	/** Queues rectangle type 1. */
	static void drawRect(byte type, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int z) {
		drawShape(type, x, y, w, h, 0, 0, fill, anchor, color, z);
	}

	/**
	 * Queues value in digit glyphs: digit d is the region (d * w, 0, w, h) of image img. Digits are
	 * gap pixels apart with y their bottom; x is the left edge of the first digit (align 3) or of
	 * the last one (align 1).
	 */
	static void drawNumber(int value, int img, int x, int y, int w, int h, int gap, int align,
			int z) {
		String digits = "" + value;
		if (align == 1)
			x -= (digits.length() - 1) * (w + gap);
		for (int i = 0; i < digits.length(); i++)
			drawImage(img, x + i * (w + gap), y, (digits.charAt(i) - '0') * w, 0, w, h, 36,
					(byte) 0, z);
	}

	// The callers' other names for the operations above.

	static void drawSprite(int img, int x, int y, int anchor, byte trans, int z) {
		drawImage(img, x, y, anchor, trans, z);
	}

	static void drawSheet(int img, int x, int y, int anchor, byte trans, int z) {
		drawImage(img, x, y, anchor, trans, z);
	}

	static void paintGlyph(int img, int x, int y, int anchor, byte trans, int z) {
		drawImage(img, x, y, anchor, trans, z);
	}

	static void drawBadge(int img, int x, int y, int anchor, byte trans, int z) {
		drawImage(img, x, y, anchor, trans, z);
	}

	static void draw(int img, int x, int y, int anchor, byte trans, int z) {
		drawImage(img, x, y, anchor, trans, z);
	}

	static void drawSprite(int img, int x, int y, int sx, int sy, int w, int h, int anchor,
			byte trans, int z) {
		drawImage(img, x, y, sx, sy, w, h, anchor, trans, z);
	}

	static void drawRegion(int img, int x, int y, int sx, int sy, int w, int h, int anchor,
			byte trans, int z) {
		drawImage(img, x, y, sx, sy, w, h, anchor, trans, z);
	}

	static void paintTile(int img, int x, int y, int sx, int sy, int w, int h, int anchor,
			byte trans, int z) {
		drawImage(img, x, y, sx, sy, w, h, anchor, trans, z);
	}

	static void draw(int img, int x, int y, int sx, int sy, int w, int h, int anchor, byte trans,
			int z) {
		drawImage(img, x, y, sx, sy, w, h, anchor, trans, z);
	}

	static void drawSprite(int img, int x, int y, byte[] r, int anchor, byte trans, int z) {
		drawClip(img, x, y, r, anchor, trans, z);
	}

	static void drawRegion(int img, int x, int y, byte[] r, int anchor, byte trans, int z) {
		drawClip(img, x, y, r, anchor, trans, z);
	}

	static void drawImageRegion(int img, int x, int y, byte[] r, int anchor, byte trans, int z) {
		drawClip(img, x, y, r, anchor, trans, z);
	}

	static void paintIcon(int img, int x, int y, byte[] r, int anchor, byte trans, int z) {
		drawClip(img, x, y, r, anchor, trans, z);
	}

	static void draw(int img, int x, int y, byte[] r, int anchor, byte trans, int z) {
		drawClip(img, x, y, r, anchor, trans, z);
	}

	static void drawAnimated(int img, byte[][] frames, byte[][] clips, int x, int y, int frame,
			boolean mirror, int z) {
		drawFrame(img, frames, clips, x, y, frame, mirror, z);
	}

	static void drawString(byte type, String s, int x, int y, int anchor, int color, int z) {
		drawText(type, s, x, y, anchor, color, z);
	}

	static void drawString(byte type, String s, int x, int y, int anchor, int outline, int color,
			int z) {
		drawText(type, s, x, y, anchor, outline, color, z);
	}

	static void paintText(byte type, String s, int x, int y, int anchor, int color, int z) {
		drawText(type, s, x, y, anchor, color, z);
	}

	static void draw(byte type, String s, int x, int y, int anchor, int color, int z) {
		drawText(type, s, x, y, anchor, color, z);
	}

	static void draw(byte type, String s, int x, int y, int anchor, int outline, int color,
			int z) {
		drawText(type, s, x, y, anchor, outline, color, z);
	}

	static void drawBox(byte type, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int z) {
		drawRect(type, x, y, w, h, fill, anchor, color, z);
	}

	static void drawBar(byte type, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int z) {
		drawRect(type, x, y, w, h, fill, anchor, color, z);
	}

	static void drawShape(byte type, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int z) {
		drawRect(type, x, y, w, h, fill, anchor, color, z);
	}

	static void paintLayer(byte type, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int z) {
		drawRect(type, x, y, w, h, fill, anchor, color, z);
	}

	static void draw(byte type, int x, int y, int w, int h, boolean fill, int anchor, int color,
			int z) {
		drawRect(type, x, y, w, h, fill, anchor, color, z);
	}

	static void drawRoundRect(byte type, int x, int y, int w, int h, int a, int b, boolean fill,
			int anchor, int color, int z) {
		drawShape(type, x, y, w, h, a, b, fill, anchor, color, z);
	}

	static void paintSprite(byte type, int x, int y, int w, int h, int a, int b, boolean fill,
			int anchor, int color, int z) {
		drawShape(type, x, y, w, h, a, b, fill, anchor, color, z);
	}

	static void draw(byte type, int x, int y, int w, int h, int a, int b, boolean fill,
			int anchor, int color, int z) {
		drawShape(type, x, y, w, h, a, b, fill, anchor, color, z);
	}

	static void drawTile(int value, int img, int x, int y, int w, int h, int gap, int align,
			int z) {
		drawNumber(value, img, x, y, w, h, gap, align, z);
	}

	static void drawIcon(int value, int img, int x, int y, int w, int h, int gap, int align,
			int z) {
		drawNumber(value, img, x, y, w, h, gap, align, z);
	}

	static void draw(int value, int img, int x, int y, int w, int h, int gap, int align, int z) {
		drawNumber(value, img, x, y, w, h, gap, align, z);
	}

	/** Image id, loaded from /img/<imageNames[id]>.png on first use; missing is BLANK. */
	static Image loadImage(int id) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/img/" + imageNames[id] + ".png");
			} catch (Exception e) {
				images[id] = BLANK;
			}
		}
		return images[id];
	}

	static Image getImage(int id) {
		return loadImage(id);
	}

	/** Names the tiles of a map layer: layer 1 at ids 300+i, layer 2 at 600+i. */
	static void setLayerNames(String[] names, int layer) {
		for (int i = 0; i < names.length; i++) {
			imageNames[300 * layer + i] = names[i];
			images[300 * layer + i] = null;
		}
	}

	/** Releases every loaded image, then loads the ids given (callers give none). */
	static void prepareResources(int[] ids) {
		images = new Image[images.length];
		for (int i = 0; i < ids.length; i++)
			loadImage(ids[i]);
	}

	static void resetPalette(int[] ids) {
		prepareResources(ids);
	}

	static void resetEffects(int[] ids) {
		prepareResources(ids);
	}

	static void clearLayers(int[] ids) {
		prepareResources(ids);
	}

	static void setLayers(int[] ids) {
		prepareResources(ids);
	}

	/** Releases image id (the logo, 261, when the logo screen ends). */
	static void releaseImage(int id) {
		images[id] = null;
	}

	/** The bytes of resource /name, or null when it is missing. */
	static byte[] loadBytes(String name) {
		InputStream in = Painter.class.getResourceAsStream("/" + name);
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
		} catch (Exception e) {
			return null;
		}
		return out.toByteArray();
	}

	/** True with a chance of pct percent. */
	static boolean roll(int pct) {
		return GameWorld.randomInt(99) < pct;
	}

	static boolean chance(int pct) {
		return roll(pct);
	}

	/**
	 * Whether box a overlaps box b; each box runs right from x and up from y, so y is its bottom
	 * edge. The tests are strict: callers pass points (aw = ah = 0).
	 */
	static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return ax + aw > bx && ax < bx + bw && ay > by - bh && ay - ah < by;
	}

	/** The number of decimal digits of value, as drawNumber draws it. */
	static int digitCount(int value) {
		return ("" + value).length();
	}

	static int toUnsigned(byte value) {
		return WorldMap.toUnsigned(value);
	}

	/** Whether a tile with these map-file flags can be walked on: flags 0 can, 15 cannot. */
	static boolean isPassable(int flags, int mask) {
		return (flags & mask) == 0;
	}

	/** An enemy's lifeSteal (life steal percent) from its bonus key: the key itself. */
	static int bonusFor(int key) {
		return key;
	}
}
