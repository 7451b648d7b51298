/*
 * Ends the program two ways and checks that both release the same state: the back key in the main
 * menu, and MicroEmulator's Common.dispose closing the running MIDlet. Each test starts through
 * the Midlet helper, reaches the main menu, closes, then runs assertFreed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Common;

/** Leaving the program: the right soft key in the main menu, and MicroEmulator closing the MIDlet. */
public class ExitTest {
    @After
    public void stop() {
        Midlet.stop();
    }

    @Test
    public void rightSoftKeyInMainMenuExits() {
        GameCanvas c = Midlet.start();
        CTmidlet m = CTmidlet.instance;
        // On a fresh store the first menu reached is the language menu, with gameState[9] at 1
        // (English) and gameState[10] at 1.
        assertEquals("first start: language menu", Midlet.LANGUAGE, Midlet.toMainMenu());
        assertEquals("English", 1, c.gameState[9]);
        assertEquals(1, c.gameState[10]);
        Midlet.press(Midlet.BACK);
        assertFreed(c, m);
    }

    @Test
    public void hostClosingTheMidletFreesTheSame() {
        GameCanvas c = Midlet.start();
        CTmidlet m = CTmidlet.instance;
        Midlet.toMainMenu();
        Common.dispose(); // MicroEmulator closes the running MIDlet: MIDletAccess.destroyApp(true)
        assertFreed(c, m);
    }

    static void assertFreed(GameCanvas c, CTmidlet m) {
        // The checks wait for the host's close first, then read the destroyed flag, the cleared
        // canvas reference, every resource slot, the match screen and the offscreen buffer; the
        // game loop's end is awaited last.
        Midlet.waitFor("notifyDestroyed at the host", () -> Midlet.closed(m));
        assertTrue(c.destroyed);
        assertNull(m.canvas);
        for (byte[] r : c.resourceData) {
            assertNull(r);
        }
        assertNull(c.screen);
        assertNull(c.offscreen);
        Midlet.waitForLoopEnd(c);
    }
}
