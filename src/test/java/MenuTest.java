/*
 * Runs the menus from the program's start, pressing keys through GameCanvas's handler. The helpers
 * read menu state from GameCanvas fields: current menu id, selection, item texts, gameState bytes
 * and the saved record. screen repaints the whole menu to capture its pixels, and steps fires an
 * item and checks the gameState byte it changes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Test;

/** The menus as a user runs them, from the program's start, keys through GameCanvas's handler. */
public class MenuTest {
    static final int MAIN = Midlet.MAIN, LANG = Midlet.LANGUAGE, UP = Midlet.UP, DOWN = Midlet.DOWN;
    GameCanvas c;

    @After
    public void stop() {
        Midlet.stop();
    }

    @Test
    public void introThenTitleThenMenus() {
        menus(() -> {
            int[] px = {};
            // The intro is captured over three frames and their pixels joined, since one frame can
            // leave a figure out.
            for (int i = 0; i < 3; i++) { // three frames: a figure is left out on some
                // The tick is read before waiting so each capture is of a later frame.
                int t = c.frameTick;
                Midlet.waitFor("next frame", () -> c.frameTick != t);
                px = IntStream.concat(IntStream.of(px), IntStream.of(Midlet.pixels(c::paintState))).toArray();
            }
            for (int rgb : new int[] {0x3C64B4, 0x2848C8, 0xD02828}) { // tiles, figure 0 shorts, figure 5 shirt
                assertTrue("intro " + rgb, Midlet.has(px, rgb));
            }
        }, () -> assertTrue("logo", c.blockTable != null && Midlet.has(Midlet.pixels(c::paintState), 0x8EC8F0)));
    }

    @Test
    public void firstStartAsksTheLanguage() {
        menus(() -> { }, () -> { });
        // The language menu opens with item 1 selected.
        eq(LANG, c.currentId, 1, c.selectedIndex);
        assertEquals(Arrays.asList("Deutsch", "English", "Francais"), items());
        Midlet.language(0);
        byte[] saved = new byte[32];
        assertTrue(c.loadRecord(saved));
        // Both gameState and the saved record hold language 0 and flag 1, and historyDepth 0 means
        // no menu to go back to.
        eq(MAIN, c.currentId, 0, c.gameState[9], 1, c.gameState[10], 0, saved[9], 1, saved[10], 0, c.historyDepth);
        assertEquals("German", c.getText(30), c.itemTexts[0]);
    }

    @Test
    public void mainMenuKeys() {
        main();
        // UP from the first item wraps to the last, index 4.
        Midlet.press(UP);
        eq(4, c.selectedIndex);
        Midlet.press(DOWN);
        eq(0, c.selectedIndex);
        int[] px = screen();
        for (int i = 0; i < 4; i++) { // soft keys: black boxes, white labels
            // i / 2 picks the left or right box, x 0 or 102; i % 2 picks black or white: i 3 looks
            // for white in the box at x 102.
            int x = i / 2 * 102, rgb = i % 2 * 0xFFFFFF;
            // The screen is 128 pixels wide; the box scanned is 26 by 12 from row 115.
            assertTrue(IntStream.range(0, 26 * 12).anyMatch(j -> px[(115 + j / 26) * 128 + x + j % 26] == rgb));
        }
        Midlet.choose(3);
        eq(MAIN | 4, c.currentId, 1, c.mode);
        Midlet.press(Midlet.BACK);
        // BACK returns to the main menu with the item that was opened still selected.
        eq(MAIN, c.currentId, 3, c.selectedIndex);
        Midlet.press(UP);
        Midlet.press(Midlet.SELECT);
        eq(MAIN | 3, c.currentId);
    }

    @Test
    public void optionsAreKeptOverARestart() throws Exception {
        c = Midlet.startKeepingStore(true);
        Midlet.toMainMenu();
        Midlet.choose(2);
        steps(0, 7, 0);
        String off = c.itemTexts[0];
        assertEquals("Sound Off", c.getText(57) + " " + c.getText(78), off);
        steps(1, 8, 0);
        // Item 2 steps gameState[3] through 2, 3, 1, 2: it wraps from 3 to 1.
        steps(2, 3, 2, 3, 1, 2);
        Midlet.choose(3);
        eq(LANG, c.currentId);
        Midlet.language(2);
        // Choosing a language from the options goes back to the options menu.
        eq(MAIN | 3, c.currentId, 2, c.gameState[9]);
        assertEquals("French", c.getText(57) + " " + c.getText(78), c.itemTexts[0]);
        assertNotEquals(off, c.itemTexts[0]);
        c = Midlet.startKeepingStore(false);
        // The saved language makes the restart skip the language menu.
        assertEquals("no language menu", MAIN, Midlet.toMainMenu());
        eq(0, c.gameState[7], 0, c.gameState[8], 2, c.gameState[3], 2, c.gameState[9]);
    }

    @Test
    public void helpScrolls() {
        main();
        Midlet.choose(3);
        eq(1, c.mode);
        for (String l : items()) {
            // Every help line must measure under 123 pixels.
            assertTrue(l, c.measureWidth(l, 1, 0, 3) < 123);
        }
        assertEquals(c.getText(135) + " " + c.getText(138).trim(), String.join(" ", items()).replace("  ", " "));
        // Five lines show at once, and scrollY goes negative as the text moves up: 12 lines give
        // end -7.
        int end = 5 - c.lineCount; // the last scroll position
        assertTrue("several screens", end < -1);
        int[] px = screen();
        assertTrue("down arrow only", arrow(px, 67) && !arrow(px, 48));
        Midlet.press(DOWN);
        eq(-1, c.scrollY);
        assertTrue("up arrow", arrow(screen(), 48));
        // From -1, reaching end takes -1 - end presses; the loop makes one more, which must leave
        // scrollY at end.
        for (int i = end; i < 0; i++) { // one more than needed
            Midlet.press(DOWN);
        }
        assertFalse("no more below", end != c.scrollY || arrow(screen(), 67));
        Midlet.press(UP);
        eq(end + 1, c.scrollY);
    }

    @Test
    public void about() {
        main();
        Midlet.choose(4);
        // About is menu MAIN | 6 in mode 2, and SELECT returns to the main menu with item 4 still
        // selected.
        eq(MAIN | 6, c.currentId, 2, c.mode);
        Midlet.press(Midlet.SELECT);
        eq(MAIN, c.currentId, 4, c.selectedIndex);
        Midlet.press(Midlet.SELECT);
        eq(MAIN | 6, c.currentId);
        Midlet.press(Midlet.BACK);
        eq(MAIN, c.currentId);
    }

    @Test
    public void exhibition() {
        main();
        Midlet.choose(0);
        // The exhibition menu opens on item 3, Start.
        eq(MAIN | 2, c.currentId, 3, c.selectedIndex);
        steps(0, 0, 0);
        assertEquals("Court Clay", c.getText(45) + " " + c.getText(69), c.itemTexts[0]);
        steps(0, 0, 1, 2);
        steps(1, 1, 2, 3, 1);
        // Item 2 steps gameState[2] through 4 and 6; the record holds 6 at once, before the match
        // starts.
        steps(2, 2, 4, 6);
        byte[] saved = new byte[32];
        assertTrue(c.loadRecord(saved) && saved[2] == 6);
        steps(2, 2, 2);
        assertEquals(c.getText(51) + " 2", c.itemTexts[2]);
        Midlet.choose(3);
        // Kind 2 in gameState[33] marks an exhibition; the tournament gives 3.
        match(2);
        assertTrue("opponent", c.gameState[6] >= 1 && c.gameState[6] <= 7);
    }

    @Test
    public void tournament() {
        main();
        Midlet.choose(1);
        eq(MAIN | 5, c.currentId, 0, c.selectedIndex, 0, c.gameState[22]);
        // With gameState[22] at 0 there is nothing to continue, so FIRE keeps the menu.
        Midlet.press(Midlet.FIRE); // nothing to continue
        eq(MAIN | 5, c.currentId);
        Midlet.choose(1);
        match(3);
        byte[] draw = Arrays.copyOfRange(c.gameState, 11, 18);
        eq(c.gameState[11], c.gameState[6], 0, c.gameState[19], 1, c.gameState[22]);
        Arrays.sort(draw);
        // The draw of seven opponents holds each of 1 to 7 once.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, draw);
    }

    @Test
    public void scriptInterpreter() {
        c = Midlet.start();
        // Script 42's ops follow its id in the table; the test expects gameState[30] and [31] at
        // 5, pendingMenu at MAIN | 6 and costValue at 2.
        int e = op(2, 0, 0), f = op(3, 0, 0), t[] = {7, op(8, 31, 9), -1, 42, op(8, 30, 1), op(8, 31, 0),
            op(1, 30, 2), op(8, 31, 1), op(1, 30, 1), op(8, 31, 2), e, op(8, 31, 3), f, op(8, 31, 4), // none run
            e, op(1, 31, 0), op(8, 30, 5), e, op(8, 30, 6), f, f, // else runs, its inner if does, not its else
            op(5, 31, 30), op(7, 6, 0), op(0xB, 0, 2), op(4, 0, 0), op(8, 30, 9), -1}; // copy goto cost return
        eq(1, c.runScript(42, t), 5, c.gameState[30], 5, c.gameState[31], MAIN | 6, c.pendingMenu, 2, c.costValue);
        byte[] saved = new byte[32];
        assertTrue("set saves", c.loadRecord(saved) && saved[30] == 5);
        // An id with no script in the table returns 6.
        eq(6, c.runScript(43, t)); // no such script
    }

    static int op(int op, int p1, int p2) {
        // Opcode in the top four bits, p1 from bit 8, p2 in the low byte: op(8, 31, 9) is
        // 0x80001F09.
        return op << 28 | p1 << 8 | p2;
    }

    /** Pairs expected, actual. */
    static void eq(int... p) {
        for (int i = 0; i < p.length; i += 2) {
            // The message gives the pair's index, i / 2.
            assertEquals("value " + i / 2, p[i], p[i + 1]);
        }
    }

    /** Fresh start; a key at the intro and at the title (after the checks); at the first menu. */
    void menus(Runnable intro, Runnable title) {
        c = Midlet.start();
        Midlet.waitFor("intro", () -> c.screenState == 3 && c.state == 3 && c.frameTick > 1);
        intro.run();
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("title, menus loaded", () -> c.state == 1 && c.currentId != 0 && !c.busy);
        long shown = System.currentTimeMillis();
        title.run();
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("menus", () -> c.screenState == 1 && c.menuActive);
        // Under 3 seconds means FIRE left the title, not its own 4-second wait.
        assertTrue("by the key, not the title's 4 s", System.currentTimeMillis() - shown < 3000);
    }

    void main() {
        c = Midlet.start();
        Midlet.toMainMenu();
    }

    List<String> items() {
        // Only the first itemCount texts belong to the current menu.
        return Arrays.asList(c.itemTexts).subList(0, c.itemCount);
    }

    /** Item fired once per value, gameState[gs] checked each time, and the item's text rebuilt. */
    void steps(int item, int gs, int... values) {
        for (int v : values) {
            String was = c.itemTexts[item];
            Midlet.choose(item);
            eq(v, c.gameState[gs]);
            // Each value must also rebuild the item's text.
            assertNotEquals(was, c.itemTexts[item]);
        }
    }

    /** The versus menu was the last one opened, then the match started. */
    void match(int kind) {
        Midlet.waitFor("match", () -> c.screenState == 2 && c.screen != null);
        eq(MAIN | 1, c.currentId, 3, c.mode, kind, c.gameState[33]);
    }

    /** paintMenus, all to redraw (again if the game loop took the redraw first). */
    int[] screen() {
        int[][] px = {null};
        Midlet.waitFor("menu painted", () -> Midlet.has(px[0] = Midlet.pixels(g -> {
            // Setting every redraw flag makes paintMenus paint the whole menu; the wait repeats
            // until the menu's background colour is captured, in case the game loop took the
            // redraw first.
            c.redrawFlags = 0xFFFF;
            c.paintMenus(g);
        }), 0xE6EEDC));
        return px[0];
    }

    /** Black in the middle of an arrow drawn at (x, 112). */
    static boolean arrow(int[] px, int x) {
        // The arrow's middle pixel is on row 113, three pixels right of x.
        return px[113 * 128 + x + 3] == 0;
    }
}
