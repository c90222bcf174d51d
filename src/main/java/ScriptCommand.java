/*
 * Interprets scripted unit commands: each ScriptCommand is a typed record whose type byte decides
 * which fields are filled, either from constructor arguments or from a byte record, and whose
 * execute method advances one step per call, returning 0 while running and a nonzero bit code when
 * done or when the caller must act. Static state holds the shared schedulers: per-unit queues
 * keyed by unit id, a message queue, active and ready lists, and a linear script walked by
 * commandIndex. pump drives the queues each tick, while runNextCommand walks the script and
 * follows jumps set by condition commands. Ready commands are serialized into padded 12-byte
 * records, optionally compressed, and appended to a saved buffer returned as hex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances hold one command's fields and its step progress; every scheduler structure and the
 * script position are static, so all commands share a single interpreter state.
 */
public final class ScriptCommand {

   /**
    * Maps an Integer unit id to a Vector of commands for that unit; only the head of each Vector
    * runs, addToQueue and addFront create a Vector on demand, and cleanupEmpty drops empty ones.
    * Commands of type 32 and 33 sit in two Vectors at once.
    */
   public static Hashtable queuesByTarget = new Hashtable();
   /**
    * Commands waiting to start: runNextCommand adds any whose result has bit 4, pump moves them
    * into activeCommands once units are idle, and flushToBytes serializes then clears them.
    */
   public static Vector readyCommands = new Vector();
   /**
    * Concatenated serialized records; flushToBytes appends each new batch and clearAll empties it.
    */
   public static byte[] savedBytes = new byte[0];
   /**
    * Only the first element runs on each processQueues call, and it is removed once execute
    * returns 1; addMessage inserts at the front while addNotice appends at the end.
    */
   public static Vector messageQueue = new Vector();
   /**
    * Every element runs once per purgeDone; spawnFloatingText also counts the entries before
    * itself to stack its labels.
    */
   public static Vector activeCommands = new Vector();
   /**
    * Integer of a short key mapped to text, refilled by readStringTable and looked up through
    * param2 by the dialog commands.
    */
   public static Hashtable stringTable = new Hashtable();
   public static ScriptCommand[] commandList = null;
   /**
    * Index into commandList of the next command to run; -1 or any value outside the array makes
    * runNextCommand report bit 16, and condition commands overwrite it to jump.
    */
   public static int commandIndex = -1;
   public static int savedIndex = -1;
   /**
    * Running slot count kept by applyCounter and checked against a limit of 30; checkAndAct puts
    * it back when either of its two counter changes fails.
    */
   public static byte counterCarry = -1;
   /**
    * Sum changed by applyCounter when its delta is 0; applyCounter never lets it drop below 0.
    */
   public static int accumulator = 0;
   /**
    * Six-byte records built by encodeCommand, such as a menu choice from showMultiLineMessage;
    * encodeAll concatenates them.
    */
   public static Vector messages = new Vector();
   /**
    * Sixteen script registers; every read and write in this class checks the index against the
    * array length first.
    */
   public static int[] registers = new int[16];
   /**
    * Commands handed on to the caller after running: types 15 and 28, a successful type 16, and a
    * type 4 that ended the script.
    */
   public static Vector finishedCommands = new Vector();

   /**
    * Units used by type 4: resolveTargets takes the first as the target, and applyGroup case 2
    * merges every non-null entry.
    */
   public Unit[] targets = null;
   public byte type;
   /**
    * Id of the unit the command acts on and the key of its queue; positive ids resolve through
    * Unit.findById, negative ones through a scan of Unit.pendingQueue, and 0 leaves the command
    * without a target.
    */
   public int operand = 0;
   /**
    * Id of the second unit for types 7, 32 and 33; it is resolved only when positive.
    */
   public int secondaryOperand = 0;
   /**
    * Cached by resolveTargets and looked up only while still null, so a command keeps the unit it
    * first resolved.
    */
   private Unit target = null;
   private Unit secondTarget = null;
   /**
    * Shown through addMessage at the start of the next execute call and then cleared, so it
    * appears once.
    */
   public String pendingText = "";
   public byte subType;
   public byte flags;
   public byte extra;
   public short param;
   public short param2;
   public short param3;
   public int value;
   public int value2;
   /**
    * execute increments step before dispatch, so handlers see 1 on their first call; commands
    * created with step preset above 1 skip the handlers' step-1 setup and keep their own
    * stepLimit.
    */
   public int step = 0;
   /**
    * execute returns 1 without running once step reaches this; the default of 1 makes a command
    * single-step unless its handler raises the limit on step 1.
    */
   public int stepLimit = 1;
   /**
    * Horizontal offset chosen on step 1 of turn and reused on its later steps; being static, it is
    * shared by every command.
    */
   private static int turnDirection = 0;
   /**
    * Unit id mapped to a pending type 10 follow command; processQueues moves an entry into the
    * next unit's queue when the group leader's queue head is a move, and grouping changes remove
    * entries.
    */
   static Hashtable lookupById = new Hashtable();

   /**
    * The third argument lands in a field chosen by type: subType, cut to a byte, for types 2, 3,
    * 5, 6, 10 and 19, secondaryOperand for types 7, 8, 32 and 33, and nowhere otherwise. Passing
    * -1 for a type 2 command, as the fade commands do, gives subType -1, which matches no
    * direction in moveStep.
    */
   public ScriptCommand(byte cmdType, int operand, int extra) {
      this.type = cmdType;
      this.operand = operand;

      switch(this.type) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 10:
      case 19:
         this.subType = (byte)extra;
         break;
      case 7:
      case 8:
      case 32:
      case 33:
         this.secondaryOperand = extra;
         break;
      default:
         break;
      }

   }

   /**
    * Arguments are spread by type; for type 15, param takes only the low byte of arg2 with sign
    * extension, so arg2 200 becomes -56, and types without a case keep only type and operand.
    */
   public ScriptCommand(byte cmdType, int operand, short arg1, short arg2, int arg3) {
      this.type = cmdType;
      this.operand = operand;

      switch(this.type) {
      case 4:
      case 8:
      case 25:
         this.subType = (byte)arg1;
         this.flags = (byte)arg2;
         this.param = (short)arg3;
         return;
      case 11:
         this.subType = (byte)arg1;
         this.flags = (byte)arg2;
         this.value = arg3;
         return;
      case 30:
         this.param = arg1;
         this.param2 = arg2;
         this.param3 = (short)arg3;
         return;
      case 15:
         this.subType = (byte)arg1;
         this.param = (short)(byte)arg2;
         this.value = arg3;
         return;
      case 26:
         this.subType = (byte)arg1;
         this.value = arg3;
         return;
      default:
      }
   }

   /**
    * Decodes a record that starts with its type byte; a null or empty array leaves every field at
    * its default, including type 0. Types 12, 16, 21, 22 and 35 carry no unit id and use
    * GameCanvas.accountId as operand.
    */
   public ScriptCommand(byte[] bytes) {
      if(bytes != null && bytes.length >= 1) {
         ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
         DataInputStream din = new DataInputStream(bin);

         try {
            this.type = din.readByte();
            switch(this.type) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 19:
               this.operand = din.readInt();
               this.subType = din.readByte();
               this.flags = din.readByte();
               this.extra = din.readByte();
               break;
            case 4:
               this.operand = din.readInt();
               this.param2 = din.readShort();
               this.param = din.readShort();
               // A negative short is shifted into byte range by adding 256, so -1 becomes 255 and
               // -200 becomes 56.
               if(this.param < 0) {
                  this.param = (short)(this.param + 256);
               }

               this.subType = din.readByte();
               this.flags = din.readByte();
               this.extra = din.readByte();
               break;
            case 7:
            case 32:
            case 33:
               this.operand = din.readInt();
               this.secondaryOperand = din.readInt();
               this.subType = din.readByte();
               break;
            case 8:
               this.operand = din.readInt();
               this.param = din.readShort();
               // Same mapping as for type 4: a negative short gains 256.
               if(this.param < 0) {
                  this.param = (short)(this.param + 256);
               }

               this.subType = din.readByte();
               this.flags = din.readByte();
               break;
            case 11:
               this.operand = din.readInt();
               this.flags = din.readByte();
               this.value = din.readInt();
               this.subType = din.readByte();
               break;
            case 12:
               this.operand = GameCanvas.accountId;
               this.subType = din.readByte();
               this.param = din.readShort();
               this.param2 = din.readShort();
               this.param3 = din.readShort();
               // The trailing short is read only to step past it.
               din.readShort();
               break;
            case 13:
               this.operand = din.readInt();
               this.subType = din.readByte();
               this.param = din.readShort();
               this.param2 = din.readShort();
               // One byte between param2 and flags is skipped.
               din.readByte();
               this.flags = din.readByte();
               break;
            case 15:
               this.operand = din.readInt();
               this.subType = din.readByte();
               this.param = din.readShort();
               this.value = din.readInt();
               break;
            case 16:
               this.operand = GameCanvas.accountId;
               this.subType = din.readByte();
               this.value = din.readInt();
               this.flags = din.readByte();
               this.value2 = din.readInt();
               this.extra = din.readByte();
               break;
            case 21:
               this.operand = GameCanvas.accountId;
               this.subType = din.readByte();
               this.value = din.readInt();
               this.value2 = din.readInt();
               break;
            case 22:
               this.operand = GameCanvas.accountId;
               this.subType = din.readByte();
               this.param = din.readShort();
               this.flags = din.readByte();
               this.value = din.readInt();
               this.extra = din.readByte();
               break;
            case 25:
               this.subType = din.readByte();
               this.flags = din.readByte();
               this.operand = din.readInt();
               this.param = din.readShort();
               break;
            case 26:
               this.operand = din.readInt();
               this.subType = din.readByte();
               this.value = din.readInt();
               break;
            case 28:
               this.operand = din.readInt();
               this.subType = din.readByte();
               this.value = din.readInt();
               this.flags = din.readByte();
               break;
            case 35:
               this.operand = GameCanvas.accountId;
               this.param = din.readShort();
               this.param2 = din.readShort();
               break;
            default:
               // unknown record types become no-ops
               this.type = 47;
               break;
            }
         } catch (Exception e) {
            // a truncated record keeps the fields read so far
         }

         // Both streams are closed whether decoding finished or stopped at a truncated record.
         GameCanvas.closeInput((InputStream)din);
         GameCanvas.closeInput(bin);
      }
   }

   /**
    * Fills target and secondTarget from the ids while they are unset. A positive type 4 with
    * targets uses targets[0]; a negative id is searched in Unit.pendingQueue, where a match that
    * has followers is taken at once and otherwise the last match wins.
    */
   public final void resolveTargets() {
      if(this.operand > 0 && this.target == null) {
         if(this.type == 4 && this.targets != null) {
            this.target = this.targets[0];
            return;
         }

         this.target = Unit.findById(this.operand);
      }

      if(this.operand < 0 && this.target == null) {
         Enumeration units = Unit.pendingQueue.elements();

         while(units.hasMoreElements()) {
            Unit unit = (Unit)units.nextElement();
            if(unit.followers != null && unit.unitId == this.operand) {
               this.target = unit;
               return;
            }

            if(unit.unitId == this.operand) {
               this.target = unit;
            }
         }
      }

      if(this.secondaryOperand > 0 && this.secondTarget == null) {
         this.secondTarget = Unit.findById(this.secondaryOperand);
      }

   }

   /**
    * The extra byte selects the action; returns 2 only when the removed unit was
    * Unit.scratch.leader, otherwise 1.
    */
   private byte applyGroup() {
      switch(this.extra) {
      // Places the target, and every follower when it leads a group, on grid cell (subType,
      // flags); pixel positions are grid times 16, so cell 3 gives pixel 48. Each moved unit's
      // pending follow command is removed.
      case 0:
         if(this.target.leader == this.target && this.target.followers != null) {
            Enumeration followers = this.target.followers.elements();

            while(followers.hasMoreElements()) {
               Unit follower;
               (follower = (Unit)followers.nextElement()).gridX = this.subType;
               follower.gridY = this.flags;
               follower.pixelX = follower.gridX << 4;
               follower.pixelY = follower.gridY << 4;
               lookupById.remove(new Integer(follower.unitId));
            }
         }

         this.target.gridX = this.subType;
         this.target.gridY = this.flags;
         this.target.pixelX = this.target.gridX << 4;
         this.target.pixelY = this.target.gridY << 4;
         lookupById.remove(new Integer(this.target.unitId));
         break;
      // Removes the target together with all its followers when it leads; when target.hasLeader()
      // is true it is unlinked from its group before removal.
      case 1:
         if(this.target.leader == this.target && this.target.followers != null) {
            Enumeration followers = this.target.followers.elements();

            while(followers.hasMoreElements()) {
               Unit follower;
               Unit.removeUnit(follower = (Unit)followers.nextElement());
               lookupById.remove(new Integer(follower.unitId));
            }
         }

         if(this.target.hasLeader()) {
            unlink(this.target);
         }

         Unit.removeUnit(this.target);
         lookupById.remove(new Integer(this.target.unitId));
         // Result 2 makes processQueues stop and return at once with bit 2 set.
         if(this.target == Unit.scratch.leader) {
            return 2;
         }
         break;
      // Each target is merged, then looked up again by id, and the unit found there receives the
      // position; relinkLeaders runs once after all are placed.
      case 2:
         for(int i = 0; i < this.targets.length; ++i) {
            if(this.targets[i] != null) {
               Unit.mergeUnit(this.targets[i]);
               Unit merged;
               (merged = Unit.findById(this.targets[i].unitId)).gridX = this.subType;
               merged.gridY = this.flags;
               merged.pixelX = merged.gridX << 4;
               merged.pixelY = merged.gridY << 4;
            }
         }

         Unit.relinkLeaders(true);
         break;
      default:
         break;
      }

      return 1;
   }

   /**
    * Moves the target one grid cell over four calls: step 1 sets stepLimit to 4 and each call
    * shifts 4 pixels, 16 in total, matching the grid-times-16 scale. SubType 0 lowers pixelY, 1
    * raises pixelX, 2 raises pixelY and 3 lowers pixelX.
    */
   private byte moveStep() {
      if(this.step == 1) {
         this.stepLimit = 4;
      }

      this.target.camp = this.subType;
      switch(this.subType) {
      case 0:
         this.target.pixelY -= 4;
         break;
      case 1:
         this.target.pixelX += 4;
         break;
      case 2:
         this.target.pixelY += 4;
         break;
      case 3:
         this.target.pixelX -= 4;
      }

      // Toggles reserved between 0 and 1 on alternate calls; a value of 2 becomes 1, since 1 - 2
      // is -1 and its low bit is 1.
      this.target.reserved = (byte)(1 & 1 - this.target.reserved);
      // The grid cell changes only on the last call, after all four pixel shifts.
      if(this.step < this.stepLimit) {
         return 0;
      } else {
         switch(this.subType) {
         case 0:
            --this.target.gridY;
            break;
         case 1:
            ++this.target.gridX;
            break;
         case 2:
            ++this.target.gridY;
            break;
         case 3:
            --this.target.gridX;
         }

         // dead is set when the move completes; flags bit 2, set by the fade commands, also
         // removes the unit from Unit.pendingQueue, which ends a floating label.
         this.target.dead = true;
         if((this.flags & 2) != 0) {
            Unit.pendingQueue.removeElement(this.target);
         }

         return 1;
      }
   }

   /**
    * Single-step variant of moveStep with no movement: it only sets camp to the direction in
    * subType and toggles reserved.
    */
   private byte stepCheck() {
      if(this.step == 1) {
         this.stepLimit = 1;
      }

      this.target.camp = this.subType;
      this.target.reserved = (byte)(1 & 1 - this.target.reserved);
      if(this.step < this.stepLimit) {
         return 0;
      } else {
         return 1;
      }
   }

   /**
    * Copies subType into the target's bodyItem and finishes at once.
    */
   public final byte setGuard() {
      this.target.bodyItem = this.subType;
      return 1;
   }

   /**
    * Returns 5, bits 4 and 1, when the target is Unit.scratch or its leader, after storing value
    * in GameCanvas.battleId; runNextCommand then queues the command in readyCommands and advances.
    * Other units for which hasLeader() is false get flags bit 0, which survives because execute
    * skips its bit-0 clear for type 11.
    */
   public final byte escape() {
      if(this.target == Unit.scratch.leader || this.target == Unit.scratch) {
         GameCanvas.battleId = this.value;
         return 5;
      } else {
         if(!this.target.hasLeader()) {
            this.target.flags |= 1;
         }

         return 1;
      }
   }

   /**
    * Makes secondTarget the leader and target the member; link's result code is ignored, so a
    * refused link still completes the command.
    */
   public final byte combineWithSecond() {
      if(this.secondTarget == null) {
         return 1;
      } else {
         link(this.secondTarget, this.target);
         return 1;
      }
   }

   /**
    * Unlinks secondTarget only when it is one of target's followers; every path returns 1.
    */
   public final byte detachSecond() {
      if(this.secondTarget == null) {
         return 1;
      } else if(this.target.followers != null && this.target.followers.contains(this.secondTarget)) {
         unlink(this.secondTarget);
         return 1;
      } else {
         return 1;
      }
   }

   /**
    * Mirror of combineWithSecond: target leads and secondTarget joins.
    */
   public final byte joinWithSecond() {
      if(this.secondTarget == null) {
         return 1;
      } else {
         link(this.target, this.secondTarget);
         return 1;
      }
   }

   /**
    * SubType 1 sets flags bit 0x80 and camp 2; other subtypes fall through to returning 1 with no
    * change.
    */
   private byte setStatus() {
      if(this.target == null) {
         return 1;
      } else {
         switch(this.subType) {
         case 1:
            this.target.flags |= 0x80;
            this.target.camp = 2;
         default:
            return 1;
         }
      }
   }

   /**
    * SubType 1 clears bit 0x80 and blanks the icon of any unit except Unit.scratch; any other
    * subtype removes the target from its group through unlink.
    */
   private byte clearStatus() {
      if(this.target == null) {
         return 1;
      } else if(this.subType == 1) {
         this.target.flags &= ~0x80;
         if(this.target != Unit.scratch) {
            this.target.icon = "";
         }

         return 1;
      } else {
         unlink(this.target);
         return 1;
      }
   }

   /**
    * Applies value to attribute subType, then spawns a label unit and a fade command for it.
    * Example: subType 2 and value 5 gives attrNames[2] followed by "+5" with flags 65280; value -3
    * gives the name followed by "-3" with flags 16711680, since the sign comes from the number
    * itself.
    */
   public final byte spawnFloatingText() {
      this.target.addAttr(this.subType, this.value);
      this.stepLimit = 1;
      Unit label;
      (label = new Unit()).unitId = --Unit.lastIndex;
      label.direction = -10;
      label.pixelX = this.target.pixelX;
      label.pixelY = this.target.pixelY - 16;
      int stackIndex = 0;

      // stack labels of earlier commands on the same unit
      for(int i = 0; i < activeCommands.size() && (ScriptCommand)activeCommands.elementAt(i) != this; ++i) {
         if(((ScriptCommand)activeCommands.elementAt(i)).operand == this.operand) {
            ++stackIndex;
         }
      }

      // Each earlier active command for the same unit lifts the label 6 more pixels, so
      // simultaneous labels do not overlap.
      label.pixelY = this.target.pixelY - stackIndex * 6;
      label.name = "失误";
      label.flags = 255;
      // A zero value or subType 15 keeps the default text and flags 255.
      if(this.value != 0 && this.subType != 15) {
         // For subType 1, a unit whose range is 512 gets the alternate label instead of
         // attrNames[1].
         if(this.subType == 1 && this.target.range == 512) {
            label.name = "怒气";
         } else {
            label.name = Unit.attrNames[this.subType];
         }

         if(this.value > 0) {
            label.name = label.name + "+";
            label.flags = 65280;
         } else {
            label.flags = 16711680;
         }

         label.name = label.name + this.value;
      }

      Unit.pendingQueue.addElement(label);
      // The fade starts at step 2 with limit 10, so it runs eight calls, and flags 2 removes the
      // label from Unit.pendingQueue at the end. It sits in the label's own queue, apart from the
      // target's queue.
      ScriptCommand fade;
      (fade = new ScriptCommand((byte)2, label.unitId, -1)).step = 2;
      fade.stepLimit = 10;
      fade.flags = 2;
      addToQueue(fade, new Integer(label.unitId));
      return 1;
   }

   /**
    * Type 25 action chosen by subType; each sub-handler sets stepLimit on step 1 and the command
    * returns 0 until step reaches it. SubType 3 sets flags bit 0x10 and every other subtype clears
    * it first.
    */
   public final byte executeMove() {
      if(this.subType != 3) {
         this.target.flags &= ~0x10;
      }

      switch(this.subType) {
      case 1:
         this.turn();
         break;
      case 2:
         this.resetState();
         break;
      case 3:
         this.target.flags |= 16;
         break;
      // Swaps the unit between the paired slots whose indexes differ only in bit 0, such as 4 and
      // 5, repositions it with applyDefaults and finishes at once.
      case 5:
         Unit.slots[this.target.slotIndex] = null;
         this.target.slotIndex ^= 1;
         Unit.slots[this.target.slotIndex] = this.target;
         applyDefaults(this.target);
         return 1;
      case 6:
         this.handleFlee();
         break;
      case 7:
         // Only the own account's command uses up an item, once, on the first step. The entry is
         // removed by its slot when the count reaches 0.
         if(this.operand == GameCanvas.accountId && this.step == 1) {
            Item2 item;
            if((item = Item2.findByItemId(this.param)) != null && item.count > 0) {
               --item.count;
            }

            if(item != null && item.count <= 0) {
               Item2.itemsById.remove(new Integer(item.slot));
            }
         }

         // After the item is used, the same six-step pose as subType 2 plays.
         this.resetState();
         break;
      default:
         break;
      }

      if(this.step < this.stepLimit) {
         return 0;
      } else {
         return 1;
      }
   }

   /**
    * param 1 plays a successful flee over 18 steps and anything else a failed one over 10 steps;
    * both post a message on step 1.
    */
   private void handleFlee() {
      if(this.param == 1) {
         switch(this.step) {
         case 1:
            this.stepLimit = 18;
            addMessage(this.target.name + "逃跑了!");
            return;
         // Step 7 lifts the unit 8 pixels and step 9 drops it back, before the slide starts.
         case 7:
            this.target.pixelY -= 8;
            return;
         case 9:
            this.target.pixelY += 8;
            return;
         default:
            // Steps above 8, apart from 9, slide 8 pixels each: left for slots below 8 and right
            // otherwise, so steps 10 to 18 move it 72 pixels. On step 18 its slot is cleared.
            if(this.step > 8) {
               this.target.pixelX += this.target.slotIndex < 8?-8:8;
            }

            this.target.reserved = (byte)(this.step & 1);
            if(this.step == this.stepLimit) {
               Unit.slots[this.target.slotIndex] = null;
            }
            return;
         }

      } else {
         switch(this.step) {
         case 1:
            this.stepLimit = 10;
            addMessage(this.target.name + "逃跑不成");
            return;
         default:
            // Only blinks reserved with step parity; the unit stays in place.
            this.target.reserved = (byte)(this.step & 1);
         }
      }
   }

   /**
    * Holds reserved at 2 from step 1 until step 6, when it returns to 0; stepLimit becomes 6.
    */
   public final void resetState() {
      switch(this.step) {
      case 1:
         this.stepLimit = 6;
         this.target.reserved = 2;
         return;
      case 6:
         this.target.reserved = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Eight-step motion: steps 1 and 2 each shift pixelX by turnDirection, -8 for camp 3 and 8
    * otherwise, and steps 6 and 7 undo both shifts, so pixelX ends where it started.
    */
   public final void turn() {
      // reserved 2, set at step 3, stops the 0/1 toggling until step 5 resets it to 0.
      if((this.target.reserved & 2) == 0) {
         this.target.reserved = (byte)(1 - this.target.reserved);
      }

      switch(this.step) {
      case 1:
         this.stepLimit = 8;
         turnDirection = this.target.camp == 3?-8:8;
         this.target.pixelX += turnDirection;
         return;
      case 2:
         this.target.pixelX += turnDirection;
         return;
      case 3:
         this.target.reserved = 2;
         // Step 3 spawns an effect unit for the slot given by flags, placed from the offset tables
         // times 16 for slots 0 to 19.
         Unit effect;
         (effect = new Unit()).direction = -11;
         effect.unitId = --Unit.lastIndex;
         effect.flags = 16777215;
         effect.slotIndex = this.flags;
         if(this.flags >= 0 && this.flags < 20) {
            effect.pixelX = GameCanvas.offsetTableX[this.flags] << 4;
            effect.pixelY = GameCanvas.offsetTableY[this.flags] << 4;
         }

         effect.gridX = 16;
         effect.gridY = 16;
         Unit.pendingQueue.addElement(effect);
         ScriptCommand fade;
         (fade = new ScriptCommand((byte)2, effect.unitId, -1)).flags = 2;
         // This fade starts at step 0, so moveStep's step-1 setup gives it four calls; it goes
         // straight into activeCommands rather than a unit queue.
         activeCommands.addElement(fade);
         return;
      case 5:
         this.target.reserved = 0;
         return;
      case 6:
      case 7:
         this.target.pixelX -= turnDirection;
         return;
      case 8:
         this.target.reserved = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Stores value into register subType; a nonzero value2 first adds GameCanvas.randomInt(|value2|
    * + 1) to value. An index out of range skips the write but still finishes.
    */
   public final byte storeRegister() {
      if(this.subType >= 0 && this.subType < registers.length) {
         if(this.value2 != 0) {
            this.value += GameCanvas.randomInt(Math.abs(this.value2) + 1);
         }

         registers[this.subType] = this.value;
      }

      return 1;
   }

   /**
    * Dialog with three states across calls: the first opens a TextMenu titled with speaker and
    * text and returns 0, later calls return 0 while it stays open, and once TextMenu.lastChosen is
    * set the menu is closed and 1 returned. A missing string shows an empty line.
    */
   public final byte showMessage() {
      String text;
      if((text = (String)stringTable.get(new Integer(this.param2))) == null) {
         text = "";
      }

      if(TextMenu.lastChosen >= 0) {
         TextMenu.current = null;
         TextMenu.lastChosen = -1;
         return 1;
      } else if(TextMenu.current == null) {
         // Resetting lastChosen on opening means only a choice made on this menu ends the command.
         TextMenu.lastChosen = -1;
         String[] title;
         (title = new String[1])[0] = describe(this.subType, this.param) + ": " + text;
         TextMenu.current = new TextMenu(-1, -1, -1, -1, null, null, -1, -1, -1, -1, title);
         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Same three-state dialog, but the text must be present and non-empty or the command finishes
    * at once. The chosen option is stored 1-based in register flags and reported as a 6-byte
    * record, so picking the second option stores 2.
    */
   public final byte showMultiLineMessage() {
      String text;
      if((text = (String)stringTable.get(new Integer(this.param2))) != null && text.length() >= 1) {
         if(TextMenu.lastChosen >= 0) {
            if(this.flags >= 0 && this.flags < registers.length) {
               registers[this.flags] = TextMenu.lastChosen + 1;
               // The byte cast keeps only the low eight bits of commandIndex in the record.
               messages.addElement(encodeCommand((byte)commandIndex, (byte)13, TextMenu.lastChosen + 1));
            }

            TextMenu.current = null;
            TextMenu.lastChosen = -1;
            return 1;
         } else if(TextMenu.current == null) {
            // first line is the prompt, the remaining lines are the choices
            String[] lines = TextMenu.split(text, '\n', -1);
            String[] title;
            (title = new String[1])[0] = describe(this.subType, this.param) + ": " + lines[0];
            // Text without a newline yields an empty options array.
            String[] options = new String[lines.length - 1];

            for(int i = 1; i < lines.length; ++i) {
               options[i - 1] = lines[i];
            }

            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, title);
            TextMenu.lastChosen = -1;
            return 0;
         } else {
            return 0;
         }
      } else {
         return 1;
      }
   }

   /**
    * Returns 65, bits 64 and 1; bit 64 makes runNextCommand return at once without advancing
    * commandIndex.
    */
   public final byte setCursorPos() {
      GameCanvas.bagUsed = this.param;
      GameCanvas.bagCapacity = this.param2;
      return 65;
   }

   /**
    * Operator codes 0 to 5 are ==, !=, >=, <=, > and <; 6 and 7 repeat 0 and 1, and any other code
    * yields false.
    */
   public static final boolean compare(int left, int op, int right) {
      switch(op) {
      case 0:
         return left == right;
      case 1:
         return left != right;
      case 2:
         return left >= right;
      case 3:
         return left <= right;
      case 4:
         return left > right;
      case 5:
         return left < right;
      case 6:
         return left == right;
      case 7:
         return left != right;
      default:
         return false;
      }
   }

   /**
    * Conditional jump: subType picks the left value, flags the operator and value the right value;
    * subtypes above 4 compare 0. On a true comparison commandIndex becomes extra read as an
    * unsigned byte, so -56 jumps to 200, and 8 is returned without bit 1 so runNextCommand does
    * not advance past the target.
    */
   public final byte evaluateCondition() {
      int current = 0;
      switch(this.subType) {
      case 0:
         if(this.param >= 0 && this.param < registers.length) {
            current = registers[this.param];
         }
         break;
      case 1:
         // For attribute 15 only the bits in value are kept, so the comparison tests those bits.
         current = Unit.scratch.getAttr((byte)this.param);
         if(this.param == 15) {
            current &= this.value;
         }
         break;
      case 2:
         current = Item2.countById(this.param);
         break;
      case 3:
         current = Unit.extraId & this.value;
         break;
      // SubType 4 jumps unconditionally; extra -1 means 9999, past the end of any shorter list,
      // which ends the script with bit 16.
      case 4:
         if(this.extra == -1) {
            commandIndex = 9999;
         } else {
            commandIndex = this.extra < 0?256 + this.extra:this.extra;
         }

         return 8;
      }

      if(!compare(current, this.flags, this.value)) {
         return 1;
      } else {
         commandIndex = this.extra < 0?256 + this.extra:this.extra;
         return 8;
      }
   }

   /**
    * Both counter changes must succeed for the jump to extra, used as is, and for the command to
    * reach finishedCommands. When the second fails, restoring counterCarry and accumulator undoes
    * the first; when the first fails the second is not tried.
    */
   public final byte checkAndAct() {
      byte savedCarry = counterCarry;
      int savedAccumulator = accumulator;
      if(this.applyCounter(this.value, this.subType) && this.applyCounter(this.value2, this.flags)) {
         commandIndex = this.extra;
         finishedCommands.addElement(this);
         return 8;
      } else {
         counterCarry = savedCarry;
         accumulator = savedAccumulator;
         return 1;
      }
   }

   /**
    * With delta 0, id is an amount added to accumulator and refused if the sum would go negative.
    * Otherwise id is an item id and delta a change in its count, checked against current holdings,
    * while counterCarry counts occupied slots up to 30.
    */
   private boolean applyCounter(int id, int delta) {
      if(delta == 0) {
         if(accumulator + id < 0) {
            return false;
         } else {
            accumulator += id;
            return true;
         }
      } else {
         int count = Item2.countById(id);
         byte itemType;
         // these item types occupy a single slot regardless of count
         boolean stackable = (itemType = Item2.getTypeForId(id)) == 3 || itemType == 7 || itemType == 6;
         // Removal fails if the count would go negative; a non-stackable item frees one slot per
         // unit removed, a stackable one frees a single slot only when its count reaches 0.
         if(delta < 0) {
            if(count + delta < 0) {
               return false;
            } else {
               if(count > 0 && count + delta >= 0) {
                  if(!stackable) {
                     counterCarry = (byte)(counterCarry + delta);
                  } else if(count + delta == 0) {
                     counterCarry = (byte)(counterCarry - 1);
                  }
               }

               return true;
            }
         } else if(!stackable) {
            // A non-stackable addition needs one slot per unit: with counterCarry 28, adding 3
            // gives 31, over 30, so it fails.
            if(counterCarry + delta > 30) {
               return false;
            } else {
               counterCarry = (byte)(counterCarry + delta);
               return true;
            }
         } else if(count == 0 && counterCarry + 1 > 30) {
            return false;
         } else if(count + delta > 99) {
            return false;
         } else {
            if(count == 0) {
               ++counterCarry;
            }

            return true;
         }
      }
   }

   /**
    * Runs one step. pendingText is shown even when the command has already finished. A command
    * with no resolvable target sets GameCanvas.errorMessage and finishes with 1. Types without a
    * case leave result 0, and since step then meets the default limit of 1, the next call returns
    * 1.
    */
   public final byte execute() {
      byte result = 0;
      if(this.pendingText.length() > 0) {
         addMessage(this.pendingText);
         this.pendingText = "";
      }

      if(this.step >= this.stepLimit) {
         return 1;
      } else {
         this.resolveTargets();
         if(this.target == null) {
            GameCanvas.errorMessage = "m=null:" + this.type;
            return 1;
         } else {
            ++this.step;
            switch(this.type) {
            case 2:
            case 10:
               result = this.moveStep();
               break;
            case 3:
               result = this.stepCheck();
               break;
            case 4:
               result = this.applyGroup();
               break;
            case 5:
               result = this.setStatus();
               break;
            case 6:
               result = this.clearStatus();
               break;
            case 7:
               result = this.combineWithSecond();
               break;
            case 11:
               result = this.escape();
               break;
            case 12:
               // A dialog returning 0 raises stepLimit to 99999 so the early return at the step
               // limit does not end it while the menu waits.
               if((result = this.showMessage()) == 0) {
                  this.stepLimit = 99999;
               }
               break;
            case 13:
               if((result = this.showMultiLineMessage()) == 0) {
                  this.stepLimit = 99999;
               }
               break;
            case 15:
               // Types 15 and 28 only hand themselves to the caller through finishedCommands.
               finishedCommands.addElement(this);
               result = 1;
               break;
            case 16:
               result = this.checkAndAct();
               break;
            case 19:
               result = this.setGuard();
               break;
            case 21:
               result = this.storeRegister();
               break;
            case 22:
               result = this.evaluateCondition();
               break;
            case 25:
               result = this.executeMove();
               break;
            case 26:
               result = this.spawnFloatingText();
               break;
            case 28:
               finishedCommands.addElement(this);
               result = 1;
               break;
            case 32:
               result = this.joinWithSecond();
               break;
            case 33:
               result = this.detachSecond();
               break;
            case 35:
               result = this.setCursorPos();
               break;
            case 47:
               result = 1;
               break;
            default:
               break;
            }

            // Clears flags bit 0 after every step, along with the four top bits outside 0xffffffe;
            // type 11 is exempt so escape's mark stays.
            if(this.target != null && this.type != 11) {
               this.target.flags &= 0xffffffe;
            }

            return result;
         }
      }
   }

   /**
    * One scheduler tick: the message head, then promotion of pending follow commands, then the
    * head of every unit queue. Returns the OR of finished results, or stops early on any result
    * above 1; cleanupEmpty runs only after a complete pass that removed something.
    */
   public static final int processQueues() {
      int changed = 0;
      int result = 0;
      if(messageQueue.size() >= 1 && ((ScriptCommand)messageQueue.firstElement()).execute() == 1) {
         messageQueue.removeElementAt(0);
      }

      // followers wait until their leader's queue starts moving
      Enumeration waiting = lookupById.keys();
      while(waiting.hasMoreElements()) {
         Integer key = (Integer)waiting.nextElement();
         ScriptCommand follow = (ScriptCommand)lookupById.get(key);
         int leaderId = Unit.findById(key.intValue()).leaderId;
         Vector leaderQueue;
         ScriptCommand head;
         // A head of type 2 or 10 means the leader has started another move, so the pending step
         // for the next member goes to the front of that member's queue.
         if((leaderQueue = (Vector)queuesByTarget.get(new Integer(leaderId))) != null && !leaderQueue.isEmpty()
               && ((head = (ScriptCommand)leaderQueue.firstElement()).type == 2 || head.type == 10)) {
            addFront(follow);
            lookupById.remove(key);
         }
      }

      Enumeration keys = queuesByTarget.keys();
      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         Vector queue;
         if((queue = (Vector)queuesByTarget.get(key)) != null && !queue.isEmpty()) {
            ScriptCommand cmd;
            // A null head is dropped and the pass moves on.
            if((cmd = (ScriptCommand)queue.elementAt(0)) == null) {
               queue.removeElementAt(0);
               changed = 1;
               continue;
            }

            if(cmd.type != 32 && cmd.type != 33) {
               byte stepResult;
               // A result of 0 keeps the command at the head for the next tick.
               if((stepResult = cmd.execute()) == 0) {
                  continue;
               }

               result |= stepResult;
               queue.removeElement(cmd);
               changed = 1;
            } else {
               // two-unit commands run only when they head both queues
               if(key.intValue() != cmd.operand) {
                  // Seen from the secondary unit's queue the command is skipped, so it is handled
                  // once per tick, from the operand's queue.
                  continue;
               }

               Vector firstQueue = (Vector)queuesByTarget.get(new Integer(cmd.operand));
               Vector secondQueue = (Vector)queuesByTarget.get(new Integer(cmd.secondaryOperand));
               // If either queue is gone or no longer holds the command, it is dropped from the
               // current queue rather than left waiting.
               if(firstQueue == null) {
                  queue.removeElement(cmd);
                  changed = 1;
                  continue;
               }

               if(secondQueue == null) {
                  queue.removeElement(cmd);
                  changed = 1;
                  continue;
               }

               if(!firstQueue.contains(cmd)) {
                  queue.removeElement(cmd);
                  changed = 1;
                  continue;
               }

               if(!secondQueue.contains(cmd)) {
                  queue.removeElement(cmd);
                  changed = 1;
                  continue;
               }

               if(secondQueue.firstElement() != cmd || firstQueue.firstElement() != cmd) {
                  continue;
               }

               // Runs in a single call and is removed from both queues whatever it returns; after
               // a detach the second unit's pending follow command is dropped too.
               result |= cmd.execute();
               firstQueue.removeElement(cmd);
               secondQueue.removeElement(cmd);
               changed = 1;
               if(cmd.type == 33) {
                  lookupById.remove(new Integer(cmd.secondaryOperand));
               }
            }

            // Any result above 1, such as 2 from applyGroup or 5 from escape, ends the pass at
            // once.
            if(result > 1) {
               return result;
            }

            // A finished move hands its direction to the unit's next sibling as a type 10 command
            // keyed by the mover's id; it waits in lookupById until the group leader starts its
            // next move, so each member repeats the move of the unit ahead one move later.
            switch(cmd.type) {
            case 2:
            case 10:
               Unit next;
               if(cmd.target != null && (next = cmd.target.nextSibling()) != null) {
                  ScriptCommand follow = new ScriptCommand((byte)10, next.unitId, cmd.subType);
                  lookupById.put(new Integer(cmd.operand), follow);
               }
               continue;
            default:
               continue;
            }
         }
      }

      if(changed != 0) {
         cleanupEmpty();
      }

      return result;
   }

   /**
    * Executes the current script command once and returns its result bits, plus 16 once the script
    * has run past its end.
    */
   public static final int runNextCommand() {
      if(commandList == null) {
         return 16;
      } else if(commandIndex >= 0 && commandIndex < commandList.length) {
         ScriptCommand cmd;
         if((cmd = commandList[commandIndex]) == null) {
            ++commandIndex;
            // A null entry is skipped and -9 returned.
            return -9;
         } else if(cmd.type == 4) {
            cmd.extra = (byte)(cmd.param == GameCanvas.mapId?0:1);
            finishedCommands.addElement(cmd);
            commandIndex = -1;
            commandList = null;
            Unit.dataLoaded = false;
            return 2;
         } else {
            int result;
            // Bit 4 queues the command for pump, bit 64 returns at once, and only bit 1 advances
            // the index, so a jump returning 8 lands on its target. Example: a jump to 9999
            // returns 8 | 16 = 24.
            if(((result = cmd.execute()) & 4) == 4) {
               readyCommands.addElement(cmd);
            }

            if((result & 64) == 64) {
               return result;
            } else {
               if((result & 1) == 1) {
                  ++commandIndex;
               }

               if(commandIndex < 0 || commandIndex >= commandList.length) {
                  result |= 16;
               }

               return result;
            }
         }
      } else {
         return 16;
      }
   }

   /**
    * Resets queues, pending follows, ready and active lists and the saved buffer; messageQueue,
    * registers, the script and finishedCommands keep their contents.
    */
   public static final void clearAll() {
      queuesByTarget.clear();
      lookupById.clear();
      readyCommands.removeAllElements();
      activeCommands.removeAllElements();
      savedBytes = new byte[0];
   }

   public static final void enqueue(ScriptCommand cmd) {
      readyCommands.addElement(cmd);
   }

   /**
    * Runs every active command once and removes those that returned 1 only after the loop, so the
    * Vector is not changed while it is enumerated.
    */
   public static final void purgeDone() {
      Vector done = null;
      Enumeration active = activeCommands.elements();

      while(active.hasMoreElements()) {
         ScriptCommand cmd;
         if((cmd = (ScriptCommand)active.nextElement()).execute() == 1) {
            if(done == null) {
               done = new Vector();
            }

            done.addElement(cmd);
         }
      }

      if(done != null) {
         Enumeration finished = done.elements();

         while(finished.hasMoreElements()) {
            ScriptCommand cmd = (ScriptCommand)finished.nextElement();
            activeCommands.removeElement(cmd);
         }
      }

   }

   /**
    * Per-tick driver returning 0 only when nothing is active, queued or ready, and 1 otherwise.
    * New work starts only when active commands and unit queues are both empty: a leading run of
    * type 26 commands starts together so their labels stack, otherwise one command below type 40
    * starts, and a head of type 40 or above stays in place.
    */
   public static final int pump() {
      purgeDone();
      processQueues();
      if(activeCommands.size() + queuesByTarget.size() > 0) {
         return 1;
      } else if(readyCommands.size() <= 0) {
         return 0;
      } else {
         ScriptCommand cmd = (ScriptCommand)readyCommands.firstElement();

         while(cmd.type == 26) {
            activeCommands.addElement(cmd);
            readyCommands.removeElementAt(0);
            if(readyCommands.isEmpty()) {
               return 1;
            }

            if((cmd = (ScriptCommand)readyCommands.firstElement()).type != 26) {
               return 1;
            }
         }

         if(cmd.type < 40) {
            activeCommands.addElement(cmd);
            readyCommands.removeElementAt(0);
         }

         return 1;
      }
   }

   /**
    * Removes map entries whose Vector is empty or null, so the map size used by pump counts only
    * units with queued work.
    */
   public static final void cleanupEmpty() {
      Enumeration keys = queuesByTarget.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         Vector queue;
         if((queue = (Vector)queuesByTarget.get(key)) != null && !queue.isEmpty()) {
            continue;
         }

         queuesByTarget.remove(key);
      }
   }

   /**
    * Null gives false; a unit with no queue or an empty one is idle.
    */
   public static final boolean isIdle(Unit unit) {
      if(unit == null) {
         return false;
      } else {
         Vector queue;
         return (queue = (Vector)queuesByTarget.get(new Integer(unit.unitId))) == null?true:queue.isEmpty();
      }
   }

   /**
    * Operand 0 is ignored; two-unit types go into both units' queues, which processQueues requires
    * before running them.
    */
   public static final void requeue(ScriptCommand cmd) {
      if(cmd != null && cmd.operand != 0) {
         addToQueue(cmd, new Integer(cmd.operand));
         if(cmd.type == 32 || cmd.type == 33) {
            addToQueue(cmd, new Integer(cmd.secondaryOperand));
         }

      }
   }

   /**
    * Appends to the end, creating the queue on first use; a null command or key does nothing.
    */
   public static final void addToQueue(ScriptCommand cmd, Integer key) {
      if(cmd != null && key != null) {
         Vector queue;
         if((queue = (Vector)queuesByTarget.get(key)) == null) {
            queue = new Vector();
            queuesByTarget.put(key, queue);
         }

         queue.addElement(cmd);
      }
   }

   /**
    * Accepts only type 10 with a nonzero operand and puts it first, so the follow step runs before
    * anything the unit already had queued.
    */
   public static final void addFront(ScriptCommand cmd) {
      if(cmd != null && cmd.operand != 0 && cmd.type == 10) {
         Integer key = new Integer(cmd.operand);
         Vector queue;
         if((queue = (Vector)queuesByTarget.get(key)) == null) {
            queue = new Vector();
            queuesByTarget.put(key, queue);
         }

         queue.insertElementAt(cmd, 0);
      }
   }

   /**
    * Posts a line near the battle origin, 16 pixels right and 16 up, with y kept at 1 when battleY
    * is 16 or less. Its fade starts at step 2 with limit 10, so moveStep's step-1 setup is skipped
    * and the label lasts eight calls before flags bit 2 removes it from Unit.pendingQueue.
    * Inserted at the front, the newest message runs first.
    */
   public static final void addMessage(String text) {
      Unit label;
      (label = new Unit()).name = text;
      label.direction = -10;
      label.unitId = --Unit.lastIndex;
      label.pixelX = GameCanvas.battleX + 16;
      label.pixelY = GameCanvas.battleY > 16?GameCanvas.battleY - 16:1;
      label.flags = 16777215;
      Unit.pendingQueue.addElement(label);
      ScriptCommand fade;
      (fade = new ScriptCommand((byte)2, label.unitId, -1)).flags = 2;
      fade.step = 2;
      fade.stepLimit = 10;
      messageQueue.insertElementAt(fade, 0);
   }

   /**
    * Bottom-left notice one line height above the screen bottom; null text is ignored. Its fade
    * already holds the label as target, so no id lookup is needed, and it is appended behind other
    * messages, lasting 16 calls with limit 18.
    */
   public static final void addNotice(String text) {
      if(text != null) {
         Unit label;
         (label = new Unit()).name = text;
         label.direction = -20;
         label.unitId = --Unit.lastIndex;
         label.pixelX = 5;
         label.pixelY = GameCanvas.screenHeight - GameCanvas.lineHeight;
         Unit.pendingQueue.addElement(label);
         ScriptCommand fade;
         (fade = new ScriptCommand((byte)2, label.unitId, -1)).flags = 2;
         fade.step = 2;
         fade.stepLimit = 18;
         fade.target = label;
         messageQueue.addElement(fade);
      }
   }

   /**
    * Adds member to leader's group. Codes: -1 null, -6 same unit, -5 leader follows another unit,
    * -4 member already grouped, -2 already a follower, -3 four followers already; 0 on success. A
    * first follower makes the leader its own leader, and the member takes the last member's
    * position and camp, so it trails the group.
    */
   public static final int link(Unit leader, Unit member) {
      if(leader != null && member != null) {
         if(leader == member) {
            return -6;
         } else if(leader.leader != null && leader.leader != leader) {
            return -5;
         } else if(member.leader != null) {
            return -4;
         } else {
            if(leader.followers == null) {
               leader.followers = new Vector();
               leader.leader = leader;
            } else if(leader.followers.contains(member)) {
               return -2;
            }

            if(leader.followers.size() >= 4) {
               return -3;
            } else {
               Unit last = leader;
               if(leader.followers.size() > 0) {
                  last = (Unit)leader.followers.lastElement();
               }

               member.gridX = last.gridX;
               member.gridY = last.gridY;
               member.pixelX = last.pixelX;
               member.pixelY = last.pixelY;
               member.camp = last.camp;
               leader.followers.addElement(member);
               member.leader = leader;
               member.leaderId = leader.unitId;
               leader.leaderId = leader.unitId;
               // A notice is shown only for Unit.scratch's group.
               if(leader == Unit.scratch || leader == Unit.scratch.leader) {
                  addNotice(member.name + "加入了" + leader.name + "的队伍");
               }

               return 0;
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Removes unit from its group: -1 for null or no group, -2 when its leader is not its own
    * leader, -3 when the leader has no followers, 0 on success. Every follower is first snapped to
    * the leader's position and camp and, like the leader, loses its pending follow command.
    */
   public static final int unlink(Unit unit) {
      if(unit == null) {
         return -1;
      } else {
         Unit leader;
         if((leader = unit.leader) == null) {
            return -1;
         } else if(leader.leader != leader) {
            return -2;
         } else if(leader.followers == null) {
            return -3;
         } else {
            lookupById.remove(new Integer(leader.unitId));
            Enumeration followers = leader.followers.elements();

            while(followers.hasMoreElements()) {
               Unit follower;
               lookupById.remove(new Integer((follower = (Unit)followers.nextElement()).unitId));
               follower.gridX = leader.gridX;
               follower.gridY = leader.gridY;
               follower.pixelX = leader.pixelX;
               follower.pixelY = leader.pixelY;
               follower.camp = leader.camp;
            }

            if(leader == unit) {
               // the leader leaves: dissolve the whole group
               Enumeration members = leader.followers.elements();

               while(members.hasMoreElements()) {
                  Unit member;
                  (member = (Unit)members.nextElement()).leader = null;
                  member.leaderId = -1;
               }

               leader.followers.removeAllElements();
               leader.followers = null;
               leader.leader = null;
               leader.leaderId = -1;
            } else {
               unit.leader = null;
               unit.leaderId = -1;
               leader.followers.removeElement(unit);
               if(leader.followers.isEmpty()) {
                  leader.followers = null;
                  leader.leader = null;
               }
            }

            // GameCanvas.activeBattle is set to Unit.scratch on every successful unlink.
            GameCanvas.activeBattle = Unit.scratch;
            return 0;
         }
      }
   }

   /**
    * Writes each type's fields after the type byte; trailing bytes a reader expects are filled by
    * toBytes' zero padding. Type 16 omits the unit id because the reader substitutes the account
    * id, and types without a case write only the type byte.
    */
   public final void write(DataOutputStream dOutputStream) throws IOException {
      dOutputStream.writeByte(this.type);
      switch(this.type) {
      case 2:
      case 3:
      case 19:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeByte(this.subType);
         return;
      case 4:
         dOutputStream.writeInt(this.operand);
         // A 0 short fills the place the reader loads into param2; a negative param is shifted by
         // 256, which also changes the field itself.
         dOutputStream.writeShort(0);
         if(this.param < 0) {
            this.param = (short)(this.param + 256);
         }

         dOutputStream.writeShort(this.param);
         dOutputStream.writeByte(this.subType);
         dOutputStream.writeByte(this.flags);
         dOutputStream.writeByte(this.extra);
         return;
      case 5:
      case 6:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeByte(this.subType);
         return;
      case 7:
      case 8:
      case 32:
      case 33:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeInt(this.secondaryOperand);
         dOutputStream.writeByte(this.subType);
         return;
      case 11:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeByte(this.flags);
         dOutputStream.writeInt(this.value);
         dOutputStream.writeByte(this.subType);
         return;
      case 15:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeByte(this.subType);
         dOutputStream.writeShort(this.param);
         dOutputStream.writeInt(this.value);
         return;
      case 16:
         dOutputStream.writeByte(this.subType);
         dOutputStream.writeInt(this.value);
         dOutputStream.writeByte(this.flags);
         dOutputStream.writeInt(this.value2);
         dOutputStream.writeByte(this.extra);
         return;
      case 25:
         dOutputStream.writeByte(this.subType);
         dOutputStream.writeByte(this.flags);
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeShort(this.param);
         return;
      case 28:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeByte(this.subType);
         dOutputStream.writeInt(this.value);
         dOutputStream.writeByte(this.flags);
         return;
      case 30:
         dOutputStream.writeInt(this.operand);
         dOutputStream.writeShort(this.param);
         dOutputStream.writeShort(this.param2);
         dOutputStream.writeShort(this.param3);
         break;
      default:
         break;
      }
   }

   /**
    * Pads each record to 12 bytes with zeros; the longest layouts, types 4 and 16, fill exactly
    * 12.
    */
   public static final byte[] toBytes(ScriptCommand cmd) {
      byte[] encoded = null;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);

      try {
         cmd.write(dout);
         encoded = bout.toByteArray();
         dout.close();
         bout.close();
      } catch (Exception e) {
      }

      // every record is padded to 12 bytes
      byte[] record;
      System.arraycopy(encoded, 0, record = new byte[12], 0, encoded.length);
      return record;
   }

   /**
    * Serializes and clears readyCommands, appends the bytes to savedBytes and returns the whole
    * accumulated buffer as hex, not only the new part.
    */
   public static final String flushToBytes(boolean compact) {
      byte[] fresh = serialize(readyCommands.elements(), compact);
      readyCommands.removeAllElements();
      int savedLength = savedBytes.length;
      byte[] combined;
      System.arraycopy(savedBytes, 0, combined = new byte[fresh.length + savedLength], 0, savedLength);
      System.arraycopy(fresh, 0, combined, savedLength, fresh.length);
      savedBytes = combined;
      return GameCanvas.bytesToHex(savedBytes);
   }

   /**
    * Index, code and a big-endian amount; 258 gives the bytes 0, 0, 1, 2.
    */
   public static final byte[] encodeCommand(byte index, byte code, int amount) {
      byte[] record;
      (record = new byte[6])[0] = index;
      record[1] = code;
      record[2] = (byte)(amount >> 24 & 255);
      record[3] = (byte)(amount >> 16 & 255);
      record[4] = (byte)(amount >> 8 & 255);
      record[5] = (byte)(amount & 255);
      return record;
   }

   /**
    * Concatenates the records six bytes apiece, in order.
    */
   public static final byte[] encodeAll(Vector records) {
      int size = records.size();
      byte[] all = new byte[6 * records.size()];

      for(int i = 0; i < size; ++i) {
         System.arraycopy(records.elementAt(i), 0, all, i * 6, 6);
      }

      return all;
   }

   /**
    * Joins each command's 12-byte record; with compact set the result goes through compress.
    */
   public static final byte[] serialize(Enumeration commands, boolean compact) {
      byte[] bytes = null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         while(commands.hasMoreElements()) {
            ScriptCommand cmd = (ScriptCommand)commands.nextElement();
            out.write(toBytes(cmd));
         }
         bytes = out.toByteArray();
         out.close();
      }
      catch(Exception e) { }
      if(compact) {
         return compress(bytes, (byte)12);
      } else {
         return bytes;
      }
   }

   // packs 12-byte records: simple commands shrink to one byte, others keep type plus 7 bytes
   public static final byte[] compress(byte[] data, byte recordSize) {
      // The output starts with the four operand bytes of the first record only; later records lose
      // their operand. Example: a type 2 record with subType 3 packs to 0xE3 and a type 11 record
      // to 8 bytes, so the two give 4 + 1 + 8 = 13 bytes.
      int length = data.length;
      if(0 == data.length) {
         return new byte[0];
      } else {
         int pos = 0;
         byte[] packed = new byte[data.length];
         System.arraycopy(data, 1, packed, 0, 4);
         pos += 4;

         for(int i = 0; i < length; i += recordSize) {
            // Offset 5 is the byte written right after the type and the 4-byte operand, the
            // subType for types 2, 3 and 19; it is ORed into the marker's low bits.
            if(data[i] == 2) {
               packed[pos] = (byte)(224 | data[i + 5]);
               ++pos;
            } else if(data[i] == 3) {
               packed[pos] = (byte)(240 | data[i + 5]);
               ++pos;
            } else if(data[i] == 19) {
               byte guard;
               // A value outside 0 to 15 would reach the marker bits, so it is replaced by 10.
               if((guard = data[i + 5]) < 0 || guard > 15) {
                  guard = 10;
               }

               packed[pos] = (byte)(192 | guard);
               ++pos;
            } else if(data[i] == 5) {
               // Types 5 and 6 become the single bytes 0xD0 and 0xD1, dropping their subType.
               packed[pos] = -48;
               ++pos;
            } else if(data[i] == 6) {
               packed[pos] = -47;
               ++pos;
            } else {
               packed[pos] = data[i];
               System.arraycopy(data, i + 5, packed, ++pos, 7);
               pos += 7;
            }
         }

         byte[] result;
         System.arraycopy(packed, 0, result = new byte[pos], 0, pos);
         return result;
      }
   }

   /**
    * Clears the table, then reads a short count followed by that many short key and UTF string
    * pairs; a later duplicate key replaces the earlier text.
    */
   public static final void readStringTable(DataInputStream din) throws IOException {
      stringTable.clear();
      short count = din.readShort();

      for(int i = 0; i < count; ++i) {
         short key = din.readShort();
         String text = din.readUTF();
         stringTable.put(new Integer(key), text);
      }

   }

   /**
    * Places a unit from its slot: slots 0 to 19 index the offset tables, pixel is grid times 16
    * plus the battle origin, and camp is 1 for slots below 8, else 3. Example: gridX 3 with
    * battleX 10 gives pixelX 58. Units in other slots are left untouched.
    */
   public static final void applyDefaults(Unit unit) {
      byte slot;
      if(unit != null && (slot = unit.slotIndex) >= 0 && slot < 20) {
         unit.gridX = GameCanvas.offsetTableX[slot];
         unit.gridY = GameCanvas.offsetTableY[slot];
         unit.pixelX = (unit.gridX << 4) + GameCanvas.battleX;
         unit.pixelY = (unit.gridY << 4) + GameCanvas.battleY;
         unit.camp = (byte)(slot < 8?1:3);
      }
   }

   /**
    * Works only when the array matches Unit.slots in length; otherwise nothing changes.
    */
   public static final void applyDefaultsAll(Unit[] units) {
      if(units != null && units.length == Unit.slots.length) {
         for(int i = 0; i < units.length; ++i) {
            applyDefaults(units[i]);
         }

      }
   }

   /**
    * Speaker label for dialog titles: type 1 gives the unit's name or "N" followed by the id, 2 a
    * fixed system label, 3 Unit.scratch's name or "n", anything else an empty string.
    */
   public static final String describe(byte type, int id) {
      switch(type) {
      case 1:
         Unit unit;
         if((unit = Unit.findById(id)) == null) {
            return "N" + id;
         }

         return unit.name;
      case 2:
         return "系统";
      case 3:
         if(Unit.scratch == null) {
            return "n";
         }

         return Unit.scratch.name;
      default:
         return "";
      }
   }
}
