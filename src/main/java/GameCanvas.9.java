import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	public static String[] labels2 = {"\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537",
			"\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u5df2\u7ecf\u767b\u51fa"};
	private static final Command okCommand = new Command(labels2[0], 4, 1);
	static int menuMode = 0;
	static Form inputForm = null;
	static TextField inputField = null;
	static String inputText = "";
	static StringBuffer inputBuffer = new StringBuffer();
	Network network = new Network();
	public static Hashtable dataTable;
	public static int lastIndex;
	public static int maxMailId;
	int state = 0;
	public static String[] items;
	public static int[] itemValues;
	int rowHeight = 26;
	int scrollOffset = 0;
	int cursorX;
	int cursorY;
	public Form sendForm = null;
	public TextField nameField = null;
	public TextField passwordField = null;
	public static int sessionId;
	public static int battleId;
	public static int accountId;
	public static int targetId;
	public static String targetName;
	public static Unit activeBattle;
	public static boolean autoMode;
	public static boolean noEncounter;
	public static boolean wallPass;
	public static boolean moveThrough;
	public static boolean inBattle;
	public static short mapId;
	public static String mapName;
	public static byte[][] mapData;
	public static byte mapWidth;
	public static byte mapHeight;
	public static byte[][] mapLayerTemp;
	public static short focusId;
	public static byte[][] markers;
	public static byte[] lookupTable;
	public static int viewX;
	public static int viewY;
	public static Image[] iconImages;
	public static Hashtable imageCache;
	public static Image logoImage;
	public static Image[] tileImages;
	public static int loadedCount;
	static int animFrame;
	public static short screenWidth;
	public static short screenHeight;
	public static short viewWidth;
	public static short viewHeight;
	public static short centerX;
	public static short centerY;
	public static byte cellCols;
	public static byte cellRows;
	public static byte halfCols;
	public static byte halfRows;
	public static final byte[] slotCols;
	public static final byte[] slotRows;
	public static int battleOriginX;
	public static int battleOriginY;
	public static final int lineHeight;
	public static final String[] optionItems;
	public static final String[] extraItems;

	public final void drawStatusBar(Graphics g, char case0, boolean onWall) {
		String s = "";
		if (autoMode) {
			// This lifts the bottom texts above a strip one line plus 2 pixels high.
			final int item_height = -2 - lineHeight;
			if (activeBattle != null)
				s = (mapName.indexOf('(') == -1 ? mapName : mapName.substring(0, mapName.indexOf('(')))
						+ "(" + activeBattle.gridX + "," + activeBattle.gridY + ")";
			if (targetId >= 0)
				s = "[" + targetName + "] " + s;
			String ss = "";
			if (case0 != 0)
				ss += "[" + case0 + "] ";
			if (onWall)
				ss += "[S] ";
			if (noEncounter)
				ss += "[NB] ";
			if (wallPass)
				ss += "[W] ";
			if (moveThrough)
				ss += "[L] ";
			if (inBattle)
				ss += "[C] ";
			int color = noEncounter ? 0x28002 : 0xffffff;

			resetClip(g);
			drawOutlinedText(g, color, s, (screenWidth - 2), 0, Graphics.TOP | Graphics.RIGHT);
			drawOutlinedText(g, color, ss, (screenWidth - 2), screenHeight + item_height, Graphics.BOTTOM | Graphics.RIGHT);

			if (Unit.bLoadSelf) {
				String hpText = "\u4f53\u529b:" + Unit.scratch.hp;
				String statText;
				if (battleId != 0 && battleId != -1)
					statText = (Unit.scratch.role == 512 ? "\u6012\u6c14:" : "\u9b54\u6cd5:") + Unit.scratch.mp;
				else
					statText = "\u7ecf\u9a8c:" + Unit.exp * 100 / (Unit.expNext == 0 ? 1 : Unit.expNext) + "%";
				drawOutlinedText(g, color, hpText, 2, screenHeight - lineHeight + item_height, Graphics.BOTTOM | Graphics.LEFT);
				drawOutlinedText(g, color, statText, 2, screenHeight + item_height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	public final int[] getUnitBounds(Unit unit) {
		int w = 16;
		int h = iconImages[0].getHeight();
		if (unit.unitId < 1000) {
			Image img;
			if ((img = (Image) imageCache.get(new Integer(unit.layer))) == null) {
				w = 16;
				h = 24;
			} else {
				// The sheet holds three frames side by side. drawUnitSprite picks one of them by
				// frame.
				w = img.getWidth() / 3;
				h = img.getHeight();
			}
		}
		// This centres the sprite horizontally on its 16-pixel cell and aligns its bottom with the
		// cell. For example, a 24x32 frame gives x = pixelX - 4 and y = pixelY - 16.
		int x = unit.pixelX - (Math.abs(w - 16) >> 1);
		int y = unit.pixelY - Math.abs(h - 16);
		return new int[]{x, y, w, h};
	}

	public final void drawBattleScene(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight + 2);
		drawMap(g);
		drawHpBars(g);
	}

	public final void drawShapes(Graphics g) {
		resetClip(g);
		int offsetX = (screenWidth - 128) >> 1;
		int offsetY = (screenHeight - 128) >> 1;
		g.translate(offsetX, offsetY);
		Enumeration shapes = Unit.shapes.elements();
		while (shapes.hasMoreElements()) {
			Unit shape = (Unit) shapes.nextElement();
			g.setColor(shape.flags);
			switch (shape.type) {
				case -20:
					// highlighted text row across the whole screen
					g.setColor(0xffffff);
					g.fillRect(0 - offsetX, shape.pixelY - offsetY, screenWidth, lineHeight);
					g.setColor(0);
					g.drawString(shape.name, shape.pixelX - offsetX, shape.pixelY - offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				case -11:
					// Lines use battle-area coordinates. The two text cases subtract the offset
					// again, so their positions are in screen coordinates.
					g.drawLine(shape.pixelX, shape.pixelY, shape.pixelX + shape.gridX, shape.pixelY + shape.gridY);
					break;
				case -10:
					drawOutlinedText(g, shape.flags, shape.name, shape.pixelX - offsetX, shape.pixelY - offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
			}
		}
		resetClip(g);
	}

	public final void drawSlotSelection(Graphics g, int slot) {
		int x = (slotCols[slot] << 4) + battleOriginX;
		int y = (slotRows[slot] << 4) + battleOriginY;
		int w = 16;
		int h = 16;
		Unit unit;
		if ((unit = Unit.slots[slot]) != null && (unit.flags & 8) == 0) {
			int[] bounds = getUnitBounds(unit);
			x = bounds[0];
			y = bounds[1];
			w = bounds[2];
			h = bounds[3];
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The inset alternates between 0 and 1 with animFrame, which makes the corner marks pulse
		// by a pixel.
		int inset = animFrame & 1;
		drawTransColCorners(g, x + inset, y + inset, w - (inset << 1), h - (inset << 1));
		Unit labelled;
		if ((unit == null || (unit.flags & 8) == 0) && (labelled = Unit.slots[slot]) != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(labelled.name);
			Enumeration keys = Unit.statusSuffixes.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				if ((key.intValue() & labelled.flags) != 0)
					buffer.append((String) Unit.statusSuffixes.get(key));
			}
			int color = 0xffffff;
			// unit is non-null here, because labelled is the same slot and has just been checked.
			switch (unit.role) {
				case 1:
					color = 0x0000ff;
					break;
				case 2:
					color = 0xffffff;
					break;
				case 512:
					color = 0;
					break;
				default:
					break;
			}
			drawOutlinedText(g, color, labelled.name, x + (w >> 1), y - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public static final void drawTransColCorners(Graphics g, int x, int y, int w, int h) {
		g.setColor(0, 0, 0);
		// This draws a black L with a white one-pixel L inside it, at the top-left corner and
		// mirrored at the bottom-right.
		g.fillRect(x, y, 6, 3);
		g.fillRect(x, y + 3, 3, 3);
		g.fillRect(x + w - 5, y + h - 2, 6, 3);
		g.fillRect(x + w - 2, y + h - 5, 3, 3);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, 1, 4);
		g.fillRect(x + 1, y + 1, 4, 1);
		g.fillRect(x + w - 4, y + h - 1, 4, 1);
		g.fillRect(x + w - 1, y + h - 4, 1, 4);
	}

	public final void drawMap(Graphics g) {
		// The viewport is centred on the middle of the layer in pixels. mapLayerTemp must hold at
		// least one row.
		setViewport((mapLayerTemp[0].length << 4) >> 1, (mapLayerTemp.length << 4) >> 1, mapLayerTemp[0].length, mapLayerTemp.length);

		g.translate(-viewX, -viewY);
		animFrame = animFrame == 0 ? 1 : 0;

		drawTiles(g, mapLayerTemp, animFrame);
	}

	public final void drawHpBars(Graphics g) {
		if (Unit.slots != null) {
			resetClip(g);
			for (byte i = 0; i < Unit.slots.length; i++) {
				Unit un;
				if ((un = Unit.slots[i]) != null) {
					if (un.hp <= 0) {
						g.setClip(un.pixelX, un.pixelY, 16, 16);
						g.drawImage(logoImage, un.pixelX + 8, un.pixelY + 16,
								Graphics.BOTTOM | Graphics.HCENTER);
					} else if ((un.flags & 8) == 0) {
						if (un.unitId < 1000) {
							drawUnitSprite(g, un);
						} else {
							drawEntityFull(un);
							// One bit covers a pair of slots, so slots 4 and 5 both test bit 2.
							if ((Unit.markedSlots & (1 << (i >> 1))) != 0) {
								drawCursorMark(un.pixelX, un.pixelY);
							}
						}

						int[] boundsUnit = getUnitBounds(un);

						// Units in slots below 10 get their bars on the left of the sprite, the
						// others on the right.
						final int deltaX = un.slotIndex < 10 ? boundsUnit[0] - 5 : boundsUnit[0] + boundsUnit[2];

						short maxHp = un.maxHp <= 0 ? (short) 1 : un.maxHp;
						// Bar fill is 16 pixels at full value. For example, hp 30 of 120 gives 4
						// pixels. A max of 0 or less is treated as 1 to avoid division by zero.
						int hpProgress = (un.hp << 4) / maxHp;
						g.setClip(deltaX, un.pixelY - 2, 5, 18);
						g.setColor(0xffffff);
						g.drawRect(deltaX, un.pixelY - 2, 4, 17);
						g.setColor(0xff0000);
						g.fillRect(deltaX + 1, un.pixelY - 1 + 16 - hpProgress, 3, hpProgress);

						final int mpDelta = deltaX + (un.slotIndex < 10 ? -4 : 4);
						short maxMp = un.maxMp <= 0 ? (short) 1 : un.maxMp;
						int mpProgress = (un.mp << 4) / maxMp;
						g.setClip(mpDelta, un.pixelY - 2, 5, 18);
						g.setColor(0xffffff);
						g.drawRect(mpDelta, un.pixelY - 2, 4, 17);
						g.setColor(0x0000ff);
						g.fillRect(mpDelta + 1, un.pixelY - 1 + 16 - mpProgress, 3, mpProgress);
						if ((un.flags & 0x10) != 0) {
							final int shade = un.slotIndex < 10 ? boundsUnit[0] + boundsUnit[2] : boundsUnit[0] - 3;
							final int by = boundsUnit[1];
							final int bh = boundsUnit[3];
							g.setClip(shade, by, 3, bh);
							g.setColor(0x0000ff);
							g.fillRect(shade, by, 3, bh);
						}
					}
				}
			}
		}
	}

	public final void drawUnitSprite(Graphics g, Unit spr) {
		Image img;
		if ((img = (Image) imageCache.get(new Integer(spr.layer))) != null) {
			int[] rect = getUnitBounds(spr);
			int x0 = rect[0], y0 = rect[1], w = rect[2], h = rect[3];

			int dx = spr.frame * w;
			g.setClip(x0, y0, w, h);
			g.drawImage(img, x0 - dx, y0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public final void loadTileSheet(byte[] imageData) {
		Image layerImage = Image.createImage(imageData, 0, imageData.length);
		tileImages = splitImage(layerImage, 16, 16);
		loadedCount = tileImages.length;
		System.gc();
	}

	/**
	 * Tiles past loadedCount are released before the next sheet is decoded, to lower peak memory.
	 * loadedCount is not advanced here, so each append replaces the previously appended tiles.
	 */
	public final void appendTileSheet(byte[] imageData) {
		if (tileImages.length > loadedCount) {
			for (int i = loadedCount; i < tileImages.length; i++)
				tileImages[i] = null;
			System.gc();
		}
		Image layerImage = Image.createImage(imageData, 0, imageData.length);
		Image[] newTiles = splitImage(layerImage, 16, 16);
		System.gc();
		int len = loadedCount + newTiles.length;
		Image[] tempTiles = new Image[len];
		for (int i = 0; i < len; i++)
			if (i < loadedCount)
				tempTiles[i] = tileImages[i];
			else
				tempTiles[i] = newTiles[i - loadedCount];
		tileImages = tempTiles;
	}

	public final boolean readMap(DataInputStream dataInStream, boolean immediately) {
		try {
			// Stream layout is: short id, byte width, byte height, height rows of width bytes,
			// then a UTF name. An id of 0 returns false and reads nothing more.
			short theNewMapId = dataInStream.readShort();
			if (theNewMapId == 0) {
				return false;
			}
			// Width and height are read as signed bytes, so values from 128 to 255 turn negative
			// and are rejected.
			final byte width = (byte) dataInStream.read();
			final byte height = (byte) dataInStream.read();

			if (width < 0 || height < 0)
				throw new Exception("loadMap error: W=" + width + "  H=" + height);
			byte[][] tmp = new byte[height][width];
			for (int j = 0; j < height; j++)
				readFully(dataInStream, tmp[j], 0, width);
			final String name = dataInStream.readUTF();
			// The immediate path only swaps the drawn layer. It clears mapData when the id
			// changes, and it drops the name.
			if (immediately) {
				focusId = theNewMapId;
				mapLayerTemp = tmp;
				if (mapId != focusId) {
					mapId = focusId;
					mapData = null;
				}
			} else {
				mapId = theNewMapId;
				mapData = tmp;
				mapWidth = width;
				mapHeight = height;
				mapName = name;
			}
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final byte[] findTriggerRecord(byte x, byte y) {
		if (markers == null) return null;
		// Byte 1 is x and byte 0 is y. The first matching record wins.
		int tot = markers.length;
		for (int i = 0; i < tot; i++)
			if (markers[i][1] == x && markers[i][0] == y)
				return markers[i];
		return null;
	}

	public final boolean readTriggerRecords(DataInputStream dataInStream) {
		try {
			// A negative count fails on the array size and is rethrown.
			final short count = dataInStream.readShort();
			markers = new byte[count][6];
			for (int i = 0; i < count; i++)
				readFully(dataInStream, markers[i], 0, 6);
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final boolean readLookupTable(DataInputStream dataInStream) {
		try {
			// read() gives -1 at end of stream, which fails on the array size. Otherwise the count
			// is 0 to 255.
			final int count = dataInStream.read();
			lookupTable = new byte[count];
			readFully(dataInStream, lookupTable, 0, count);
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final Image[] splitImage(Image imageData, int w, int h) {
		if (imageData == null) return null;

		// Only whole tiles from a single row are taken, and leftover width is dropped. For
		// example, a 100-pixel-wide strip with w 16 gives 6 tiles.
		int countImages = imageData.getWidth() / w;
		Image[] buffer = new Image[countImages];
		int m = 0;

		for (int i = 0; i < countImages; i++) {
			buffer[i] = cropImage(imageData, w, h, m);
			System.gc();
			Thread.yield();
			m += w;
		}
		return (buffer);
	}

	public static final Image cropImage(Image bigImage, int subWidth, int subHeight, int subX) {
		// An ARGB fill of 0 gives a fully transparent background, so transparent areas of the
		// source stay transparent.
		Image subImage = DirectUtils.createImage(subWidth, subHeight, 0);
		Graphics subGroupGraphics = subImage.getGraphics();
		subGroupGraphics.setClip(0, 0, subWidth, subHeight);
		subGroupGraphics.drawImage(bigImage, -subX, 0, Graphics.TOP | Graphics.LEFT);
		return subImage;
	}

	public static final Image readImage(DataInputStream dataInStream) {
		try {
			// The length is a signed short, so data over 32767 bytes cannot be read. A length of 0
			// means there is no image.
			short length = dataInStream.readShort();
			if (length == 0)
				return null;
			byte[] imageData = new byte[length];
			readFully(dataInStream, imageData, 0, length);
			return Image.createImage(imageData, 0, length);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final void resetClip(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// The clip reaches 2 rows below screenHeight, matching the background fill in
		// drawBattleScene.
		g.setClip(0, 0, screenWidth, screenHeight + 2);
	}

	public static final void drawOutlinedText(Graphics g, int color, String text, int x, int y, int alignment) {
		// Four one-pixel black offsets form the outline. The graphics colour is left set to the
		// text colour afterwards.
		g.setColor(0x0);
		g.drawString(text, x - 1, y, alignment);
		g.drawString(text, x + 1, y, alignment);
		g.drawString(text, x, y + 1, alignment);
		g.drawString(text, x, y - 1, alignment);
		g.setColor(color);
		g.drawString(text, x, y, alignment);
	}

	public final boolean canMove(Unit moveman, byte direction) {
		if (wallPass) return true;
		if (mapData == null) {
			return false;
		}

		// Bounds are checked against mapData, not mapLayerTemp. While mapData is null, every move
		// is refused unless wallPass is set.
		final byte[] target = stepPosition(moveman.gridX, moveman.gridY, direction);
		final byte charIdx0 = target[0];
		final byte charIdx1 = target[1];
		if (charIdx0 < 0
				|| charIdx0 >= mapData[0].length
				|| charIdx1 < 0
				|| charIdx1 >= mapData.length) {
			return false;
		}
		int idx = 0;
		try {
			// Only the low 7 bits of a map byte index the lookup table. If the lookup fails, idx
			// stays 0, which never blocks.
			idx = lookupTable[mapData[moveman.gridY][moveman.gridX] & 127];
		} catch (Exception e) {
		}

		// negative entries are bit masks of blocked directions
		if (idx < 0) {
			idx = -idx;
			if ((1 << moveman.camp & idx) != 0) {
				return false;
			}
		}
		try {
			idx = lookupTable[mapData[charIdx1][charIdx0] & 127];
		} catch (Exception e) {
		}
		// The target tile is checked against the opposite side, bit (camp + 2) & 3. For example,
		// camp 0 tests bit 2. The mask is the negated entry, so -5 means bits 0 and 2.
		if (idx < 0 && (1 << ((moveman.camp + 2) & 3) & -idx) != 0) {
			return false;
		}
		final byte[] trigger = findTriggerRecord(charIdx0, charIdx1);
		// A trigger record whose type byte is 3 makes its cell impassable.
		if (trigger != null && trigger[2] == 3) {
			return false;
		}
		return true;
	}

	public static final void setScreenSize(short ww, short hh) {
		screenWidth = ww;
		screenHeight = hh;
		// These centre the 128x128 battle area. For example, a width of 176 gives an origin x of
		// 24.
		battleOriginX = (screenWidth - 128) >> 1;
		battleOriginY = (screenHeight - 128) >> 1;
		centerX = (short) (screenWidth >> 1);
		centerY = (short) (screenHeight >> 1);
		// Only the view is capped at 240x320. The screen size and centre keep the full values.
		ww = ww > (short) 240 ? 240 : ww;
		hh = hh > (short) 320 ? 320 : hh;
		setViewSize(ww, hh);
	}

	public static final void setViewSize(short w, short h) {
		viewWidth = w;
		viewHeight = h;
		cellCols = (byte) (viewWidth / 16);
		cellRows = (byte) (viewHeight / 16);
		// One spare cell is added in each direction. For example, 176/16 = 11 becomes 12, and
		// halfCols becomes 6.
		cellCols++;
		cellRows++;
		halfCols = (byte) (cellCols >> 1);
		halfRows = (byte) (cellRows >> 1);
	}

	public static final byte[] stepPosition(byte charIdx0, byte charIdx1, byte direction) {
		byte[] new_xxx = new byte[]{(charIdx0), (charIdx1)};
		// Direction 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1. Any other value returns an
		// unchanged copy. Byte arithmetic wraps at the ends of its range.
		switch (direction) {
			case 0:
				new_xxx[1]--;
				break;
			case 1:
				new_xxx[0]++;
				break;
			case 2:
				new_xxx[1]++;
				break;
			case 3:
				new_xxx[0]--;
				break;
		}

		return new_xxx;
	}

	final void openOptions() {
		Menu.current = new Menu(-1, -1, -1, -1, optionItems, null, -1, -1, -1, -1, null);
		setSoftKeys(okCommand, null);
		// Only this mode value tells the options list apart from the extras list, since both use
		// the same soft keys.
		menuMode = 17;
	}

	final void openExtras() {
		Menu.current = new Menu(-1, -1, -1, -1, extraItems, null, -1, -1, -1, -1, null);
		setSoftKeys(okCommand, null);
		menuMode = 18;
	}

	public static final String urlEncodeFrom(String sExt, int pos) {
		char[] trans = null;
		String[] desTrans = null;
		trans = new char[]{' ', '/', '?', '=', '&'};
		desTrans = new String[]{"%20", "%2F", "%3F", "%3D", "%26"};
		if (sExt == null || pos < 0 || trans.length < desTrans.length) {
			System.out.println("BUG replace");
			return sExt;
		}
		final char[] outChar = sExt.toCharArray();
		final int tLen = outChar.length;
		final int kLen = trans.length;
		// Characters before pos are copied unchanged. A pos past the end throws. For example, "a
		// b/c" from 0 becomes "a%20b%2Fc".
		String sb = sExt.substring(0, pos);
		for (int i = pos; i < tLen; ++i) {
			final char oc = outChar[i];
			char sb2 = oc;
			String s = "";

			for (int j = 0; j < kLen; ++j)
				if (trans[j] == oc) {
					sb2 = 0;
					s = desTrans[j];
					break;
				}
			if (sb2 > 0) sb += sb2;
			else sb += s;
		}
		return sb;
	}

	final void submitGift() {
		// Sending needs at least one of item 5702. The menu is shown again whether or not the
		// request was queued.
		if (Item.findByItemId(5702) != null && Item.findByItemId(5702).count > 0) {
			final String receiver = nameField.getString();
			final String message = passwordField.getString();
			final String com = buildPageUrl((byte) 28, accountId) +
					"&d=" + bytesToHex(stringToBytes(message)) +
					"&receiver=" + bytesToHex(stringToBytes(receiver)) +
					"&s=" + sessionId;
			network.enqueue(com);
		} else
			showHint("\u98de\u884c\u5238\u4e0d\u8db3,\u53d1\u9001\u5931\u8d25");
		showMenu();
		MainMidlet.display.setCurrent(this);
	}

	/**
	 * The layout must stay in step with decodeRecord. A write failure is only printed, and the
	 * bytes written up to that point are returned.
	 */
	public static final byte[] encodeRecord(int type, String arg0, String arg1, String arg2, byte typeTrigger, byte valueTrigger) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(type);
			dos.writeUTF(arg0);
			dos.writeUTF(arg1);
			dos.writeUTF(arg2);
			dos.writeByte(typeTrigger);
			dos.writeByte(valueTrigger);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * Fields are read in the same order encodeRecord writes them (int, three UTF strings, two
	 * bytes). Type 1 to 6 selects one field by skipping the ones before it. An unknown type, short
	 * data or a bad string all give null.
	 */
	public static final Object decodeRecord(int type, byte[] data) {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);

		try {
			switch (type) {
				case 1:
					return new Integer(dis.readInt());
				case 2:
					dis.readInt();
					return dis.readUTF();
				case 3:
					dis.readInt();
					dis.readUTF();
					return dis.readUTF();
				case 4:
					dis.readInt();
					dis.readUTF();
					dis.readUTF();
					return dis.readUTF();
				case 5:
					dis.readInt();
					dis.readUTF();
					dis.readUTF();
					dis.readUTF();
					return new Integer(dis.readByte());
				case 6:
					dis.readInt();
					dis.readUTF();
					dis.readUTF();
					dis.readUTF();
					dis.readByte();
					return new Integer(dis.readByte());
				default:
					return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes this cast unchecked, so the original throwable leaves the method as it is.
		// It never returns normally. Callers write "throw rethrow(x)" only so the compiler sees
		// that the path ends.
		throw (T) thrown;
	}
}
