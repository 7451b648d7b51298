/*
 * Drives a running match through GameCanvas keys and also sets GameScreen fields directly to reach
 * exact cases. An exhibition is reached through the menus and returned once its Get ready timer
 * has run. finish pauses the match, adds points with addPoint until state is OVER, resumes and
 * waits for the menus. The scoring, fault and shot tests pause first, so update leaves the fields
 * alone while the tests set them and call addPoint, moveBall or shoot themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The match: play, pause, tournament rounds and results, exit, and the scoring and point rules. */
public class MatchTest {
    /**
     * RESULT and TOURNAMENT are compared with c.currentId; F is the 1/16-pixel scale of
     * GameScreen's world units.
     */
    static final int F = GameScreen.F, RESULT = 0x80000007, TOURNAMENT = 0x80000005;

    @After
    public void stop() {
        Midlet.stop();
    }

    /** From the main menu: Exhibition, Start; returns the running match. */
    static GameScreen exhibition(GameCanvas c) {
        Midlet.toMainMenu();
        Midlet.choose(0);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("match, in its Get ready", () -> c.screenState == 2 && c.screen != null);
        GameScreen s = c.screen;
        // GameScreen.draw returns before painting while inputReady is false, so the captured
        // mutable image keeps its initial white.
        assertTrue("the versus screen stays while its timer runs",
                Arrays.stream(Midlet.pixels(s::draw)).allMatch(p -> p == 0xFFFFFF) && !c.inputReady);
        Midlet.waitFor("match, after its Get ready", () -> c.inputReady);
        return s;
    }

    /** Colour k of palette block b at offset of resource 8 (a PLTE chunk after its size). */
    static int colour(GameCanvas c, int offset, int b, int k) {
        byte[] r = c.getResource(7);
        // The 2 skips the chunk's size that comes before it, as the method's comment says.
        int p = offset + 2;
        for (int i = 0; i < b; i++) {
            // Each block starts with a two-byte big-endian length, which the jump adds to those
            // two bytes to skip the whole block.
            p += 2 + ((r[p] & 0xFF) << 8 | r[p + 1] & 0xFF);
        }
        // The first colour sits 10 bytes into the block, 3 bytes each as red, green, blue; with
        // offset 0, b 0 and k 1, p is 2 + 10 + 3 = 15.
        p += 10 + 3 * k;
        return (r[p] & 0xFF) << 16 | (r[p + 1] & 0xFF) << 8 | r[p + 2] & 0xFF;
    }

    static void hold(GameCanvas c, int key, boolean down) {
        // Press and release are separate so an arrow stays held across the frames of the loop.
        if (down) {
            c.keyPressed(key);
        } else {
            c.keyReleased(key);
        }
    }

    /** Pauses the match, gives side the points up to the match's end, resumes: the final score, then the menus. */
    static void finish(GameCanvas c, int side) {
        // update does nothing until inputReady, so the BACK press that follows only pauses once
        // the Get ready has run.
        Midlet.waitFor("match, after its Get ready", () -> c.screenState == 2 && c.screen != null && c.inputReady);
        GameScreen s = c.screen;
        Midlet.press(Midlet.BACK);
        assertTrue(s.paused);
        // While paused, update returns before moving anything, so only these calls change the
        // score; addPoint sets OVER once side has gameState[1] sets.
        while (s.state != GameScreen.OVER) {
            s.addPoint(side);
        }
        // FIRE clears the pause; update then sees OVER and returns 1, but the screen stays while
        // the timer addPoint started with startTimer(2000) runs.
        Midlet.press(Midlet.FIRE);
        assertEquals("the final score stays a moment", 2, c.screenState);
        Midlet.waitFor("menus", () -> c.screenState == 1 && c.menuActive);
        // addPoint wrote the winning side into gameState[32].
        assertEquals(side, c.gameState[32]);
    }

    @Test
    public void exhibitionMatchIsPlayedToTheEnd() {
        GameCanvas c = Midlet.start();
        GameScreen s = exhibition(c);
        int[] px = Midlet.pixels(s::draw);
        // Colour 1 of the palette block chosen by the court surface, gameState[0]; the kits use
        // blocks gameState[5] and gameState[6].
        assertTrue("court in its surface's colour", Midlet.has(px, colour(c, 256, c.gameState[0], 1)));
        assertTrue("the user's kit", Midlet.has(px, colour(c, 0, c.gameState[5], 3)));
        assertTrue("the opponent's kit", Midlet.has(px, colour(c, 0, c.gameState[6], 2)));
        assertTrue("ball and score panel", Midlet.has(px, 0xD8F040) && Midlet.has(px, 0x101830));
        boolean[] won = new boolean[2];
        boolean returned = false;
        // Two minutes at most, polling about every 20 ms.
        long end = System.currentTimeMillis() + 120000;
        while (!(won[0] && won[1]) && System.currentTimeMillis() < end) {
            boolean play = !won[0]; // rally until the user won a point, then only serve
            // Where the ball will cross the user's depth, the same straight-line guess
            // moveOpponent makes: bx 0, vx 16, bz 800, vz -32 and pz[0] 0 give 25 frames and x
            // 400, so dx is 400 - px[0].
            int dx = play && s.hitter == 1 && s.vz < 0 ? s.bx + s.vx * (s.pz[0] - s.bz) / s.vz - s.px[0] : 0;
            // A 3-pixel dead zone keeps the user from stepping back and forth around the target.
            hold(c, Midlet.RIGHT, dx > 3 * F);
            hold(c, Midlet.LEFT, dx < -3 * F);
            // FIRE when serving, or when the conditions update checks for userShot hold: the
            // opponent's ball, one bounce, within reach; the press also starts the swing that
            // makes swing[0] positive.
            if (s.state == GameScreen.SERVE && s.server == 0 || play && s.state == GameScreen.PLAY && s.hitter == 1
                    && s.bounces == 1 && s.reach(0)) {
                Midlet.press(Midlet.FIRE);
            }
            if (s.state == GameScreen.POINT) {
                won[s.winner] = true;
            }
            // The opponent is hitter in play while the user serves only once it has returned the
            // ball.
            returned |= s.state == GameScreen.PLAY && s.hitter == 1 && s.server == 0;
            Midlet.sleep(20);
        }
        assertTrue("the user won a point and lost one", won[0] && won[1]);
        assertTrue("the opponent played the ball back", returned);
        finish(c, 1);
        assertEquals(Midlet.MAIN, c.currentId);
    }

    @Test
    public void pauseFreezesTheMatchAndLeavesIt() throws Exception {
        GameCanvas c = Midlet.start();
        Midlet.toMainMenu();
        Midlet.choose(1);
        Midlet.choose(1); // New tournament
        Midlet.waitFor("match", () -> c.screenState == 2 && c.screen != null);
        GameScreen s = c.screen;
        // pauseApp through MIDletBridge pauses the match, as the next assertion shows.
        MIDletBridge.getMIDletAccess(CTmidlet.instance).pauseApp();
        assertTrue(s.paused);
        int[] before = {s.bx, s.bz, s.bh, s.px[0], s.px[1], s.points[0] + s.points[1]};
        // Waiting for the score's flag to clear and then set again means the blink ran, so frames
        // went by while the positions and points were compared.
        Midlet.waitFor("score hidden", () -> (c.spriteFlags[s.pointsText] & 2) == 0);
        Midlet.waitFor("score shown", () -> (c.spriteFlags[s.pointsText] & 2) != 0);
        assertTrue(Arrays.equals(before, new int[] {s.bx, s.bz, s.bh, s.px[0], s.px[1], s.points[0] + s.points[1]}));
        // startApp keeps the same canvas and match and leaves it paused until FIRE.
        MIDletBridge.getMIDletAccess(CTmidlet.instance).startApp(); // resumed: the same canvas and match go on
        assertTrue(GameCanvas.instance == c && c.screen == s && s.paused);
        Midlet.press(Midlet.FIRE);
        assertFalse(s.paused);
        Midlet.press(Midlet.BACK);
        assertTrue(s.paused);
        // BACK while paused leaves the match, marking gameState[32] with 2.
        Midlet.press(Midlet.BACK);
        Midlet.waitFor("main menu", () -> c.menuActive && c.currentId == Midlet.MAIN);
        assertEquals("left", 2, c.gameState[32]);
        Midlet.choose(1);
        Midlet.choose(0); // Continue
        Midlet.waitFor("the tournament goes on", () -> c.screenState == 2);
    }

    @Test
    public void tournamentRoundsResultsAndRestart() throws Exception {
        GameCanvas c = Midlet.startKeepingStore(true);
        Midlet.toMainMenu();
        Midlet.choose(1);
        Midlet.choose(1);
        finish(c, 0);
        assertEquals("round won", RESULT, c.currentId);
        assertEquals(0, c.lastRound);
        // The first 23 bytes of gameState: round in [19], the draw of opponents from [11], and the
        // continue flag in [22].
        byte[] saved = Arrays.copyOf(c.gameState, 23);
        assertEquals(1, saved[19]);
        // After round 0 the next opponent, gameState[6], is the draw's entry at [12].
        assertEquals(saved[12], saved[6]);

        // A second start on the same store reads back what the first saved.
        GameCanvas d = Midlet.startKeepingStore(false);
        Midlet.toMainMenu();
        assertTrue("round, draw and continue flag", Arrays.equals(saved, Arrays.copyOf(d.gameState, 23)));
        Midlet.choose(1);
        for (int round = 1; round < 7; round++) {
            assertEquals(TOURNAMENT, d.currentId);
            Midlet.choose(0);
            Midlet.waitFor("versus", () -> d.mode == 3);
            // Round r's opponent is the draw's entry gameState[11 + r].
            assertEquals(d.gameState[11 + round], d.gameState[6]);
            finish(d, 0);
            // FIRE leaves each result screen for the next round.
            Midlet.press(Midlet.FIRE);
        }
        assertEquals("champion", 6, d.lastRound);
        assertEquals(0, d.gameState[22]);
        assertEquals(Midlet.MAIN, d.currentId);

        Midlet.choose(1);
        Midlet.choose(1);
        finish(d, 1);
        assertEquals("lost", RESULT, d.currentId);
        assertEquals(0, d.gameState[22]);
    }

    @Test
    public void exitDuringTheMatchFreesIt() {
        GameCanvas c = Midlet.start();
        CTmidlet m = CTmidlet.instance;
        exhibition(c);
        Common.dispose();
        ExitTest.assertFreed(c, m);
    }

    /** The score as the panel shows it: points, then sets and games. */
    static String score(GameCanvas c, GameScreen s) {
        return c.slotTexts[c.slotOf[s.pointsText]] + " " + c.slotTexts[c.slotOf[s.setsText]];
    }

    @Test
    public void scoringDeuceAdvantageSetsAndMatch() {
        GameCanvas c = Midlet.start();
        GameScreen s = exhibition(c);
        Midlet.press(Midlet.BACK);
        c.gameState[1] = 2;
        c.gameState[2] = 2;
        // Traced: three points to side 0 make 3:0 (40:0), three to side 1 make 3:3 (40:40), then
        // 4:3 shows A:-, 4:4 falls back to 3:3, and 3:4 shows -:A.
        int[] rally = {0, 0, 0, 1, 1, 1, 0, 1, 1};
        String[] shown = {"15:0", "30:0", "40:0", "40:15", "40:30", "40:40", "A:-", "40:40", "-:A"};
        for (int i = 0; i < rally.length; i++) {
            s.addPoint(rally[i]);
            assertEquals(shown[i] + " 0:0  0:0", score(c, s));
        }
        s.addPoint(1);
        assertEquals("0:0 0:0  0:1", score(c, s));
        for (int i = 0; i < 8; i++) {
            s.addPoint(0);
        }
        // Eight points are two games, 2:1; 2 reaches gameState[2] but is not more than 1 + 1, so
        // no set.
        assertEquals("no set without a lead of 2", "0:0 0:0  2:1", score(c, s));
        for (int i = 0; i < 4; i++) {
            s.addPoint(0);
        }
        // Two more games make 3:1, a set; games go back to 0:0.
        assertEquals("0:0 1:0  0:0", score(c, s));
        for (int i = 0; i < 7; i++) {
            s.addPoint(0);
        }
        assertTrue(s.state != GameScreen.OVER);
        // Games 2:0 win the second set, which reaches gameState[1], so the games are not reset and
        // state is OVER.
        s.addPoint(0);
        assertEquals("0:0 2:0  2:0", score(c, s));
        assertEquals(GameScreen.OVER, s.state);
        assertEquals(0, c.gameState[32]);
    }

    /** Puts the ball of hitter's shot at (x, z), h above the court, moving vz in depth, and moves it a frame. */
    static void fly(GameScreen s, int hitter, int bounces, int x, int z, int h, int vz) {
        s.state = GameScreen.PLAY;
        s.hitter = hitter;
        s.bounces = bounces;
        s.bx = x * F;
        s.bz = z * F;
        s.bh = h;
        s.vx = 0;
        s.vz = vz;
        s.vh = 0;
        // With vh 0 the first frame's gravity makes vh -3, so from h 1 the ball is at -2 and
        // bounces in this call.
        s.moveBall();
    }

    @Test
    public void outNetAndSecondBounceGiveThePoint() {
        GameCanvas c = Midlet.start();
        GameScreen s = exhibition(c);
        Midlet.press(Midlet.BACK);
        // Hitter 0 landing at z 80, past the net at 47 and inside the court, is a good first
        // bounce.
        fly(s, 0, 0, 0, 80, 1, 0);
        assertEquals("in: play goes on", GameScreen.PLAY, s.state);
        // A bounce with bounces already 1 is the second, so end(hitter) gives the point to the
        // hitter.
        fly(s, 0, 1, 0, 80, 1, 0);
        assertEquals("second bounce: the hitter's point", 0, s.winner);
        // Each row is hitter, x, z in pixels; a fault gives the point to 1 - hitter.
        int[][] faults = {{0, 60, 80}, {0, -10, 100}, {0, 0, 20}, {1, 0, 70}}; // wide, long, own half, own half
        for (int[] f : faults) {
            fly(s, f[0], 0, f[1], f[2], 1, 0);
            assertEquals(GameScreen.POINT, s.state);
            assertEquals(1 - f[0], s.winner);
        }
        // From z 48 at -32 units a frame the ball passes 752 at height 45, under the net's 96, so
        // the user wins the point and vz is zeroed.
        fly(s, 1, 0, 0, 48, 3 * F, -2 * F);
        assertEquals("in the net", 0, s.winner);
        assertEquals(0, s.vz);
    }

    @Test
    public void aimedShotsPassOverTheNet() {
        GameCanvas c = Midlet.start();
        GameScreen s = exhibition(c);
        Midlet.press(Midlet.BACK);
        int[][] shots = {{1, 94, 40, 80}, {0, 0, 58, 64}}; // side, from z, to z, speed: the opponent's nearest target
        for (int[] shot : shots) {                          // at level 3, the user's short shot
            s.bx = 0;
            s.bz = shot[1] * F;
            s.bh = 0;
            s.shoot(shot[0], 0, shot[2] * F, shot[3]);
            // Fly until the first bounce or until the point ends.
            while (s.state == GameScreen.PLAY && s.bounces == 0) {
                s.moveBall();
            }
            assertEquals("over the net, a bounce in the other half", GameScreen.PLAY, s.state);
            // The landing is checked to within 4 pixels of the aim, since the velocities come from
            // integer division.
            assertEquals(shot[2], s.bz / F, 4);
        }
    }
}
