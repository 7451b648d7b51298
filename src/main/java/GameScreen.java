import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match: court, the two players, the ball and the score, on GameCanvas's sprite engine.
 * World units are 1/16 pixel: x across the court (the sidelines at -56 and 56 px), z from the
 * near baseline (0) to the far one (94 px), h the ball's height. Side 0 is the user (near).
 */
public class GameScreen {
    /* Record 2: [0] per court surface the percent of speed a bounce keeps, [1] per level the opponent's reaction in frames */
    static byte[][] shared;

    Image[] assets;
    Image[] extraAssets;
    Graphics buffer;

    static final int F = 16;
    static final int HALF_W = 56 * F;
    static final int LENGTH = 94 * F;
    static final int NET_Z = 47 * F;
    static final int NET_H = 6 * F;
    static final int REACH = 14 * F;
    static final int GRAVITY = 3;

    static final int SERVE = 0;
    static final int PLAY = 1;
    static final int POINT = 2;
    static final int OVER = 3;

    int players;
    int[] sprite = new int[2];
    int ballSprite;
    int shadowSprite;
    int setsText;
    int pointsText;
    int[] px = new int[2];
    int[] pz = new int[2];
    /* Frames in which a swing still hits */
    int[] swing = new int[2];
    int bx, bz, bh, vx, vz, vh;
    int bounces;
    int hitter;
    int winner;
    int[] points = new int[2];
    int[] games = new int[2];
    int[] sets = new int[2];
    int gamesPlayed;
    int server;
    int state;
    int timer;
    int aiWait;
    int tick;
    boolean paused;

    void initShared() {
        shared = new byte[2][3];
        GameCanvas.instance.loadByteArrays(shared, 2);
    }

    void freeShared() {
        shared = null;
    }

    /** Load the match's groups and palettes, compose the court and add the sprites */
    void init() {
        GameCanvas c = GameCanvas.instance;
        c.allocSprites(8, 0);
        c.clearAssets();
        int court = c.loadGroup("1");
        int ball = c.loadGroup("6");
        int score = c.loadGroup("7");
        players = c.loadGroup("9");
        c.buildFrames();
        int kits = c.addResource("8", 0);
        int surfaces = c.addResource("8", 256);
        c.loadBitmaps();
        c.applyPalette(0, court, surfaces, c.gameState[0]);
        c.applyPalette(0, players, kits, c.gameState[5]);
        c.applyPalette(3, players, kits, c.gameState[6]);
        c.createBitmaps();

        assets = new Image[] {Image.createImage(128, 127)};
        c.drawCell(assets[0].getGraphics(), 0, 0, court >> 16, 0, null);
        extraAssets = new Image[] {Image.createImage(128, 127)};
        buffer = extraAssets[0].getGraphics();

        sprite[0] = c.addSprite(0, players, 0, 0, 0);
        sprite[1] = c.addSprite(0, players, 3, 0, 0);
        shadowSprite = c.addSprite(0, ball, 1, 0, 0);
        ballSprite = c.addSprite(0, ball, 0, 0, 0);
        c.setSpriteBounds(c.addSprite(0, score, 0, 0, 0), 1, 1, 1);
        setsText = c.addText(score, 0, "", 0);
        pointsText = c.addText(score, 0, "", 0);
        c.setFlagBits(setsText, (byte) 8);
        c.setFlagBits(pointsText, (byte) 8);
        c.setSpriteBounds(setsText, 25, 3, 0);
        c.setSpriteBounds(pointsText, 25, 11, 0);
        showScore();
        newPoint();
        place();
    }

    /** One frame; returns 1 when the match is over or left. Nothing moves while GameCanvas's timer runs:
     *  the versus screen's "Get ready!" at the start, the final score at the end. */
    int update() {
        GameCanvas c = GameCanvas.instance;
        tick++;
        if (!c.inputReady) {
            return 0;
        }
        if (state == OVER) {
            return 1;
        }
        if (paused) {
            c.setSpriteHidden((tick & 4) == 0);
            if ((c.keysJustPressed & 16) != 0) {
                paused = false;
                c.setSpriteHidden(false);
            } else if ((c.keysJustPressed & 256) != 0) {
                c.gameState[32] = 2;
                return 1;
            }
            return 0;
        }
        if ((c.keysJustPressed & 256) != 0) {
            pause();
            return 0;
        }

        int step = speed(0);
        int k = c.keysPressed;
        run(0, px[0] + ((k & 8) != 0 ? step : 0) - ((k & 4) != 0 ? step : 0),
            pz[0] + ((k & 1) != 0 ? step : 0) - ((k & 2) != 0 ? step : 0));
        moveOpponent();
        if (state == SERVE) {
            bx = px[server] + 6 * F;
            bz = pz[server];
            bh = 20 * F;
        }
        if ((c.keysJustPressed & 16) != 0) {
            swing(0);
            if (state == SERVE && server == 0) {
                userShot();
            }
        }

        if (state == SERVE) {
            if (server == 1 && --timer == 0) {
                swing(1);
                opponentShot();
            }
        } else {
            moveBall();
            if (state == PLAY && bounces == 1) {
                if (hitter == 1 && swing[0] > 0 && reach(0)) {
                    userShot();
                } else if (hitter == 0 && reach(1)) {
                    swing(1);
                    opponentShot();
                }
            }
            if (state == POINT && --timer == 0) {
                addPoint(winner);
                if (state != OVER) {
                    newPoint();
                }
            }
        }
        for (int side = 0; side < 2; side++) {
            if (swing[side] > 0) {
                swing[side]--;
            }
        }
        c.animateSprites();
        place();
        return 0;
    }

    /** While the timer that began the match runs, the versus screen stays as it was painted */
    void draw(Graphics g) {
        if (!GameCanvas.instance.inputReady && state != OVER) {
            return;
        }
        buffer.drawImage(assets[0], 0, 0, 0);
        GameCanvas.instance.drawSprites(buffer);
        g.drawImage(extraAssets[0], 0, 0, 0);
    }

    void pause() {
        paused = true;
    }

    /** Players' run speed in world units a frame, from their speed in record 1 */
    int speed(int side) {
        return (GameCanvas.instance.playerData[GameCanvas.instance.gameState[5 + side] * 2] + 4) * F / 4;
    }

    int skill(int side) {
        return GameCanvas.instance.playerData[GameCanvas.instance.gameState[5 + side] * 2 + 1];
    }

    /** Move a player inside its half and show it standing, running or swinging */
    void run(int side, int x, int z) {
        GameCanvas c = GameCanvas.instance;
        int near = side == 0 ? -6 * F : 54 * F;
        x = Math.max(-80 * F, Math.min(80 * F, x));
        z = Math.max(near, Math.min(near + 46 * F, z));
        int seq = side * 3 + (x != px[side] || z != pz[side] ? 1 : 0);
        px[side] = x;
        pz[side] = z;
        if (c.spriteSheet[sprite[side]] != (players & 0xFFFF) + side * 3 + 2 || c.isSpriteDone(sprite[side])) {
            c.setSpriteSequence(sprite[side], players, seq);
        }
    }

    void swing(int side) {
        GameCanvas c = GameCanvas.instance;
        swing[side] = 6;
        c.setSpriteSequence(sprite[side], players, side * 3 + 2);
        c.resetSpriteFlags(sprite[side]);
    }

    /** The opponent waits its reaction time, then runs to where the ball will pass it */
    void moveOpponent() {
        int x = px[1];
        if (state == PLAY) {
            if (hitter == 1) {
                x = 0;
            } else if (aiWait > 0) {
                aiWait--;
            } else if (vz > 0) {
                x = bx + vx * (pz[1] - bz) / vz;
            }
        }
        int step = speed(1);
        run(1, px[1] + Math.max(-step, Math.min(step, x - px[1])), pz[1]);
    }

    boolean reach(int side) {
        return Math.abs(bx - px[side]) <= REACH && Math.abs(bz - pz[side]) <= 10 * F && bh <= 24 * F;
    }

    /** The user's shot: held arrows aim it, a ball hit late or early goes wide */
    void userShot() {
        GameCanvas c = GameCanvas.instance;
        int k = c.keysPressed;
        int spread = 10 - skill(0);
        int tx = ((k & 8) != 0 ? 40 : (k & 4) != 0 ? -40 : 0) + c.randomInt(2 * spread) - spread;
        int tz = ((k & 1) != 0 ? 86 : (k & 2) != 0 ? 62 : 76) + c.randomInt(2 * spread) - spread;
        shoot(0, tx * F + (bx - px[0]) * 3 / 2, tz * F, 64);
        aiWait = shared[1][c.gameState[3] - 1];
    }

    /** The opponent's shot into the near half; by its skill and the level it may go wide or into the net */
    void opponentShot() {
        GameCanvas c = GameCanvas.instance;
        int level = c.gameState[3];
        int tx = c.randomInt(88) - 44;
        int tz = 8 + c.randomInt(32);
        if (c.randomInt(99) < (10 - skill(1)) * 5 / level) {
            if (c.randomInt(1) == 0) {
                tz = 45;
            } else {
                tx = tx < 0 ? -70 : 70;
            }
        }
        shoot(1, tx * F, tz * F, 40 + 8 * level + 2 * skill(1));
    }

    /** Send the ball from where it is to land at (tx, tz), moving at most speed units a frame in depth; a flight
     *  of t frames is made longer and higher until the ball is over the net in frame n, where it crosses it, for
     *  32 frames at most: a ball aimed at the net's foot (the opponent's miss) stays in it */
    void shoot(int side, int tx, int tz, int speed) {
        int t = Math.max(8, Math.abs(tz - bz) / speed) - 1;
        int n;
        do {
            t++;
            vz = (tz - bz) / t;
            vh = (GRAVITY * t * (t + 1) / 2 - bh) / t;
            n = (NET_Z - bz) / vz + 1;
        } while ((bz < NET_Z) != (tz < NET_Z) && t < 32 && bh + n * vh - GRAVITY * n * (n + 1) / 2 < NET_H);
        vx = (tx - bx) / t;
        hitter = side;
        bounces = 0;
        state = PLAY;
    }

    /** Fly the ball; the net, a bounce out or on the hitter's side, or a second bounce ends the point */
    void moveBall() {
        int z = bz;
        bx += vx;
        bz += vz;
        vh -= GRAVITY;
        bh += vh;
        if (state == PLAY && (z < NET_Z) != (bz < NET_Z) && bh < NET_H) {
            vx = 0;
            vz = 0;
            end(1 - hitter);
        }
        if (bh <= 0 && vh < 0) {
            int keep = shared[0][GameCanvas.instance.gameState[0]];
            bh = 0;
            vh = -vh * 3 / 5;
            vx = vx * keep / 100;
            vz = vz * keep / 100;
            if (state == PLAY && ++bounces == 1) {
                if ((bz < NET_Z) == (hitter == 0) || Math.abs(bx) > HALF_W || bz < 0 || bz > LENGTH) {
                    end(1 - hitter);
                }
            } else if (state == PLAY) {
                end(hitter);
            }
        }
    }

    void end(int side) {
        winner = side;
        state = POINT;
        timer = 25;
    }

    /** Points 0 15 30 40, deuce and advantage; a game, a set at gameState[2] games with a lead of 2, the match at gameState[1] sets */
    void addPoint(int side) {
        GameCanvas c = GameCanvas.instance;
        points[side]++;
        if (points[0] == 4 && points[1] == 4) {
            points[0] = 3;
            points[1] = 3;
        }
        if (points[side] > 3 && points[side] > points[1 - side] + 1) {
            points[0] = 0;
            points[1] = 0;
            gamesPlayed++;
            c.playSound(side + 1);
            if (++games[side] >= c.gameState[2] && games[side] > games[1 - side] + 1) {
                if (++sets[side] >= c.gameState[1]) {
                    c.gameState[32] = (byte) side;
                    c.startTimer(2000);
                    state = OVER;
                } else {
                    games[0] = 0;
                    games[1] = 0;
                }
            }
        }
        showScore();
    }

    void showScore() {
        GameCanvas c = GameCanvas.instance;
        c.setTextString(setsText, sets[0] + ":" + sets[1] + "  " + games[0] + ":" + games[1]);
        c.setTextString(pointsText, call(0) + ":" + call(1));
    }

    String call(int side) {
        if (points[side] > 3) {
            return "A";
        }
        if (points[1 - side] > 3) {
            return "-";
        }
        return "" + (points[side] == 3 ? 40 : points[side] * 15);
    }

    /** The server alternates by game, from the right and left by point */
    void newPoint() {
        int s = (points[0] + points[1]) % 2 == 0 ? 18 * F : -18 * F;
        server = gamesPlayed % 2;
        px[0] = s;
        pz[0] = -4 * F;
        px[1] = -s;
        pz[1] = 98 * F;
        vx = 0;
        vz = 0;
        vh = 0;
        bounces = 0;
        timer = 25;
        state = SERVE;
    }

    /** Put the sprites on the screen, front ones drawn last */
    void place() {
        GameCanvas c = GameCanvas.instance;
        for (int side = 0; side < 2; side++) {
            c.setSpriteBounds(sprite[side], sx(px[side], pz[side]), 118 - pz[side] / F, pz[side] / F + 900);
        }
        c.setSpriteBounds(shadowSprite, sx(bx, bz), 118 - bz / F, bz / F + 901);
        c.setSpriteBounds(ballSprite, sx(bx, bz), 118 - bz / F - bh / F, bz / F + 900);
    }

    /** Screen x of a point of the court: the court narrows from 56 px a side at the near baseline to 36 at the far one */
    static int sx(int x, int z) {
        return 64 + x * (36 * 94 + 20 * (94 - z / F)) / (94 * 56 * F);
    }
}
