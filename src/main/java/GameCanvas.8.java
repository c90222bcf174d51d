import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    int currentState = -1;

    private static final int ST_EXIT = 2; // 退出

    private static int lastKey = 0;
    private static int keyCode = 0;
    private static int cursorPos = 0;
    private static long keyTime = 0;

    private static Graphics screenGraphics;
    private static DirectGraphics directGraphics;

    public static String[] labels2 = new String[]{"确认", "取消", "请稍等",
        "女", "男", "错误", "返回", "选单", "输入","已经登出"};

    static int menuMode = 0;

    static Displayable currentDisplayable = null;
    static Form dialogForm = null;
    static Form infoForm = null;
    static StringBuffer logBuffer = new StringBuffer();
    static int gender;
    static int lastAction;

    Downloader network = new Downloader();

    public static int serverTime;
    public static byte flagByte;

    public static Vector pendingActions;

    public static long lastActionTime;

    public static Hashtable cache;

    public static int lastIndex;

    int flags = 0;

    public static String[] itemDescs;
    public static int[] itemActions;
    int[] itemLevels;

    public static short bagUsed;

    int menuCursor = 0;
    int failCount = 0;

    public static String[] labels;

    public static String playerName;
    public static String password;

    public static boolean hasAccount;
    public static boolean debugMode;
    public static byte regionIndex;
    public static byte serverIndex;

    public static boolean autoLogin;
    public static boolean chatLoaded;

    public static int accountId;
    public static String errorMessage;

    private static Random random;
    public static int[] cacheIndex;

    public static Unit activeBattle;

    public static boolean autoMode;
    public static byte[][] mapData;
    public static byte mapWidth;
    public static byte mapHeight;

    public static byte[][] markers;

    public static int viewX;
    public static int viewY;
    public static int cursorX2;
    public static int cursorY;

    public static int scrollStartX;
    public static int scrollStartY;
    public static int dragStartX;
    public static int dragStartY;

    public static Image[] iconImages;
    public static Image[] iconImages2;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image[] tileImages;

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
    public static final Font labelFont;

    public final void updateState() {
        int key;
        // The key is taken once and cleared, so each press reaches only one frame.
        if ((key = lastKey) != 0) {
            lastKey = 0;
        }
        // The shown calls pass 1 when a state is entered, 2 on each frame and 3 before it is left.
        // A nonzero result other than the current state switches state: its low byte is the new
        // state and bits 8-15 go to the new state as its argument. For example, 0x0305 enters
        // state 5 with argument 3.
        int result = handleEvent(currentState, 2, key);
        String notice;
        // An empty string means no pending notice; it is cleared before showing, so each message
        // appears once.
        if (!"".equals(notice = errorMessage)) {
            errorMessage = "";
            showNotice(notice);
        }
        if (result != 0 && result != currentState) {
            handleEvent(currentState, 3, 0);
            menuMode = 0;
            currentState = result & 255;
            handleEvent(currentState, 1, (result >> 8) & 255);
        }
        // The switch happens after the state change so the new state can set it; it is then
        // cleared so it is applied once.
        if (currentDisplayable != null) {
            MainMidlet.display.setCurrent(currentDisplayable);
            currentDisplayable = null;
        }
    }

    public final void run() {
        handleEvent(currentState, 1, 0);
        while (currentState != ST_EXIT) {
            long startTime = System.currentTimeMillis();
            updateState();
            if (MainMidlet.display.getCurrent() == this) {
                repaint();
                serviceRepaints();
            }
            long endTime;
            // cursorPos falls back to 0 when no key has arrived for 1.5 s.
            if (((endTime = System.currentTimeMillis()) - keyTime) > 1500L) {
                cursorPos = 0;
            }
            // Aims for a 60 ms frame but always sleeps at least 30 ms. A 10 ms update sleeps 50
            // ms, a 45 ms update still sleeps 30 ms.
            sleepMillis(60L - (endTime - startTime));
        }
        ((MIDlet) MainMidlet.instance).notifyDestroyed();
    }

    private static void sleepMillis(long millis) {
        if (millis < 30L) {
            millis = 30L;
        }
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    public final String[] loadStrings(String path) {
        InputStream stream = null;
        String[] strings = null;
        try {
            stream = new String().getClass().getResourceAsStream(path);
            DataInputStream dataStream = new DataInputStream(stream);
            int count;
            // The resource starts with a count byte (0-255) followed by that many UTF strings. A
            // missing or empty resource gives null, and a read failing part way leaves trailing
            // nulls.
            if ((count = dataStream.read()) >= 0) {
                strings = new String[count];
                for (int i = 0; i < count; i++) {
                    strings[i] = dataStream.readUTF();
                }
            }
        } catch (Exception ignored) {
        } finally {
            closeInput(stream);
        }
        return strings;
    }

    private int keyToIndex(int key, TextMenu menu, int[] indices) {
        if (menu == null) {
            return key;
        }
        // These two codes give -9999, and 65536 is handled as key 53 (KEY_NUM5). A menu result of
        // -1 gives 0; other results are looked up in indices.
        if (key == 65537 || key == 65539) {
            return -9999;
        }
        if (key == 65536) {
            key = 53;
        }
        int index;
        if ((index = menu.handleKey(key, keyCode)) == -1) {
            return 0;
        }
        return indices[index];
    }

    public static final int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        // The remainder can be negative, hence abs; the result lies in 0..|bound|-1.
        return Math.abs(random.nextInt() % bound);
    }

    public static final void loadSettings() {
        byte[] data;
        // With no stored settings only regionIndex is set; the other fields keep their current
        // values.
        if ((data = accessRecord(1, null, "z")) == null) {
            regionIndex = 1;
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        // A short or damaged record stops reading part way, and fields after that point keep their
        // old values.
        try {
            hasAccount = dataStream.readBoolean();
            playerName = dataStream.readUTF();
            password = dataStream.readUTF();
            regionIndex = dataStream.readByte();
            serverIndex = dataStream.readByte();
            if (serverIndex < 0) {
                serverIndex = 0;
            }
            autoLogin = dataStream.readBoolean();
            chatLoaded = dataStream.readBoolean();
            debugMode = dataStream.readBoolean();
        } catch (Exception ignored) {
        }
        closeInput(dataStream);
        closeInput(byteStream);
    }

    public static final void saveSettings() {
        // accessRecord opens without creating and overwrites record 1, so the store must already
        // hold exactly that record.
        initSettingsStore();
        ByteArrayOutputStream outputStream = null;
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(outputStream = new ByteArrayOutputStream());
            stream.writeBoolean(hasAccount);
            // The password is stored only with an account. playerName must be non-null here, and
            // the field order must match loadSettings.
            if (hasAccount) {
                stream.writeUTF(playerName.trim());
                stream.writeUTF(password.trim());
            } else {
                stream.writeUTF(playerName.trim());
                stream.writeUTF("");
            }
            stream.writeByte(regionIndex);
            stream.writeByte(serverIndex);
            stream.writeBoolean(autoLogin);
            stream.writeBoolean(chatLoaded);
            stream.writeBoolean(debugMode);
            accessRecord(1, outputStream.toByteArray(), "z");
            stream.close();
            outputStream.close();
        } catch (Exception ignored) {
        }
    }

    public static final void initSettingsStore() {
        RecordStore recordStore = null;
        byte[] placeholder = new byte[1];
        try {
            // Any count other than 1 rebuilds the store with a 1-byte placeholder; in a new store
            // the first record gets id 1.
            if ((recordStore = RecordStore.openRecordStore("z", true)).getNumRecords() != 1) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("z");
                recordStore = RecordStore.openRecordStore("z", true);
                recordStore.addRecord(placeholder, 0, 1);
            }
        } catch (Exception ignored) {
        }
        closeStore(recordStore);
    }

    public static final byte[] accessRecord(int recordId, byte[] data, String storeName) {
        RecordStore recordStore = null;
        byte[] result = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // A null data argument reads record recordId; otherwise the record is overwritten and
            // null is returned. Any failure also returns null.
            if (data == null) {
                result = new byte[recordStore.getRecordSize(recordId)];
                recordStore.getRecord(recordId, result, 0);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ignored) {
        }
        closeStore(recordStore);
        return result;
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    public static final byte[] loadCacheRecord(int key) {
        RecordStore recordStore = null;
        byte[] record = null;
        int slot;
        if ((slot = findCacheSlot(key)) == 0) {
            return null;
        }
        try {
            record = (recordStore = RecordStore.openRecordStore("c", true)).getRecord(slot);
            cacheIndex[0] = slot;
        } catch (Exception ignored) {
        }
        closeStore(recordStore);
        return record;
    }

    public static final void clearCache() {
        try {
            // The in-memory index is reset before the delete, so it is cleared even if deleting
            // the store fails.
            cacheIndex[0] = 1;
            cacheIndex[1] = accountId;
            for (int i = 2; i <= 10; i++) {
                cacheIndex[i] = 0;
            }
            RecordStore.deleteRecordStore("c");
        } catch (Exception ignored) {
        }
    }

    // Record 1 of store "c" holds the index: [1] is the account id, [2..10] the key kept in each record.
    public static final int findCacheSlot(int key) {
        // Slot 0 is 0 only before the index is loaded; clearCache and later reads and writes set
        // it to 1 or to the last record id used. This keeps the store from being reread.
        if (cacheIndex[0] == 0) {
            RecordStore recordStore = null;
            try {
                byte[] stored;
                if ((recordStore = RecordStore.openRecordStore("c", true)).getNumRecords() >= 1
                        && (stored = recordStore.getRecord(1)) != null) {
                    cacheIndex = bytesToInts(stored);
                    // Pads a shorter stored index to 11 ints so slots up to 10 can be indexed.
                    if (cacheIndex.length < 11) {
                        int[] grown = new int[11];
                        for (int i = 0; i < cacheIndex.length; i++) {
                            grown[i] = cacheIndex[i];
                        }
                        cacheIndex = grown;
                    }
                    cacheIndex[0] = 1;
                }
            } catch (Exception ignored) {
            }
            closeStore(recordStore);
        }
        // A cache written under another account is wiped rather than read.
        if (cacheIndex[1] != accountId) {
            clearCache();
            return 0;
        }
        for (int i = 2; i <= 10; i++) {
            if (cacheIndex[i] == key) {
                return i;
            }
        }
        return 0;
    }

    public static final boolean saveCacheEntry(int key, byte[] data) {
        boolean saved = false;
        byte[] indexBytes = null;
        RecordStore recordStore = null;
        try {
            // An entry already cached under this key counts as saved without being written again.
            if (findCacheSlot(key) > 0) {
                return true;
            }
            int available;
            int attempt = 0;
            while (true) {
                available = (recordStore = RecordStore.openRecordStore("c", true)).getSizeAvailable();
                // Tries at most twice. The first pass needs data.length + 100 bytes free and fewer
                // than 10 records, e.g. 5220 bytes for a 5120-byte entry. Otherwise the cache is
                // wiped and the second pass goes on regardless.
                if (attempt == 1 || (available >= (data.length + 100) && recordStore.getNumRecords() < 10)) {
                    break;
                }
                closeStore(recordStore);
                clearCache();
                attempt = 1;
            }
            // A fresh store gets the index first so that it takes record id 1 and data records
            // start at 2.
            if (recordStore.getNumRecords() < 1) {
                indexBytes = intsToBytes(cacheIndex);
                recordStore.addRecord(indexBytes, 0, indexBytes.length);
            }
            // On the second pass the entry is still dropped when space is short; the index is
            // rewritten either way.
            if (available >= (data.length + 100)) {
                int recordId = recordStore.addRecord(data, 0, data.length);
                // The record id doubles as the slot number: with record 1 as the index and at most
                // 9 data records, ids run 2..10 and match slots 2..10 of cacheIndex.
                cacheIndex[recordId] = key;
                cacheIndex[0] = recordId;
                saved = true;
            }
            indexBytes = intsToBytes(cacheIndex);
            recordStore.setRecord(1, indexBytes, 0, indexBytes.length);
        } catch (Exception ignored) {
        }
        closeStore(recordStore);
        return saved;
    }

    public static final byte[] intsToBytes(int[] ints) {
        // Little-endian, 4 bytes per int: 0x01020304 becomes 04 03 02 01.
        byte[] out = new byte[ints.length << 2];
        int j = 0;
        for (int i = 0, len = ints.length; i < len; i++) {
            out[j] = (byte) (ints[i] & 255);
            out[j + 1] = (byte) ((ints[i] >> 8) & 255);
            out[j + 2] = (byte) ((ints[i] >> 16) & 255);
            out[j + 3] = (byte) ((ints[i] >> 24) & 255);
            j += 4;
        }
        return out;
    }

    public static final int[] bytesToInts(byte[] bytes) {
        // Trailing bytes beyond a multiple of 4 are ignored; the top byte keeps its sign.
        int[] out = new int[bytes.length >> 2];
        int j = 0;
        for (int i = 0, len = out.length; i < len; i++) {
            out[i] = ((bytes[j] < 0 ? 256 + bytes[j] : bytes[j]) & 255)
                    | (((bytes[j + 1] < 0 ? 256 + bytes[j + 1] : bytes[j + 1]) & 255) << 8)
                    | (((bytes[j + 2] < 0 ? 256 + bytes[j + 2] : bytes[j + 2]) & 255) << 16)
                    | (bytes[j + 3] << 24);
            j += 4;
        }
        return out;
    }

    public static final byte[] stringToBytes(String input) {
        if (input != null && !"".equals(input.trim())) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            byte[] bytes = null;
            try {
                // writeUTF prefixes a 2-byte length, so "ab" becomes 00 02 61 62; blank input
                // gives null.
                stream.writeUTF(input);
                bytes = outputStream.toByteArray();
                stream.close();
                outputStream.close();
            } catch (Exception ignored) {
            }
            return bytes;
        }
        return null;
    }

    public static final String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        String hex = "";
        for (int i = 0; i < bytes.length; i++) {
            int value;
            String part;
            if ((value = bytes[i]) < 0) {
                value += 256;
            }
            // Two uppercase digits per byte, so {-1, 10} gives "FF0A".
            if ((part = Integer.toHexString(value).toUpperCase()).length() < 2) {
                part = new StringBuffer().append("0").append(part).toString();
            }
            hex = new StringBuffer().append(hex).append(part).toString();
        }
        return hex;
    }

    public static final int parseIntSafe(String input) {
        // Null, empty and unparseable input all give 0.
        if (input == null || input.length() <= 0) {
            return 0;
        }
        int value = 0;
        try {
            value = Integer.parseInt(input.trim());
        } catch (Exception ignored) {
        }
        return value;
    }

    public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int length) {
        try {
            int start = offset;
            int read;
            // Stops early at end of stream, so the count returned can be less than length.
            while (length > 0 && (read = stream.read(buffer, offset, length)) > 0) {
                length -= read;
                offset += read;
            }
            return offset - start;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static final void closeInput(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static final void closeOutput(OutputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static final String extractPathPrefix(String path) {
        String[] prefixes = new String[]{".", "#", "*", "。"};
        int index;
        for (int i = 0; i < prefixes.length; i++) {
            // A path not starting with a marker, including the empty string, gives "".
            if (path.startsWith(prefixes[i])) {
                for (int j = 0; j < prefixes.length; j++) {
                    // Markers are tried in list order, not by position. ".ab#cd.e" finds "." first
                    // and returns ".ab#cd.", not ".ab#".
                    if ((index = path.indexOf(prefixes[j], 1)) >= 0) {
                        return path.substring(0, index + 1);
                    }
                    if (j == prefixes.length - 1) {
                        return "";
                    }
                }
                return "";
            }
        }
        return "";
    }

    final void loadImages() {
        InputStream stream = null;
        try {
            cursorImage = loadImage("/bs.png");
            stream = new String().getClass().getResourceAsStream("/p");
            DataInputStream dataStream = new DataInputStream(stream);
            // "/p" holds a count byte, that many shorts, then the logo, the 12x12 icon sheet and
            // the 16x16 sprite sheet, in that order. A failure leaves the later images unset.
            short[] sizes = new short[dataStream.read()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = dataStream.readShort();
            }
            logoImage = readImage(dataStream);
            Image sheet = readImage(dataStream);
            iconImages2 = splitImage(sheet, 12, 12);
            sheet = readImage(dataStream);
            iconImages = splitImage(sheet, 16, 16);
        } catch (Exception ignored) {
        } finally {
            closeInput(stream);
        }
    }

    public static final void drawHeader() {
        resetClip(screenGraphics);
        screenGraphics.setColor(3355443);
        screenGraphics.fillRect(0, 0, screenWidth, (screenHeight + 2));
    }

    public final void drawIcon(Graphics graphics, int index, int x, int y) {
        if (iconImages2.length <= index || index < 0) {
            return;
        }
        int drawY = y - 16;
        int drawX = x + 2;
        // The 14x14 clip takes the 12x12 icon plus its 1-pixel border; index must be within
        // iconImages2.
        graphics.setClip(drawX - 1, drawY - 1, 14, 14);
        graphics.drawImage(iconImages2[index], drawX, drawY, 20);
        graphics.setColor(0);
        graphics.drawRect(drawX - 1, drawY - 1, 13, 13);
    }

    public final void drawEntity(Unit unit) {
        // Units with id below 100 use the single small sprite.
        if (unit.unitId < 100) {
            drawSmallEntity(unit);
        } else {
            drawEntityFull(unit);
        }
        if (autoMode) {
            String name = unit.name == null ? "BUG" : unit.name;
            // Flag 128 adds a boxed second line above the name; widths add one pixel per
            // character.
            if ((unit.flags & 128) != 0) {
                String icon = unit.icon == null ? "BUG" : unit.icon;
                int width = labelFont.stringWidth(icon) + icon.length();
                int nameWidth;
                if ((nameWidth = labelFont.stringWidth(name) + name.length()) > width) {
                    width = nameWidth;
                }
                int height;
                int boxHeight = ((height = labelFont.getHeight()) << 1) + 4;
                screenGraphics.setColor(170);
                screenGraphics.drawRect((unit.pixelX + 8) - (width >> 1), (unit.pixelY - 8) - boxHeight + 1, width, boxHeight);
                screenGraphics.drawString(icon, unit.pixelX + 8, (unit.pixelY - 8) - height - 1, 65);
            }
            screenGraphics.setColor(255);
            screenGraphics.drawString(name, unit.pixelX + 8, unit.pixelY - 8, 65);
        }
    }

    public final void drawSmallEntity(Unit unit) {
        int x = unit.pixelX;
        int y = unit.pixelY - 2;
        screenGraphics.setClip(unit.pixelX, y, 16, 24);
        // Indexed by layer, so layer must be 0..8. These frames sit after the 16 used by
        // drawEntityFull.
        byte[] frames = new byte[]{16, 18, 18, 18, 17, 17, 18, 18, 18};
        screenGraphics.drawImage(iconImages[frames[unit.layer]], x, y, 20);
        screenGraphics.setClip(viewX, viewY, screenWidth, screenHeight);
    }

    public final void drawEntityFull(Unit unit) {
        int x = unit.pixelX;
        int y = unit.pixelY - 2;
        if (unit.hp <= 0) {
            screenGraphics.drawImage(logoImage, unit.pixelX + 8, unit.pixelY + 16, 33);
            return;
        }
        screenGraphics.setClip(unit.pixelX, y, 16, 16);
        if (unit.layer >= 0 && unit.layer < 8) {
            // Each of layers 0..7 has two frames, at 2*layer and 2*layer+1. Camp 2 and up is
            // mirrored with DirectGraphics.FLIP_HORIZONTAL (8192).
            int frame = unit.reserved % 2;
            directGraphics.drawImage(iconImages[2 * unit.layer + frame], x, y, 20, unit.camp >= 2 ? 8192 : 0);
        }
        if (unit.bodyItem >= 0 && unit.bodyItem < 10) {
            drawIcon(screenGraphics, unit.bodyItem, unit.pixelX, unit.pixelY);
        }
        screenGraphics.setClip(viewX, viewY, screenWidth, screenHeight);
        if ((unit.flags & 1) != 0) {
            screenGraphics.drawImage(cursorImage, unit.pixelX + 8, unit.pixelY, 33);
        }
        if (unit.isLeader()) {
            drawCursorMark(unit.pixelX, unit.pixelY);
        }
    }

    public final void drawCursorMark(int x, int y) {
        y -= 7;
        // The net shift is 3 left and 1 up, then a 5x5 black square with a green cross is drawn.
        x -= 3;
        y += 6;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, 5, 5);
        screenGraphics.setColor(65280);
        screenGraphics.drawLine(x + 2, y, x + 2, (y + 5) - 1);
        screenGraphics.drawLine(x, y + 2, (x + 5) - 1, y + 2);
    }

    public final void setViewport(int pixelX, int pixelY, int mapW, int mapH) {
        viewX = pixelX - centerX;
        viewY = pixelY - centerY;
        // scrollStartX and scrollStartY hold the first and last visible column, dragStartX and
        // dragStartY the first and last row, all clamped to the map. For example, pixelX 200 with
        // halfCols 5 and cellCols 11 gives columns 7 to 18.
        scrollStartX = (pixelX >> 4) - halfCols;
        scrollStartY = scrollStartX + cellCols;
        if (scrollStartX < 0) {
            scrollStartX = 0;
        }
        if (scrollStartY >= mapW) {
            scrollStartY = mapW - 1;
        }
        dragStartX = (pixelY >> 4) - halfRows;
        dragStartY = dragStartX + cellRows;
        if (dragStartX < 0) {
            dragStartX = 0;
        }
        if (dragStartY >= mapH) {
            dragStartY = mapH - 1;
        }
        // cursorX2 and cursorY are the pixel origin of the first visible cell, at 16 pixels per
        // cell.
        cursorX2 = scrollStartX << 4;
        cursorY = dragStartX << 4;
    }

    public final void drawMarkers(Graphics graphics, int offset) {
        if (markers == null) {
            return;
        }
        int count = markers.length;
        int margin = 2 + offset;
        // The inset grows with offset: offset 0 draws a 12-pixel box 2 pixels in, offset 2 an
        // 8-pixel box 4 pixels in.
        int size = 16 - (margin << 1);
        graphics.setColor(255);
        for (int i = 0; i < count; i++) {
            // Each marker is row, column, type; only type 2 inside the visible cells is drawn.
            if (markers[i][2] == 2 && markers[i][1] >= scrollStartX && markers[i][1] <= scrollStartY
                    && markers[i][0] >= dragStartX && markers[i][0] <= dragStartY) {
                graphics.drawRect((markers[i][1] << 4) + margin, (markers[i][0] << 4) + margin, size, size);
            }
        }
    }

    public final void drawTiles(Graphics graphics, byte[][] tiles, int frame) {
        // Clips to a viewWidth by viewHeight window centred on the screen, in world coordinates.
        graphics.setClip(viewX + ((screenWidth - viewWidth) >> 1), viewY + ((screenHeight - viewHeight) >> 1),
                viewWidth, viewHeight);
        byte tileCount = (byte) (tileImages != null ? tileImages.length : 0);
        int y = cursorY;
        for (int row = dragStartX; row <= dragStartY; row++) {
            int x = cursorX2;
            for (int col = scrollStartX; col <= scrollStartY; col++) {
                byte index;
                // The low 7 bits pick the tile, and a set high bit makes it animated: it adds
                // frame & 1, so it alternates between index and index+1. Indices outside
                // tileImages, including 127+1 wrapping to -128, are filled black.
                if ((index = (byte) ((tiles[row][col] & 127) + (frame & ((tiles[row][col] >> 7) & 1)))) >= 0 && index < tileCount) {
                    graphics.drawImage(tileImages[index], x, y, 20);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(x, y, 16, 16);
                }
                x += 16;
            }
            y += 16;
        }
    }

    public static final void drawSoftKeys(Graphics graphics, Command left, Command right) {
        if (autoMode) {
            if (left != null) {
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, and the labels show only in
                // autoMode.
                drawOutlinedText(graphics, 16777215, left.getLabel(), 2, screenHeight - 2, 36);
            }
            if (right != null) {
                drawOutlinedText(graphics, 16777215, right.getLabel(), screenWidth - 2, screenHeight - 2, 40);
            }
        }
    }

    public final void paintScene(Graphics graphics) {
        drawHeader();
        if (activeBattle != null) {
            // +8 centres the view on the middle of the unit's 16-pixel cell.
            setViewport(activeBattle.pixelX + 8, activeBattle.pixelY + 8, mapWidth, mapHeight);
            graphics.translate(-viewX, -viewY);
        } else {
            resetClip(graphics);
        }
        // animFrame cycles 0..5, so animFrame >> 1 gives 0,0,1,1,2,2 and each step holds for two
        // frames.
        animFrame = animFrame >= 5 ? 0 : animFrame + 1;
        drawTiles(graphics, mapData, animFrame >> 1);
        drawMarkers(graphics, animFrame >> 1);
        Enumeration enumeration = Unit.unitsById.elements();
        Unit unit;
        while (enumeration.hasMoreElements()) {
            if ((unit = (Unit) enumeration.nextElement()).gridX >= scrollStartX && unit.gridX <= scrollStartY
                    && unit.gridY >= dragStartX && unit.gridY <= dragStartY && unit != activeBattle) {
                drawEntity(unit);
            }
        }
        // The active unit is skipped in the loop and drawn last so it appears on top.
        if (activeBattle != null) {
            drawEntity(activeBattle);
        }
    }

    public final void drawStripes(Graphics graphics, int color, int x, int y, int length, int count, int offset) {
        int startX = x - (count >> 1);
        int endY = y + length;
        graphics.setColor(color);
        int highlight = offset % count;
        for (int i = 0; i < count; i++) {
            if (i == highlight) {
                graphics.setColor(16777215);
            }
            graphics.drawLine(x, y, i + startX, endY);
            if (i == highlight) {
                graphics.setColor(color);
            }
        }
    }

}
