import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    static Displayable currentDisplayable = null;
    int currentState = -1;
    private static int keyCode = 0;
    private static int cursorPos = 0;
    private static int frameCounter = 0;
    private static boolean needRedraw = true;
    private static Graphics screenGraphics;
    public static String[] labels2 = new String[] {"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "已经登出"};
    /**
     * labels2 is static, so Java reads it through the null-typed expression without a
     * NullPointerException. Static initializers run in text order, so labels2 must stay declared
     * above these commands.
     */
    private static final Command okCommand = new Command(((GameCanvas)null).labels2[0], 4, 1);
    private static final Command cancelCommand = new Command(((GameCanvas)null).labels2[1], 3, 1);
    private static Command menuCommand = new Command(((GameCanvas)null).labels2[7], 4, 1);
    private static Command softKeyLeft = null;
    private static Command softKeyRight = null;
    private static int[] listCodes = null;
    static int menuMode = 0;
    static Form dialogForm = null;
    static Form infoForm = null;
    static StringItem infoItem = null;
    static Vector messages = new Vector();
    static TextField inputField = null;
    static String inputText = "";
    static StringBuffer logBuffer = new StringBuffer();
    Downloader network = new Downloader();
    public static int serverTime;
    public static byte flagByte;
    public static Vector pendingActions;
    public static long lastActionTime;
    public static Hashtable cache;
    int flags = 0;
    int encounterStep = 0;
    public static String[] dataNames;
    int[] skillIds = null;
    public static byte keyMapMode;
    public static byte serverIndex;
    public static int sessionId;
    public static int battleId;
    public static byte activeSlot;
    public static int heroLevel;
    public static long heroExp;
    public static int accountId;
    public static String[] serverUrls;
    public static Unit activeBattle;
    public static boolean autoMode;
    public static boolean autoSend;
    public static short mapId;
    public static byte[][] mapData;
    public static Hashtable imageCache;
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;

    public final void loadState(DataInputStream in) {
        try {
            serverTime = in.readInt();
            Unit.readUnits(in, true, accountId);
            Unit.relinkLeaders(true);
            // readTextures may change mapId, so the id is saved first. A changed map empties
            // imageCache.
            short oldMapid = mapId;
            boolean hasTextures = readTextures(in, false);
            if (oldMapid != mapId) {
                imageCache.clear();
            }
            // The trigger records and lookup table are present in the stream only when
            // readTextures reports textures. Reading them otherwise would misalign the stream.
            if (hasTextures) {
                readTriggerRecords(in);
                readLookupTable(in);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private int readTurnData(DataInputStream is) throws IOException {
        serverTime = is.readInt();
        byte round = is.readByte();
        Unit.unitCount = is.readShort();
        flagByte = round;
        heroLevel = is.readInt() - 0;
        heroExp = System.currentTimeMillis();
        short count = is.readShort();
        ScriptCommand.readyCommands.removeAllElements();
        // Each command takes 12 bytes. Commands with actionId 0 are still read but not registered.
        for (byte i = 0; i < count; i++) {
            byte[] data = new byte[12];
            readFully(is, data, 0, 12);
            ScriptCommand command;
            if ((command = new ScriptCommand(data)).actionId != 0) {
                ScriptCommand.register(command);
            }
        }
        activeSlot = is.readByte();
        // A positive flag byte means a reward block follows.
        if (is.readByte() > 0) {
            TextMenu.current = readReward(is);
        }
        return 0;
    }

    final int handleEvent(int state, int key) {
        switch (state) {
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
                // The bounds check guards the commandIndex - 1 lookup. Only a command of type 11
                // is reported back with battleId.
                if (ScriptCommand.commandIndex > 0 &&
                        ScriptCommand.commandIndex - 1 < ScriptCommand.commandList.length &&
                        ScriptCommand.commandList[ScriptCommand.commandIndex - 1].type == 11) {
                    ScriptCommand.messages.addElement(ScriptCommand.encodeCommand((byte)(ScriptCommand.commandIndex - 1), (byte)11, battleId));
                }

                // heroExp is used here as a deadline in milliseconds. State 2 returns 14 once ten
                // seconds have passed.
                heroExp = System.currentTimeMillis() + 10000L;
                break;
            case 2:
                // '#' is widened to the "##" chord (8995), which moveCursor handles by opening the
                // chat room.
                if (key == 35) {
                    key = 8995;
                }

                keyMapMode = moveCursor(key, keyMapMode, false);

                if (heroExp < System.currentTimeMillis()) {
                    return 14;
                }

                ++frameCounter;

                if (activeSlot == 0) {
                    int base = 0;
                    // Only the side that holds Unit.scratch is animated: slots 10-19 when it sits
                    // there, otherwise 0-9.
                    if (Unit.scratch.slotIndex >= 10) {
                        base = 10;
                    }

                    for (int i = 0 + base; i < 10 + base; ++i) {
                        Unit u;
                        if ((u = Unit.slots[i]) != null) {
                            // This animation cycles with period 8 frames: frameCounter 0-1 gives
                            // 2, 2-3 gives 1, 4-5 gives 0, 6-7 gives 1, then it repeats.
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
                    drawFrame(screenGraphics);
                    drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                    drawEffects(screenGraphics);
                    TextMenu.current.paint(screenGraphics);
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Stream order: bronze, rongyu, exp, level, n, then n pairs of UTF name and byte amount. Any
     * bytes left over are passed to Unit.loadGameState.
     */
    public static final TextMenu readReward(DataInputStream is) {
        try {
            int bronze = is.readInt();
            int rongyu = is.readInt();
            int exp = is.readInt();
            Unit.power += exp;
            byte level = is.readByte();
            byte n = is.readByte();
            int index = 0;
            String[] names;
            int[] values;
            // A level above Unit.scratch.rank adds one leading entry. Example: n = 2 with a
            // level-up gives 6 rows: level, exp, rongyu, bronze, item 1, item 2. With no
            // Unit.scratch, no level row is added.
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

    final int handleTurn(int state, int key) {
        switch (state) {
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
                drawFrame(screenGraphics);
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                drawEffects(screenGraphics);
                break;
            default:
                break;
        }
        return 0;
    }

    final int handleSubmit(int state, int key) {
        String url;
        switch (state) {
            case 1:
                url = bytesToHex(ScriptCommand.serialize(ScriptCommand.readyCommands.elements(), false));
                url = buildUrl(31, accountId, battleId, url) + takeChatParam() + "&s=" + sessionId;
                network.enqueue(url);
                lastActionTime = System.currentTimeMillis() + 1000L;
                frameCounter = 0;
                // The per-unit animation value is reset so the waiting animation starts from zero.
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
                if (key == 10794) {
                    autoMode = !autoMode;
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
                    // Units with unitId from 100 to 999 toggle bit 0 of reserved every third
                    // frame.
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

    final int handlePhase(int state, int key) {
        switch (state) {
            case 1:
                ScriptCommand.readyCommands.removeAllElements();
                setSoftKeys(menuCommand, null);
                needRedraw = true;

                // The cursor must index a slot from 0 to 19.
                if (keyMapMode < 0 || keyMapMode > 19) {
                    keyMapMode = 0;
                }

                // When flagByte is not positive, the cursor starts on the side opposite
                // Unit.scratch, at the first occupied slot after that side's first slot.
                if (flagByte <= 0) {
                    if (Unit.scratch.slotIndex >= 10) {
                        keyMapMode = findNextSlot((byte) -1, (byte) 0, (byte) 9);
                    } else {
                        keyMapMode = findNextSlot((byte) 7, (byte) 10, (byte) 19);
                    }
                }

                for (int i = 0; i < Unit.slots.length; ++i) {
                    if (Unit.slots[i] != null) {
                        // -17 clears bit 4 (value 16) and leaves all other flag bits set.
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
                if (System.currentTimeMillis() - heroExp > 200L) {
                    long now = System.currentTimeMillis();
                    heroLevel = (int) ((long) heroLevel - (now - heroExp));
                    heroExp = now;
                }

                if (TextMenu.current != null) {
                    if (key == 65537) {
                        setSoftKeys(menuCommand, null);
                        TextMenu.current = null;
                        menuMode = 0;
                        break;
                    }

                    // This key is treated like key 53, which opens the action menu when no menu
                    // consumes it.
                    if (key == 65536) {
                        key = 53;
                    }

                    switch (menuMode) {
                        case 6:
                            if ((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
                                ScriptCommand command = new ScriptCommand((byte) 25, accountId, (short) 7, (short) keyMapMode, key - 1000);
                                ScriptCommand.readyCommands.addElement(command);
                                // -99 is nonzero, so the menu is closed below, and it matches no
                                // case in moveCursor.
                                key = -99;
                            }
                            break;
                        case 10: {
                            // These codes are the same "*n" and "##" chords moveCursor handles, so
                            // the chosen entry is carried out by the moveCursor call below with
                            // clicked true.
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

                // Keys 65538 and 53 skip the cursor and the end-of-phase check and open the action
                // menu instead.
                if (key != 65538 && key != 53) {
                    if (key != 0) {
                        keyMapMode = moveCursor(key, keyMapMode, true);
                    }

                    // The phase ends once two commands are planned or the time runs out, unless
                    // autoSend is set.
                    if (!autoSend && (ScriptCommand.readyCommands.size() >= 2 || heroLevel <= 0)) {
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
                drawFrame(screenGraphics);
                drawUnit(screenGraphics, keyMapMode);

                drawStatusBar(screenGraphics, (char) (cursorPos >> 8), network.hasPending());
                drawSoftKeys(screenGraphics, softKeyLeft, softKeyRight);
                drawEffects(screenGraphics);
                String status;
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
                // heroLevel is in milliseconds, so the value in parentheses is whole seconds left.
                status = status + " (" + heroLevel / 1000 + ")";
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
            // Each side holds two columns of five rows, so moving up subtracts 2 and wraps from
            // the top row to the bottom row: 0->8, 1->9, 10->18, 11->19.
            case 50:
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
            // Moving left from the left column (even slots) crosses to the right column of the
            // other side: 0->11 and 10->1. From the right column it moves one slot left.
            case 52:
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
            // This mirrors key 52. Odd slots cross to the even column of the other side (1->10,
            // 11->0), and even slots move one slot right.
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
            // Moving down adds 2 and wraps from the bottom row to the top row: 8->0, 19->11.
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

        // The action codes match the "(*n)" hints in the action menu and the codes array in
        // handlePhase, so a menu pick reaches this switch.
        switch (key) {
            case 10801:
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
                showItemActionMenu(Item.itemsById, 6);
                setSoftKeys(okCommand, cancelCommand);
                break;
            case 10806:
                cmd = new ScriptCommand((byte) 25, Unit.scratch.unitId, (short) 5, (short) -1, -1);
                break;
            default:
                break;
        }

        // At most two planned commands are kept per round. Any further command is dropped.
        if (cmd != null) {
            if (ScriptCommand.readyCommands.size() >= 2) {
                return pos;
            }

            ScriptCommand.readyCommands.addElement(cmd);
        }

        return pos;
    }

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

    final void sendBattleRequest(int battle) {
        // With no battle yet (-1), a type 11 command carrying the terrain under Unit.scratch is
        // queued first. mapData is indexed [y][x], and & 127 keeps the low seven bits: 0x85 gives
        // 5.
        if (battle == -1) {
            byte x = Unit.scratch.gridX;
            byte y = Unit.scratch.gridY;
            byte terrain = (byte) (mapData[y][x] & 127);
            ScriptCommand command = new ScriptCommand((byte) 11, Unit.scratch.unitId, (short) terrain, (short) -1, -1);
            ScriptCommand.readyCommands.addElement(command);
        }

        // The queued commands are serialized before clearAll empties them.
        String data = ScriptCommand.flushToBytes(true);
        ScriptCommand.clearAll();
        byte requestFlags = buildFlags();
        String mapSummary = "";
        Enumeration keys = imageCache.keys();

        // m= lists every cached image id, each followed by a comma, for example "3,7,". Hashtable
        // enumeration order is unspecified.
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

    final int handleEscape(int state, int key) {
        switch (state) {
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
                // The first tick only sets bit 0 of flags and returns, so requests start on the
                // following tick.
                if ((Unit.scratch.flags & 1) == 0) {
                    Unit.scratch.flags |= 1;
                    return 0;
                }

                if (key == 65537) {
                    return 14;
                }

                ScriptCommand.processQueues();
                // A new battle request is sent only while nothing is pending, so at most one
                // request is in flight.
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
                drawEffects(screenGraphics);
                break;
            default:
                break;
        }

        return 0;
    }

    final int readBattleUpdate(DataInputStream is) {
        try {
            serverTime = is.readInt();
            flagByte = is.readByte();
            Unit.unitCount = is.readShort();
            // A negative round shows an error and stops reading, leaving the rest of the stream
            // unread.
            if (flagByte < 0) {
                showError(new StringBuffer().append("\u9519\u8bef\u6218\u6597\u56de\u5408:").append(flagByte).toString(), (Exception) null);
                return -1;
            }
            heroLevel = is.readInt() - 0;
            heroExp = System.currentTimeMillis();
            if (MainMidlet.display.getCurrent() == infoForm) {
                appendChatLine("[\u63d0\u793a]\u4f60\u53d7\u5230\u88ad\u51fb");
            }

            battleId = is.readInt();
            activeSlot = is.readByte();
            // Units are cleared first so that only those in this update remain.
            Unit.clearAll();
            Unit.readUnits(is, false, accountId);
            readTextures(is, true);
            short size;
            // A size of zero or less means the tile sheet is absent.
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
            // read() returns -1 at end of stream, which the > 0 test also skips.
            if ((imageCount = is.read()) > 0) {
                for (int i = 0; i < imageCount; ++i) {
                    short imageId = is.readShort();
                    Image image = readImage(is);
                    imageCache.put(new Integer(imageId), image);
                }
            }

            // Up to two images are kept beyond those used by units on the field.
            trimCache(2);
            ScriptCommand.applyDefaultsAll(Unit.slots);
            // The reward block is optional. It is read only when bytes remain and its flag is
            // positive.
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
        Enumeration keys = imageCache.keys();
        nextKey:
        while (keys.hasMoreElements() && imageCache.size() > limit) {
            Integer key = (Integer) keys.nextElement();
            for (int i = 0; i < Unit.slots.length; ++i) {
                Unit u;
                // Images whose key equals the layer of a unit with unitId 100 to 999 are kept.
                // Trimming stops as soon as the size is at most limit.
                if ((u = Unit.slots[i]) != null && u.unitId < 1000 && u.unitId >= 100 && key.shortValue() == u.layer) {
                    continue nextKey;
                }
            }

            imageCache.remove(key);
        }
    }

}
