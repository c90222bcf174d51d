import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts MainMidlet from target/game.jar in MicroEmulator and reaches into it by reflection. */
final class Emu {
    static final int OK = 65536, CANCEL = 65537, MENU = 65538, BACK = 65539;
    /**
     * getDeclaredField on this class finds only fields declared by the canvas's own class, not
     * inherited ones, so get and find reach just those.
     */
    final Class<?> canvasClass;
    final Object canvas;

    private Emu(Object canvas) {
        this.canvas = canvas;
        this.canvasClass = canvas.getClass();
    }

    /** Starts the game server and billing stand-ins, then the MIDlet pointed at them. */
    static Emu start(standin.GameServer server) throws Exception {
        // The game server entry is host:port. The gateway is added by the overload below.
        return start("127.0.0.1:" + server.port());
    }

    /** Logs in from the title screen, takes the first server and waits for the map (state 15). */
    static Emu enterGame(standin.GameServer server, String name, String pw) throws Exception {
        // Key 1, then row 0, opens the log-in Form. OK leads to the server list (state 8), and OK
        // again to state 13, where the first TextMenu is confirmed with 5.
        Emu emu = start(server);
        emu.key('1');
        emu.waitState(5, 5000);
        emu.key('5');
        emu.waitState(6, 5000);
        emu.form(name, pw);
        emu.command("okCommand");
        emu.waitState(8, 20000);
        emu.command("okCommand");
        emu.waitState(13, 5000);
        emu.waitMenu(10000);
        emu.key('5');
        emu.waitState(15, 15000);
        // Reaching state 15 is not enough: keys sent before the map data has loaded would act on
        // an empty map.
        emu.waitFor(() -> emu.unit("dataLoaded") == Boolean.TRUE, 10000);
        return emu;
    }

    interface Check {
        /**
         * Allowed to throw, so reflection failures inside a lambda reach the test instead of being
         * swallowed.
         */
        boolean ok() throws Exception;
    }

    void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once. The last check also runs before the throw.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in state " + state());
            }
            Thread.sleep(50);
        }
    }

    void waitMenu(long ms) throws Exception {
        waitFor(() -> menu() != null, ms);
    }

    /** A static field of another class of the MIDlet: "Unit.scratch" style names. */
    Object stat(String cls, String name) throws Exception {
        // A private static field of a class loaded through the canvas's loader. setAccessible lets
        // it be read, and get(null) reads the static value.
        Field f = canvasClass.getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    Object unit(String name) throws Exception {
        return stat("Unit", name);
    }

    /** A field of the player's own unit, Unit.scratch. */
    Object self(String name) throws Exception {
        return field(unit("scratch"), name);
    }

    /** All the text of the TextMenu on screen: rows and details. */
    String menuText() throws Exception {
        // Returns "" when no TextMenu is shown. Otherwise it joins each row's strings and ends
        // every row with '|', first for itemLines, then for detailLines. For example, item rows
        // {"a","b"} and {"c"} with null details give "ab|c|".
        Object m = menu();
        StringBuilder b = new StringBuilder();
        if (m == null) {
            return "";
        }
        for (String f : new String[] {"itemLines", "detailLines"}) {
            String[][] lines = (String[][]) field(m, f);
            for (int i = 0; lines != null && i < lines.length; i++) {
                for (String l : lines[i]) {
                    b.append(l);
                }
                b.append('|');
            }
        }
        return b.toString();
    }

    /** Moves the cursor of the menu on screen to the first row whose text contains label, and picks it. */
    void choose(String label) throws Exception {
        // Only the first row containing the label is chosen, so a label that is part of another
        // row's text must come after that row.
        moveTo(label);
        key('5');
    }

    void moveTo(String label) throws Exception {
        Object m = menu();
        // Scans rows top-down and stops at the first match. No match fails with the whole menu
        // text.
        String[][] rows = (String[][]) field(m, "itemLines");
        int target = -1;
        for (int i = 0; i < rows.length && target < 0; i++) {
            if (String.join("", rows[i]).contains(label)) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no row " + label + " in " + menuText());
        }
        // Moves one row per key from selectedIndex: 8 down, 2 up. For example, from index 1 to
        // target 3 it presses 8 twice.
        int at = (Integer) field(m, "selectedIndex");
        for (; at < target; at++) {
            key('8');
        }
        for (; at > target; at--) {
            key('2');
        }
    }

    /** Waits for a line containing the text in the chat log (the last five lines and notices). */
    void waitLog(String part, long ms) throws Exception {
        // messages is matched through its toString, so the text may fall anywhere in the log.
        waitFor(() -> get("messages").toString().contains(part), ms);
    }

    /**
     * Holds a direction key as a person does until the own unit has moved a cell (a turn comes
     * first when it faced elsewhere), or for 1.5 s when the way is blocked, then waits until the
     * unit stands still.
     */
    void step(int key) throws Exception {
        // Presses and releases directly rather than through key, so the key stays down until the
        // unit's gridX or gridY changes or 1.5 s pass.
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object x = self("gridX"), y = self("gridY");
        d.keyPressed(key);
        long end = System.currentTimeMillis() + 1500;
        // The boxed coordinates are compared with equals, not ==, because each read returns a new
        // object.
        while (System.currentTimeMillis() < end && x.equals(self("gridX")) && y.equals(self("gridY"))) {
            Thread.sleep(10);
        }
        d.keyReleased(key);
        // The unit settles once its command queue in ScriptCommand.queuesByTarget is missing or
        // empty. Leaving state 15, as when a step starts a battle, also ends the wait.
        waitFor(() -> {
            java.util.Vector queue = (java.util.Vector) ((java.util.Hashtable) stat("ScriptCommand", "queuesByTarget")).get(self("unitId"));
            return state() != 15 || queue == null || queue.isEmpty();
        }, 5000);
        Thread.sleep(100);
    }

    /** Presses two keys as a chord, such as '*' then '2'. */
    void chord(int first, int second) throws Exception {
        key(first);
        key(second);
    }

    /** Fills the TextFields of the Form on screen, in order; null leaves a field as it is. */
    Form form(String... values) throws Exception {
        // Waits up to 5 s for a Form. k counts only TextFields, so other items such as a
        // ChoiceGroup do not use up a value. Extra values are ignored, and fields past the last
        // value are left alone.
        Form f = shownForm();
        int k = 0;
        for (int i = 0; i < f.size() && k < values.length; i++) {
            if (f.get(i) instanceof TextField) {
                if (values[k] != null) {
                    ((TextField) f.get(i)).setString(values[k]);
                }
                k++;
            }
        }
        return f;
    }

    /** The text of the error alert on the canvas, or null. */
    String alert() throws Exception {
        // The canvas's alertScreen field is null when no error alert is shown. The text is the
        // first detail row's strings joined.
        Object a = get("alertScreen");
        if (a == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (String line : ((String[][]) field(a, "detailLines"))[0]) {
            b.append(line);
        }
        return b.toString();
    }

    /** Waits for a request line of the stand-in that contains the text. */
    static void waitRequest(standin.GameServer server, String part, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (server.requests) {
                for (String r : server.requests) {
                    if (r != null && r.contains(part)) {
                        return;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                // The failure message lists every request seen, to show what did arrive.
                throw new AssertionError("no request with " + part + " in " + server.requests);
            }
            Thread.sleep(50);
        }
    }

    /** The WAP gateway stand-in that Game-Proxy points the 使用代理 box at, one for the run. */
    static standin.Gateway gateway;

    /** Writes a JAD naming the jar, the game server and the gateway, then runs it headless. */
    static Emu start(String gameServer) throws Exception {
        // Created on the first start and shared by every later start in the same JVM.
        if (gateway == null) {
            gateway = new standin.Gateway(0);
        }
        // nanoTime gives each start its own JAD file under target, next to game.jar, which the JAD
        // names relative to itself.
        File jad = new File("target/test-" + System.nanoTime() + ".jad");
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        w.write("MIDlet-1: Game,,MainMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Jar-URL: game.jar\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Game-Server: " + gameServer + "\nGame-Proxy: 127.0.0.1:" + gateway.port() + "\n");
        w.close();
        // --rms memory keeps record stores in memory, in the same JVM as the test, which is why
        // AccountTest can open store z directly.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "relaxed", jad.toURI().toString()});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("MainMidlet")) {
                // MainMidlet's public static canvas is null until the MIDlet has built it, so
                // polling continues until it is set or 20 s pass.
                Object c = m.getClass().getField("canvas").get(null);
                if (c != null) {
                    return new Emu(c);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("MainMidlet did not start");
    }

    Object get(String name) throws Exception {
        // find reads private fields of the canvas by name. A wrong name throws
        // NoSuchFieldException.
        Field f = find(name);
        return f.get(canvas);
    }

    private Field find(String name) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of another object of the MIDlet, such as a TextMenu. */
    Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    Object menu() throws Exception {
        // TextMenu.current is public and static. It is null when no TextMenu is on screen, and the
        // waits test for that.
        return canvasClass.getClassLoader().loadClass("TextMenu").getField("current").get(null);
    }

    /** The Form on screen, once the display has switched to one. */
    Form shownForm() throws Exception {
        // The display can switch to a Form after a command returns, so this waits up to 5 s and
        // casts only then.
        waitFor(() -> current() instanceof Form, 5000);
        return (Form) current();
    }

    Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    int state() throws Exception {
        // currentState is boxed, so the Integer is unboxed for the comparisons in waitState.
        return (Integer) get("currentState");
    }

    /** Presses a key for 100 ms on the display, as a person does: a held direction key keeps walking. */
    void key(int code) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Waits up to 2 s for the canvas to be on screen, since a key sent while a Form is shown
        // would not reach the game.
        for (int i = 0; i < 40 && d.getCurrent() != canvas; i++) {
            Thread.sleep(50);
        }
        // on the map a frame that takes a reply, or holds a result for an idle network, drops the key
        Object network = get("network");
        // On the map it waits up to 3 s while the network has queued requests, holds a reply in
        // data, or flags is non-zero.
        for (int i = 0; i < 60 && state() == 15
                && (!((java.util.Vector) field(network, "queue")).isEmpty() || field(network, "data") != null
                    || !Integer.valueOf(0).equals(get("flags"))); i++) {
            Thread.sleep(50);
        }
        d.keyPressed(code);
        Thread.sleep(100);
        d.keyReleased(code);
        // the run loop takes the key at the start of a frame; the frame then handles it
        for (int i = 0; i < 100 && !Integer.valueOf(0).equals(get("lastKey")); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** Runs one of the canvas's commands on the current screen, as a soft key on a Form does. */
    void command(String field) throws Exception {
        // The command is taken from a canvas field of that name.
        Command c = (Command) get(field);
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Waits up to 2 s for a Form, then fires the command on whatever is current, even if no
        // Form appeared.
        for (int i = 0; i < 40 && !(d.getCurrent() instanceof Form); i++) {
            Thread.sleep(50);
        }
        d.commandAction(c, d.getCurrent());
        // Gives the game's command handler time to switch screens before the next step.
        Thread.sleep(250);
    }

    void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The failure message gives both the state reached and the one wanted.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", wanted " + state);
            }
            Thread.sleep(50);
        }
    }
}
