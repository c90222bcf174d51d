import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** Chat, mail, player info, nearby players, team and guild notice. */
public class ChatTest extends InGame {
    /**
     * n presses of 8 and then 5: picks row n, counted from where the cursor is.
     */
    void rows(int down) throws Exception {
        for (int i = 0; i < down; i++) {
            emu.key('8');
        }
        emu.key('5');
    }

    @Test
    public void chatRoomAndPrivateChat() throws Exception {
        enter();
        // The ## chord opens the 聊天室 Form. A message sent from it goes out with msg= and comes
        // back into the log as 我听到了.
        emu.chord('#', '#');
        Form room = emu.shownForm();
        assertEquals("聊天室", room.getTitle());
        emu.form("大家好");
        emu.command("okCommand");
        Emu.waitRequest(server, "msg=", 15000);
        emu.waitLog("我听到了: 大家好", 20000);
        emu.command("backCommand");
        emu.waitFor(() -> emu.current() == emu.canvas, 5000);

        target("路人甲");
        // Row 6 of the target menu opens a Form whose first field is already filled with .路人甲. for
        // a private chat.
        rows(6);
        emu.waitFor(() -> emu.current() instanceof Form, 5000);
        assertEquals(".路人甲.", ((TextField) (emu.shownForm()).get(0)).getString());
    }

    void openMail() throws Exception {
        // Key -6, then row 1, opens the mail list. The wait ends once menuMode is 35 and the list
        // shows mail from 路人甲.
        emu.key(-6);
        rows(1);
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 35 && emu.menuText().contains("路人甲"), 15000);
    }

    void sendMail(String to, String text) throws Exception {
        emu.key(-6);
        // Row 2 of the same menu opens the send Form. Its fields are recipient then text, and
        // cmdSend submits it.
        rows(2);
        emu.waitFor(() -> emu.current() instanceof Form, 5000);
        emu.form(to, text);
        emu.command("cmdSend");
    }

    @Test
    public void mailPagesProtectsDeletesAndSends() throws Exception {
        enter();
        openMail();
        assertTrue(emu.menuText().contains("欢迎加入"));
        // Row 5 turns to the page with 公会活动, and row 1 there turns back to the first page.
        rows(5);
        emu.waitFor(() -> emu.menuText().contains("公会活动") && !emu.menuText().contains("欢迎加入"), 15000);
        rows(1);
        emu.waitFor(() -> emu.menuText().contains("欢迎加入"), 15000);
        // the second mail is protected: 删除 is refused
        rows(3);
        assertEquals(36, emu.get("menuMode"));
        rows(3);
        emu.waitLog("不能删除", 5000);
        assertEquals("the refusal keeps the action menu open", 36, emu.get("menuMode"));
        assertFalse("no delete request", server.requests.toString().contains("op=1&"));
        // Three presses of 2 return to the top row, and 5 there closes the menu.
        for (int i = 0; i < 3; i++) {
            emu.key('2');
        }
        emu.key('5');
        assertNull(emu.menu());
        // 删除 the first mail, then 保护/解除保护 on the second
        openMail();
        // Rows 2 then 3 delete the first mail. Rows 2 then 2 twice toggle 保护 on the mail that is
        // now first, ending with no [保护] mark.
        rows(2);
        rows(3);
        emu.waitFor(() -> emu.menuText().contains("[保护]") && !emu.menuText().contains("欢迎加入"), 15000);
        rows(2);
        rows(2);
        emu.waitFor(() -> emu.menuText().contains("路人甲") && !emu.menuText().contains("[保护]"), 15000);

        // 回复 fills in the sender; each mail spends a ticket (item 5702, two held)
        rows(2);
        rows(1);
        emu.waitFor(() -> emu.current() instanceof Form, 5000);
        assertEquals("路人甲", ((TextField) (emu.shownForm()).get(0)).getString());
        // null keeps the recipient that 回复 filled in, and sets only the text.
        emu.form(null, "好的");
        emu.command("cmdSend");
        emu.waitLog("邮件已发", 15000);
        sendMail("骑士", "你好");
        // Splitting on the marker gives one piece more than its occurrences, so a length of 3
        // means two r=28 requests: the reply and the first sendMail.
        emu.waitFor(() -> server.requests.toString().split("r=28").length == 3, 15000);
        // Likewise, two 邮件已发 notices in the log.
        emu.waitFor(() -> emu.get("messages").toString().split("邮件已发").length == 3, 15000);
        sendMail("骑士", "再见");
        // Both tickets are spent, so the third mail is refused locally. The pause gives any stray
        // request time to arrive before the count is checked.
        emu.waitLog("飞行券不足,发送失败", 5000);
        Thread.sleep(2000);
        assertEquals("no third mail request", 3, server.requests.toString().split("r=28").length);
    }

    @Test
    public void playerInfoNearbyPlayersAndTeam() throws Exception {
        enter();
        // Key 1 shows the own player's info, and -7 closes it.
        emu.key('1');
        String info = emu.menuText();
        assertTrue(info, info.contains("勇士") && info.contains("公会:新手公会") && info.contains("力量:12"));
        emu.key(-7);

        target("路人甲");
        rows(1);
        // Row 1 of the target menu shows the other player's info, with some fields as ???.
        assertTrue(emu.menuText().contains("???"));
        emu.key(-7);

        // The *9 chord, outside a team, only logs 你不在队伍中.
        emu.chord('*', '9');
        emu.waitLog("你不在队伍中", 5000);
        target("路人甲");
        rows(2);
        Hashtable units = (Hashtable) emu.unit("unitsById");
        Object walker = units.get(1001);
        emu.waitFor(() -> emu.self("leader") == walker, 20000);
        assertEquals(1001, server.account("hero").leaderId);
        target("路人甲");
        rows(2);
        // Once in a team, row 2 is refused, row 3 (invite) needs the leader, and *4 (PK) needs the
        // leader too.
        emu.waitLog("你已在队伍中", 5000);
        target("路人甲");
        rows(3);
        emu.waitLog("不是队长不能邀请", 5000);
        emu.chord('*', '4');
        emu.waitLog("只有队长才能PK", 5000);
        emu.chord('*', '9');
        emu.waitFor(() -> emu.self("leader") == null, 20000);
        assertEquals(-1, server.account("hero").leaderId);
    }

    @Test
    public void guildNotice() throws Exception {
        enter();
        emu.key(-6);
        // Row 4 of the -6 menu opens menuMode 18. Its row 2 loads the guild notice into menuMode
        // 34.
        rows(4);
        assertEquals(18, emu.get("menuMode"));
        rows(2);
        emu.waitFor(() -> (Integer) emu.get("menuMode") == 34, 15000);
        assertTrue(emu.menuText().contains("公会集合"));
    }
}
