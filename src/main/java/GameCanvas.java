/*
 * Runs an online role-playing client as a state machine on one full-screen canvas. A worker thread
 * calls handleEvent with event type 1 when a state is entered, 2 on each tick with the latest key,
 * 3 when the state is left and 4 when painting; a nonzero result names the next state in its low
 * byte and a parameter in the next byte. Requests are query URLs queued on a Downloader, and each
 * reply sits in network.data until a handler parses it into static Unit, ScriptCommand, Item2 and
 * map state. Menus are TextMenu objects in TextMenu.current whose chosen row maps through a
 * parallel code array, and menuMode decides how the code is handled. Login settings and a small
 * reply cache are kept in record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the Canvas that paints and as the Runnable whose loop updates, and both paths
 * read the same static fields. A handler hands work to the next tick or paint by changing
 * menuMode, TextMenu.current, flags or network.data, not by calling the next step directly.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Set by handlers that want a Form or the canvas shown. updateState passes it to
     * display.setCurrent after the tick and then clears it, so each request takes effect once.
     */
    static Displayable currentDisplayable = null;
    /**
     * The state that handleEvent dispatches on. It is -1 until the constructor sets it, and run
     * stops looping once it equals ST_EXIT.
     */
    int currentState = -1;
    /**
     * Key waiting to be handled, written by keyPressed and commandAction. Soft commands write
     * 65536 to 65539 or 9989 here. updateState reads it and resets it to 0, so each press reaches
     * a handler once.
     */
    private static int lastKey = 0;
    /**
     * The key now held down, cleared by keyReleased. It goes to TextMenu.handleKey next to the
     * consumed key, and addMoveCommand compares the two to tell a new press from a held one.
     */
    private static int keyCode = 0;
    /**
     * Start of a two-key chord. When * (42) or # (35) is pressed with no menu open, the key is
     * stored shifted left 8 and the next key is ORed in. For example * then 5 gives 42<<8|53 =
     * 10805, and # then # gives 8995. run drops a chord that is left unfinished for 1.5 seconds.
     */
    private static int cursorPos = 0;
    /**
     * Time the chord prefix was pressed; run compares against it for the 1.5 second timeout.
     */
    private static long keyTime = 0L;
    /**
     * Modal error box built by showError. While it is set and the canvas is on screen, handleEvent
     * sends it the keys and the painting instead of the current state.
     */
    public static TextMenu alertScreen = null;
    /**
     * Tick counter that many states reuse for their own purpose: the opening wipe height in the
     * map view, the spinner frame in paintLoading, and blink phases in battle. Each state sets it
     * on entry, so its meaning depends on the current state.
     */
    private static int frameCounter = 0;
    /**
     * When true, the next paint first clears the screen with drawHeader. It resets itself after
     * one paint.
     */
    private static boolean needRedraw = true;
    /**
     * Time at which the current blink phase ends, used by the version screen and the race chooser.
     */
    private static long blinkDeadline = 0L;
    /**
     * General deadline: the end of the splash, the logout timeout, and the preview rotation in the
     * race chooser.
     */
    private static long elapsedMs = 0L;
    /**
     * Blink phase of the version banner; the server-entry state also sets it from its entry
     * parameter.
     */
    private static boolean blinkOn = false;
    /**
     * Graphics of the paint in progress, captured in paint so handlers called during event 4 can
     * draw.
     */
    private static Graphics screenGraphics;
    /**
     * DirectGraphics wrapper over screenGraphics, needed for the flipped sprite drawing in
     * drawEntityFull.
     */
    private static DirectGraphics directGraphics;
    /**
     * Shared labels by index: 0 for okCommand and confirm rows, 1 for cancelCommand, 3 and 4 for
     * the two genders, 5 and 9 as error-message prefixes, 6 for backCommand and the first row of
     * lists, 7 for menuCommand, and 8 for the chat input field.
     */
    public static String[] labels2 = {"\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u5df2\u7ecf\u767b\u51fa"};
    /**
     * Four race names, indexed by lastAction (0 to 3) and by direction / 2 in showPlayerInfo.
     */
    public static final String[] raceNames = {"\u4eba\u7c7b", "\u4ea1\u7075", "\u7cbe\u7075", "\u725b\u5934"};
    /**
     * Profile labels; showPlayerInfo picks entry 4 or 5 from bit 1 of a unit's direction value.
     */
    public static final String[] infoLabels = {"\u540d\u79f0\uff1a", "\u6d3e\u522b\uff1a", "\u79cd\u65cf\uff1a", "\u6027\u522b\uff1a", "\u8054\u76df", "\u90e8\u843d"};

    /**
     * Counter in the race chooser: reset to screenHeight - 12 on entry or a race change, and
     * lowered by one each blink while no confirmation is shown.
     */
    private int cursorPos2;
    /**
     * True while the race chooser shows its confirmation box. A second select then registers, and
     * cancel only hides the box.
     */
    private boolean confirmShown;
    /**
     * Each of these commands becomes a synthetic key in commandAction: ok gives 65536, cancel
     * 65537, menu 65538, back 65539 and send 9989.
     */
    private static final Command okCommand = new Command(labels2[0], 4, 1);
    private static final Command cancelCommand = new Command(labels2[1], 3, 1);
    private static Command menuCommand = new Command(labels2[7], 4, 1);
    private static Command backCommand = new Command(labels2[6], 3, 1);
    private static final Command cmdSend = new Command("发送", 4, 1);
    /**
     * Commands bound to the left and right soft keys. translateKey runs commandAction on them for
     * raw keys -6 and -7, and drawSoftKeys draws their labels.
     */
    private static Command softKeyLeft = null;
    private static Command softKeyRight = null;
    /**
     * Labels and codes of the nearby-player list (menuMode 3). Row i has code menuCodes[i], which
     * is a unit id for player rows.
     */
    private static String[] menuLabels = null;
    private static int[] menuCodes = null;
    /**
     * Labels and codes of item lists built by showBagMenu and showItemMenu. A code is a key or
     * item id plus 1000, or a negative value for control rows.
     */
    private static String[] listLabels = null;
    private static int[] listCodes = null;
    /**
     * Action rows for the chosen item, picked by item type in showItemActionMenu and read in
     * menuMode 7.
     */
    private static String[] itemActionLabels = null;
    private static int[] itemCodes = null;
    /**
     * Chooses how handleInput(int) reads a menu result: 1 the main menu, 3 and 4 player lists, 12
     * selling, 14 and 15 buying, 35 and 36 mail, and so on. It is 0 when no menu is open.
     */
    static int menuMode = 0;
    /**
     * Form in use by the current state or sub-dialog, such as sale, login or about. Its commands
     * go back to this canvas through commandAction.
     */
    static Form dialogForm = null;
    /**
     * Chat room form, built on first use by showChatRoom and then kept; appendChatLine refreshes
     * it only while it is on screen.
     */
    static Form infoForm = null;
    static StringItem infoItem = null;
    /**
     * Recent chat and notice lines, newest first, at most five, each ending in a newline.
     */
    static Vector messages = new Vector();
    static TextField inputField = null;
    static String inputText = "";
    /**
     * Outgoing chat text with lines joined by newlines; takeChatParam drains it into the next
     * request as the msg parameter.
     */
    static StringBuffer logBuffer = new StringBuffer();

    /**
     * Gender 0 or 1 and race 0 to 3 chosen at sign-up. The icon code gender + (lastAction << 1)
     * runs from 0 to 7; for example gender 1 with race 3 gives 7.
     */
    static int gender = 0;
    static int lastAction = 0;
    /**
     * Request queue. enqueue adds a URL, hasPending reports work in flight, and a reply stays in
     * data until a consumer sets it back to null.
     */
    Downloader network = new Downloader();
    /**
     * Latest server timestamp from a reply, echoed back as the t parameter.
     */
    public static int serverTime = -1;
    /**
     * Battle round number sent as round in buildUrl. handlePhase treats 0 or less as the first
     * round, and readBattleUpdate rejects negative values.
     */
    public static byte flagByte = -1;
    /**
     * Commands that sendStatusUpdate(false) serializes and then clears.
     */
    public static Vector pendingActions = new Vector();
    /**
     * Earliest time of the next automatic poll. Setting it to 0 makes the next idle tick send at
     * once.
     */
    public static long lastActionTime = 0L;
    /**
     * Mail records keyed by mail id, each in the byte layout of encodeRecord. The mail action menu
     * reads the sender and the protected flag from here.
     */
    public static Hashtable cache = new Hashtable();
    /**
     * Largest and smallest mail id on the shown page (lastIndex holds the smallest), sent back to
     * page forward and back.
     */
    public static int maxMailId = -1;
    public static int lastIndex = -1;
    /**
     * Deferred next state. Handlers store a state here, and handleInput(int) returns it only once
     * the network queue is idle, so the reply it waits for has arrived.
     */
    int flags = 0;
    /**
     * Mail id picked in the list, used by the action menu; -1 when none is picked.
     */
    public static int selectedItem = -1;
    /**
     * Extra encounter rolls for the next rollEncounter; that method and map entry set it to 0.
     */
    int encounterStep = 0;
    /**
     * Names, descriptions and action codes of the special-item list from readSpecialItems, all
     * indexed by menu row.
     */
    public static String[] dataNames = null;
    public static String[] itemDescs = null;
    public static int[] itemActions = null;
    /**
     * Action code of the special item chosen in menuMode 38, used in the discard command of
     * menuMode 39.
     */
    public static int menuSelection = -1;
    /**
     * Rows of the count menu from showCountMenu; each code is a count plus 1000.
     */
    private static String[] altLabels;
    private static int[] altCodes;
    /**
     * Quantities of the buy menu rows: row 0 is -99 and the rest are the counts to buy.
     */
    private static int[] altFlags;
    /**
     * Slot of the item being stored or withdrawn, used in the command built when a count is
     * chosen.
     */
    private static byte altKind;
    /**
     * Rows of the storage list; the code of row i is i, so it indexes dataBuffer and itemLevels
     * directly.
     */
    private static String[] extraLabels;
    private static int[] extraCodes;
    /**
     * Slot byte for each storage row from readStorage.
     */
    byte[] dataBuffer;
    /**
     * Stored count for each storage row; the value 1 skips the count menu.
     */
    int[] itemLevels;
    /**
     * Storage space used and capacity, shown in the first row's text by showStorageMenu.
     */
    public static short bagUsed = -1;
    public static short bagCapacity = -1;
    /**
     * Item ids for the rows of the battle skill menu; row 0 is -99.
     */
    int[] skillIds = null;
    /**
     * Codes of the chat-channel menu rows. Row 0 confirms with 65536, and row r from 1 up gives
     * 10800 + r - 1, which menuMode 16 turns into the bit 256 << (r - 1).
     */
    public static int[] keyCodeMap = new int[]{65536, 10800, 10801, 10802, 10803, 10804, 10805, 10806, 10807};
    /**
     * Battle cursor slot, 0 to 19, moved by moveCursor and drawn by drawSlotSelection.
     */
    public static byte keyMapMode = 0;
    int cellSize = 26;
    /**
     * Step reached through the referral pages; it indexes ValidationData.data for the link to
     * follow.
     */
    int menuCursor = 0;
    /**
     * Number of dead-end links met in the referral walk; the third one ends the walk.
     */
    int failCount = 0;
    /**
     * Spinner frames, cycled through by frameCounter.
     */
    private static final String[] loadingFrames = new String[]{"/", "|", "\\"};
    private static final int loadingFrameCount = loadingFrames.length;
    int cursorX;
    int colCount;
    /**
     * Mail form and its two fields, built once by showMailForm: nameField holds the recipient and
     * passwordField the content.
     */
    public Form form = null;
    public TextField nameField = null;
    public TextField passwordField = null;
    /**
     * Text table loaded from the resource "/l" by handleMainMenu; forms, errors and menus index it
     * by number.
     */
    public static String[] labels = null;
    public static String playerName = "";
    public static String roleName = "";
    public static String password = "";
    /**
     * Phone number and its confirmation from the sign-up form, sent as msisdn when registering.
     */
    public static String phone = "1";
    public static String phoneConfirm = "1";
    /**
     * Saved with the settings. When false, saveSettings stores an empty password.
     */
    public static boolean hasAccount = true;
    public static boolean useProxy = false;
    /**
     * Index into homeCities and serverHosts for login hosts; serverIndex indexes serverUrls for
     * game requests.
     */
    public static byte regionIndex = 0;
    public static byte serverIndex = 0;
    public static boolean autoLogin = false;
    public static boolean chatLoaded = false;
    /**
     * Session token from the server-entry reply, added as s to game requests; logout goes to state
     * 12 only when it is nonzero.
     */
    public static int sessionId = 0;
    /**
     * Id of the current battle. -1 asks sendBattleRequest to start a battle at the player's tile.
     */
    public static int battleId = 0;
    /**
     * Battle outcome from the server. -1 means the battle goes on; 0, 1 or 2, and 3 pick the
     * result text in handleBattleResult.
     */
    public static byte activeSlot = 0;
    /**
     * Milliseconds left to plan the round, and the time it was last lowered; handlePhase takes the
     * elapsed time off every 200 ms.
     */
    public static int turnTimeLeft = 0;
    public static long turnClock = 0L;
    /**
     * Amount from the recharge and activation replies; handleRechargeRequest treats negative
     * values as errors.
     */
    public static int goldAmount = 0;
    /**
     * Recharge flow kind sent as aID: 5 for a recharge, 1 for an activation, chosen on the success
     * path of handleCoinResult.
     */
    public static int actionType = 0;
    /**
     * Player id from login, sent as p in almost every request; the cache is also bound to it.
     */
    public static int accountId = 0;
    /**
     * Chosen target: a unit id, an item key, or the channel bit mask while the channel menu is
     * open.
     */
    public static int targetId = -1;
    public static String targetName = "";
    /**
     * Id of the player whose stall is open; equal to accountId when viewing one's own stall.
     */
    public static int currentPlayerId = -1;
    /**
     * Id of the script being run, sent as e. A value of 0 or more lets readResponse cache the
     * script reply, and it is reset to -1 after item actions.
     */
    public static int currentItemId = 0;
    /**
     * Team action waiting for a target from the player list: 7 join, 32 invite, 11 PK and 33 part.
     */
    public static int pendingAction = -1;
    /**
     * Coin balance read from the last referral page, shown and sent in handleCoinResult.
     */
    public static long coinBalance = -1L;
    /**
     * Starting value of buildFlags; 112 is 0x70, bits 4 to 6.
     */
    public static byte baseFlags = 112;
    /**
     * Message left by tryUseItem; updateState shows it once after the tick and clears it.
     */
    public static String errorMessage = "";
    private static Random random = new Random();
    public static final String[] homeCities = new String[]{"暴风城"};
    public static final String[] serverHosts = new String[]{"203.0.113.5"};
    public static String[] friendNames = null;
    /**
     * Game server base URLs and their display labels, filled by readServerReply from the login
     * reply.
     */
    public static String[] serverUrls = null;
    /**
     * Client version sent as ver when logging in.
     */
    public static int clientVersion = 21;
    /**
     * Index of the reply cache. [0] is nonzero once loaded, [1] is the account it belongs to, and
     * [2] to [10] hold the key kept in each cache record id.
     */
    public static int[] cacheIndex = new int[11];
    /**
     * Unit the world view centers on; set to Unit.scratch when the map view opens.
     */
    public static Unit activeBattle = null;
    /**
     * Toggled by the ** chord (10794). When on, names, soft-key labels and the status bar are
     * drawn.
     */
    public static boolean autoMode = false;
    /**
     * Status switches shown as short tags in the status bar. encounterDisabled also stops random
     * battles, fetchingChat lets every move pass, and autoSend stops automatic polling.
     */
    public static boolean encounterDisabled = false;
    public static boolean fetchingChat = false;
    public static boolean autoSend = false;
    public static boolean inCombat = false;
    /**
     * Id of the world map in mapData; readMap may change it, and loadState clears imageCache when
     * it does.
     */
    public static short mapId = -1;
    /**
     * Name of the world map read by readMap; the status bar shows it before the player's position.
     */
    public static String lastRequestUrl = "";
    /**
     * World map cells as [y][x]. The low 7 bits index tileImages and lookupTable, and bit 7 marks
     * a two-frame animated tile.
     */
    public static byte[][] mapData;
    public static byte mapWidth;
    public static byte mapHeight;
    /**
     * Battle map layer drawn by drawMap; focusId is the map it came from.
     */
    public static byte[][] mapTiles = null;
    public static short focusId = -1;
    /**
     * Trigger records of 6 bytes each: [0] row, [1] column, [2] kind, then arguments. Kind 2 is
     * drawn as a marker, and a whole byte equal to 3 blocks movement.
     */
    public static byte[][] markers = null;
    /**
     * One byte per tile index. rollEncounter reads it as a percent chance, and canMove reads a
     * negative value as a mask of blocked directions.
     */
    public static byte[] lookupTable;
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * Pixel origin of the first visible cell, from setViewport.
     */
    public static int cursorX2 = 0;
    public static int cursorY = 0;
    /**
     * Visible cell range from setViewport: scrollStartX and scrollStartY are the first and last
     * column, dragStartX and dragStartY the first and last row.
     */
    public static int scrollStartX = 0;
    public static int scrollStartY = 0;
    public static int dragStartX = 0;
    public static int dragStartY = 0;
    /**
     * iconImages holds 16x16 frames cut from the resource sheet, smallIcons the 12x12 body icons;
     * bannerImages is read only when it is not null.
     */
    public static Image[] iconImages = null;
    public static Image[] bannerImages = null;
    /**
     * Unit sprite sheets keyed by layer id. Requests list the keys as m, readBattleUpdate adds
     * sheets, and trimCache removes them.
     */
    public static Hashtable imageCache = new Hashtable();
    public static Image[] smallIcons;
    public static Image logoImage = null;
    public static Image cursorImage = null;
    /**
     * Map tiles cut from the sheets in replies; loadedCount is how many came from the base sheet,
     * with appended tiles after them.
     */
    public static Image[] tileImages = null;
    public static int loadedCount = 0;
    /**
     * Frame counter of tile and marker animation: paintScene runs it 0 to 5 and drawMap flips it
     * between 0 and 1.
     */
    static int animFrame = 0;
    /**
     * Screen geometry. The constructor calls setScreenSize(128, 128), which replaces these
     * starting values.
     */
    public static short screenWidth = 176;
    public static short screenHeight = 144;
    public static short viewWidth = 176;
    public static short viewHeight = 144;
    public static short centerX = (short) (screenWidth >> 1);
    public static short centerY = (short) (screenHeight >> 1);
    public static byte cellCols = (byte) ((viewWidth / 16) + 1);
    public static byte cellRows = (byte) ((viewHeight / 16) + 1);
    public static byte halfCols = (byte) (cellCols >> 1);
    public static byte halfRows = (byte) (cellRows >> 1);
    /**
     * Battle slot positions in 16-pixel cells. Slots 0 to 9 use columns 1 and 2, slots 10 to 19
     * columns 5 and 6, and rows 2 to 6 step once every two slots, so even slots sit on the left of
     * their pair.
     */
    public static final byte[] offsetTableX = new byte[]{1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 5, 6, 5, 6, 5, 6, 5, 6, 5, 6};
    public static final byte[] offsetTableY = new byte[]{2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
    /**
     * Offsets that center the 128x128 battle field on the screen; 0 at the default size.
     */
    public static int battleX;
    public static int battleY;
    public static final Font labelFont = Font.getFont(0, 0, 8);
    /**
     * Row height for all menus: the small font's height plus 3 pixels.
     */
    public static final int lineHeight = labelFont.getHeight() + 3;
    /**
     * Options and extras menus for menuMode 17 and 18; the parenthesised part of each row is its
     * chord.
     */
    public static final String[] mainMenuItems = new String[]{"\u8fd4\u56de", "\u4e2a\u4eba\u8d44\u6599(1)", "\u968f\u8eab\u7269\u54c1(3)", "\u8fdc\u7a0b\u4ed3\u5e93", "\u7279\u6b8a\u7269\u54c1", "\u6446\u644a\u9500\u552e(*3)"};
    public static final String[] menuItemsB = new String[]{"\u8fd4\u56de", "\u804a\u5929(##)", "\u67e5\u770b\u516c\u4f1a\u516c\u544a", "\u9644\u8fd1\u7684\u4eba(*5)", "\u52a0\u5165\u961f\u4f0d(7)", "\u9080\u8bf7\u5165\u961f(9)", "\u79bb\u5f00\u961f\u4f0d(*9)", "\u51b3\u6597(*4)"};
    /**
     * Codes for the mail list rows: -99 back, 9983 previous page, 9984 next page, and mail ids in
     * between.
     */
    public static int[] mailCodes = null;
    /**
     * Rows of the mail action menu and their codes. 9988 replies, 9985 toggles protection, 9987
     * deletes one and 9986 deletes all.
     */
    public static final String[] mailActionItems = new String[]{"\u8fd4\u56de", "\u56de\u590d", "\u4fdd\u62a4/\u89e3\u9664\u4fdd\u62a4", "\u5220\u9664", "\u5220\u9664\u5168\u90e8"};
    public static final int[] mailActionCodes = new int[]{-99, 9988, 9985, 9987, 9986};
    static int sharedState;
    /**
     * State entered after the splash; handleSplash sets it from its parameter.
     */
    int nextState = 26;
    private static final int ST_EXIT = 2; // 退出

    /**
     * Always lays out for a 128x128 screen, whatever the device size, before loading images;
     * TextMenu.current is cleared so no menu from an earlier run is drawn.
     */
    GameCanvas(int state, int variant) {
        setScreenSize((short) 128, (short) 128);
        needRedraw = true;
        TextMenu.current = null;
        loadImages();
        this.currentState = state;
    }

    /**
     * Sends one event to the handler of state. Types are 1 enter, 2 tick with a key, 3 leave and 4
     * paint, and the result is the next state or 0. An error box, while shown, takes the tick and
     * paint events first.
     */
    public final int handleEvent(int state, int eventType, int param) {
        if (alertScreen != null && MainMidlet.display.getCurrent() == this) {
            switch (eventType) {
                case 2:
                    // The ok soft key (65536) becomes 53, the select key the menu understands.
                    if (param == 65536) {
                        param = 53;
                    }
                    // Pressing * raises the row count from the 1 set by showError to 2, so the
                    // second row with the diagnostic text can be reached.
                    if (param == 42) {
                        alertScreen.itemCount = 2;
                    }
                    if (alertScreen.handleKey(param, keyCode) == 0) {
                        alertScreen = null;
                        needRedraw = true;
                    }
                    return 0;
                case 4:
                    alertScreen.paint(screenGraphics);
                    return 0;
                default:
                    break;
            }
        }
        // Any exception from a handler is shown as an error box, unless one is already up, and 0
        // is returned so the state stays the same.
        try {
            switch (state) {
                case 1:
                    // States 1 and 26 share handleSplash. Key events pass the key code, and all
                    // other events pass a fixed 0 or 1 in its place.
                    if (eventType != 2) {
                        return handleSplash(eventType, 0);
                    }
                    return handleSplash(eventType, param);
                // State 2 is ST_EXIT; returning the current state makes updateState change nothing
                // while run stops its loop.
                case 2:
                    return 2;
                case 3:
                    return handleVersionScreen(eventType, param);
                case 4:
                    return handleAboutForm(eventType, param);
                case 5:
                    return handleMainMenu(eventType, param);
                case 6:
                    return handleAccountForm(eventType, param);
                case 7:
                    return handleAccountForm(eventType, param);
                case 8:
                    return handleServerChoice(eventType, param);
                case 9:
                    return handleRaceChooser(eventType, param);
                case 10:
                    return handleLoginResult(eventType, param);
                case 11:
                    return handleRegisterResult(eventType, param);
                case 12:
                    return handleLogout(eventType, param);
                case 13:
                    return handleEnterServer(eventType, param);
                case 14:
                    return handleMapLoad(eventType, param);
                case 15:
                    return handleInput(eventType, param);
                case 20:
                    return handleBattleStart(eventType, param);
                case 21:
                    return handlePhase(eventType, param);
                case 22:
                    return handleSubmit(eventType, param);
                case 23:
                    return handleTurn(eventType, param);
                case 24:
                    return handleBattleResult(eventType, param);
                case 26:
                    if (eventType != 2) {
                        return handleSplash(eventType, 1);
                    }
                    return handleSplash(eventType, param);
                case 28:
                    return handleCoinResult(eventType, param);
                case 29:
                    return handleVoucher(eventType, param);
                case 30:
                    return handleReferPages(eventType, param);
                case 32:
                    return handleUsernameForm(eventType, param);
                case 33:
                    return handleRechargeRequest(eventType, param);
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
        final byte gridX = Unit.scratch.gridX;
        final byte gridY = Unit.scratch.gridY;
        final int pixelX = Unit.scratch.pixelX;
        final int pixelY = Unit.scratch.pixelY;
        final byte camp = Unit.scratch.camp;
        final String icon = Unit.scratch.icon;
        final Vector followers = Unit.scratch.followers;
        final Unit leader = Unit.scratch.leader;
        // readUnit and loadGameState may overwrite these fields, so the position, facing, icon and
        // party links are saved first and written back afterwards.
        Unit.readUnit(dataInputStream, true, Unit.scratch.unitId);
        Unit.loadGameState(dataInputStream);
        Unit.scratch.gridX = gridX;
        Unit.scratch.gridY = gridY;
        Unit.scratch.pixelX = pixelX;
        Unit.scratch.pixelY = pixelY;
        Unit.scratch.camp = camp;
        Unit.scratch.leader = leader;
        Unit.scratch.followers = followers;
        Unit.scratch.icon = icon;
    }

    /**
     * Reads a reply made of a flag byte and a text. A flag of 0 removes one of item 5702 from the
     * local count, the same item submitGift checks before sending mail, and then the text is
     * logged.
     */
    final void handleServerText(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream.read() == 0) {
                Item2.findByItemId(5702).count--;
            }
            showHint(dataInputStream.readUTF());
        } catch (Throwable thrown) {
            // Checked stream errors leave here unchecked through rethrow, so callers need no
            // throws clause.
            throw rethrow(thrown);
        }
    }

    // Reads one page of mail and shows it as a menu; the first and last rows page through the list.
    final void readMailList(final DataInputStream dataInputStream) {
        try {
            // read() gives -1 at the end of the stream, so a missing count is treated like zero
            // mails.
            final int read = dataInputStream.read();
            cache.clear();
            String[] array2 = null;
            maxMailId = -1;
            boolean first = true;
            lastIndex = -1;
            String[] array;
            if (read <= 0) {
                array = new String[]{"\u65e0\u90ae\u4ef6"};
                mailCodes = new int[]{-99};
            } else {
                // For n mails the rows are: 0 back (-99), 1 previous page (9983), 2 to n+1 the
                // mails, and n+2 next page (9984). For example three mails give six rows, with
                // next page at index 5.
                array = new String[read + 3];
                array2 = new String[read + 3];
                mailCodes = new int[read + 3];
                array[0] = "返回";
                array2[0] = "总邮件数:" + read;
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
                    final String detail = "发件人:" + sender + "\n时间:" + time + "\n内容:" + content;
                    array[i + 2] = ((protectedFlag == 1) ? "[\u4fdd\u62a4]" : "") + sender;
                    array2[i + 2] = detail;
                    mailCodes[i + 2] = mailId;
                    // The first mail sets lastIndex, and later mails only lower it, so lastIndex
                    // ends as the smallest id and maxMailId as the largest.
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
                    // Keeps the full record so the action menu can read the sender and the
                    // protected flag without another request.
                    cache.put(new Integer(mailId), encodeRecord(mailId, sender, time, content, kind, protectedFlag));
                }
            }
            // array2 gives each row its detail text, which carries sender, time and content for
            // mail rows.
            TextMenu.current = new TextMenu(-1, -1, -1, -1, array, null, -1, -1, -1, -1, array2);
            menuMode = 35;
            setSoftKeys(okCommand, null);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sends a mail request of type 29. op is 1 delete, 2 toggle protection, 4 next page from
     * mailId, 5 previous page, and 3 delete a range, which also sends minMailId as the lower
     * bound.
     */
    final void requestMailOp(final int op, final int mailId, final int minMailId) {
        String url;
        if (op != 3) {
            url = buildPlayerUrl((byte) 29, accountId) + "&op=" + op + "&mailID=" + mailId + "&s=" + sessionId;
        } else {
            url = buildPlayerUrl((byte) 29, accountId) + "&op=3&mailID=" + mailId + "&minMailID=" + minMailId + "&s=" + sessionId;
        }
        network.enqueue(url);
    }

    /**
     * Sends the finished script commands (type 20, serialized as d) together with the queued
     * script messages (hex as in) and the current script id. With no finished commands it only
     * drops the messages. Each list is emptied once its content is in the request.
     */
    final void flushPendingMail() {
        if (ScriptCommand.finishedCommands.isEmpty()) {
            ScriptCommand.messages.removeAllElements();
            return;
        }
        final String hexEncode = bytesToHex(ScriptCommand.serialize(ScriptCommand.finishedCommands.elements(), false));
        final String url = buildPlayerUrl((byte) 20, accountId) + "&d=" + hexEncode;
        final String request = url + "&e=" + currentItemId + "&pw=" + password + "&in=" + bytesToHex(ScriptCommand.encodeAll(ScriptCommand.messages)) + "&s=" + sessionId;
        ScriptCommand.messages.removeAllElements();
        network.enqueue(request);
        ScriptCommand.finishedCommands.removeAllElements();
    }

    /**
     * Drops every command and then records the pair. Only the soft keys then act, through
     * translateKey for -6 and -7.
     */
    public final void setSoftKeys(final Command leftCommand, final Command rightCommand) {
        clearCommands();
        softKeyLeft = leftCommand;
        softKeyRight = rightCommand;
    }

    public final void showMenu() {
        setSoftKeys(menuCommand, null);
    }

    /**
     * Removes all four commands that may have been added to the canvas, and forgets both soft-key
     * bindings.
     */
    private void clearCommands() {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        removeCommand(menuCommand);
        removeCommand(backCommand);
        softKeyLeft = null;
        softKeyRight = null;
    }

    /**
     * Enters menuMode 8, where handleInput(int) passes keys to the running script's menus.
     */
    final void showMainList() {
        setSoftKeys(okCommand, null);
        TextMenu.current = null;
        TextMenu.lastChosen = -1;
        menuMode = 8;
    }

    /**
     * Runs one script command and acts on the bits it returns. 0x10 ends the script and returns 15
     * only if finished commands were flushed. 0x40 opens storage, 0x2 reloads the map through
     * state 14, and 0x4 polls the server. The result lands in this.flags, and updateState ignores
     * a result equal to the current state, so 15 returned inside state 15 only waits for the queue
     * to drain.
     */
    final int handleNetworkFlags() {
        int n;
        if ((n = ScriptCommand.runNextCommand()) < 0) {
            return 0;
        }
        if ((n & 0x10) != 0x0) {
            boolean hadCommands = true;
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

    /**
     * Map-view state 15. On entry the parameter chooses: 0 plain map with the menu key, 1 resume
     * the loaded script in menuMode 8, 2 drop the script. Event 2 goes to handleInput(int) and
     * event 4 paints the map with overlays.
     */
    final int handleInput(final int n, int flags) {
        switch (n) {
            case 1:
                encounterStep = 0;
                activeBattle = Unit.scratch;
                // Asks once for the player's data (type 27) unless it is loaded or automatic
                // sending is off.
                if (!Unit.dataLoaded && !autoSend) {
                    final String pageUrl = buildPlayerUrl((byte) 27, accountId);
                    final String url = pageUrl + "&s=" + sessionId;
                    network.enqueue(url);
                }
                this.flags = 0;
                // A script loaded on another map cannot resume here, so parameter 1 becomes 2 and
                // the script is dropped.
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
                        // Starting at screenHeight skips the opening wipe, since the wipe only
                        // runs while frameCounter is smaller.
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
                drawStatusBar(screenGraphics, (char) (cursorPos >> 8), network.hasPending());
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                resetClip(screenGraphics);
                if (Unit.unreadMail > 0) {
                    // Animated stripes near the top left flag unread mail.
                    drawStripes(screenGraphics, 5408502, 7, lineHeight + 5, 8, 7, frameCounter);
                }
                // Opening wipe: two black bars close from the center outward, 16 pixels per frame.
                // With centerY 64, the frame where frameCounter becomes 32 covers rows 0 to 47 and
                // 80 to 129.
                if (frameCounter < screenHeight) {
                    frameCounter += 16;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, centerY - (frameCounter >> 1));
                    screenGraphics.fillRect(0, centerY + (frameCounter >> 1), screenWidth, centerY - (frameCounter >> 1) + 2);
                } else {
                    ++frameCounter;
                }
                // While a deferred state waits on the network only the spinner is drawn, not the
                // menu or shapes.
                if (this.flags != 0) {
                    paintLoading(screenGraphics);
                    break;
                }
                if (TextMenu.current != null) {
                    TextMenu.current.paint(screenGraphics);
                }
                drawShapes(screenGraphics);
                break;
            default:
                break;
        }
        return 0;
    }


   /**
    * One tick of the map view. A server reply is applied first, a deferred state is released once
    * the queue is idle, an open menu interprets the key by menuMode, and with no menu the key
    * becomes movement or a command before scripts and queues advance. Any nonzero menu result
    * closes the menu.
    */
   final int handleInput(int key) {
      int response;
      // A reply may itself change state, for example a logout code or a battle start, so it is
      // handled before any key.
      if((response = this.processResponse()) != 0) {
         return response;
      }

      // frameCounter advances once per painted frame, so empty queue entries are cleared about
      // every hundred frames.
      if(frameCounter % 100 == 0) {
         ScriptCommand.cleanupEmpty();
      }

      // a pending result is handed out once the network queue is idle
      if(this.flags != 0) {
         if(!this.network.hasPending()) {
            int pending = this.flags;
            this.flags = 0;
            return pending;
         }

         // Wait 200 ms rather than spin while the deferred reply is outstanding.
         sleepMillis(200L);
         return 0;
      }

      switch(menuMode) {
      case 1: {
         // Codes follow the rows of the menu built for 65538 below. 65537 at the end logs out
         // through the cancel handling.
         int[] codes = new int[]{-99, 9991, 9990, 9999, 9998, 10794, 10808, 10802, 65537};
         key = keyToIndex(key, TextMenu.current, codes);
         break;
      }
      case 3:
         // A picked player code is a unit id. With a team action pending it runs at once on that
         // player; otherwise a per-player action menu opens in menuMode 4.
         if((key = keyToIndex(key, TextMenu.current, menuCodes)) > 0) {
            targetId = key;
            targetName = menuLabels[TextMenu.current.selectedIndex];
            if(pendingAction > 0) {
               this.handleTeamAction(pendingAction, targetId);
               pendingAction = 0;
               targetId = 0;
               key = -99;
               break;
            }

            menuMode = 4;
            String[] items = new String[]{"\u8fd4\u56de", "\u4eba\u7269\u8d44\u6599(1)", "\u52a0\u5165\u961f\u4f0d(7)", "\u9080\u8bf7\u5165\u961f(9)", "\u79bb\u5f00\u961f\u4f0d(*9)", "\u51b3\u6597(*4)", "\u79c1\u804a", "\u67e5\u770b\u644a\u4f4d", "\u52a0\u4e3a\u597d\u53cb"};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null);
            return 0;
         }
         break;
      case 4: {
         // Codes for the per-player rows. handleSpecialAction runs the known ones and returns any
         // other code unchanged.
         int[] codes = new int[]{-99, 49, 55, 57, 10809, 10804, 10806, 53, 90};
         if((key = keyToIndex(key, TextMenu.current, codes)) != 0) {
            key = this.handleSpecialAction(key, targetId);
         }
         break;
      }
      case 5: {
         int[] codes = new int[]{-99, 10808};
         key = keyToIndex(key, TextMenu.current, codes);
         break;
      }
      case 6:
         // Row codes are keys plus 1000. The menu is cleared before showItemActionMenu, which
         // refuses to open while another menu is up.
         if((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
            targetId = key - 1000;
            key = -999;
            targetName = listLabels[TextMenu.current.selectedIndex];
            TextMenu.current = null;
            if(showItemActionMenu((Item2)Item2.itemsById.get(new Integer(targetId)), targetId)) {
               menuMode = 7;
               return 0;
            }

            menuMode = 0;
            TextMenu.current = null;
         }
         break;
      case 7:
         if((key = keyToIndex(key, TextMenu.current, itemCodes)) > 0) {
            // The target key is also the slot, cast to byte; the commands it produces are sent
            // right away by flushPendingMail.
            tryUseItem(key, (Item2)Item2.itemsById.get(new Integer(targetId)), (byte)targetId);
            currentItemId = -1;
            flushPendingMail();
            key = -999;
         }
         break;
      case 8:
         if(TextMenu.current != null) {
            TextMenu.current.handleKey(key, keyCode);
         }

         // The script menu keeps the key to itself. Key 0 stops the generic close below from
         // removing the script's menu, and the map menu returns only once the script is gone.
         key = 0;
         if(ScriptCommand.commandIndex >= 0 && ScriptCommand.commandList != null) {
            break;
         }

         menuMode = 0;
         this.showMenu();
         break;
      case 12:
         // While the sale form is open, the ok and back keys go to handleInputSubmit instead of
         // the list.
         if(dialogForm != null) {
            if(key > 0) {
               this.handleInputSubmit(key);
               return 0;
            }
            break;
         }

         if((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
            // Row 0 of the selling list carries 65536 and publishes the stall. It sets stall bit
            // 0x80 and sends a "# " chat line with the ad text, which readChatLines on other
            // clients turns into that unit's icon.
            if(key == 65536) {
               key = -99;
               String encoded;
               if((encoded = Item2.encodeItems(Item2.itemsById)) != null && encoded.length() != 0) {
                  sendShopData(encoded);
                  Unit.scratch.flags |= 0x80;
                  String line = "# " + Unit.scratch.icon;
                  if(logBuffer.length() > 0) {
                     logBuffer.append('\n');
                  }

                  logBuffer.append(line);
               }
               break;
            }

            targetId = key - 1000;
            Item2 item;
            // Items of type 3 are not sold; their rows already carry code 0 from showBagMenu.
            if(Item2.getTypeForId((item = Item2.getById(targetId)).itemId) == 3) {
               return 0;
            }

            dialogForm = createSaleForm(item.name, item.count, item.value, item.stock, Unit.scratch.icon);
            dialogForm.addCommand(okCommand);
            dialogForm.addCommand(backCommand);
            dialogForm.setCommandListener(this);
            currentDisplayable = dialogForm;
            return 0;
         }
         break;
      case 13: {
         int[] codes = new int[]{-99, 53, 10803, 10805, 49, 8995, 10794, 10808, 65537};
         key = keyToIndex(key, TextMenu.current, codes);
         break;
      }
      case 14:
         if((key = keyToIndex(key, TextMenu.current, listCodes)) != 0) {
            // A positive code in another player's stall is an item to buy; back, or a row of one's
            // own stall, clears the loaded stall items.
            if(key >= 0 && currentPlayerId != accountId) {
               targetId = key - 1000;
               key = -99;
               Item2 item;
               if((item = (Item2)Item2.itemsByKey.get(new Integer(targetId))) != null) {
                  // Purchases are at least 30 seconds apart, timed from Unit.timeStamp.
                  if(System.currentTimeMillis() - Unit.timeStamp < 30000L) {
                     showNotice("\u8bf7\u7a0d\u5019");
                     break;
                  }

                  targetName = item.name;
                  showBuyMenu("\u786e\u8ba4\u4e70\u5165\u591a\u5c11?\n" + item.name + " \u4ef7\u503c:" + item.value, item.count);
                  return 0;
               }
               break;
            }

            key = -99;
            Item2.itemsByKey.clear();
         }
         break;
      case 15:
         // A negative result (back) returns to the stall list; otherwise the code is the quantity
         // to buy.
         if((key = keyToIndex(key, TextMenu.current, altFlags)) != 0) {
            if(key < 0) {
               showBagMenu(Item2.itemsByKey, 14, 0);
               return 0;
            }

            Item2 item = (Item2)Item2.itemsByKey.get(new Integer(targetId));
            // The quantity is clamped to the stock. For example a price of 250 with 10 items costs
            // 2500 and is refused when Unit.money is lower.
            if(key > item.count) {
               key = item.count;
            }

            // The multiplication is done in long so a large price times quantity cannot overflow
            // before it is compared with Unit.money.
            if((long)item.value * key > Unit.money) {
               key = -99;
               showNotice("\u91d1\u94b1\u4e0d\u8db3");
               break;
            }

            // stock is reused to carry the wanted quantity, and the whole stall map is encoded
            // into the request of type 22 and then cleared.
            item.stock = (byte)key;
            String encoded = Item2.encodeItems(Item2.itemsByKey);
            Item2.itemsByKey.clear();
            String url = buildPlayerUrl((byte)22, accountId) + "&shopID=" + currentPlayerId + "&d=" + encoded;
            url = url + "&s=" + sessionId;
            this.network.enqueue(url);
            Unit.timeStamp = System.currentTimeMillis();
            key = -99;
         }
         break;
      case 16:
         if((key = keyToIndex(key, TextMenu.current, keyCodeMap)) > 0) {
            // Codes 10800 to 10807 flip one channel bit and redraw the menu with the cursor on the
            // same row; 65536 sends the mask as one command, and only if it changed.
            if(key >= 10800 && key <= 10807) {
               int option = key - 10800 + 1;
               // each option toggles one bit, starting at 0x100
               targetId ^= 256 << key - 10800;
               this.showChatChannelMenu(option, targetId);
               return 0;
            }

            if(key == 65536) {
               key = -99;
               if(targetId != Unit.scratch.flags) {
                  Unit.scratch.flags = targetId;
                  ScriptCommand command = new ScriptCommand((byte)15, accountId, (short)7, (short)0, Unit.scratch.flags);
                  ScriptCommand.readyCommands.addElement(command);
                  lastActionTime = 0L;
               }
            }
         }
         break;
      case 17: {
         int[] codes = new int[]{-99, 49, 51, 9980, 9981, 10803};
         key = keyToIndex(key, TextMenu.current, codes);
         break;
      }
      case 18: {
         int[] codes = new int[]{-99, 8995, 9992, 10805, 55, 57, 10809, 10804};
         key = keyToIndex(key, TextMenu.current, codes);
         break;
      }
      case 29:
         // Row 1 opens the bag to choose what to deposit; row 2 asks for the stored list (type 41)
         // and waits through flags 15.
         if((key = keyToIndex(key, TextMenu.current, new int[]{-99, 1, 2})) == 1) {
            showBagMenu(Item2.itemsById, 30, 0);
            return 0;
         }

         if(key == 2) {
            this.network.enqueue(buildPlayerUrl((byte)41, accountId) + "&s=" + sessionId);
            this.flags = 15;
            key = -95;
         }
         break;
      case 30:
         if((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
            targetId = key - 1000;
            targetName = listLabels[TextMenu.current.selectedIndex];
            TextMenu.current = null;
            Item2 item;
            // altKind is not touched by the reset below, so the item slot survives into the count
            // menu of mode 31.
            altKind = (item = (Item2)Item2.itemsById.get(new Integer(targetId))).slot;
            // With a single item the deposit is sent at once; otherwise a count menu follows in
            // menuMode 31.
            if(item.count == 1) {
               ScriptCommand command = new ScriptCommand((byte)15, accountId, (short)15, (short)altKind, 1);
               ScriptCommand.finishedCommands.addElement(command);
               currentItemId = -1;
               flushPendingMail();
               showMenu();
               this.flags = 15;
               key = -90;
               break;
            }

            showCountMenu(item.count, 1, 31);
            return 0;
         }
         break;
      case 31:
      case 33:
         if((key = keyToIndex(key, TextMenu.current, altCodes)) > 0) {
            // Count codes are count + 1000. Subtype 15 deposits and 14 withdraws, matching the
            // single-item cases above.
            int commandType = 15;
            if(menuMode == 33) {
               commandType = 14;
            }

            ScriptCommand command = new ScriptCommand((byte)15, accountId, (short)commandType, (short)altKind, key - 1000);
            ScriptCommand.finishedCommands.addElement(command);
            currentItemId = -1;
            flushPendingMail();
            this.flags = 15;
            key = -90;
         }
         break;
      case 32:
         if((key = keyToIndex(key, TextMenu.current, extraCodes)) > 0) {
            // Storage codes are row indexes, so dataBuffer and itemLevels give the slot and the
            // stored count directly.
            altKind = this.dataBuffer[key];
            TextMenu.current = null;
            if(this.itemLevels[key] == 1) {
               ScriptCommand command = new ScriptCommand((byte)15, accountId, (short)14, (short)altKind, 1);
               ScriptCommand.finishedCommands.addElement(command);
               currentItemId = -1;
               flushPendingMail();
               this.showMenu();
               this.flags = 15;
               key = -90;
               break;
            }

            this.showCountMenu(this.itemLevels[key], 1, 33);
            return 0;
         }
         break;
      case 34:
         // handleKey returns -1 while no row is chosen; any choice closes the message with -95.
         if(TextMenu.current.handleKey(key, keyCode) == -1) {
            key = 0;
            break;
         }

         key = -95;
         break;
      case 35:
         // 9984 and 9983 page forward from the largest id and back from the smallest; a mail id
         // opens the action menu, and back clears the pick.
         if((key = keyToIndex(key, TextMenu.current, mailCodes)) == 9984) {
            this.requestMailOp(4, maxMailId, -1);
            break;
         }

         if(key == 9983) {
            this.requestMailOp(5, lastIndex, -1);
            break;
         }

         if(key > 0) {
            selectedItem = key;
            TextMenu.current = new TextMenu(-1, -1, -1, -1, mailActionItems, null, -1, -1, -1, -1, null);
            menuMode = 36;
            return 0;
         }

         selectedItem = -1;
         break;
      case 36:
         switch(key = keyToIndex(key, TextMenu.current, mailActionCodes)) {
         case 9985:
            this.requestMailOp(2, selectedItem, -1);
            break;
         case 9986:
            this.requestMailOp(3, maxMailId, lastIndex);
            break;
         case 9987:
            // Field 6 of the cached record is the protected flag; a protected mail is not deleted,
            // and the menu stays open.
            if(((Integer)decodeRecord(6, (byte[])cache.get(new Integer(selectedItem)))).intValue() == 1) {
               showHint("\u4e0d\u80fd\u5220\u9664");
               return 0;
            }

            this.requestMailOp(1, selectedItem, -1);
            break;
         case 9988: {
            // Reply opens the mail form with the recipient set to the sender, which is field 2 of
            // the record.
            this.showMailForm();
            String text = (String)decodeRecord(2, (byte[])cache.get(new Integer(selectedItem)));
            this.nameField.setString(text);
            break;
         }
         default:
            break;
         }

         if(key != 0) {
            key = -99;
            selectedItem = -1;
         }
         break;
      case 38:
         // A special item's action code is kept, and a second menu asks to confirm the discard.
         if((key = keyToIndex(key, TextMenu.current, itemActions)) > 0) {
            menuSelection = key;
            String[] items = new String[]{"\u8fd4\u56de", "\u4e22\u5f03"};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null);
            menuMode = 39;
            return 0;
         }
         break;
      case 39:
         switch(key = TextMenu.current.handleKey(key, keyCode)) {
         case -1:
            key = 0;
            break;
         case 0:
            key = -95;
            break;
         case 1: {
            // Subtype 5 with -1 drops the chosen special item, and flushPendingMail sends it at
            // once.
            ScriptCommand command = new ScriptCommand((byte)15, accountId, (short)5, (short)menuSelection, -1);
            ScriptCommand.finishedCommands.addElement(command);
            currentItemId = -1;
            flushPendingMail();
            break;
         }
         default:
            break;
         }
         break;
      case 40:
         switch(key = TextMenu.current.handleKey(key, keyCode)) {
         case -1:
            key = 0;
            break;
         case 0:
            // Choosing row 0 loads the script with id -100; any choice closes the menu.
            loadItemInfo(-100);
            key = -95;
            break;
         case 1:
            key = -95;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // any result closes the current menu
      if(key != 0) {
         menuMode = 0;
         if(TextMenu.current != null) {
            TextMenu.current = null;
            this.showMenu();
         }

         menuLabels = null;
         menuCodes = null;
         listLabels = null;
         listCodes = null;
         targetId    = -1;
         pendingAction = -1;
      }

      switch(key) {
      // Cancel logs out through state 12 when a session exists, sending queued commands first if
      // the queue is idle; otherwise it returns to the main menu.
      case 65537:
         if(sessionId != 0) {
            if(!ScriptCommand.readyCommands.isEmpty() && !this.network.hasPending()) {
               this.network.enqueue(buildRequestUrl(accountId, serverTime));
            }

            return 12;
         }

         return 5;
      case 65538:
         // The menu key opens the full menu, or a shorter menu in menuMode 13 while the player
         // runs a stall (bit 0x80).
         if((Unit.scratch.flags & 128) == 0) {
            String[] items = new String[]{"\u8fd4\u56de", "\u6536\u90ae\u4ef6", "\u53d1\u90ae\u4ef6", "\u4e2a\u4eba\u4fe1\u606f\u83dc\u5355", "\u4ea4\u4e92\u83dc\u5355", "\u4eba\u540d\u663e\u793a(**)", "\u66f4\u65b0(*8)", "\u8bbe\u5b9a(*2)", "\u767b\u51fa"};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null);
            menuMode = 1;
         } else {
            String[] items = new String[]{"\u8fd4\u56de", "\u67e5\u770b\u644a\u4f4d(5)", "\u5173\u95ed\u644a\u4f4d(*3)", "\u9644\u8fd1\u7684\u4eba(*5)", "\u6211\u7684\u8d44\u6599(1)", "\u804a\u5929(##)", "\u4eba\u540d\u663e\u793a(**)", "\u66f4\u65b0(*8)", "\u767b\u51fa"};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null);
            menuMode = 13;
         }

         setSoftKeys(okCommand, null);
         return 0;
      default: {
         // With no script running, the key may become a movement command and then a command; a
         // nonzero deferred state ends the tick.
         if(ScriptCommand.commandIndex < 0 || ScriptCommand.commandList == null) {
            addMoveCommand(keyCode, key, ScriptCommand.readyCommands);
            this.flags = this.handleCommand(key);
            if(this.flags != 0) {
               return 0;
            }
         }

         // A running script advances one command per tick.
         if(ScriptCommand.commandIndex >= 0 && ScriptCommand.commandList != null) {
            this.flags = this.handleNetworkFlags();
            if(this.flags != 0) {
               return 0;
            }
         }

         // Polls at most every 10 seconds when idle and automatic sending is on; the poll carries
         // queued commands and chat.
         if(!autoSend && System.currentTimeMillis() > lastActionTime && !this.network.hasPending()) {
            lastActionTime = System.currentTimeMillis() + 10000L;
            String url = buildRequestUrl(accountId, serverTime);
            this.network.enqueue(url);
         }

         int queueState;
         // Bit 2 from the queues asks for a map reload through state 14, deferred until idle; bit
         // 4 starts a battle at once.
         if(((queueState = ScriptCommand.processQueues()) & 2) != 0) {
            this.flags = 14;
            return 0;
         }

         if((queueState & 4) != 0) {
            return 20;
         }

         // When scratch.dead is set and the player follows no leader, the flag is cleared. The
         // trigger at the player's tile may queue a command and reload the map; otherwise an
         // encounter roll may start a battle with battleId -1.
         if(Unit.scratch.dead && !Unit.scratch.hasLeader()) {
            Unit.scratch.dead = false;
            ScriptCommand move;
            if((move = buildAction(Unit.scratch, Unit.scratch.gridX, Unit.scratch.gridY)) != null) {
               ScriptCommand.requeue(move);
               ScriptCommand.readyCommands.addElement(move);
               this.flags = 14;
            }

            if(this.flags != 0) {
               return 0;
            }

            if(this.rollEncounter()) {
               battleId = -1;
               this.flags = 20;
               return 0;
            }
         }

         return 0;
      }
      }
   }

   /**
    * Returns true when a random battle should start on the player's tile. encounterStep adds extra
    * rolls, and disabled encounters never trigger.
    */
   final boolean rollEncounter() {
      // Bit 7 only marks animation, so it is masked off before the lookup.
      int tile = mapData[Unit.scratch.gridY][Unit.scratch.gridX] & 127;
      byte chance = lookupTable[tile];
      boolean hit = false;

      // rolls up to encounterStep + 1 times, stopping at the first hit
      for(int step = 0; step <= this.encounterStep; ++step) {
         // A hit needs randomInt(100) below the tile's chance. For example a chance of 10 hits on
         // draws 0 to 9, about one roll in ten.
         hit = chance > randomInt(100);
         if(hit) {
            break;
         }
      }

      this.encounterStep = 0;
      return !encounterDisabled && hit;
   }

   /**
    * Parses network.data by its first byte and applies it to shared state. Most types return 0 and
    * leave the state unchanged, while battle types return 21, 23, 24 or 14. The buffer is always
    * released at the end.
    */
   private int readResponse() throws IOException {
      int result = 0;
      ByteArrayInputStream input = new ByteArrayInputStream(this.network.data);
      DataInputStream data;
      switch((data = new DataInputStream(input)).read()) {
      // Type 12 is a poll result: units and commands, then chat lines.
      case 12:
         this.readObjects(data);
         this.readChatLines(data);
         break;
      // Type 13 loads a whole map. Queues and units are cleared first, and the base and extra tile
      // sheets are read before the chat lines.
      case 13:
         ScriptCommand.clearAll();
         Unit.clearAll();
         loadState(data);
         byte[] tiles = null;
         byte[] extraTiles = null;
         short length;
         if((length = data.readShort()) > 0) {
            tiles = new byte[length];
            data.read(tiles, 0, length);
         }

         short extraLength;
         if((extraLength = data.readShort()) > 0) {
            extraTiles = new byte[extraLength];
            data.read(extraTiles, 0, extraLength);
         }

         this.readChatLines(data);
         // The stream and the reply buffer are freed before the tile images are decoded, so both
         // never take memory at the same time.
         data.close();
         data = null;
         input.close();
         input = null;
         this.network.data = null;
         System.gc();
         Thread.yield();
         if(tiles != null && tiles.length > 0) {
            loadTileSheet(tiles);
         }

         if(extraTiles != null && extraTiles.length > 0) {
            appendTileSheet(extraTiles);
         }

         activeBattle = Unit.scratch;
         break;
      case 16:
         // Type 16 is a script. Its whole reply, type byte included, is cached, and loadItemInfo
         // skips that byte when reading it back.
         readScript(data);
         // cache key: 0xE0 tag, map id, item id
         int cacheKey = 14680064 | mapId << 8 | currentItemId;
         // Negative script ids, such as the -100 from the storage menu, are not cached.
         if(currentItemId >= 0) {
            saveCacheEntry(cacheKey, this.network.data);
         }
         break;
      case 20:
         loadSnapshot(data);
         this.readChatLines(data);
         break;
      case 21:
         serverTime = data.readInt();
         this.readChatLines(data);
         break;
      case 23:
         this.readStallItems(data);
         break;
      case 27:
         Unit.loadGameState(data);
         break;
      case 28:
         this.handleServerText(data);
         break;
      case 29:
         this.readMailList(data);
         break;
      case 31:
      // Types 31 and 34 confirm that queued commands arrived, so the ready queue is emptied and
      // the next poll waits one second.
      case 34:
         ScriptCommand.readyCommands.removeAllElements();
         serverTime = data.readInt();
         data.readByte();
         Unit.unitCount = data.readShort();
         data.readByte();
         this.readChatLines(data);
         lastActionTime = System.currentTimeMillis() + 1000L;
         break;
      case 32:
      // Types 32 and 37 start or continue a battle. A set outcome goes to the result state 24,
      // otherwise to the planning state 21.
      case 37:
         ScriptCommand.clearAll();
         this.readBattleUpdate(data);
         if(activeSlot != -1) {
            result = 24;
            break;
         }

         this.readChatLines(data);
         result = 21;
         break;
      case 33:
         // Type 33 carries the round's actions. readTurnData always returns 0, which plays them in
         // state 23.
         int turn = this.readTurnData(data);
         this.readChatLines(data);
         if(turn == 0) {
            result = 23;
            break;
         }

         showNotice("\u52a8\u753b" + turn);
         result = 14;
         break;
      case 35:
         logMessage("\u6218\u6597\u7ed3\u675f");
         result = 14;
         break;
      case 36:
         TextMenu.current = readReward(data);
         break;
      case 41:
         this.readStorage(data);
         break;
      case 42:
         this.readSpecialItems(data);
         break;
      case 71:
         this.readMessage(data);
         break;
      default:
         showNotice("\u7f51\u7edc\u4e0d\u7a33\u5b9a");
         break;
      }

      closeInput(data);
      closeInput(input);
      this.network.data = null;
      System.gc();
      return result;
   }

   /**
    * Checks the pending reply. Returns 0 with nothing to do, 5 when the server ends the session,
    * or the state from readResponse. A parse error is shown and the reply dropped.
    */
   final int processResponse() {
      if(this.network.data == null) {
         return 0;
      } else if(this.network.data.length <= 0) {
         showHint("\u7f51\u7edc\u4e0d\u7a33\u5b9a");
         return 0;
      } else {
         ScriptCommand.savedBytes = new byte[0];
         // A first byte of 19 or -111 means the session is over; the error box is shown and the
         // client returns to the main menu.
         if(this.network.data[0] == '\u0013' || this.network.data[0] == -111) {
            showError(labels2[9] + this.network.data[0], null);
            this.network.data = null;
            return 5;
         } else {
            try {
               return this.readResponse();
            } catch (Exception error) {
               showError(labels2[5], error);
               this.network.data = null;
               return 0;
            }
         }
      }
   }

   /**
    * Builds the special-item list in menuMode 38. Row 0 is back with code -95, and each later row
    * has a name, a description and an action byte from the reply. An empty list has a single row,
    * with no descriptions.
    */
   final void readSpecialItems(DataInputStream input) {
      try {
         byte count;
         if((count = input.readByte()) > 0) {
            dataNames = new String[count + 1];
            itemDescs = new String[count + 1];
            itemActions = new int[count + 1];
            itemDescs[0] = "\u8fd4\u56de";
            dataNames[0] = "\u8fd4\u56de";
            itemActions[0] = -95;

            for(int index = 1; index < count + 1; ++index) {
               dataNames[index] = input.readUTF();
               itemActions[index] = input.readByte();
               itemDescs[index] = input.readUTF();
            }
         } else {
            dataNames = new String[]{"\u65e0\u7279\u6b8a\u7269\u54c1"};
            itemActions = new int[]{-95};
            itemDescs = null;
         }

         TextMenu.current = new TextMenu(-1, -1, -1, -1, dataNames, null, -1, -1, -1, -1, itemDescs);
         menuMode = 38;
         setSoftKeys(okCommand, null);
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Shows a server text as the detail of a one-row menu in menuMode 34, which closes on any
    * choice.
    */
   final void readMessage(DataInputStream input) {
      try {
         String text = input.readUTF();
         TextMenu.current = new TextMenu(-1, -1, -1, -1, new String[]{"\u8fd4\u56de"}, null, -1, -1, -1, -1, new String[]{text});
         menuMode = 34;
         setSoftKeys(okCommand, null);
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

    /**
     * Builds the withdraw list in menuMode 32 from a count and, for each item, a name, a count and
     * a slot. Row 0 gets -999999 as its count, the same value bag lists put in row 0. With no
     * items there is a single row whose code -99 closes the menu.
     */
    final void readStorage(DataInputStream dataInputStream) {
        int number = 0;
        try {
            number = dataInputStream.readByte();
            if (number <= 0) {
                extraLabels = new String[]{"你没有寄存物品"};
                extraCodes = new int[]{-99};
                TextMenu.current = new TextMenu(-1, lineHeight, -1, screenHeight - (lineHeight << 1), extraLabels, null, -1, -1, -1, -1, null);
                TextMenu.current.select(0);
                menuMode = 32;
                setSoftKeys(okCommand, cancelCommand);
                return;
            }
            extraLabels = new String[number + 1];
            extraCodes = new int[number + 1];
            dataBuffer = new byte[number + 1];
            itemLevels = new int[number + 1];
            extraLabels[0] = "返回";
            extraCodes[0] = -99;
            itemLevels[0] = -999999;
            for (int i = 0; i < number; ++i) {
                extraLabels[i + 1] = dataInputStream.readUTF();
                itemLevels[i + 1] = dataInputStream.readByte();
                dataBuffer[i + 1] = dataInputStream.readByte();
                extraCodes[i + 1] = i + 1;
            }
            TextMenu.current = new TextMenu(6, 6, screenWidth - 12, centerY, extraLabels, itemLevels, -1, -1, -1, -1, null);
            TextMenu.current.select(0);
            menuMode = 32;
            setSoftKeys(okCommand, cancelCommand);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    final void readStallItems(DataInputStream dataInputStream) {
        try {
            byte number = dataInputStream.readByte();
            // The map is cleared so it holds only this message's items. Items are keyed by slot,
            // so a later item with the same slot replaces an earlier one.
            Item2.itemsByKey.clear();
            for (int i = 0; i < number; ++i) {
                Item2 item2 = Item2.readFrom(dataInputStream);
                item2.value = dataInputStream.readInt();
                Item2.itemsByKey.put(new Integer(item2.slot), item2);
            }
            // Shown as another player's stall (menuMode 14) with prices.
            showBagMenu(Item2.itemsByKey, 14, 0);
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Loads a script: a count of 12-byte commands, then its string table. The map id, item count
     * and money are recorded so the script can later be checked against them, and menuMode 8 then
     * lets it drive the menus from the first command.
     */
    public final void readScript(DataInputStream dataInputStream) {
        try {
            short number = dataInputStream.readShort();
            byte[] buffer = new byte[12];
            ScriptCommand.commandList = new ScriptCommand[number];
            ScriptCommand.savedIndex = mapId;
            for (int i = 0; i < number; ++i) {
                readFully(dataInputStream, buffer, 0, 12);
                ScriptCommand scriptCommand = new ScriptCommand(buffer);
                ScriptCommand.commandList[i] = scriptCommand;
            }
            ScriptCommand.readStringTable(dataInputStream);
            ScriptCommand.commandIndex = 0;
            ScriptCommand.counterCarry = (byte) Item2.itemsById.size();
            ScriptCommand.accumulator = Unit.money;
            setSoftKeys(okCommand, null);
            TextMenu.current = null;
            TextMenu.lastChosen = -1;
            menuMode = 8;
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Runs team action n on unit n2 by queueing a command: 7 join, 32 invite, 11 PK, 33 part.
     * Returns -1 when the input is not positive or a PK or part check fails; refused join and
     * invite cases only show a notice and return 0.
     */
    final int handleTeamAction(int n, int n2) {
        Unit unit;
        if (n <= 0 || n2 <= 0) {
            return -1;
        }
        switch (n) {
            case 7:
            case 32:
                unit = Unit.findById(n2);
                if (unit == null) {
                    showNotice("对方不见了");
                    break;
                } else if (Unit.scratch.hasLeader()) {
                    if (n == 32) {
                        showNotice("不是队长不能邀请");
                    } else {
                        showNotice("你已在队伍中");
                    }
                } else if (unit.leader != null && unit.leader != unit) {
                    if (!Unit.scratch.isRoot()) {
                        showNotice("对方已经在队伍");
                    } else {
                        ScriptCommand scriptCommand = new ScriptCommand((byte) 7, Unit.scratch.unitId, unit.leader.unitId);
                        showHint("正在加入[" + unit.name + "]的队伍...");
                        ScriptCommand.readyCommands.addElement(scriptCommand);
                    }
                } else if (n == 32) {
                    // Inviting needs the target not to be a leader already.
                    if (unit.isLeader()) {
                        showNotice("对方已经在队伍");
                    } else {
                        showHint("正在邀请[" + unit.name + "]加入...");
                        ScriptCommand scriptCommand = new ScriptCommand((byte) 32, Unit.scratch.unitId, unit.unitId);
                        ScriptCommand.readyCommands.addElement(scriptCommand);
                    }
                } else if (Unit.scratch.isLeader()) {
                    showNotice("队长不能加入其他队伍");
                } else {
                    ScriptCommand scriptCommand = new ScriptCommand((byte) 7, Unit.scratch.unitId, n2);
                    showHint("正在加入[" + unit.name + "]的队伍...");
                    ScriptCommand.readyCommands.addElement(scriptCommand);
                }
                return 0;
            case 11: {
                if (Unit.scratch.hasLeader()) {
                    showNotice("队伍中只有队长才能PK");
                    return -1;
                }
                unit = Unit.findById(n2);
                if (unit == null) {
                    showNotice("对方不见了");
                    return -1;
                }
                if (Unit.scratch.leader != null && unit.leader == Unit.scratch.leader) {
                    showNotice("不能跟队友PK");
                    return -1;
                }
                // PK carries the target id as its value; lastActionTime 0 sends it with the next
                // poll.
                ScriptCommand scriptCommand = new ScriptCommand((byte) 11, Unit.scratch.unitId, (short) -1, (short) 0, n2);
                ScriptCommand.readyCommands.addElement(scriptCommand);
                lastActionTime = 0L;
                showHint("正在发出PK通知:" + targetName);
                return 0;
            }
            case 33: {
                // A leader parts from member n2 with command 33 subtype 1. It is also requeued
                // locally so the change shows at once, and readObjects skips the server's echo of
                // it.
                if (Unit.scratch.isLeader()) {
                    ScriptCommand scriptCommand = new ScriptCommand((byte) 33, Unit.scratch.unitId, n2);
                    scriptCommand.subType = 1;
                    ScriptCommand.requeue(scriptCommand);
                    ScriptCommand.readyCommands.addElement(scriptCommand);
                    showHint("你和[" + targetName + "]分别");
                    return 0;
                }
                if (Unit.scratch.leader == null) {
                    showNotice("你不在队伍当中");
                    return -1;
                }
                // A member leaves by sending command 8 to its own leader.
                ScriptCommand scriptCommand = new ScriptCommand((byte) 8, Unit.scratch.unitId, Unit.scratch.leader.unitId);
                ScriptCommand.readyCommands.addElement(scriptCommand);
                lastActionTime = 0L;
                showHint("正在发出离队通知");
                return 0;
            }
        }
        return 0;
    }

    /**
     * Handles a row of the per-player menu for unit n2. Returns -99 to close the menu, -95 when a
     * stall opens and the wait is deferred through flags 15, 0 to keep the profile open, or the
     * code unchanged when this method does not handle it.
     */
    private int handleSpecialAction(int n, int n2) {
        switch (n) {
            case 53:
                Unit unit = Unit.findById(n2);
                if (unit != null && (unit.flags & 128) != 0) {
                    currentPlayerId = unit.unitId;
                    openShop(currentPlayerId);
                    flags = 15;
                    return -95;
                }
                showNotice("对方没有摊位");
                break;
            case 49:
                Unit unit2 = Unit.findById(n2);
                if (unit2 == null) {
                    showNotice("对方不见了");
                    break;
                } else {
                    showPlayerInfo(unit2);
                    return 0;
                }
            case 55:
                handleTeamAction(7, n2);
                break;
            case 57:
                handleTeamAction(32, n2);
                break;
            case 10806:
                Unit unit3 = Unit.findById(n2);
                if (unit3 == null) {
                    showNotice("对方不见了");
                    break;
                } else {
                    showChatRoom();
                    // Private chat opens the chat form with ".name." already typed, the prefix
                    // that extractPathPrefix keeps between messages.
                    inputField.setString("." + unit3.name + ".");
                    break;
                }
            case 10804:
                handleTeamAction(11, n2);
                break;
            case 10809:
                handleTeamAction(33, n2);
                break;
            default:
                return n;
        }
        return -99;
    }

    /**
     * Applies item action n to item2 in slot b and queues the commands; the caller sends them.
     * Returns false when the action is unknown or not allowed, and then some cases leave a message
     * in errorMessage.
     */
    final boolean tryUseItem(int n, Item2 item2, byte b) {
        ScriptCommand scriptCommand = null;
        ScriptCommand scriptCommand2 = null;
        int n2 = 0;
        switch (n) {
            // 依次贯穿累加数量: 10787 用全部, 10800 用10个, 10801 用1个
            case 10787:
                n2 = item2.count - 10;
            // Worked values: 10801 drops 1, 10800 drops 9+1 = 10, and 10787 drops count-10+9+1 =
            // count. For example with 25 items, dropping 10 leaves 15, and dropping 10 of 7 is
            // refused.
            case 10800:
                n2 += 9;
            case 10801:
                ++n2;
                if (item2.count - n2 < 0) {
                    return false;
                }
                // Subtype 5 carries the dropped amount as a negative value.
                scriptCommand = new ScriptCommand((byte) 15, accountId, (short) 5, (short) b, -n2);
                item2.count -= n2;
                break;
            case 10802:
                if (!Unit.scratch.canUse(item2)) {
                    errorMessage = "不能使用: " + item2.name;
                    return false;
                }
                // Use is subtype 4 with -1 and lowers the local count by one.
                scriptCommand = new ScriptCommand((byte) 15, accountId, (short) 4, (short) b, -1);
                --item2.count;
                break;
            case 10803:
                if (Unit.scratch.canUse(item2) || Unit.scratch.hasEquipped(item2.itemId, b)) {
                    // swapEquip returns the item taken off, or null when the swap fails.
                    // "skillmax" in errorMessage marks the case of too many skills.
                    Item2 item3 = Unit.scratch.swapEquip(item2);
                    if (item3 == null) {
                        if ("skillmax".equals(errorMessage)) {
                            showNotice("技能不能超过5个");
                            errorMessage = "";
                            break;
                        }
                        showNotice("不能装备:" + item2.name);
                        break;
                    } else {
                        if (item3 != item2) {
                            // When another item was replaced, its slot is sent first so the server
                            // sees it removed before the new one is equipped.
                            scriptCommand2 = new ScriptCommand((byte) 15, accountId, (short) 6, (short) item3.slot, 0);
                        }
                        scriptCommand = new ScriptCommand((byte) 15, accountId, (short) 6, (short) b, 0);
                    }
                } else {
                    errorMessage = "不能装备(1)";
                    return false;
                }
                break;
            default:
                return false;
        }
        if (scriptCommand2 != null) {
            ScriptCommand.finishedCommands.addElement(scriptCommand2);
        }
        if (scriptCommand != null) {
            ScriptCommand.finishedCommands.addElement(scriptCommand);
        }
        // Used-up items leave the bag map by slot.
        if (item2.count <= 0) {
            Item2.itemsById.remove(new Integer(b));
        }
        return true;
    }

    /**
     * Both helpers only log the text; logMessage also shows it on screen unless bit 0x800 is set.
     */
    private static void showHint(String string) {
        logMessage(string);
    }

    private static void showNotice(String string) {
        logMessage(string);
    }

    /**
     * Reads a poll result: a server time, the unit array, a skipped byte, then commands of 12
     * bytes that are requeued. Some are dropped or rewritten first. serverTime is updated only
     * after all of them are read.
     */
    private void readObjects(DataInputStream dataInputStream) throws IOException {
        int n = dataInputStream.readInt();
        Unit[] array = Unit.readUnitArray(dataInputStream);
        dataInputStream.readByte();
        int number = dataInputStream.readInt();
        byte[] buffer = new byte[12];
        for (int i = 0; i < number; ++i) {
            readFully(dataInputStream, buffer, 0, 12);
            ScriptCommand scriptCommand = new ScriptCommand(buffer);
            // Type 4 with extra 2 names five units by index: the four bytes of operand and the
            // high byte of param2. For example operand 0x01020304 gives indexes 1, 2, 3 and 4. A
            // command with any index out of range, or an empty first unit, is dropped.
            if (scriptCommand.type == 4 && scriptCommand.extra == 2) {
                byte n2 = (byte) (scriptCommand.operand >> 24 & 255);
                byte n3 = (byte) (scriptCommand.operand >> 16 & 255);
                byte n4 = (byte) (scriptCommand.operand >> 8 & 255);
                byte n5 = (byte) (scriptCommand.operand & 255);
                byte n6 = (byte) (scriptCommand.param2 >> 8 & 255);
                if (!isUnitIndex(array, n2) || !isUnitIndex(array, n3) || !isUnitIndex(array, n4)
                        || !isUnitIndex(array, n5) || !isUnitIndex(array, n6) || array[n2] == null) {
                    continue;
                }
                scriptCommand.targets = new Unit[5];
                scriptCommand.targets[0] = array[n2];
                scriptCommand.targets[1] = array[n3];
                scriptCommand.targets[2] = array[n4];
                scriptCommand.targets[3] = array[n5];
                scriptCommand.targets[4] = array[n6];
                scriptCommand.operand = scriptCommand.targets[0].unitId;
            }
            // Moves (types 2, 3 and 19) addressed to the local unit are skipped, since
            // addMoveCommand already queued them locally.
            if (scriptCommand.operand == Unit.scratch.unitId && (scriptCommand.type == 2 || scriptCommand.type == 3 || scriptCommand.type == 19)) {
                continue;
            }
            // A PK aimed at the player or the player's leader starts a battle through flags 20
            // once per battle id; repeats with the same id are skipped.
            if (scriptCommand.type == 11 && (scriptCommand.operand == accountId || (Unit.scratch.leader != null && scriptCommand.operand == Unit.scratch.leader.unitId))) {
                if (battleId == scriptCommand.value) {
                    continue;
                }
                battleId = scriptCommand.value;
                flags = 20;
            }
            if (scriptCommand.operand == Unit.scratch.unitId && scriptCommand.type == 33 && scriptCommand.subType == 1) {
                continue;
            }
            // A join request received by this client becomes an invitation, with the two unit ids
            // swapped.
            if (scriptCommand.type == 7) {
                scriptCommand = new ScriptCommand((byte) 32, scriptCommand.secondaryOperand, scriptCommand.operand);
            }
            ScriptCommand.requeue(scriptCommand);
        }
        serverTime = n;
    }

    private static boolean isUnitIndex(Unit[] units, int index) {
        return units != null && index >= 0 && index < units.length;
    }

    /**
     * Reads an optional trailer: a count, then pairs of texts. "%n" in the first text attaches the
     * second as pendingText to ready command n. A second text starting with "#" is another
     * player's stall ad and becomes that unit's icon. Other pairs are logged as "first: second".
     */
    private void readChatLines(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.available() > 0) {
            ScriptCommand cmd;
            int lc = dataInputStream.readByte();
            for (int i = 0; i < lc; i++) {
                String first = dataInputStream.readUTF();
                String second = dataInputStream.readUTF();
                if (first.startsWith("%")) {
                    int stm = parseIntSafe(first.substring(1));
                    cmd = (stm >= 0 && stm < ScriptCommand.readyCommands.size()) ? (ScriptCommand) ScriptCommand.readyCommands.elementAt(stm) : null;
                    if (cmd != null) {
                        cmd.pendingText = second;
                        continue;
                    }
                }
                if (second.startsWith("#")) {
                    Unit u = Unit.findByName(first);
                    if (u != null) {
                        u.icon = second.substring(1).trim();
                        second = "摆设摊位 " + u.icon;
                    }
                }
                logMessage(first + ": " + second);
            }
        }
    }

    /**
     * Lists the leader's other followers at any distance, then units with id 1000 or more in the
     * square of the given radius, and opens the list in menuMode 3. For example radius 1 at (5,5)
     * covers columns and rows 4 to 6. Radius -1 gives an empty square, so only followers are
     * listed.
     */
    final int showPlayerList(Unit unit, int radius, String[] array) {
        int x = unit.gridX - radius;
        int y = unit.gridY - radius;
        int xx = unit.gridX + radius;
        int yy = unit.gridY + radius;
        Vector<Unit> list = new Vector<Unit>();
        if (null != unit.leader && null != unit.leader.followers) {
            Enumeration enum1 = unit.leader.followers.elements();
            while (enum1.hasMoreElements()) {
                Unit unit2;
                unit2 = (Unit) enum1.nextElement();
                if (unit2 != unit && !list.contains(unit2)) {
                    list.addElement(unit2);
                }
            }
        }
        Enumeration enum2 = Unit.unitsById.elements();
        while (enum2.hasMoreElements()) {
            Unit unit2;
            if ((unit2 = (Unit) enum2.nextElement()) != unit && unit2.unitId >= 1000 && unit2.gridX >= x && unit2.gridX <= xx && unit2.gridY >= y && unit2.gridY <= yy && !list.contains(unit2)) {
                list.addElement(unit2);
            }
        }
        int size = list.size();
        if (size >= 1) {
            Unit[] array2 = new Unit[size];
            list.copyInto(array2);
            menuLabels = new String[size + 1];
            menuCodes = new int[size + 1];
            menuLabels[0] = labels2[6];
            menuCodes[0] = -999;
            for (int i = 0; i < size; ++i) {
                menuLabels[i + 1] = array2[i].name;
                menuCodes[i + 1] = array2[i].unitId;
            }
        } else {
            menuLabels = new String[]{"没有人"};
            menuCodes = new int[]{-999};
        }
        TextMenu.current = new TextMenu(-1, -1, -1, -1, menuLabels, null, -1, -1, -1, -1, array);
        menuMode = 3;
        setSoftKeys(okCommand, cancelCommand);
        return 0;
    }

    /**
     * Turns digit keys 2, 6, 8 and 4 into directions 0 up, 1 right, 2 down and 3 left, as
     * stepPosition applies them. Nothing happens while the unit is busy, a menu is open or the
     * player runs a stall.
     */
    final void addMoveCommand(int keyCode, int key, Vector commands) {
        int type;
        if (!ScriptCommand.isIdle(Unit.scratch) || TextMenu.current != null || (Unit.scratch.flags & 128) != 0) {
            return;
        }
        int direction;
        switch (keyCode) {
            case 50:
                direction = 0;
                break;
            case 54:
                direction = 1;
                break;
            case 56:
                direction = 2;
                break;
            case 52:
                direction = 3;
                break;
            default:
                direction = -1;
                break;
        }
        if (direction < 0) {
            return;
        }
        // camp is the facing. A key in the facing direction steps (type 2) if the cell is open and
        // the player leads itself; any other key turns (type 3).
        if (Unit.scratch.camp == direction && canMove(Unit.scratch, (byte) direction) && !Unit.scratch.hasLeader()) {
            type = 2;
        } else {
            type = 3;
        }
        ScriptCommand scriptCommand;
        ScriptCommand.requeue(scriptCommand = new ScriptCommand((byte) type, Unit.scratch.unitId, direction));
        // The command is always requeued locally. It is added to commands only when the unit has
        // no leader, and either the type is 2 or keyCode equals key.
        if (keyCode != key && type == 3 || Unit.scratch.hasLeader()) {
            return;
        }
        commands.addElement(scriptCommand);
    }

    /**
     * Runs a command code from a key or chord and returns a state to defer, or 0. 14 reloads the
     * map and data, 15 waits for a stall reply, and 271 is state 15 with parameter 1, which
     * resumes a script once it arrives.
     */
    final int handleCommand(int n) {
        switch (n) {
            case 9980:
                String[] options = {"开启", "不开启"};
                String[] details = {"开启远程将扣取一个传送卷", "开启远程将扣取一个传送卷"};
                TextMenu.current = new TextMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, details);
                menuMode = 40;
                break;
            case 65536:
                submitChatInput();
                break;
            case 65539:
                currentDisplayable = this;
                dialogForm = null;
                showMenu();
                break;
            case 10794:
                autoMode = !autoMode;
                break;
            case 48:
                // Cycles the body icon through 0 to 3 and then -1 (none) and sends it as command
                // 19.
                ++Unit.scratch.bodyItem;
                if (Unit.scratch.bodyItem >= 4) {
                    Unit.scratch.bodyItem = -1;
                }
                ScriptCommand scriptCommand = new ScriptCommand((byte) 19, accountId, Unit.scratch.bodyItem);
                ScriptCommand.readyCommands.addElement(scriptCommand);
                break;
            case 10808:
                Unit.dataLoaded = false;
                clearCache();
                showHint("资料更新中");
                return 14;
            case 10803:
                if ((Unit.scratch.flags & 128) == 0) {
                    showBagMenu(Item2.itemsById, 12, 0);
                    setSoftKeys(okCommand, null);
                } else {
                    reloadPlayerData();
                }
                break;
            case 51:
                if (TextMenu.current == null) {
                    showBagMenu(Item2.itemsById, 6, 0);
                    break;
                }
                break;
            case 10802:
                if (TextMenu.current == null) {
                    targetId = Unit.scratch.flags;
                    showChatChannelMenu(0, targetId);
                    setSoftKeys(okCommand, null);
                }
                break;
            case 53:
                if (TextMenu.current == null) {
                    if (!Unit.dataLoaded) {
                        ScriptCommand.addNotice("资料更新中");
                    } else if ((Unit.scratch.flags & 128) != 0) {
                        currentPlayerId = accountId;
                        openShop(currentPlayerId);
                        return 15;
                    } else {
                        // Looks at the cell in front of the player. A trigger of kind 3 runs its
                        // script; otherwise a stall owner there opens the stall; failing both,
                        // nearby players are listed.
                        byte[] array = stepPosition(activeBattle.gridX, activeBattle.gridY, activeBattle.camp);
                        byte[] array2 = findTriggerRecord(array[0], array[1]);
                        if (!Unit.scratch.hasLeader() && array2 != null && array2[2] == 3) {
                            loadItemInfo(array2[4]);
                            // The script is not cached and was requested, so the map view waits
                            // and comes back in state 15 with parameter 1.
                            if (ScriptCommand.commandList == null) {
                                return 271;
                            }
                            showMainList();
                        } else {
                            Unit unit = Unit.findByPosition(array[0], array[1]);
                            if (unit != null && (unit.flags & 128) != 0) {
                                currentPlayerId = unit.unitId;
                                openShop(currentPlayerId);
                                return 15;
                            }
                            showPlayerList(Unit.scratch, 1, null);
                        }
                    }
                }
                break;
            case 55:
                pendingAction = 7;
                showPlayerList(Unit.scratch, 1, new String[]{"加入谁的队伍?"});
                break;
            case 57:
                pendingAction = 32;
                showPlayerList(Unit.scratch, 1, new String[]{"邀请谁入队伍?"});
                break;
            case 49:
                if (TextMenu.current == null) {
                    showPlayerInfo(Unit.scratch);
                }
                break;
            case 10809:
                if (Unit.scratch.leader == null) {
                    showNotice("你不在队伍中");
                } else if (Unit.scratch.isLeader()) {
                    // A leader chooses which member to part from among followers only, since
                    // radius -1 adds no one nearby.
                    pendingAction = 33;
                    showPlayerList(Unit.scratch, -1, new String[]{"跟那位分别?"});
                } else {
                    handleTeamAction(33, Unit.scratch.unitId);
                }
                break;
            case 10804:
                if (Unit.scratch.hasLeader()) {
                    showNotice("只有队长才能PK");
                    break;
                } else {
                    pendingAction = 11;
                    showPlayerList(Unit.scratch, 1, new String[]{"和谁砌磋PK?"});
                    break;
                }
            case 10805:
                if (TextMenu.current == null) {
                    showPlayerList(Unit.scratch, 5, null);
                    break;
                }
                break;
            case 8995:
                showChatRoom();
                break;
            case 9999:
                openOptions();
                break;
            case 9998:
                openExtras();
                break;
            case 9992:
                network.enqueue(buildPlayerUrl((byte) 71, accountId) + "&s=" + sessionId);
                break;
            case 9990:
                showMailForm();
                return 0;
            case 9991:
                network.enqueue(buildPlayerUrl((byte) 29, accountId) + "&op=0&s=" + sessionId);
                break;
            case 9989:
                submitGift();
                break;
            case 9981:
                network.enqueue(buildPlayerUrl((byte) 42, accountId) + "&s=" + sessionId);
                break;
        }
        return 0;
    }

    /**
     * Handles the sale form. Ok reads price, quantity and ad text in form order and stores them on
     * the item and the player. Back closes the form.
     */
    private void handleInputSubmit(int n) {
        switch (n) {
            case 65536:
                Item2 item2 = Item2.getById(targetId);
                String[] array = readFormValues(dialogForm);

                int n2 = parseIntSafe(array[0]);
                // The quantity passes through a byte, so "300" becomes 44; it must be 0 or more
                // and at most the count, or the form stays with an alert.
                int n3 = (byte) parseIntSafe(array[1]);
                String icon = array[2];
                if (n3 < 0 || n2 < 0 || n3 > item2.count) {
                    showAlert("输入错误", dialogForm);
                } else {
                    item2.value = n2;
                    item2.stock = (byte) n3;
                    Unit.scratch.icon = icon;
                    showBagMenu(Item2.itemsById, 12, TextMenu.current.selectedIndex);
                    currentDisplayable = this;
                    dialogForm = null;
                }
                break;
            case 65539:
                currentDisplayable = this;
                dialogForm = null;
                break;
        }
    }

    /**
     * Builds the sale form. Constraint 2 makes price and quantity numeric, and a quantity of 0
     * starts with the full count.
     */
    private static Form createSaleForm(String label, byte maxQuantity, int price, byte quantity, String adText) {
        Form form = new Form("销售");
        form.append(label);
        if (quantity == 0) {
            quantity = maxQuantity;
        }
        TextField textField = new TextField("价值(每个)", "" + price, 9, 2);
        TextField textField2 = new TextField("数量(最多" + maxQuantity + "个)", "" + quantity, 2, 2);
        TextField textField3 = new TextField("广告词", adText, 10, 0);
        form.append(textField);
        form.append(textField2);
        form.append(textField3);
        return form;
    }

    /**
     * Quantity rows for a stall item. More than one item gives rows of 1, min(count, 10) and all,
     * so 25 gives 1, 10 and 25, and 3 gives 1, 3 and 3. A single item gives only "1".
     */
    private void showBuyMenu(String string, int maxQuantity) {
        String[] array = {"返回", "买1个"};
        int[] array2 = new int[2];
        array2[0] = -99;
        array2[1] = 1;
        altFlags = array2;
        final int min = Math.min(maxQuantity, 10);
        if (maxQuantity > 1) {
            array = new String[]{"返回", "买1个", "买" + min + "个", "买全部"};
            int[] array3 = new int[4];
            array3[0] = -99;
            array3[1] = 1;
            array3[2] = min;
            array3[3] = maxQuantity;
            altFlags = array3;
        }
        TextMenu.current = new TextMenu(-1, -1, -1, -1, array, null, -1, -1, -1, -1, new String[]{string});
        menuMode = 15;
    }

	private void openShop(int shopId) {
		// Request 23 asks for a stall's items; the reply arrives as type 23 and opens menuMode 14.
		String url = buildPlayerUrl((byte) 23, accountId);
		url += "&shopID=" + shopId;
		url += "&s=" + sessionId;
		network.enqueue(url);
	}

	private void reloadPlayerData() {
		// Request 24 reloads the player's data. dataLoaded is cleared so menus show the loading
		// row until the reply.
		String url = buildPlayerUrl((byte) 24, accountId);
		url += "&s=" + sessionId;
		network.enqueue(url);
		Unit.dataLoaded = false;
	}

	private void sendShopData(String data) {
		// Request 22 with the player's own id publishes the stall; buying uses the same type with
		// the seller's id.
		String url = buildPlayerUrl((byte) 22, accountId);
		url += "&shopID=" + accountId + "&pw=" + password + "&d=" + data
			+ "&s=" + sessionId;
		network.enqueue(url);
	}

	/**
	 * Moves the chat field into logBuffer for the next request. A field starting with ".", "#",
	 * "*" or "。" keeps its prefix part, so ".bob.hi" is sent and ".bob." stays in the field. Text
	 * that is nothing but the prefix is not sent. lastActionTime 0 sends it on the next idle tick.
	 */
	private void submitChatInput() {
		if (inputField != null) {
			inputText = inputField.getString();
			String filtered = extractPathPrefix(inputText);
			inputField.setString(filtered);
			// 以这些字符开头的输入不加入聊天内容
			if (filtered.equals(inputText) && (inputText.startsWith(".") || inputText.startsWith("#")
					|| inputText.startsWith("*") || inputText.startsWith("。"))) {
				return;
			}
		}
		if (!"".equals(inputText.trim())) {
			if (logBuffer.length() > 0) {
				logBuffer.append('\n');
			}
			logBuffer.append(inputText);
		}
		lastActionTime = 0L;
	}

	/**
	 * Loads script itemId for the current map, first from the cache and otherwise with request 16.
	 * The key is 0xE00000 | mapId << 8 | itemId, so map 3 with script 7 gives 0xE00307.
	 */
	private void loadItemInfo(int itemId) {
		currentItemId = itemId;
		byte[] data;
		// 先读本地缓存，读不到再向服务器请求
		if ((data = loadCacheRecord(0xe00000 | mapId << 8 | itemId)) != null) {
			try {
				DataInputStream stream;
				(stream = toDataInput(data)).read();
				readScript(stream);
				stream.close();
				return;
			} catch (Exception e) {}
		}
		network.enqueue(buildPlayerUrl((byte) 16, accountId) + "&e=" + itemId + "&s=" + sessionId);
	}

	/**
	 * Lists only items of type 7 with their counts for the battle item choice. Row codes are item
	 * ids plus 1000, so the chosen code minus 1000 is the item id put in the command.
	 */
	final void showItemMenu(Hashtable list, int mode) {
		Enumeration e1 = list.elements();
		int itemNum = 0;
		//先数一下有多少物品类别是7的

		while (e1.hasMoreElements()) {
			Item2 ic = (Item2) e1.nextElement();
			if (Item2.getTypeForId(ic.itemId) == 7) {
				itemNum++;
			}
		}
		//数组的第一项留给 "返回"
		int[] cr;
		String[] dis;

		if (itemNum == 0) {
			listLabels = new String[] {
				"没有用品"
			};

			listCodes = new int[] {
				-99
			};

			cr = null;
			dis = null;

		} else {
			listLabels = new String[itemNum + 1];
			listCodes = new int[itemNum + 1];

			cr = new int[itemNum + 1];
			dis = new String[itemNum + 1];

			listLabels[0] = labels2[6];

			listCodes[0] = -99;
			cr[0] = -999999;

			dis[0] = "";

		}

		int i = 1;

		e1 = list.elements();
		while (e1.hasMoreElements()) {
			Item2 ic = (Item2) e1.nextElement();
			if (Item2.getTypeForId(ic.itemId) == 7) {
				listCodes[i] = ic.itemId + 1000;
				listLabels[i] = ic.name;

				cr[i] = ic.count;
				dis[i] = ic.description;

				i++;
			}
		}
		TextMenu.current = new TextMenu(2, 2,
								  screenWidth - 4, centerY, listLabels, cr, -1, -1, -1, -1,
								  dis);

		menuMode = mode;

	}

	/**
	 * Offers count choices between scr_iCount and col. When the range holds at most five values
	 * the rows are 1 and col, otherwise 1, 5 and col. For example col 12 gives codes 1001, 1005
	 * and 1012, and col 4 gives 1001 and 1004.
	 */
	final void showCountMenu(int col ,int scr_iCount ,int mode) {
		int[] tCount = new int[] {
			1 , 5 , col
		};
		int I_mutSel = 4;
		if (col - scr_iCount + 1 <= 5) {
			I_mutSel = 3;
			tCount = new int[] {
				1 , col
			};
		}
		altLabels = new String[I_mutSel];
		altCodes = new int[I_mutSel];

		String[] dis = new String[I_mutSel];

		altLabels[0] = "返回";
		altCodes[0] = -99;

		dis[0] = "请选择数量";

		for (int i = 1; i < I_mutSel; i++) {
			altLabels[i] = "" + tCount[i - 1];
			altCodes[i] = tCount[i - 1] + 1000;

			dis[i] = dis[0];

		}

		TextMenu.current = new TextMenu(-1, -1, -1, -1,
								  altLabels, null, -1, -1, -1, -1, dis);
		menuMode = mode;
		setSoftKeys(okCommand , null);
	}

	/**
	 * Opens the storage menu in menuMode 29; altKind is reset so no earlier slot leaks into a new
	 * deposit.
	 */
	final void showStorageMenu(){
		altKind = -1;
		String dis[] = {
			"已用:" + bagUsed
				+"\n容量:"+bagCapacity ,
				"寄存物品", "提取物品"};
		TextMenu.current = new TextMenu(-1, -1, -1, -1,
								  new String[] {"返回","寄存物品","提取物品"}, null, -1, -1, -1, -1, dis);
		menuMode = 29;
		setSoftKeys(okCommand , null);

	}

	/**
	 * Lists every entry of list in menuMode mode with the cursor on row cursor. Each code is the
	 * entry's key plus 1000, and while data is loading a single placeholder row is shown. Mode 12
	 * marks items for sale and turns row 0 into the publish row; mode 14 shows the seller and
	 * prices.
	 */
	final void showBagMenu(Hashtable list, int mode, int cursor) {
		if (!Unit.dataLoaded) {
			listLabels = new String[] {
				"资料更新中"
			};
			listCodes = new int[] {
				-99
			};
			TextMenu.current = new TextMenu(2, 2,
									  screenWidth - 4, centerY, listLabels, null, -1, -1, -1, -1,
									  null);

			TextMenu.current.select(cursor);
			menuMode = mode;
			setSoftKeys(okCommand, cancelCommand);
			return;
		}

		int itemNum = list.size();

		listLabels = new String[itemNum + 1];
		listCodes = new int[itemNum + 1];

		int[] cr = new int[itemNum + 1];
		String[] dis = new String[itemNum + 1];

		listLabels[0] = labels2[6];
		listCodes[0] = -99;
		cr[0] = -999999;

		// The header row gives the entry count over a capacity of 30.
		dis[0] = "背包容量: " + itemNum
			+ " / " + 30;
		if (mode == 14) {
			Unit gUnit = Unit.findById(currentPlayerId);
			if (gUnit == null) {
				dis[0] = "";
			} else {
				dis[0] = gUnit.icon + "\n" + gUnit.name;
			}
		}

		int sCount = 0;
		int i = 1;
		Enumeration e1 = list.keys();
		while (e1.hasMoreElements()) {
			Integer keya = (Integer) e1.nextElement();

			Item2 ic = (Item2) list.get(keya);
			byte type_ = Item2.getTypeForId(ic.itemId);

			listCodes[i] = keya.intValue() + 1000;
			listLabels[i] = ic.name + " (" +
				Item2.categoryNames[type_]+")";
			// Equipped items get a marker prefix and cannot be sold.
			if (Unit.scratch.hasEquipped(ic.itemId, keya.intValue())) {
				listLabels[i] = "[装]" + listLabels[i];
			}
			cr[i] = ic.count;
			dis[i] = ic.description;
			if (mode == 12) {
				String temp = "";
				// In sale mode, rows with a sale quantity are marked and counted. Quest items and
				// worn items get code 0, so picking them does nothing.
				if (type_ != 3 &&
					Unit.scratch.hasEquipped(ic.itemId, keya.intValue()) == false) {
					if (ic.stock > 0) {
						temp = "[卖" + "]";
						dis[i] = "卖" + ic.stock + "个, 每个价值:" + myFormat(
							ic.value) + "\n" + dis[i];
						sCount++;
					}
				} else {
					dis[i] = "任务品和身上的装备不能卖";
					listCodes[i] = 0;
				}
				listLabels[i] = temp + listLabels[i];
			}
			if (mode == 14) {
				dis[i] = "每个价值:" + myFormat(ic.value) + "\n" +
						 dis[i];
			}
			i++;
		}
		if (mode == 12) {
			listLabels[0] = labels2[0];
			// Code 1 << 16 is 65536, which the selling mode reads as "publish the stall".
			listCodes[0] = 1 << 16;

			if (sCount > 0) {
				dis[0] = "一共销售" + sCount + "件物品";
			} else {
				dis[0] = "没有物品销售";
			}
		}

		TextMenu.current = new TextMenu(2, 2,
								  screenWidth - 4, centerY, listLabels, cr, -1, -1, -1, -1,
								  dis);
		TextMenu.current.select(cursor);
		menuMode = mode;
		setSoftKeys(okCommand, cancelCommand);
	}

	/**
	 * Opens the action menu for an item by type. Types 2, 4, 5, 11 and 12 can be worn or dropped,
	 * types 3 and 8 to 10 only dropped, and types 6 and 7 used or dropped. Returns false, opening
	 * nothing, when a menu is already open, the item is null or the type is not listed.
	 */
	final boolean showItemActionMenu(Item2 it, int mode) {
		String[] subName1 = {
			"返回" ,
				"使用",
				"丢掉1个",
				"丢10个",
				"丢全部",
		};
		int[] subCode1 = {
			-99 , 10802 , 10801 ,
				10800, 10787,
		};
		String[] subName2 = {
			"返回" , "装备/卸载", "丢掉"
		};
		int[] subCode2 = {
			-99 , 10803, 10801
		};
		String[] subName3 = {
			"返回" ,  "丢掉1个",
				"丢10个",
				"丢全部",
		};
		int[] subCode3 = {
			-99 , 10801 , 10800,
				10787,
		};

		if (TextMenu.current != null) {
			return false;
		}

		if (it == null) {
			return false;
		}

		switch (Item2.getTypeForId(it.itemId)) {

			case 2:
			case 4:
			case 5:
			case 11:
			case 12:
				itemActionLabels = subName2;
				itemCodes = subCode2;
				break;

			case 3:
			case 8:
			case 9:
			case 10:
				itemActionLabels = subName3;
				itemCodes = subCode3;
				break;

			case 6:
			case 7:
				itemActionLabels = subName1;
				itemCodes = subCode1;
				break;

			default:
				return false;
		}

		String dis[] = new String[1];

		dis[0] = "物品: " + it.name;
		TextMenu.current = new TextMenu(-1, -1, -1, -1,
								  itemActionLabels, null, -1, -1, -1, -1, dis);
		menuMode = 7;

		return true;
	}

	/**
	 * Lists the skills in Unit.skillIds (five slots, -1 for empty) in menuMode 11. Each code is
	 * the skill's item id; row 0 shows the mana value.
	 */
	final void showSkillMenu() {
		String[] NoSkill = {
			"没有技能"
		};

		int count = 0;

		for (int i = 0; i < 5; i++) {
			if (Unit.skillIds[i] != -1) {
				count++;
			}
		}
		if (count <= 0) {
			TextMenu.current = new TextMenu(-1, -1, -1, -1,
									  NoSkill, null, -1, -1, -1, -1, null);
			skillIds = new int[] {
				-99
			};
			menuMode = 11;

			return;
		}

		String[] strName = new String[count + 1];
		String[] dis = new String[count + 1];

		skillIds = new int[count + 1];

		strName[0] = labels2[6];
		dis[0] = "内力:" +
				 Unit.scratch.mp;

		skillIds[0] = -99;

		int i = 1;
		for (int j = 0; j < 5; j++) {
			if (Unit.skillIds[j] != -1) {
				Item2 item1 = (Item2) Item2.itemsById.get(new Integer(
					Unit.skillIds[j]
				));
				if (item1 != null) {
					strName[i] = item1.name;
					dis[i] = item1.description;
					skillIds[i] = item1.itemId;
				}
				i++;
			}
		}

		TextMenu.current = new TextMenu(-1, -1, -1, -1,
								  strName, null, -1, -1, -1, -1, dis);

		menuMode = 11;
	}

 // 金额按 金/银/铜 格式化
 final public static String myFormat(int value)
 {
  int golden = value / 10000;
  int silver = (value % 10000) / 100;
  int copper = (value % 10000) % 100;
  return (golden > 0 ? ("金:" + golden) : "") +
		  (golden > 0 || silver > 0 ? ("银:" + silver) : "") +
		  ("铜:" + copper);
 }

 /**
  * Builds the profile of unit c as a one-row detail menu in menuMode 5. direction holds race * 2 +
  * gender: for example 5 gives race 2, the gender label at index 3, and infoLabels[4] because race
  * 2 is even. Level and health are hidden unless getDirection matches the player's, and money and
  * stats appear only for the player's own profile once data is loaded.
  */
 final void showPlayerInfo(Unit c) {

		if (c != null) {
			String typeN = "怪人";
			if (c.range == 0) {
				typeN = "无职业";
			}
			if (c.range == 1) {
				typeN = "法师";
			}
			if (c.range == 2) {
				typeN = "牧师";
			}
			if (c.range == 512) {
				typeN = "战士";
			}

			int golden = Unit.money / 10000;
			int silver = (Unit.money % 10000) / 100;
			int copper = (Unit.money % 10000) % 100;

			String specList = c.name + "\n";
			if (c.portrait != null && c.portrait.length() != 0) {
				specList += "公会:" + c.portrait + "\n";
			}
			specList += (c.direction / 2 % 2 == 0 ? infoLabels[4] : infoLabels[5]);

			//调查是否是自己
			if (c.getDirection() == Unit.scratch.getDirection()) {
				specList += " 等级: " + c.rank + "\n";
			} else {
				specList += " 等级: ??? \n";
			}
			specList += raceNames[c.direction / 2]
				+ (c.direction % 2 == 0 ? labels2[4] : labels2[3])
				+ typeN + "\n";

			if (c == Unit.scratch && Unit.dataLoaded) {
				specList += golden + "金" + silver + "银" + copper + "铜" +
						 "\n";
			}
			//---------------// 生命值，魔法值
			if (c.getDirection() == Unit.scratch.getDirection()) {
				specList += "生命: " + c.hp +
						"/" + c.maxHp +
						"\n" +
						(c.range == 0x200 ? "怒气:" : "魔法:") +
						c.mp +
						"/" + c.maxMp +
						"\n";
			} else {
				specList += "生命: ???/??? \n" +
						(c.range == 0x200 ? "怒气:" : "魔法:") +
						"???/???\n";
			}
			if (c == Unit.scratch && Unit.dataLoaded) {
				specList += "经验:" + Unit.exp +
						"/" +
						Unit.nextLevelExp +
						"\n" +
						"荣誉: " +
						c.honor + "\n" +
						"力量:" +
						Unit.strength + "\n" +
						"敏捷:" +
						Unit.agility + "\n" +
						"耐力: " +
						Unit.stamina + "\n" +
						"智慧:" +
						Unit.wisdom + "\n";
			}

			String[] subName2 = new String[] {
				labels2[6] , "更新(*8)"};
			TextMenu.current = new TextMenu(-1, -1, -1, -1,
									  subName2, null, -1, -1, -1, -1, new String[]{specList});
			menuMode = 5;
			setSoftKeys(okCommand , cancelCommand);

		}
	}

	/**
	 * Shows one row per channel. Bit 0x100 << i set means channel i is off, so a mask of 0x300
	 * shows the first two as off. The cursor is placed on row cursor in menuMode 16.
	 */
	final void showChatChannelMenu(int cursor, int Content) {
		String[] ChannelName = new String[] {
			"PK" ,
				"组队" ,
				"战斗动画" ,
				"滚动聊天" ,
				"世界聊天" ,
				"本地聊天" ,
				"公会聊天",
		};
		String[] subName3 = new String[ChannelName.length + 1];
		subName3[0] = labels2[0];

		// 从第8位起每个频道占一位
		int mutSel = (1 << 8);
		for (int i = 0; i < ChannelName.length; i++) {
			subName3[i + 1] = ChannelName[i] +
					((Content & mutSel) == 0 ? ":开" : ":关");
			mutSel <<= 1;
		}

		TextMenu.current = new TextMenu(-1, -1, -1, -1,
								  subName3, null, -1, -1, -1, -1, null);
		TextMenu.current.select(cursor);

		menuMode = 16;
	}

	/**
	 * Makes the action of the trigger at (tX, tY). Kind 2 in the low nibble builds a type 4
	 * command from bytes 4 and 5 and a 12-bit value; kind 4 loads script byte 4. Returns null for
	 * no trigger or other kinds.
	 */
	final ScriptCommand buildAction(Unit unit ,byte tX ,byte tY){
		 ScriptCommand command =null;
		 byte[] rowData = findTriggerRecord(tX, tY);
		 if(rowData == null)
			 return null;
				switch (rowData[2] & 0xF) {
				 case 2: {
				  // The value joins the high nibble of byte 2, moved to bits 8 to 11, with byte 3.
				  // For example 0x32 and 0x10 give 0x310.
				  short speedOrPF = (short) ((short) ((rowData[2] << 4) & 0xF00) | (rowData[3] & 0xFF));
				  command = new ScriptCommand((byte) 4,
						unit.unitId, (short) rowData[4], (short) rowData[5], speedOrPF);
				  break;
				 }
				 case 4:
					loadItemInfo(rowData[4]);	 //Item ID
				  if (ScriptCommand.commandList == null) {
					// The script must come from the server, so the map view resumes it later
					// through 271.
					flags = 271;
					break;
				  }
				  showMainList();
					break;
				 default:
					break;
				}

				return command;
}

	/**
	 * Builds the poll request (type 12). type_ is sent as p and index as t, and callers pass the
	 * account id and server time. The request also carries the map id, the flags from buildFlags,
	 * the cached sprite ids, the queued commands and chat, and the session.
	 */
	private String buildRequestUrl(int type_ ,int index){

		// 没有待发指令时补一个切断动作的指令
		if (ScriptCommand.readyCommands.isEmpty()
			&& Unit.scratch != null && Unit.scratch.bodyItem >= 0) {
			Unit.scratch.bodyItem = -1;
			ScriptCommand comm = new ScriptCommand((byte) 19
				, type_ ,-1);
			ScriptCommand.readyCommands.addElement(comm);
		}

		String flowOfScript = ScriptCommand.flushToBytes(true);

		byte cb = buildFlags();

		String map = "";
		Enumeration eM = imageCache.keys();

		while (eM.hasMoreElements()) {
			Integer count = (Integer) eM.nextElement();
			map += count + ",";
		}

		String request = serverUrls[serverIndex];
		request += "/servlet/h?r=";
		request += "12&p=" + type_ + "&t=" + index
			+ "&mapID=" + mapId + "&lf=" + cb
			+ "&m=" + map;
		if (flowOfScript != null && flowOfScript.length() > 0) {
			request += "&d=" + flowOfScript;
		}
		request += takeChatParam(); //聊天参数
		 return request + "&s=" + sessionId;
	}

	/**
	 * Drains logBuffer into a msg parameter. writeUTF adds a two-byte length, so "hi" is sent as
	 * "00026869".
	 */
	static final String takeChatParam()
		   {
	   if (logBuffer.length() <= 0)
		 return "";

	   String text = logBuffer.toString();
	   logBuffer.setLength(0);
	   return "&msg=" + bytesToHex(stringToBytes(text));
	   }

	/**
	 * Polls with request 21 at most every 3 seconds while planning a battle round, carrying chat
	 * and the server time.
	 */
	final void sendPeriodicUpdate() {
		 if (!network.hasPending() && System.currentTimeMillis() >= lastActionTime) {
		 String chatMSG = takeChatParam();
		 String url = buildPlayerUrl((byte) 21, accountId);
		 url += chatMSG + "&t=" + serverTime;
		 url += "&s=" + sessionId;
		 network.enqueue(url);

		 lastActionTime = System.currentTimeMillis() + 3000L; //3秒后才再呼叫

	   }
	}

 /**
  * Asks for map data (request 13). forceFull sends all queued commands and resets the saved bytes;
  * otherwise only pendingActions is sent, and it is emptied.
  */
 final void sendStatusUpdate(boolean forceFull) {
   String url = buildPlayerUrl((byte) 13,
							 accountId);
   url += "&mapID=" + mapId +
		   "&t=" + serverTime;

   String flowOfScript;

   if (forceFull)
   {
	flowOfScript = ScriptCommand.flushToBytes(true);
	ScriptCommand.savedBytes =
		new byte[0];
   } else {
	flowOfScript =
		bytesToHex(ScriptCommand.serialize(
		 pendingActions.
				elements(), true));

	   pendingActions.removeAllElements();
	 }

	 if (flowOfScript != null && flowOfScript.length() > 0) {
	   url += "&d=" + flowOfScript;
	 }

	 //---------------加入聊天内容
	 url += takeChatParam();
	 byte cb = buildFlags();

	 String mList = "";
	 Enumeration eM = imageCache.keys();
	 while (eM.hasMoreElements()) {
	   Integer count = (Integer) eM.nextElement();
	   mList += count + ",";
	 }

	 url += "&lf=" + cb +
		 "&m=" + mList +
		 "&s=" + sessionId;
	network.enqueue(url);
  }

 /*
 * 依图片和地图资料是否为空给出控制字节
 */
  public final byte buildFlags() {
   // Sets bits for data the client lacks. Channel bits of the player's flags (bits 8 and up) clear
   // matching bits of 0x70. Missing tiles add 12, a missing world map adds 1, and a stale battle
   // map adds 2. For example flags 0x4000 leave 0x30, and with nothing loaded the result is 0x3F.
   byte flags = baseFlags;
   if (Unit.scratch != null) {
	 flags &= ~(byte) (Unit.scratch.flags >> 8);
   }

   byte cb = (byte) ((byte) (flags
			| (tileImages == null ? 12 : 0))
		   | (mapData == null ? 1 : 0));
   if (focusId != mapId
	   || mapTiles == null) {
	 cb |= 2;
   }
   return cb;
 }

 /**
  * Map-load state 14. It requests the map until a reply comes, then returns 15 for the map view or
  * 271 to resume a loaded script. A server logout byte returns 5, and a bad reply is dropped so it
  * is requested again.
  */
 final int handleMapLoad(int eventType ,int param){
	 switch(eventType){
		 case 1:
			if (!network.hasPending()) {
				sendStatusUpdate(true);
			}
			ScriptCommand.clearAll();
			Unit.clearAll();
			frameCounter = 0;
			break;
		case 2:
			if (!network.hasPending()) {
				sendStatusUpdate(true);
			}
			if (network.data == null) {
				sleepMillis(300L);
				break;
			}
			if (network.data[0] == 19) {
				showError(labels2[9], null);
				network.data = null;
				return 5;
			}

			try {
				int rld = readResponse();
				if (rld != 0) {
					return rld;
				}

				if (ScriptCommand.commandIndex < 0 || ScriptCommand.commandList == null) {
					return 15;
				}
				return 271;
			} catch (Exception e) {
				network.data = null;
				break;
			}

		case 3:
			// Unread mail is announced once per session, guarded by Unit.flagged.
			if (!Unit.flagged && Unit.unreadMail > 0) {
				ScriptCommand.addNotice(
					"你有" + Unit.unreadMail +
					"封邮件,请注意查收!");
				Unit.flagged = true;
			}
			break;

		case 4:
			paintLoading(screenGraphics);
			break;

		default:
			break;
	 }
	return 0;
  }

    public final void loadState(DataInputStream in) {
        try {
            serverTime = in.readInt();
            Unit.readUnits(in, true, accountId);
            Unit.relinkLeaders(true);
            // readMap may change mapId, so the id is saved first. A changed map empties
            // imageCache.
            short oldMapid = mapId;
            boolean hasTextures = readMap(in, false);
            if (oldMapid != mapId) {
                imageCache.clear();
            }
            // The trigger records and lookup table are present in the stream only when
            // readMap reports textures. Reading them otherwise would misalign the stream.
            if (hasTextures) {
                readTriggerRecords(in);
                readLookupTable(in);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Reads one round: server time, round, unit count, planning time, then 12-byte commands that
     * replace the ready queue. After them come the outcome slot and an optional reward. Always
     * returns 0.
     */
    private int readTurnData(DataInputStream is) throws IOException {
        serverTime = is.readInt();
        byte round = is.readByte();
        Unit.unitCount = is.readShort();
        flagByte = round;
        turnTimeLeft = is.readInt();
        turnClock = System.currentTimeMillis();
        short count = is.readShort();
        ScriptCommand.readyCommands.removeAllElements();
        // Each command takes 12 bytes. Commands with type 0 are still read but not registered.
        for (byte i = 0; i < count; i++) {
            byte[] data = new byte[12];
            readFully(is, data, 0, 12);
            ScriptCommand command;
            if ((command = new ScriptCommand(data)).type != 0) {
                ScriptCommand.enqueue(command);
            }
        }
        activeSlot = is.readByte();
        if (is.readByte() > 0) {
            TextMenu.current = readReward(is);
        }
        return 0;
    }

    /**
     * Battle-result state 24. Entry logs the outcome when the chat form is on screen and reports
     * the battle id to a running script whose previous command started it. The tick animates the
     * winners and returns to the map after 10 seconds or when the reward menu is closed.
     */
    final int handleBattleResult(int eventType, int key) {
        switch (eventType) {
            case 1:
                if (MainMidlet.display.getCurrent() == infoForm) {
                    String msg = "\u6218\u6597\u5b8c\u7ed3:";
                    switch (activeSlot) {
                        case 0:
                            msg += "\u80dc\u5229";
                            break;
                        case 1:
                        case 2:
                            msg += "\u6b7b\u4ea1";
                            break;
                        case 3:
                            msg += "\u5e73\u624b";
                            break;
                        default:
                            break;
                    }

                    appendChatLine(msg);
                }

                frameCounter = 0;
                // A script command of type 11 started this battle, so its index, type and battle
                // id go back to the server in the script messages.
                if (ScriptCommand.commandIndex > 0 &&
                        ScriptCommand.commandIndex - 1 < ScriptCommand.commandList.length &&
                        ScriptCommand.commandList[ScriptCommand.commandIndex - 1].type == 11) {
                    ScriptCommand.messages.addElement(ScriptCommand.encodeCommand((byte)(ScriptCommand.commandIndex - 1), (byte)11, battleId));
                }

                // turnClock is used here as a deadline in milliseconds. State 2 returns 14 once ten
                // seconds have passed.
                turnClock = System.currentTimeMillis() + 10000L;
                break;
            case 2:
                // # is turned into the ## chat code, so the chat form can open from this screen.
                if (key == 35) {
                    key = 8995;
                }

                keyMapMode = moveCursor(key, keyMapMode, false);

                if (turnClock < System.currentTimeMillis()) {
                    return 14;
                }

                ++frameCounter;

                if (activeSlot == 0) {
                    int base = 0;
                    // Animates the player's own side, slots 10 to 19 when the player sits there.
                    // For frameCounter 0 to 7, reserved cycles 2, 2, 1, 1, 0, 0, 1, 1, choosing
                    // sprite columns.
                    if (Unit.scratch.slotIndex >= 10) {
                        base = 10;
                    }

                    for (int i = 0 + base; i < 10 + base; ++i) {
                        Unit u;
                        if ((u = Unit.slots[i]) != null) {
                            u.reserved = (byte) ((((frameCounter >> 1) & 3) == 0) ? 2 : ((frameCounter >> 1) & 1));
                        }
                    }
                }

                ScriptCommand.processQueues();

                if (TextMenu.current != null && MainMidlet.display.getCurrent() == this
                        && TextMenu.current.handleKey(key, keyCode) >= 0) {
                    TextMenu.current = null;
                    return 14;
                }
                break;
            case 3:
                TextMenu.current = null;
                battleId = -1;
                Unit.scratch.reserved = 0;
                break;
            case 4:
                if (TextMenu.current != null) {
                    drawBattleScene(screenGraphics);
                    drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                    drawShapes(screenGraphics);
                    TextMenu.current.paint(screenGraphics);
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Reads a reward and builds a small menu of label-value rows: a level-up row first when the
     * level rose, then experience, honour, copper, then one row per item. With two items and no
     * level-up there are five rows. Experience is added to Unit.exp, and any trailing bytes are
     * game state.
     */
    public static final TextMenu readReward(DataInputStream is) {
        try {
            int bronze = is.readInt();
            int rongyu = is.readInt();
            int exp = is.readInt();
            Unit.exp += exp;
            byte level = is.readByte();
            byte n = is.readByte();
            int index = 0;
            String[] names;
            int[] values;
            if (Unit.scratch != null && level > Unit.scratch.rank) {
                names = new String[n + 4];
                values = new int[n + 4];
                names[0] = "\u5347\u7ea7!";
                values[0] = level;
                index++;
            } else {
                names = new String[n + 3];
                values = new int[n + 3];
            }
            names[index] = "\u7ecf\u9a8c";
            values[index] = exp;
            index++;
            names[index] = "\u8363\u8a89";
            values[index] = rongyu;
            index++;
            names[index] = "\u94dc\u5e01";
            values[index] = bronze;
            index++;

            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    String name = is.readUTF();
                    byte amount = is.readByte();
                    names[index] = name;
                    values[index] = amount;
                    index++;
                }
            }

            if (is.available() > 0) {
                Unit.loadGameState(is);
            }

            return new TextMenu(10, screenHeight - 38, screenWidth - 20, 36, names, values, -1, -1, -1, -1, null);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Turn-playback state 23. It sends pending actions on entry when the battle is over, plays
     * queued commands each tick, and when they run out goes to planning (21) or the result (24).
     */
    final int handleTurn(int eventType, int key) {
        switch (eventType) {
            case 1:
                if (activeSlot != -1) {
                    sendStatusUpdate(false);
                }
                break;
            case 2:
                keyMapMode = moveCursor(key, keyMapMode, false);

                if (ScriptCommand.pump() <= 0) {
                    if (activeSlot == -1) {
                        return 21;
                    }

                    return 24;
                }
                break;
            case 4:
                drawBattleScene(screenGraphics);
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                drawShapes(screenGraphics);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Submit state 22. It sends the round's commands as request 31 and waits for the reply,
     * resending without chat each second while none comes. Cancel returns to the map.
     */
    final int handleSubmit(int eventType, int key) {
        String url;
        switch (eventType) {
            case 1:
                url = bytesToHex(ScriptCommand.serialize(ScriptCommand.readyCommands.elements(), false));
                url = buildUrl(31, accountId, battleId, url) + takeChatParam() + "&s=" + sessionId;
                network.enqueue(url);
                lastActionTime = System.currentTimeMillis() + 1000L;
                frameCounter = 0;
                for (int i = 0; i < Unit.slots.length; ++i) {
                    if (Unit.slots[i] != null) {
                        Unit.slots[i].reserved = 0;
                    }
                }
                break;
            case 2:
                sleepMillis(100L);
                if (key == 65537) {
                    return 14;
                }

                keyMapMode = moveCursor(key, keyMapMode, false);
                int result;
                if ((result = processResponse()) != 0) {
                    return result;
                }

                // resend the planned commands while no reply has arrived
                if (!network.hasPending() && System.currentTimeMillis() > lastActionTime) {
                    url = bytesToHex(ScriptCommand.serialize(ScriptCommand.readyCommands.elements(), false));
                    url = buildUrl(31, accountId, battleId, url) + "&s=" + sessionId;
                    network.enqueue(url);
                }

                ++frameCounter;
                for (int i = 0; i < Unit.slots.length; ++i) {
                    Unit u;
                    // Monsters (ids 100 to 999) switch frames every third tick while waiting.
                    if ((u = Unit.slots[i]) != null && u.unitId < 1000 && u.unitId >= 100 && frameCounter % 3 == 0) {
                        u.reserved = (byte) (u.reserved ^ 1);
                    }
                }
                break;
            case 3:
                Unit.unitCount = 0;
                break;
            case 4:
                paintMain(screenGraphics);
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Planning state 21: the player sets up to two commands for the round. The cursor picks a
     * slot, the menu key or select opens the action menu, and the round is submitted at two
     * commands, when time runs out, or when the player's unit is dead or gone.
     */
    final int handlePhase(int eventType, int key) {
        switch (eventType) {
            case 1:
                ScriptCommand.readyCommands.removeAllElements();
                setSoftKeys(menuCommand, null);
                needRedraw = true;

                if (keyMapMode < 0 || keyMapMode > 19) {
                    keyMapMode = 0;
                }

                // On the first round the cursor starts on the opposing side; for example a player
                // in slots 10 to 19 starts at the first occupied slot from 1 to 9.
                if (flagByte <= 0) {
                    if (Unit.scratch.slotIndex >= 10) {
                        keyMapMode = findNextSlot((byte) -1, (byte) 0, (byte) 9);
                    } else {
                        keyMapMode = findNextSlot((byte) 7, (byte) 10, (byte) 19);
                    }
                }

                for (int i = 0; i < Unit.slots.length; ++i) {
                    if (Unit.slots[i] != null) {
                        // -17 clears bit 0x10, whose marker drawHpBars draws, for every unit.
                        Unit.slots[i].flags &= -17;
                    }
                }

                menuMode = 0;
                TextMenu.current = null;
                lastActionTime = System.currentTimeMillis() + 2000L;
                Unit.unitCount = 0;
                frameCounter = 0;

                for (int i = 0; i < Unit.slots.length; ++i) {
                    if (Unit.slots[i] != null) {
                        Unit.slots[i].reserved = 0;
                    }
                }
                break;
            case 2: {
                if (Unit.scratch.hp <= 0) {
                    return 22;
                }

                if (Unit.slots[Unit.scratch.slotIndex] == null) {
                    return 22;
                }

                ++frameCounter;
                for (int i = 0; i < Unit.slots.length; ++i) {
                    Unit u;
                    if ((u = Unit.slots[i]) != null && u.unitId < 1000 && u.unitId >= 100 && frameCounter % 3 == 0) {
                        u.reserved = (byte) (u.reserved ^ 1);
                    }
                }

                sendPeriodicUpdate();
                int result;
                if ((result = processResponse()) != 0) {
                    return result;
                }

                ScriptCommand.processQueues();
                // count down the time left for planning this round
                if (System.currentTimeMillis() - turnClock > 200L) {
                    long now = System.currentTimeMillis();
                    turnTimeLeft = (int) ((long) turnTimeLeft - (now - turnClock));
                    turnClock = now;
                }

                if (TextMenu.current != null) {
                    if (key == 65537) {
                        setSoftKeys(menuCommand, null);
                        TextMenu.current = null;
                        menuMode = 0;
                        break;
                    }

                    if (key == 65536) {
                        key = 53;
                    }

                    switch (menuMode) {
                        case 6:
                            // Codes are item ids plus 1000; the item command (subtype 7) targets
                            // the slot under the cursor.
                            if ((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
                                ScriptCommand command = new ScriptCommand((byte) 25, accountId, (short) 7, (short) keyMapMode, key - 1000);
                                ScriptCommand.readyCommands.addElement(command);
                                key = -99;
                            }
                            break;
                        case 10: {
                            // Rows map to the chord codes, so the menu and the chords reach the
                            // same actions in moveCursor.
                            int[] codes = {10801, 10802, 10803, 10804, 10805, 10806, 8995, -99};
                            key = keyToIndex(key, TextMenu.current, codes);
                            break;
                        }
                        case 11:
                            if ((key = keyToIndex(key, TextMenu.current, skillIds)) > 0) {
                                ScriptCommand command = new ScriptCommand((byte) 25, accountId, (short) 2, (short) keyMapMode, (short) key);
                                ScriptCommand.readyCommands.addElement(command);
                            }
                            break;
                        default:
                            break;
                    }

                    if (key != 0 && TextMenu.current != null) {
                        TextMenu.current = null;
                        menuMode = 0;
                        setSoftKeys(menuCommand, null);
                    }
                }

                // Any other key moves the cursor or, with clicked set, queues an action; the round
                // is submitted once two are queued.
                if (key != 65538 && key != 53) {
                    if (key != 0) {
                        keyMapMode = moveCursor(key, keyMapMode, true);
                    }

                    if (!autoSend && (ScriptCommand.readyCommands.size() >= 2 || turnTimeLeft <= 0)) {
                        return 22;
                    }
                    break;
                }

                String[] labels = new String[]{"攻击(*1)", "技能(*2)", "逃跑(*3)", "防御(*4)", "物品(*5)", "移动(*6)", "聊天(##)", "返回"};
                TextMenu.current = new TextMenu(-1, -1, -1, -1, labels, null, -1, -1, -1, -1, null);
                menuMode = 10;
                setSoftKeys(okCommand, cancelCommand);
                break;
            }
            case 3:
                clearCommands();
                TextMenu.current = null;
                break;
            case 4: {
                drawBattleScene(screenGraphics);
                drawSlotSelection(screenGraphics, keyMapMode);

                drawStatusBar(screenGraphics, (char) (cursorPos >> 8), network.hasPending());
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                drawShapes(screenGraphics);
                String status;
                // The number of queued commands picks the label: 0 and 1 show which plan is being
                // made, 2 shows that planning is done.
                switch (ScriptCommand.readyCommands.size()) {
                    case 0:
                        status = "计划 1";
                        break;
                    case 1:
                        status = "计划 2";
                        break;
                    case 2:
                        status = "结束";
                        break;
                    default:
                        status = "[BUG]" + ScriptCommand.readyCommands.size();
                        break;
                }
                // turnTimeLeft is in milliseconds, so the value in parentheses is whole seconds left.
                status = status + " (" + turnTimeLeft / 1000 + ")";
                drawOutlinedText(screenGraphics, 16777215, status, centerX, 2, 17);

                if (TextMenu.current != null) {
                    TextMenu.current.paint(screenGraphics);
                }
                break;
            }
            default:
                break;
        }

        return 0;
    }

    // slots 0-9 and 10-19 are the two sides; the keypad moves the cursor between them
    final byte moveCursor(int key, byte pos, boolean clicked) {
        ScriptCommand cmd = null;
        switch (key) {
            case 49:
                pos = findNextSlot(pos, (byte) 0, (byte) 9);
                break;
            case 50:
                // Up from the top row wraps to the bottom: 0 to 8, 1 to 9, 10 to 18, 11 to 19.
                if (pos == 0) {
                    pos = 8;
                } else if (pos == 1) {
                    pos = 9;
                } else if (pos == 10) {
                    pos = 18;
                } else if (pos == 11) {
                    pos = 19;
                } else {
                    pos = (byte) (pos - 2);
                }
                break;
            case 51:
                pos = findNextSlot(pos, (byte) 10, (byte) 19);
                break;
            case 52:
                // Left from a left-column slot crosses to the other side's right column, for
                // example 0 to 11 and 10 to 1.
                if (pos == 0) {
                    pos = 11;
                } else if (pos == 2) {
                    pos = 13;
                } else if (pos == 4) {
                    pos = 15;
                } else if (pos == 6) {
                    pos = 17;
                } else if (pos == 8) {
                    pos = 19;
                } else if (pos == 10) {
                    pos = 1;
                } else if (pos == 12) {
                    pos = 3;
                } else if (pos == 14) {
                    pos = 5;
                } else if (pos == 16) {
                    pos = 7;
                } else if (pos == 18) {
                    pos = 9;
                } else {
                    pos = (byte) (pos - 1);
                }
                break;
            case 54:
                if (pos == 1) {
                    pos = 10;
                } else if (pos == 3) {
                    pos = 12;
                } else if (pos == 5) {
                    pos = 14;
                } else if (pos == 7) {
                    pos = 16;
                } else if (pos == 9) {
                    pos = 18;
                } else if (pos == 11) {
                    pos = 0;
                } else if (pos == 13) {
                    pos = 2;
                } else if (pos == 15) {
                    pos = 4;
                } else if (pos == 17) {
                    pos = 6;
                } else if (pos == 19) {
                    pos = 8;
                } else {
                    pos = (byte) (pos + 1);
                }
                break;
            case 56:
                if (pos == 8) {
                    pos = 0;
                } else if (pos == 9) {
                    pos = 1;
                } else if (pos == 18) {
                    pos = 10;
                } else if (pos == 19) {
                    pos = 11;
                } else {
                    pos = (byte) (pos + 2);
                }
                break;
            case 8995:
                showChatRoom();
                break;
            case 10794:
                autoMode = !autoMode;
                break;
            case 65536:
                submitChatInput();
                break;
            case 65539:
                dialogForm = null;
                currentDisplayable = this;
                break;
            default:
                break;
        }

        if (!clicked) {
            return pos;
        }

        switch (key) {
            case 10801:
                // Attack aims at pos, the slot under the cursor. 10803, 10804 and 10806 queue
                // subtypes 6, 3 and 5 with no target, and the skill and item codes open menus that
                // queue their own commands.
                cmd = new ScriptCommand((byte) 25, Unit.scratch.unitId, (short) 1, (short) pos, -1);
                break;
            case 10802:
                showSkillMenu();
                setSoftKeys(okCommand, cancelCommand);
                break;
            case 10803:
                cmd = new ScriptCommand((byte) 25, Unit.scratch.unitId, (short) 6, (short) -1, -1);
                break;
            case 10804:
                cmd = new ScriptCommand((byte) 25, Unit.scratch.unitId, (short) 3, (short) -1, -1);
                break;
            case 10805:
                showItemMenu(Item2.itemsById, 6);
                setSoftKeys(okCommand, cancelCommand);
                break;
            case 10806:
                cmd = new ScriptCommand((byte) 25, Unit.scratch.unitId, (short) 5, (short) -1, -1);
                break;
            default:
                break;
        }

        if (cmd != null) {
            if (ScriptCommand.readyCommands.size() >= 2) {
                return pos;
            }

            ScriptCommand.readyCommands.addElement(cmd);
        }

        return pos;
    }

    /**
     * Returns the first occupied slot after base in [min, max], wrapping to min. A base outside
     * the range becomes min, and base is returned when nothing else is found. For example (7, 10,
     * 19) searches 11 to 19 and falls back to 10.
     */
    final byte findNextSlot(byte base, byte min, byte max) {
        if (base < min || base > max) {
            base = min;
        }

        for (byte i = (byte) (base + 1); i <= max; ++i) {
            if (Unit.slots[i] != null) {
                return i;
            }
        }

        for (byte i = min; i < base; ++i) {
            if (Unit.slots[i] != null) {
                return i;
            }
        }

        return base;
    }

    /**
     * Builds a battle request of type type for player pid and battle battle, with the round and
     * server time. data, when not null, is added as d.
     */
    static final String buildUrl(int type, int pid, int battle, String data) {
        String serverBase = serverUrls[serverIndex];
        String url = serverBase + "/servlet/h?r=";
        url = url + type + "&p=" + pid + "&battleID=" + battle +
                "&round=" + flagByte + "&t=" + serverTime + "&d=";
        if (data != null) {
            url = url + data;
        }

        return url;
    }

    /**
     * Asks to start or join a battle (request 37) with all queued commands and the map and cache
     * state. A battle id of -1 first queues command 11 with the terrain of the player's tile.
     */
    final void sendBattleRequest(int battle) {
        if (battle == -1) {
            byte x = Unit.scratch.gridX;
            byte y = Unit.scratch.gridY;
            byte terrain = (byte) (mapData[y][x] & 127);
            ScriptCommand command = new ScriptCommand((byte) 11, Unit.scratch.unitId, (short) terrain, (short) -1, -1);
            ScriptCommand.readyCommands.addElement(command);
        }

        String data = ScriptCommand.flushToBytes(true);
        ScriptCommand.clearAll();
        byte requestFlags = buildFlags();
        String mapSummary = "";
        Enumeration keys = imageCache.keys();

        while (keys.hasMoreElements()) {
            mapSummary = mapSummary + (Integer) keys.nextElement() + ",";
        }

        String serverBase = serverUrls[serverIndex];
        String url = serverBase + "/servlet/h?r=";
        String fullUrl = url + "37&p=" + accountId + "&t=" + serverTime +
                "&mapID=" + mapId + "&lf=" + requestFlags + "&m=" + mapSummary + "&d=" + data + "&battleID=" + battle;
        fullUrl = fullUrl + takeChatParam() + "&s=" + sessionId;
        network.enqueue(fullUrl);
    }

    /**
     * Battle-start state 20. The first tick marks the player with selection bit 1 and returns so
     * the mark is drawn. Later ticks resend the request while idle and pass on the state from
     * processResponse; cancel goes back to the map.
     */
    final int handleBattleStart(int eventType, int key) {
        switch (eventType) {
            case 1:
                frameCounter = 0;
                needRedraw = true;
                setSoftKeys(null, cancelCommand);
                if (!network.hasPending()) {
                    sendBattleRequest(battleId);
                }

                pendingActions.removeAllElements();
                break;
            case 2:
                if ((Unit.scratch.flags & 1) == 0) {
                    Unit.scratch.flags |= 1;
                    return 0;
                }

                if (key == 65537) {
                    return 14;
                }

                ScriptCommand.processQueues();
                if (!network.hasPending()) {
                    sendBattleRequest(battleId);
                }

                sleepMillis(50L);
                return processResponse();
            case 3:
                clearCommands();
                ScriptCommand.clearAll();
                activeBattle = null;
                break;
            case 4:
                paintScene(screenGraphics);
                drawStatusBar(screenGraphics, (char) (cursorPos >> 8), network.hasPending());
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                drawShapes(screenGraphics);
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Reads a battle snapshot: time, round, unit count, planning time, battle id, outcome, units,
     * battle map, tile sheets, new sprite sheets, then an optional reward. A negative round shows
     * an error and returns -1.
     */
    final int readBattleUpdate(DataInputStream is) {
        try {
            serverTime = is.readInt();
            flagByte = is.readByte();
            Unit.unitCount = is.readShort();
            if (flagByte < 0) {
                showError("\u9519\u8bef\u6218\u6597\u56de\u5408:" + flagByte, null);
                return -1;
            }
            turnTimeLeft = is.readInt();
            turnClock = System.currentTimeMillis();
            if (MainMidlet.display.getCurrent() == infoForm) {
                appendChatLine("[\u63d0\u793a]\u4f60\u53d7\u5230\u88ad\u51fb");
            }

            battleId = is.readInt();
            activeSlot = is.readByte();
            Unit.clearAll();
            Unit.readUnits(is, false, accountId);
            readMap(is, true);
            short size;
            if ((size = is.readShort()) > 0) {
                byte[] sheet = new byte[size];
                readFully(is, sheet, 0, size);
                loadTileSheet(sheet);
            }

            short extraSize;
            if ((extraSize = is.readShort()) > 0) {
                byte[] sheet = new byte[extraSize];
                readFully(is, sheet, 0, extraSize);
                appendTileSheet(sheet);
            }

            int imageCount;
            if ((imageCount = is.read()) > 0) {
                for (int i = 0; i < imageCount; ++i) {
                    short imageId = is.readShort();
                    Image image = readImage(is);
                    imageCache.put(new Integer(imageId), image);
                }
            }

            // Keeps at most two sprite sheets that no unit on the field uses.
            trimCache(2);
            ScriptCommand.applyDefaultsAll(Unit.slots);
            if (is.available() > 0 && is.readByte() > 0) {
                TextMenu.current = readReward(is);
            }

            return 0;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // drops cached images not used by any unit on the field until at most limit remain
    public final void trimCache(int limit) {
        // Only monsters (ids 100 to 999) draw from imageCache, so a sheet is kept when such a
        // unit's layer matches its key.
        Enumeration keys = imageCache.keys();
        nextKey:
        while (keys.hasMoreElements() && imageCache.size() > limit) {
            Integer key = (Integer) keys.nextElement();
            for (int i = 0; i < Unit.slots.length; ++i) {
                Unit u;
                if ((u = Unit.slots[i]) != null && u.unitId < 1000 && u.unitId >= 100 && key.shortValue() == u.layer) {
                    continue nextKey;
                }
            }

            imageCache.remove(key);
        }
    }

   /**
    * Server-entry state 13. Entry logs in to the chosen server with request 62. A positive reply
    * gives the account, session and unread count and shows a welcome text whose confirm leads to
    * state 14; other replies show an error and return to the menu.
    */
   public final int handleEnterServer(int eventType, int keyParam) {
      String message = "";
      switch(eventType) {
      case 1:
         needRedraw = true;
         String loginUrl = buildLoginUrl((byte)62, playerName, password);
         String requestUrl = loginUrl + "&" + "server=" + serverUrls[serverIndex];
         network.enqueue(requestUrl);
         frameCounter = 0;
         blinkOn = keyParam != 0;
         break;
      case 2:
         if(keyParam == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            if(keyParam == 65536) {
               keyParam = 53;
            }

            if(TextMenu.current.handleKey(keyParam, keyCode) == 0) {
               return 14;
            }
         } else {
            sleepMillis(500L);
            if(network.data != null) {
               DataInputStream dataInputStream = toDataInput(network.data);
               network.data = null;
               int result;
               try {
                  if((result = dataInputStream.readInt()) > 0) {
                     sessionId = dataInputStream.readInt();
                     dataInputStream.readShort();
                     dataInputStream.readShort();
                     Unit.unreadMail = dataInputStream.readByte();
                     message = dataInputStream.readUTF();
                  }
               } catch (Exception e) {
                  showError(labels2[5], e);
                  return 5;
               }

               if(result > 0) {
                  accountId = result;
                  String[] options = new String[]{labels2[0]};
                  String[] lines = new String[]{message};
                  TextMenu.current = new TextMenu(-1, 4, -1, -1, options, null, -1, lineHeight + lineHeight, -1, screenHeight - lineHeight - lineHeight - 4, lines);
                  setSoftKeys(okCommand,null);
                  needRedraw = true;
                  break;
               } else if(result == -3) {
                  showError(labels[14],null);
               } else if(result == -4) {
                  showError(labels[11],null);
               } else if(result == -9) {
                  showError("人数已满",null);
               } else {
                  showError(labels2[5] + result,null);
               }

               return 5;
            }
         }
         break;
      case 3:
         TextMenu.current = null;
         // The login strings and the label table are dropped when leaving, and handleMainMenu
         // reloads the labels.
         playerName = null;
         phone = null;
         labels = null;
         clearCommands();
         break;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   /**
    * Splash for 3 seconds, or until # is pressed. param 0 leads to state 26 and any other value to
    * state 3, so states 1, 26 and 3 follow each other. Painting draws banner param when banners
    * are loaded, or a placeholder text.
    */
   public final int handleSplash(int eventType, int param) {
      switch(eventType) {
      case 1:
         nextState = param == 0?26:3;
         elapsedMs = System.currentTimeMillis() + 3000L;
         break;
      case 2:
         if(param == 35) {
            return nextState;
         }

         if(System.currentTimeMillis() > elapsedMs) {
            return nextState;
         }
         break;
      case 4:
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
         if(bannerImages == null) {
            drawOutlinedText(screenGraphics, 16777215, "[logo.png]", centerX, centerY, 33);
         } else {
            screenGraphics.drawImage(bannerImages[param], centerX, centerY, 3);
         }
      }

      return 0;
   }

   /**
    * Version screen whose label blinks 800 ms on and 200 ms off; any key goes to the main menu.
    */
   public final int handleVersionScreen(int eventType, int param) {
      switch(eventType) {
      case 1:
         needRedraw = true;
         blinkDeadline = 0L;
         blinkOn = true;
         break;
      case 2:
         long now;
         if((now = System.currentTimeMillis()) > blinkDeadline) {
            blinkOn = !blinkOn;
            if(blinkOn) {
               blinkDeadline = now + 800L;
            } else {
               blinkDeadline = now + 200L;
            }
         }

         if(param != 0) {
            return 5;
         }
         break;
      case 3:
         bannerImages = null;
         System.gc();
         break;
      case 4:
         resetClip(screenGraphics);
         screenGraphics.setColor(3355443);
         screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
         if(bannerImages != null) {
            screenGraphics.drawImage(bannerImages[2], centerX, centerY - 20, 3);
         }

         if(blinkOn) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("2007迎春版", centerX, screenHeight - 10, 33);
         }
      }

      return 0;
   }

   /**
    * Main menu state 5. Entry resets the session, units and scripts and loads the label table.
    * Rows lead to 6 (login form), 263 (state 7 with parameter 1, the sign-up form), 4 (about), 32
    * (recharge) and 2 (exit).
    */
   public final int handleMainMenu(int eventType, int param) {
      switch(eventType) {
      case 1:
         Downloader.useFallback = false;
         Downloader.firstRun = true;
         Unit.clearAll();
         Unit.scratch = null;
         Unit.dataLoaded = false;
         ScriptCommand.clearAll();
         ScriptCommand.commandList = null;
         ScriptCommand.commandIndex = ScriptCommand.savedIndex = -1;
         targetId = pendingAction = -1;
         if(labels == null) {
            labels = loadStrings("/l");
         }

         setSoftKeys(okCommand,null);
         String[] options = new String[]{labels[0], labels[1], labels[2], "充值", labels[4]};
         TextMenu.current = new TextMenu(-1, 3 + lineHeight, -1, screenHeight - (lineHeight << 1), options, null, -1, -1, -1, -1, null);
         needRedraw = true;
         currentDisplayable = this;
         break;
      case 2:
         network.data = null;
         if(TextMenu.current != null && param != 0) {
            if(param == 65537) {
               return 2;
            }

            if(param == 65536) {
               param = 53;
            }

            switch(TextMenu.current.handleKey(param, keyCode)) {
            case 0:
               return 6;
            case 1:
               return 263;
            case 2:
               return 4;
            case 3:
               return 32;
            case 4:
               return 2;
            }
         }
         break;
      case 3:
         clearCommands();
         TextMenu.current.itemLines = null;
         TextMenu.current = null;
         System.gc();
         break;
      case 4:
         drawHeader();
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
            resetClip(screenGraphics);
            screenGraphics.drawString(((MIDlet)MainMidlet.instance).getAppProperty("MIDlet-Version"), 0, 0, 20);
            drawOutlinedText(screenGraphics, 16777215, "www.samplesoft.example", centerX, screenHeight - 1, 33);
         }
      }

      return 0;
   }

   /**
    * Recharge lookup state 33. It asks the region host for the account and balance of the saved
    * name with aID 2. A negative amount ends with an error, and a valid reply stores the
    * validation URL and offers row 0, which leads to 29.
    */
   public final int handleRechargeRequest(int eventType, int param) {
      switch(eventType) {
      case 1:
         goldAmount = -99;
         actionType = 5;
         TextMenu.current = null;
         needRedraw = true;
         setSoftKeys(null, cancelCommand);
         if(!network.hasPending()) {
            Downloader.useFallback = true;
            Downloader.firstRun = true;
         }

         return 0;
      case 2:
         if(param == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            int choice;
            if((choice = TextMenu.current.handleKey(param, keyCode)) == 0) {
               return 29;
            }

            if(choice == 1) {
               return 5;
            }
            return 0;
         }

         if(!network.hasPending()) {
            String requestUrl = serverHosts[regionIndex] + "/servlet/h?r=" + 1 + "&" + "username=" + bytesToHex(stringToBytes(playerName)) + "&" + "aID=" + 2;
            network.enqueue(requestUrl);
         }

         sleepMillis(500L);
         if(network.data != null) {
            DataInputStream dataInputStream = toDataInput(network.data);
            network.data = null;

            try {
               accountId = dataInputStream.readInt();
               goldAmount = dataInputStream.readInt();
               dataInputStream.readInt();
               if(goldAmount < 0) {
                  if(goldAmount == -2) {
                     showError("此用户不存在",null);
                     return 5;
                  }

                  showError("网络繁忙:" + goldAmount,null);
                  return 5;
               }

               ValidationData.validUrl = dataInputStream.readUTF();
            } catch (Exception e) {
               e.printStackTrace();
               return 0;
            }

            String message = "用户名:" + playerName + "\n" +
                                  "区:" + homeCities[regionIndex] + "\n" +
                                  "充点券:2";
            String[] options = new String[]{"充值", "取消"};
            String[] lines = new String[]{message, message};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, lines);
            setSoftKeys(okCommand,cancelCommand);
            needRedraw = true;
            break;
         }

         return 0;
      case 3:
         TextMenu.current = null;
         return 0;
      case 4:
         break;
      default:
         return 0;
      }

      if(TextMenu.current != null) {
         TextMenu.current.paint(screenGraphics);
      } else {
         paintLoading(screenGraphics);
      }

      return 0;
   }

   /**
    * Username form for a recharge (form mode 2). A blank name returns to the menu; otherwise the
    * settings are saved and the lookup runs in state 33.
    */
   public final int handleUsernameForm(int eventType, int param) {
      switch(eventType) {
      case 1:
         loadSettings();
         dialogForm = createAccountForm(2);
         dialogForm.addCommand(okCommand);
         dialogForm.addCommand(cancelCommand);
         dialogForm.setCommandListener(this);
         MainMidlet.display.setCurrent(dialogForm);
         break;
      case 2:
         if(param != 0) {
            switch(param) {
            case 65536:
               String[] formState = readFormValues(dialogForm);
               if(validateFields(formState, 2) == 0) {
                  showError("用户名不能为空",null);
                  return 5;
               }

               saveSettings();
               return 33;
            case 65537:
               return 5;
            }
         }
         break;
      case 3:
         MainMidlet.display.setCurrent(this);
         dialogForm = null;
      }

      return 0;
   }

   /**
    * Voucher state 29. It requests ValidationData.buildUrl and parses the reply; -1 fails, other
    * negatives retry. On success, row 0 leads to the referral walk in 30.
    */
   public final int handleVoucher(int eventType, int param) {
      String requestUrl;
      switch(eventType) {
      case 1:
         TextMenu.current = null;
         needRedraw = true;
         setSoftKeys(null, cancelCommand);
         break;
      case 2:
         if(param == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            switch(TextMenu.current.handleKey(param, keyCode)) {
            case 0:
               return 30;
            case 1:
               return 5;
            default:
               return 0;
            }
         } else {
            if(!network.hasPending()) {
               requestUrl = ValidationData.buildUrl(goldAmount, 1, 1);
               network.enqueue(requestUrl);
               return 0;
            }

            byte[] response;
            if((response = network.data) == null) {
               sleepMillis(500L);
               return 0;
            }

            network.data = null;
            int result;
            if((result = ValidationData.parse(response)) < 0) {
               if(result == -1) {
                  showError("操作失败",null);
                  return 5;
               }

               showError("网络繁忙:" + result,null);
               return 0;
            }

            String[] options = new String[]{"确定", "取消"};
            String[] lines = new String[]{ValidationData.title, ValidationData.title};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, lines);
            setSoftKeys(okCommand,cancelCommand);
            needRedraw = true;
            return 0;
         }
      case 3:
         TextMenu.current = null;
         return 0;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   /**
    * Coin result state 28. It sends the coin balance and action kind to the region host. A
    * non-negative result ends an activation in 10 or a recharge in 5; other results offer retry,
    * cancel, or a report that sends the details.
    */
   public final int handleCoinResult(int eventType, int param) {
      switch(eventType) {
      case 1:
         setSoftKeys(okCommand,null);
         break;
      case 2:
         if(TextMenu.current != null) {
            switch(TextMenu.current.handleKey(param, keyCode)) {
            case 0:
               TextMenu.current = null;
               return 0;
            case 1:
               return 5;
            case 2:
               String errorReport = "_coin=" + coinBalance +
                                            "_region=" + regionIndex +
                                            "_link=" + urlEncodeFrom(ValidationData.author, 0) +
                                            "_pid=" + accountId +
                                            "_username=" + urlEncodeFrom(playerName, 0);
               network.enqueue("wap.samplewap.example/game/ic?errorMsg=" + errorReport);
               TextMenu.current = null;
               showError("报错中",null);
               return 5;
            default:
               return 0;
            }
         }

         if(!network.hasPending()) {
            String requestUrl = serverHosts[regionIndex] + "/servlet/h?r=" + 1 + "&" +
                        "p=" + accountId + "&" +
                        "cID=" + coinBalance + "&" +
                        "aID=" + actionType + "&" +
                        "msisdn=" + ValidationData.url;
            network.enqueue(requestUrl);
            break;
         }

         byte[] response;
         if((response = network.data) == null) {
            sleepMillis(500L);
            break;
         }

         network.data = null;
         ByteArrayInputStream byteStream = new ByteArrayInputStream(response);
         DataInputStream dataInputStream = new DataInputStream(byteStream);
         int result = -1;

         try {
            result = dataInputStream.readInt();
         } catch (Exception e) {
            e.printStackTrace();
         }

         switch(result) {
         case -14:
            showError("操作不成功, 银币无效:" + coinBalance,null);
            break;
         default:
            if(result >= 0) {
               if(actionType == 1) {
                  showError("激活成功",null);
                  return 10;
               }

               if(actionType == 5) {
                  showError("充值成功,剩余点券:" + result,null);
                  return 5;
               }
            } else {
               showError("操作错误:" + result + "银币:" + coinBalance,null);
            }
            break;
         case -2:
            showError("用户不存在,银币:" + coinBalance,null);
         }

         String[] options = new String[]{"重试", "取消", "报错"};
         String[] lines = new String[]{"银币:" + coinBalance + "  用户名:" + playerName + "  ID:" + accountId};
         TextMenu.current = new TextMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, lines);
         break;
      case 3:
         TextMenu.current = null;
         ValidationData.author = null;
         ValidationData.title = null;
         break;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   public final int handleReferPages(int eventType, int param) {
      switch(eventType) {
      case 1:
         TextMenu.current = null;
         ValidationData.loaded = true;
         setSoftKeys(okCommand,cancelCommand);
         needRedraw = true;
         menuCursor = 0;
         break;
      case 2:
         if(param == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            int choice;
            if((choice = TextMenu.current.handleKey(param, keyCode)) == 0) {
               TextMenu.current = null;
            }

            if(choice == 1) {
               return 5;
            }
            break;
         }

         if(!network.hasPending()) {
            network.enqueue(ValidationData.withPort(ValidationData.author));
            break;
         }

         byte[] bytes;
         if((bytes = network.data) == null) {
            sleepMillis(500L);
            break;
         }

         network.data = null;
         if(bytes.length <= 2) {
            String[] options = new String[]{"重试", "取消"};
            String[] lines = new String[]{"显示错误信息" + ValidationData.note};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, lines);
            setSoftKeys(okCommand,cancelCommand);
            break;
         }
         String page = new String(bytes);
         String errorText = "";
         if(menuCursor >= ValidationData.count) {
            coinBalance = 0L;

            try {
               coinBalance = Long.parseLong(page);
            } catch (Exception e) {
               if(page.indexOf(",") < 0) {
                  break;
               }

               // reply has the form "coins,...,message"
               String coinText = page.substring(0, page.indexOf(","));
               page.substring(page.indexOf(",") + 1, page.indexOf(",", page.indexOf(",") + 1));
               errorText = page.substring(page.indexOf(",", page.indexOf(",") + 1) + 1);

               try {
                  coinBalance = Long.parseLong(coinText);
               } catch (NumberFormatException nfe) {
                  errorText = ValidationData.note;
               }
            }

            if(coinBalance <= 0L) {
               showError(errorText,null);
               return 5;
            }

            return 28;
         }
         String baseUrl = ValidationData.parentDir(ValidationData.author);
         String nextUrl;
         if(!(nextUrl = ValidationData.findHref(page, ValidationData.data[menuCursor] - 1)).startsWith("http://")) {
            nextUrl = baseUrl + nextUrl;
         }

         // A next link with the fixed suffix counts as a failure and the same page is fetched
         // again; the third failure ends the walk.
         if(nextUrl.endsWith("Samplesoft")) {
            ++this.failCount;
            if(this.failCount >= 3) {
               showError(ValidationData.note,null);
               return 5;
            }
         } else {
            // A page with "sendreferer" makes the downloader send the current address as referer
            // on the next request.
            if(page.indexOf("sendreferer") >= 0) {
               Downloader.referer = ValidationData.author;
            }

            ValidationData.author = nextUrl;
            ++this.menuCursor;
         }
         break;
      case 3:
         ValidationData.loaded = true;
         TextMenu.current = null;
         ValidationData.validUrl = null;
         break;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   /**
    * About state 4: a form built from label entries 25 and 27; back returns to the menu.
    */
   final int handleAboutForm(int eventType, int param) {
      switch(eventType) {
      case 1:
         String title = labels[2];
         String helpText = labels[25];
         String body = helpText + "\n\n关于 \n" + labels[27];
         dialogForm = new Form(title);
         dialogForm.append(body);
         dialogForm.addCommand(backCommand);
         dialogForm.setCommandListener(this);
         currentDisplayable = dialogForm;
         break;
      case 2:
         if(param == 65539) {
            return 5;
         }
         break;
      case 3:
         dialogForm = null;
         currentDisplayable = this;
      }

      return 0;
   }

   /**
    * Login request. Types 60 and 61 go to the region host, other types to the chosen game server.
    * The name is sent as hex of writeUTF bytes and the password as typed.
    */
   static final String buildLoginUrl(byte requestType, String username, String password) {
      String host = requestType != 60 && requestType != 61?serverUrls[serverIndex]:serverHosts[regionIndex];
      String base = host + "/servlet/h?r=";
      return base + requestType + "&" + "username=" + bytesToHex(stringToBytes(username)) + "&" + "pw=" + password + "&" + "op=" + 3 + "&" + "ver=" + clientVersion;
   }

   static final String buildPlayerUrl(byte requestType, int playerId) {
      String host = serverUrls[serverIndex];
      String base = host + "/servlet/h?r=";
      return base + requestType + "&" + "p=" + playerId;
   }

   /**
    * Login state 10. It sends request 60 with a fixed suffix added right after the version value.
    * A positive reply is the account id and leads to the server choice (8), -12 leads to
    * activation (29), and other replies show a message from the label table and go back to 5.
    */
   final int handleLoginResult(int eventType, int param) {
      switch(eventType) {
      case 1:
         needRedraw = true;
         String requestUrl;
         requestUrl = buildLoginUrl((byte)60, playerName, password) + "LOrR";
         network.enqueue(requestUrl);
         frameCounter = 0;
         setSoftKeys(okCommand,cancelCommand);
         break;
      case 2:
         sleepMillis(200L);
         ++frameCounter;
         if(param == 65537) {
            return 2;
         }
         if(network.data != null) {
            DataInputStream dataInputStream = toDataInput(network.data);
            network.data = null;
            int reply = readServerReply(dataInputStream);
            closeInput((InputStream)dataInputStream);
            if(reply > 0) {
               accountId = reply;
               return 8;
            }

            switch(reply) {
            case -12:
               return 29;
            case -9:
               showError(labels[20],null);
               break;
            case -7:
            case -3:
               showError(labels[14],null);
               break;
            case -6:
               showError(labels[24],null);
               break;
            case -5:
               showError(labels[12],null);
               break;
            case -4:
               showError(labels[11],null);
               break;
            case -2:
            case -1:
               showError(labels[13],null);
               break;
            default:
               showError(labels[15] + reply,null);
            }
            return 5;
         }
         break;
      case 3:
         clearCommands();
         break;
      case 4:
         paintLoading(screenGraphics);
      }

      return 0;
   }

   /**
    * Battle screen with a spinner while a submit waits; frameCounter cycles through the three
    * frames.
    */
   private void paintMain(Graphics graphics) {
      drawBattleScene(graphics);
      drawSlotSelection(graphics, keyMapMode);
      drawStatusBar(graphics, (char)(cursorPos >> 8), network.hasPending());
      drawSoftKeys(graphics, softKeyLeft, softKeyRight);
      drawShapes(graphics);
      graphics.setColor(16777215);
      ++frameCounter;
      if(frameCounter >= loadingFrameCount) {
         frameCounter = 0;
      }

      graphics.drawString(loadingFrames[frameCounter], centerX, centerY, 17);
   }

   /**
    * Black band across the middle with the next spinner frame; every waiting state draws it.
    */
   private void paintLoading(Graphics graphics) {
      resetClip(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
      graphics.setColor(16777215);
      ++frameCounter;
      graphics.drawString(loadingFrames[frameCounter % loadingFrameCount], centerX, centerY - (lineHeight >> 1), 17);
   }

	/**
	 * Sign-up state 11 with request 61, sending the role name as hex and the icon code gender +
	 * race * 2. Success leads to the server choice.
	 */
	final int handleRegisterResult(int eventType, int key) {
		int result = 0;

		switch (eventType) {
		case 1:
			int code = gender + (lastAction << 1);
			needRedraw = true;
			String url = buildLoginUrl((byte) 61, playerName, password) + "&rpn=" + bytesToHex(stringToBytes(roleName)) + "&msisdn=" + phone + "&icon=" + code + "LOrR";

			network.enqueue(url);
			setSoftKeys(null, cancelCommand);  
			break;
		case 2:
			if (key == 65537)
				return 5;

			if (network.data != null) {
				DataInputStream stream = toDataInput(network.data);  
				network.data = null;  
				result = readServerReply(stream);  
				closeInput((InputStream) stream);

				if (result > 0) {  //登录成功
					accountId = result;
					result = 8;
					break;
				}

				switch (result) {
				case -12:
					return 29;

				case -9:
					showError(labels[20], null);
					break;

				case -5:
					showError(labels[12], null);
					break;

				case -4:
					showError(labels[11], null);
					break;

				case -3:
				case -1:
					showError(labels[23], null);
					break;

				default:
					showError(labels[15] + result, null);
					break;
				}

				return 5;
			}

			break;  

		case 3:
			clearCommands();
			result = 0;
			break;

		case 4:
			paintLoading(screenGraphics);
		}

		return result;
	}

	/**
	 * Logout state 12. It sends request 18 and exits once a reply arrives whose first byte is 18,
	 * or any reply after 15 seconds; cancel exits at once.
	 */
	final int handleLogout(int eventType, int key) {
		int result = 0;

		switch (eventType) {
		case 1:
			needRedraw = true;
			String url = buildPlayerUrl((byte) 18, accountId) + "&s=" + sessionId;
			network.enqueue(url);
			elapsedMs = System.currentTimeMillis() + 15000L;
			break;

		case 2:
			sleepMillis(200L);

			if (key == 65537)
				return 2;

			if ((network.data != null) && ((System.currentTimeMillis() > elapsedMs) || ((network.data.length >= 1) && (network.data[0] == 18)))) {
				result = 2;
				break;
			}

			break;

		case 4:
			paintLoading(screenGraphics);
		}

		return result;
	}

	/**
	 * Shows an error box with a confirm row and a details row holding diagnostics and any
	 * exception text. A Form on screen is replaced by the canvas so the box can be seen.
	 */
	public final void showError(String error, Exception e) {
		needRedraw = true;
		String[] arrayOfString = { labels2[0], "Details" };
		String[] arrayC = { error, "stage=" + currentState + " key=" + lastKey + " p=" + accountId + "  ver=" + clientVersion + "  region=" + regionIndex + "  server=" + serverIndex + "  Http.lastError=" + Downloader.lastStatus };

		if (e != null) {
			arrayC[1] += e.toString();
			e.printStackTrace();
		}

		if ((MainMidlet.display.getCurrent() instanceof Form))
			MainMidlet.display.setCurrent(this);

		alertScreen = new TextMenu(-1, -1, -1, -1, arrayOfString, null, -1, -1, -1, -1, arrayC);
		alertScreen.itemCount = 1;
	}

	public final void showAlert(String message, Displayable displayable) {
		Alert alert = new Alert("", message, null, AlertType.INFO);
		// -2 is Alert.FOREVER, so the alert stays until dismissed and then returns to displayable.
		alert.setTimeout(-2);
		MainMidlet.display.setCurrent(alert, displayable);  //alert  =>  displayable   previous
	}

	private static DataInputStream toDataInput(byte[] data) {
		try {
			ByteArrayInputStream s = new ByteArrayInputStream(data);
			return new DataInputStream(s);
		} catch (Exception e) {}

		return null;
	}

	/**
	 * Parses a login reply. Status -12 stores activation data and returns at once; other negatives
	 * are returned as they are, and 0 servers gives -1. Otherwise it reads each server's URL and
	 * load into serverUrls and friendNames; for example the second server with load 40 is labelled
	 * "2", two label entries and "40%".
	 */
	public static final int readServerReply(DataInputStream data) {
		int isp = 0;
		int status = 0;
		int z;

		try {
			status = data.readInt();  
			if (status == -12) {     
				accountId = data.readInt();
				goldAmount = data.readInt();
				actionType = 1;
				ValidationData.validUrl = data.readUTF();   
				return status;
			}

			if (status < 0) {
				return status;
			}
			z = data.readByte();
			if (z == 0) {
				return -1;
			}

		} catch (Exception e) {
			return -9;
		}

		friendNames = new String[z];
		serverUrls = new String[z];
		for (int i = 0; i < z; i++) {
			int w = 0;
			try {
				serverUrls[i] = data.readUTF(); 
				w = data.readByte();
			} catch (Exception e) {
				serverUrls[i] = "error";
				w = -1;
			}
			friendNames[i] = (i + 1) + labels[17] + " " + labels[18] + w + "%";
		}
		return status;
	}

	/**
	 * Copies form values into the login fields and returns -1 when valid, or a code for the last
	 * failed check: 0 name, 1 password, 2 phone, 3 role. The order is mode 0 name, role, password,
	 * phone, phone again, region, proxy, account; mode 1 drops role and phones; mode 2 keeps name,
	 * region and proxy.
	 */
	public static final int validateFields(String[] values, int mode) {
		int idx = 0;
		int status = -1;

		try {
			playerName = values[(idx++)];
			if ((playerName == null) || (playerName.trim().length() == 0)) {
				status = 0;	
			}
			if (mode == 0) {
				roleName = values[(idx++)];
				if ((roleName == null) || (roleName.trim().length() == 0)) {
					status = 3;
				}
			}

			if (mode != 2) {
				password = values[(idx++)];
			}

			if ((mode != 2) && ((password == null) || (password.trim().length() == 0))) { //密码错
				status = 1;
			}

			// Sign-up passwords need at least 8 characters after trimming.
			if ((mode == 0) && (password.trim().length() < 8))
				status = 1;
			if (mode == 0) {
				phone = values[(idx++)];
				phoneConfirm = values[(idx++)];
				if ((!phone.equals(phoneConfirm)) || (phone.length() == 0) || (phoneConfirm.length() == 0)) { //手机号
					status = 2;
				}
			}

			regionIndex = (byte) parseIntSafe(values[(idx++)]);
			useProxy = "true".equals(values[(idx++)]);

			if (mode != 2) {
				hasAccount = "true".equals(values[idx]);
			}
		} catch (Exception e) {}

		return status;
	}

	/**
	 * Builds the chat form once and refreshes its lines; updateState shows it after the tick.
	 */
	public final void showChatRoom() {
		if (infoForm == null) {
			Form form  = new Form("聊天室");
			inputField = new TextField(labels2[8], "", 40, 0);
			form.append(inputField);
			infoItem = new StringItem("\n", "");
			inputText = "";
			form.append(infoItem);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			infoForm = form;
		}
		refreshChatText();
		currentDisplayable = infoForm;
	}

	public static final void logMessage(String message) {
		// Bit 0x800, the fourth channel bit in showChatChannelMenu, hides on-screen notices; the
		// line still goes to the chat log.
		if ((Unit.scratch.flags & 0x800) == 0) {
			ScriptCommand.addNotice(message);
		}
		appendChatLine(message);
	}

	public static final void appendChatLine(String line) {
		if ((line == null) || (messages == null)) {
			return;
		}
		// Removing index 4 until fewer than five remain, then inserting at the front, keeps the
		// five newest lines.
		for (; messages.size() >= 5; ) {
			messages.removeElementAt(4);
		}
		messages.insertElementAt(line + "\n", 0);
		if (MainMidlet.display.getCurrent() == infoForm) {
			refreshChatText();
		}
	}

	public static final void refreshChatText() {
		if ((messages == null) || (infoItem == null)) {
			return;
		}
		String str = "";
		Enumeration e = messages.elements();
		while (e.hasMoreElements()) {
			str = str + (String)e.nextElement();
		}
		infoItem.setText(str);
	}

	/**
	 * Login and sign-up form state (6 and 7). A zero entry parameter gives the login form and any
	 * other the sign-up form. Ok validates and saves the values, then goes to sign-up (9), login
	 * (10) or back to 5 with an error.
	 */
	public final int handleAccountForm(int eventType, int key) {
		int result = 0;

		switch (eventType) {
		case 1:
			loadSettings();
			int formMode;
			if (key == 0)
			{
				formMode = 1;
			} else
			{
				formMode = 0;  //默认创建帐号
			}
			dialogForm = createAccountForm(formMode);      //注册Form
			dialogForm.addCommand(okCommand);
			dialogForm.addCommand(cancelCommand);
			dialogForm.setCommandListener(this);
			currentDisplayable = dialogForm;
			break;
		case 2:
			if (key == 0)
				return result;
			switch (key) {
			case 65536:
				String[] values = readFormValues(dialogForm);
				// The sign-up form gives 8 values and the login form 5, so the count tells them
				// apart.
				boolean isFirst = values.length == 8;
				int argC = isFirst ? 0 : 1;
				int mode = validateFields(values, argC); 
				saveSettings();
				switch (mode) {
				case 0:
					showError("帐号不能为空", null);
					result = 5;
					break;

				case 1:
					showError("密码长度有误", null);
					result = 5;
					break;

				case 2:
					showError("手机号为空或不一致", null);
					result = 5;
					break;

				default:
					if (argC == 0)
						result = 9;
					else
						result = 10;
				}

				break;

			case 65537:
				result = 5;
			}

			break;

		case 3:
			dialogForm = null;
			currentDisplayable = this;
		}

		return result;
	}

	/**
	 * Race chooser state 9. Row 0 (race) or row 1 (gender) is picked with 2 and 8, and changed
	 * with 4 and 6. 1 and 3 turn the preview, which also turns on its own every 5 seconds. Select
	 * shows a confirmation, and a second select registers in state 11.
	 */
	private int handleRaceChooser(int eventType, int key) {
		int result = 0;
		long now = System.currentTimeMillis();

		switch (eventType) {
		case 1:
			cursorX = 2;
			colCount = 0;
			Unit.scratch = new Unit();
			Unit.scratch.pixelX = (screenWidth - 22 - 4 - 8);
			Unit.scratch.pixelY = 40;
			Unit.scratch.hp = 10;
			Unit.scratch.camp = 2;
			// The preview's layer is the same icon code that registration sends.
			Unit.scratch.layer = (short) (gender + (lastAction << 1));
			blinkDeadline = now + 200L;
			elapsedMs = now + 5000L;
			setSoftKeys(okCommand, cancelCommand);
			MainMidlet.display.setCurrent(this);
			needRedraw = true;
			cursorPos2 = screenHeight - 2 - 10;
			confirmShown = false;
			break;

		case 2:
			if (now >= blinkDeadline) {
				if(!confirmShown)
					Unit.scratch.reserved = (byte) (1 - Unit.scratch.reserved);
			}
			if (now >= elapsedMs) {
				if(!confirmShown)
				{
					Unit.scratch.camp += 1;
					if (Unit.scratch.camp > 3)
						Unit.scratch.camp = 0;
					elapsedMs = now + 5000L;
				}
			}

			if (key == 65537)
				if (!confirmShown)
					return 5;
				else{
					confirmShown = false;
					break;
				}

			if (key == 65536) {
				key = 53;
			}

			if (key == 51) {
				Unit.scratch.camp -= 1;
				if (Unit.scratch.camp < 0)
					Unit.scratch.camp = 3;
				break;
			}

			if (key == 49) {
				Unit.scratch.camp+= 1;
				if (Unit.scratch.camp > 3)
					Unit.scratch.camp = 0;
				break;
			}

			switch (key) {
			case 50:
				if(!confirmShown)
					colCount--;

				if (colCount < 0)
					colCount = (cursorX - 1);
				break;
			case 52:
				if(!confirmShown)
				{
					if (colCount == 0) {
						lastAction--;
						if (lastAction < 0)
							lastAction = 3;
						cursorPos2 = screenHeight - 2 - 10;
					}
					else
					{
						gender = 1 - gender;
					}
				}
				break;

			case 53:
				if(!confirmShown){
					confirmShown = true;  //显示确认界面
					break;
				}
				return 11;
			case 54:
				if(!confirmShown){
					if (colCount == 0) {
						lastAction += 1;
						if (lastAction >= 4)
							lastAction = 0;
						cursorPos2 = screenHeight - 2 - 10;
					}
					else
					{
						gender = 1 - gender;
					}
				}
				break;

			case 56:
				if(!confirmShown)
					colCount += 1;
				if (colCount >= cursorX)
					colCount = 0;
				break;
			}

			break;

		case 3:
			Unit.scratch = null;
			clearCommands();
			cursorPos2 = 0;
			confirmShown = false;
			break;

		case 4:
			String genderString = gender == 1 ? labels2[3] : labels2[4];     //gender ：1为女， 0为男
			screenGraphics.setFont(labelFont);
			screenGraphics.setClip(0, 0, screenWidth , screenHeight);
			screenGraphics.setColor(3355443);
			screenGraphics.fillRect(0, 0, screenWidth , screenHeight);  

			//画标签
			screenGraphics.setColor(16777215);
			screenGraphics.drawString(playerName, screenWidth  >> 1, 2, 17);

			if (colCount == 0)
				screenGraphics.setColor(16763904);
			else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(raceNames[lastAction], screenWidth  >> 2, 4 + lineHeight, 17);

			if (colCount == 1)
				screenGraphics.setColor(16763904);
			else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(genderString, screenWidth  >> 2, 4 + 2 * lineHeight, 17);
			screenGraphics.setColor(16763904);

			if (now >= blinkDeadline) {
				screenGraphics.drawString("<", 6, 4 + colCount * lineHeight + lineHeight, 20);
				screenGraphics.drawString(">", (screenWidth  >> 1) - 6, 4 + colCount * lineHeight + lineHeight, 24);
				blinkDeadline = now + 200L;
				if(!confirmShown)
					cursorPos2--;
			} else {
				screenGraphics.drawString("<", 2, 4 + colCount * lineHeight + lineHeight, 20);
				screenGraphics.drawString(">", (screenWidth  >> 1) - 2, 4 + colCount * lineHeight + lineHeight, 24);
			}

			//画头像按钮
			screenGraphics.setColor(5592405);
			screenGraphics.fillRoundRect(screenWidth  - 44 - 4, 20, 44, 44, 14, 14);

			//画确认框
			if(confirmShown)
			{
				screenGraphics.setColor(5592405);
				screenGraphics.fillRoundRect(0, screenHeight - (labelFont.getHeight() + 4) - (screenHeight >> 2), screenWidth - 1, screenWidth  >> 2, 10, 10);
				screenGraphics.setColor(16777215);
				screenGraphics.drawRoundRect(0, screenHeight - (labelFont.getHeight() + 4) - (screenHeight >> 2), screenWidth - 1, screenWidth >> 2, 10, 10);
				screenGraphics.drawString("确认注册吗?", 2, screenHeight - (labelFont.getHeight() + 4) - (screenHeight >> 2) + 2,20);
				screenGraphics.drawString("确认", 0, screenHeight-labelFont.getHeight(),20);
				screenGraphics.drawString("取消", screenWidth-labelFont.stringWidth("取消"), screenHeight-labelFont.getHeight(),20);
			}

			if (Unit.scratch != null) {
				Unit.scratch.layer = (short)(gender + (lastAction << 1));
				drawEntityFull(Unit.scratch);
			}
		}

		return result;
	}

	/**
	 * Server choice state 8. Item 1 of the form is the server ChoiceGroup; its index is saved and
	 * the client enters the server in state 13.
	 */
	private int handleServerChoice(int eventType, int key) {
		int result = 0;

		switch (eventType) {
		case 1:
			dialogForm = createServerForm(playerName, friendNames, serverIndex);
			dialogForm.addCommand(okCommand);
			dialogForm.addCommand(cancelCommand);
			dialogForm.setCommandListener(this);
			currentDisplayable = dialogForm;
			break;
		case 2:
			if (key == 0)
				return result;
			switch (key) {
			case 65536:
				serverIndex = (byte) ((ChoiceGroup) dialogForm.get(1)).getSelectedIndex();
				saveSettings();
				return 13;
			case 65537:
				return 5;
			}
			break;
		case 3:
			dialogForm = null;
			friendNames = null;
			currentDisplayable = this;
			System.gc();
		}

		return result;
	}

	public static final Form createServerForm(String accountName, String[] serverList,  int preferServer) {
		Form form = new Form(labels[0]);
		form.append(labels[5] + " " + accountName + "\n");
		ChoiceGroup choiceGroup = new ChoiceGroup(labels[16], 1, serverList, null);
		if ((preferServer >= 0) && (preferServer < serverList.length)) {
			choiceGroup.setSelectedIndex(preferServer, true);
		}

		form.append(choiceGroup);

		return form;
	}

	/**
	 * Shows the mail form built on first use. The send command gives key 9989, which submitGift
	 * handles.
	 */
	public final void showMailForm() {
		menuMode = 0;
		if (TextMenu.current != null) {
			TextMenu.current = null;
		}
		if (form == null) {
			nameField = new TextField("收信人(发信消耗1个传送券)", "", 10, 0);
			passwordField = new TextField("内容", "", 30, 0);
			form = new Form("邮件");
			form.append(nameField);
			form.append(passwordField);
			form.addCommand(cmdSend);
			form.addCommand(backCommand);
			form.setCommandListener(this);
		}
		MainMidlet.display.setCurrent(form);
	}

	/**
	 * Builds the account form. Mode 0 adds the role and phone fields, and mode 2 has no password
	 * or account switch. Constraint 65538 is PASSWORD | NUMERIC, a masked digits-only password.
	 */
	public static final Form createAccountForm(int mode) {
		Form form;  
		
		switch (mode) {
		case 0:
			form = new Form(labels[1]);//创建账户
			break;
		case 1:
			form = new Form(labels[0]);//登录
			break;
		case 2:
			form = new Form("充值");
			break;
		default:
			form = new Form("未知");
		}
		TextField nameInput = new TextField(labels[5], playerName, 8, 0);
		TextField passwordInput = new TextField(labels[6], password, 10, 65538);
		TextField roleInput = new TextField("角色名", "", 8, 0);
		
		ChoiceGroup regionGroup = new ChoiceGroup(labels[7], 1, homeCities, null);
	
		if (regionIndex >= homeCities.length)
			regionIndex = 0;
		
		regionGroup.setSelectedIndex(regionIndex, true);

		ChoiceGroup proxyGroup = new ChoiceGroup(labels[8], 2);
		proxyGroup.append(" ", null);
		proxyGroup.setSelectedIndex(0, useProxy);
		ChoiceGroup accountGroup = new ChoiceGroup(labels[9], 2);
		accountGroup.append(" ", null);
		accountGroup.setSelectedIndex(0, hasAccount);
		
		form.append(nameInput);
		form.append("\n");
		if(mode == 0){
			form.append(roleInput);
			form.append("\n");
		}
		if(mode != 2)
		{
			form.append(passwordInput);
			form.append("\n");
		}
		if (mode == 0) {
			form.append(new TextField("手机号(取回密码凭证)", phone, 12, 2));
			form.append(new TextField("确认手机号", phoneConfirm, 12, 2));
		}
		form.append(regionGroup);
		form.append(proxyGroup);
		if(mode != 2)
			form.append(accountGroup);
		
		return form;
	}

	/**
	 * Returns each TextField's text and ChoiceGroup's value in form order, skipping other items. A
	 * one-element ChoiceGroup gives "true" or "false", and others give the chosen index.
	 */
	public static final String[] readFormValues(Form form) {
		// 接收到string list
		int codeCount = 0;
		int space = form.size();
		for (int i = 0; i < space; i++) {
			if ( (!(form.get(i) instanceof ChoiceGroup)) && (!(form.get(i) instanceof TextField)) ) { 
				continue;
			}
			codeCount++;
		}

		String[] values = new String[codeCount];
		int idx = 0;
		for (int i = 0; i < space; i++) {
			Item item;
			if ((item = form.get(i)) instanceof ChoiceGroup) {
				ChoiceGroup choiceGroup = (ChoiceGroup) item;
				if (choiceGroup.size() == 1)
					values[(idx++)] = (choiceGroup.isSelected(0) + "");
				else
					values[(idx++)] = (choiceGroup.getSelectedIndex() + "");
			}
			else if ((item instanceof TextField)) {
				values[(idx++)] = ((TextField) item).getString();
			}
		}

		return values;
	}

	//渲染
	public final void paint(Graphics g) {
		try {                                                       
			screenGraphics = g;
			directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
			if (needRedraw) {
				needRedraw = false;
				drawHeader();
			}
			g.setFont(labelFont);
			handleEvent(currentState, 4, 0);
		} catch (Exception e) {
			showNotice(currentState + "画图错误:" + e);
		}
	}

	/**
	 * The first key of a press is translated; * or # with no menu open begins a chord. While a
	 * chord is open, the raw key is ORed onto it, so # then 8 gives 35<<8|56 = 9016.
	 */
	public final void keyPressed(int key){			
		if (cursorPos == 0) {
			lastKey = translateKey(getGameAction(key), key);
			if(TextMenu.current == null){
				cursorPos = ((key == 42) || (key == 35)) ? key << 8 : 0;
				keyTime = System.currentTimeMillis();    //记录时间
			}
		} else {
			lastKey = (cursorPos | key);
			cursorPos = 0;
		}
		keyCode = lastKey;

	}
	//系统在按键释放时回调该方法
	public final void keyReleased(int i) {
		keyCode = 0;
	}

	/**
	 * Maps game actions up, left, right, down and fire to the digits 2, 4, 6, 8 and 5 that the
	 * handlers test. Raw soft keys -6 and -7 run their bound commands, and -5 is select.
	 */
	public final int translateKey(int gameAction, int key) {
		int result = key;

		switch (gameAction) {
		case 1:
			result = 50;
			break;
		case 2:
			result = 52;
			break;
		case 5:
			result = 54;
			break;
		case 6:
			result = 56;
			break;
		case 8:
			result = 53;
			break;
		}
		switch (key) {
		case -6:
			if(softKeyLeft != null )
			{
				commandAction(softKeyLeft,this);
				result = lastKey;
			}
			break;

		case -7:
			if(softKeyRight != null)
			{
				commandAction(softKeyRight,this);
				result = lastKey;
			}
			break;

		case -5:
			result = 53;
			break;
		}

		return result;
	}

	/**
	 * Turns a command into its synthetic key; the next tick handles it like a key press.
	 */
	public final void commandAction(Command command, Displayable nextDisplayable) {
		if (command == okCommand)
			lastKey = 65536;
		if (command == cancelCommand)
			lastKey = 65537;
		if (command == menuCommand)
			lastKey = 65538;
		if (command == backCommand)
			lastKey = 65539;
		if (command == cmdSend) {
			lastKey = 9989;
		}
	}

    /**
     * One tick: the pending key goes to the current state. A result that differs from the state
     * leaves it, resets menuMode and enters result & 255 with parameter (result >> 8) & 255. For
     * example 271 enters state 15 with 1, and 263 enters state 7 with 1.
     */
    public final void updateState() {
        int key;
        if ((key = lastKey) != 0) {
            lastKey = 0;
        }
        int result = handleEvent(currentState, 2, key);
        String notice;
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
        if (currentDisplayable != null) {
            MainMidlet.display.setCurrent(currentDisplayable);
            currentDisplayable = null;
        }
    }

    /**
     * Main loop at about one tick per 60 ms. Painting happens only while the canvas is on screen,
     * and sleepMillis never sleeps less than 30 ms.
     */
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
            if (((endTime = System.currentTimeMillis()) - keyTime) > 1500L) {
                cursorPos = 0;
            }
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

    /**
     * Reads a resource of a count byte and that many UTF strings. Returns null when it is missing
     * or empty, and a partly read table when reading fails.
     */
    public final String[] loadStrings(String path) {
        InputStream stream = null;
        String[] strings = null;
        try {
            stream = new String().getClass().getResourceAsStream(path);
            DataInputStream dataStream = new DataInputStream(stream);
            int count;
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

    /**
     * Maps a menu key to the code of the chosen row. With no menu the key passes through; cancel
     * and back give -9999, no choice yet gives 0, and ok counts as select.
     */
    private int keyToIndex(int key, TextMenu menu, int[] indices) {
        if (menu == null) {
            return key;
        }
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

    /**
     * Returns 0 to bound - 1. For example nextInt -7 with bound 5 gives |-2| = 2.
     */
    public static final int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Reads the settings record: account switch, name, password, region, server, auto login, chat
     * and proxy. A missing record sets region 1, and a negative server becomes 0.
     */
    public static final void loadSettings() {
        byte[] data;
        if ((data = accessRecord(1, null, "z")) == null) {
            regionIndex = 1;
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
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
            useProxy = dataStream.readBoolean();
        } catch (Exception ignored) {
        }
        closeInput(dataStream);
        closeInput(byteStream);
    }

    /**
     * Writes the settings in the order loadSettings reads them, after making sure record 1 exists.
     */
    public static final void saveSettings() {
        initSettingsStore();
        ByteArrayOutputStream outputStream = null;
        DataOutputStream stream = null;
        try {
            stream = new DataOutputStream(outputStream = new ByteArrayOutputStream());
            stream.writeBoolean(hasAccount);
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
            stream.writeBoolean(useProxy);
            accessRecord(1, outputStream.toByteArray(), "z");
            stream.close();
            outputStream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves the store with exactly one record, recreating it with a one-byte placeholder if not,
     * so setRecord(1) succeeds.
     */
    public static final void initSettingsStore() {
        RecordStore recordStore = null;
        byte[] placeholder = new byte[1];
        try {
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

    /**
     * Reads record recordId when data is null, otherwise overwrites it. The store is not created,
     * so a missing store gives null.
     */
    public static final byte[] accessRecord(int recordId, byte[] data, String storeName) {
        RecordStore recordStore = null;
        byte[] result = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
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

    /**
     * Returns the cached reply for key, or null. The record id is the index slot where the key was
     * found, and it is remembered in cacheIndex[0].
     */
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

    /**
     * Empties the cache, binds the index to the current account, and deletes the store.
     */
    public static final void clearCache() {
        try {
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
        // The index is loaded once. An older, shorter index is widened to 11 entries.
        if (cacheIndex[0] == 0) {
            RecordStore recordStore = null;
            try {
                byte[] stored;
                if ((recordStore = RecordStore.openRecordStore("c", true)).getNumRecords() >= 1
                        && (stored = recordStore.getRecord(1)) != null) {
                    cacheIndex = bytesToInts(stored);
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
        // A cache from another account is wiped before any lookup.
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

    /**
     * Stores a reply under key unless it is already cached. Space for the data plus 100 bytes and
     * fewer than 10 records are needed; otherwise the cache is wiped once and checked again. The
     * index in record 1 is rewritten even when the data did not fit.
     */
    public static final boolean saveCacheEntry(int key, byte[] data) {
        boolean saved = false;
        byte[] indexBytes = null;
        RecordStore recordStore = null;
        try {
            if (findCacheSlot(key) > 0) {
                return true;
            }
            int available;
            int attempt = 0;
            while (true) {
                available = (recordStore = RecordStore.openRecordStore("c", true)).getSizeAvailable();
                if (attempt == 1 || (available >= (data.length + 100) && recordStore.getNumRecords() < 10)) {
                    break;
                }
                closeStore(recordStore);
                clearCache();
                attempt = 1;
            }
            // A new store first gets the index record, so data records start at id 2 and match
            // index slots 2 to 10.
            if (recordStore.getNumRecords() < 1) {
                indexBytes = intsToBytes(cacheIndex);
                recordStore.addRecord(indexBytes, 0, indexBytes.length);
            }
            if (available >= (data.length + 100)) {
                int recordId = recordStore.addRecord(data, 0, data.length);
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

    /**
     * Writes each int low byte first; 0x01020304 becomes 04 03 02 01.
     */
    public static final byte[] intsToBytes(int[] ints) {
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

    /**
     * Reverses intsToBytes. The top byte keeps its sign, so negative ints come back the same.
     */
    public static final int[] bytesToInts(byte[] bytes) {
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

    /**
     * Returns the writeUTF bytes, a two-byte length followed by the text, or null for null or
     * blank input; bytesToHex then gives "".
     */
    public static final byte[] stringToBytes(String input) {
        if (input != null && !"".equals(input.trim())) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(outputStream);
            byte[] bytes = null;
            try {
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

    /**
     * Two uppercase hex digits per byte; {-1, 10} gives "FF0A".
     */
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
            if ((part = Integer.toHexString(value).toUpperCase()).length() < 2) {
                part = "0" + part;
            }
            hex = hex + part;
        }
        return hex;
    }

    /**
     * Returns 0 for null, empty or non-numeric text, so a wrong field reads as 0.
     */
    public static final int parseIntSafe(String input) {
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

    /**
     * Reads until length bytes are in or the stream ends, and returns how many arrived.
     */
    public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int length) {
        try {
            int start = offset;
            int read;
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

    /**
     * Returns the leading chat prefix up to and including the next marker of any kind, or "". For
     * example ".bob.hi" gives ".bob.", while "#abc" and plain text give "".
     */
    public static final String extractPathPrefix(String path) {
        String[] prefixes = new String[]{".", "#", "*", "。"};
        int index;
        for (int i = 0; i < prefixes.length; i++) {
            if (path.startsWith(prefixes[i])) {
                for (int j = 0; j < prefixes.length; j++) {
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

    /**
     * Loads the cursor image, then from resource "/p" a count and a size table (read only to skip
     * it), then the dead image, a 12x12 icon strip and a 16x16 sprite strip. A failure leaves the
     * later images null.
     */
    final void loadImages() {
        InputStream stream = null;
        try {
            cursorImage = loadImage("/bs.png");
            stream = new String().getClass().getResourceAsStream("/p");
            DataInputStream dataStream = new DataInputStream(stream);
            short[] sizes = new short[dataStream.read()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = dataStream.readShort();
            }
            logoImage = readImage(dataStream);
            Image sheet = readImage(dataStream);
            smallIcons = splitImage(sheet, 12, 12);
            sheet = readImage(dataStream);
            iconImages = splitImage(sheet, 16, 16);
        } catch (Exception ignored) {
        } finally {
            closeInput(stream);
        }
    }

    /**
     * Fills the whole screen dark grey (0x333333).
     */
    public static final void drawHeader() {
        resetClip(screenGraphics);
        screenGraphics.setColor(3355443);
        screenGraphics.fillRect(0, 0, screenWidth, (screenHeight + 2));
    }

    public final void drawIcon(Graphics graphics, int index, int x, int y) {
        if (smallIcons.length <= index || index < 0) {
            return;
        }
        int drawY = y - 16;
        int drawX = x + 2;
        // The 14x14 clip takes the 12x12 icon plus its 1-pixel border; index must be within
        // smallIcons.
        graphics.setClip(drawX - 1, drawY - 1, 14, 14);
        graphics.drawImage(smallIcons[index], drawX, drawY, 20);
        graphics.setColor(0);
        graphics.drawRect(drawX - 1, drawY - 1, 13, 13);
    }

    /**
     * Units below id 100 use the small frames, others the full sprite. In autoMode, names are
     * drawn above them, with the ad text in a box for stall owners.
     */
    public final void drawEntity(Unit unit) {
        if (unit.unitId < 100) {
            drawSmallEntity(unit);
        } else {
            drawEntityFull(unit);
        }
        if (autoMode) {
            String name = unit.name == null ? "BUG" : unit.name;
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

    /**
     * layer indexes a table of nine sprite numbers, so it must be 0 to 8.
     */
    public final void drawSmallEntity(Unit unit) {
        int x = unit.pixelX;
        int y = unit.pixelY - 2;
        screenGraphics.setClip(unit.pixelX, y, 16, 24);
        byte[] frames = new byte[]{16, 18, 18, 18, 17, 17, 18, 18, 18};
        screenGraphics.drawImage(iconImages[frames[unit.layer]], x, y, 20);
        screenGraphics.setClip(viewX, viewY, screenWidth, screenHeight);
    }

    /**
     * A dead unit is drawn as the dead image. Otherwise the frame 2 * layer + reserved % 2 is
     * drawn, mirrored (8192) when facing down or left. Then the body icon, a cursor when bit 1 is
     * set, and a mark for leaders.
     */
    public final void drawEntityFull(Unit unit) {
        int x = unit.pixelX;
        int y = unit.pixelY - 2;
        if (unit.hp <= 0) {
            screenGraphics.drawImage(logoImage, unit.pixelX + 8, unit.pixelY + 16, 33);
            return;
        }
        screenGraphics.setClip(unit.pixelX, y, 16, 16);
        if (unit.layer >= 0 && unit.layer < 8) {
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

    /**
     * A 5x5 green plus on black, placed 3 pixels left and 1 up from (x, y).
     */
    public final void drawCursorMark(int x, int y) {
        y -= 7;
        x -= 3;
        y += 6;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, 5, 5);
        screenGraphics.setColor(65280);
        screenGraphics.drawLine(x + 2, y, x + 2, (y + 5) - 1);
        screenGraphics.drawLine(x, y + 2, (x + 5) - 1, y + 2);
    }

    /**
     * Centers the view on a pixel point and clamps the visible cells to the map. For example x 200
     * with 9 columns gives columns 8 to 17 (12 - 4, then + 9), cut to mapW - 1. Only the start is
     * raised to 0 and only the end is lowered.
     */
    public final void setViewport(int pixelX, int pixelY, int mapW, int mapH) {
        viewX = pixelX - centerX;
        viewY = pixelY - centerY;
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
        cursorX2 = scrollStartX << 4;
        cursorY = dragStartX << 4;
    }

    /**
     * Outlines kind 2 markers that are in view; a larger offset draws a smaller square, so the
     * squares pulse.
     */
    public final void drawMarkers(Graphics graphics, int offset) {
        if (markers == null) {
            return;
        }
        int count = markers.length;
        int margin = 2 + offset;
        int size = 16 - (margin << 1);
        graphics.setColor(255);
        for (int i = 0; i < count; i++) {
            if (markers[i][2] == 2 && markers[i][1] >= scrollStartX && markers[i][1] <= scrollStartY
                    && markers[i][0] >= dragStartX && markers[i][0] <= dragStartY) {
                graphics.drawRect((markers[i][1] << 4) + margin, (markers[i][0] << 4) + margin, size, size);
            }
        }
    }

    /**
     * Draws the visible cells. Bit 7 adds frame & 1 to the index, so 0x85 draws tile 5 or 6; an
     * index past the loaded tiles is drawn black.
     */
    public final void drawTiles(Graphics graphics, byte[][] tiles, int frame) {
        graphics.setClip(viewX + ((screenWidth - viewWidth) >> 1), viewY + ((screenHeight - viewHeight) >> 1),
                viewWidth, viewHeight);
        byte tileCount = (byte) (tileImages != null ? tileImages.length : 0);
        int y = cursorY;
        for (int row = dragStartX; row <= dragStartY; row++) {
            int x = cursorX2;
            for (int col = scrollStartX; col <= scrollStartY; col++) {
                byte index;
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

    /**
     * Soft key labels are drawn only in autoMode.
     */
    public static final void drawSoftKeys(Graphics graphics, Command left, Command right) {
        if (autoMode) {
            if (left != null) {
                drawOutlinedText(graphics, 16777215, left.getLabel(), 2, screenHeight - 2, 36);
            }
            if (right != null) {
                drawOutlinedText(graphics, 16777215, right.getLabel(), screenWidth - 2, screenHeight - 2, 40);
            }
        }
    }

    /**
     * Draws the world map around activeBattle, with markers and the units in view, and
     * activeBattle last so it is on top. animFrame runs 0 to 5, so tiles and markers change every
     * two frames.
     */
    public final void paintScene(Graphics graphics) {
        drawHeader();
        if (activeBattle != null) {
            setViewport(activeBattle.pixelX + 8, activeBattle.pixelY + 8, mapWidth, mapHeight);
            graphics.translate(-viewX, -viewY);
        } else {
            resetClip(graphics);
        }
        animFrame = animFrame >= 5 ? 0 : animFrame + 1;
        // A battle's map clears mapData before the battle state is entered.
        if (mapData != null) {
            drawTiles(graphics, mapData, animFrame >> 1);
        }
        drawMarkers(graphics, animFrame >> 1);
        Enumeration enumeration = Unit.unitsById.elements();
        Unit unit;
        while (enumeration.hasMoreElements()) {
            if ((unit = (Unit) enumeration.nextElement()).gridX >= scrollStartX && unit.gridX <= scrollStartY
                    && unit.gridY >= dragStartX && unit.gridY <= dragStartY && unit != activeBattle) {
                drawEntity(unit);
            }
        }
        if (activeBattle != null) {
            drawEntity(activeBattle);
        }
    }

    /**
     * Draws count lines from (x, y) to a row length pixels below, spread around x. The line at
     * offset % count is white, so the highlight moves with offset.
     */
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

	/**
	 * In autoMode only: map name and position, the target name, and a row of tags. Health and
	 * either mana in battle or experience percent are shown too; for example 250 of 1000 shows
	 * 25%. A zero threshold is treated as 1.
	 */
	public final void drawStatusBar(Graphics g, char chordKey, boolean busy) {
		String s = "";
		if (autoMode) {
			final int item_height = -2 - lineHeight;
			if (activeBattle != null)
				s = (lastRequestUrl.indexOf('(') == -1 ? lastRequestUrl : lastRequestUrl.substring(0, lastRequestUrl.indexOf('(')))
						+ "(" + activeBattle.gridX + "," + activeBattle.gridY + ")";
			if (targetId >= 0)
				s = "[" + targetName + "] " + s;
			String ss = "";
			if (chordKey != 0)
				ss += "[" + chordKey + "] ";
			if (busy)
				ss += "[S] ";
			if (encounterDisabled)
				ss += "[NB] ";
			if (fetchingChat)
				ss += "[W] ";
			if (autoSend)
				ss += "[L] ";
			if (inCombat)
				ss += "[C] ";
			int color = encounterDisabled ? 0x28002 : 0xffffff;

			resetClip(g);
			drawOutlinedText(g, color, s, (screenWidth - 2), 0, Graphics.TOP | Graphics.RIGHT);
			drawOutlinedText(g, color, ss, (screenWidth - 2), screenHeight + item_height, Graphics.BOTTOM | Graphics.RIGHT);

			if (Unit.dataLoaded) {
				String hpText = "\u4f53\u529b:" + Unit.scratch.hp;
				String statText;
				if (battleId != 0 && battleId != -1)
					statText = (Unit.scratch.range == 512 ? "\u6012\u6c14:" : "\u9b54\u6cd5:") + Unit.scratch.mp;
				else
					statText = "\u7ecf\u9a8c:" + Unit.exp * 100 / (Unit.nextLevelExp == 0 ? 1 : Unit.nextLevelExp) + "%";
				drawOutlinedText(g, color, hpText, 2, screenHeight - lineHeight + item_height, Graphics.BOTTOM | Graphics.LEFT);
				drawOutlinedText(g, color, statText, 2, screenHeight + item_height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/**
	 * Returns {x, y, w, h} of a unit's sprite. Ids under 1000 use their cached sheet, one third of
	 * its width, or 16x24 without one. The box is centered on the 16-wide cell and raised by the
	 * extra height; a 48x32 sheet gives w 16, h 32 and y pixelY - 16.
	 */
	public final int[] getUnitBounds(Unit unit) {
		int w = 16;
		int h = iconImages[0].getHeight();
		if (unit.unitId < 1000) {
			Image img;
			if ((img = (Image) imageCache.get(new Integer(unit.layer))) == null) {
				w = 16;
				h = 24;
			} else {
				w = img.getWidth() / 3;
				h = img.getHeight();
			}
		}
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

	/**
	 * Draws overlays queued in Unit.pendingQueue, using direction as the shape kind, flags as
	 * colour and the grid fields as a line's extent. The 128x128 battle field is centered by the
	 * translate, and text positions undo it.
	 */
	public final void drawShapes(Graphics g) {
		resetClip(g);
		int offsetX = (screenWidth - 128) >> 1;
		int offsetY = (screenHeight - 128) >> 1;
		g.translate(offsetX, offsetY);
		Enumeration shapes = Unit.pendingQueue.elements();
		while (shapes.hasMoreElements()) {
			Unit shape = (Unit) shapes.nextElement();
			g.setColor(shape.flags);
			switch (shape.direction) {
				case -20:
					// highlighted text row across the whole screen
					g.setColor(0xffffff);
					g.fillRect(0 - offsetX, shape.pixelY - offsetY, screenWidth, lineHeight);
					g.setColor(0);
					g.drawString(shape.name, shape.pixelX - offsetX, shape.pixelY - offsetY, Graphics.TOP | Graphics.LEFT);
					break;
				case -11:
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

	/**
	 * Draws corner brackets on the cursor slot, on the unit's box when one stands there and is not
	 * hidden by bit 8, and its name with status suffixes coloured by class. inset follows
	 * animFrame so the brackets pulse.
	 */
	public final void drawSlotSelection(Graphics g, int slot) {
		int x = (offsetTableX[slot] << 4) + battleX;
		int y = (offsetTableY[slot] << 4) + battleY;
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
		int inset = animFrame & 1;
		drawTransColCorners(g, x + inset, y + inset, w - (inset << 1), h - (inset << 1));
		Unit labelled;
		if ((unit == null || (unit.flags & 8) == 0) && (labelled = Unit.slots[slot]) != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(labelled.name);
			Enumeration keys = Unit.statusNames.keys();
			while (keys.hasMoreElements()) {
				Integer key = (Integer) keys.nextElement();
				if ((key.intValue() & labelled.flags) != 0)
					buffer.append((String) Unit.statusNames.get(key));
			}
			int color = 0xffffff;
			switch (unit.range) {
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
			drawOutlinedText(g, color, buffer.toString(), x + (w >> 1), y - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public static final void drawTransColCorners(Graphics g, int x, int y, int w, int h) {
		g.setColor(0, 0, 0);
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
		// The viewport is centred on the middle of the layer in pixels. mapTiles must hold at
		// least one row.
		setViewport((mapTiles[0].length << 4) >> 1, (mapTiles.length << 4) >> 1, mapTiles[0].length, mapTiles.length);

		g.translate(-viewX, -viewY);
		animFrame = animFrame == 0 ? 1 : 0;

		drawTiles(g, mapTiles, animFrame);
	}

	/**
	 * Draws each battle unit with 16-pixel health and mana bars on its outer side: left for slots
	 * 0 to 9, right for the rest. For example 30 of 120 health fills 4 pixels, and a zero maximum
	 * is treated as 1. Bit 0x10 adds a blue bar on the inner side.
	 */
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
							// unitCount is a bit mask with one bit per pair of slots; a set bit
							// marks that pair's player unit.
							if ((Unit.unitCount & (1 << (i >> 1))) != 0) {
								drawCursorMark(un.pixelX, un.pixelY);
							}
						}

						int[] boundsUnit = getUnitBounds(un);

						final int deltaX = un.slotIndex < 10 ? boundsUnit[0] - 5 : boundsUnit[0] + boundsUnit[2];

						short maxHp = un.maxHp <= 0 ? (short) 1 : un.maxHp;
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

			// reserved picks the column of a sheet of frames by shifting the image left under the
			// clip.
			int dx = spr.reserved * w;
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

	/**
	 * Replaces all tiles with the sheet cut into 16x16 cells and remembers how many came from it.
	 */
	public final void loadTileSheet(byte[] imageData) {
		Image layerImage = Image.createImage(imageData, 0, imageData.length);
		tileImages = splitImage(layerImage, 16, 16);
		loadedCount = tileImages.length;
		System.gc();
	}

	/**
	 * Drops tiles appended earlier, keeps the base tiles, and adds the new sheet's cells after
	 * them.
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

	/**
	 * Reads a map: id, width, height, rows, name. Id 0 stops reading and returns false. A battle
	 * map (immediately) fills mapTiles and clears a world map of another id; otherwise mapData and
	 * its size and name are set. Sizes over 127 read as negative bytes and throw.
	 */
	public final boolean readMap(DataInputStream dataInStream, boolean immediately) {
		try {
			short theNewMapId = dataInStream.readShort();
			if (theNewMapId == 0) {
				return false;
			}
			final byte width = (byte) dataInStream.read();
			final byte height = (byte) dataInStream.read();

			if (width < 0 || height < 0)
				throw new Exception("loadMap error: W=" + width + "  H=" + height);
			byte[][] tmp = new byte[height][width];
			for (int j = 0; j < height; j++)
				readFully(dataInStream, tmp[j], 0, width);
			final String name = dataInStream.readUTF();
			if (immediately) {
				focusId = theNewMapId;
				mapTiles = tmp;
				if (mapId != focusId) {
					mapId = focusId;
					mapData = null;
				}
			} else {
				mapId = theNewMapId;
				mapData = tmp;
				mapWidth = width;
				mapHeight = height;
				lastRequestUrl = name;
			}
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Returns the first record at column x and row y, or null.
	 */
	public final byte[] findTriggerRecord(byte x, byte y) {
		if (markers == null) return null;
		int tot = markers.length;
		for (int i = 0; i < tot; i++)
			if (markers[i][1] == x && markers[i][0] == y)
				return markers[i];
		return null;
	}

	public final boolean readTriggerRecords(DataInputStream dataInStream) {
		try {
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
			final int count = dataInStream.read();
			lookupTable = new byte[count];
			readFully(dataInStream, lookupTable, 0, count);
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Cuts a horizontal strip into width / w tiles; extra pixels at the right are ignored.
	 */
	public static final Image[] splitImage(Image imageData, int w, int h) {
		if (imageData == null) return null;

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

	/**
	 * Copies the cell at subX by drawing the whole image shifted left under a clip.
	 */
	public static final Image cropImage(Image bigImage, int subWidth, int subHeight, int subX) {
		Image subImage = DirectUtils.createImage(subWidth, subHeight, 0);
		Graphics subGroupGraphics = subImage.getGraphics();
		subGroupGraphics.setClip(0, 0, subWidth, subHeight);
		subGroupGraphics.drawImage(bigImage, -subX, 0, Graphics.TOP | Graphics.LEFT);
		return subImage;
	}

	/**
	 * Reads an image prefixed by its length; 0 gives null.
	 */
	public static final Image readImage(DataInputStream dataInStream) {
		try {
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

	/**
	 * Undoes any translate and clips to the screen plus two rows.
	 */
	public static final void resetClip(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight + 2);
	}

	/**
	 * Draws black copies one pixel left, right, down and up, then the text in color on top.
	 */
	public static final void drawOutlinedText(Graphics g, int color, String text, int x, int y, int alignment) {
		g.setColor(0x0);
		g.drawString(text, x - 1, y, alignment);
		g.drawString(text, x + 1, y, alignment);
		g.drawString(text, x, y + 1, alignment);
		g.drawString(text, x, y - 1, alignment);
		g.setColor(color);
		g.drawString(text, x, y, alignment);
	}

	/**
	 * Decides if moveman may step one cell in direction: the cell must be on the world map, and a
	 * kind 3 trigger blocks it. The direction bit is taken from camp, and addMoveCommand calls
	 * this only when camp equals direction.
	 */
	public final boolean canMove(Unit moveman, byte direction) {
		if (fetchingChat) return true;
		if (mapData == null) {
			return false;
		}

		// Bounds are checked against mapData, not mapTiles. While mapData is null, every move
		// is refused unless fetchingChat is set.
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
		if (idx < 0 && (1 << ((moveman.camp + 2) & 3) & -idx) != 0) {
			return false;
		}
		final byte[] trigger = findTriggerRecord(charIdx0, charIdx1);
		if (trigger != null && trigger[2] == 3) {
			return false;
		}
		return true;
	}

	/**
	 * Centers the 128-pixel battle field and the view; the view size is capped at 240x320.
	 */
	public static final void setScreenSize(short ww, short hh) {
		screenWidth = ww;
		screenHeight = hh;
		battleX = (screenWidth - 128) >> 1;
		battleY = (screenHeight - 128) >> 1;
		centerX = (short) (screenWidth >> 1);
		centerY = (short) (screenHeight >> 1);
		ww = ww > (short) 240 ? 240 : ww;
		hh = hh > (short) 320 ? 320 : hh;
		setViewSize(ww, hh);
	}

	/**
	 * One more cell than fits each way, so a scrolled view has no gap; 128 pixels gives 9 cells
	 * and a half of 4.
	 */
	public static final void setViewSize(short w, short h) {
		viewWidth = w;
		viewHeight = h;
		cellCols = (byte) (viewWidth / 16);
		cellRows = (byte) (viewHeight / 16);
		cellCols++;
		cellRows++;
		halfCols = (byte) (cellCols >> 1);
		halfRows = (byte) (cellRows >> 1);
	}

	/**
	 * Returns a new {x, y} moved one cell: 0 up, 1 right, 2 down, 3 left; other values leave it
	 * unchanged.
	 */
	public static final byte[] stepPosition(byte x, byte y, byte direction) {
		byte[] position = new byte[]{x, y};
		switch (direction) {
			case 0:
				position[1]--;
				break;
			case 1:
				position[0]++;
				break;
			case 2:
				position[1]++;
				break;
			case 3:
				position[0]--;
				break;
		}

		return position;
	}

	final void openOptions() {
		TextMenu.current = new TextMenu(-1, -1, -1, -1, mainMenuItems, null, -1, -1, -1, -1, null);
		setSoftKeys(okCommand, null);
		menuMode = 17;
	}

	final void openExtras() {
		TextMenu.current = new TextMenu(-1, -1, -1, -1, menuItemsB, null, -1, -1, -1, -1, null);
		setSoftKeys(okCommand, null);
		menuMode = 18;
	}

	/**
	 * Escapes space, '/', '?', '=' and '&' from pos on; "a b&c" becomes "a%20b%26c".
	 */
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

	/**
	 * Sends the mail form as request 28 with hex text and receiver when the player holds item
	 * 5702; otherwise logs a notice. Either way the canvas and its menu key come back.
	 */
	final void submitGift() {
		if (Item2.findByItemId(5702) != null && Item2.findByItemId(5702).count > 0) {
			final String receiver = nameField.getString();
			final String message = passwordField.getString();
			final String com = buildPlayerUrl((byte) 28, accountId) +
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
	 * Record layout: int id, three UTF texts, then two bytes. The mail list stores sender, time,
	 * content, kind and protected flag.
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
	 * Returns field type of a record: 1 the id, 2 to 4 the texts, 5 and 6 the bytes as Integer, or
	 * null for other types and read errors.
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
		// T is inferred at each call, so the cast never checks and the checked exception leaves
		// unchanged; callers write "throw rethrow(x)" so their method needs no return after it.
		throw (T) thrown;
	}
}
