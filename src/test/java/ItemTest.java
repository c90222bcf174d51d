import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import standin.GameServer;

/** NPC script, bag, special items, remote storage, stall selling and buying. */
public class ItemTest extends InGame {
    int count(String requestPart) {
        int n = 0;
        synchronized (server.requests) {
            for (String r : server.requests) {
                n += r != null && r.contains(requestPart) ? 1 : 0;
            }
        }
        return n;
    }

    int potions() {
        // Returns the count of the first bag item named 金创药, or 0 when none is left.
        for (GameServer.Item i : server.account("hero").bag.values()) {
            if (i.name().equals("金创药")) {
                return i.count;
            }
        }
        return 0;
    }

    /** Menu, 个人信息菜单, then the row. */
    void personalMenu(String row) throws Exception {
        // Key -6 opens the menu. The two choose calls pick 个人信息菜单 and then the named row.
        emu.key(-6);
        emu.choose("个人信息菜单");
        emu.choose(row);
    }

    /** 远程仓库 and 开启: the storage script spends a teleport scroll and opens the storage menu. */
    void openStorage() throws Exception {
        personalMenu("远程仓库");
        emu.choose("开启");
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 29, 15000);
    }

    /** *5, the vendor (小贩), 查看摊位: its stall list. */
    void viewVendorStall() throws Exception {
        target("小贩");
        emu.choose("查看摊位");
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 14, 15000);
    }

    /** Steps through the script's boxes with 5 until the menu mode leaves 8. */
    void talk() throws Exception {
        // The first 5 starts the script (menuMode 8). Each later 5 waits for the next box or for
        // menuMode 0, for at most twelve boxes.
        emu.key('5');
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 8, 10000);
        for (int i = 0; i < 12 && (Integer) emu.get("menuMode") == 8; i++) {
            emu.waitFor(() -> emu.menu() != null || (Integer) emu.get("menuMode") == 0, 10000);
            emu.key('5');
        }
    }

    @Test
    public void talkToTheVillageHeadBuysAPotionAndReplaysFromTheCache() throws Exception {
        enter();
        // One step right and two down reach the village head for the talk.
        walk('6', 1);
        walk('2', 2);
        talk();
        emu.waitFor(() -> server.account("hero").money == 400 && potions() == 4, 15000);
        emu.waitFor(() -> (Integer) emu.unit("money") == 400, 15000);
        assertEquals(1, count("r=16"));
        // A second talk adds a potion without another r=16, so the script came from the copy saved
        // in RMS.
        talk();
        emu.waitFor(() -> potions() == 5, 15000);
        assertEquals("the second talk replays the script from RMS", 1, count("r=16"));
    }

    @Test
    public void bagUsesEquipsDropsAndRefuses() throws Exception {
        GameServer withTwoWeapons = new GameServer(0);
        withTwoWeapons.account("hero").bag.put(6, new GameServer.Item(10002, 6, 1, 1500));
        enter(withTwoWeapons);
        emu.key('3');
        // The extra item makes 7 of 30 bag places used.
        assertTrue(emu.menuText().contains("背包容量: 7 / 30"));
        emu.choose("铁剑");
        emu.choose("装备");
        emu.waitFor(() -> server.account("hero").head == 1, 15000);
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 0, 5000);
        emu.key('3');
        assertTrue(emu.menuText().contains("[装]铁剑"));
        emu.choose("物品10002");
        emu.choose("装备");
        emu.waitFor(() -> server.account("hero").head == 6, 15000);
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 0, 5000);
        emu.key('3');
        assertTrue("the second weapon takes the first one's place", emu.menuText().contains("[装]物品10002"));
        emu.choose("金创药");
        emu.choose("使用");
        emu.waitFor(() -> potions() == 2, 15000);
        emu.key('3');
        emu.choose("木材");
        emu.choose("丢掉1个");
        emu.key('3');
        emu.choose("木材");
        emu.choose("使用");
        // 木材 cannot be used. 丢全部 then removes its bag key 4 entirely.
        emu.waitLog("不能使用", 5000);
        emu.key('3');
        emu.choose("木材");
        emu.choose("丢全部");
        emu.waitFor(() -> !server.account("hero").bag.containsKey(4), 15000);
    }

    @Test
    public void specialItemsAndRemoteStorage() throws Exception {
        enter();
        personalMenu("特殊物品");
        emu.waitFor(() -> emu.menuText().contains("新手徽章"), 15000);
        emu.choose("新手徽章");
        emu.choose("丢弃");
        // Discarding the only special item empties specials, and the list then shows 无特殊物品.
        emu.waitFor(() -> server.account("hero").specials.isEmpty(), 15000);
        personalMenu("特殊物品");
        emu.waitFor(() -> emu.menuText().contains("无特殊物品"), 15000);
        emu.key('5');

        // Each openStorage spends a 传送卷, and none is left after the three openings here.
        openStorage();
        emu.choose("提取物品");
        // Extracting with nothing stored shows 你没有寄存物品.
        emu.waitFor(() -> emu.menuText().contains("你没有寄存物品"), 15000);
        emu.key('5');
        openStorage();
        emu.choose("寄存物品");
        emu.choose("铁剑");
        // Depositing 铁剑 moves it from bag key 1 into storage, and the game returns to the map with
        // menuMode 0 before storage is opened again.
        emu.waitFor(() -> server.account("hero").storage.size() == 1, 15000);
        assertFalse(server.account("hero").bag.containsKey(1));
        emu.waitFor(() -> emu.state() == 15 && (Integer) emu.get("menuMode") == 0, 15000);
        openStorage();
        emu.choose("提取物品");
        // The extract list (menuMode 32) offers the deposited 铁剑, which goes back to the bag.
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 32, 15000);
        emu.choose("铁剑");
        emu.waitFor(() -> server.account("hero").storage.isEmpty(), 15000);
        assertEquals(0, server.account("hero").bag.values().stream().filter(i -> i.name().equals("传送卷")).count());
    }

    @Test
    public void stallRefusesBadInputOpensAndCloses() throws Exception {
        enter();
        // *3 opens the stall goods list (menuMode 12). Choosing 木材 opens the price and quantity
        // Form.
        emu.chord('*', '3');
        assertEquals(12, emu.get("menuMode"));
        emu.choose("木材");
        emu.waitFor(() -> emu.current() instanceof Form, 5000);
        // 99 is refused through a MIDP Alert, not the canvas alert, so it is dismissed with
        // Alert.DISMISS_COMMAND before the Form returns.
        emu.form("20", "99");
        emu.command("okCommand");
        emu.waitFor(() -> emu.current() instanceof Alert, 5000);
        assertEquals("输入错误", ((Alert) emu.current()).getString());
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, (Alert) emu.current());
        emu.waitFor(() -> emu.current() instanceof Form, 10000);
        // A valid price and quantity, plus the stall's name as the third field, list [卖]木材 for 确认.
        emu.form("20", "3", "卖木材");
        emu.command("okCommand");
        emu.waitFor(() -> emu.menuText().contains("[卖]木材"), 5000);
        emu.choose("确认");
        emu.waitFor(() -> server.account("hero").stall, 15000);
        // The stall goes out with the account's id as shopID.
        Emu.waitRequest(server, "shopID=" + server.account("hero").id, 1000);
        emu.key(-6);
        assertEquals("the stall menu", 13, emu.get("menuMode"));
        emu.choose("关闭摊位");
        emu.waitFor(() -> !server.account("hero").stall, 15000);
    }

    @Test
    public void buyFromTheVendorsStall() throws Exception {
        enter();
        viewVendorStall();
        emu.choose("铁剑");
        // Buying 铁剑 is refused locally with 金钱不足, and no r=22 request is sent.
        emu.choose("1");
        emu.waitLog("金钱不足", 5000);
        assertEquals("no buy request", 0, count("r=22"));
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 0, 5000);
        viewVendorStall();
        emu.choose("金创药");
        emu.choose("1");
        emu.waitFor(() -> potions() == 4 && server.account("hero").money == 420, 15000);
        viewVendorStall();
        emu.choose("金创药");
        // Choosing 金创药 again shows 请稍候.
        emu.waitLog("请稍候", 5000);
    }
}
