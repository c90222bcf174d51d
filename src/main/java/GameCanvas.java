import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    // === Static fields ===
    static Displayable currentDisplayable = null;
    int currentState = -1;
    private static int lastKey = 0;
    private static int keyCode = 0;
    private static int cursorPos = 0;
    private static long keyTime = 0L;
    public static TextMenu alertScreen = null;
    private static int frameCounter = 0;
    private static boolean needRedraw = true;
    private static long blinkDeadline = 0L;
    private static long elapsedMs = 0L;
    private static boolean blinkOn = false;
    private static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    public static String[] labels2 = {"\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u5df2\u7ecf\u767b\u51fa"};
    public static final String[] raceNames = {"\u4eba\u7c7b", "\u4ea1\u7075", "\u7cbe\u7075", "\u725b\u5934"};
    public static final String[] infoLabels = {"\u540d\u79f0\uff1a", "\u6d3e\u522b\uff1a", "\u79cd\u65cf\uff1a", "\u6027\u522b\uff1a", "\u8054\u76df", "\u90e8\u843d"};

    // === Instance fields ===
    private int cursorPos2;
    private boolean confirmShown;
    /**
     * Command type 4 is OK and type 3 is BACK, each at priority 1.
     */
    private static final Command okCommand = new Command(labels2[0], 4, 1);
    private static final Command cancelCommand = new Command(labels2[1], 3, 1);
    private static Command menuCommand = new Command(labels2[7], 4, 1);
    private static Command backCommand = new Command(labels2[6], 3, 1);
    private static final Command cmdSend = new Command("发送", 4, 1);
    private static Command softKeyLeft = null;
    private static Command softKeyRight = null;
    private static String[] menuLabels = null;
    private static int[] menuCodes = null;
    private static String[] listLabels = null;
    private static int[] listCodes = null;
    private static String[] listLabels2 = null;
    private static int[] itemCodes = null;
    static int menuMode = 0;
    static Form dialogForm = null;
    static Form infoForm = null;
    static StringItem infoItem = null;
    static Vector messages = new Vector();
    static TextField inputField = null;
    static String inputText = "";
    static StringBuffer logBuffer = new StringBuffer();

    static {
        new Vector();
    }

    static int gender = 0;
    static int lastAction = 0;
    Downloader network = new Downloader();
    public static int serverTime = -1;
    public static byte flagByte = -1;
    public static Vector pendingActions = new Vector();
    public static long lastActionTime = 0L;
    public static Hashtable cache = new Hashtable();
    public static int maxMailId = -1;
    public static int lastIndex = -1;
    int busyFlag = 0;
    public static int selectedItem = -1;
    int encounterStep = 0;
    public static String[] dataNames = null;
    public static String[] itemDescs = null;
    public static int[] itemActions = null;
    public static int menuSelection = -1;
    private static String[] altLabels;
    private static int[] altCodes;
    private static int[] altFlags;
    private static byte altKind;
    private static String[] extraLabels;
    private static int[] extraCodes;
    byte[] dataBuffer;
    int[] itemLevels;
    public static short bagUsed = -1;
    public static short bagCapacity = -1;
    int[] skillIds = null;
    /**
     * The first entry, 65536, is the same code that the alert handler maps to 53.
     */
    public static int[] keyCodeMap = new int[]{65536, 10800, 10801, 10802, 10803, 10804, 10805, 10806, 10807};
    public static byte keyMapMode = 0;
    int cellSize = 26;
    int menuCursor = 0;
    int failCount = 0;
    /**
     * These frames are cycled for the loading indicator; loadingFrameCount caches their number.
     */
    private static final String[] loadingFrames = new String[]{"/", "|", "\\"};
    private static final int loadingFrameCount = loadingFrames.length;
    int cursorX;
    int colCount;
    public Form form = null;
    public TextField nameField = null;
    public TextField passwordField = null;
    public static String[] labels = null;
    public static String playerName = "";
    public static String playerName2 = "";
    public static String password = "";
    public static String clientVersion = "1";
    public static String clientBuild = "1";
    public static boolean hasAccount = true;
    public static boolean debugMode = false;
    public static byte regionIndex = 0;
    public static byte serverIndex = 0;
    public static boolean autoLogin = false;
    public static boolean chatLoaded = false;
    public static int sessionId = 0;
    public static int battleId = 0;
    public static byte activeSlot = 0;
    public static int heroLevel = 0;
    public static long heroExp = 0L;
    public static int goldAmount = 0;
    public static int actionType = 0;
    public static int accountId = 0;
    public static int targetId = -1;
    public static String targetName = "";
    public static int currentPlayerId = -1;
    public static int currentItemId = 0;
    public static int pendingAction = -1;
    public static long coinBalance = -1L;
    public static byte baseFlags = 112;
    public static String errorMessage = "";
    private static Random random = new Random();
    public static final String[] homeCities = new String[]{"暴风城"};
    public static final String[] serverHosts = new String[]{"203.0.113.5"};
    public static String[] friendNames = null;
    public static String[] serverUrls = null;
    public static int clientVersion2 = 21;
    public static int[] cacheIndex = new int[11];
    public static Unit activeBattle = null;
    public static boolean autoMode = false;
    public static boolean encounterDisabled = false;
    public static boolean fetchingChat = false;
    public static boolean autoSend = false;
    public static boolean inCombat = false;
    public static short mapId = -1;
    public static String lastRequestUrl = "";
    public static byte[][] mapData;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte[][] mapTiles = (byte[][]) null;
    public static short focusId = -1;
    public static byte[][] markers = (byte[][]) null;
    public static byte[] lookupTable;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int cursorX2 = 0;
    public static int cursorY = 0;
    public static int scrollStartX = 0;
    public static int scrollStartY = 0;
    public static int dragStartX = 0;
    public static int dragStartY = 0;
    public static Image[] iconImages = null;
    public static Image[] bannerImages = null;
    public static Hashtable imageCache = new Hashtable();
    public static Image[] iconImages2;
    public static Image logoImage = null;
    public static Image cursorImage = null;
    public static Image[] tileImages = null;
    public static int loadedCount = 0;
    static int animFrame = 0;
    public static short screenWidth = 176;
    public static short screenHeight = 144;
    public static short viewWidth = 176;
    public static short viewHeight = 144;
    /**
     * These are derived once at class load from the initial 176x144 size: centerX 88, centerY 72.
     */
    public static short centerX = (short) (screenWidth >> 1);
    public static short centerY = (short) (screenHeight >> 1);
    /**
     * One extra cell covers a partly visible cell: 176/16+1 = 12 columns, 144/16+1 = 10 rows, so
     * halfCols 6 and halfRows 5.
     */
    public static byte cellCols = (byte) ((viewWidth / 16) + 1);
    public static byte cellRows = (byte) ((viewHeight / 16) + 1);
    public static byte halfCols = (byte) (cellCols >> 1);
    public static byte halfRows = (byte) (cellRows >> 1);
    /**
     * offsetTableX and offsetTableY have 20 entries each and are read as pairs at the same index.
     */
    public static final byte[] offsetTableX = new byte[]{1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6};
    public static final byte[] offsetTableY = new byte[]{2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    public static int centerX2;
    public static int centerY2;
    /**
     * Face 0, style 0, size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font labelFont = Font.getFont(0, 0, 8);
    // === Additional static fields ===
    public static final int lineHeight = labelFont.getHeight() + 3;
    // === String tables ===
    public static final String[] mainMenuItems = new String[]{"\u8fd4\u56de", "\u4e2a\u4eba\u8d44\u6599(1)", "\u968f\u8eab\u7269\u54c1(3)", "\u8fdc\u7a0b\u4ed3\u5e93", "\u7279\u6b8a\u7269\u54c1", "\u6446\u644a\u9500\u552e(*3)"};
    public static final String[] menuItemsB = new String[]{"\u8fd4\u56de", "\u804a\u5929(##)", "\u67e5\u770b\u516c\u4f1a\u516c\u544a", "\u9644\u8fd1\u7684\u4eba(*5)", "\u52a0\u5165\u961f\u4f0d(7)", "\u9080\u8bf7\u5165\u961f(9)", "\u79bb\u5f00\u961f\u4f0d(*9)", "\u51b3\u6597(*4)"};
    public static int[] mailCodes = null;
    public static final String[] mailActionItems = new String[]{"\u8fd4\u56de", "\u56de\u590d", "\u4fdd\u62a4/\u89e3\u9664\u4fdd\u62a4", "\u5220\u9664", "\u5220\u9664\u5168\u90e8"};
    /**
     * -99 is the same back code used as row 0 of the mail list.
     */
    public static final int[] battleCommandCodes = new int[]{-99, 9988, 9985, 9987, 9986};

    // === Constructors ===
    GameCanvas(int state, int variant) {
        // The screen size is set before images load so that loadImages sees the 128x128 size. The
        // state is stored last.
        setScreenSize((short) 128, (short) 128);
        needRedraw = true;
        TextMenu.current = null;
        loadImages();
        this.currentState = state;
    }

    // === Methods ===
    public final int handleEvent(int n, int n2, int n3) {
        // While an alert is up and this canvas is on screen, it takes key (2) and paint (4)
        // events. All other event kinds still reach the state handler.
        if (alertScreen != null && MainMidlet.display.getCurrent() == this) {
            switch (n2) {
                case 2:
                    // Key code 65536 is treated as 53, the character code of '5'.
                    if (n3 == 65536) {
                        n3 = 53;
                    }
                    if (n3 == 42) {
                        alertScreen.itemCount = 2;
                    }
                    // A zero from handleKey closes the alert and forces a full redraw.
                    if (alertScreen.handleKey(n3, keyCode) == 0) {
                        alertScreen = null;
                        needRedraw = true;
                    }
                    // The key is consumed here and never reaches the state handler.
                    return 0;
                case 4:
                    alertScreen.paint(screenGraphics);
                    return 0;
                default:
                    break;
            }
        }
        try {
            switch (n) {
                case 1:
                    // States 1 and 26 share handleState1. Key events pass the key code, and all
                    // other events pass a fixed 0 or 1 in its place.
                    if (n2 != 2) {
                        return handleState1(n2, 0);
                    }
                    return handleState1(n2, n3);
                case 2:
                    return 2;
                case 3:
                    return handleState3(n2, n3);
                case 4:
                    return handleState4(n2, n3);
                case 5:
                    return handleState5(n2, n3);
                case 6:
                    return handleState6(n2, n3);
                case 7:
                    return handleState6(n2, n3);
                case 8:
                    return handleState8(n2, n3);
                case 9:
                    return handleState9(n2, n3);
                case 10:
                    return handleState10(n2, n3);
                case 11:
                    return handleState11(n2, n3);
                case 12:
                    return handleState12(n2, n3);
                case 13:
                    return handleState13(n2, n3);
                case 14:
                    return handleState14(n2, n3);
                case 15:
                    return handleInput(n2, n3);
                case 20:
                    return handleState20(n2, n3);
                case 21:
                    return handleState21(n2, n3);
                case 22:
                    return handleState22(n2, n3);
                case 23:
                    return handleState23(n2, n3);
                case 24:
                    return handleState24(n2, n3);
                case 26:
                    if (n2 != 2) {
                        return handleState1(n2, 1);
                    }
                    return handleState1(n2, n3);
                case 28:
                    return handleState28(n2, n3);
                case 29:
                    return handleState29(n2, n3);
                case 30:
                    return handleState30(n2, n3);
                case 32:
                    return handleState32(n2, n3);
                case 33:
                    return handleState33(n2, n3);
                // Unlisted states return 2, the same as state 2.
                default:
                    return 2;
            }
        } catch (Exception ex) {
            if (alertScreen == null) {
                showError("doIt()", ex);
            }
            return 0;
        }
    }

    // Re-reads the player's data while keeping its position and party state.
    private void loadSnapshot(final DataInputStream dataInputStream) throws IOException {
        final byte group = Unit.player.group;
        final byte y = Unit.player.y;
        final int x = Unit.player.x;
        final int team = Unit.player.team;
        final byte sourceType = Unit.player.sourceType;
        final String listname = Unit.player.listname;
        final Vector counterattackSkillsId = Unit.player.counterattackSkillsId;
        final Unit msgType = Unit.player.msgType;
        Unit.readPetData(dataInputStream, true, Unit.player.unitId);
        Unit.readRoleData(dataInputStream);
        Unit.player.group = group;
        Unit.player.y = y;
        Unit.player.x = x;
        Unit.player.team = team;
        Unit.player.sourceType = sourceType;
        Unit.player.msgType = msgType;
        Unit.player.counterattackSkillsId = counterattackSkillsId;
        Unit.player.listname = listname;
    }

    /**
     * A leading 0 byte takes one from the count of item 5702, so findByItemId must find that item.
     * The rest of the stream is one UTF string shown as a hint.
     */
    final void handleServerText(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream.read() == 0) {
                Item2.findByItemId(5702).count--;
            }
            showHint(dataInputStream.readUTF());
        } catch (Throwable thrown) {
            // Checked stream errors leave here unchecked through sneakyThrow, so callers need no
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Reads one page of mail and shows it as a menu; the first and last rows page through the list.
    final void readMailList(final DataInputStream dataInputStream) {
        try {
            final int read = dataInputStream.read();
            cache.clear();
            String[] array2 = null;
            maxMailId = -1;
            boolean first = true;
            lastIndex = -1;
            String[] array;
            // A count of zero or less, including -1 at end of stream, gives a single row coded -99
            // and leaves the detail array null.
            if (read <= 0) {
                array = new String[]{"\u65e0\u90ae\u4ef6"};
                mailCodes = new int[]{-99};
            } else {
                array = new String[read + 3];
                array2 = new String[read + 3];
                mailCodes = new int[read + 3];
                array[0] = "返回";
                array2[0] = new StringBuffer().append("总邮件数:").append(read).toString();
                mailCodes[0] = -99;
                array[1] = "\u4e0a\u4e00\u9875";
                array2[1] = "\u4e0a\u4e00\u9875";
                mailCodes[1] = 9983;
                array[read + 2] = "下一页";
                array2[read + 2] = "下一页";
                mailCodes[read + 2] = 9984;
                for (int i = 0; i < read; ++i) {
                    final int mailId = dataInputStream.readInt();
                    final String sender = dataInputStream.readUTF();
                    final String time = dataInputStream.readUTF();
                    final String content = dataInputStream.readUTF();
                    final byte kind = dataInputStream.readByte();
                    final byte protectedFlag = dataInputStream.readByte();
                    final String detail = new StringBuffer().append("发件人:").append(sender).append("\n").append("时间:").append(time).append("\n").append("内容:").append(content).toString();
                    array[i + 2] = new StringBuffer().append((protectedFlag == 1) ? "[\u4fdd\u62a4]" : "").append(sender).toString();
                    array2[i + 2] = detail;
                    mailCodes[i + 2] = mailId;
                    // lastIndex starts at -1, which is below any real id, so it is seeded from the
                    // first mail before the minimum is tracked. Afterwards lastIndex holds the
                    // smallest id on the page and maxMailId the largest.
                    if (first) {
                        lastIndex = mailId;
                        first = false;
                    }
                    if (maxMailId < mailId) {
                        maxMailId = mailId;
                    }
                    if (lastIndex > mailId) {
                        lastIndex = mailId;
                    }
                    // The cache is keyed by mail id and was cleared above, so it holds only the
                    // current page.
                    cache.put(new Integer(mailId), encodeRecord(mailId, sender, time, content, kind, protectedFlag));
                }
            }
            TextMenu.current = new TextMenu(-1, -1, -1, -1, array, null, -1, -1, -1, -1, array2);
            // Mode 35 marks the mail list as the active menu.
            menuMode = 35;
            setSoftKeys(okCommand, null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    final void requestMailOp(final int n, final int n2, final int n3) {
        new StringBuffer().append(buildPageUrl((byte) 29, accountId)).append("&op=").append(n).toString();
        String url;
        // Only op 3 also sends minMailID; every other op sends just the mail id and session.
        if (n != 3) {
            url = new StringBuffer().append(buildPageUrl((byte) 29, accountId)).append("&op=").append(n).append("&mailID=").append(n2).append("&s=").append(sessionId).toString();
        } else {
            url = new StringBuffer().append(buildPageUrl((byte) 29, accountId)).append("&op=3").append("&mailID=").append(n2).append("&minMailID=").append(n3).append("&s=").append(sessionId).toString();
        }
        network.enqueue(url);
    }

    /**
     * With no finished commands, nothing is sent and only the queued messages are dropped.
     */
    final void flushPendingMail() {
        if (ScriptCommand.finishedCommands.isEmpty()) {
            ScriptCommand.messages.removeAllElements();
            return;
        }
        final String hexEncode = bytesToHex(ScriptCommand.serialize(ScriptCommand.finishedCommands.elements(), false));
        final String s = new StringBuffer().append(buildPageUrl((byte) 20, accountId)).append("&d=").append(hexEncode).toString();
        // Messages are encoded into the URL before they are cleared just below. Clearing them
        // first would send an empty list.
        final String s2 = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(s).append("&e=").append(currentItemId).toString()).append("&pw=").append(password).toString()).append("&in=").append(bytesToHex(ScriptCommand.encodeAll(ScriptCommand.messages))).append("&s=").append(sessionId).toString();
        ScriptCommand.messages.removeAllElements();
        network.enqueue(s2);
        // Finished commands are cleared only after the request is queued, since serialize above
        // read them.
        ScriptCommand.finishedCommands.removeAllElements();
    }

    /**
     * Removes the lcdui commands and stores the two soft keys, which drawSoftKeys paints by hand
     * during the paint event.
     */
    public final void setSoftKeys(final Command leftCommand, final Command rightCommand) {
        clearCommands();
        softKeyLeft = leftCommand;
        softKeyRight = rightCommand;
    }

    public final void showMenu() {
        setSoftKeys(menuCommand, null);
    }

    private void clearCommands() {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        removeCommand(menuCommand);
        removeCommand(backCommand);
        softKeyLeft = null;
        softKeyRight = null;
    }

    final void showMainList() {
        setSoftKeys(okCommand, null);
        TextMenu.current = null;
        TextMenu.lastChosen = -1;
        menuMode = 8;
    }

    final int handleNetworkFlags() {
        int n;
        // A negative result means no command ran and nothing else happens. The bits are tested in
        // a fixed order (0x10, 0x40, 0x2, 0x4), and only the first set bit acts.
        if ((n = ScriptCommand.runNextCommand()) < 0) {
            return 0;
        }
        if ((n & 0x10) != 0x0) {
            boolean hadCommands = true;
            // hadCommands must be read before flushPendingMail, because the flush empties
            // finishedCommands; 15 is returned only when there was something to send.
            if (ScriptCommand.finishedCommands.isEmpty()) {
                hadCommands = false;
            }
            flushPendingMail();
            showMenu();
            menuMode = 0;
            ScriptCommand.commandIndex = -1;
            ScriptCommand.commandList = null;
            TextMenu.current = null;
            return hadCommands ? 15 : 0;
        }
        if ((n & 0x40) != 0x0) {
            flushPendingMail();
            ScriptCommand.commandIndex = -1;
            ScriptCommand.commandList = null;
            showStorageMenu();
            return 0;
        }
        if ((n & 0x2) != 0x0) {
            if (ScriptCommand.readyCommands.size() > 0) {
                network.enqueue(buildRequestUrl(accountId, serverTime));
            }
            flushPendingMail();
            ScriptCommand.commandIndex = -1;
            ScriptCommand.commandList = null;
            Unit.dataLoaded = false;
            return 14;
        }
        if ((n & 0x4) != 0x0) {
            network.enqueue(buildRequestUrl(accountId, serverTime));
            return 15;
        }
        return 0;
    }

    final int handleInput(final int n, int flags) {
        switch (n) {
            case 1:
                encounterStep = 0;
                activeBattle = Unit.player;
                // Role data (page 27) is requested only when not yet loaded and autoSend is off.
                if (!Unit.dataLoaded && !autoSend) {
                    final String pageUrl = buildPageUrl((byte) 27, accountId);
                    final String url = new StringBuffer().append(pageUrl).append("&s=").append(sessionId).toString();
                    network.enqueue(url);
                }
                busyFlag = 0;
                // Mode 1 falls back to mode 2 when the saved script index no longer matches the
                // current map.
                if (flags == 1 && ScriptCommand.savedIndex != mapId) {
                    flags = 2;
                }
                switch (flags) {
                    case 0:
                        showMenu();
                        TextMenu.current = null;
                        menuLabels = null;
                        menuCodes = null;
                        listLabels = null;
                        listCodes = null;
                        targetId = -1;
                        pendingAction = -1;
                        return 0;
                    case 1:
                        // Setting frameCounter to screenHeight skips the opening bars drawn during
                        // paint.
                        frameCounter = screenHeight;
                        setSoftKeys(okCommand, null);
                        TextMenu.current = null;
                        TextMenu.lastChosen = -1;
                        menuMode = 8;
                        return 0;
                    case 2:
                        showMenu();
                        frameCounter = screenHeight;
                        menuMode = 0;
                        ScriptCommand.commandIndex = -1;
                        ScriptCommand.commandList = null;
                        return 0;
                    default:
                        return 0;
                }
            case 2:
                return handleInput(flags);
            case 3:
                clearCommands();
                break;
            case 4:
                paintScene(screenGraphics);
                // Only the bits above the low 8 of cursorPos are passed to the status bar.
                drawStatusBar(screenGraphics, (char) (cursorPos >> 8), network.hasPending());
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                resetClip(screenGraphics);
                if (Unit.level > 0) {
                    drawStripes(screenGraphics, 5408502, 7, lineHeight + 5, 8, 7, frameCounter);
                }
                // While below screenHeight, the counter grows by 16 per frame and two black bars
                // close toward the middle. With centerY 72 and frameCounter 32, the top bar covers
                // rows 0 to 56 and the bottom bar starts at 88; the extra 2 rows cover rounding
                // from the shift.
                if (frameCounter < screenHeight) {
                    frameCounter += 16;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, centerY - (frameCounter >> 1));
                    screenGraphics.fillRect(0, centerY + (frameCounter >> 1), screenWidth, centerY - (frameCounter >> 1) + 2);
                } else {
                    // After the opening finishes, the counter keeps rising by 1 per frame and is
                    // passed to drawStripes.
                    ++frameCounter;
                }
                // While busy, only the loading indicator is drawn; the menu and effects are
                // skipped.
                if (busyFlag != 0) {
                    paintLoading(screenGraphics);
                    break;
                }
                if (TextMenu.current != null) {
                    TextMenu.current.paint(screenGraphics);
                }
                drawEffects(screenGraphics);
                break;
            default:
                break;
        }
        return 0;
    }
}
