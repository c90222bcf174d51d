/*
 * Runs three in-game scenarios, each of which starts with enter(): the loaded map and its units,
 * walking against a wall and through a door to map 2, and the menu, settings, emote, refresh and
 * polling keys. Each one reads client fields through emu and, where a change must reach the
 * server, polls server.account or server.requests.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The world map: loading, walking, menus, settings, name display, emote, refresh and polling. */
public class WorldTest extends InGame {
    /** Presses a direction key and waits until the own unit is idle again. */
    int x() throws Exception {
        // The cast means gridX comes back as a Byte; unboxing widens it to an int, so
        // assertEquals(3, x()) compares two ints.
        return (Byte) emu.self("gridX");
    }

    int y() throws Exception {
        return (Byte) emu.self("gridY");
    }

    @Test
    public void mapLoadsWithUnitsTransparentSpritesAndTheMailNotice() throws Exception {
        enter();
        assertEquals((short) 1, emu.get("mapId"));
        assertNotNull(emu.get("mapData"));
        Hashtable units = (Hashtable) emu.unit("unitsById");
        assertTrue(units.containsKey(1001) && units.containsKey(1002) && units.containsKey(5));
        Image sprite = ((Image[]) emu.get("iconImages"))[0];
        int[] px = new int[1];
        sprite.getRGB(px, 0, 1, 0, 0, 1, 1);
        // Reads the top-left pixel of the first icon image; the unsigned shift by 24 keeps only
        // its alpha byte, which must be 0.
        assertEquals("sprite corners stay transparent", 0, px[0] >>> 24);
        emu.waitFor(() -> (Integer) emu.get("frameCounter") >= 144, 5000);
        assertEquals(Boolean.TRUE, emu.unit("flagged"));
        assertEquals("unread mail", (byte) 4, emu.unit("unreadMail"));
    }

    @Test
    public void walkTurnsStepsStopsAtWallsAndTeleports() throws Exception {
        enter();
        assertEquals(3, x());
        walk('6', 1);
        assertEquals("a key turns, then steps while held", (byte) 1, emu.self("camp"));
        assertEquals(4, x());
        // Four presses of '4' from x 4 would reach 0, but the assertion expects the walk to stop
        // at 1.
        walk('4', 4);
        assertEquals("the wall at x 0 stops the walk", 1, x());
        // Nine presses of '6' from x 1 end at 10; then four presses of '2' must lead within 20 s
        // to mapId 2 with its map data, and the server's account must report map 2.
        walk('6', 9);
        assertEquals(10, x());
        walk('2', 4);
        emu.waitFor(() -> (Short) emu.get("mapId") == 2 && emu.get("mapData") != null, 20000);
        emu.waitState(15, 10000);
        assertEquals(2, server.account("hero").map);
    }

    @Test
    public void menusSettingsNamesEmoteRefreshAndPolling() throws Exception {
        enter();
        emu.key(-6);
        assertEquals(1, emu.get("menuMode"));
        emu.key('8');
        emu.key('8');
        emu.key('8');
        emu.key('5');
        assertEquals("personal menu", 17, emu.get("menuMode"));
        emu.key('5');
        emu.key(-6);
        for (int i = 0; i < 4; i++) {
            emu.key('8');
        }
        emu.key('5');
        assertEquals("interaction menu", 18, emu.get("menuMode"));
        emu.key('5');
        assertNull(emu.menu());

        emu.chord('*', '2');
        assertEquals(16, emu.get("menuMode"));
        emu.key('8');
        emu.key('5');
        emu.key('2');
        emu.key('5');
        emu.waitFor(() -> server.account("hero").options == 0x100, 15000);

        emu.chord('*', '*');
        assertEquals(Boolean.TRUE, emu.get("autoMode"));
        Thread.sleep(500);
        assertNull("names and status bar paint without the error alert", emu.alert());
        emu.chord('*', '*');
        assertEquals(Boolean.FALSE, emu.get("autoMode"));

        emu.key('0');
        assertEquals((byte) 0, emu.self("bodyItem"));
        emu.waitFor(() -> server.account("hero").icon == 0, 15000);

        // Records the log size first, so that only requests made after the '*' '8' chord are
        // searched for r=27.
        int before = server.requests.size();
        emu.chord('*', '8');
        emu.waitState(15, 20000);
        emu.waitFor(() -> server.requests.subList(before, server.requests.size()).toString().contains("r=27"), 15000);

        Object walker = ((Hashtable) emu.unit("unitsById")).get(1001);
        // Passes once walker 1001 has a pixelX that differs from this first reading, within 25 s.
        int start = (Integer) emu.field(walker, "pixelX");
        emu.waitFor(() -> (Integer) emu.field(walker, "pixelX") != start, 25000);
    }
}
