/*
 * Holds units decoded from a binary DataInputStream and indexes them in static tables: by id, by
 * packed grid key for ids below 100, and in a 20-entry slot array. It also links them into
 * leader/follower groups. readUnits and readUnitArray decode records through readUnit or
 * readUnitSimple, relinkLeaders then rebuilds groups from each leaderId, and mergeUnit folds a
 * freshly read unit into a stored one. loadGameState fills static character stats, five skill
 * positions and the Item2 table, which getAttr, addAttr, canUse, hasEquipped and swapEquip then
 * read or change by numeric codes. Many stats are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Unit {

    /**
     * -1 until a record is read; readUnit and readUnitSimple set it first, and unitsById uses it
     * as the Integer key.
     */
    public int unitId = -1;

    /**
     * Raw value from the stream; getDirection halves it to pick one of eight remapped values, and
     * getAttr code 26 returns it unchanged.
     */
    public short direction = -1;

    public short layer = -1;

    /**
     * Read with readShort, so a set high bit in the stream sign-extends into a negative int;
     * findByPosition tests bit 0x80 and addAttr code 15 replaces the whole value.
     */
    public int flags;

    public short range;

    public byte gridX;

    public byte gridY;

    /**
     * Pixel position, set to grid * 16 whenever the grid is read, e.g. gridX 5 gives 80.
     */
    public int pixelX;

    public int pixelY;

    /**
     * Item2 slot number used as the key into Item2.itemsById; -1 means nothing is equipped, which
     * swapEquip restores when the same slot is toggled off.
     */
    public byte headItem = -1;

    public byte footItem = -1;

    public byte bodyItem = -1;

    public byte reserved = 0;

    /**
     * -1 for no group, the unit's own id for a group leader, otherwise the leader's id;
     * relinkLeaders turns it into the leader and followers references.
     */
    public int leaderId = -1;

    public boolean dead = false;

    /**
     * Only a leader carries this list; relinkLeaders appends each follower once, and nextSibling
     * walks it in insertion order.
     */
    public Vector followers = null;

    /**
     * Points to itself for a leader with followers, to the leader for a follower, and is null when
     * ungrouped; readUnit resets it to null on every record.
     */
    public Unit leader = null;

    /**
     * Integer id to Unit; filled by readUnits when the long format is read and by mergeUnit, and
     * the only table scanned by findByName, findByPosition and relinkLeaders.
     */
    public static Hashtable unitsById = new Hashtable();

    /**
     * Units with ids below 100, keyed by the Short (gridY << 8 | gridX); gridX 3 and gridY 2 give
     * key 515.
     */
    public static Hashtable unitsByKey = new Hashtable();

    /**
     * Indexed by slotIndex 0 to 19 for units read in the short format; findById falls back to it
     * when unitsById has no match.
     */
    public static Unit[] slots = new Unit[20];

    public static short unitCount = 0;

    /**
     * Emptied by clearAll together with the unit tables, which also resets lastIndex to -1000.
     */
    public static Vector pendingQueue = new Vector();

    public static int lastIndex = -1000;

    /**
     * Reused instance for the record whose id equals the n passed to readUnit; swapEquip
     * dereferences it, so it must exist before swapEquip is called.
     */
    public static Unit scratch = null;

    /**
     * Set once loadGameState has read the whole character block.
     */
    public static boolean dataLoaded = false;

    /**
     * Character stats are static, so getAttr and addAttr read and change the same values whichever
     * unit they are called on.
     */
    public static short strength;

    public static short agility;

    public static short wisdom;

    public static short spareStat;

    public static short stamina;

    public static int exp;

    public static int nextLevelExp;

    public static int money;

    /**
     * Read only after the player's own record: in readUnit when the id equals n, and in
     * readUnitSimple when it equals GameCanvas.accountId.
     */
    public static int extraId = 0;

    public static short prestige;

    /**
     * Item2 slot numbers held at class level rather than per unit; -1 means empty, as with
     * headItem.
     */
    public static byte leftHandItem;

    public static byte rightHandItem;

    /**
     * Empty until loadGameState replaces it with five Item2 slot numbers; hasEquipped and
     * swapEquip index positions 0 to 4 and so need that load first.
     */
    public static byte[] skillIds = new byte[0];

    /**
     * Read only in the longer record formats; readUnits stores the unit in slots only when this is
     * 0 to 19.
     */
    public byte slotIndex;

    public byte camp;

    public short hp;

    public short maxHp;

    public short mp;

    public short maxMp;

    public int honor;

    public byte rank;

    public String name;

    public String icon;

    public String portrait;

    public byte morale;

    public static long timeStamp = 0L;

    public static byte unreadMail = -1;

    public static boolean flagged = false;

    public static String[] attrNames = new String[] { "生命", "魔法", "体上限", "内上限", "攻", "防", "级", "经验", "钱", "X", "Y", "X", "Y", "军", "声望", "状态", "武耐", "防耐", "力", "敏", "智", "耐力", "出生地", "职", "帮", "复活", "ICON", "速度" };

    /**
     * Maps single-bit values to display labels, one per power of two from 4 to 16384, 13 in all.
     */
    public static Hashtable statusNames = new Hashtable();

    static {
        Unit.statusNames.put(new Integer(4), "燃烧");
        Unit.statusNames.put(new Integer(8), "消失");
        Unit.statusNames.put(new Integer(16), "恐惧");
        Unit.statusNames.put(new Integer(32), "羊");
        Unit.statusNames.put(new Integer(64), "暴力");
        Unit.statusNames.put(new Integer(128), "无法移动");
        Unit.statusNames.put(new Integer(256), "加攻");
        Unit.statusNames.put(new Integer(512), "减攻");
        Unit.statusNames.put(new Integer(1024), "加防");
        Unit.statusNames.put(new Integer(2048), "减防");
        Unit.statusNames.put(new Integer(4096), "沉默");
        Unit.statusNames.put(new Integer(8192), "沉睡");
        Unit.statusNames.put(new Integer(16384), "眩晕");
    }

    /**
     * Returns the unit after this one in its group's order: a leader yields its first follower, a
     * follower the next follower. For followers [A, B, C], B gives C, while C and an ungrouped
     * unit give null.
     */
    public final Unit nextSibling() {
        if (this.leader == null) {
            return null;
        }
        Vector followers = this.leader.followers;
        if (followers != null && followers.size() > 0) {
            if (this.leader == this) {
                return (Unit)followers.elementAt(0);
            }
            int i = 0;
            // Stops one short of the end so that the last follower, having no successor, falls
            // through to null.
            while (i < followers.size() - 1) {
                if (followers.elementAt(i) == this) {
                    return (Unit)followers.elementAt(i + 1);
                }
                ++i;
            }
            return null;
        }
        return null;
    }

    /**
     * True only for a follower; a leader points to itself and so is excluded.
     */
    public final boolean hasLeader() {
        return this.leader != null && this.leader != this;
    }

    public final boolean isLeader() {
        return this.leader == this;
    }

    public final boolean isRoot() {
        return this.leader == null;
    }

    /**
     * Empties every unit table and the pending queue; static character stats and scratch are kept.
     */
    public static final void clearAll() {
        unitsById.clear();
        unitsByKey.clear();
        pendingQueue.removeAllElements();
        lastIndex = -1000;
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = null;
        }
    }

    /**
     * Removes only the unitsById entry; slots and unitsByKey still hold the unit.
     */
    public static final void removeUnit(final Unit unit) {
        unitsById.remove(new Integer(unit.unitId));
    }

    /**
     * Checks unitsById first, then scans the 20 slots for a matching id, so short-format units can
     * still be found; null if neither holds it.
     */
    public static final Unit findById(final int i) {
        Unit unit;
        if ((unit = (Unit)unitsById.get(new Integer(i))) != null) {
            return unit;
        }
        for (int j = 0; j < slots.length; ++j) {
            if ((unit = slots[j]) != null && unit.unitId == i) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Linear scan of unitsById with exact string equality, so only long-format units are found;
     * with several matches the one returned depends on Hashtable order.
     */
    public static final Unit findByName(final String string) {
        final Enumeration elements = unitsById.elements();
        while (elements.hasMoreElements()) {
            final Unit unit = (Unit)elements.nextElement();
            if (string.equals(unit.name)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns a unit in unitsById on the given grid cell whose flags have bit 0x80 set; units
     * without that bit are skipped even when they stand on the cell.
     */
    public static final Unit findByPosition(final byte b, final byte b2) {
        final Enumeration elements = unitsById.elements();
        while (elements.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit)elements.nextElement()).gridX == b && unit.gridY == b2 && (unit.flags & 0x80) != 0x0) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Halves direction with integer division and maps the quotient 0 to 7 onto a different order:
     * direction 10 gives quotient 5 and returns 2, direction 3 gives 1 and returns 7. The default
     * -1 gives quotient 0 in Java and returns 0, as do quotients outside 0 to 7.
     */
    public final int getDirection() {
        switch (this.direction / 2) {
            case 0: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 5: {
                return 2;
            }
            case 6: {
                return 3;
            }
            case 4: {
                return 4;
            }
            case 7: {
                return 5;
            }
            case 3: {
                return 6;
            }
            case 1: {
                return 7;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Reads a count (a short when b is true, else one byte, where a negative byte reads nothing)
     * followed by that many records through readUnit, passing n on so the matching record fills
     * scratch. With b true each unit goes into unitsById, otherwise into slots by slotIndex.
     */
    public static final void readUnits(final DataInputStream dataInputStream, final boolean b, final int n) throws IOException {
        short short1;
        if (b) {
            short1 = dataInputStream.readShort();
        } else {
            short1 = (short)dataInputStream.readByte();
        }
        for (int i = 0; i < short1; ++i) {
            final Unit unit = readUnit(dataInputStream, b, n);
            // Units with ids below 100 are also indexed by packed grid key; their records end
            // after the name.
            if (unit.unitId < 100) {
                unitsByKey.put(new Short((short)(unit.gridY << 8 | unit.gridX)), unit);
            }
            if (b) {
                unitsById.put(new Integer(unit.unitId), unit);
            } else if (unit.slotIndex >= 0 && unit.slotIndex <= 19) {
                slots[unit.slotIndex] = unit;
            }
        }
    }

    // Rebuilds the leader/follower links from each unit's leaderId.
    public static final void relinkLeaders(final boolean b) {
        // Units with ids below 1000 are skipped. A follower whose leader is already set is left
        // alone; readUnit clears leader on every record, so only freshly read units are linked. A
        // leader missing from both unitsById and slots leaves the follower unlinked.
        final Enumeration elements = unitsById.elements();
        while (elements.hasMoreElements()) {
            final Unit unit = (Unit)elements.nextElement();
            if (unit != null) {
                if (unit.unitId < 1000) {
                    continue;
                }
                if (unit.leaderId == -1) {
                    unit.leader = null;
                    unit.followers = null;
                } else if (unit.leaderId == unit.unitId) {
                    unit.leader = unit;
                    if (unit.followers == null) {
                        unit.followers = new Vector();
                    }
                } else {
                    if (unit.leader != null) {
                        continue;
                    }
                    final Unit byId;
                    if ((byId = findById(unit.leaderId)) == null) {
                        continue;
                    }
                    unit.leader = byId;
                    // The leader is promoted even if its own record named no group, so its
                    // leaderId and leader agree; contains keeps a follower from being listed twice
                    // when links are rebuilt.
                    if (byId.leaderId == -1) {
                        byId.leaderId = byId.unitId;
                    }
                    if (byId.leader == null) {
                        byId.leader = byId;
                    }
                    if (byId.followers == null) {
                        byId.followers = new Vector();
                    }
                    if (!byId.followers.contains(unit)) {
                        byId.followers.addElement(unit);
                    }
                }
            }
        }
        // Second pass: a self-leader that ended up with no followers goes back to leader null, so
        // isLeader holds only for groups with members, although its leaderId still equals its own
        // id.
        final Enumeration elements2 = unitsById.elements();
        while (elements2.hasMoreElements()) {
            final Unit unit2;
            if ((unit2 = (Unit)elements2.nextElement()).leader == unit2 && (unit2.followers == null || unit2.followers.isEmpty())) {
                unit2.leader = null;
            }
        }
    }

    /**
     * Stores an unseen unit as is; otherwise copies position, group links, rank, camp, morale and
     * icon into the stored instance so references to it stay valid. Fields such as hp and name
     * keep the stored values, and the followers Vector is shared by reference, not copied.
     */
    public static final void mergeUnit(final Unit unit) {
        if (unit == null) {
            return;
        }
        final Unit unit2;
        if ((unit2 = (Unit)unitsById.get(new Integer(unit.unitId))) == null) {
            unitsById.put(new Integer(unit.unitId), unit);
            return;
        }
        unit2.gridX = unit.gridX;
        unit2.gridY = unit.gridY;
        unit2.pixelX = unit.pixelX;
        unit2.pixelY = unit.pixelY;
        unit2.leaderId = unit.leaderId;
        unit2.leader = unit.leader;
        unit2.followers = unit.followers;
        unit2.rank = unit.rank;
        unit2.camp = unit.camp;
        unit2.morale = unit.morale;
        unit2.icon = unit.icon;
    }

    /**
     * Reads a short count; a negative count returns null. Units fill indexes 1 to count with index
     * 0 left null, so count 3 gives an array of length 4.
     */
    public static final Unit[] readUnitArray(final DataInputStream dataInputStream) throws IOException {
        final short short1;
        if ((short1 = (short)dataInputStream.readShort()) < 0) {
            return null;
        }
        final Unit[] array = new Unit[short1 + 1];
        array[0] = null;
        for (int i = 1; i <= short1; ++i) {
            array[i] = readUnitSimple(dataInputStream);
        }
        return array;
    }

    /**
     * Field order here is the wire format and must match the sender. An id equal to n reuses
     * scratch, another known id reuses the stored instance so existing references see the new
     * data, and only an unknown id creates a Unit.
     */
    public static final Unit readUnit(final DataInputStream dataInputStream, final boolean b, final int n) throws IOException {
        final int int1;
        Unit scratch;
        if ((int1 = dataInputStream.readInt()) == n) {
            if (Unit.scratch == null) {
                Unit.scratch = new Unit();
            }
            scratch = Unit.scratch;
        } else if ((scratch = findById(int1)) == null) {
            scratch = new Unit();
        }
        // Group links are cleared so relinkLeaders can rebuild them from leaderId.
        scratch.followers = null;
        scratch.leader = null;
        scratch.unitId = int1;
        scratch.direction = dataInputStream.readShort();
        scratch.layer = dataInputStream.readShort();
        // Grid bytes are present only in the long format (b true); pixels are grid * 16.
        if (b) {
            scratch.gridX = dataInputStream.readByte();
            scratch.gridY = dataInputStream.readByte();
            scratch.pixelX = scratch.gridX << 4;
            scratch.pixelY = scratch.gridY << 4;
        }
        scratch.name = dataInputStream.readUTF().trim();
        // Records with ids below 100 end after the name.
        if (scratch.unitId < 100) {
            return scratch;
        }
        scratch.slotIndex = dataInputStream.readByte();
        scratch.range = dataInputStream.readShort();
        scratch.flags = dataInputStream.readShort();
        scratch.hp = dataInputStream.readShort();
        scratch.maxHp = dataInputStream.readShort();
        scratch.mp = dataInputStream.readShort();
        scratch.maxMp = dataInputStream.readShort();
        scratch.headItem = dataInputStream.readByte();
        scratch.footItem = dataInputStream.readByte();
        // The short format ends after the two item slots, leaving honor, group and text fields
        // from any earlier read.
        if (!b) {
            return scratch;
        }
        scratch.honor = dataInputStream.readInt();
        scratch.rank = dataInputStream.readByte();
        scratch.camp = dataInputStream.readByte();
        scratch.leaderId = dataInputStream.readInt();
        scratch.morale = dataInputStream.readByte();
        scratch.icon = dataInputStream.readUTF().trim();
        scratch.portrait = dataInputStream.readUTF().trim();
        // Only the record matching n carries this trailing int.
        if (int1 == n) {
            extraId = dataInputStream.readInt();
        }
        return scratch;
    }

    /**
     * Always builds a new Unit and always reads the full long format including grid; nothing is
     * stored in any table. The trailing extraId is read when the id equals GameCanvas.accountId,
     * so that id must be set before reading.
     */
    public static final Unit readUnitSimple(final DataInputStream dataInputStream) throws IOException {
        final Unit unit = new Unit();
        final int unitId = dataInputStream.readInt();
        unit.unitId = unitId;
        unit.direction = dataInputStream.readShort();
        unit.layer = dataInputStream.readShort();
        unit.gridX = dataInputStream.readByte();
        unit.gridY = dataInputStream.readByte();
        unit.pixelX = unit.gridX << 4;
        unit.pixelY = unit.gridY << 4;
        unit.name = dataInputStream.readUTF().trim();
        if (unit.unitId < 100) {
            return unit;
        }
        unit.slotIndex = dataInputStream.readByte();
        unit.range = dataInputStream.readShort();
        unit.flags = dataInputStream.readShort();
        unit.hp = dataInputStream.readShort();
        unit.maxHp = dataInputStream.readShort();
        unit.mp = dataInputStream.readShort();
        unit.maxMp = dataInputStream.readShort();
        unit.headItem = dataInputStream.readByte();
        unit.footItem = dataInputStream.readByte();
        unit.honor = dataInputStream.readInt();
        unit.rank = dataInputStream.readByte();
        unit.camp = dataInputStream.readByte();
        unit.leaderId = dataInputStream.readInt();
        unit.morale = dataInputStream.readByte();
        unit.icon = dataInputStream.readUTF().trim();
        unit.portrait = dataInputStream.readUTF().trim();
        if (unitId == GameCanvas.accountId) {
            extraId = dataInputStream.readInt();
        }
        return unit;
    }

    /**
     * Reads the character block in fixed order: exp, next-level exp, four stat shorts, prestige,
     * money, two hand slots, five skill slots, then an item count byte and that many Item2
     * records. spareStat is not part of it.
     */
    public static final void loadGameState(final DataInputStream dataInputStream) throws IOException {
        exp = dataInputStream.readInt();
        nextLevelExp = dataInputStream.readInt();
        strength = dataInputStream.readShort();
        agility = dataInputStream.readShort();
        wisdom = dataInputStream.readShort();
        stamina = dataInputStream.readShort();
        prestige = dataInputStream.readShort();
        money = dataInputStream.readInt();
        leftHandItem = dataInputStream.readByte();
        rightHandItem = dataInputStream.readByte();
        // A fresh array replaces the old one, so anything holding the previous array does not see
        // the new values.
        Unit.skillIds = new byte[5];
        for (int i = 0; i < 5; ++i) {
            Unit.skillIds[i] = dataInputStream.readByte();
        }
        final byte count = dataInputStream.readByte();
        // The item table is rebuilt from scratch and keyed by each item's slot.
        Item2.itemsById.clear();
        for (int i = 0; i < count; ++i) {
            final Item2 item = Item2.readFrom(dataInputStream);
            Item2.itemsById.put(new Integer(item.slot), item);
        }
        dataLoaded = true;
    }

    /**
     * Three specific item ids are never usable. Type -1 has no requirement; type 28 demands that
     * getDirection equal power exactly; any other type is used as a getAttr code and must reach
     * power, e.g. type 18 with power 20 passes when strength is 25.
     */
    public final boolean canUse(final Item2 item2) {
        if (item2 == null || item2.itemId == 5009 || item2.itemId == 5010 || item2.itemId == 5014) {
            return false;
        }
        if (item2.type == -1) {
            return true;
        }
        if (item2.type == 28) {
            if (this.getAttr((byte)28) == item2.power) {
                return true;
            }
        } else if (this.getAttr((byte)item2.type) >= item2.power) {
            return true;
        }
        return false;
    }

    /**
     * i is an item id whose type from Item2.getTypeForId chooses where to look, and j is an Item2
     * slot compared there: the five skillIds for type 2, headItem for 4, leftHandItem for 5,
     * footItem for 11, rightHandItem for 12. Other types give false.
     */
    public final boolean hasEquipped(final int i, final int j) {
        switch (Item2.getTypeForId(i)) {
            case 2: {
                for (int n = 0; n < 5; ++n) {
                    if (Unit.skillIds[n] == j) {
                        return true;
                    }
                }
                break;
            }
            case 4: {
                if (j == this.headItem) {
                    return true;
                }
                break;
            }
            case 5: {
                if (j == Unit.leftHandItem) {
                    return true;
                }
                break;
            }
            case 11: {
                if (j == this.footItem) {
                    return true;
                }
                break;
            }
            case 12: {
                if (j == Unit.rightHandItem) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Acts only for the unit whose id matches scratch, and toggles o in the place chosen by its
     * type. It returns the item that left its place, or o itself when o was taken off or put into
     * an empty place; null means nothing changed.
     */
    public final Item2 swapEquip(final Item2 o) {
        if (this.unitId != Unit.scratch.unitId) {
            return null;
        }
        if (o == null) {
            return null;
        }
        final int itemId = o.itemId;
        switch (Item2.getTypeForId(itemId)) {
            case 2: {
                // Records the first empty skill position, used only if no position matches o.
                short n = -1;
                for (int i = 0; i < 5; ++i) {
                    // Per position, a slot already holding o takes it off, and a slot holding
                    // another item with the same itemId is replaced by o. For skillIds [-1, 7,
                    // ...] where slot 7 has o's itemId, position 1 becomes o.slot and the slot-7
                    // item is returned, even though position 0 was empty.
                    if (o.slot == Unit.skillIds[i]) {
                        Unit.skillIds[i] = -1;
                        return o;
                    }
                    final Item2 item2;
                    if ((item2 = (Item2)Item2.itemsById.get(new Integer(Unit.skillIds[i]))) != null && item2.itemId == itemId) {
                        Unit.skillIds[i] = o.slot;
                        return item2;
                    }
                    if (n == -1 && Unit.skillIds[i] == -1) {
                        n = (short)i;
                    }
                }
                if (n != -1) {
                    Unit.skillIds[n] = o.slot;
                    return o;
                }
                // All five positions hold other items: an error key is set on GameCanvas and
                // nothing changes.
                GameCanvas.errorMessage = "skillmax";
                return null;
            }
            case 4: {
                if (o.slot == this.headItem) {
                    this.headItem = -1;
                    return o;
                }
                // The previous item is looked up before the slot is overwritten; when that slot
                // was empty or has no Item2 entry, o is returned instead.
                final Item2 item3 = (Item2)Item2.itemsById.get(new Integer(this.headItem));
                this.headItem = o.slot;
                if (item3 != null) {
                    return item3;
                }
                return o;
            }
            case 5: {
                if (o.slot == Unit.leftHandItem) {
                    Unit.leftHandItem = -1;
                    return o;
                }
                final Item2 item4 = (Item2)Item2.itemsById.get(new Integer(Unit.leftHandItem));
                Unit.leftHandItem = o.slot;
                if (item4 != null) {
                    return item4;
                }
                return o;
            }
            case 11: {
                if (o.slot == this.footItem) {
                    this.footItem = -1;
                    return o;
                }
                final Item2 item5 = (Item2)Item2.itemsById.get(new Integer(this.footItem));
                this.footItem = o.slot;
                if (item5 != null) {
                    return item5;
                }
                return o;
            }
            case 12: {
                if (o.slot == Unit.rightHandItem) {
                    Unit.rightHandItem = -1;
                    return o;
                }
                final Item2 item6 = (Item2)Item2.itemsById.get(new Integer(Unit.rightHandItem));
                Unit.rightHandItem = o.slot;
                if (item6 != null) {
                    return item6;
                }
                return o;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Codes 9/11 and 10/12 both read grid position. Code 26 is raw direction and 28 the remapped
     * octant. 31 is money / 10000, e.g. 25000 gives 2. Unlisted codes give 0.
     */
    public final int getAttr(final byte b) {
        int n = 0;
        // Codes 7, 8, 14, 18, 19, 20 and 31 read static fields, so they give the same value for
        // any unit.
        switch (b) {
            case 0: {
                n = this.hp;
                break;
            }
            case 1: {
                n = this.mp;
                break;
            }
            case 2: {
                n = this.maxHp;
                break;
            }
            case 3: {
                n = this.maxMp;
                break;
            }
            case 6: {
                n = this.rank;
                break;
            }
            case 7: {
                n = Unit.exp;
                break;
            }
            case 8: {
                n = Unit.money;
                break;
            }
            case 9: {
                n = this.gridX;
                break;
            }
            case 10: {
                n = this.gridY;
                break;
            }
            case 11: {
                n = this.gridX;
                break;
            }
            case 12: {
                n = this.gridY;
                break;
            }
            case 13: {
                n = this.morale;
                break;
            }
            case 14: {
                n = Unit.prestige;
                break;
            }
            case 18: {
                n = Unit.strength;
                break;
            }
            case 19: {
                n = Unit.agility;
                break;
            }
            case 20: {
                n = Unit.wisdom;
                break;
            }
            case 23: {
                n = this.range;
                break;
            }
            case 28: {
                n = this.getDirection();
                break;
            }
            case 15: {
                n = this.flags;
                break;
            }
            case 26: {
                n = this.direction;
                break;
            }
            case 30: {
                n = this.honor;
                break;
            }
            case 31: {
                n = Unit.money / 10000;
                break;
            }
        }
        return n;
    }

    /**
     * Adds n to the value named by code b and returns true for a known code. For short fields n is
     * cast to short first, so 70000 becomes 4464, while exp and money add the full int. Codes 4,
     * 5, 23, 24 and 27 return true without changing anything; others, including the grid codes,
     * return false.
     */
    public final boolean addAttr(final byte b, final int n) {
        switch (b) {
            case 0: {
                // hp is clamped to 0 through maxHp: with maxHp 100, hp 90 plus 25 gives 100, and
                // minus 200 gives 0.
                this.hp += (short)n;
                if (this.hp >= this.maxHp) {
                    this.hp = this.maxHp;
                }
                if (this.hp < 0) {
                    this.hp = 0;
                    break;
                }
                break;
            }
            case 1: {
                this.mp += (short)n;
                if (this.mp >= this.maxMp) {
                    this.mp = this.maxMp;
                }
                if (this.mp < 0) {
                    this.mp = 0;
                    break;
                }
                break;
            }
            case 2: {
                // maxHp never drops below 1, but hp is not re-clamped here when maxHp falls below
                // it.
                this.maxHp += (short)n;
                if (this.maxHp < 1) {
                    this.maxHp = 1;
                    break;
                }
                break;
            }
            case 3: {
                this.maxMp += (short)n;
                if (this.maxMp < 1) {
                    this.maxMp = 1;
                    break;
                }
                break;
            }
            case 6: {
                this.rank += (short)n;
                break;
            }
            case 7: {
                Unit.exp += n;
                break;
            }
            case 8: {
                Unit.money += n;
                break;
            }
            case 13: {
                this.morale += (short)n;
                break;
            }
            case 14: {
                Unit.prestige += (short)n;
                break;
            }
            case 18: {
                Unit.strength += (short)n;
                break;
            }
            case 19: {
                Unit.agility += (short)n;
                break;
            }
            case 20: {
                Unit.wisdom += (short)n;
                break;
            }
            // Code 15 replaces the flags instead of adding to them.
            case 15: {
                this.flags = n;
                break;
            }
            case 21: {
                Unit.stamina += (short)n;
                break;
            }
            case 4:
            case 5:
            case 23:
            case 24:
            case 27: {
                return true;
            }
            default: {
                return false;
            }
        }
        return true;
    }
}
