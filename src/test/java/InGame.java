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
        server = new GameServer(0);
        emu = Emu.enterGame(server, "hero", "11111111");
    }

    void walk(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            emu.step(key);
        }
    }
}
