/*
 * Holds item records read from a fixed binary layout, with static tables keyed by Integer and
 * helpers over them. readFrom builds one item from a stream, and getById, findByItemId and
 * countById look items up in itemsById. encodeItems turns every stocked entry of a table into a
 * hex string, and getTypeForId maps an id range to a categoryNames index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Item 数据类
 *
 * ===== 物品类型 (categoryNames 下标) =====
 *   0  = 无
 *   1  = 用品
 *   2  = 技能书
 *   3  = 任务
 *   4  = 武器
 *   5  = 防具
 *   6  = 生活物品
 *   7  = 战斗物品
 *   8  = 任务物品
 *   9  = 生活技能
 *  10  = 资源
 *  11  = 帽子
 *  12  = 项链
 */
public final class Item2 {

    // ===== 数据库 =====

    /** 按 key 存储物品 */
    public static Hashtable itemsById = new Hashtable();

    public static Hashtable itemsByKey = new Hashtable();

    /** 物品类型名称 */
    public static final String[] categoryNames = {
        "",        // 0
        "用品",    // 1
        "技能书",  // 2
        "任务",    // 3
        "武器",    // 4
        "防具",    // 5
        "生活物品", // 6
        "战斗物品", // 7
        "任务物品", // 8
        "生活技能", // 9
        "资源",    // 10
        "帽子",    // 11
        "项链"     // 12
    };

    // ===== 实例字段 =====

    /** 物品 ID */
    public int itemId;

    public byte slot;

    /** 数量 */
    public byte count;

    /**
     * Written by encodeItems as a full int after the key and stock bytes.
     */
    public int value;

    /** 物品名称 */
    public String name;

    /** 物品描述 */
    public String description;

    public byte type;

    public short power;

    /** 待编码的数量, 大于 0 时由 encodeItems 写出 */
    public byte stock = 0;

    // ===== 方法 =====

    /**
     * 从 DataInputStream 读取物品数据
     *
     * 字段顺序:
     *   itemId (short), slot (byte), 跳过 byte, count (byte),
     *   跳过 3 个 short 和 2 个 byte, value (int),
     *   跳过 2 个 byte 和 2 个 short, type (byte), power (short),
     *   name (UTF), description (UTF)
     */
    public static final Item2 readFrom(DataInputStream in) throws IOException {
        // Skipped fields must still be read so later fields stay aligned; itemId is read as a
        // signed short, so a stored 40000 comes back as -25536.
        Item2 item2 = new Item2();
        item2.itemId = in.readShort();                   // itemId
        item2.slot = in.readByte();                       // slot

        in.readByte();                                    // skip

        item2.count = in.readByte();                     // count
        in.readShort();                                  // skip
        in.readShort();                                  // skip
        in.readShort();                                  // skip
        in.readByte();                                   // skip
        in.readByte();                                   // skip

        item2.value = in.readInt();                      // value

        in.readByte();                                   // skip
        in.readByte();                                   // skip
        in.readShort();                                  // skip
        in.readShort();                                  // skip

        item2.type = in.readByte();                      // type
        item2.power = in.readShort();                    // power
        item2.name = in.readUTF();                       // name
        item2.description = in.readUTF();                // description

        return item2;
    }

    /**
     * 把 stock > 0 的物品序列化为 hex 字符串
     *
     * 格式: [数量 byte] + N × [key byte][stock byte][value int]
     * 没有物品时返回空字符串
     */
    public static final String encodeItems(Hashtable h) {
        int n = 0;
        byte[] b = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // 写入占位 count 字节
        try {
            // Placeholder for the entry count, overwritten once the number of written entries is
            // known.
            dos.writeByte(0);

            // 遍历所有物品
            Enumeration e = h.keys();

            while (e.hasMoreElements()) {
                // 获取 hashtable key
                int id = ((Integer) e.nextElement()).intValue();
                // Keys must be Integer; any other key type throws, and the catch below absorbs it.
                Item2 thisItem = (Item2) h.get(new Integer(id));

                // 只序列化 stock > 0 的物品
                if (thisItem.stock > 0) {
                    // Only the low 8 bits of the key are written, so key 300 is encoded as 44.
                    dos.writeByte(id);
                    dos.writeByte(thisItem.stock);
                    dos.writeInt(thisItem.value);
                    n++;
                }
            }

            b = bos.toByteArray();
            // Three stocked items give 1 + 3 × 6 = 19 bytes; more than 127 entries would store a
            // negative count byte.
            b[0] = (byte) n;  // 回填 count
        } catch (Exception ex) {
            // 异常时返回空字符串
        }

        // 关闭流
        GameCanvas.closeOutput(dos);
        GameCanvas.closeOutput(bos);

        return n > 0 ? GameCanvas.bytesToHex(b) : "";
    }

    /**
     * 按 key 从 itemsById 取物品
     */
    public static final Item2 getById(int id) {
        // The table key need not equal itemId; findByItemId searches by itemId instead.
        return (Item2) itemsById.get(new Integer(id));
    }

    /**
     * 顺序查找第一个 itemId 相同的物品
     */
    public static final Item2 findByItemId(int itemId) {
        // Hashtable enumeration order is unspecified, so with duplicate itemIds the match returned
        // is whichever the enumeration reaches first.
        Enumeration e = itemsById.elements();
        while (e.hasMoreElements()) {
            Item2 it = (Item2) e.nextElement();
            if (it.itemId == itemId) return it;
        }
        return null;
    }

    /**
     * 按 ID 统计物品总数
     */
    public static final int countById(int itemId) {
        Enumeration e = itemsById.elements();
        int total = 0;
        while (e.hasMoreElements()) {
            Item2 it = (Item2) e.nextElement();
            if (it.itemId == itemId) {
                // Counts from several entries with the same itemId add up, e.g. stacks of 5 and 3
                // give 8; the int total does not wrap as a byte would.
                total += it.count;
            }
        }
        return total;
    }

    /**
     * 根据数值范围判断物品类型
     *
     * @return 物品类型 (categoryNames 下标), 0=无
     */
    public static final byte getTypeForId(int itemId) {
        // Ranges include the lower bound only: 12000 gives 4 and 15000 gives 5. Ids below 500,
        // from 19900 to 19999, or from 25000 up give 0.
        if (itemId >= 500 && itemId < 5000) return 3;    // 任务
        if (itemId >= 5000 && itemId < 6000) return 6;   // 生活物品
        if (itemId >= 6000 && itemId < 7000) return 7;   // 战斗物品
        if (itemId >= 7000 && itemId < 8000) return 8;   // 任务物品
        if (itemId >= 8000 && itemId < 9000) return 9;   // 生活技能
        if (itemId >= 9000 && itemId < 10000) return 10; // 资源
        if (itemId >= 10000 && itemId < 15000) return 4; // 武器
        if (itemId >= 15000 && itemId < 17000) return 5; // 防具
        if (itemId >= 17000 && itemId < 18000) return 12;// 项链
        if (itemId >= 18000 && itemId < 19900) return 11;// 帽子
        if (itemId >= 20000 && itemId < 25000) return 2; // 技能书
        return 0; // 无
    }
}
