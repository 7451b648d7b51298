import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** CTmidlet in this JVM under MicroEmulator's headless launcher; keys through GameCanvas's handler. */
public final class Midlet {
    /** Key codes; SELECT (left soft key) and BACK (right) as commandAction sends them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = 255, BACK = 254;
    /** currentId of the main menu and of the language menu. */
    public static final int MAIN = 0x80000000, LANGUAGE = 0x80000008;

    /** Stops a running MIDlet, starts a new one (with a new, empty memory record store). */
    public static GameCanvas start() {
        return launch();
    }

    /** Starts with the record store in files under user.home (target/home in the tests), so that it is kept over
     *  restarts; fresh deletes it first. */
    public static GameCanvas startKeepingStore(boolean fresh) throws IOException {
        Path store = Paths.get(System.getProperty("user.home"), ".microemulator");
        if (fresh && Files.exists(store)) {
            Files.walk(store).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return launch("--rms", "file");
    }

    static GameCanvas launch(String... rms) {
        stop();
        CTmidlet old = CTmidlet.instance;
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system"));
        args.addAll(Arrays.asList(rms));
        args.add("CTmidlet");
        Headless.main(args.toArray(new String[0]));
        if (CTmidlet.instance == old || CTmidlet.instance.canvas == null) {
            throw new AssertionError("CTmidlet did not start");
        }
        return GameCanvas.instance;
    }

    /** Skips intro and title by a key each, answers a first start's language menu with English; returns at the
     *  active main menu with the id of the first menu shown. */
    public static int toMainMenu() {
        GameCanvas c = GameCanvas.instance;
        waitFor("intro", () -> c.screenState == 3 && c.state == 3 && c.frameTick > 1);
        press(FIRE);
        waitFor("title", () -> c.state == 1 && !c.loadRequested);
        press(FIRE);
        waitFor("menus", () -> c.screenState == 1 && c.menuActive);
        int first = c.currentId;
        if (first == LANGUAGE) {
            language(1);
        }
        waitFor("main menu", () -> c.currentId == MAIN && c.menuActive);
        return first;
    }

    /** In the language menu: selects language k (0 Deutsch, 1 English, 2 Francais) and confirms it. */
    public static void language(int k) {
        choose(k);
    }

    /** Moves the highlight down to item index (wrapping) and selects it with fire. */
    public static void choose(int index) {
        GameCanvas c = GameCanvas.instance;
        for (int i = 0; i < 9 && c.selectedIndex != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** What paint draws into a 128x127 image, as RGB values. */
    public static int[] pixels(Consumer<Graphics> paint) {
        Image im = Image.createImage(128, 127);
        paint.accept(im.getGraphics());
        int[] px = new int[128 * 127];
        im.getRGB(px, 0, 128, 0, 0, 128, 127);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    public static boolean has(int[] px, int rgb) {
        return Arrays.stream(px).anyMatch(p -> p == rgb);
    }

    /** keyPressed, keyReleased; returns a frame after the game loop has read the key. */
    public static void press(int key) {
        GameCanvas c = GameCanvas.instance;
        c.keyPressed(key);
        c.keyReleased(key);
        waitFor("key " + key + " read", () -> c.keyStates[1] == 0 || c.destroyed);
        sleep(50);
    }

    /** Polls cond for up to 10 s; fails with the canvas's state. */
    public static void waitFor(String what, BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); sleep(10)) {
            GameCanvas c = GameCanvas.instance;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + (c == null ? "" : ", screenState " + c.screenState
                        + " state " + c.state + " menu " + Integer.toHexString(c.currentId) + " destroyed "
                        + c.destroyed));
            }
        }
    }

    /** Waits until c's game loop has stopped: no new frame for 120 ms. */
    public static void waitForLoopEnd(GameCanvas c) {
        waitFor("game loop ended", () -> {
            int t = c.frameTick;
            sleep(120);
            return t == c.frameTick;
        });
    }

    /** MicroEmulator dropped m's context and runs its launcher again (as after notifyDestroyed). */
    public static boolean closed(MIDlet m) {
        return MIDletBridge.getMIDletContext(m) == null && MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Closes a running MIDlet as MicroEmulator does (Common.dispose: destroyApp); waits until it is gone. */
    public static void stop() {
        CTmidlet m = CTmidlet.instance;
        if (m == null) {
            return;
        }
        if (MIDletBridge.getMIDletContext(m) != null) {
            Common.dispose();
        }
        waitFor("MIDlet closed", () -> closed(m) && m.canvas == null);
        waitForLoopEnd(GameCanvas.instance);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
