/*
 * Builds the game's binary resources into one directory: a text table followed by int and byte
 * records, sprite groups stored as indexed PNG strips, palette blocks, two pictures, MIDI tunes
 * and an iMelody jingle. main runs the steps in a fixed order because they share static state.
 * menuGroup must come first, since it fills width, which measure reads when textsAndRecords checks
 * the texts. texts must fill T before textsAndRecords writes it out. All drawing uses Java2D with
 * antialiasing off, so pictures keep exact colours that png can look up in a palette; save then
 * writes each result, padded with zeros where a fixed size is given.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;
import static java.awt.RenderingHints.*;

/**
 * Writes every resource file of TennisOpen (formats: DESIGN.md) into the directory given as
 * argument: texts and records (13), sprite groups (1 2 5 6 7 9), palettes (8), pictures (4 10),
 * music (14 11 12 3) and the jingle (15). Run: java -Djava.awt.headless=true MakeResources.java dir
 */
public class MakeResources {
    /**
     * png puts this colour at index 0, and a one-byte tRNS chunk gives that index alpha 0; every
     * sprite canvas starts filled with it.
     */
    static final int KEY = 0xFF00FF; // colour of palette index 0 (transparent in sprites)
    /**
     * Prefix of the TrueType file names; font appends a style such as "-Bold" and ".ttf".
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/DejaVuSans";
    /**
     * Set by main from the first argument; save creates every output file inside it.
     */
    static File dir;

    /** Kits: skin, shirt, shorts, dark (hair, shoes, racket); 0 the user, 1..7 the opponents. */
    static final int[][] KITS = {
        {0xF0C08C, 0xFFFFFF, 0x2848C8, 0x302018}, {0xF0C08C, 0xD02828, 0x202020, 0x302018},
        {0xE0A878, 0xF0D820, 0x208040, 0x181818}, {0xF0C08C, 0x30A0E0, 0xFFFFFF, 0x503010},
        {0xC08858, 0xF08020, 0x303060, 0x181818}, {0xF0C08C, 0x8040B0, 0xC0C0C0, 0x302018},
        {0xE0A878, 0x282828, 0xD02828, 0x101010}, {0xF0C08C, 0x40C040, 0x804020, 0x302018}};
    /** Courts Clay, Grass, Hard: surround, surface, lines, net, posts. */
    static final int[][] COURTS = {
        {0x7A3420, 0xC8643C, 0xFFFFFF, 0x404040, 0x000000},
        {0x2E6E2E, 0x5AAA46, 0xFFFFFF, 0x404040, 0x000000},
        {0x3C8C46, 0x3C64B4, 0xFFFFFF, 0x404040, 0x000000}};
    /** Speed and skill (1..9) of the user and the seven opponents (names 244..250). */
    static final byte[] PLAYERS = {6, 6, 4, 4, 5, 4, 5, 5, 6, 5, 6, 7, 7, 7, 8, 8};
    /** Score glyphs, 4x5 pixels. */
    static final String[] SCORE = {
        "0 .##. #..# #..# #..# .##.", "1 .#.. ##.. .#.. .#.. ###.", "2 ###. ...# .##. #... ####",
        "3 ###. ...# .##. ...# ###.", "4 #..# #..# #### ...# ...#", "5 #### #... ###. ...# ###.",
        "6 .##. #... ###. #..# .##.", "7 #### ...# ..#. .#.. .#..", "8 .##. #..# .##. #..# .##.",
        "9 .##. #..# .### ...# .##.", ": .... .#.. .... .#.. ....", "- .... .... ###. .... ....",
        "A .##. #..# #### #..# #..#"};

    // Text ids chosen for the menu items and help (free triples)
    static final int EXHIBITION = 30, TOURNAMENT = 33, OPTIONS = 36, HELP = 39, ABOUT = 42,
        COURT = 45, SETS = 48, GAMES = 51, START = 54, SOUND = 57, JINGLE = 60, LEVEL = 63,
        LANGUAGE = 66, CONTINUE = 129, NEW = 132, KEYS = 135, RULES = 138;
    /**
     * Text table indexed by id; its 251 slots end exactly with the seven names at 244..250, and t
     * throws if an id runs past the end.
     */
    static final String[] T = new String[251];

    /**
     * Each t call stores German, English and French at id, id + 1 and id + 2, so ids used for one
     * text are three apart.
     */
    static void texts() {
        // Ids that no t call reaches become empty strings rather than null, which the matches
        // check in textsAndRecords could not handle.
        Arrays.fill(T, "");
        // 6 + 3r gives the ids 9, 12, 15 and 18.
        for (int r = 1; r <= 4; r++) t(6 + 3 * r, "Runde " + r, "Round " + r, "Tour " + r);
        t(21, "Viertelfinale", "Quarter final", "Quart de finale");
        t(24, "Halbfinale", "Semi final", "Demi-finale");
        t(27, "Finale", "Final", "Finale");
        t(EXHIBITION, "Einzelspiel", "Exhibition", "Match libre");
        t(TOURNAMENT, "Turnier", "Tournament", "Tournoi");
        t(OPTIONS, "Optionen", "Options", "Options");
        t(HELP, "Hilfe", "Help", "Aide");
        t(ABOUT, "Info", "About", "A propos");
        t(COURT, "Platz", "Court", "Surface");
        t(SETS, "Saetze", "Sets", "Sets");
        t(GAMES, "Spiele", "Games", "Jeux");
        t(START, "Start", "Start", "Jouer");
        t(SOUND, "Ton", "Sound", "Son");
        t(JINGLE, "Jingle", "Jingle", "Jingle");
        t(LEVEL, "Stufe", "Level", "Niveau");
        t(LANGUAGE, "Sprache", "Language", "Langue");
        t(69, "Sand", "Clay", "Terre");
        t(72, "Rasen", "Grass", "Gazon");
        t(75, "Hart", "Hard", "Dur");
        t(78, "Aus", "Off", "Non");
        t(81, "An", "On", "Oui");
        t(90, "Du", "You", "Toi");
        t(93, "gegen", "vs", "contre");
        t(102, "Runde gewonnen!", "Round won!", "Tour gagne !");
        t(105, "Der naechste", "The next", "Le prochain");
        t(108, "Gegner wartet.", "opponent waits.", "adversaire attend.");
        t(111, "Match verloren.", "Match lost.", "Match perdu.");
        t(114, "Mehr Glueck", "Better luck", "Plus de chance");
        t(117, "beim naechsten Mal!", "next time!", "la prochaine fois !");
        t(120, "Glueckwunsch!", "Congratulations!", "Bravo !");
        t(123, "Du bist der", "You are the", "Tu es le");
        t(126, "Champion!", "champion!", "champion !");
        t(CONTINUE, "Weiter", "Continue", "Continuer");
        t(NEW, "Neues Turnier", "New tournament", "Nouveau tournoi");
        t(KEYS, "Pfeile bewegen den Spieler. Feuer schlaegt auf und zurueck. Die rechte Softtaste"
                + " haelt an; dann setzt Feuer fort und die rechte Softtaste beendet das Match.",
            "Arrows move your player. Fire serves and swings. The right soft key pauses; then fire"
                + " resumes and the right soft key leaves the match.",
            "Les fleches deplacent le joueur. Feu sert et frappe. La touche droite met en pause;"
                + " puis feu reprend et la touche droite quitte le match.");
        // The leading newline makes the help split yield an empty first word; measure returns 0
        // for it, so the width check still passes.
        t(RULES, "\nSpiel den Ball ueber das Netz ins andere Feld. Aus, Netz oder zweiter Aufsprung"
                + " kosten den Punkt. 15, 30, 40, Spiel. Ein Satz braucht 2 Spiele Vorsprung.",
            "\nHit the ball over the net into the other half. Out, net or a second bounce loses"
                + " the point. 15, 30, 40, game. A set needs a lead of 2 games.",
            "\nRenvoie la balle par-dessus le filet dans l'autre moitie. Faute, filet ou double"
                + " rebond perd le point. 15, 30, 40, jeu. Un set exige 2 jeux d'avance.");
        t(204, "Los geht's!", "Get ready!", "En place !");
        // Ids 240..242 hold one language name each, in that language; menu 8 uses these three ids
        // directly.
        t(240, "Deutsch", "English", "Francais");
        // Seven names, one per opponent, fill 244..250 rather than one triple.
        t(244, "Bruno", "Dario", "Felix", "Hugo", "Marco", "Oskar", "Viktor");
    }

    static void t(int id, String... s) {
        // Copies as many strings as are given, starting at id.
        System.arraycopy(s, 0, T, id, s.length);
    }

    /** Menu entry: type (0 plain, 1 number, 2 Off/On, 3 court), gameState index, text, item id. */
    static int e(int type, int gs, int text, int item) {
        // Bit layout: type from bit 29, gameState index in bits 23..28 (cycle masks it with 0x3F),
        // text id in bits 12..22, item id in the low 12 bits; e(3, 0, COURT, 6) is 0x6002D006.
        return type << 29 | gs << 23 | text << 12 | item;
    }

    /** Record 3: menu id, key (mode | first selection << 4), entries. */
    static final int[][] MENUS = {
        {0, 0xF0, e(0, 0, EXHIBITION, 1), e(0, 0, TOURNAMENT, 2), e(0, 0, OPTIONS, 3),
            e(0, 0, HELP, 4), e(0, 0, ABOUT, 5)},
        {1, 3},
        {2, 0xF0, e(3, 0, COURT, 6), e(1, 1, SETS, 7), e(1, 2, GAMES, 8), e(0, 0, START, 9)},
        {3, 0xF0, e(2, 7, SOUND, 10), e(2, 8, JINGLE, 11), e(1, 3, LEVEL, 12), e(0, 0, LANGUAGE, 13)},
        {4, 1, e(0, 0, KEYS, 14), e(0, 0, RULES, 15)},
        {5, 0x00, e(0, 0, CONTINUE, 16), e(0, 0, NEW, 17)},
        {6, 2},
        {7, 4},
        {8, 0x00, e(0, 0, 240, 18), e(0, 0, 241, 19), e(0, 0, 242, 20)}};

    // Script ops (record 4)
    static int op(int op, int p1, int p2) {
        // Opcode in the top four bits, p1 from bit 8, p2 in the low eight bits; GOTO(2) is
        // 0x70000200.
        return op << 28 | p1 << 8 | p2;
    }
    static int IF(int gs, int v) { return op(1, gs, v); }
    static int SET(int gs, int v) { return op(8, gs, v); }
    static int GOTO(int menu) { return op(7, menu, 0); }
    static final int ELSE = op(2, 0, 0), ENDIF = op(3, 0, 0), MUSIC = op(12, 0, 0),
        STOP = op(13, 0, 0), PLAY_JINGLE = op(14, 0, 0), BACK = op(15, 0, 0), COST2 = op(11, 0, 2);
    /**
     * Drops the item id and keeps type, gameState and text in the low 20 bits under opcode 0xA;
     * the COURT entry gives 0xA006002D.
     */
    static int REBUILD(int entry) { return 0xA << 28 | entry >>> 12; }

    /** Item script: gameState[gs] steps a -> b -> c -> a, then its item is rebuilt. */
    static int[] cycle(int item, int entry, int a, int b, int c) {
        // Takes the gameState index back out of bits 23..28 of the menu entry.
        int gs = entry >> 23 & 0x3F;
        // A value equal to a becomes b, a value equal to b becomes c, and any other value, c
        // included, falls through to a.
        return new int[] {item, IF(gs, a), SET(gs, b), ELSE, IF(gs, b), SET(gs, c), ELSE, SET(gs, a),
            ENDIF, ENDIF, REBUILD(entry)};
    }

    static int[] language(int item, int k) {
        // Stores language k in gameState 9; while gameState 10 is still 0 it sets it to 1 and
        // jumps to menu 0 followed by COST2, and otherwise only runs BACK.
        return new int[] {item, SET(9, k), IF(10, 0), SET(10, 1), GOTO(0), COST2, ELSE, BACK, ENDIF};
    }

    /** Record 4: item id, ops (each script ends with -1 when written). */
    static final int[][] SCRIPTS = {
        {1, GOTO(2)}, {2, GOTO(5)}, {3, GOTO(3)}, {4, GOTO(4)}, {5, GOTO(6)},
        cycle(6, MENUS[2][2], 0, 1, 2), cycle(7, MENUS[2][3], 1, 2, 3), cycle(8, MENUS[2][4], 2, 4, 6),
        {9, SET(33, 2), SET(35, 1), GOTO(1)},
        {10, IF(7, 1), SET(7, 0), STOP, ELSE, SET(7, 1), MUSIC, ENDIF, REBUILD(MENUS[3][2])},
        {11, IF(8, 1), SET(8, 0), ELSE, SET(8, 1), PLAY_JINGLE, ENDIF, REBUILD(MENUS[3][3])},
        cycle(12, MENUS[3][4], 1, 2, 3),
        {13, GOTO(8)},
        {16, IF(22, 1), SET(33, 3), GOTO(1), ENDIF},
        {17, SET(19, 0), SET(22, 1), SET(33, 3), SET(35, 1), GOTO(1)},
        language(18, 0), language(19, 1), language(20, 2)};

    /** Tunes: note and octave : length in eighths, at 150 bpm. */
    static final String INTRO = "C5:1 E5:1 G5:2 E5:1 G5:1 C6:2 B5:1 G5:1 E5:2 F5:1 A5:1 C6:2 B5:1 D6:1 C6:4",
        WON = "C5:1 E5:1 G5:1 C6:3", LOST = "G4:2 D#4:2 C4:4",
        MENU = "G4:1 C5:1 E5:1 C5:1 A4:1 C5:1 F5:2 G4:1 B4:1 D5:1 B4:1 C5:4",
        FANFARE = "C5:1 C5:1 G5:2 E5:1 C6:3";

    /**
     * Indexed by sprite number in group 5 (245 glyph-range sprites plus two arrows); measure reads
     * entry 3 + c - 32.
     */
    static short[] width = new short[247]; // menu glyph widths, for the text checks

    public static void main(String[] a) throws Exception {
        dir = new File(a[0]);
        dir.mkdirs();
        // Must come first: it fills width, which textsAndRecords needs for its width checks.
        save("5", menuGroup(), 7392);
        texts();
        // texts has to run before this call, which writes T and then the records.
        save("13", textsAndRecords(), 4649);
        save("1", courtGroup(), 3280);
        save("6", ballGroup(), 1184);
        save("7", scoreGroup(), 672);
        save("9", playerGroup(), 13232);
        save("2", introGroup(), 2448);
        save("8", palettes(), 512);
        // Both pictures take their palettes from the colours they contain; size 0 writes them
        // without padding.
        save("10", png(logo(), false), 0);
        save("4", png(background(), false), 0);
        save("14", midi(80, INTRO), 0);
        save("11", midi(80, WON), 0);
        save("12", midi(80, LOST), 0);
        // The second argument of midi is the program-change byte that sets the instrument of the
        // single track.
        save("3", midi(11, MENU), 0);
        save("15", imelody(FANFARE).getBytes("US-ASCII"), 0);
    }

    static void check(boolean ok, String what) {
        // Stops the whole run; main lets the exception escape, so no later resource gets written.
        if (!ok) throw new IllegalStateException(what);
    }

    /** Writes a resource, padded with zero bytes to size (if size > 0). */
    static void save(String name, byte[] b, int size) throws IOException {
        // Size 0 means unpadded; otherwise data longer than the slot is rejected.
        check(b.length <= size || size == 0, "resource " + name + ": " + b.length + " bytes > " + size);
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            // Arrays.copyOf fills the tail up to size with zero bytes.
            o.write(size == 0 ? b : Arrays.copyOf(b, size));
        }
    }

    /**
     * DataOutputStream over a byte array, so shorts and ints come out big-endian.
     */
    static class Buf extends DataOutputStream {
        Buf() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }

        /**
         * Writes each value as 16 bits, keeping its low 16 bits, and returns this so calls can be
         * chained.
         */
        Buf s(int... shorts) throws IOException {
            for (int v : shorts) writeShort(v);
            return this;
        }
    }

    // ---- resource 13 ----

    static byte[] textsAndRecords() throws IOException {
        // Starts with the number of texts, 251, as a short.
        Buf b = new Buf().s(T.length);
        for (int id = 0; id < T.length; id++) {
            String s = T[id];
            // Ids 135..140 are the two help texts in all three languages.
            boolean help = id >= KEYS && id < RULES + 3;
            // Only printable ASCII and newline may appear, and neither help text may be blank in
            // any language.
            check(s.matches("[ -~\n]*") && !(help && s.isBlank()), "text " + id + " is not ASCII or empty help");
            // Help texts are wrapped, so each word must fit alone; every other text must fit as
            // one line, 122 pixels at most.
            for (String w : help ? s.split("[ \n]") : new String[] {s})
                check(measure(w) < 123, "text " + id + ": \"" + w + "\" is wider than 122 pixels");
            // The length counts the zero terminator, so "Off" is written as 4, 'O', 'f', 'f', 0;
            // writeBytes keeps the low byte of each char, which is enough after the ASCII check.
            b.s(s.length() + 1).writeBytes(s);
            b.write(0);
        }
        // The text part has a fixed size of 3744 bytes, and the record header starts right after
        // it.
        check(b.size() <= 3744, "texts end at " + b.size() + " > 3744");
        b.write(new byte[3744 - b.size()]);

        Buf[] rec = {new Buf(), new Buf(), new Buf(), new Buf()};
        rec[0].s(PLAYERS.length).write(PLAYERS);
        rec[1].s(6, 2).write(new byte[] {70, 95, 85, 10, 6, 3}); // bounce % Clay Grass Hard; reaction per level
        // Marks each menu id with the top bit, so menus 0 and 8 start with 0x80000000 and
        // 0x80000008, the values the test launcher compares currentId with.
        ints(rec[2], MENUS, 0x80000000);
        ints(rec[3], SCRIPTS, 0);
        // The header has five shorts (10 bytes); the short at 3744 + 2r holds the distance from
        // itself to record r's data.
        int head = 10; // record r's header at 3744 + head: record 0 (unused) shares record 1's
        b.s(head);
        for (int r = 1; r <= 4; r++) {
            // Record r is rec[r - 1]; entry 1 sits at 3746 and holds 8, which points to 3754,
            // where rec[0] begins, and entry 0 (value 10) points to the same place.
            b.s(head - 2 * r);
            head += rec[r - 1].size();
        }
        // Records follow the header back to back, in the order the offsets assume.
        for (Buf r : rec) b.write(r.bytes());
        return b.bytes();
    }

    /** Int record: count, then each row (first value or'ed with mark) followed by -1. */
    static void ints(Buf b, int[][] rows, int mark) throws IOException {
        // The count covers every int written: each row plus its -1 terminator, so row {1, 3}
        // counts 3.
        b.s(Arrays.stream(rows).mapToInt(r -> r.length + 1).sum());
        for (int[] r : rows) {
            // Only a row's first value gets the mark.
            b.writeInt(r[0] | mark);
            for (int i = 1; i < r.length; i++) b.writeInt(r[i]);
            b.writeInt(-1);
        }
    }

    /** Width of a text in the menu font as GameCanvas.measureWidth(text, 1, 0, 3) gives it. */
    static int measure(String s) {
        // A space advances 2 pixels without a gap, and each glyph advances its width plus 1.
        int x = 0, max = 0;
        for (char c : s.toCharArray()) {
            if (c == ' ') x += 2;
            else if (c != '\n') max = (x += width[3 + c - 32] + 1) - 1;
        }
        return max;
    }

    // ---- pictures ----

    static BufferedImage canvas(int w, int h, int bg) {
        // Opaque RGB image, so every pixel has an exact colour for png to look up.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(gfx(im), bg, rect(0, 0, w, h));
        return im;
    }

    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Without antialiasing, edges use only the fill colour; png throws when a pixel's colour
        // is missing from a given palette.
        g.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(KEY_TEXT_ANTIALIASING, VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static Rectangle rect(int x, int y, int w, int h) {
        return new Rectangle(x, y, w, h);
    }

    static void fill(Graphics2D g, int rgb, Shape s) {
        g.setColor(new Color(rgb));
        g.fill(s);
    }

    static Font font(String style, float size) throws Exception {
        // The file gives a 1-point font, and deriveFont scales it to size.
        return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + style + ".ttf")).deriveFont(size);
    }

    static void text(Graphics2D g, int rgb, Font f, String s, int cx, int baseline) {
        g.setFont(f);
        g.setColor(new Color(rgb));
        // Centres the string horizontally on cx; baseline is the y of the text baseline, not its
        // top.
        g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, baseline);
    }

    /** Indexed PNG (PLTE right after IHDR); the palette is pal, or the image's colours in order. */
    static byte[] png(BufferedImage im, boolean trns, int... pal) throws IOException {
        int w = im.getWidth(), h = im.getHeight();
        if (pal.length == 0) {
            Set<Integer> cols = new LinkedHashSet<>();
            // Adding the transparent colour first gives it index 0, the index the tRNS chunk makes
            // transparent.
            if (trns) cols.add(KEY);
            // LinkedHashSet keeps first-seen order and drops repeated colours.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) cols.add(im.getRGB(x, y) & 0xFFFFFF);
            pal = cols.stream().mapToInt(Integer::intValue).toArray();
        }
        // Smallest PNG depth that holds the palette: 3 colours take 2 bits, 5 colours take 4.
        int bits = pal.length > 16 ? 8 : pal.length > 4 ? 4 : pal.length > 2 ? 2 : 1;
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        try (DeflaterOutputStream o = new DeflaterOutputStream(z, d)) {
            for (int y = 0; y < h; y++) {
                // Every scanline starts with filter type 0 (none), as PNG requires.
                o.write(0);
                int acc = 0, n = 0;
                for (int x = 0; x < w; x++) {
                    int rgb = im.getRGB(x, y) & 0xFFFFFF, i = 0;
                    while (pal[i] != rgb) check(++i < pal.length, "colour not in palette: " + rgb);
                    // Packs pixels from the high bits down; since bits divides 8, n reaches
                    // exactly 8 at each full byte.
                    acc = acc << bits | i;
                    if ((n += bits) == 8) {
                        o.write(acc);
                        acc = n = 0;
                    }
                }
                // Left-aligns a partial last byte: width 7 at 2 bits leaves 3 pixels (n 6),
                // shifted up by 2.
                if (n > 0) o.write(acc << 8 - n);
            }
        }
        // DeflaterOutputStream does not end a Deflater it was handed, so its native memory is
        // released here.
        d.end();
        Buf b = new Buf();
        b.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width, height, bit depth and colour type 3 (indexed); the three remaining bytes stay 0
        // for compression, filter and interlace.
        chunk(b, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) bits).put((byte) 3).array());
        b.write(plte(pal));
        // One alpha byte of 0 makes only index 0 transparent; the other entries stay opaque.
        if (trns) chunk(b, "tRNS", new byte[1]);
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.bytes();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as PNG specifies.
        crc.update(type.getBytes());
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    static byte[] plte(int... pal) throws IOException { // the whole chunk
        byte[] d = new byte[pal.length * 3];
        // Byte i of an RGB triple takes red (shift 16), green (shift 8) or blue (shift 0) of
        // colour i / 3; the cast keeps the low 8 bits.
        for (int i = 0; i < d.length; i++) d[i] = (byte) (pal[i / 3] >> 16 - 8 * (i % 3));
        Buf b = new Buf();
        chunk(b, "PLTE", d);
        return b.bytes();
    }

    /** Palette resource 8: the kits at 0, the courts at 256. */
    static byte[] palettes() throws IOException {
        // Each kit block holds a full PLTE chunk of five colours (12 + 15 = 27 bytes) behind its
        // length, with index 0 transparent and the other four in the same order as the player
        // group's palette.
        Buf b = new Buf().s(KITS.length);
        for (int[] k : KITS) block(b, plte(KEY, k[0], k[1], k[2], k[3]));
        // Eight 29-byte blocks plus the count take 234 bytes, so zeros pad the kits out to offset
        // 256.
        b.write(new byte[256 - b.size()]);
        b.s(COURTS.length);
        // Court blocks keep COURTS' column order, which is the palette order used by courtGroup.
        for (int[] c : COURTS) block(b, plte(c));
        return b.bytes();
    }

    static void block(Buf b, byte[] d) throws IOException {
        // Length-prefixed block: a short with the byte count, then the bytes.
        b.s(d.length).write(d);
    }

    /** A sprite: picture pic in image img with its offsets, or (pic null) a copy of sprite img. */
    record Spr(int img, BufferedImage pic, int ox, int oy) {}

    static Spr copy(int n) {
        // No picture: the sprite stands for sprite n.
        return new Spr(n, null, 0, 0);
    }

    /**
     * Sprite group: header, images (each the vertical strip of its sprites' pictures, palette pal),
     * sprites (a copy of a later sprite is written out in full), sequences {loop, sprite, frames, ...}.
     */
    static byte[] group(List<Spr> sprites, boolean trns, int[] pal, int[]... seqs) throws IOException {
        List<BufferedImage> strips = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        for (Spr s : sprites) {
            // old is the strip built so far for image img, or null if that image has no strip yet.
            BufferedImage p = s.pic(), old = s.img() < strips.size() ? strips.get(s.img()) : null;
            if (p == null) {
                // A copy adds no picture to any strip; null holds its place in rows.
                rows.add(null);
                continue;
            }
            // The new picture goes below everything already in the strip.
            int y = old == null ? 0 : old.getHeight();
            // The strip grows to the wider of the two widths and the sum of the heights, with KEY
            // in any gap so that gap stays transparent.
            BufferedImage im = canvas(Math.max(y == 0 ? 1 : old.getWidth(), p.getWidth()), y + p.getHeight(), KEY);
            im.createGraphics().drawImage(old, 0, 0, null);
            im.createGraphics().drawImage(p, 0, y, null);
            if (old == null) strips.add(im);
            else strips.set(s.img(), im);
            // Row: image, y within the strip, width, height and the two offsets.
            rows.add(new int[] {s.img(), y, p.getWidth(), p.getHeight(), s.ox(), s.oy()});
        }
        // Header: 0, sequence count, total frames (each sequence holds length / 2 sprite-frame
        // pairs), sprite count, image count.
        Buf b = new Buf().s(0, seqs.length, Arrays.stream(seqs).mapToInt(q -> q.length / 2).sum(), sprites.size(), strips.size());
        for (BufferedImage im : strips) block(b, png(im, trns, pal));
        for (int i = 0; i < sprites.size(); i++) {
            int n = sprites.get(i).pic() == null ? sprites.get(i).img() : i;
            // A copy of an earlier sprite is the single short 0x4000 | n, so 34 becomes 0x4022;
            // otherwise the target's full row is written, which also covers a sprite's own row
            // when n equals i.
            b.s(n < i ? new int[] {0x4000 | n} : rows.get(n));
        }
        for (int[] q : seqs) {
            // Frame count in the high byte, loop flag in the low byte; {1, 1, 3, 2, 3} gives
            // 0x0201.
            b.s(q.length / 2 << 8 | q[0]);
            // Each frame is two shorts: 0, then sprite << 8 | frames, so sprite 1 for 3 gives
            // 0x0103.
            for (int j = 1; j < q.length; j += 2) b.s(0, q[j] << 8 | q[j + 1]);
        }
        return b.bytes();
    }

    /** Group 5: soft keys 0-2, glyphs 3 + (c - 32), copies up to 244, arrows 245 and 246. */
    static byte[] menuGroup() throws Exception {
        Font f = font("", 10);
        List<Spr> spr = new ArrayList<>();
        for (String s : new String[] {"OK", "Back", "Exit"}) {
            BufferedImage p = canvas(26, 12, KEY);
            Graphics2D g = gfx(p);
            g.setColor(Color.BLACK);
            // Black rounded key with a white centred label; both colours are in this group's
            // palette.
            g.fillRoundRect(0, 0, 26, 12, 5, 5);
            text(g, 0xFFFFFF, f, s, 13, 10);
            spr.add(new Spr(0, p, 0, 0));
        }
        for (char c = 32; c < 127; c++) {
            BufferedImage p = canvas(20, 16, KEY);
            // Every printable ASCII char is drawn black, centred at x 10 with its baseline at 10.
            text(gfx(p), 0, f, "" + c, 10, 10);
            Rectangle r = null; // the ink
            // Scans all 320 pixels and grows r to the bounding box of anything not KEY.
            for (int i = 0; i < 320; i++)
                if ((p.getRGB(i % 20, i / 20) & 0xFFFFFF) != KEY)
                    r = rect(i % 20, i / 20, 1, 1).union(r == null ? rect(i % 20, i / 20, 1, 1) : r);
            // The crop keeps r.y as its y offset, so glyphs stay on their baseline; a char without
            // ink becomes a copy of '?', sprite 34.
            spr.add(r == null ? copy(3 + '?' - 32) : new Spr(0, p.getSubimage(r.x, r.y, r.width, r.height), 0, r.y));
        }
        while (spr.size() < 245) spr.add(copy(3 + '?' - 32));
        for (int up = 1; up >= 0; up--) {
            BufferedImage p = canvas(7, 4, KEY);
            // Row r is 2r + 1 pixels wide, centred on x 3; up = 1 widens downward, giving an arrow
            // pointing up at 245, and up = 0 mirrors it at 246.
            for (int r = 0; r < 4; r++) fill(gfx(p), 0, rect(3 - r, up == 1 ? r : 3 - r, 2 * r + 1, 1));
            spr.add(new Spr(0, p, 0, 0));
        }
        for (int i = 0; i < spr.size(); i++)
            width[i] = (short) (spr.get(i).pic() == null ? spr.get(spr.get(i).img()) : spr.get(i)).pic().getWidth();
        return group(spr, true, new int[] {KEY, 0, 0xFFFFFF}, new int[] {1, 0, 1});
    }

    static int hw(int y) { // half width of the court at row y
        // Grows linearly from 36 at the far baseline (y 24) to 56 at the near one (y 118), using
        // integer division; y 71 gives 46.
        return 36 + 20 * (y - 24) / 94;
    }

    /** Group 1: the court, palette surround, surface, lines, net, posts (Hard). */
    static byte[] courtGroup() throws IOException {
        // Drawn in Hard colours with palette c, so palette index k plays the role of column k of
        // COURTS.
        int[] c = COURTS[2];
        BufferedImage im = canvas(128, 127, c[0]);
        Graphics2D g = gfx(im);
        for (int y = 24; y <= 118; y++) {
            // Each row gets a surface span with sideline pixels at both ends.
            fill(g, c[1], rect(64 - hw(y), y, 2 * hw(y) + 1, 1));
            im.setRGB(64 - hw(y), y, c[2]);
            im.setRGB(64 + hw(y), y, c[2]);
        }
        // Baselines at 24 and 118, service lines at 46 and 96.
        for (int y : new int[] {24, 46, 96, 118}) fill(g, c[2], rect(64 - hw(y), y, 2 * hw(y) + 1, 1));
        // Centre service line from 46 to 96 inclusive, 51 rows.
        fill(g, c[2], rect(64, 46, 1, 51)); // centre line and marks
        fill(g, c[2], rect(64, 24, 1, 3));
        fill(g, c[2], rect(64, 116, 1, 3));
        // The net reaches 4 pixels beyond the sidelines at row 71: n = 46 + 4 = 50.
        int n = hw(71) + 4;
        // Net rows 64..71 with a line-coloured top row; the posts reach up 2 rows higher.
        fill(g, c[3], rect(64 - n, 64, 2 * n + 1, 8));
        fill(g, c[2], rect(64 - n, 64, 2 * n + 1, 1));
        fill(g, c[4], rect(64 - n, 62, 2, 10));
        fill(g, c[4], rect(63 + n, 62, 2, 10));
        // One opaque sprite, without transparency.
        return group(List.of(new Spr(0, im, 0, 0)), false, c, new int[] {1, 0, 1});
    }

    /** Pixel art from strings of digits (palette indices; anything else is index 0). */
    static BufferedImage pixels(int[] pal, int w, String... rows) {
        // Height is the row count; cells past a row's end keep pal[0].
        BufferedImage im = canvas(w, rows.length, pal[0]);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++)
                if (Character.isDigit(rows[y].charAt(x))) im.setRGB(x, y, pal[rows[y].charAt(x) - '0']);
        return im;
    }

    /** Group 6: ball 0 and shadow 1. */
    static byte[] ballGroup() throws IOException {
        int[] pal = {KEY, 0xD8F040, 0x303030};
        // Offsets put the ball's centre on its position and centre the shadow just above it; each
        // sprite has its own sequence.
        return group(List.of(new Spr(0, pixels(pal, 4, ".11.", "1111", "1111", ".11."), -2, -2),
            new Spr(0, pixels(pal, 4, "2222", ".22."), -2, -1)), true, pal, new int[] {1, 0, 1}, new int[] {1, 1, 1});
    }

    /** Group 7: glyph of ASCII 32 + k as sprite k (k < 34), the score panel as sprite 34. */
    static byte[] scoreGroup() throws IOException {
        int[] pal = {KEY, 0xFFFFFF, 0x101830};
        // All 34 sprites start as copies of '0' (sprite 16), so chars without a pattern show a
        // zero.
        List<Spr> spr = new ArrayList<>(Collections.nCopies(34, copy('0' - 32)));
        for (String s : SCORE) {
            // Splitting by spaces gives the char, then five 4-pixel rows; '#' becomes white index
            // 1 and '.' stays transparent.
            String[] r = s.replace('#', '1').split(" ");
            // Empty first and last rows plus the 7-pixel width give each glyph transparent
            // margins; ':', '-' and 'A' land at 26, 13 and 33.
            spr.set(r[0].charAt(0) - 32, new Spr(0, pixels(pal, 7, "", r[1], r[2], r[3], r[4], r[5], ""), 0, 0));
        }
        // Sprite 34 is a solid 48x18 panel in the dark colour.
        spr.add(new Spr(0, canvas(48, 18, pal[2]), 0, 0));
        return group(spr, true, pal, new int[] {1, 34, 1});
    }

    /**
     * A player in a 20x24 box (feet centre at 10,24) scaled by s: seen from the front or the
     * back, legs 0 stand, 1 and 2 run, racket 0 rest, 1 back, 2 level, 3 follow-through.
     */
    static BufferedImage player(double s, int[] k, boolean front, int legs, int racket) {
        BufferedImage im = canvas((int) Math.round(20 * s), (int) Math.round(24 * s), KEY);
        Graphics2D g = gfx(im);
        // After scaling, all drawing below uses the 20x24 box's coordinates.
        g.scale(s, s);
        int lx = new int[] {7, 5, 8}[legs], hx = new int[] {14, 15, 14, 7}[racket],
            hy = new int[] {13, 14, 9, 7}[racket];
        // The second leg mirrors the first about the body: standing legs sit at x 7 and 11.
        for (int x : new int[] {lx, 18 - lx}) {
            fill(g, k[0], rect(x, 17, 2, 6));
            fill(g, k[3], rect(x, 22, 2, 2));
        }
        fill(g, k[2], rect(6, 14, 8, 3));
        fill(g, k[1], rect(6, 7, 8, 7));
        fill(g, k[0], rect(4, 8, 2, 6));
        fill(g, k[0], new Ellipse2D.Double(7, 1, 6, 6));
        // Hair covers 3 of the head's 6 pixels from the front and 5 from the back.
        fill(g, k[3], new Ellipse2D.Double(7, 1, 6, front ? 3 : 5));
        // The racket arm is a 2-pixel stroke from the shoulder at (13, 8) to the hand at (hx, hy).
        fill(g, k[0], new BasicStroke(2).createStrokedShape(new Line2D.Double(13, 8, hx, hy)));
        // Turns the racket about the hand by the pose's angle; handle and head are drawn in the
        // turned frame.
        g.rotate(Math.toRadians(new int[] {-80, 60, -40, -130}[racket]), hx, hy);
        fill(g, k[3], rect(hx, hy - 1, 3, 2));
        fill(g, k[3], new Ellipse2D.Double(hx + 2, hy - 2, 5, 4));
        return im;
    }

    /** Group 9: image 0 near player (sprites 0-5), image 1 far player (6-11), kit 0 palette. */
    static byte[] playerGroup() throws IOException {
        int[] k = KITS[0];
        List<Spr> spr = new ArrayList<>();
        for (int far = 0; far < 2; far++)
            for (int p = 0; p < 6; p++) {
                // Pose p: legs p for 1 and 2, else 0; racket 0 for p below 3, else 1..3. The far
                // player is 0.68 scale, 14x16 after rounding, and faces the front.
                BufferedImage im = player(1 - 0.32 * far, k, far == 1, p == 1 || p == 2 ? p : 0, p < 3 ? 0 : p - 2);
                // Offsets place the feet's centre on the sprite's position.
                spr.add(new Spr(far, im, -im.getWidth() / 2, -im.getHeight()));
            }
        // Per player: standing loop, a looping run alternating sprites 1 and 2, and a one-shot
        // swing 3, 4, 5 for 2, 2 and 4 frames; the far player repeats this at 6..11. The palette
        // order matches the kit blocks of palettes.
        return group(spr, true, new int[] {KEY, k[0], k[1], k[2], k[3]}, new int[] {1, 0, 1},
            new int[] {1, 1, 3, 2, 3}, new int[] {0, 3, 2, 4, 2, 5, 4}, new int[] {1, 6, 1},
            new int[] {1, 7, 3, 8, 3}, new int[] {0, 9, 2, 10, 2, 11, 4});
    }

    /** Group 2: intro figures 0 and 5, background tiles 1-4. */
    static byte[] introGroup() throws IOException {
        // Large figure seen from the back, running, racket level.
        List<Spr> spr = new ArrayList<>(List.of(new Spr(0, player(1.65, KITS[0], false, 1, 2), 0, 0)));
        for (int t = 0; t < 4; t++) {
            BufferedImage p = canvas(32, 32, COURTS[2][1]);
            // Tile t carries a white vertical and horizontal line at offset 8t, so the four tiles
            // show the lines in four positions.
            fill(gfx(p), 0xFFFFFF, rect(8 * t, 0, 2, 32));
            fill(gfx(p), 0xFFFFFF, rect(0, 8 * t, 32, 2));
            spr.add(new Spr(0, p, 0, 0));
        }
        spr.add(new Spr(0, player(1.25, KITS[1], true, 2, 3), 0, 0));
        // An empty palette makes png take the strip's own colours; all six sprites share image 0.
        return group(spr, true, new int[0], new int[] {1, 0, 1});
    }

    static void ball(Graphics2D g, int x, int y, int d) { // with its two seams
        fill(g, 0xD8F040, new Ellipse2D.Double(x, y, d, d));
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, d / 10f)));
        // Two white arcs of 100 degrees, from the left edge facing right and from the right edge
        // facing left; the stroke is a tenth of the diameter, at least 1.
        for (int i = 0; i < 2; i++) g.draw(new Arc2D.Double(x + d * (1.4 * i - 0.6), y + d * 0.1, d * 0.8, d * 0.8, 180 * i - 50, 100, Arc2D.OPEN));
    }

    /** Resource 10: the title picture (128x127; text 204 goes over its lower part). */
    static BufferedImage logo() throws Exception {
        BufferedImage im = canvas(128, 127, 0x8EC8F0);
        Graphics2D g = gfx(im);
        // Court surface from y 82 down, with a white line at 88..89.
        fill(g, COURTS[2][1], rect(0, 82, 128, 45));
        fill(g, 0xFFFFFF, rect(0, 88, 128, 2));
        text(g, 0x1A2A6A, font("-Bold", 17), "TennisOpen", 64, 22);
        ball(g, 22, 46, 26);
        // The racket is drawn rotated 25 degrees about (82, 56); the rotation stays in effect for
        // the rest of the drawing.
        g.rotate(Math.toRadians(25), 82, 56);
        fill(g, 0x503020, rect(79, 74, 6, 24));
        fill(g, 0xB42828, new Ellipse2D.Double(66, 30, 32, 44));
        fill(g, 0xF0F0F0, new Ellipse2D.Double(70, 34, 24, 36));
        // Strings are clipped to the inner oval; the loop draws 8 lines in each direction, 5
        // pixels apart.
        g.clip(new Ellipse2D.Double(70, 34, 24, 36));
        for (int i = 0; i < 40; i += 5) {
            fill(g, 0x909090, rect(66 + i, 30, 1, 44));
            fill(g, 0x909090, rect(66, 30 + i, 32, 1));
        }
        return im;
    }

    /** Resource 4: the menu background (header band y 0..30, light field below). */
    static BufferedImage background() throws Exception {
        BufferedImage im = canvas(128, 127, 0xE6EEDC);
        Graphics2D g = gfx(im);
        g.setColor(new Color(0xF8FCF4));
        // Light frame over x 8..119, y 36..122, split by a line at y 79.
        g.drawRect(8, 36, 111, 86);
        g.drawLine(8, 79, 119, 79);
        fill(g, 0x2E6E2E, rect(0, 0, 128, 31));
        fill(g, 0xFFFFFF, rect(0, 30, 128, 1));
        text(g, 0xFFFFFF, font("-Bold", 15), "TennisOpen", 64, 21);
        // A small ball at each end of the header band.
        ball(g, 2, 10, 10);
        ball(g, 116, 10, 10);
        return im;
    }

    // ---- sounds ----

    /** A tune token (note, optional #, octave : eighths): {MIDI note, length in eighths}. */
    static int[] note(String tok) {
        int o = tok.indexOf(':');
        // Octave digit is the char before ':'; the semitone is the note's index in "C D EF G A B",
        // and '#' adds 1. "D#4:2" gives 12 * 5 + 3 = 63 for 2 eighths, and C4 is 60.
        return new int[] {12 * (tok.charAt(o - 1) - '0' + 1) + "C D EF G A B".indexOf(tok.charAt(0))
            + (tok.charAt(1) == '#' ? 1 : 0), Integer.parseInt(tok.substring(o + 1))};
    }

    /** Standard MIDI file, format 0, 96 ticks a quarter. */
    static byte[] midi(int program, String tune) throws IOException {
        Buf t = new Buf();
        // Delta 0 tempo meta of 0x061A80 = 400000 microseconds per quarter (150 bpm), then delta 0
        // program change on channel 0.
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x06, 0x1A, (byte) 0x80, 0, (byte) 0xC0, (byte) program});
        for (String tok : tune.split(" ")) {
            int[] n = note(tok);
            // Each note starts at delta 0, right after the previous note-off, with velocity 96.
            t.write(new byte[] {0, (byte) 0x90, (byte) n[0], 96});
            // 96 ticks a quarter make 48 per eighth; "C6:4" waits 192 ticks.
            vlq(t, 48 * n[1]);
            // Note-off keeps its full status byte rather than relying on running status.
            t.write(new byte[] {(byte) 0x80, (byte) n[0], 0});
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        Buf m = new Buf();
        m.writeBytes("MThd");
        // Header length 6, format 0, one track, division 96.
        m.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        m.writeBytes("MTrk");
        m.writeInt(t.size());
        m.write(t.bytes());
        return m.bytes();
    }

    static void vlq(Buf b, int v) throws IOException { // values below 16384
        // Up to two bytes: the high 7 bits carry the continuation flag; 192 becomes 0x81 0x40.
        if (v > 127) b.write(0x80 | v >> 7);
        b.write(v & 127);
    }

    /** The same tune as iMelody (octave *n holds A = 55 << n Hz). */
    static String imelody(String tune) {
        // Lengths indexed by eighths: 1 "3", 2 "2", 3 "2.", 4 "1", 6 "1.", 8 "0"; indices 0, 5 and
        // 7 add nothing.
        String[] names = "c #c d #d e f #f g #g a #a b".split(" "), lengths = {"", "3", "2", "2.", "1", "", "1.", "", "0"};
        StringBuilder m = new StringBuilder();
        for (String tok : tune.split(" ")) {
            int[] n = note(tok);
            // MIDI note / 12 - 2 gives the octave, so "C6:3" (84) becomes "*5c2.".
            m.append("*" + (n[0] / 12 - 2) + names[n[0] % 12] + lengths[n[1]]);
        }
        // Every line ends with CR LF.
        return "BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\nMELODY:" + m + "\r\nEND:IMELODY\r\n";
    }
}
