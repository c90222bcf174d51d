import static org.junit.Assert.*;

import java.util.Hashtable;
import org.junit.Test;

/** Battle: start, plan, skills and items, submit, play back, result and rewards. */
public class BattleTest extends InGame {
    Object slot(int i) throws Exception {
        // Element i of Unit.slots. Slot 15 holds the own unit and slot 4 the opponent, as both
        // tests assert.
        return ((Object[]) emu.unit("slots"))[i];
    }

    int planned() throws Exception {
        // The number of actions planned so far this round.
        return ((java.util.Vector) emu.stat("ScriptCommand", "readyCommands")).size();
    }

    int requests(String part) {
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r != null && r.contains(part)).count();
        }
    }

    void waitPlanning() throws Exception {
        // The state after a round is either 21 (plan again) or 24 (battle over). The 30 s allows
        // for a round to be played back.
        emu.waitFor(() -> emu.state() == 21 || emu.state() == 24, 30000);
    }

    /**
     * Presses a key again (three times at most) until it shows: a frame in which a reply
     * arrives returns before it looks at the key, as on the phone.
     */
    void press(int key, Emu.Check shown) throws Exception {
        // The check runs before each press, so a key that has already taken effect is not pressed
        // again.
        for (int i = 0; i < 3 && !shown.ok(); i++) {
            emu.key(key);
        }
        assertTrue("key " + key, shown.ok());
    }

    /** Plans one attack on the enemy through the action menu. */
    void attack() throws Exception {
        // If the press left state 21 (for example, when planning ended), there is no action menu
        // to choose from.
        press('5', () -> emu.menu() != null || emu.state() != 21);
        if (emu.state() == 21) {
            emu.choose("攻击");
        }
    }

    @Test
    public void encounterPlanSkillsItemsPlaybackAndVictory() throws Exception {
        enter();
        // Two steps down, then up to seven steps right while still on the map (state 15), until a
        // step starts the encounter.
        emu.step('8');
        emu.step('8');
        for (int i = 0; i < 7 && emu.state() == 15; i++) {
            emu.step('6');
        }
        emu.waitState(21, 20000);
        // The own unit sits in slot 15, and the wolf in slot 4.
        assertEquals(emu.unit("scratch"), slot(15));
        Object wolf = slot(4);
        assertEquals("野狼", emu.field(wolf, "name"));
        assertTrue(((Hashtable) emu.get("imageCache")).containsKey(1));
        // The cursor starts on the enemy (mode 4). 6 moves it to mode 5, and 4 brings it back.
        assertEquals("the cursor starts on the enemy", (byte) 4, emu.get("keyMapMode"));
        press('6', () -> (Byte) emu.get("keyMapMode") == 5);
        press('4', () -> (Byte) emu.get("keyMapMode") == 4);

        press('5', () -> emu.menu() != null);
        String actions = emu.menuText();
        for (String a : new String[] {"攻击", "技能", "逃跑", "防御", "物品", "移动", "聊天"}) {
            assertTrue(a, actions.contains(a));
        }
        // With no skills the sub-menu shows only 没有技能. One 5 closes it, and the next reopens the
        // action menu.
        emu.choose("技能");
        assertTrue(emu.menuText().contains("没有技能"));
        press('5', () -> emu.menu() == null);
        press('5', () -> emu.menu() != null);
        emu.choose("物品");
        emu.choose("金创药");
        // Using the potion plans one action. The attack that follows completes the plan and the
        // game leaves state 21.
        assertEquals(1, planned());
        attack();
        emu.waitFor(() -> emu.state() >= 22, 5000);
        Object auto = emu.get("autoMode");
        synchronized (server.requests) {
            emu.chord('*', '*');
            assertEquals("the plan is still going out", 22, emu.state());
            assertNotEquals("** switches auto mode while the plan goes out", auto, emu.get("autoMode"));
        }
        // At least two r=31 requests must arrive. The first one carries the plan, which includes
        // &d=19.
        emu.waitFor(() -> requests("r=31") >= 2, 15000);
        String first = server.requests.stream().filter(r -> r.contains("r=31")).findFirst().get();
        assertTrue("the planned actions go out with r=31", first.contains("&d=19"));

        // Each further round plans two attacks. More than nine rounds fails the test.
        int played = 0;
        while (true) {
            waitPlanning();
            if (emu.state() == 24) {
                break;
            }
            played++;
            assertTrue(played < 10);
            attack();
            attack();
        }
        // The result menu lists the level-up, the experience and the 狼皮 drop.
        assertTrue(emu.menuText().contains("升级!") && emu.menuText().contains("经验") && emu.menuText().contains("狼皮"));
        assertNull("the battle paints without the error alert", emu.alert());
        assertEquals("the reward reply's money", 525, emu.unit("money"));
        assertEquals("the potion planned in battle is spent", 2, server.account("hero").bag.get(0).count);
        // 5 closes the result and returns to the map (state 15) with map data loaded.
        emu.key('5');
        emu.waitState(15, 20000);
        assertNotNull(emu.get("mapData"));
    }

    @Test
    public void duelWithTheResultInTheChatRoomAndPlanningTimesOut() throws Exception {
        enter();
        // 决斗 from the target menu of 路人甲 starts a duel with that player in slot 4.
        target("路人甲");
        emu.choose("决斗");
        waitPlanning();
        assertEquals("路人甲", emu.field(slot(4), "name"));
        int rounds = 0;
        while (true) {
            // The duel must end within eight rounds.
            assertTrue(rounds++ < 8);
            waitPlanning();
            if (emu.state() == 24) {
                break;
            }
            // If the chat room Form from the previous round is still on screen, backCommand
            // returns to the canvas so keys reach the battle.
            if (emu.current() != emu.canvas) {
                emu.command("backCommand");
                emu.waitFor(() -> emu.current() == emu.canvas, 5000);
            }
            attack();
            // one action planned: the chat room stays open until the planning time runs out
            press('5', () -> emu.menu() != null || emu.state() != 21);
            if (emu.state() != 21) {
                continue;
            }
            // The chat room opens with the round half-planned, and the wait ends only when the
            // planning time runs out and the state leaves 21.
            emu.choose("聊天");
            emu.waitFor(() -> emu.state() != 21, 20000);
        }
        // The duel's result reaches the chat log as 战斗完结:胜利.
        emu.waitLog("战斗完结:胜利", 10000);
    }
}
