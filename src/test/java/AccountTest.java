import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import standin.GameServer;

/** Log in, create account, server choice, entering the game, log out, activation and recharge. */
public class AccountTest {
    GameServer server;

    @After
    public void stop() {
        server.stop();
    }

    Emu mainMenu() throws Exception {
        server = new GameServer(0);
        Emu emu = Emu.start(server);
        // Key 1 on the first screen leads to state 5, where the row helpers start.
        emu.key('1');
        emu.waitState(5, 5000);
        return emu;
    }

    /**
     * Picks row n counted from the top: n presses of 8 move the cursor down and 5 selects, so row
     * 0 is a single 5. This assumes the cursor starts on the top row.
     */
    static void row(Emu emu, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            emu.key('8');
        }
        emu.key('5');
    }

    /**
     * Row 0 opens the log-in Form (state 6). Emu.form fills its first two TextFields in order,
     * name then password.
     */
    static void login(Emu emu, String name, String pw) throws Exception {
        row(emu, 0);
        emu.waitState(6, 5000);
        emu.form(name, pw);
        emu.command("okCommand");
    }

    @Test
    public void logInChecksAndRemembersTheForm() throws Exception {
        Emu emu = mainMenu();
        // Each refused log-in returns to state 5 with an alert: first an empty name, then a wrong
        // password for an existing account, then an unknown name.
        login(emu, "", "11111111");
        emu.waitState(5, 5000);
        assertEquals("帐号不能为空", closeAlert(emu, 5000));
        login(emu, "hero", "99999999");
        emu.waitState(5, 10000);
        assertEquals("密码错误", closeAlert(emu, 5000));
        login(emu, "nobody", "99999999");
        emu.waitState(5, 10000);
        assertEquals("帐号不存在", closeAlert(emu, 5000));
        // The right password leads to state 8, where the Form's ChoiceGroup at index 1 lists the
        // servers.
        login(emu, "hero", "11111111");
        emu.waitState(8, 10000);
        Form servers = emu.shownForm();
        assertEquals("1号服务器 负载:0%", ((ChoiceGroup) servers.get(1)).getString(0));
        // record 1 of store "z": hasAccount, then the name
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("z", false).getRecord(1)));
        // The flag is read and dropped only to move the stream past it, so readUTF lands on the
        // saved name.
        saved.readBoolean();
        assertEquals("hero", saved.readUTF());
        // Cancelling the server list returns to state 5. Reopening the log-in Form must show the
        // name that was filled in from the saved record.
        emu.command("cancelCommand");
        emu.waitState(5, 5000);
        row(emu, 0);
        emu.waitState(6, 5000);
        assertEquals("hero", ((TextField) (emu.shownForm()).get(0)).getString());
    }

    /** The 使用代理 (proxy) box of the log-in form. */
    static ChoiceGroup proxyBox(Form form) {
        // Searches by type and label rather than by position, so the box is found wherever the
        // Form places it.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup && "使用代理".equals(form.get(i).getLabel())) {
                return (ChoiceGroup) form.get(i);
            }
        }
        // A missing box fails the test with a readable message instead of a ClassCastException.
        throw new AssertionError("no 使用代理 box");
    }

    @Test
    public void logInThroughTheProxyGatewayKeepsTheBoxTicked() throws Exception {
        Emu emu = mainMenu();
        row(emu, 0);
        emu.waitState(6, 5000);
        // Fills name and password first (form returns the Form), then ticks the box's first choice
        // before submitting.
        proxyBox(emu.form("hero", "11111111")).setSelectedIndex(0, true);
        emu.command("okCommand");
        emu.waitState(8, 10000);
        String direct = "http://127.0.0.1:" + server.port() + "/servlet/h?";
        List<String> through = new ArrayList<String>();
        // Iterates over a copy, so forwarding that goes on meanwhile does not disturb the loop.
        for (String url : new ArrayList<String>(Emu.gateway.forwarded)) {
            if (url.startsWith(direct)) {
                through.add(url.substring(direct.length()));
            }
        }
        // Without this check, two empty lists would also pass the equality below.
        assertFalse(through.isEmpty());
        assertEquals("every request reached the server through the gateway", server.requests, through);
        emu.command("cancelCommand");
        emu.waitState(5, 5000);
        row(emu, 0);
        emu.waitState(6, 5000);
        // The tick is remembered when the log-in Form is shown again.
        assertTrue(proxyBox(emu.shownForm()).isSelected(0));
    }

    /** Main menu row 1, the create-account form filled in: name, role, password, phone twice. */
    static void createAccount(Emu emu, String... fields) throws Exception {
        // Row 1 opens the create-account Form in state 7. The five values fill its TextFields in
        // the order listed above.
        row(emu, 1);
        emu.waitState(7, 5000);
        emu.form(fields);
        emu.command("okCommand");
    }

    @Test
    public void createAccountThenEnterTheGameAndLogOut() throws Exception {
        Emu emu = mainMenu();
        // A four-character password is refused with 密码长度有误, before the phone numbers are compared.
        createAccount(emu, "short", "角色", "1234", "13900000", "13900000");
        emu.waitState(5, 5000);
        assertEquals("密码长度有误", closeAlert(emu, 5000));
        // Phone numbers that differ are refused with 手机号为空或不一致.
        createAccount(emu, "rider", "骑士", "12345678", "13900000", "13900001");
        emu.waitState(5, 5000);
        assertEquals("手机号为空或不一致", closeAlert(emu, 5000));
        createAccount(emu, "rider", "骑士", "12345678", "13900000", "13900000");
        // Valid input leads to state 9. The keys 6, 8, 6 and 5 must raise a confirmation
        // (confirmShown), which the next 5 accepts, and the flow then reaches the server list in
        // state 8.
        emu.waitState(9, 5000);
        emu.key('6');
        emu.key('8');
        emu.key('6');
        emu.key('5');
        assertEquals(Boolean.TRUE, emu.get("confirmShown"));
        emu.key('5');
        emu.waitState(8, 10000);
        GameServer.Account rider = server.account("rider");
        assertNotNull(rider);
        assertEquals(3, rider.layer);

        // OK on the server list leads to state 13. A TextMenu must appear there before 5 takes the
        // game to the map, state 15.
        emu.command("okCommand");
        emu.waitState(13, 5000);
        // The same polling as Emu.waitMenu, but a timeout fails through assertTrue.
        long end = System.currentTimeMillis() + 10000;
        while (emu.menu() == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        emu.key('5');
        emu.waitState(15, 15000);

        // Key -6, then eight presses of 8 and 5, picks the ninth row. This leads to state 12,
        // sends an r=18 request, and ends in state 2.
        emu.key(-6);
        for (int i = 0; i < 8; i++) {
            emu.key('8');
        }
        emu.key('5');
        emu.waitState(12, 10000);
        Emu.waitRequest(server, "r=18", 10000);
        emu.waitState(2, 10000);
    }

    /** Waits for the alert and returns its text, closing it. */
    static String closeAlert(Emu emu, long ms) throws Exception {
        // Polls every 100 ms until the canvas has an alert. Past the deadline the test fails with
        // "no alert".
        long end = System.currentTimeMillis() + ms;
        String text;
        while ((text = emu.alert()) == null) {
            assertTrue("no alert", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // 5 dismisses the alert, so the next step starts with the canvas free.
        emu.key('5');
        return text;
    }

    static void confirmWhenShown(Emu emu, int state) throws Exception {
        // Waits for the state first, then up to 10 s more for its TextMenu, because the menu can
        // appear after the state changes.
        emu.waitState(state, 10000);
        long end = System.currentTimeMillis() + 10000;
        while (emu.menu() == null) {
            assertTrue("no menu in state " + state, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        emu.key('5');
    }

    @Test
    public void activationIsRefusedUnpaidAndDoneWhenPaid() throws Exception {
        Emu emu = mainMenu();
        // newbie is not activated, so log-in takes it to the activation confirmation in state 29.
        login(emu, "newbie", "22222222");
        confirmWhenShown(emu, 29);
        // While the portal is unpaid, the flow passes through state 30 and then falls back to
        // state 5 with 未付费,支付失败, and the account stays unactivated.
        emu.waitState(30, 5000);
        emu.waitState(5, 20000);
        assertEquals("未付费,支付失败", closeAlert(emu, 5000));
        assertFalse(server.account("newbie").activated);

        // With the portal paid, the same steps go through state 28. State 10 shows 激活成功, and the
        // flow then reaches the server list in state 8.
        server.portal().setPaid(true);
        login(emu, "newbie", "22222222");
        confirmWhenShown(emu, 29);
        emu.waitState(28, 20000);
        emu.waitState(10, 10000);
        assertEquals("激活成功", closeAlert(emu, 5000));
        emu.waitState(8, 10000);
        assertTrue(server.account("newbie").activated);
    }

    @Test
    public void rechargeIsRefusedUnpaidAndCountedWhenPaid() throws Exception {
        Emu emu = mainMenu();
        // Row 3 opens the recharge Form (state 32). Its only TextField takes the account name.
        row(emu, 3);
        emu.waitState(32, 5000);
        emu.form("ghost");
        emu.command("okCommand");
        emu.waitState(5, 20000);
        // An unknown name is refused with 此用户不存在 before any confirmation.
        assertEquals("此用户不存在", closeAlert(emu, 10000));

        row(emu, 3);
        emu.waitState(32, 5000);
        emu.form("hero");
        emu.command("okCommand");
        // A known name needs two confirmations, in states 33 and 29. While unpaid, the flow
        // returns to state 5 with the payment refusal.
        confirmWhenShown(emu, 33);
        confirmWhenShown(emu, 29);
        emu.waitState(5, 30000);
        assertEquals("未付费,支付失败", closeAlert(emu, 5000));

        server.portal().setPaid(true);
        row(emu, 3);
        emu.waitState(32, 5000);
        // No form call this time: the field must still hold hero from the previous attempt, since
        // the assertions below are about hero.
        emu.command("okCommand");
        confirmWhenShown(emu, 33);
        confirmWhenShown(emu, 29);
        emu.waitState(28, 30000);
        emu.waitState(5, 10000);
        assertEquals("充值成功,剩余点券:2", closeAlert(emu, 5000));
        assertEquals(2, server.account("hero").points);
        Emu.waitRequest(server, "username=PLACEHOLDER_USER", 1000);
    }
}
