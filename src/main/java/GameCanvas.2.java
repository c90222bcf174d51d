import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The main game screen. handleInput routes each key through the current menu mode, turns the
 * chosen code into requests or commands, and returns a nonzero state code when the screen should
 * change.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

   static Displayable currentDisplayable = null;
   int currentState = -1;
   private static int keyCode;
   public static TextMenu alertScreen = null;
   private static int frameCounter = 0;
   public static String[] labels2 = new String[]{"\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u5df2\u7ecf\u767b\u51fa"};
   private static final Command okCommand = new Command(labels2[0], 4, 1);
   private static Command backCommand = new Command(labels2[6], 3, 1);
   private static String[] menuLabels = null;
   private static int[] menuCodes = null;
   private static String[] listLabels = null;
   private static int[] listCodes = null;
   private static int[] itemCodes = null;
   static int menuMode = 0;
   static Form dialogForm = null;
   static Form infoForm = null;
   static StringItem infoItem = null;
   static TextField inputField = null;
   static StringBuffer logBuffer = new StringBuffer();
   static int gender;
   static int lastAction;
   Downloader network = new Downloader();
   public static int serverTime;
   public static Vector pendingActions;
   public static long lastActionTime;
   public static Hashtable cache;
   public static int maxMailId;
   public static int lastIndex;
   /**
    * A state code held back until the network queue is idle. It is returned once from handleInput
    * and then cleared.
    */
   int flags = 0;
   public static int selectedItem;
   /**
    * Extra encounter tries for the next roll. rollEncounter sets it back to 0.
    */
   int encounterStep = 0;
   public static String[] dataNames;
   public static String[] itemDescs;
   public static int[] itemActions;
   public static int menuSelection;
   private static int[] altCodes;
   private static int[] altFlags;
   private static byte altKind;
   private static int[] extraCodes;
   byte[] dataBuffer;
   int[] itemLevels;
   int[] skillIds = null;
   public static int[] keyCodeMap;
   public TextField nameField = null;
   public static String playerName;
   public static String clientVersion;
   public static int sessionId;
   public static int battleId;
   public static byte activeSlot;
   public static int accountId;
   public static int targetId;
   public static String targetName;
   public static int currentPlayerId;
   public static int currentItemId;
   public static int pendingAction;
   public static Unit activeBattle;
   public static boolean encounterDisabled;
   public static boolean autoSend;
   public static short mapId;
   public static byte[][] mapData;
   public static byte[] lookupTable;
   public static int[] mailCodes;
   public static final String[] mailActionItems;
   public static final int[] battleCommandCodes;


   final int handleInput(int key) {
      int response;
      if((response = this.processResponse()) != 0) {
         return response;
      }

      // Runs when frameCounter is a multiple of 100.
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

         // The sleep slows this loop while the result waits for the network queue.
         sleepMillis(200L);
         return 0;
      }

      switch(menuMode) {
      case 1: {
         // These nine codes line up by position with the nine entries built for mode 1 under code
         // 65538.
         int[] codes = new int[]{-99, 9991, 9990, 9999, 9998, 10794, 10808, 10802, 65537};
         key = keyToIndex(key, TextMenu.current, codes);
         break;
      }
      case 3:
         if((key = keyToIndex(key, TextMenu.current, menuCodes)) > 0) {
            targetId = key;
            targetName = menuLabels[TextMenu.current.selectedIndex];
            // With a team action already chosen, picking a target runs it at once and closes the
            // menu. Otherwise the target menu opens.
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
         // These nine codes line up by position with the nine entries of the target menu built in
         // mode 3.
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
         if((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
            // List codes are item ids offset by 1000. For example, 1042 selects item 42.
            targetId = key - 1000;
            key = -999;
            // The label must be read before TextMenu.current is cleared on the next line.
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

         key = 0;
         // While a script runs, key is forced to 0 so the menu stays. The menu closes once the
         // script list is finished or gone.
         if(ScriptCommand.commandIndex >= 0 && ScriptCommand.commandList != null) {
            break;
         }

         menuMode = 0;
         this.showMenu();
         break;
      case 12:
         if(dialogForm != null) {
            if(key > 0) {
               this.handleInputSubmit(key);
               return 0;
            }
            break;
         }

         if((key = keyToIndex(key, TextMenu.current, listCodes)) > 0) {
            if(key == 65536) {
               key = -99;
               String encoded;
               if((encoded = Item2.encodeItems(Item2.itemsById)) != null && encoded.length() != 0) {
                  sendAuthRequest(encoded);
                  // This sets bit 0x80, which makes code 65538 open the mode-13 menu instead of
                  // the mode-1 one.
                  Unit.scratch.flags |= 0x80;
                  String line = "# " + Unit.scratch.icon;
                  // A newline is added only between entries, never before the first.
                  if(logBuffer.length() > 0) {
                     logBuffer.append('\n');
                  }

                  logBuffer.append(line);
               }
               break;
            }

            targetId = key - 1000;
            Item2 item;
            // Type-3 items get no sale form, and the list stays open.
            if(Item2.getTypeForLevel((item = Item2.getById(targetId)).itemId) == 3) {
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
            // Only selecting an item in another player's shop starts a purchase. Back, or browsing
            // your own shop, clears the listing.
            if(key >= 0 && currentPlayerId != accountId) {
               targetId = key - 1000;
               key = -99;
               Item2 item;
               if((item = (Item2)Item2.itemsByKey.get(new Integer(targetId))) != null) {
                  // Buying is blocked for 30 seconds after the last purchase. Unit.timeStamp is
                  // set when a purchase is sent.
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
         if((key = keyToIndex(key, TextMenu.current, altFlags)) != 0) {
            if(key < 0) {
               showBagMenu(Item2.itemsByKey, 14, 0);
               return 0;
            }

            Item2 item = (Item2)Item2.itemsByKey.get(new Integer(targetId));
            if(key > item.count) {
               // The typed quantity is capped at the available count.
               key = item.count;
            }

            // The multiplication is done in long so a large price times quantity cannot overflow
            // before it is compared with Unit.energy.
            if((long)item.value * key > Unit.energy) {
               key = -99;
               showNotice("\u91d1\u94b1\u4e0d\u8db3");
               break;
            }

            item.stock = (byte)key;
            String encoded = Item2.encodeItems(Item2.itemsByKey);
            Item2.itemsByKey.clear();
            String url = buildPageUrl((byte)22, accountId) + "&shopID=" + currentPlayerId + "&d=" + encoded;
            url = url + "&s=" + sessionId;
            this.network.enqueue(url);
            Unit.timeStamp = System.currentTimeMillis();
            key = -99;
         }
         break;
      case 16:
         if((key = keyToIndex(key, TextMenu.current, keyCodeMap)) > 0) {
            if(key >= 10800 && key <= 10807) {
               // Example: code 10802 is option 3 and toggles bit 0x400. targetId is a working copy
               // of the flags, committed only by code 65536.
               int option = key - 10800 + 1;
               // each option toggles one bit, starting at 0x100
               targetId ^= 256 << key - 10800;
               this.showOptionMenu(option, targetId);
               return 0;
            }

            if(key == 65536) {
               key = -99;
               if(targetId != Unit.scratch.flags) {
                  // The update is sent only when the flags changed. Setting lastActionTime to 0
                  // lets the default branch poll immediately.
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
         if((key = keyToIndex(key, TextMenu.current, new int[]{-99, 1, 2})) == 1) {
            showBagMenu(Item2.itemsById, 30, 0);
            return 0;
         }

         if(key == 2) {
            this.network.enqueue(buildPageUrl((byte)41, accountId) + "&s=" + sessionId);
            // Result 15 is held in flags until the requested page has arrived.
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
            // altKind is not touched by the reset below, so the item level survives into the count
            // menu of mode 31.
            altKind = (item = (Item2)Item2.itemsById.get(new Integer(targetId))).level;
            // A single item is sent with quantity 1 straight away, without a count menu.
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
            int commandType = 15;
            if(menuMode == 33) {
               commandType = 14;
            }

            // The count-menu code minus 1000 is the quantity. Mode 33 is reached from mode 32 and
            // sends command type 14 instead of 15.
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
            // In this mode the code itself is the index into dataBuffer and itemLevels, with no
            // 1000 offset.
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
         if(TextMenu.current.handleKey(key, keyCode) == -1) {
            key = 0;
            break;
         }

         key = -95;
         break;
      case 35:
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
         switch(key = keyToIndex(key, TextMenu.current, battleCommandCodes)) {
         case 9985:
            this.requestMailOp(2, selectedItem, -1);
            break;
         case 9986:
            this.requestMailOp(3, maxMailId, lastIndex);
            break;
         case 9987:
            // Record field 6 equal to 1 blocks deletion. Returning 0 keeps the action menu open.
            if(((Integer)decodeRecord(6, (byte[])cache.get(new Integer(selectedItem)))).intValue() == 1) {
               showHint("\u4e0d\u80fd\u5220\u9664");
               return 0;
            }

            this.requestMailOp(1, selectedItem, -1);
            break;
         case 9988: {
            this.showMailForm();
            // The reply form is pre-filled with record field 2.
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
         // key stays 1 here, so the menu closes and 1 is then passed to handleCommand in the
         // default branch.
         case 1: {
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
            confirmChoice(-100);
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
      case 65537:
         // With a session, any ready commands are sent if the network is idle, and 12 is returned.
         // Without one, 5 is returned.
         if(sessionId != 0) {
            if(!ScriptCommand.readyCommands.isEmpty() && !this.network.hasPending()) {
               this.network.enqueue(buildRequestUrl(accountId, serverTime));
            }

            return 12;
         }

         return 5;
      case 65538:
         if((Unit.scratch.flags & 128) == 0) {
            String[] items = new String[]{"\u8fd4\u56de", "\u6536\u90ae\u4ef6", "\u53d1\u90ae\u4ef6", "\u4e2a\u4eba\u4fe1\u606f\u83dc\u5355", "\u4ea4\u4e92\u83dc\u5355", "\u4eba\u540d\u663e\u793a(**)", "\u66f4\u65b0(*8)", "\u8bbe\u5b9a(*2)", "\u767b\u51fa"};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null);
            menuMode = 1;
         } else {
            String[] items = new String[]{"\u8fd4\u56de", "\u67e5\u770b\u644a\u4f4d(5)", "\u5173\u95ed\u644a\u4f4d(*3)", "\u9644\u8fd1\u7684\u4eba(*5)", "\u6211\u7684\u8d44\u6599(1)", "\u804a\u5929(##)", "\u4eba\u540d\u663e\u793a(**)", "\u66f4\u65b0(*8)", "\u767b\u51fa"};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null);
            menuMode = 13;
         }

         setSoftKeys(okCommand, (Command)null);
         return 0;
      default: {
         if(ScriptCommand.commandIndex < 0 || ScriptCommand.commandList == null) {
            addTeamCommands(keyCode, key, ScriptCommand.readyCommands);
            this.flags = this.handleCommand(key);
            if(this.flags != 0) {
               return 0;
            }
         }

         if(ScriptCommand.commandIndex >= 0 && ScriptCommand.commandList != null) {
            this.flags = this.handleNetworkFlags();
            if(this.flags != 0) {
               return 0;
            }
         }

         // Unless autoSend is set, the server is polled at most once every 10 seconds, and only
         // when nothing is queued.
         if(!autoSend && System.currentTimeMillis() > lastActionTime && !this.network.hasPending()) {
            lastActionTime = System.currentTimeMillis() + 10000L;
            String url = buildRequestUrl(accountId, serverTime);
            this.network.enqueue(url);
         }

         int queueState;
         // Bit 2 of the queue state is held as 14 until the network is idle. Bit 4 returns 20 at
         // once.
         if(((queueState = ScriptCommand.processQueues()) & 2) != 0) {
            this.flags = 14;
            return 0;
         }

         if((queueState & 4) != 0) {
            return 20;
         }

         // A dead unit with no leader is revived and moved back onto its own grid cell. The
         // encounter is rolled only when no move was queued.
         if(Unit.scratch.dead && !Unit.scratch.hasLeader()) {
            Unit.scratch.dead = false;
            ScriptCommand move;
            if((move = buildMoveCommand(Unit.scratch, Unit.scratch.gridX, Unit.scratch.gridY)) != null) {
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

   final boolean rollEncounter() {
      // Only the low 7 bits of the map cell pick the tile, so the lookupTable index stays within 0
      // to 127. Each tile's byte is its encounter chance, compared against randomInt(100).
      int tile = mapData[Unit.scratch.gridY][Unit.scratch.gridX] & 127;
      byte chance = lookupTable[tile];
      boolean hit = false;

      // rolls up to encounterStep + 1 times, stopping at the first hit
      for(int step = 0; step <= this.encounterStep; ++step) {
         if(chance > randomInt(100)) {
            hit = true;
         } else {
           hit = false;
         }

         if(hit == true) {
            break;
         }
      }

      // The step count is reset after every roll, and encounterDisabled is checked only after
      // rolling. A disabled roll still uses up the accumulated steps.
      this.encounterStep = 0;
      return !encounterDisabled && hit;
   }

   /**
    * The first byte of the response selects how the rest is read. The returned value is a state
    * code, where 0 means stay.
    */
   private int readResponse() throws IOException {
      int result = 0;
      ByteArrayInputStream input = new ByteArrayInputStream(this.network.data);
      DataInputStream data;
      switch((data = new DataInputStream(input)).read()) {
      case 12:
         this.readObjects(data);
         this.readChatLines(data);
         break;
      case 13:
         ScriptCommand.clearAll();
         Unit.clearAll();
         loadState(data);
         byte[] tiles = null;
         byte[] extraTiles = null;
         short length;
         // A length of 0 or less means no tile data follows for this block.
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
         data.close();
         data = null;
         input.close();
         input = null;
         this.network.data = null;
         // The stream and response buffer are released, and the heap is collected, before the tile
         // sheets are built. This keeps both from being held in memory at once.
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
         readMessageList(data);
         // cache key: 0xE0 tag, map id, item id
         int cacheKey = 14680064 | mapId << 8 | currentItemId;
         if(currentItemId >= 0) {
            // Caches the raw response bytes, which are still set here because they are cleared
            // only after the switch.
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
         this.readItemList2(data);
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
      case 34:
         ScriptCommand.readyCommands.removeAllElements();
         serverTime = data.readInt();
         data.readByte();
         Unit.unitCount = data.readShort();
         data.readByte();
         this.readChatLines(data);
         // The next regular poll comes after 1 second instead of the usual 10.
         lastActionTime = System.currentTimeMillis() + 1000L;
         break;
      case 32:
      case 37:
         ScriptCommand.clearAll();
         this.readBattleUpdate(data);
         // When a slot is active, the result is 24 and the chat lines are left unread.
         if(activeSlot != -1) {
            result = 24;
            break;
         }

         this.readChatLines(data);
         result = 21;
         break;
      case 33:
         // Turn 0 returns 23. Any other turn shows a notice and returns 14.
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
         this.readInventory(data);
         break;
      case 42:
         this.readItemList(data);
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
      // Clearing the buffer makes processResponse handle each response only once. When parsing
      // throws, processResponse clears it instead.
      this.network.data = null;
      System.gc();
      return result;
   }

   final int processResponse() {
      if(this.network.data == null) {
         return 0;
      } else if(this.network.data.length <= 0) {
         showHint("\u7f51\u7edc\u4e0d\u7a33\u5b9a");
         return 0;
      } else {
         // Reset before every parse so leftover bytes from an earlier response are not reused.
         ScriptCommand.savedBytes = new byte[0];
         // A first byte of 0x13 or -111 (signed) means the session has ended. It is reported with
         // its code, dropped unparsed, and returns 5.
         if(this.network.data[0] == '\u0013' || this.network.data[0] == -111) {
            showError(labels2[9] + this.network.data[0], (Exception)null);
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

   final void readItemList(DataInputStream input) {
      try {
         byte count;
         // The count is a signed byte, so values above 127 read as negative and show the empty
         // list.
         if((count = input.readByte()) > 0) {
            // Slot 0 is the back entry with action -95, so the arrays hold count + 1 entries.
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
         }

         TextMenu.current = new TextMenu(-1, -1, -1, -1, dataNames, null, -1, -1, -1, -1, itemDescs);
         menuMode = 38;
         setSoftKeys(okCommand, (Command)null);
      } catch (Throwable error) {
         // Any read failure is rethrown, so readResponse stops and processResponse shows the
         // error.
         throw rethrow(error);
      }
   }

   final void readMessage(DataInputStream input) {
      try {
         String text = input.readUTF();
         TextMenu.current = new TextMenu(-1, -1, -1, -1, new String[]{"\u8fd4\u56de"}, null, -1, -1, -1, -1, new String[]{text});
         // In mode 34, any selection returns -95 and closes the message.
         menuMode = 34;
         setSoftKeys(okCommand, (Command)null);
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }


}
