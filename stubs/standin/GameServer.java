/*
 * Stand-in for the game server that the client talks HTTP to (/servlet/h?r=N). It is not the real
 * server: a small in-memory world of its own - accounts, a town map and a field map, an NPC with a
 * script, two other players (one walks and chats, one keeps a stall), mail, storage, special
 * items, stalls and a simple battle - answering each request with the bytes the client reads,
 * computed from what the request carries and from this state. It also owns the billing portal
 * stand-in (Portal) and redeems the coins that portal issues.
 *
 * Run: java standin.GameServer [port]   (default 8765; the portal takes the first free port 8080-8099)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

public final class GameServer {
    static final int WALKER = 1001, VENDOR = 1002, NPC = 5, MONSTER = 101;

    final HttpServer http;
    final int port;
    final Portal portal;
    /** Every request line received, for tests to look at. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, Account> byName = new LinkedHashMap<String, Account>();
    final Map<Integer, Account> byId = new HashMap<Integer, Account>();
    final Random random = new Random();
    int nextId = 2001, nextSession = 501, nextMail = 1, nextBattle = 9001;
    /** The walker's place in its round, and the vendor's stall. */
    int walkerStep;
    final Map<Integer, Item> vendorStall = new LinkedHashMap<Integer, Item>();
    String guildNotice = "本周六晚八点公会集合,一起去野外打怪。";

    public GameServer(int port) throws IOException {
        portal = new Portal();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        http.createContext("/servlet/h", this::handle);
        http.start();
        Account hero = addAccount("hero", "11111111", "勇士", 0);
        String[] letters = {"欢迎加入!", "明天一起打怪吧", "记得去村长那里买药", "公会活动周六开始"};
        for (int i = 0; i < letters.length; i++) {
            hero.mails.add(new Mail(nextMail++, "路人甲", "12-0" + (i + 1) + " 10:00", letters[i], i == 1));
        }
        addAccount("newbie", "22222222", "新人", 3).activated = false;
        vendorStall.put(0, new Item(6001, 0, 20, 80));
        vendorStall.put(1, new Item(10001, 1, 1, 3000));
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("game server stand-in on 127.0.0.1:" + s.port + ", billing portal stand-in on 127.0.0.1:" + s.portal.port);
    }

    public void stop() {
        http.stop(0);
        portal.http.stop(0);
    }

    public int port() {
        return port;
    }

    public Portal portal() {
        return portal;
    }

    public synchronized Account account(String name) {
        return byName.get(name);
    }

    Account addAccount(String name, String pw, String role, int layer) {
        Account a = new Account(nextId++, name, pw, role, layer);
        a.activated = true;
        a.bag.put(0, new Item(6001, 0, 3, 50));
        a.bag.put(1, new Item(10001, 1, 1, 2000));
        a.bag.put(2, new Item(5702, 2, 2, 10));
        a.bag.put(3, new Item(20001, 3, 1, 500));
        a.bag.put(4, new Item(5009, 4, 5, 5));
        a.bag.put(5, new Item(5001, 5, 3, 100));
        a.specials.add(new String[] {"新手徽章", "100", "新手村颁发的纪念徽章"});
        byName.put(name, a);
        byId.put(a.id, a);
        return a;
    }

    // ---------------------------------------------------------------- model

    public static final class Item {
        public int itemId, slot, count, price, stock;

        public Item(int itemId, int slot, int count, int price) {
            this.itemId = itemId;
            this.slot = slot;
            this.count = count;
            this.price = price;
        }

        public String name() {
            switch (itemId) {
                case 6001: return "金创药";
                case 10001: return "铁剑";
                case 5702: return "飞行券";
                case 20001: return "火球术";
                case 5009: return "木材";
                case 5001: return "传送卷";
                case 9001: return "狼皮";
                default: return "物品" + itemId;
            }
        }
    }

    static final class Mail {
        final int id;
        final String sender, time, text;
        boolean protectedMail;

        Mail(int id, String sender, String time, String text, boolean protectedMail) {
            this.id = id;
            this.sender = sender;
            this.time = time;
            this.text = text;
            this.protectedMail = protectedMail;
        }
    }

    public static final class Account {
        public final int id, layer;
        final String name, pw, role;
        public boolean activated;
        public int points, money = 500, exp = 40, level = 1, hp = 60, mp = 20;
        public int map = 1, icon = -1, options, leaderId = -1, head = -1;
        int session, x = 3, y = 5, camp = 2, foot = -1;
        int left = -1, right = -1;
        int[] skills = {-1, -1, -1, -1, -1};
        public boolean stall;
        public final List<String[]> specials = new ArrayList<String[]>();
        String stallText = "";
        public final Map<Integer, Item> bag = new LinkedHashMap<Integer, Item>();
        public final Map<Integer, Item> storage = new LinkedHashMap<Integer, Item>();
        final List<Mail> mails = new ArrayList<Mail>();
        /** Chat lines (from, text) and commands waiting for this player's next poll. */
        final List<String[]> chat = new ArrayList<String[]>();
        final List<byte[]> commands = new ArrayList<byte[]>();
        Battle battle;

        Account(int id, String name, String pw, String role, int layer) {
            this.id = id;
            this.name = name;
            this.pw = pw;
            this.role = role;
            this.layer = layer;
        }
    }

    static final class Battle {
        final int id, enemy;
        int round, enemyHp, hp;
        boolean defending;
        /** The actions of a round, kept while the client is told to wait and send again. */
        byte[] planned;

        Battle(int id, int enemy, int enemyHp, int hp) {
            this.id = id;
            this.enemy = enemy;
            this.enemyHp = enemyHp;
            this.hp = hp;
        }
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> q = new HashMap<String, String>();
        for (String part : (query == null ? "" : query).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        byte[] body;
        try {
            synchronized (this) {
                body = answer(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = new byte[] {21, 0, 0, 0, 0};
        }
        ex.sendResponseHeaders(200, body.length);
        OutputStream o = ex.getResponseBody();
        o.write(body);
        o.close();
    }

    /** A HEX(UTF(s)) parameter; a missing or blank one is "". */
    static String text(String hex) throws IOException {
        if (hex == null || hex.length() < 4) {
            return "";
        }
        return new DataInputStream(new ByteArrayInputStream(bytes(hex))).readUTF();
    }

    static byte[] bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static int num(Map<String, String> q, String key, int dflt) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (Exception e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- requests

    byte[] answer(Map<String, String> q) throws IOException {
        int r = num(q, "r", -1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        if (r == 60 || r == 61 || r == 62 || r == 1) {
            account(r, q, d);
            return b.toByteArray();
        }
        Account a = byId.get(num(q, "p", -1));
        if (a == null || a.session == 0 || a.session != num(q, "s", -2)) {
            return new byte[] {19};
        }
        if (q.containsKey("msg")) {
            say(a, text(q.get("msg")));
        }
        switch (r) {
            case 18:
                a.session = 0;
                d.writeByte(18);
                break;
            case 13:
                applyCompressed(a, bytes(q.get("d")));
                mapState(a, d);
                break;
            case 12:
                applyCompressed(a, bytes(q.get("d")));
                poll(a, d);
                break;
            case 27:
                d.writeByte(27);
                roleData(a, d);
                break;
            case 16:
                script(a, num(q, "e", 0), d);
                break;
            case 20:
                results(a, bytes(q.get("d")), bytes(q.get("in")));
                d.writeByte(27);
                roleData(a, d);
                break;
            case 29:
                mail(a, num(q, "op", 0), num(q, "mailID", 0), num(q, "minMailID", 0), d);
                break;
            case 28:
                sendMail(a, text(q.get("receiver")), text(q.get("d")), d);
                break;
            case 41:
                d.writeByte(41);
                d.writeByte(a.storage.size());
                for (Item i : a.storage.values()) {
                    d.writeUTF(i.name());
                    d.writeByte(i.count);
                    d.writeByte(i.slot);
                }
                break;
            case 42:
                d.writeByte(42);
                d.writeByte(a.specials.size());
                for (String[] s : a.specials) {
                    d.writeUTF(s[0]);
                    d.writeByte(Integer.parseInt(s[1]));
                    d.writeUTF(s[2]);
                }
                break;
            case 71:
                d.writeByte(71);
                d.writeUTF(guildNotice);
                break;
            case 23:
                stall(num(q, "shopID", 0), d);
                break;
            case 22:
                trade(a, num(q, "shopID", 0), bytes(q.get("d")), d);
                break;
            case 24:
                a.stall = false;
                a.stallText = "";
                d.writeByte(27);
                roleData(a, d);
                break;
            case 21:
                d.writeByte(21);
                d.writeInt(time());
                chatLines(a, d);
                break;
            case 37:
                applyCompressed(a, bytes(q.get("d")));
                battleStart(a, num(q, "battleID", -1), d);
                break;
            case 31:
                battleRound(a, bytes(q.get("d")), d);
                break;
            default:
                d.writeByte(21);
                d.writeInt(time());
                break;
        }
        return b.toByteArray();
    }

    static int time() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    void account(int r, Map<String, String> q, DataOutputStream d) throws IOException {
        if (r == 1 && "2".equals(q.get("aID"))) {
            Account a = byName.get(text(q.get("username")));
            d.writeInt(a == null ? 0 : a.id);
            d.writeInt(a == null ? -2 : 2);
            d.writeInt(0);
            d.writeUTF(portal.validUrl());
            return;
        }
        if (r == 1) {
            Account a = byId.get(num(q, "p", -1));
            long coin;
            try {
                coin = Long.parseLong(q.get("cID"));
            } catch (Exception e) {
                coin = -1;
            }
            if (a == null) {
                d.writeInt(-2);
            } else if (!portal.spendCoin(coin)) {
                d.writeInt(-14);
            } else {
                if ("1".equals(q.get("aID"))) {
                    a.activated = true;
                } else {
                    a.points += 2;
                }
                d.writeInt(a.points);
            }
            return;
        }
        String name;
        try {
            name = text(q.get("username"));
        } catch (NumberFormatException e) {
            // a name that is not hex (the client's fixed fallback log-in) is no account here
            d.writeInt(-2);
            return;
        }
        String pw = q.get("pw");
        Account a = byName.get(name);
        if (r == 61) {
            if (a != null) {
                d.writeInt(-3);
                return;
            }
            a = addAccount(name, pw, text(q.get("rpn")), num(q, "icon", 0) & 7);
        } else if (a == null) {
            d.writeInt(-2);
            return;
        } else if (!a.pw.equals(pw)) {
            d.writeInt(-3);
            return;
        }
        if (r == 62) {
            a.session = nextSession++;
            d.writeInt(a.id);
            d.writeInt(a.session);
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(a.mails.size());
            d.writeUTF("欢迎, " + a.role + "! 今日在线" + online() + "人。");
            return;
        }
        if (!a.activated) {
            d.writeInt(-12);
            d.writeInt(a.id);
            d.writeInt(2);
            d.writeUTF(portal.validUrl());
            return;
        }
        d.writeInt(a.id);
        d.writeByte(1);
        d.writeUTF("127.0.0.1:" + port);
        d.writeByte(Math.min(99, 10 * online()));
    }

    int online() {
        int n = 0;
        for (Account a : byId.values()) {
            n += a.session != 0 ? 1 : 0;
        }
        return n;
    }

    // ---------------------------------------------------------------- world

    /** Tiles: 0 grass, 1 wall (blocked from every side), 2 tall grass (always an encounter), 3 door. */
    static final byte[] LOOKUP = {0, -15, 100, 0};

    static byte[][] mapTiles(int map) {
        int w = map == 1 ? 12 : 10, h = map == 1 ? 10 : 8;
        byte[][] t = new byte[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                t[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        if (map == 1) {
            t[2][10] = 3;
            for (int y = 6; y <= 8; y++) {
                t[y][9] = t[y][10] = 2;
            }
        } else {
            t[1][1] = 3;
            for (int x = 4; x <= 7; x++) {
                t[5][x] = 2;
            }
        }
        return t;
    }

    /** Trigger records [y, x, type, b3, b4, b5]: a door to the other map and, in town, the NPC. */
    static byte[][] triggers(int map) {
        if (map == 1) {
            return new byte[][] {{2, 10, 2, 2, 2, 2}, {2, 4, 3, 0, 1, 0}};
        }
        return new byte[][] {{1, 1, 2, 1, 9, 2}};
    }

    void mapState(Account a, DataOutputStream d) throws IOException {
        d.writeByte(13);
        d.writeInt(time());
        List<Object[]> units = new ArrayList<Object[]>();
        d.writeShort(a.map == 1 ? 4 : 2);
        unitFull(d, a.id, a.layer, a.x, a.y, a.role, a);
        if (a.map == 1) {
            d.writeInt(NPC);
            d.writeShort(0);
            d.writeShort(2);
            d.writeByte(4);
            d.writeByte(2);
            d.writeUTF("村长");
            unitFull(d, VENDOR, 5, 7, 3, "小贩", null);
        }
        unitFull(d, WALKER, 2, walkerX(), 5, "路人甲", null);
        byte[][] t = mapTiles(a.map);
        d.writeShort(a.map);
        d.writeByte(t[0].length);
        d.writeByte(t.length);
        for (byte[] row : t) {
            d.write(row);
        }
        d.writeUTF(a.map == 1 ? "新手村(1)" : "野外(2)");
        byte[][] tr = triggers(a.map);
        d.writeShort(tr.length);
        for (byte[] row : tr) {
            d.write(row);
        }
        d.writeByte(LOOKUP.length);
        d.write(LOOKUP);
        byte[] sheet = tileSheet();
        d.writeShort(sheet.length);
        d.write(sheet);
        d.writeShort(0);
        chatLines(a, d);
    }

    int walkerX() {
        return 5 + (walkerStep % 4 < 2 ? walkerStep % 4 : 4 - walkerStep % 4);
    }

    /** UnitFull record; for the player's own account, with its trailing extraId. */
    void unitFull(DataOutputStream d, int id, int layer, int x, int y, String name, Account own) throws IOException {
        d.writeInt(id);
        d.writeShort(layer);
        d.writeShort(layer);
        d.writeByte(x);
        d.writeByte(y);
        d.writeUTF(name);
        d.writeByte(own != null ? 15 : 4);
        d.writeShort(own != null ? 512 : 1);
        int flags = own != null ? (own.stall ? 0x80 : 0) | own.options : id == VENDOR ? 0x80 : 0;
        d.writeShort(flags);
        d.writeShort(own != null ? own.hp : 50);
        d.writeShort(80);
        d.writeShort(own != null ? own.mp : 20);
        d.writeShort(20);
        d.writeByte(own != null ? own.head : -1);
        d.writeByte(own != null ? own.foot : -1);
        d.writeInt(own != null ? own.exp : 100);
        d.writeByte(own != null ? own.level : 3);
        d.writeByte(own != null ? own.camp : 2);
        d.writeInt(own != null ? own.leaderId : -1);
        d.writeByte(0);
        d.writeUTF(own != null ? own.stallText : id == VENDOR ? "卖药水" : "");
        d.writeUTF(own != null || id == WALKER ? "新手公会" : "");
        if (own != null) {
            d.writeInt(0);
        }
    }

    /** Role data, the loadGameState layout. */
    void roleData(Account a, DataOutputStream d) throws IOException {
        d.writeInt(a.exp);
        d.writeInt(100 * a.level);
        d.writeShort(12);
        d.writeShort(9);
        d.writeShort(7);
        d.writeShort(10);
        d.writeShort(0);
        d.writeInt(a.money);
        d.writeByte(a.left);
        d.writeByte(a.right);
        for (int s : a.skills) {
            d.writeByte(s);
        }
        d.writeByte(a.bag.size());
        for (Item i : a.bag.values()) {
            item(d, i, i.price);
        }
    }

    static void item(DataOutputStream d, Item i, int price) throws IOException {
        d.writeShort(i.itemId);
        d.writeByte(i.slot);
        d.writeByte(0);
        d.writeByte(i.count);
        d.write(new byte[8]);
        d.writeInt(price);
        d.write(new byte[6]);
        d.writeByte(-1);
        d.writeShort(0);
        d.writeUTF(i.name());
        d.writeUTF(i.name() + ",价值" + price + "铜");
    }

    /** Applies the client's compressed commands: steps, turns, icons, teleports, team and duel. */
    void applyCompressed(Account a, byte[] c) {
        for (int i = 4; i < c.length; ) {
            int b = c[i] & 0xFF;
            if ((b & 0xF0) == 0xE0) {
                step(a, b & 15);
                i++;
            } else if ((b & 0xF0) == 0xF0) {
                a.camp = b & 15;
                i++;
            } else if ((b & 0xF0) == 0xC0) {
                a.icon = b & 15;
                i++;
            } else if (b == 0xD0 || b == 0xD1) {
                i++;
            } else {
                byte[] rec = new byte[8];
                System.arraycopy(c, i, rec, 0, Math.min(8, c.length - i));
                command(a, rec);
                i += 8;
            }
        }
    }

    void step(Account a, int dir) {
        a.camp = dir;
        int nx = a.x + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
        int ny = a.y + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
        byte[][] t = mapTiles(a.map);
        if (ny >= 0 && ny < t.length && nx >= 0 && nx < t[0].length && LOOKUP[t[ny][nx]] >= 0) {
            a.x = nx;
            a.y = ny;
        }
    }

    /** One long record: the type byte and bytes 5..11 of its 12-byte form. */
    void command(Account a, byte[] r) {
        int type = r[0];
        int other = (r[1] & 0xFF) << 24 | (r[2] & 0xFF) << 16 | (r[3] & 0xFF) << 8 | (r[4] & 0xFF);
        switch (type) {
            case 4:
                a.map = ((r[3] & 0xFF) << 8 | (r[4] & 0xFF)) == 2 ? 2 : 1;
                a.x = r[5];
                a.y = r[6];
                break;
            case 7:
            case 32:
                if (other == WALKER) {
                    a.leaderId = type == 7 ? WALKER : a.id;
                    a.commands.add(record(type, a.id, other, 0));
                }
                break;
            case 33:
                a.leaderId = -1;
                break;
            case 8:
                a.leaderId = -1;
                a.commands.add(record(33, other, a.id, 0));
                break;
            case 11:
                int target = (r[2] & 0xFF) << 24 | (r[3] & 0xFF) << 16 | (r[4] & 0xFF) << 8 | (r[5] & 0xFF);
                if (r[1] == 0 && target == WALKER) {
                    int battle = nextBattle++;
                    a.battle = new Battle(battle, WALKER, 15, a.hp);
                    a.commands.add(record11(a.id, battle));
                    a.chat.add(new String[] {"路人甲", "接受了你的挑战!"});
                }
                break;
            case 15:
                if (r[1] == 7) {
                    a.options = (r[4] & 0xFF) << 24 | (r[5] & 0xFF) << 16 | (r[6] & 0xFF) << 8 | (r[7] & 0xFF);
                }
                break;
            default:
                break;
        }
    }

    static byte[] record(int type, int operand, int second, int sub) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeByte(type);
            d.writeInt(operand);
            d.writeInt(second);
            d.writeByte(sub);
            d.write(new byte[2]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    static byte[] record11(int operand, int battle) {
        byte[] r = new byte[12];
        r[0] = 11;
        put(r, 1, operand);
        r[5] = 0;
        put(r, 6, battle);
        return r;
    }

    static void put(byte[] r, int at, int v) {
        r[at] = (byte) (v >> 24);
        r[at + 1] = (byte) (v >> 16);
        r[at + 2] = (byte) (v >> 8);
        r[at + 3] = (byte) v;
    }

    /** Code 12: the walker takes a step on every poll of a town player, plus waiting commands. */
    void poll(Account a, DataOutputStream d) throws IOException {
        d.writeByte(12);
        d.writeInt(time());
        d.writeShort(0);
        d.writeByte(0);
        List<byte[]> cmds = new ArrayList<byte[]>(a.commands);
        a.commands.clear();
        int dir = walkerStep % 4 < 2 ? 1 : 3;
        walkerStep++;
        byte[] walk = new byte[12];
        walk[0] = 2;
        put(walk, 1, WALKER);
        walk[5] = (byte) dir;
        cmds.add(walk);
        d.writeInt(cmds.size());
        for (byte[] c : cmds) {
            d.write(c);
        }
        chatLines(a, d);
    }

    void chatLines(Account a, DataOutputStream d) throws IOException {
        d.writeByte(a.chat.size());
        for (String[] line : a.chat) {
            d.writeUTF(line[0]);
            d.writeUTF(line[1]);
        }
        a.chat.clear();
    }

    /** Chat lines from a player: relayed to the others; the walker answers what is said to it. */
    void say(Account from, String lines) {
        for (String line : lines.split("\n")) {
            if (line.startsWith("# ") || line.startsWith("#")) {
                from.stallText = line.substring(1).trim();
            }
            for (Account other : byId.values()) {
                if (other != from && other.session != 0) {
                    other.chat.add(new String[] {from.role, line});
                }
            }
            if (line.startsWith(".路人甲.")) {
                from.chat.add(new String[] {"路人甲", "(私聊)你说: " + line.substring(5)});
            } else if (!line.startsWith("#")) {
                from.chat.add(new String[] {"路人甲", "我听到了: " + line});
            }
        }
    }

    // ---------------------------------------------------------------- NPC script and results

    /**
     * r=16: script 1 is the village head's; -100 opens the remote storage for one teleport scroll
     * (item 5001); any other id is an empty script.
     */
    static void script(Account a, int id, DataOutputStream d) throws IOException {
        d.writeByte(16);
        if (id == -100) {
            byte[] open = new byte[12];
            open[0] = 35;
            open[2] = (byte) a.storage.size();
            open[4] = 10;
            d.writeShort(4);
            d.write(check(0, -1, 5001, 3));
            d.write(msg(1));
            d.write(cond(4, 0, 0, -1));
            d.write(open);
            d.writeShort(1);
            d.writeShort(1);
            d.writeUTF("你没有传送卷。");
            return;
        }
        if (id != 1) {
            d.writeShort(0);
            d.writeShort(0);
            return;
        }
        byte[][] cmds = {
            msg(1), choice(2, 0), cond(0, 0, 2, 7), check(-100, 1, 6001, 6), msg(3), cond(4, 0, 0, -1), msg(4), msg(5)};
        d.writeShort(cmds.length);
        for (byte[] c : cmds) {
            d.write(c);
        }
        String[] texts = {"欢迎来到新手村!", "要买一瓶金创药吗?\n买(100铜)\n不买", "你的钱不够。", "这是你的金创药。", "再见,路上小心。"};
        d.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            d.writeShort(i + 1);
            d.writeUTF(texts[i]);
        }
    }

    static byte[] msg(int key) {
        byte[] r = new byte[12];
        r[0] = 12;
        r[1] = 1;
        r[3] = NPC;
        r[5] = (byte) key;
        return r;
    }

    static byte[] choice(int key, int register) {
        byte[] r = new byte[12];
        r[0] = 13;
        put(r, 1, NPC);
        r[5] = 1;
        r[7] = NPC;
        r[9] = (byte) key;
        r[11] = (byte) register;
        return r;
    }

    /** Type 22: subType, short param, op, int value, jump. */
    static byte[] cond(int sub, int param, int value, int jump) {
        byte[] r = new byte[12];
        r[0] = 22;
        r[1] = (byte) sub;
        r[3] = (byte) param;
        r[4] = 0;
        put(r, 5, value);
        r[9] = (byte) jump;
        return r;
    }

    /** Type 16: money delta, then item delta, jump on success. */
    static byte[] check(int money, int count, int itemId, int jump) {
        byte[] r = new byte[12];
        r[0] = 16;
        r[1] = 0;
        put(r, 2, money);
        r[6] = (byte) count;
        put(r, 7, itemId);
        r[11] = (byte) jump;
        return r;
    }

    /** r=20: finished commands (12-byte records) from scripts, the bag and storage. */
    void results(Account a, byte[] d, byte[] in) {
        for (int i = 0; i + 12 <= d.length; i += 12) {
            DataInputStream r = new DataInputStream(new ByteArrayInputStream(d, i, 12));
            try {
                int type = r.readByte();
                if (type == 16) {
                    int sub = r.readByte(), value = r.readInt(), flags = r.readByte(), value2 = r.readInt();
                    trade(a, value, sub);
                    trade(a, value2, flags);
                } else if (type == 15) {
                    r.readInt();
                    int sub = r.readByte(), slot = r.readShort(), value = r.readInt();
                    bagCommand(a, sub, slot, value);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A check record's pair: delta 0 moves money, otherwise it is an item count change. */
    void trade(Account a, int id, int delta) {
        if (delta == 0) {
            a.money += id;
            return;
        }
        Item have = null;
        for (Item i : a.bag.values()) {
            if (i.itemId == id) {
                have = i;
            }
        }
        if (have == null && delta > 0) {
            int slot = 0;
            while (a.bag.containsKey(slot)) {
                slot++;
            }
            a.bag.put(slot, new Item(id, slot, delta, 50));
        } else if (have != null) {
            have.count += delta;
            if (have.count <= 0) {
                a.bag.remove(have.slot);
            }
        }
    }

    void bagCommand(Account a, int sub, int slot, int value) {
        Item i = a.bag.get(slot);
        switch (sub) {
            case 4:
            case 5:
                if (i != null) {
                    i.count += value;
                    if (sub == 4 && i.itemId == 6001) {
                        a.hp = Math.min(80, a.hp + 30);
                    }
                    if (i.count <= 0) {
                        a.bag.remove(slot);
                    }
                } else if (sub == 5) {
                    for (String[] special : new ArrayList<String[]>(a.specials)) {
                        if (Integer.parseInt(special[1]) == slot) {
                            a.specials.remove(special);
                        }
                    }
                }
                break;
            case 6:
                if (i != null) {
                    equip(a, i);
                }
                break;
            case 15:
                if (i != null) {
                    int n = Math.min(value, i.count);
                    i.count -= n;
                    Item kept = a.storage.get(slot);
                    if (kept == null) {
                        a.storage.put(slot, new Item(i.itemId, slot, n, i.price));
                    } else {
                        kept.count += n;
                    }
                    if (i.count <= 0) {
                        a.bag.remove(slot);
                    }
                }
                break;
            case 14:
                Item kept = a.storage.get(slot);
                if (kept != null) {
                    int n = Math.min(value, kept.count);
                    kept.count -= n;
                    trade(a, kept.itemId, n);
                    if (kept.count <= 0) {
                        a.storage.remove(slot);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggles an item on or off its place: weapon, armour, hat, necklace or one of five skills.
     * A place held by another item stays as it is: the client takes that one off first.
     */
    static void equip(Account a, Item i) {
        int id = i.itemId, s = i.slot;
        if (id >= 10000 && id < 15000) {
            a.head = toggle(a.head, s);
        } else if (id >= 15000 && id < 17000) {
            a.left = toggle(a.left, s);
        } else if (id >= 17000 && id < 18000) {
            a.right = toggle(a.right, s);
        } else if (id >= 18000 && id < 19900) {
            a.foot = toggle(a.foot, s);
        } else if (id >= 20000 && id < 25000) {
            for (int k = 0; k < 5; k++) {
                if (a.skills[k] == s) {
                    a.skills[k] = -1;
                    return;
                }
            }
            for (int k = 0; k < 5; k++) {
                if (a.skills[k] == -1) {
                    a.skills[k] = s;
                    return;
                }
            }
        }
    }

    static int toggle(int place, int slot) {
        return place == slot ? -1 : place == -1 ? slot : place;
    }

    // ---------------------------------------------------------------- mail

    static final int PAGE = 3;

    void mail(Account a, int op, int mailId, int minId, DataOutputStream d) throws IOException {
        List<Mail> page = new ArrayList<Mail>();
        if (op == 1 || op == 2) {
            for (Mail m : new ArrayList<Mail>(a.mails)) {
                if (m.id == mailId) {
                    if (op == 2) {
                        m.protectedMail = !m.protectedMail;
                    } else if (m.protectedMail) {
                        d.writeByte(28);
                        d.writeByte(1);
                        d.writeUTF("不能删除");
                        return;
                    } else {
                        a.mails.remove(m);
                    }
                }
            }
        } else if (op == 3) {
            for (Mail m : new ArrayList<Mail>(a.mails)) {
                if (m.id >= minId && m.id <= mailId && !m.protectedMail) {
                    a.mails.remove(m);
                }
            }
        }
        if (op == 4) {
            for (Mail m : a.mails) {
                if (m.id > mailId && page.size() < PAGE) {
                    page.add(m);
                }
            }
        } else if (op == 5) {
            for (int i = a.mails.size() - 1; i >= 0; i--) {
                if (a.mails.get(i).id < mailId && page.size() < PAGE) {
                    page.add(0, a.mails.get(i));
                }
            }
        }
        if (page.isEmpty()) {
            for (Mail m : a.mails) {
                if (page.size() < PAGE) {
                    page.add(m);
                }
            }
        }
        d.writeByte(29);
        d.writeByte(page.size());
        for (Mail m : page) {
            d.writeInt(m.id);
            d.writeUTF(m.sender);
            d.writeUTF(m.time);
            d.writeUTF(m.text);
            d.writeByte(0);
            d.writeByte(m.protectedMail ? 1 : 0);
        }
    }

    void sendMail(Account a, String to, String text, DataOutputStream d) throws IOException {
        Item ticket = null;
        for (Item i : a.bag.values()) {
            if (i.itemId == 5702 && i.count > 0) {
                ticket = i;
            }
        }
        Account target = null;
        for (Account o : byId.values()) {
            if (o.role.equals(to) || o.name.equals(to)) {
                target = o;
            }
        }
        d.writeByte(28);
        if (ticket == null) {
            d.writeByte(1);
            d.writeUTF("飞行券不足,发送失败");
            return;
        }
        ticket.count--;
        if (ticket.count <= 0) {
            a.bag.remove(ticket.slot);
        }
        if (target != null) {
            target.mails.add(new Mail(nextMail++, a.role, "12-15 12:00", text, false));
        }
        d.writeByte(0);
        d.writeUTF(target == null ? "邮件已发出(查无此人,已退回)" : "邮件已发送给" + to);
    }

    // ---------------------------------------------------------------- stalls

    Map<Integer, Item> stallOf(int shopId) {
        if (shopId == VENDOR) {
            return vendorStall;
        }
        Account seller = byId.get(shopId);
        Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
        if (seller != null && seller.stall) {
            for (Item i : seller.bag.values()) {
                if (i.stock > 0) {
                    items.put(i.slot, i);
                }
            }
        }
        return items;
    }

    void stall(int shopId, DataOutputStream d) throws IOException {
        Map<Integer, Item> items = stallOf(shopId);
        d.writeByte(23);
        d.writeByte(items.size());
        for (Item i : items.values()) {
            Item shown = new Item(i.itemId, i.slot, shopId == VENDOR ? i.count : i.stock, i.price);
            item(d, shown, i.price);
            d.writeInt(i.price);
        }
    }

    /** r=22: the own shop id opens a stall with the listed items; another id buys from it. */
    void trade(Account a, int shopId, byte[] items, DataOutputStream d) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(items));
        int n = items.length > 0 ? in.readByte() : 0;
        if (shopId == a.id) {
            for (Item i : a.bag.values()) {
                i.stock = 0;
            }
            for (int k = 0; k < n; k++) {
                Item i = a.bag.get((int) in.readByte());
                int stock = in.readByte(), price = in.readInt();
                if (i != null) {
                    i.stock = Math.min(stock, i.count);
                    i.price = price;
                }
            }
            a.stall = n > 0;
            d.writeByte(28);
            d.writeByte(1);
            d.writeUTF(a.stall ? "摊位已开张" : "没有要卖的物品");
            return;
        }
        Map<Integer, Item> stall = stallOf(shopId);
        int cost = 0;
        int[][] wants = new int[n][];
        for (int k = 0; k < n; k++) {
            int key = in.readByte(), count = in.readByte();
            in.readInt();
            Item i = stall.get(key);
            int have = i == null ? 0 : shopId == VENDOR ? i.count : i.stock;
            count = Math.min(count, have);
            wants[k] = new int[] {key, count};
            cost += i == null ? 0 : count * i.price;
        }
        if (cost > a.money) {
            d.writeByte(28);
            d.writeByte(1);
            d.writeUTF("金钱不足");
            return;
        }
        a.money -= cost;
        for (int[] w : wants) {
            Item i = stall.get(w[0]);
            if (i == null || w[1] == 0) {
                continue;
            }
            trade(a, i.itemId, w[1]);
            if (shopId == VENDOR) {
                i.count -= w[1];
                if (i.count <= 0) {
                    vendorStall.remove(w[0]);
                }
            }
        }
        d.writeByte(27);
        roleData(a, d);
    }

    // ---------------------------------------------------------------- battle

    static final int PLAYER_SLOT = 15, ENEMY_SLOT = 4, PLAN_MS = 10000;

    /** r=37: a new random encounter (battleID -1), or the duel the player challenged. */
    void battleStart(Account a, int battleId, DataOutputStream d) throws IOException {
        if (a.battle == null || (battleId == -1 && a.battle.round > 0) || (battleId != -1 && a.battle.id != battleId)) {
            a.battle = new Battle(battleId == -1 ? nextBattle++ : battleId, battleId == -1 ? MONSTER : WALKER, 30, a.hp);
        }
        Battle bt = a.battle;
        d.writeByte(37);
        d.writeInt(time());
        d.writeByte(bt.round);
        d.writeShort(0);
        d.writeInt(PLAN_MS);
        d.writeInt(bt.id);
        d.writeByte(-1);
        battleUnits(a, d);
        byte[][] t = new byte[8][8];
        d.writeShort(100 + a.map);
        d.writeByte(8);
        d.writeByte(8);
        for (byte[] row : t) {
            d.write(row);
        }
        d.writeUTF("战场");
        byte[] sheet = tileSheet();
        d.writeShort(sheet.length);
        d.write(sheet);
        d.writeShort(0);
        if (bt.enemy == MONSTER) {
            byte[] m = monsterSheet();
            d.writeByte(1);
            d.writeShort(1);
            d.writeShort(m.length);
            d.write(m);
        } else {
            d.writeByte(0);
        }
        d.writeByte(0);
        a.chat.add(new String[] {"系统", bt.enemy == MONSTER ? "野狼出现了!" : "决斗开始!"});
        chatLines(a, d);
    }

    void battleUnits(Account a, DataOutputStream d) throws IOException {
        Battle bt = a.battle;
        d.writeByte(2);
        unitShort(d, a.id, a.layer, a.role, PLAYER_SLOT, bt.hp, 80);
        unitShort(d, bt.enemy, bt.enemy == MONSTER ? 1 : 2, bt.enemy == MONSTER ? "野狼" : "路人甲", ENEMY_SLOT, bt.enemyHp, bt.enemyHp);
    }

    static void unitShort(DataOutputStream d, int id, int layer, String name, int slot, int hp, int max) throws IOException {
        d.writeInt(id);
        d.writeShort(layer);
        d.writeShort(layer);
        d.writeUTF(name);
        d.writeByte(slot);
        d.writeShort(512);
        d.writeShort(0);
        d.writeShort(hp);
        d.writeShort(max);
        d.writeShort(20);
        d.writeShort(20);
        d.writeByte(-1);
        d.writeByte(-1);
    }

    /**
     * r=31: the first request of a round is told to wait (code 34) while the enemy "plans", and
     * the client sends again; the next one plays the player's actions (type-25 records, kept from
     * the first request), then the enemy's attack.
     */
    void battleRound(Account a, byte[] sent, DataOutputStream d) throws IOException {
        Battle bt = a.battle;
        if (bt == null) {
            d.writeByte(35);
            return;
        }
        if (bt.planned == null) {
            bt.planned = sent;
            d.writeByte(34);
            d.writeInt(time());
            d.writeByte(bt.round);
            d.writeShort(0);
            d.writeByte(0);
            chatLines(a, d);
            return;
        }
        byte[] planned = bt.planned.length > 0 ? bt.planned : sent;
        bt.planned = null;
        bt.round++;
        bt.defending = false;
        List<byte[]> out = new ArrayList<byte[]>();
        int result = -1;
        for (int i = 0; i + 12 <= planned.length && result == -1; i += 12) {
            if (planned[i] != 25) {
                continue;
            }
            int sub = planned[i + 1], target = planned[i + 2];
            int param = (planned[i + 7] & 0xFF) << 8 | (planned[i + 8] & 0xFF);
            if (sub == 1 || sub == 2) {
                int damage = (sub == 2 ? 12 : 6) + random.nextInt(5);
                out.add(anim(sub, ENEMY_SLOT, a.id, param));
                out.add(change(bt.enemy, -damage));
                bt.enemyHp -= damage;
                if (bt.enemyHp <= 0) {
                    result = 0;
                }
            } else if (sub == 3) {
                bt.defending = true;
                out.add(anim(3, target, a.id, 0));
            } else if (sub == 6) {
                boolean away = random.nextInt(2) == 0;
                out.add(anim(6, target, a.id, away ? 1 : 0));
                if (away) {
                    result = 3;
                }
            } else if (sub == 7) {
                out.add(anim(7, target, a.id, param));
                out.add(change(a.id, 30));
                bt.hp = Math.min(80, bt.hp + 30);
                trade(a, param, -1);
            }
        }
        if (result == -1) {
            int damage = (bt.defending ? 2 : 8) + random.nextInt(4);
            out.add(anim(1, PLAYER_SLOT, bt.enemy, 0));
            out.add(change(a.id, -damage));
            bt.hp -= damage;
            if (bt.hp <= 0) {
                result = 1;
            }
        }
        d.writeByte(33);
        d.writeInt(time());
        d.writeByte(bt.round);
        d.writeShort(0);
        d.writeInt(PLAN_MS);
        d.writeShort(out.size());
        for (byte[] r : out) {
            d.write(r);
        }
        d.writeByte(result);
        if (result == -1) {
            d.writeByte(0);
        } else {
            a.battle = null;
            a.hp = Math.max(1, bt.hp);
            int exp = result == 0 ? 60 : 0;
            int money = result == 0 ? 25 : 0;
            a.exp += exp;
            a.money += money;
            boolean up = a.exp >= 100 * a.level;
            if (up) {
                a.level++;
            }
            d.writeByte(1);
            d.writeInt(money);
            d.writeInt(result == 0 ? 1 : 0);
            d.writeInt(exp);
            d.writeByte(a.level);
            if (result == 0) {
                trade(a, 9001, 1);
                d.writeByte(1);
                d.writeUTF("狼皮");
                d.writeByte(1);
            } else {
                d.writeByte(0);
            }
            a.exp -= exp;
            roleData(a, d);
            a.exp += exp;
        }
        chatLines(a, d);
    }

    /** Type-25 battle record: subType, target slot, acting unit, param. */
    static byte[] anim(int sub, int slot, int unit, int param) {
        byte[] r = new byte[12];
        r[0] = 25;
        r[1] = (byte) sub;
        r[2] = (byte) slot;
        put(r, 3, unit);
        r[7] = (byte) (param >> 8);
        r[8] = (byte) param;
        return r;
    }

    /** Type-26 record: hp change of a unit, shown as a floating number. */
    static byte[] change(int unit, int delta) {
        byte[] r = new byte[12];
        r[0] = 26;
        put(r, 1, unit);
        r[5] = 0;
        put(r, 6, delta);
        return r;
    }

    // ---------------------------------------------------------------- images

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Four 16x16 placeholder tiles: grass, wall, tall grass, door. */
    static byte[] tileSheet() throws IOException {
        BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] c = {new Color(0x66AA44), new Color(0x777777), new Color(0x336622), new Color(0x885522)};
        for (int i = 0; i < 4; i++) {
            g.setColor(c[i]);
            g.fillRect(16 * i, 0, 16, 16);
        }
        g.dispose();
        return png(img);
    }

    /** Three 16x16 placeholder frames of the monster, side by side, transparent round them. */
    static byte[] monsterSheet() throws IOException {
        BufferedImage img = new BufferedImage(48, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x8B5A2B));
        for (int i = 0; i < 3; i++) {
            g.fillOval(16 * i + 2 + i, 4, 12, 10);
        }
        g.dispose();
        return png(img);
    }
}
