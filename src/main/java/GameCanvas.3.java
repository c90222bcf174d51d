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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {



    static Displayable currentDisplayable;
    public static String[] labels2 =
            {"确认", "取消", "请稍等", "女", "男",
                    "错误", "返回", "选单", "输入", "已经登出"};

    private static final Command okCommand;
    private static final Command cancelCommand;
    private static String[] menuLabels;
    private static int[] menuCodes;

    static int menuMode;
    static int sharedState;
    Downloader network = new Downloader();
    static Form dialogForm;
    static Form infoForm;
    static StringItem infoItem;
    public static int serverTime;
    public static byte flagByte;
    public static long lastActionTime;
    public static Hashtable cache;
    public static int maxMailId;
    public static int lastIndex;
    int flags;
    public static int selectedItem;
    int encounterStep;
    public static String[] dataNames;
    static Vector messages = new Vector();
    private static int[] altFlags;
    private static String[] extraLabels;
    private static int[] extraCodes;
    byte[] dataBuffer;
    int[] itemLevels;
    public static int[] keyCodeMap;
    public static byte keyMapMode;
    static TextField inputField;
    static StringBuffer logBuffer = new StringBuffer();
    public static String[] labels;
    public static int sessionId;
    public static int battleId;
    public static int accountId;
    public static int targetId;
    public static String targetName;
    public static int currentPlayerId;
    public static int pendingAction;
    public static String errorMessage;
    public static Unit activeBattle;
    public static boolean autoMode;
    public static short mapId;
    public static short screenWidth;
    public static short screenHeight;
    public static short centerY;
    public static final int lineHeight;

    static {
        // The MIDP types used are OK (4) and CANCEL (3), both at priority 1.
        okCommand = new Command(labels2[0], 4, 1);
        cancelCommand = new Command(labels2[1], 3, 1);
        menuLabels = null;
        menuCodes = null;
        menuMode = 0;
        dialogForm = null;
        infoForm = null;
        infoItem = null;
        currentDisplayable = null;
    }

    final void readInventory(DataInputStream dataInputStream) {
        int number = 0;
        try {
            number = dataInputStream.readByte();
            // The count is a signed byte, so zero or a negative value shows the empty-storage
            // menu.
            if (number <= 0) {
                extraLabels = new String[]{"你没有寄存物品"};
                extraCodes = new int[]{-99};
                // This menu's height leaves two line heights of the screen free.
                TextMenu.current = new TextMenu(-1, lineHeight, -1, screenHeight - (lineHeight << 1), extraLabels, null, -1, -1, -1, -1, null);
                TextMenu.current.select(0);
                menuMode = 32;
                setSoftKeys(okCommand, cancelCommand);
                return;
            }
            // Slot 0 of each parallel array is the back entry, so the arrays are one longer than
            // the count. Item i is stored at i+1.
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

    final void readItemList2(DataInputStream dataInputStream) {
        try {
            // A negative count from the signed byte reads no items.
            byte number = dataInputStream.readByte();
            // The map is cleared so it holds only this message's items. Items are keyed by level,
            // so a later item with the same level replaces an earlier one.
            Item2.itemsByKey.clear();
            for (int i = 0; i < number; ++i) {
                Item2 item2 = Item2.readFrom(dataInputStream);
                item2.value = dataInputStream.readInt();
                Item2.itemsByKey.put(new Integer((int) item2.level), item2);
            }
            showBagMenu(Item2.itemsByKey, 14, 0);
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void readMessageList(DataInputStream dataInputStream) {
        try {
            short number = dataInputStream.readShort();
            byte[] buffer = new byte[12];
            // Each script command is a fixed 12-byte record, and the string table follows the last
            // one.
            ScriptCommand.commandList = new ScriptCommand[number];
            ScriptCommand.savedIndex = mapId;
            for (int i = 0; i < number; ++i) {
                readFully(dataInputStream, buffer, 0, 12);
                ScriptCommand scriptCommand = new ScriptCommand(buffer);
                ScriptCommand.commandList[i] = scriptCommand;
            }
            ScriptCommand.readStringTable(dataInputStream);
            ScriptCommand.commandIndex = 0;
            // The byte cast wraps item counts above 127.
            ScriptCommand.counterCarry = (byte) Item2.itemsById.size();
            ScriptCommand.accumulator = Unit.energy;
            setSoftKeys(okCommand, null);
            TextMenu.current = null;
            TextMenu.lastChosen = -1;
            menuMode = 8;
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    final int handleTeamAction(int n, int n2) {
        Unit unit;
        // Non-positive codes or ids are rejected. Every other path returns 0, even when it only
        // shows a notice.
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
                        showHint(new StringBuffer().append("正在加入[").append(unit.name).append("]的队伍...").toString());
                        ScriptCommand.readyCommands.addElement(scriptCommand);
                    }
                } else if (n == 32) {
                    if (unit.isLeader()) {
                        showNotice("对方已经在队伍");
                    } else {
                        showHint(new StringBuffer().append("正在邀请[").append(unit.name).append("]加入...").toString());
                        ScriptCommand scriptCommand = new ScriptCommand((byte) 32, Unit.scratch.unitId, unit.unitId);
                        ScriptCommand.readyCommands.addElement(scriptCommand);
                    }
                } else if (Unit.scratch.isLeader()) {
                    showNotice("队长不能加入其他队伍");
                } else {
                    ScriptCommand scriptCommand = new ScriptCommand((byte) 7, Unit.scratch.unitId, n2);
                    showHint(new StringBuffer().append("正在加入[").append(unit.name).append("]的队伍...").toString());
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
                // The PK command carries the target id as its value. lastActionTime is reset to 0
                // after it is queued.
                ScriptCommand scriptCommand = new ScriptCommand((byte) 11, Unit.scratch.unitId, (short) -1, (short) 0, n2);
                ScriptCommand.readyCommands.addElement(scriptCommand);
                lastActionTime = 0L;
                showHint(new StringBuffer().append("正在发出PK通知:").append(targetName).toString());
                return 0;
            }
            case 33: {
                if (Unit.scratch.isLeader()) {
                    ScriptCommand scriptCommand = new ScriptCommand((byte) 33, Unit.scratch.unitId, n2);
                    // Subtype 1 marks a leader-initiated parting. It is applied locally at once
                    // and sent, and readObjects skips its echo.
                    scriptCommand.subType = 1;
                    ScriptCommand.requeue(scriptCommand);
                    ScriptCommand.readyCommands.addElement(scriptCommand);
                    showHint(new StringBuffer().append("你和[").append(targetName).append("]分别").toString());
                    return 0;
                }
                if (Unit.scratch.leader == null) {
                    showNotice("你不在队伍当中");
                    return -1;
                }
                // A non-leader leaves by sending type 8 to its own leader.
                ScriptCommand scriptCommand = new ScriptCommand((byte) 8, Unit.scratch.unitId, Unit.scratch.leader.unitId);
                ScriptCommand.readyCommands.addElement(scriptCommand);
                lastActionTime = 0L;
                showHint("正在发出离队通知");
                return 0;
            }
        }
        return 0;
    }

    private int handleSpecialAction(int n, int n2) {
        switch (n) {
            case 53:
                Unit unit = Unit.findById(n2);
                // Flag 128 on a unit is what the code checks for a stall.
                if (unit != null && (unit.flags & 128) != 0) {
                    currentPlayerId = unit.unitId;
                    requestShop(currentPlayerId);
                    flags = 15;
                    // -95 means a shop request was sent, 0 means the info view was shown, n is
                    // returned for an unhandled code, and -99 for every other handled case.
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
                    inputField.setString(new StringBuffer().append(".").append(unit3.name).append(".").toString());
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

    final boolean tryUseItem(int n, Item2 item2, byte b) {
        ScriptCommand scriptCommand = null;
        ScriptCommand scriptCommand2 = null;
        int n2 = 0;
        switch (n) {
            // 依次贯穿累加数量: 10787 用全部, 10800 用10个, 10801 用1个
            case 10787:
                // With count 25: case 10787 gives 15 + 9 + 1 = 25 (all), case 10800 gives 10, case
                // 10801 gives 1. The check below refuses 10800 when fewer than 10 are held.
                n2 = item2.count - 10;
            case 10800:
                n2 += 9;
            case 10801:
                ++n2;
                if (item2.count - n2 < 0) {
                    return false;
                }
                // The amount is sent as a negative delta, and the local count is reduced to match.
                scriptCommand = new ScriptCommand((byte) 15, accountId, (short) 5, (short) b, -n2);
                item2.count -= n2;
                break;
            case 10802:
                if (!Unit.scratch.canUse(item2)) {
                    errorMessage = new StringBuffer().append("不能使用: ").append(item2.name).toString();
                    return false;
                }
                scriptCommand = new ScriptCommand((byte) 15, accountId, (short) 4, (short) b, -1);
                --item2.count;
                break;
            case 10803:
                if (Unit.scratch.canUse(item2) || Unit.scratch.hasEquipped(item2.itemId, b)) {
                    Item2 item3 = Unit.scratch.swapEquip(item2);
                    if (item3 == null) {
                        if ("skillmax".equals(errorMessage)) {
                            showNotice("技能不能超过5个");
                            errorMessage = "";
                            break;
                        }
                        showNotice(new StringBuffer().append("不能装备:").append(item2.name).toString());
                        break;
                    } else {
                        if (item3 != item2) {
                            scriptCommand2 = new ScriptCommand((byte) 15, accountId, (short) 6, (short) item3.level, 0);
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
        // The swapped-out item's command is queued before the equip command for the new item.
        if (scriptCommand2 != null) {
            ScriptCommand.finishedCommands.addElement(scriptCommand2);
        }
        if (scriptCommand != null) {
            ScriptCommand.finishedCommands.addElement(scriptCommand);
        }
        // The item is removed from itemsById under key b once nothing is left.
        if (item2.count <= 0) {
            Item2.itemsById.remove(new Integer(b));
        }
        return true;
    }

    private static void showHint(String string) {
        logMessage(string);
    }

    private static void showNotice(String string) {
        logMessage(string);
    }

    private void readObjects(DataInputStream dataInputStream) throws IOException {
        int n = dataInputStream.readInt();
        Unit[] array = Unit.readUnitArray(dataInputStream);
        // This byte is not used, but it must be consumed to keep the stream aligned.
        dataInputStream.readByte();
        int number = dataInputStream.readInt();
        byte[] buffer = new byte[12];
        for (int i = 0; i < number; ++i) {
            readFully(dataInputStream, buffer, 0, 12);
            ScriptCommand scriptCommand = new ScriptCommand(buffer);
            if (scriptCommand.type == 4 && scriptCommand.extra == 2) {
                // The operand packs four unit-array indices, highest byte first, and bits 8 to 15
                // of param2 hold a fifth. For example, operand 0x01020304 gives indices 1, 2, 3
                // and 4. The byte casts turn values 128 to 255 negative, so isUnitIndex rejects
                // them.
                byte n2 = (byte) (scriptCommand.operand >> 24 & 255);
                byte n3 = (byte) (scriptCommand.operand >> 16 & 255);
                byte n4 = (byte) (scriptCommand.operand >> 8 & 255);
                byte n5 = (byte) (scriptCommand.operand & 255);
                byte n6 = (byte) (scriptCommand.param2 >> 8 & 255);
                // A command with any index outside the array is dropped. Only the first target is
                // null-checked, because its unitId replaces the operand.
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
            // addTeamCommands already queued them locally.
            if (scriptCommand.operand == Unit.scratch.unitId && (scriptCommand.type == 2 || scriptCommand.type == 3 || scriptCommand.type == 19)) {
                continue;
            }
            // A PK notice (type 11) for this account or its leader is acted on once per battle id.
            // A repeat with the same value is ignored, and a new one sets flags to 20.
            if (scriptCommand.type == 11 && (scriptCommand.operand == accountId || (Unit.scratch.leader != null && scriptCommand.operand == Unit.scratch.leader.unitId))) {
                if (battleId == scriptCommand.value) {
                    continue;
                }
                battleId = scriptCommand.value;
                flags = 20;
            }
            // A type 33 subtype 1 for the local unit was already requeued by handleTeamAction, so
            // it is not applied twice.
            if (scriptCommand.operand == Unit.scratch.unitId && scriptCommand.type == 33 && scriptCommand.subType == 1) {
                continue;
            }
            // An incoming join (type 7) is rebuilt as type 32 with the two ids swapped.
            if (scriptCommand.type == 7) {
                scriptCommand = new ScriptCommand((byte) 32, scriptCommand.secondTarget, scriptCommand.operand);
            }
            ScriptCommand.requeue(scriptCommand);
        }
        // serverTime changes only after every record has been read. If the stream fails partway,
        // the previous time is kept.
        serverTime = n;
    }

    private static boolean isUnitIndex(Unit[] units, int index) {
        return units != null && index >= 0 && index < units.length;
    }

    private void readChatLines(DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.available() > 0) {
            ScriptCommand cmd;
            int lc = dataInputStream.readByte();
            for (int i = 0; i < lc; i++) {
                String first = dataInputStream.readUTF();
                String second = dataInputStream.readUTF();
                if (first.startsWith("%")) {
                    int stm = parseIntSafe(first.substring(1));
                    // A sender of "%N" addresses readyCommands entry N, and the text is attached
                    // to that command instead of being logged. An unparsable or out-of-range N
                    // falls through to the normal log line.
                    cmd = (stm >= 0 && stm < ScriptCommand.readyCommands.size()) ? (ScriptCommand) ScriptCommand.readyCommands.elementAt(stm) : null;
                    if (cmd != null) {
                        cmd.pendingText = second;
                        continue;
                    }
                }
                // A message starting with "#" sets the named unit's stall icon, and the log shows
                // the stall text instead.
                if (second.startsWith("#")) {
                    Unit u = Unit.findByName(first);
                    if (u != null) {
                        u.icon = second.substring(1).trim();
                        second = new StringBuffer().append("摆设摊位 ").append(u.icon).toString();
                    }
                }
                logMessage(new StringBuffer().append(first).append(": ").append(second).toString());
            }
        }
    }

    final int showPlayerList(Unit unit, int radius, String[] array) {
        // The area is a square of side 2*radius+1 around the unit. With radius -1 the lower bound
        // exceeds the upper, so only teammates are listed.
        int x = unit.gridX - radius;
        int y = unit.gridY - radius;
        int xx = unit.gridX + radius;
        int yy = unit.gridY + radius;
        Vector<Unit> list = new Vector<Unit>();
        // Teammates come first, wherever they stand. Only units with id 1000 or more are taken
        // from the area, and contains() keeps a unit from being listed twice.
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
            // Entry 0 is the back item with code -999. The other codes are unit ids, which
            // handleSpecialAction receives as its second argument.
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

    final void addTeamCommands(int n, int n2, Vector vector) {
        int n3;
        if (!ScriptCommand.isIdle(Unit.scratch) || TextMenu.current != null || (Unit.scratch.flags & 128) != 0) {
            return;
        }
        int n4;
        switch (n) {
            // Key codes 50, 54, 56 and 52 are the characters '2', '6', '8' and '4', mapped to
            // directions 0 to 3.
            case 50:
                n4 = 0;
                break;
            case 54:
                n4 = 1;
                break;
            case 56:
                n4 = 2;
                break;
            case 52:
                n4 = 3;
                break;
            default:
                n4 = -1;
                break;
        }
        if (n4 < 0) {
            return;
        }
        // Type 2 is used only when the unit's camp equals the direction, canMove allows it and the
        // unit has no leader. Otherwise type 3 is used.
        if (Unit.scratch.camp == n4 && canMove(Unit.scratch, (byte) n4) && !Unit.scratch.hasLeader()) {
            n3 = 2;
        } else {
            n3 = 3;
        }
        ScriptCommand scriptCommand;
        ScriptCommand.requeue(scriptCommand = new ScriptCommand((byte) n3, Unit.scratch.unitId, n4));
        // The command is always requeued locally. It is added to the vector only when the unit has
        // no leader, and either the type is 2 or n equals n2.
        if (n != n2 && n3 == 3 || Unit.scratch.hasLeader()) {
            return;
        }
        vector.addElement(scriptCommand);
    }

    final int handleCommand(int n) {
        switch (n) {
            case 9980:
                // These locals hide the static labels and labels2 inside this case.
                String labels[] = {"开启", "不开启"};
                String labels2[] = {"开启远程将扣取一个传送卷", "开启远程将扣取一个传送卷"};
                TextMenu.current = new TextMenu(-1, -1, -1, -1, labels, null, -1, -1, -1, -1, labels2);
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
                // bodyItem cycles through -1, 0, 1, 2 and 3. From 3 it goes to 4, which wraps to
                // -1.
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
                // 14 is returned after the cached data is cleared and marked not loaded.
                return 14;
            case 10803:
                if ((Unit.scratch.flags & 128) == 0) {
                    showBagMenu(Item2.itemsById, 12, 0);
                    setSoftKeys(okCommand, null);
                } else {
                    sendLogout();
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
                        requestShop(currentPlayerId);
                        return 15;
                    } else {
                        // The tile the active battle unit faces is looked up. A type-3 trigger
                        // record there, for a unit without a leader, loads that record's item.
                        byte[] array = requestMailOp(activeBattle.gridX, activeBattle.gridY, activeBattle.camp);
                        byte[] array2 = findTriggerRecord(array[0], array[1]);
                        if (!Unit.scratch.hasLeader() && array2 != null && array2[2] == 3) {
                            loadItemInfo(array2[4]);
                            if (ScriptCommand.commandList == null) {
                                // 271 is returned when loading produced no command list.
                                return 271;
                            }
                            showMainList();
                        } else {
                            Unit unit = Unit.findByPosition(array[0], array[1]);
                            if (unit != null && (unit.flags & 128) != 0) {
                                currentPlayerId = unit.unitId;
                                requestShop(currentPlayerId);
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
                    pendingAction = 33;
                    // A radius of -1 lists only teammates for the leader to part with.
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
                openBuyMenu();
                break;
            case 9998:
                openSellMenu();
                break;
            case 9992:
                network.enqueue(new StringBuffer().append(buildPageUrl((byte) 71, accountId)).append("&s=").append(sessionId).toString());
                break;
            case 9990:
                showMailForm();
                return 0;
            case 9991:
                network.enqueue(new StringBuffer().append(buildPageUrl((byte) 29, accountId)).append("&op=0").append("&s=").append(sessionId).toString());
                break;
            case 9989:
                submitGift();
                break;
            case 9981:
                network.enqueue(new StringBuffer().append(buildPageUrl((byte) 42, accountId)).append("&s=").append(sessionId).toString());
                break;
        }
        return 0;
    }

    private void handleInputSubmit(int n) {
        switch (n) {
            case 65536:
                Item2 item2 = Item2.getById(targetId);
                String[] array = readFormValues(dialogForm);

                int n2 = parseIntSafe(array[0]);
                // The quantity is cast to byte, so entries above 127 wrap. It must not exceed the
                // count held, and neither field may be negative.
                int n3 = (byte) parseIntSafe(array[1]);
                String icon = array[2];
                if (n3 < 0 || n2 < 0 || n3 > item2.count) {
                    showAlert("输入错误", dialogForm);
                } else {
                    item2.value = n2;
                    item2.stock = (byte) n3;
                    Unit.scratch.icon = icon;
                    // The bag menu is rebuilt at the previously selected index, so
                    // TextMenu.current must still be set here.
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

    private static Form createSaleForm(String label, byte maxQuantity, int price, byte quantity, String adText) {
        Form form = new Form("销售");
        form.append(label);
        // A quantity of 0 defaults to the maximum.
        if (quantity == 0) {
            quantity = maxQuantity;
        }
        // Price allows up to 9 characters and quantity up to 2, both with NUMERIC (2). The ad text
        // takes up to 10 characters with ANY (0).
        TextField textField = new TextField("价值(每个)", new StringBuffer().append("").append(price).toString(), 9, 2);
        TextField textField2 = new TextField(new StringBuffer().append("数量(最多").append(maxQuantity).append("个)").toString(), new StringBuffer().append("").append(quantity).toString(), 2, 2);
        TextField textField3 = new TextField("广告词", adText, 10, 0);
        form.append(textField);
        form.append(textField2);
        form.append(textField3);
        return form;
    }

    private void showBuyMenu(String string, int maxQuantity) {
        String[] array = {"返回", "买1个"};
        // altFlags stays parallel to the labels, holding -99 for back and otherwise the quantity
        // to buy.
        int[] array2 = new int[2];
        array2[0] = -99;
        array2[1] = 1;
        altFlags = array2;
        // For a maximum of 25 the options are 1, 10 and 25. For 4 they are 1, 4 and 4. A maximum
        // of 1 or less offers only one.
        final int min = Math.min(maxQuantity, 10);
        if (maxQuantity > 1) {
            array = new String[]{"返回", "买1个", new StringBuffer().append("买").append(min).append("个").toString(), "买全部"};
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


}
