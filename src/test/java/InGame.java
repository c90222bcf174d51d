import org.junit.After;
import standin.GameServer;

/** Tests that start on the map: the stand-ins, then the game logged in as hero. */
abstract class InGame {
    GameServer server;
    Emu emu;

    @After
    public void stop() {
        server.stop();
    }

    void enter() throws Exception {
        enter(new GameServer(0));
    }

    /** The game logged in as hero on the given game server stand-in. */
    void enter(GameServer server) throws Exception {
        this.server = server;
        emu = Emu.enterGame(server, "hero", "11111111");
    }

    /** *5 (附近的人), then the named player: the target menu. */
    void target(String name) throws Exception {
        emu.chord('*', '5');
        emu.choose(name);
        org.junit.Assert.assertEquals(4, emu.get("menuMode"));
    }

    /**
     * Each step waits for the unit to settle, so steps never overlap.
     */
    void walk(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            emu.step(key);
        }
    }
}
