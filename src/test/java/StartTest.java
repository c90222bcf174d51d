/*
 * Walks one client run from the title screen to exit, waiting on the numbered states the client
 * reports: 3 on the title, 5 on the main menu, 4 on help, 32 after 充值 and 2 after exit. Along the
 * way it checks the blinking text, the menu, the help text, the alert and the MIDlet teardown.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Title screen, main menu, help, exit and the error alert, driven by key codes. */
public class StartTest {

    @Test
    public void titleMenuHelpAlertAndExit() throws Exception {
        // a closed local port: nothing here may reach the code's own server address
        Emu emu = Emu.start("127.0.0.1:9");
        emu.waitState(3, 5000);
        boolean on = false, off = false;
        // Thirty reads taken 50 ms apart cover about 1.5 s, and the assertion needs at least one
        // true and one false sample of blinkOn in that window.
        for (int i = 0; i < 30; i++) {
            boolean b = (Boolean) emu.get("blinkOn");
            on |= b;
            off |= !b;
            Thread.sleep(50);
        }
        assertTrue("edition text blinks", on && off);
        emu.key('1');
        emu.waitState(5, 5000);
        Object menu = emu.menu();
        assertEquals(5, emu.field(menu, "itemCount"));
        assertEquals("1.0.0", MIDletBridge.getAppProperty("MIDlet-Version"));

        // row 2: help form, Back returns
        emu.choose("帮助");
        emu.waitState(4, 5000);
        Form help = emu.shownForm();
        assertEquals("帮助", help.getTitle());
        String text = ((StringItem) help.get(0)).getText();
        assertTrue(text, text.contains("2/4/6/8") && text.contains("\n\n关于 \n"));
        emu.command("backCommand");
        emu.waitState(5, 5000);

        // row 3 (充值) with an empty name: the error alert, its details and 确认
        emu.moveTo("充值");
        emu.key(-6);
        emu.waitState(32, 5000);
        emu.command("okCommand");
        emu.waitState(5, 5000);
        Object alert = emu.get("alertScreen");
        assertNotNull(alert);
        // The alert is still open after '*' and then holds two items; '5' closes it and leaves the
        // menu state 5.
        emu.key('*');
        assertEquals(2, emu.field(alert, "itemCount"));
        emu.key('5');
        assertNull(emu.get("alertScreen"));
        assertEquals(5, emu.state());

        // row 4: exit ends the run loop and destroys the MIDlet
        emu.choose("退出");
        emu.waitState(2, 5000);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until the current MIDlet's class is no longer
        // MainMidlet.
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet")) {
            assertTrue("MIDlet not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
