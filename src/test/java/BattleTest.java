import static org.junit.Assert.*;

import java.util.Hashtable;
import org.junit.After;
import org.junit.Test;
import standin.GameServer;

/** Battle: start, plan, skills and items, submit, play back, result and rewards. */
public class BattleTest {
    GameServer server;
    Emu emu;

    @After
    public void stop() {
        server.stop();
    }

    void enter() throws Exception {
        server = new GameServer(0);
        emu = Emu.enterGame(server, "hero", "11111111");
    }

    Object slot(int i) throws Exception {
        return ((Object[]) emu.unit("slots"))[i];
    }

    int planned() throws Exception {
        return ((java.util.Vector) emu.stat("ScriptCommand", "readyCommands")).size();
    }

    int requests(String part) {
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(r -> r != null && r.contains(part)).count();
        }
    }

    void waitPlanning() throws Exception {
        emu.waitFor(() -> emu.state() == 21 || emu.state() == 24, 30000);
    }

    /** Plans one attack on the enemy through the action menu. */
    void attack() throws Exception {
        emu.key('5');
        emu.choose("攻击");
    }

    @Test
    public void encounterPlanSkillsItemsPlaybackAndVictory() throws Exception {
        enter();
        emu.step('8');
        emu.step('8');
        for (int i = 0; i < 7 && emu.state() == 15; i++) {
            emu.step('6');
        }
        emu.waitState(21, 20000);
        assertEquals(emu.unit("scratch"), slot(15));
        Object wolf = slot(4);
        assertEquals("野狼", emu.field(wolf, "name"));
        assertTrue(((Hashtable) emu.get("imageCache")).containsKey(1));
        assertEquals("the cursor starts on the enemy", (byte) 4, emu.get("keyMapMode"));
        emu.key('6');
        assertEquals((byte) 5, emu.get("keyMapMode"));
        emu.key('4');
        assertEquals((byte) 4, emu.get("keyMapMode"));

        emu.key('5');
        String actions = emu.menuText();
        for (String a : new String[] {"攻击", "技能", "逃跑", "防御", "物品", "移动", "聊天"}) {
            assertTrue(a, actions.contains(a));
        }
        emu.choose("技能");
        assertTrue(emu.menuText().contains("没有技能"));
        emu.key('5');
        emu.key('5');
        emu.choose("物品");
        emu.choose("金创药");
        assertEquals(1, planned());
        attack();
        emu.waitFor(() -> emu.state() >= 22, 5000);
        emu.waitFor(() -> requests("r=31") >= 2, 15000);
        String first = server.requests.stream().filter(r -> r.contains("r=31")).findFirst().get();
        assertTrue("the planned actions go out with r=31", first.contains("&d=19"));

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
        assertTrue(emu.menuText().contains("经验") && emu.menuText().contains("狼皮"));
        assertFalse("the battle paints", emu.get("messages").toString().contains("画图错误"));
        emu.key('5');
        emu.waitState(15, 20000);
        assertNotNull(emu.get("mapData"));
        assertEquals(525, server.account("hero").money);
    }

    @Test
    public void duelWithTheResultInTheChatRoomAndPlanningTimesOut() throws Exception {
        enter();
        emu.chord('*', '5');
        emu.choose("路人甲");
        emu.choose("决斗");
        waitPlanning();
        assertEquals("路人甲", emu.field(slot(4), "name"));
        int rounds = 0;
        while (emu.state() != 24) {
            assertTrue(rounds++ < 8);
            waitPlanning();
            if (emu.state() == 24) {
                break;
            }
            emu.key('5');
            emu.choose("攻击");
            emu.key('5');
            emu.choose("聊天");
            emu.waitFor(() -> emu.state() != 21, 20000);
            waitPlanning();
            if (emu.state() == 21) {
                emu.command("backCommand");
            }
        }
        emu.waitLog("战斗完结:胜利", 10000);
    }
}
