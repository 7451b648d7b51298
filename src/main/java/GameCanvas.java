import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Set by hideNotify; the next paintMenus call consumes it and sets every redraw bit, so the
	 * menu is repainted in full once the canvas is shown again.
	 */
	boolean hidden;
    /**
     * Set by the constructor; many methods call through it even on this same object, so it must be
     * assigned before any of them run.
     */
    public static GameCanvas instance = null;
    /**
     * Selects the active screen in pollInput and paint: 3 is the title sequence, 1 the menus and 2
     * the GameScreen.
     */
    byte screenState;
    Random random;
    byte[] playerData;
    /**
     * Pairs of resource name and MIME type; sound id n uses entries 2n and 2n+1.
     */
    String[] soundFiles = {
        "14", "audio/midi", 
        "11", "audio/midi", 
        "12", "audio/midi", 
        "3", "audio/midi"
    };

    /**
     * One realized Player per sound id, left null when creation fails, which playSound and
     * stopSounds check for.
     */
    Player[] sounds = new Player[4];
    int currentSound;

    /**
     * The index of a name here is the resId used by every reader method. The name "8" occurs
     * twice, so findResource("8", ...) returns the first of the two.
     */
    String[] resourceNames = {
        "13",
        "9",
        "7",
        "6",
        "1",
        "5",
        "2",
        "8",
        "8"
    };

    /**
     * Byte counts read for the entry of resourceNames at the same index; readFully fails if a
     * stream holds fewer bytes.
     */
    int[] resourceSizes = {
        4649, 13232, 672, 1184, 3280, 7392, 2448, 512, 512
    };
    byte[][] resourceData;
    /**
     * Read cursor per resource; every read call advances it, and findResource or rewindResource
     * set it back to zero.
     */
    int[] resourcePositions;
    Image[] images;
    int[] cells;
    int[] cellIndex;
    String textData;
    short textCount;
    int[] textOffsets;
    /**
     * Text ids of the round names, indexed by gameState[19]. Like the tables below they pass
     * through getText, which shifts ids below 240 by gameState[9], so 90 is shifted while 244 to
     * 250 are used as given.
     */
    int[] roundNameIds = {9, 12, 15, 18, 21, 24, 27};
    int[] playerNameIds = {90, 244, 245, 246, 247, 248, 249, 250};
    int[] surfaceNameIds = {69, 72, 75};
    /**
     * Indexed by a gameState value of 0 or 1 to append one of two texts to a menu item.
     */
    int[] offOnNameIds = {78, 81};
    int[] menuScripts;
    Image background;
    /**
     * Low nibble of a menu's key word. By the code, 0 is a selectable list, 1 a scrolling page of
     * wrapped text, 2 a page of centered lines, 3 a timed message that leaves the menus and 4 a
     * confirm screen.
     */
    int mode;
    int currentId;
    /**
     * Item slots in use; in modes 1 and 2 every wrapped line takes a slot of its own.
     */
    int itemCount;
    int lineCount;
    /**
     * Target menu id, with its high bit set, chosen by script opcode 0x7 and opened by updateMenus
     * when the script returns 1.
     */
    int pendingMenu;
    /**
     * History entries to drop after the next forward move; set by script opcode 0xB and put back
     * to zero once applied.
     */
    int costValue;
    /**
     * Menu id without its high bit; it indexes historyPos, so it has to stay below 9.
     */
    int currentMenu;
    int selectedIndex;
    int[] blockTable;
    /**
     * Last selected item per menu, restored when a key word asks for it; allocated only once, so
     * selections survive leaving and reentering the menus.
     */
    int[] historyPos;
    /**
     * Stack of earlier menu ids, high bit included, 13 deep, with historyDepth as its size.
     */
    int[] historyIds;
    int historyDepth;
    /**
     * In mode 0 the pixel y of the first item; in mode 1 the negated number of scrolled lines,
     * from 0 down to -(lineCount - 5).
     */
    int scrollY;
    int drawStep;
    int transitionState;
    int frameCounter;
    short[] itemX;
    short[] itemY;
    short[] itemStates;
    short[] itemIds;
    String[] itemTexts;
    boolean menuActive;
    boolean initialized;
    boolean exitRequested;
    int lastId;
    boolean pauseFlag = false;
    int lastRound = 0;
    /**
     * Bit 0x01 requests the background and soft-key labels, bit 0x04 the items; paintMenus clears
     * each bit as it paints, and 0xFFFF requests everything.
     */
    int redrawFlags;

    boolean endRequested;
    boolean loadRequested;
    /**
     * Title-sequence state read by updateState and paintState.
     */
    int state;
    Image logo;
    /**
     * Packed base offsets from loadGroup: frame base in the low 16 bits, sprite base in the high
     * 16.
     */
    int introGroup;
    int menuGroup;
    /* Slot capacity */
    int capacity;
    /**
     * Live sprites occupy positions 0 to spriteCount - 1 of drawOrder.
     */
    int spriteCount;
    /* Pool structure: */
    int[] drawOrder;
    int[] orderInverse;
    /**
     * Scratch copy of the live part of drawOrder, sorted by Z on every drawSprites call.
     */
    int[] sortedOrder;
    /* Sprite instance data */
    int[] spriteX;
    int[] spriteY;
    int[] spriteZ;
    int[] spriteFlags;
    short[] spriteSheet;
    short[] spriteFrame;
    short[] spriteTimer;
    short[] spriteSpeed;
    /* Text slot data */
    String[] slotTexts;
    short[] sequenceStarts;
    /**
     * First glyph of each text slot's font; drawString adds (char - 32) to it.
     */
    int[] slotGlyphBase;
    /* Free slot stack: */
    int freeSlot;
    short[] freeList;
    /* Text rendering data */
    short[] slotWidth;
    short[] slotHeight;
    short[] slotSpacing;
    short[] colorIndex;

    /**
     * Text slot owned by each sprite; initArrays fills it with 2048 for none.
     */
    short[] slotOf;
    /* Packed flags: */
    byte[] flags;
    /**
     * Names queued by loadGroup until buildFrames reads them; four fit per build.
     */
    String[] pendingNames;
    int groupCount;
    /* Total number of frames */
    int frameTotal;
    /* Total number of frame cells */
    int rowTotal;
    /* Total number of sprites */
    int spriteTotal;
    /* Total number of images */
    int imageTotal;
    /**
     * Start offsets and, below, names queued by addResource for loadBitmaps.
     */
    int[] resourceSlots;
    String[] resourceFiles;
    int resourceCount;
    /* Total number of image blocks */
    int blockCount;
    /**
     * Palette blocks from loadBitmaps, indexed by a resource's start index plus block number;
     * createBitmaps drops them.
     */
    byte[][] blockData;
    /**
     * Bit 1 marks a looping sequence.
     */
    int[] frameFlags;
    /**
     * First and last cell of each sequence, both inclusive.
     */
    short[] frameFirst;
    short[] frameLast;
    /**
     * Cell durations stored as ticks times 256, compared with spriteTimer, which gains spriteSpeed
     * per animateSprites call.
     */
    short[] cellDuration;
    short[][] cellOffsets;
    /**
     * Global glyph index shown by each cell.
     */
    short[] cellImage;
    /**
     * First global glyph of each group, in build order.
     */
    short[] groupStart;
    short[] glyphWidth;
    short[] glyphHeight;
    short[] glyphOffsetX;
    short[] glyphOffsetY;
    /**
     * Each entry refers to the whole resource buffer of its group; the image lies at
     * imageHeaderLen for imageLength bytes.
     */
    byte[][] imageBytes;
    Image[] bitmaps;
    /**
     * True once applyPalette has patched that image, so an image takes only the first palette
     * applied to it.
     */
    boolean[] blockLoaded;
    int[] imageHeaderLen;
    short[] imageLength;

    CTmidlet midlet;
    Display display;

    /**
     * Written by destroy and read by the run loop and by paint, which can run on different
     * threads.
     */
    volatile boolean destroyed;
    /**
     * Set by run before each repaint and cleared by paint after drawing the screen, so other
     * repaints only copy the offscreen image and the busy bar.
     */
    volatile boolean repaintPending;

    /**
     * Set by destroy so paint shows a wait message while resources are released.
     */
    boolean showLoading = false;
    boolean showStartup;

    /**
     * Nonzero asks the run loop to start startupSound on its next tick.
     */
    int pendingPlay;
    GameScreen screen;
    boolean timerActive;
    /**
     * While timerActive, the time at which run sets inputReady again; startTimer blocks input
     * until then.
     */
    long timerDeadline;
    boolean inputReady;

    /**
     * Run-loop ticks since construction; the title sequence uses it for timing and animation.
     */
    int frameTick;
    /**
     * Start of the next 50 ms slot; run yields until the clock reaches it.
     */
    long nextFrameTime;
    Player startupSound;
    Image offscreen;
    Graphics offscreenGraphics;
    /**
     * When true, paint draws into offscreen and then copies it; cleared while the GameScreen runs.
     */
    static volatile boolean useOffscreen;

    int pressCount = 0;
    /**
     * Index 0 holds keys down, 1 keys pressed and 2 keys released since the last captureInput;
     * releases also touch 3 and 4, because handleKey writes j, j+1 and j+2.
     */
    int[] keyStates = new int[5];
    int keysPressed;
    /**
     * Bit masks produced by captureInput; handleKey sets which bit each key owns.
     */
    int keysJustPressed;
    /**
     * Settings and session values; only bytes 0 to 31 are saved, and loadFlags clears 32 to 35 at
     * start.
     */
    byte[] gameState = new byte[36];
    /* Loading bar slider position */
    int sliderX = 0;
    /**
     * While busy, loaders repaint between steps so drawLoadingBar keeps moving; busyDone selects
     * the finished look for the last frame.
     */
    boolean busy;
    boolean busyDone;

    /**
     * Creates all four players up front, so playSound only has to start an existing one.
     */
    public void loadSounds() {
        for(int i = 0; i < 4; i++) {
            loadSound(i);
        }

        currentSound = -1;
    }

    void loadSound(int id) {
        if(id >= 0) {
            InputStream is;

            try {
                is = this.getClass().getResourceAsStream(soundFiles[id * 2]);
                // The MIME type sits right after the name; any failure leaves sounds[id] null.
                sounds[id] = Manager.createPlayer(is, soundFiles[id * 2 + 1]);
                // realize acquires the player's resources now, so a later start only has to
                // prefetch and play.
                sounds[id].realize();
            } catch(Exception localexception) {
            }
        }
    }

    public void stopSounds() {
        // Errors from stop are caught per player, so one failure does not skip the rest.
        for(int i = 0; i < 4; i++) {
            try {
                if(sounds[i] != null) {
                    sounds[i].stop();
                }
            } catch(Exception localexception) {
            }
        }
    }

    public void playSound(int id) {
        // Plays only while gameState[7] is nonzero; stopping all four first keeps the new sound
        // from overlapping them.
        if(instance.gameState[7] != 0 && id >= 0) {
            try {
                stopSounds();
                if(sounds[id] != null) {
                    sounds[id].start();
                }
            } catch(Exception localexception) {
            }
        }
    }

    /**
     * An exception ends the whole loop, leaving that buffer and all later ones null.
     */
    void loadResources() {
        try {
            resourceData = new byte[resourceNames.length][];
            resourcePositions = new int[resourceNames.length];

            InputStream is;
            DataInputStream dis;

            for(int i = 0; i < resourceNames.length; i++) {
                is = this.getClass().getResourceAsStream(resourceNames[i]);
                dis = new DataInputStream(is);

                resourcePositions[i] = 0;
                resourceData[i] = new byte[resourceSizes[i]];

                // readFully blocks until the buffer is full and throws EOFException on a short
                // stream, which ends loading through the outer catch.
                dis.readFully(resourceData[i]);
                dis.close();
            }
        } catch(Exception localexception) {
        }
    }

    void unloadResources() {
        // Called from destroy; drops every buffer and the cursor array.
        resourcePositions = null;
        if(resourceData != null) {
            for(int i = 0; i < resourceData.length; i++) {
                resourceData[i] = null;
            }
        }
    }

    /* Return block data */
    public byte[] getResource(int resId) {
        return resourceData[resId];
    }

    /* Return file position */
    public int getResourcePosition(int resId) {
        return resourcePositions[resId];
    }

    /* Search block by name, rewind it, advance by the given offset and return its index */
    public int findResource(String s, int id) {
        // Linear search by exact name, first match wins. A match resets the cursor and then moves
        // it forward by id, which is ignored when not positive; -1 means no name matched.
        for (int i = 0; i < resourceNames.length; i++) {
            // While the busy indicator is up, each step paints a frame so the bar keeps moving
            // during long loads.
            if (GameCanvas.instance.busy) {
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            
            if (resourceNames[i].compareTo(s) == 0) {
                resourcePositions[i] = 0;

                seekResource(i, id);

                return i;
            }
        }
        return -1;
    }

    /* Advance file position */
    public void seekResource(int resId, int pos) {
        // Only positive offsets move the cursor; zero or a negative offset leaves it where it is.
        if (pos > 0) {
            try {
                resourcePositions[resId] += pos;
            } catch (Exception localexception) {
            }
        }
    }

    /* Reset file position */
    public void rewindResource(int resId) {
        try {
            resourcePositions[resId] = 0;
        } catch (Exception localexception) {
        }
    }

    /* Read short */
    public short readShort(int resId) {
        try {
            // Big-endian: bytes 0x01 0x2C give 300. Out-of-range data returns -1, which callers
            // cannot tell from a stored -1, and the cursor may already have moved.
            return (short) (((resourceData[resId][resourcePositions[resId]++] & 0xFF) << 8) |
				(resourceData[resId][resourcePositions[resId]++] & 0xFF));
        } catch (Exception localexception) {
            return -1;
        }
    }

    /* Read byte */
    public byte readByte(int resId) {
        try {
            // Returns the signed byte, so a stored 0xFF reads as -1, like a failed read.
            return resourceData[resId][resourcePositions[resId]++];
        } catch (Exception localexception) {
            return -1;
        }
    }

    /* Read integer */
    public int readInt(int resId) {
        try {
            
            // Most significant byte first: bytes 00 00 01 00 give 256.
            return ((((resourceData[resId][resourcePositions[resId]++] & 0xFF) << 24) |
							 ((resourceData[resId][resourcePositions[resId]++] & 0xFF) << 16) |
							 ((resourceData[resId][resourcePositions[resId]++] & 0xFF) << 8) |
							 (resourceData[resId][resourcePositions[resId]++] & 0xFF)));
        } catch (Exception localexception) {
            return -1;
        }
    }

    /* Read bytes */
    public void readBytes(int resId, byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = readByte(resId);
        }
    }

    /* Read ints */
    public void readInts(int resId, int[] buf) {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = readInt(resId);
        }
    }

    /* Return record value */
    public int readRecordValue(int recordIndex, int flag) {
        // The record table starts at offset 3744 of resource "13", one 2-byte entry per record.
        // Entry k sits at p = 3744 + 2k and holds an offset from p; the record's count lies at p
        // plus that offset. Example: record 3 with entry 40 reads at 3750 + 40 = 3790. flag 2
        // reads an int, 1 a short, and any other flag returns -1.
        int value = -1;
        /* 2=int, 1=short */
        int resId = findResource("13", 3744);

        // Moves from the table start onto this record's entry.
        seekResource(resId, recordIndex * 2);
        
        /* Jump to the record, two bytes before its data */
        seekResource(resId, readShort(resId) - 2);
        if (flag == 2) {
            value = readInt(resId);
        }
        if (flag == 1) {
            value = readShort(resId);
        }
        // Rewinds so the shared cursor of "13" is at zero for the next reader.
        rewindResource(resId);
        return value;
    }

    /* Fill byte array from record */
    public void loadBytes(byte[] bytes, int recordIndex) {
        // Same table as readRecordValue, but without the -2 the cursor lands just past the
        // record's count short, on its data; example: record 1 with entry 40 starts reading at
        // 3746 + 40 + 2 = 3788. The array's length sets how much is read.
        int resId = findResource("13", 3744);

        seekResource(resId, recordIndex * 2);
        seekResource(resId, readShort(resId));
        readBytes(resId, bytes);
        rewindResource(resId);
    }

    /* Fill array of ints from record */
    public void loadInts(int[] ints, int recordIndex) {
        int resId = findResource("13", 3744);

        seekResource(resId, recordIndex * 2);
        seekResource(resId, readShort(resId));
        readInts(resId, ints);
        rewindResource(resId);
    }

    /* Fill tab of bytes arrays from record */
    public void loadByteArrays(byte[][] data, int recordIndex) {
        // Skips four bytes past the record start, the count and one more short, then fills each
        // row in order, each by its own length.
        int resId = findResource("13", 3744);

        seekResource(resId, recordIndex * 2);
        seekResource(resId, readShort(resId) + 2);

        for (int i = 0; i < data.length; i++) {
            readBytes(resId, data[i]);
        }
        rewindResource(resId);
    }

    /* Create image from file block */
    Image loadImage(String path) {
        // Loads an image from the application's resources by absolute path; returns null when that
        // fails.
        if (GameCanvas.instance.busy) {
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }

        try {
            return Image.createImage(path);

        } catch (Exception localexception) {
        }
        return null;

    }

	/**
	 * Reads a count, then per string a 2-byte length that includes one trailing byte, the bytes
	 * and that trailing byte. All strings are joined into textData, and textOffsets gets count + 1
	 * entries so string i spans offsets i to i+1. Example: lengths 5 and 3 give strings of 4 and 2
	 * chars and offsets 0, 4 and 6.
	 */
	void loadText(String resName, int recordIndex) {
        short strLength;
        byte[] blLocal;
        int len;

        int resId = findResource(resName, recordIndex);
        textCount = readShort(resId);

        textOffsets = new int[textCount + 1];
        textData = "";

        len = 0;

        int i;
        for (i = 0; i < textCount; i++) {
            strLength = (short) (readShort(resId) - 1);
            blLocal = new byte[strLength];
            readBytes(resId, blLocal);

            /* Skip trailing byte */
            readByte(resId);

            // Bytes are converted with the platform's default encoding.
            textData = textData + new String(blLocal);
            textOffsets[i] = len;
            len += strLength;
        }

        // The extra final offset closes the last string, so getText can read id + 1 for every id.
        textOffsets[i] = len;
        rewindResource(resId);
    }

    String getText(int id) {
        // Ids below 240 are shifted by gameState[9]: with gameState[9] at 1, id 93 returns string
        // 94.
        if (id < 240) {
            id += GameCanvas.instance.gameState[9];
        }
        return textData.substring(textOffsets[id], textOffsets[id + 1]);
    }

    /**
     * Copies record 1 of store "S", creating the store if absent, into blSave at offset 0 and
     * returns true; an empty store or any error returns false.
     */
    boolean loadRecord(byte[] blSave) {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("S", true);
            if (record.getNumRecords() == 0) {
                record.closeRecordStore();
                return false;
            }

            record.getRecord(1, blSave, 0);
            record.closeRecordStore();

            return true;
        } catch (Exception exception) {
            closeRecord(record);
        }
        return false;
    }

    /**
     * Keeps the data as record 1: the first save adds it, later saves overwrite it with size
     * bytes.
     */
    void saveRecord(byte[] bSave, int size) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("S", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bSave, 0, size);
            } else {
                rs.setRecord(1, bSave, 0, size);
            }
            rs.closeRecordStore();
        } catch (Exception exception) {
            closeRecord(rs);
        }
    }

    /**
     * Close errors are ignored, since this only runs after another failure.
     */
    void closeRecord(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    void loadTables() {
        // Each table is a record: readRecordValue gives its length and loadInts fills it.
        blockTable = new int[readRecordValue(3, 1)];
        loadInts(blockTable, 3);

        menuScripts = new int[readRecordValue(4, 1)];
        loadInts(menuScripts, 4);
    }

    void setExitRequested() {
        exitRequested = true;
    }

    void loadMenuGroup() {
        // Queues group "5"; its packed base offsets are kept in menuGroup.
        GameCanvas.instance.menuGroup = GameCanvas.instance.loadGroup("5");
    }

    void setupSprites() {
        GameCanvas.instance.buildFrames();
    }

    void createMenuBitmaps() {
        GameCanvas.instance.createBitmaps();
    }
    
    /**
     * Load the menus' resources and open the first menu
     */
    void startMenus() {

        int startId;

        redrawFlags = 0;
        frameCounter = 0;
        endRequested = false;


        // The pool is emptied before clearAssets and rebuilt afterwards with capacity 0, so the
        // menus draw glyphs directly with drawCell rather than as pooled sprites.
        GameCanvas.instance.allocSprites(0, 0);

        GameCanvas.instance.clearAssets();

        // The order matters: buildFrames needs the queued group name, and createBitmaps needs the
        // image arrays buildFrames fills.
        loadMenuGroup();
        setupSprites();
        createMenuBitmaps();

        GameCanvas.instance.allocSprites(0, 1225);

        // Room for 50 item slots, which also bounds the wrapped lines of a text page.
        itemX = new short[50];
        itemY = new short[50];
        itemStates = new short[50];
        itemIds = new short[50];
        itemTexts = new String[50];

        lineCount = 0;
        itemCount = 0;
        historyIds = new int[13];
        historyDepth = 0;

        // Created only once, so saved selections persist across visits to the menus.
        if (!initialized) {
            historyPos = new int[9];
        }

        loadTables();
        background = loadImage("/4");
        setExitRequested();

        initialized = true;
        menuActive = false;
        System.gc();

        // Menu ids carry the high bit: Integer.MIN_VALUE is menu 0, and -2147483640 is menu 8,
        // opened when gameState[10] is 0.
        startId = Integer.MIN_VALUE;
        historyDepth = 0;

        if (GameCanvas.instance.gameState[10] == 0) {
            startId = -2147483640;
        }

        // On return with gameState[33] at 3, a gameState[32] of 2 resets the round progress;
        // otherwise menu 7 (-2147483641) opens and the progress is updated and saved.
        if (GameCanvas.instance.gameState[33] == 3) {

            if (GameCanvas.instance.gameState[32] == 2) {
                lastRound = 0;
                GameCanvas.instance.gameState[33] = 0;
            } else {

                startId = -2147483641;

                if (GameCanvas.instance.gameState[32] == 0) {

                    lastRound = GameCanvas.instance.gameState[19];

                    // Below round 6 the round advances and gameState[6] takes the shuffled entry
                    // for it: from round 2, gameState[19] becomes 3 and gameState[6] copies
                    // gameState[14]. gameState[22] records whether a round was added.
                    if (GameCanvas.instance.gameState[19] < 6) {

                        GameCanvas.instance.gameState[19]++;
                        GameCanvas.instance.gameState[6] = GameCanvas.instance.gameState[11 + GameCanvas.instance.gameState[19]];
                        GameCanvas.instance.gameState[22] = 1;

                    } else {
                        GameCanvas.instance.gameState[22] = 0;
                    }

                } else if (GameCanvas.instance.gameState[19] == 0) {
                    GameCanvas.instance.gameState[22] = 0;

                } else {
                    GameCanvas.instance.gameState[22] = 1;
                }

                // Saves bytes 0 to 31 only.
                saveRecord(gameState, 32);
            }
        } else {
            GameCanvas.instance.gameState[33] = 0;
        }

        lastId = 0;

        // The root menu resets history; any other start pushes currentMenu as its back target.
        if (startId == Integer.MIN_VALUE) {
            openMenu(Integer.MIN_VALUE, 0);
        } else {
            openMenu(startId, 1);
        }

        drawStep = 0;
        transitionState = 0;
    }

    /** Free the menus' resources */
    void endMenus() {
        // Frees the menu arrays and assets; historyPos survives unless the canvas is being
        // destroyed, so selections outlast a game.
        transitionState = 2;
        menuActive = false;
        GameCanvas.instance.stopSounds();

        clearItems();
        itemIds = null;
        itemStates = null;
        itemY = null;
        itemX = null;
        itemTexts = null;
        historyIds = null;
        blockTable = null;
        menuScripts = null;
        if (GameCanvas.instance.destroyed) {
            historyPos = null;
        }
        GameCanvas.instance.allocSprites(0, 0);
        GameCanvas.instance.clearAssets();
        System.gc();
    }

    /** Main paint */
    void paintMenus(Graphics g) {
        if (hidden) {
            redrawFlags = 0xFFFF;
            hidden = false;
        }

        if (!menuActive) {
            return;
        } else {
            int idLeft = 0;
            int idRight = 1;

            // The right soft key shows glyph 2 at the root and on the confirm screen and glyph 1
            // elsewhere; the timed message shows neither key.
            if (historyDepth == 0 || mode == 4) {
                idRight = 2;
            }
            if (mode == 3) {
                idLeft = -1;
                idRight = -1;
            }

            if ((redrawFlags & 0x01) == 0x01) {
                redrawFlags &= ~0x01;
                // After the first frame of a text page only the background image is drawn over the
                // last frame, without the white fill.
                if (mode == 1 && frameCounter >= 1) {
                    g.drawImage(background, 0, 0, 0);
                    drawStep = 2;
                } else {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 127);
                    g.drawImage(background, 0, 0, 0);
                }

                if (idLeft >= 0) {
                    // Labels sit on the bottom edge; the right one is right-aligned using glyph
                    // 0's width.
                    GameCanvas.instance.drawCell(g, 0, 127 - GameCanvas.instance.getGlyphHeight(0), idLeft, 0, null);
                }

                if (idRight >= 0) {
                    GameCanvas.instance.drawCell(g, 128 - GameCanvas.instance.getGlyphWidth(0), 127 - GameCanvas.instance.getGlyphHeight(0), idRight, 0, null);
                }
            }

            if ((redrawFlags & 0x04) == 0x04) {
                redrawFlags &= ~0x04;
                paintItems(g);
            }

            if (mode == 1) {
                // Scroll arrows, glyphs 245 and 246, appear only when lines lie above or below the
                // five-line window.
                if (scrollY < 0) {
                    GameCanvas.instance.drawCell(g, 48, 112, 245, 0, null);
                }
                if (scrollY > -(lineCount - 5)) {
                    GameCanvas.instance.drawCell(g, 67, 112, 246, 0, null);
                }
            }

            onFrameEnd();
            frameCounter++;

        }

    }

    /** Process input, returns result */
    byte updateMenus() {
        // Returns 3 to start the game screen, 1 to leave the application and 0 otherwise.
        // endRequested is tested before the input lock, so once mode 3 sets it the very next call
        // returns 3.
        if (endRequested) {
            menuActive = false;
            return 3;
        }

        if (!GameCanvas.instance.inputReady) {
            return 0;
        }

        // The first call with input ready only activates the menu and plays sound 3, returning
        // before any key of that tick is read.
        if (!menuActive) {
            menuActive = true;
            if (mode != 3) {
                GameCanvas.instance.playSound(3);
            }
            return 0;
        }

        // 0x80 is the OK command; on a mode-2 page it goes back.
        if (mode == 2 && (GameCanvas.instance.keysJustPressed & 0x80) != 0) {
            openMenu(0, 2);
            return 0;
        }

        if (mode == 1) {
            // 0x0a joins the bits of codes -2/8 and -4/6, and 0x05 those of -1/2 and -3/4; on a
            // text page they scroll by one line.
            if ((GameCanvas.instance.keysJustPressed & 0x0a) != 0 && scrollY > -(lineCount - 5)) {
                scrollY--;
                redrawFlags |= 0xFFFF;
            }

            if ((GameCanvas.instance.keysJustPressed & 0x05) != 0 && scrollY < 0) {
                scrollY++;
                redrawFlags |= 0xFFFF;
            }

            // 0x90 is the fire bit or the OK command.
            if ((GameCanvas.instance.keysJustPressed & 0x90) != 0) {
                openMenu(0, 2);
                return 0;
            }

        }

        if (mode == 0) {

            // Selection wraps: past the last item it goes to 0, and before the first to itemCount
            // - 1.
            if ((GameCanvas.instance.keysJustPressed & 0x0a) != 0) {

                setItemState((byte) 0, selectedIndex);
                selectedIndex++;

                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                setItemState((byte) 1, selectedIndex);
            }

            if ((GameCanvas.instance.keysJustPressed & 0x05) != 0) {
                setItemState((byte) 0, selectedIndex);
                selectedIndex--;

                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }

                setItemState((byte) 1, selectedIndex);
            }

            if ((GameCanvas.instance.keysJustPressed & 0x90) != 0) {
                // A script may set gameState[35] to ask for the random draw handled below.
                byte flag = runScript(itemIds[selectedIndex], menuScripts);

                if (GameCanvas.instance.gameState[35] == 1) {
                    GameCanvas.instance.gameState[35] = 0;

                    // Fills slots 11 to 17 with a permutation of 1 to 7 by rejection: a value is
                    // drawn again until it differs from every earlier slot, and gameState[6] takes
                    // the first one.
                    if (GameCanvas.instance.gameState[33] == 3) {
                        int i;
                        
                        for (i = 0; i < 7; i++) {
                            GameCanvas.instance.gameState[11 + i] = 0;
                        }

                        /* Shuffle values 1..7 into slots 11..17 */
                        for (i = 0; i < 7; i++) {
                            while (GameCanvas.instance.gameState[11 + i] == 0) {
                                boolean flag1 = false;
                                // (x & 0xff) % 7 lies in 0..6, so b lies in 1..7 and is never 0,
                                // which lets 0 mark an empty slot.
                                byte b = (byte) (1 + (random.nextInt() & 0xff) % 7);

                                for (int j = 0; j < i; j++) {
                                    if (GameCanvas.instance.gameState[11 + j] == b) {
                                        flag1 = true;
                                    }
                                }

                                if (!flag1) {
                                    GameCanvas.instance.gameState[11 + i] = b;
                                }
                            }
                        }

                        GameCanvas.instance.gameState[6] = GameCanvas.instance.gameState[11];
                    } else {
                        // Without the permutation a single value from 1 to 7 goes into
                        // gameState[6].
                        byte b1 = (byte) ((random.nextInt() & 0xff) % 7);
                        GameCanvas.instance.gameState[6] = (byte) (b1 + 1);
                    }

                }

                // Result 1 means the script chose a menu. Example: at depth 3 with costValue 2,
                // the forward push makes 4 and the drop leaves 2; the depth never goes below 0.
                if (flag == 1) {
                    openMenu(pendingMenu, 1);

                    if (costValue != 0) {

                        historyDepth -= costValue;

                        if (historyDepth < 0) {
                            historyDepth = 0;
                        }

                        costValue = 0;
                        return 0;
                    }

                    return 0;

                }

            }

        } else {

            if (mode == 3) {
                // The 1500 ms lock keeps inputReady false after the switch to the game screen;
                // endRequested makes the next call return 3.
                GameCanvas.instance.startTimer(1500);
                endRequested = true;
                return 0;
            }

            if (mode == 4) {
                if ((GameCanvas.instance.keysJustPressed & 0x90) != 0) {
                    // Confirming with gameState[32] at 0 and a last round below 6 opens menu 5;
                    // every other case returns to the root.
                    if (GameCanvas.instance.gameState[32] == 0) {
                        if (lastRound == 6) {
                            openMenu(Integer.MIN_VALUE, 0);
                        } else {
                            openMenu(-2147483643, 0);
                        }
                    } else {
                        openMenu(Integer.MIN_VALUE, 0);
                    }
                    return 0;
                }

                if ((GameCanvas.instance.keysJustPressed & 0x100) != 0) {
                    openMenu(Integer.MIN_VALUE, 0);
                    return 0;
                }

            }

        }

        // The 0x100 bit (code -11 or the SCREEN command) goes back, or leaves the application at
        // the root or when gameState[10] is 0.
        if (mode != 3 && mode != 4 && (GameCanvas.instance.keysJustPressed & 0x100) != 0) {

            if (GameCanvas.instance.gameState[10] == 0) {
                return 1;
            }

            if (historyDepth == 0) {
                return 1;
            } else {
                openMenu(0, 2);
            }

        }
        return 0;
    }

    /**
     * Load specified menu screen
     * @param menuId menu id
     * @param action 0=reset history, 1=forward, 2=back
     */
    void openMenu(int menuId, int action) {
        // blockTable holds records of a menu id, a key word, item entries and -1. The scan leaves
        // i just past the matching id, so menuId has to occur in the table for the reads below to
        // stay in range.
        clearItems();
        lineCount = 0;
        switch (action) {
        case 0:
            historyDepth = 0;
            break;

        case 1:
            // Forward: remembers the current selection and pushes the current menu.
            historyPos[currentMenu] = selectedIndex;
            historyIds[historyDepth++] = currentMenu | 0x80000000;
            break;

        case 2:
            historyPos[currentMenu] = selectedIndex;
            // Back ignores menuId and pops the previous menu; historyDepth has to be above 0.
            menuId = historyIds[--historyDepth];
            break;
        }

        int i = 0;
        while (i < blockTable.length && blockTable[i++] != menuId);

        int key = blockTable[i++];
        mode = key & 0xF;
        currentId = menuId;
        int entry;

        // Item entry: bits 0-11 the item id passed to runScript, 12-22 a text id, 23-28 a
        // gameState index, 29-31 the display type read by buildItem.
        while ((entry = blockTable[i++]) != -1) {
            itemIds[itemCount] = (short) (entry & 0xFFF);
            // In modes 1 and 2 buildItem moves itemCount to its last line slot, so the increment
            // below yields the line count.
            buildItem(itemCount, entry);
            itemCount++;
        }

        currentMenu = menuId & 0x7FFFFFFF;
        setItemState((byte) 0, -1);

        if (mode == 0) {
            // Centers the list in 77 pixels from y 37 at 14 pixels per item: 4 items give (77 -
            // 56) / 2 = 10, so rows at 47, 61, 75 and 89.
            int in = (77 - 14 * itemCount) / 2;

            scrollY = 37 + in;
            for (int j = 0; j < itemCount; j++)
            {
                itemY[j] = (short) (14 * j);
            }

            // Selection field 15 restores the saved index, 14 reads gameState at the index in bits
            // 8-11, and any other value is the index itself.
            if ((key & 0xF0) >> 4 == 15) {
                selectedIndex = historyPos[currentMenu];
            } else if ((key & 0xF0) >> 4 == 14) {
                selectedIndex = GameCanvas.instance.gameState[(key & 0xF00) >> 8];
            } else {
                selectedIndex = (key & 0xF0) >> 4;
            }

            // From the root, menu 2 starts on item 3; menu 8 starts on gameState[9].
            if (lastId == Integer.MIN_VALUE && menuId == -2147483646) {
                selectedIndex = 3;
            }

            if (menuId == -2147483640) {
                selectedIndex = GameCanvas.instance.gameState[9];
            }

            setItemState((byte) 1, selectedIndex);
        }

        if (mode == 1) {
            scrollY = 0;
        }

        redrawFlags |= 0xFFFF;
        lastId = menuId;

        // Showing the root list clears gameState[33].
        if (mode == 0 && menuId == Integer.MIN_VALUE) {
            GameCanvas.instance.gameState[33] = 0;
        }

    }

    void clearItems() {
        while (itemCount > 0) {
            itemCount--;
            itemStates[itemCount] = 0;
            itemTexts[itemCount] = null;
        }
    }

    void buildItem(int slot, int entry) {
        // Text id field; stateIndex below is the gameState index whose value typed items append.
        int idx = (entry & 0x7FF000) >> 12;
        int stateIndex = (entry & 0x1F800000) >> 23;


        if (mode == 1 || mode == 2) {
            /* Word-wrap the text into lines narrower than 123 pixels */
            int stat = itemCount;
            // For modes 1 and 2 the text is wrapped into lines narrower than 123 pixels, stored
            // from slot itemCount on, 12 pixels apart from y 57.
            String txt = GameCanvas.instance.getText(idx);

            boolean aggain = false;
            boolean br = false;
            boolean bIfOk = false;
            boolean done = false;
            String chOld = "";
            String chNew = "";
            int key = 0x01;
            int key2 = 1;
            short space = (short) (57 + stat * 12);

            for (int i = 0; !done; i++) {
                char ch;
                switch (ch = txt.charAt(i)) {
                // A tab ends the word and sets x 11 for the line being built; later lines keep it
                // until a newline or a wrap sets the next line back to x 1.
                case 9:
                    aggain = true;
                    key2 = 11;
                    key = 11;
                    break;

                // A newline ends the word and forces the line out; the following line starts at x
                // 1.
                case 10:
                    br = true;
                    aggain = true;
                    key2 = 1;
                    break;

                case 32:
                    aggain = true;
                    break;

                // This character is stored as '#' for the font.
                case '\u00b7':
                    chOld = chOld + '#';
                    break;

                default:
                    chOld = chOld + ch;
                    break;
                }
                
                // The last character closes the word and forces the final line out.
                if (i == txt.length() - 1) {
                    br = true;
                    aggain = true;
                    done = true;
                }

                // Appends the pending word while the line stays under 123 pixels; otherwise the
                // line is emitted without it through bIfOk and the word is tried again on a fresh
                // line.
                while (aggain || br || bIfOk) {
                    if (aggain) {
                        String tmpStr = chNew;
                        if (chNew.length() == 0) {
                            chNew = chOld;
                        } else {
                            chNew = chNew + " " + chOld;
                        }

                        if (GameCanvas.instance.measureWidth(chNew, 1, 0, 3) < 123) {
                            chOld = "";
                            aggain = false;
                            if (done) {
                                br = true;
                            }
                        } else {
                            chNew = tmpStr;
                            bIfOk = true;
                            key2 = 1;
                        }
                    }

                    if (br || bIfOk) {
                        itemTexts[stat] = chNew;
                        itemX[stat] = (short) key;
                        itemY[stat] = space;
                        space += 12;
                        stat++;
                        chNew = "";
                        lineCount++;
                        if (bIfOk) {
                            bIfOk = false;
                        } else {
                            br = false;
                        }
                        key = key2;
                    }
                }
            }

            // Leaves itemCount one below the slots used, because openMenu increments it after this
            // call.
            itemCount = stat - 1;
        } else {
            // Top three bits: 0x20000000 appends the gameState value as a number, 0x40000000 a
            // text from offOnNameIds, 0x60000000 one from surfaceNameIds; any other value shows
            // the text alone.
            switch (entry & 0xE0000000) {
            case 536870912:
                itemTexts[slot] = GameCanvas.instance.getText(idx) + " " + GameCanvas.instance.gameState[stateIndex];
                break;

            case 1073741824:
                itemTexts[slot] = GameCanvas.instance.getText(idx) + " " + GameCanvas.instance.getText(offOnNameIds[GameCanvas.instance.gameState[stateIndex]]);
                break;

            case 1610612736:
                itemTexts[slot] = GameCanvas.instance.getText(idx) + " " + GameCanvas.instance.getText(surfaceNameIds[GameCanvas.instance.gameState[stateIndex]]);
                break;

            default:
                itemTexts[slot] = GameCanvas.instance.getText(idx);
                break;
            }

            // Centered on the 128-pixel width: a 60-pixel text starts at x 34.
            itemX[slot] = (short) ((128 - GameCanvas.instance.measureWidth(itemTexts[slot], 1, 0, 3)) / 2);
        }
    }

    /** Run the menu script of an item; returns 1 to open pendingMenu, 5, or 6 when not found */
    byte runScript(int id, int[] table) {
        // The script begins at the word equal to id and runs to the next -1. Bits 28-31 are the
        // opcode, 8-15 par1, 0-7 par2 and 0-27 arg. Opcodes 1, 2 and 3 are if gameState[par1] ==
        // par2, else and end-if, nested up to 10 deep; other opcodes act only while check is true.
        // Example: after the id, 0x10000A02, 0x70000300, 0x30000000 and -1 open menu 3 only when
        // gameState[10] is 2.
        int stackCount = 0;
        boolean[] stack = new boolean[10];

        int retVal = 0;
        int i = 0;
        int arg;
        int par1;

        byte par2;
        int p1;
        for (i = 0; i < 10; i++) {
            // Every level starts true so the outermost block runs.
            stack[i] = true;
        }

        boolean check = true;
        for (i = 0; i < table.length; i++) {
            if (table[i] == id) {
                while (table[i] != -1) {
                    arg = table[i] & 0xFFFFFFF;
                    par1 = (table[i] & 0xFF00) >> 8;
                    par2 = (byte) (table[i] & 0xFF);
                    p1 = table[i] & 0xF0000000;

                    switch (p1) {
                    case 268435456:
                        // Pushes the outer state; inside a false block the test is skipped and
                        // check stays false.
                        stack[stackCount++] = check;
                        if (check) {
                            check = GameCanvas.instance.gameState[par1] == par2;
                        }
                        break;

                    case 536870912:
                        // Else flips check only when the enclosing block was running, so a nested
                        // else cannot enable code under a false outer test.
                        if (stack[stackCount - 1]) {
                            check = !check;
                        }
                        break;

                    case 805306368:
                        stackCount--;
                        check = stack[stackCount];
                        break;
                    }

                    if (check) {
                        switch (p1) {
                        // 0x8 sets gameState[par1] to par2 and saves at once.
                        case -2147483648:
                            GameCanvas.instance.gameState[par1] = par2;
                            saveRecord(gameState, 32);
                            break;

                        case 1879048192:
                            // 0x7 gives result 1 with menu par1 as the target.
                            retVal = 1;
                            pendingMenu = par1 | 0x80000000;
                            break;

                        case -1879048192:
                            retVal = 5;
                            break;

                        // 0x4 returns the result so far at once.
                        case 1073741824:
                            return (byte) retVal;

                        // 0x5 copies gameState[par2] into gameState[par1].
                        case 1342177280:
                            GameCanvas.instance.gameState[par1] = GameCanvas.instance.gameState[par2];
                            break;

                        // 0xE asks the run loop to play the startup sound, if gameState[8] allows
                        // it.
                        case -536870912:
                            GameCanvas.instance.scheduleStartSound(333);
                            break;

                        case -268435456:
                            // 0xF goes back one menu.
                            openMenu(0, 2);
                            break;

                        case -1610612736:
                            // 0xA: arg << 12 puts arg in the text-id field with display type 0, so
                            // the selected item shows that text alone.
                            buildItem(selectedIndex, arg << 12);
                            redrawFlags |= 65535;
                            break;

                        case -805306368:
                            GameCanvas.instance.stopSounds();
                            break;

                        case -1342177280:
                            // 0xB sets how many history entries the next forward move drops.
                            costValue = arg;
                            break;

                        case -1073741824:
                            GameCanvas.instance.playSound(3);
                            break;
                        }
                        
                    }

                    i++;
                }

                return (byte) retVal;
            }
        }
        // 6 means no script starts with this id.
        return 6;
    }

    /**
     * An id of -1 applies flag to every item.
     */
    void setItemState(byte flag, int id) {
        int i;
        if (id == -1) {
            i = itemCount;
            while (i > 0) {
                setItemFlag(--i, flag);
            }
        } else {
            setItemFlag(id, flag);
        }
    }

    /**
     * Bit 0x80 of itemStates marks the highlighted item; flags other than 0 and 1 change nothing.
     */
    void setItemFlag(int id, int flag) {
        if (flag == 0) {
            itemStates[id] &= ~0x80;
            redrawFlags |= 0xFFFF;
            return;
        }
        if (flag == 1) {
            itemStates[id] |= 0x80;
            redrawFlags |= 0xFFFF;
            return;
        }
    }

    void paintItems(Graphics g) {
        int i;

        for (i = 0; i < itemCount; i++) {
            if (mode == 1) {
                if (itemY[i] + scrollY * 12 < 116 && itemY[i] + scrollY * 12 >= 56) {
                    GameCanvas.instance.drawString(g, itemTexts[i], itemX[i], (itemY[i] + scrollY * 12) - 12, 1, 0, 3, null);
                }
            } else if (mode == 0) {
                String txt = itemTexts[i];
                short x = itemX[i];

                if ((itemStates[i] & 0x80) != 0) {
                    // The highlight is a darker bar with a lighter bar one pixel smaller drawn
                    // over it.
                    g.setColor(6844526);
                    GameCanvas.instance.drawRoundedBar(g, 2, scrollY + itemY[i], 124, 14, 1);
                    g.setColor(13162708);
                    GameCanvas.instance.drawRoundedBar(g, 2, scrollY + itemY[i], 123, 13, 1);
                }

                // Menu text uses spacing 1, group 0 and glyph base 3 throughout.
                GameCanvas.instance.drawString(g, txt, x, itemY[i] + scrollY, 1, 0, 3, null);
            }
        }

        int in;
        
        if (mode == 3) {
            if (GameCanvas.instance.gameState[33] == 3) {
                in = 37;
                // Steps of (127 - 37) / 6 = 15 pixels, so these rows land at 37, 67, 82 and 97.
                int step = (127 - in) / 6;
                
                drawCentered(g, GameCanvas.instance.getText(roundNameIds[GameCanvas.instance.gameState[19]]), in + step * 0);
                drawCentered(g, GameCanvas.instance.getText(playerNameIds[GameCanvas.instance.gameState[5]]), in + step * 2);
                drawCentered(g, GameCanvas.instance.getText(93), in + step * 3);
                drawCentered(g, GameCanvas.instance.getText(playerNameIds[gameState[11 + GameCanvas.instance.gameState[19]]]), in + step * 4);
            }
            else if (GameCanvas.instance.gameState[33] == 2) {
                in = 37;
                // Same 15-pixel steps; these rows land at 37, 52, 67 and 97.
                int step = (127 - in) / 6;
                
                drawCentered(g, GameCanvas.instance.getText(playerNameIds[GameCanvas.instance.gameState[5]]), in + step * 0);
                drawCentered(g, GameCanvas.instance.getText(93), in + step * 1);
                drawCentered(g, GameCanvas.instance.getText(playerNameIds[GameCanvas.instance.gameState[6]]), in + step * 2);
                drawCentered(g, GameCanvas.instance.getText(204), in + step * 4);
            }
            else {
                drawCentered(g, GameCanvas.instance.getText(204), 63);
            }

        } else if (mode == 4) {
            if (GameCanvas.instance.gameState[33] == 3) {
                int nPresenter;
                int nHistory;
                int nText;
                
                // Which three texts appear depends on gameState[32] and on whether the last
                // finished round was 6.
                if (GameCanvas.instance.gameState[32] == 0) {
                    if (lastRound == 6) {
                        nPresenter = 120;
                        nHistory = 123;
                        nText = 126;
                    } else {
                        nPresenter = 102;
                        nHistory = 105;
                        nText = 108;
                    }
                } else {
                    nPresenter = 111;
                    nHistory = 114;
                    nText = 117;
                }
                
                in = 37;
                // Steps of (118 - 37) / 5 = 16 pixels, so rows at 37, 53 and 69.
                int step = (118 - in) / 5;
                
                drawCentered(g, GameCanvas.instance.getText(nPresenter), in + step * 0);
                drawCentered(g, GameCanvas.instance.getText(nHistory), in + step * 1);
                drawCentered(g, GameCanvas.instance.getText(nText), in + step * 2);
            }

        } else if (mode == 2) {
            // Fixed strings centered at y 54, 66, 78 and 90.
            String sHead = "TennisOpen";
            String sDevel = "STUDIO";
            String sVersion = "1.0.7";

            if (sHead != null) {
                drawCentered(g, sHead, 54);
            }

            if (sDevel != null) {
                drawCentered(g, sDevel, 66);
            }

            if (sVersion != null) {
                drawCentered(g, sVersion, 78);
            }

            drawCentered(g, "www.studio.example", 90);
        }

    }

    void drawCentered(Graphics g, String str, int y) {
        // Centers on the 128-pixel width with the menu font settings.
        GameCanvas.instance.drawString(g, str, (128 - GameCanvas.instance.measureWidth(str, 1, 0, 3)) / 2, y, 1, 0, 3, null);
    }

    void onFrameEnd() {
    }

    /**
     * Draw filled rectangle
     */
    void fillRectangle(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * Fill a bar with rounded ends
     */
    void drawRoundedBar(Graphics g, int x, int y, int width, int height, int padding) {
        // Draws padding rectangles, each 2 pixels shorter, 2 wider, one lower and one further left
        // than the last, which cuts the corners. Padding 1 gives one rectangle at (x, y, width,
        // height); padding 2 gives (x+1, y, width-2, height) then (x, y+1, width, height-2).
        x--;
        width += 2;
        int startX = x + padding;
        int endX = width - (padding << 1);
        for (int i = 0; i < padding; i++) {
            fillRectangle(g, startX, y, endX, height);
            height -= 2;
            endX += 2;
            startX--;
            y++;
        }
    }

    void loadIntroAssets() {
        // Builds an 8-slot pool and the glyphs of group "2", loads the logo, then enters title
        // state 3 with input locked for 11 seconds.
        allocSprites(8, 4096);
        clearAssets();
        introGroup = loadGroup("2");
        buildFrames();
        createBitmaps();
        logo = loadImage("/10");
        setState(3, 11000);
        loadRequested = false;
    }

    void setState(int newState, int delay) {
        // Every state change also starts an input lock of delay milliseconds, which the states use
        // as their timeout.
        this.state = newState;
        startTimer(delay);
    }

    void resetMenu() {
    }

    /* Update the title sequence, returns result */
    byte updateState() {

        // State 3 plays sound 0 on the first tick and advances on timeout or a key; 4 moves to 1
        // with a 4-second lock and asks for the menus to load; 1 loads them behind the busy bar
        // and advances the same way; 2 moves to 0, which returns 2 so pollInput shows the menus.
        switch (state) {
        case 0:
            startTimer(0);
            logo = null;
            return 2;

        case 1:
        case 3:
            // frameTick counts from construction, so this fires only on the run loop's first tick.
            if (frameTick == 1) {
                playSound(0);
            }
            if (frameTick > 1) {
                if (loadRequested) {
                    GameCanvas.instance.beginBusy();
                    clearAssets();
                    resetMenu();
                    loadRequested = false;
                    startMenus();
                    GameCanvas.instance.endBusy();
                }

                // inputReady turns true when the state's timer runs out, so the state ends on
                // timeout or on a key in the low nine bits.
                if (inputReady || (keysJustPressed & 0x1ff) != 0) {
                    stopSounds();
                    state++;
                }
            }

            break;

        case 2:
            setState(0, 0);
            break;

        case 4:
            setState(1, 4000);
            loadRequested = true;
            break;

        case 5:
            // State 5 goes back to state 1 after 140 ticks.
            if (frameTick > 140) {
                frameTick = 0;
                state = 1;
            }
            break;

        default:
            break;
        }

        return 0;
    }

    void drawOutlinedText(Graphics g, String txt, int x, int y, int bg_col, int txt_col, Font font) {
        // Draws the text four times offset by one pixel in bg_col and once on top in txt_col; y is
        // the bottom edge because of the BOTTOM anchor.
        g.setFont(font);
        g.setColor(bg_col);
        g.drawString(txt, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(txt, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(txt, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(txt, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(txt_col);
        g.drawString(txt, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Main paint * */
    void paintState(Graphics g) {
        // States 1 and 2 show the logo bottom-centered with text 204 outlined above the bottom
        // edge; states 3 and 4 draw the animated title.
        switch (state) {
        case 1:
        case 2:
            g.drawImage(logo, (128 - logo.getWidth()) / 2, 127 - logo.getHeight(), 0);
            drawOutlinedText(g, GameCanvas.instance.getText(204), 2, 125 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1) - 6, 0, 0xFFFFFF, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            break;

        case 3:
        case 4:
            {
                int xOffset = (randomInt(15) + 1);
                // xPRow is 0 in the first half of a random period of 1 to 16 ticks and 1 in the
                // second: with period 4, ticks 0 and 1 give 0, ticks 2 and 3 give 1. It switches
                // the jitter below on and off.
                int xPRow = (frameTick % xOffset) * 2 / xOffset;

                for (int i = 0; i < 4; i++) {
                    // A 4 by 4 grid of 32-pixel tiles; glyph 1 + ((frameTick + row + column) & 3)
                    // shifts by one each tick, so the pattern moves.
                    int imgId = frameTick + i;
                    for (int j = 0; j < 4; j++) {
                        drawCell(g, j * 32, i * 32, 1 + (imgId++ & 3), 0, null);
                    }
                }

                g.setColor(10070528);
                // A line over every even row of the 128-pixel height.
                for (int k = 0; k < 64; k++) {
                    g.drawLine(0, k * 2, 128, k * 2);
                }

                // Glyphs 0 and 5 are jittered by random offsets while xPRow is 1 and skipped on
                // ticks divisible by a random period, so they flicker.
                if (frameTick % (30 + randomInt(5)) != 0) {
                    drawCell(g, 8 + randomInt(4) * xPRow, 49 + randomInt(3) * xPRow, 0, 0, null);
                }

                if (frameTick % (20 + randomInt(6)) != 0) {
                    drawCell(g, 41 + randomInt(2) * xPRow, 90 + randomInt(1) * xPRow, 5, 0, null);
                }

                break;
            }

        default:
            return;
        }
    }

    public int randomInt(int range) {
        // Returns a value in 0..range inclusive: range 15 gives 0 to 15.
        int nVal = random.nextInt();
        if (nVal < 0)
            nVal = -nVal;
        return nVal % (range + 1);
    }

    void allocSprites(int maxCount, int poolSize) {
        // Resizes the pool to maxCount slots and empties it.
        capacity = maxCount;
        initArrays();
    }

    /* Reset sprite pool and free all assets. */
    void resetSprites() {
        initArrays();
        clearAssets();
    }

    /**
        Initialize sprite pool arrays
     */
    void initArrays() {
        // Text slots stay fixed at 20, whatever the capacity.
        drawOrder = new int[capacity];
        orderInverse = new int[capacity];
        sortedOrder = new int[capacity];
        spriteCount = 0;

        spriteX = new int[capacity];
        spriteY = new int[capacity];
        spriteZ = new int[capacity];
        spriteFlags = new int[capacity];

        spriteSheet = new short[capacity];
        spriteFrame = new short[capacity];
        spriteTimer = new short[capacity];
        spriteSpeed = new short[capacity];

        slotTexts = new String[20];
        flags = new byte[20];
        sequenceStarts = new short[20];
        slotGlyphBase = new int[20];

        freeList = new short[20];
        slotWidth = new short[20];
        slotHeight = new short[20];
        slotSpacing = new short[20];
        colorIndex = new short[20];
        slotOf = new short[capacity];
        // freeList is a stack of slots 0 to 19, popped from index 19 down.
        freeSlot = 19;

        for (short idx = 0; idx < 20; idx++) {
            freeList[idx] = idx;
        }

        for (short sprIdx = 0; sprIdx < capacity; sprIdx++) {
            slotOf[sprIdx] = 2048;
        }

        for (int sprIdx = 0; sprIdx < capacity; sprIdx++) {
            // Identity order, so without releases the n-th allocation gets slot n; every slot
            // starts with flags 0x8000.
            drawOrder[sprIdx] = sprIdx;
            orderInverse[sprIdx] = sprIdx;
            spriteFlags[sprIdx] = 32768;
        }
    }

    /**
        Clear all assets and deallocate arrays.*/
    void clearAssets() {
        // Resets the group and bitmap queues and drops every glyph, frame and image array;
        // groupStart gets a fresh array of four.
        clearSpriteLists();
        clearBitmaps();

        spriteImage = null;
        spriteAnchorY = null;
        blockLoaded = null;
        imageBytes = null;
        bitmaps = null;
        imageHeaderLen = null;
        imageLength = null;

        frameFlags = null;
        frameLast = null;
        frameFirst = null;
        cellDuration = null;
        cellOffsets = null;
        cellImage = null;
        glyphWidth = null;
        glyphHeight = null;
        glyphOffsetX = null;
        glyphOffsetY = null;
        groupStart = new short[4];
    }

    short[] spriteAnchorY;
    short[] spriteImage;



    /**
        Load sprite group header from resource. Returns packed frame/sprite base offsets.
    */
    int loadGroup(String resName) {
        // Returns the totals before this group, for callers to add to indexes within it. Example:
        // after a group of 10 sequences and 30 sprites, the next call returns (30 << 16) | 10.
        // Totals reset only through clearSpriteLists, which buildFrames calls, so all groups of
        // one build have to be queued first.
        int offsets = (frameTotal & 0xFFFF) | (spriteTotal << 16 & 0xFFFF0000);
        int resId = findResource(resName, 0);

        // Header: an unused short, then the counts of sequences, cells, sprites and images.
        readShort(resId);

        short frames = readShort(resId);
        short rows = readShort(resId);
        short sprites = readShort(resId);

        frameTotal += frames;
        rowTotal += rows;
        spriteTotal += sprites;

        short imageCount = readShort(resId);
        imageTotal += imageCount;
        rewindResource(resId);

        // pendingNames holds four names, so at most four groups per build.
        pendingNames[groupCount++] = resName;
        return offsets;
    }

    /** Build frame and sprite data from loaded resources * */
    void buildFrames() {
        // Allocates every array from the totals loadGroup summed, then rereads each queued group
        // in order; imgBase and sprBase turn indexes within a group into global ones.
        int frameIdx = 0;
        int rowIdx = 0;
        short sprIdx = 0;  // Sprite count over all groups
        short imgIdx = 0;  // Image count over all groups
        
        // Allocate the sequence, cell, sprite and image arrays
        frameFlags = new int[frameTotal];
        frameLast = new short[frameTotal];
        frameFirst = new short[frameTotal];
        cellDuration = new short[rowTotal];
        cellOffsets = new short[rowTotal][2];
        cellImage = new short[rowTotal];
        glyphWidth = new short[spriteTotal];
        glyphHeight = new short[spriteTotal];
        glyphOffsetX = new short[spriteTotal];
        glyphOffsetY = new short[spriteTotal];
        spriteAnchorY = new short[spriteTotal];
        spriteImage = new short[spriteTotal];
        imageBytes = new byte[imageTotal][];
        blockLoaded = new boolean[imageTotal];
        imageHeaderLen = new int[imageTotal];
        imageLength = new short[imageTotal];


        // Read each group in pendingNames
        for (int group = 0; group < groupCount; group++) {
            int flagsVal;
            int cellCount;

            int groupId = findResource(pendingNames[group], 0);
            readShort(groupId);  // Unused
            short frames = readShort(groupId);

            // Group header
            readShort(groupId);  // Cell count, known from loadGroup
            // The fourth short is the sprite count, used below as the number of sprite records.
            short rows = readShort(groupId);
            short images = readShort(groupId);

            // Images
            short imgBase = imgIdx;  // First image of this group
            for (int i = 0; i < images; i++) {
                short imgSize = readShort(groupId);
                // The image stays in the group's resource buffer; only its start and length are
                // kept before the cursor skips it.
                imageBytes[imgIdx] = getResource(groupId);
                imageHeaderLen[imgIdx] = getResourcePosition(groupId);
                imageLength[imgIdx] = imgSize;
                seekResource(groupId, imgSize);
                blockLoaded[imgIdx] = false;
                imgIdx++;
            }

            // Sprites
            groupStart[group] = sprIdx;
            short sprBase = sprIdx;  // First sprite of this group
            short imgBlockBase = sprIdx; // First sprite of this group, for copies

            for (int i = 0; i < rows; i++) {
                short imgId = readShort(groupId);
                // A record without bit 0x4000 gives the image index within the group, the glyph's
                // vertical offset inside that image, width, height and the x and y draw offsets.
                if ((imgId & 0x4000) != 16384) {
                    short imgIndex = readShort(groupId);
                    glyphWidth[sprIdx] = readShort(groupId);
                    glyphHeight[sprIdx] = readShort(groupId);
                    glyphOffsetX[sprIdx] = readShort(groupId);
                    glyphOffsetY[sprIdx] = readShort(groupId);
                    spriteImage[sprIdx] = (short) (imgId + imgBase);
                    // drawCell shifts the image up by this value, so several glyphs can share one
                    // image stacked vertically.
                    spriteAnchorY[sprIdx] = imgIndex;
                } else {
                    // A copy of another sprite of this group: drop the flag
                    short absImgIdx = (short) (imgId & ~0x4000);
                    // and add the group's first sprite
                    absImgIdx += imgBlockBase;

                    // The referenced sprite has to come earlier in this group, since its fields
                    // are copied as they stand.
                    glyphWidth[sprIdx] = glyphWidth[absImgIdx];
                    glyphHeight[sprIdx] = glyphHeight[absImgIdx];
                    glyphOffsetX[sprIdx] = glyphOffsetX[absImgIdx];
                    glyphOffsetY[sprIdx] = glyphOffsetY[absImgIdx];
                    spriteImage[sprIdx] = spriteImage[absImgIdx];
                    spriteAnchorY[sprIdx] = spriteAnchorY[absImgIdx];

                }
                sprIdx++;
            }

            // Sequences
            for (int i = 0; i < frames; i++) {
                flagsVal = readShort(groupId);
                // Sequence header: high byte the cell count, low byte 1 for a looping sequence.
                cellCount = (flagsVal & 0xFF00) >> 8;

                // Sequence header: cell count and loop flag
                frameFlags[frameIdx] = 0;
                if ((flagsVal & 0xFF) == 1) {
                    frameFlags[frameIdx] |= 1;
                }

                frameFirst[frameIdx] = (short) (rowIdx & 0xFFFF);
                // Example: 4 cells starting at cell 12 span 12 to 15.
                frameLast[frameIdx] = (short) ((frameFirst[frameIdx] + cellCount) - 1 & 0xFFFF);

                // Cells
                for (int j = 0; j < cellCount; j++) {

                    short pos = readShort(groupId);
                    // Offsets are signed bytes, so 0xFD is -3, and the short keeps the sign.
                    byte posX = (byte) ((pos & 0xFF00) >> 8);
                    byte posY = (byte) (pos & 0xFF);

                    short p = readShort(groupId);
                    short p2 = (short) ((p & 0xFF00) >> 8);  // Sprite within the group
                    int p3 = p & 0xFF;  // Cell duration

                    if (j == cellCount - 1 && (frameFlags[frameIdx] & 1) == 0) {
                        p3 -= 256;  // Last cell of a sequence that does not loop
                    }

                    // Example: duration 3 is stored as 768; at speed 256 the timer holds 768 after
                    // three animateSprites calls and the fourth moves on.
                    cellDuration[rowIdx] = (short) (p3 << 8 & 0xFFFF);  // Duration in the high byte
                    cellOffsets[rowIdx][0] = (short) (posX & 0xFFFF);  // X offset
                    cellOffsets[rowIdx][1] = (short) (posY & 0xFFFF);  // Y offset
                    // The sprite index within the group becomes a global glyph index.
                    cellImage[rowIdx] = (short) (p2 + sprBase);  // Sprite over all groups

                    rowIdx++;
                }

                frameIdx++;
            }
            
            rewindResource(groupId);
        }
        
        // Resets the totals and queue, so the next loadGroup starts again at base 0.
        clearSpriteLists();
    }

    /**
        Add external resource reference. Returns starting block index.
    */
    int addResource(String resName, int offset) {
        // Reserves 16 block indexes per resource whatever its block count, so a resource can hold
        // at most 16 blocks; the second resource's blocks start at 16.
        int blockStart = blockCount;
        blockCount += 16;
        resourceFiles[resourceCount] = resName;
        resourceSlots[resourceCount++] = offset;
        return blockStart;
    }

    /** Load bitmap blocks from all resources * */
    void loadBitmaps() {
        // Each queued resource, positioned at its offset, holds a block count, then per block a
        // 2-byte size and that many bytes.
        int blockStart = 0;
        blockData = new byte[blockCount][];
        for (int resIdx = 0; resIdx < resourceCount; resIdx++) {
            int resId = findResource(resourceFiles[resIdx], resourceSlots[resIdx]);
            short blocks = readShort(resId);
            for (int i = 0; i < blocks; i++) {
                short blockSize = readShort(resId);
                blockData[i + blockStart] = new byte[blockSize];
                readBytes(resId, blockData[blockStart + i]);
            }

            blockStart += 16;
            rewindResource(resId);
        }

        // Only the queue resets; blockData stays for applyPalette until createBitmaps drops it.
        clearBitmaps();
    }

    /** Return start index for sprite group by slot */
    short getGroupStart(int sprSlot) {
        return groupStart[sprSlot];
    }

    int addSprite(int flag, int group, int sequence, int loop, int loops) {
        // Allocates a slot, selects sequence number sequence plus the frame base in the low 16
        // bits of group, and returns the slot.
        int sprSlot = allocSprite(flag);
        setSpriteSequence(sprSlot, group, sequence);
        noopSprite(sprSlot, loop, loops);
        return sprSlot;
    }

    /** Allocate sprite from pool, returns slot id */
    int allocSprite(int flags) {
        // Takes the slot at position spriteCount and stores that position in orderInverse. Sprites
        // flagged 0x40000000 (a fixed glyph held in spriteFrame) or 0x10000000 (text) skip the
        // sequence reset; every new sprite is made visible.
        int sprSlot = drawOrder[spriteCount];
        orderInverse[sprSlot] = spriteCount;
        spriteFlags[sprSlot] = flags;

        if ((flags & 0x40000000) != 1073741824 && (flags & 0x10000000) != 268435456) {
            resetSpriteFlags(sprSlot);
        }

        showSprite(sprSlot);
        spriteCount++;

        return sprSlot;
    }

    void setSpriteBounds(int sprSlot, int posX, int posY, int posZ) {
        spriteX[sprSlot] = posX;
        spriteY[sprSlot] = posY;
        spriteZ[sprSlot] = posZ;
    }

    /** Restart the sprite's sequence at normal speed */
    void resetSpriteFlags(int sprSlot) {
        // Moves to the first cell of the current sequence, sets speed 256 and refreshes the
        // animation bits.
        setSpriteCell(sprSlot, 0);

        spriteSpeed[sprSlot] = 256;
        updateSpriteFlags(sprSlot);
    }

    /** Set animation sequence for sprite */
    void setSpriteSequence(int sprSlot, int seqId, int seqOffset) {

        // The low 16 bits of seqId are a frame base from loadGroup: base 10 with offset 2 selects
        // sequence 12.
        int seq = seqOffset + (seqId & 0xFFFF);

        // Only a change restarts the animation, so setting the same sequence every tick does not
        // reset it.
        if (spriteSheet[sprSlot] != seq) {

            spriteSheet[sprSlot] = (short) (seq & 0xFFFF);
            resetSpriteFlags(sprSlot);
        }
    }

    /**
                Set sprite frame within its sequence and reset the frame timer.
    */
    void setSpriteCell(int sprSlot, int frameNum) {
        // frameNum counts from the sequence start; the stored frame is the global cell index.
        spriteFrame[sprSlot] = (short) (frameFirst[spriteSheet[sprSlot]] + frameNum & 0xFFFF);
        spriteTimer[sprSlot] = 0;
    }

    /** Get current animation frame relative to the sequence start. */
    int getSpriteCell(int sprSlot) {
        return spriteFrame[sprSlot] - frameFirst[spriteSheet[sprSlot]];
    }

    void noopSprite(int sprSlot, int nowLoop, int loopsLeft) {
    }

    /** Copy a palette block over the PLTE data of every image used by a sequence. */
    void applyPalette(int sequence, int group, int paletteStart, int palette) {
        // Patches each image used by the sequence's cells with palette block paletteStart +
        // palette, once per image. In a PNG stream offset 33 lies just past the 8-byte signature
        // and the 25-byte IHDR chunk. This has to run before createBitmaps, which decodes
        // imageBytes and drops blockData.
        if (GameCanvas.instance.busy) {
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
        }


        int seq = sequence + (group & 0xFFFF);
        int paletteId = palette + paletteStart;

        for (int i = frameFirst[seq]; i <= frameLast[seq]; i++) {
            short imageId = spriteImage[cellImage[i]];
            if (!blockLoaded[imageId]) {
                for (int j = 0; j < blockData[paletteId].length; j++) {
                    // imageBytes entries refer to the group's resource buffer, so this also
                    // changes resourceData.
                    imageBytes[imageId][imageHeaderLen[imageId] + 33 + j] = blockData[paletteId][j];
                }
                blockLoaded[imageId] = true;
            }
        }

    }

    /** Set animation speed multiplier for sprite */
    void setSpriteSpeed(int sprSlot, int speed) {
        // 256 is normal speed and 512 twice as fast, since spriteTimer gains this value per call.
        spriteSpeed[sprSlot] = (short) (speed & 0xFFFF);
    }

    /** Update sprite active/looping flags based on its sequence */
    void updateSpriteFlags(int sprSlot) {
        // Bit 0x10000 enables animation; bit 0x20000 follows the sequence's loop flag.
        spriteFlags[sprSlot] |= 0x10000;
        if ((frameFlags[spriteSheet[sprSlot]] & 1) != 0) {
            spriteFlags[sprSlot] |= 0x20000;
        } else {
            spriteFlags[sprSlot] &= ~0x20000;
        }
    }

    /** Mark sprite animation as completed * */
    void markSpriteDone(int sprSlot) {
        // Clears 0x10000 so animation stops and sets 0x20000, the bit isSpriteDone reads.
        spriteFlags[sprSlot] &= ~0x10000;
        spriteFlags[sprSlot] |= 0x20000;
    }

    /** Check if sprite animation is done. */
    boolean isSpriteDone(int sprSlot) {
        return (spriteFlags[sprSlot] & 0x20000) != 0;
    }

    /** Get number of frames in current animation sequence. */
    int getFrameCount(int sprSlot) {
        // Inclusive range: cells 12 to 15 give 4.
        return (frameLast[spriteSheet[sprSlot]] - frameFirst[spriteSheet[sprSlot]]) + 1;
    }

    /**
                Show sprite (make visible).
    */
    void showSprite(int sprSlot) {
        // Bit 2 is visibility; drawSprites and animateSprites skip sprites without it.
        spriteFlags[sprSlot] |= 2;
    }

    /** Hide sprite (make invisible). * */
    void hideSprite(int sprSlot) {
        spriteFlags[sprSlot] &= ~2;
    }

    /** Draw all sprites and text in sorted order. */
    void drawSprites(Graphics g) {
        // Draws live visible sprites in Z order from a sorted copy, leaving drawOrder unchanged.
        int i;

        for (i = 0; i < spriteCount; i++) {
            sortedOrder[i] = drawOrder[i];
        }

        sortSprites();

        for (i = 0; i < spriteCount; i++) {
            int sprSlot = sortedOrder[i];
            int dx, dy;
            short imageId;
            short frameId;

            if ((spriteFlags[sprSlot] & 2) != 0) {
                // Text sprites draw their slot's string; sprites flagged 0x40000000 draw glyph
                // spriteFrame at their position without offsets; others draw their current cell's
                // glyph at the cell offset.
                if ((spriteFlags[sprSlot] & 0x10000000) == 268435456) {
                    drawText(g, sprSlot, null);
                } else {
                    if ((spriteFlags[sprSlot] & 0x40000000) == 1073741824) {
                        frameId = 0;
                        imageId = spriteFrame[sprSlot];
                    } else {
                        frameId = spriteFrame[sprSlot];
                        imageId = cellImage[frameId];
                    }

                    if ((spriteFlags[sprSlot] & 0x40000000) == 1073741824) {
                        dx = spriteX[sprSlot];
                        dy = spriteY[sprSlot];
                    } else {
                        dx = spriteX[sprSlot] + cellOffsets[frameId][0];
                        dy = spriteY[sprSlot] + cellOffsets[frameId][1];
                    }

                    drawCell(g, dx, dy, imageId, 0, null);
                }
            }
        }
    }

    /** Update all sprites: advance animation frames, check completion. * */
    void animateSprites() {
        // Only sprites with both 0x10000 and 2 set, 65538 together, animate.
        int i;

        for (i = 0; i < spriteCount; i++) {
            int sprSlot = drawOrder[i];

            if ((spriteFlags[sprSlot] & 0x10002) == 65538) {
                short cellFrame;
                short lastFrame = frameLast[spriteSheet[sprSlot]];

                cellFrame = cellDuration[spriteFrame[sprSlot]];

                // Subtracting instead of zeroing carries surplus time into the next cell.
                if (spriteTimer[sprSlot] >= cellFrame) {
                    spriteTimer[sprSlot] -= cellFrame;
                    spriteFrame[sprSlot]++;

                    if (spriteFrame[sprSlot] > lastFrame) {
                        // Non-looping sequences stop on their last cell and are marked done;
                        // looping ones restart at their first cell.
                        if ((frameFlags[spriteSheet[sprSlot]] & 1) == 0) {
                            spriteFrame[sprSlot] = lastFrame;
                            markSpriteDone(sprSlot);
                            spriteFlags[sprSlot] |= 0x20000;
                        } else {
                            spriteFrame[sprSlot] = frameFirst[spriteSheet[sprSlot]];
                        }

                    }

                }

                spriteTimer[sprSlot] += spriteSpeed[sprSlot];
            }
        }
    }

    /** Bubble sort sprites by Z (back-to-front). * */
    void sortSprites() {
        // Bubble sort with early exit; it swaps when the first Z is smaller, so larger Z comes
        // first, is painted first, and lower Z ends up on top.
        int i;
        int idx1;
        int idx2;
        boolean swapped;
        idx2 = spriteCount;
        while (--idx2 >= 0) {
            swapped = false;
            for (idx1 = 0; idx1 < idx2; idx1++) {
                i = sortedOrder[idx1];
                int i2 = sortedOrder[idx1 + 1];
                if (spriteZ[i] < spriteZ[i2]) {
                    i = sortedOrder[idx1];
                    sortedOrder[idx1] = sortedOrder[idx1 + 1];
                    sortedOrder[idx1 + 1] = i;
                    swapped = true;
                }

            }

            if (!swapped) {
                return;
            }
        }
    }

    /** Clear all sprite-related resource lists. * */
    void clearSpriteLists() {
        // Resets the group queue and totals so the next loadGroup returns base 0.
        pendingNames = new String[4];
        spriteTotal = 0;
        rowTotal = 0;
        frameTotal = 0;
        groupCount = 0;
        imageTotal = 0;
    }

    /** Clear external resource and bitmap lists */
    void clearBitmaps() {
        // Resets the queue of addResource; blockData is untouched.
        resourceFiles = new String[4];
        resourceSlots = new int[4];
        blockCount = 0;
        resourceCount = 0;
    }

    /**	Return width of sprite glyph. * */
    int getGlyphWidth(int idx) {
        return glyphWidth[idx];
    }

    /**	Return height of sprite glyph. * */
    int getGlyphHeight(int glyphIdx) {
        return glyphHeight[glyphIdx];
    }

    /*
        Allocate text slot and create text sprite. Returns sprite id.
    */
    int addText(int group, int glyph, String text, int category) {
        // The high 16 bits of group are the sprite base from loadGroup, so glyphBase is a global
        // glyph. A text slot is popped from freeList; spacing -2 overlaps glyphs by two pixels,
        // then the size is measured and cached.
        int glyphBase = glyph + ((group & 0xFFFF0000) >> 16);
        int sprSlot = allocSprite(category | 0x10000000);

        short slot = allocSlot();
        slotOf[sprSlot] = slot;
        slotTexts[slot] = text;
        slotGlyphBase[slot] = glyphBase;
        slotSpacing[slot] = -2;
        colorIndex[slot] = 1;

        int origin = measureName(slot);
        // measureName packs the width in the high 16 bits and the height in the low 16.
        slotWidth[slot] = (short) (origin >> 16);
        slotHeight[slot] = (short) (origin & 0xFFFF);
        flags[slot] = 0;
        return sprSlot;
    }

    /** Return measured text width of the sprite's text slot. * */
    short getTextWidth(int sprSlot) {
        return slotWidth[slotOf[sprSlot]];
    }

    /** Return measured text height of the sprite's text slot * */
    short getTextHeight(int sprSlot) {
        return slotHeight[slotOf[sprSlot]];
    }

    /** Set new text string for sprite slot. * */
    void setTextString(int sprSlot, String text) {
        // Re-measures so anchoring stays correct for the new text.
        short slot = slotOf[sprSlot];
        slotTexts[slot] = text;

        int origin = measureName(slot);
        slotWidth[slot] = (short) (origin >> 16);
        slotHeight[slot] = (short) (origin & 0xFFFF);
    }

    /** Set anchor flags for text slot (lower 4 bits) */
    void setFlagBits(int sprSlot, byte flagBits) {
        short slot = slotOf[sprSlot];

        // Only the low 4 bits change; higher slot flags are kept.
        flags[slot] &= ~0xF;
        flags[slot] |= flagBits & 0xF;
    }

    short allocSlot() {
        // Pops the top free slot; 20 slots are available after initArrays.
        return freeList[freeSlot--];
    }

    /**	Measure text slot at index; returns packed width and height. */
    int measureName(short idx) {
        // Measures with the slot's own spacing and glyph base, drawing nothing.
        return drawString(null, slotTexts[idx], 0, 0, slotSpacing[idx], 0, slotGlyphBase[idx], null);
    }

    /** Compute text origin point based on text dimensions and anchor flags **/
    int computeOrigin(short slot, int sprSlot) {
        // Anchor bits: 4 centers vertically, 2 aligns the bottom, 8 centers horizontally and 1
        // aligns the right. Example: width 40 with bit 8 moves x left by 20. The result packs x
        // high and y low.
        int x = spriteX[sprSlot];
        int y = spriteY[sprSlot];
        byte bits = (byte) (flags[slot] & 0xF);

        if ((bits & 0x4) == 4) {
            y -= slotHeight[slot] >> 1;
        }
        if ((bits & 0x2) == 2) {
            y -= slotHeight[slot];
        }
        if ((bits & 0x8) == 8) {
            x -= slotWidth[slot] >> 1;
        }
        if ((bits & 0x1) == 1) {
            x -= slotWidth[slot];
        }
        return x << 16 | y & 0xFFFF;
    }

    /**
     * Draw text sprite
     */
    void drawText(Graphics g, int sprSlot, byte[] flag) {
        short slot = slotOf[sprSlot];
        int orig = computeOrigin(slot, sprSlot);
        drawString(g, slotTexts[slot], orig >> 16, orig & 0xFFFF, slotSpacing[slot], 0, slotGlyphBase[slot], flag);
    }

    /**
        Hide or show all text sprites based on flag.
    */
    void setSpriteHidden(boolean hidden) {

        // Hiding marks the text sprites it hides with bit 0x80000000, so showing again restores
        // only those and leaves text hidden by other means hidden.
        for (int i = 0; i < spriteCount; i++) {
            int sprSlot = drawOrder[i];

            if ((spriteFlags[sprSlot] & 0x10000000) == 268435456) {
                if (hidden && (spriteFlags[sprSlot] & 2) == 2) {
                    spriteFlags[sprSlot] &= ~2;
                    spriteFlags[sprSlot] |= 0x80000000;
                } else if (!hidden && (spriteFlags[sprSlot] & 0x80000000) == 0x80000000) {
                    spriteFlags[sprSlot] &= 0x7FFFFFFF;
                    spriteFlags[sprSlot] |= 2;
                }
            }
        }
    }

    /**
        Measure width of text string without rendering.
    */
    int measureWidth(String text, int spacing, int group, int base) {
        // With no Graphics drawString only measures; the high half is the right edge, which from x
        // 0 equals the width.
        return drawString(null, text, 0, 0, spacing, group, base, null) >> 16;
    }

    /**
        Draw or measure text string at position. Returns packed right edge and bottom edge.
    */
    int drawString(Graphics g, String text, int dx, int dy, int spacing, int group, int base, byte[] flag) {
        if (text.length() == 0) {
            return 0;
        }

        int maxX = -1;
        short maxY = -1;
        int j = 0;
        boolean isWtab = true;
        boolean aggain = false;
        boolean tab = false;
        // A character's glyph is glyphBase + (char - 32) + style: with base 3, 'A' (65) is glyph
        // 36, or 164 while style is on.
        int glyphBase = base + ((group & 0xFFFF0000) >> 16);
        int lineStart = dx;
        int len = text.length();
        int style = 0;
        int i = 0;

        do {
            char nChar = text.charAt(i);

            switch (nChar) {
            case 8:
                // Code 8 toggles an alternate set 128 glyphs further on.
                style ^= 0x80;
                break;

            case 9:
                // Tab and newline start a new line; the move happens at the next visible
                // character, by that glyph's height plus 1, or by 7 after a tab.
                aggain = true;
                isWtab = true;
                tab = true;
                break;

            case 10:
                aggain = true;
                isWtab = true;
                tab = false;
                break;

            case 13:
                // A carriage return makes the current pen x the start of later lines, without
                // moving the pen.
                lineStart = dx;
                isWtab = true;
                break;

            default:
                {
                    int tmp = glyphBase + (nChar - 32) + style;

                    /* Line height comes from the first glyph of a line */
                    if (nChar != ' ' && isWtab) {
                        if (tab) {
                            j = 6;
                        } else {
                            j = glyphHeight[tmp];
                        }

                        tab = false;
                        j++;
                        isWtab = false;
                    }

                    if (aggain) {
                        dy += j;
                        dx = lineStart;
                        aggain = false;
                    }

                    if (nChar != ' ') {
                        // With g null nothing is drawn, but the extents are still tracked.
                        if (g != null) {
                            drawCell(g, dx, dy, tmp, 0, flag);
                        }

                        int ox = dx + (glyphWidth[tmp] + glyphOffsetX[tmp]);
                        short y = (short) (glyphHeight[tmp] + (dy + glyphOffsetY[tmp]));

                        if (ox > maxX) {
                            maxX = ox;
                        }

                        if (y > maxY) {
                            maxY = y;
                        }

                        // The pen moves past the glyph's right edge plus spacing; a space moves it
                        // 2 pixels.
                        dx = ox + spacing;
                        break;
                    }

                    dx += 2;
                    break;
                }
            }
        } while (++i < len);

        // Right edge in the high 16 bits, bottom in the low 16; an empty string returns 0.
        return maxX << 16 | maxY & 0xFFFF;
    }

    /**
     * Create Image objects from loaded byte arrays
     */
    void createBitmaps() {

        // Decodes each image from its slice of the group buffer, then drops the byte references
        // and the palette blocks, so palettes have to be applied before this call.
        bitmaps = new Image[imageBytes.length];

        for (int i = 0; i < imageBytes.length; i++) {
            if (GameCanvas.instance.busy) {
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            bitmaps[i] = Image.createImage(imageBytes[i], imageHeaderLen[i], imageLength[i]);
            imageBytes[i] = null;
        }

        if (blockData != null) {
            for (int i = 0; i < blockData.length; i++) {
                blockData[i] = null;
            }

            blockData = null;
        }

        imageBytes = null;
    }

    /** Draw sprite cell at position * */
    void drawCell(Graphics g, int x, int y, int cell, int mode, byte[] frame) {
        // Skips glyphs wholly off the 128 by 127 screen. The clip limits drawing to the glyph's
        // rectangle while the image is drawn spriteAnchorY pixels higher, so only that glyph's
        // strip shows: offset 20 and height 10 show image rows 20 to 29. The clip returns to the
        // full screen afterwards.
        if (x + glyphOffsetX[cell] + glyphWidth[cell] >= 0 && x + glyphOffsetX[cell] < 128 && y + glyphOffsetY[cell] + glyphHeight[cell] >= 0 && y + glyphOffsetY[cell] < 127) {
            g.clipRect(x + glyphOffsetX[cell], y + glyphOffsetY[cell], glyphWidth[cell], glyphHeight[cell]);
            g.drawImage(bitmaps[spriteImage[cell]], x + glyphOffsetX[cell], y + glyphOffsetY[cell]
                        - spriteAnchorY[cell], 0);
            g.setClip(0, 0, 128, 127);
        }
    }

    public GameCanvas(CTmidlet m, Display d) {
        // Sets instance first, because the setup calls below reach shared state through it.
        instance = this;

        midlet = m;
        display = d;

        /* Init BusyIndicator */
        GameCanvas.instance.initBusy();

        System.gc();
        repaintPending = false;
        offscreen = Image.createImage(128, 127);
        offscreenGraphics = offscreen.getGraphics();
        useOffscreen = true;
        // paint shows a loading message until construction clears this.
        showStartup = true;
        display.setCurrent(this);
        repaint();
        serviceRepaints();
        Thread.yield();

        try {
            Thread.sleep(1L);
        } catch (Exception localexception) {
        }

        setCommandListener(this);

        timerActive = false;
        inputReady = true;
        random = new Random(System.currentTimeMillis());
        // Resources have to be in memory first: loadFlags reads texts from "13", playerData and
        // the intro assets read from the loaded buffers.
        loadResources();
        loadSounds();
        loadFlags();
        new GameScreen().initShared();

        // playerData's length is the count of record 1.
        playerData = new byte[readRecordValue(1, 1)];
        loadBytes(playerData, 1);

        try {
            // Played by the run loop when pendingPlay is set; a failed creation is ignored.
            startupSound = Manager.createPlayer(getClass().getResourceAsStream("/15"), "audio/imelody");
        } catch (Exception localexception1) {
        }

        /* Load the intro's assets */
        loadIntroAssets();
        screenState = 3;
        System.gc();

        // Two soft-key commands with blank labels; commandAction turns them into key bits 128 and
        // 256.
        addCommand(new Command(" ", Command.OK, 0));
        addCommand(new Command(" ", Command.SCREEN, 1));

        frameTick = 0;
        nextFrameTime = 0;
        destroyed = false;
        repaintPending = false;
        // The thread starts only after every field it reads has been set up.
        showStartup = false;

        (new Thread(this)).start();
    }

    /** * Main run loop        */
    public void run() {
        // Each tick waits, by yielding, for the next 50 ms boundary: at 1234 ms the next tick is
        // due at 1250.
        while (!destroyed) {
            do {
                Thread.yield();
            } while (nextFrameTime > System.currentTimeMillis());

            nextFrameTime = (System.currentTimeMillis() / 50L + 1L) * 50L;
            frameTick++;

            // When the input lock's deadline passes, input is enabled again.
            if (timerActive && System.currentTimeMillis() >= timerDeadline) {
                timerActive = false;
                inputReady = true;
            }

            if (pendingPlay != 0) {
                try {
                    startupSound.start();
                } catch (Exception localexception) {
                }

                pendingPlay = 0;
            }

            pollInput();

            if (!destroyed) {
                repaintPending = true;
                // serviceRepaints waits for the paint to finish, so updating and painting never
                // overlap within a tick.
                repaint();
                serviceRepaints();
            }

        }

        // After destroy the loop ends and destroyApp(true) is called on the MIDlet.
        midlet.destroyApp(true);

    }

    /** * Main paint method, called by system */
    protected void paint(Graphics g) {

        if (destroyed) {
            return;
        }

        // All drawing goes to the offscreen image when enabled and is copied to the screen at the
        // end.
        Graphics doPaint = useOffscreen ? offscreenGraphics : g;

        if (showLoading) {
            doPaint.setColor(0x000000);
            doPaint.fillRect(0, 0, 128, 127);
            doPaint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            doPaint.setColor(0xffffff);
            // 128 - w >> 1 subtracts first, so a 60-pixel string starts at x 34.
            doPaint.drawString("Please wait...", 128 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Please wait...") >> 1, 47 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } else if (showStartup) {
            doPaint.setColor(0x000000);
            doPaint.fillRect(0, 0, 128, 127);
            doPaint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            doPaint.setColor(0xffffff);
            doPaint.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            doPaint.drawString("Ladevorgang...", 128 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("Ladevorgang...") >> 1, 47 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } else if (repaintPending) {

            // Screens are painted only on repaints requested by run; other paints just copy the
            // buffer again.
            switch (screenState) {
            case 3:
                paintState(doPaint);
                break;

            case 2:
                screen.draw(doPaint);
                break;

            case 1:
                paintMenus(doPaint);
                break;

            }

            repaintPending = false;
        }

        /* Draw BusyIndicator */
        if (GameCanvas.instance.busy) {
            // Drawn on every paint while busy, so the repaints made during loading animate it.
            GameCanvas.instance.drawLoadingBar(doPaint);
        }

        if (useOffscreen) {
            g.drawImage(offscreen, 0, 0, 0);
        }

    }

    /**
     * Shows the wait message, frees resources, menu data and sprites, then sets destroyed, which
     * ends the run loop; pollInput calls it on the run thread.
     */
    void destroy() {
        if (!destroyed) {
            stopSounds();
            showLoading = true;
            repaintPending = false;
            repaint();
            serviceRepaints();
            Thread.yield();

            try {
                Thread.sleep(1L);
            } catch (Exception localexception) {
            }

            unloadResources();

            new GameScreen().freeShared();

            int i;
            if (screen != null) {
                if (screen.assets != null) {
                    for (i = 0; i < screen.assets.length; i++) {
                        screen.assets[i] = null;
                    }

                }
                screen.assets = null;

                if (screen.extraAssets != null) {
                    for (i = 0; i < screen.extraAssets.length; i++) {
                        screen.extraAssets[i] = null;
                    }

                }

                screen.extraAssets = null;
            }

            screen = null;
            endMenus();
            resetSprites();
            useOffscreen = false;
            offscreen = null;
            offscreenGraphics = null;
            destroyed = true;
        }
    }

    /**
     * Stops sound, pauses the game screen, drops key state so no key stays held, and marks the
     * menus for a full redraw.
     */
    protected void hideNotify() {
        if (!destroyed) {
            stopSounds();

            if (screenState == 2) {
                screen.pause();
            }

            clearKeys();
            hidden = true;
        }
    }

    /**
     * Poll user input and update application state
     */
    void pollInput() {
        // Latches keys, then updates the current screen; menu result 1 destroys the canvas, 3
        // starts the game under the busy bar; game result 1 returns to the menus; title result 2
        // shows the menus.
        captureInput();

        switch (screenState) {
        case 1:
            switch (updateMenus()) {
            case 1:
                destroy();
                break;

            case 3:
                GameCanvas.instance.beginBusy();
                // The game screen draws straight to the display, without the offscreen image.
                useOffscreen = false;
                endMenus();

                screen = new GameScreen();
                screen.init();

                screenState = 2;
                // Keys are cleared so presses latched before the switch are not delivered to the
                // new screen.
                clearKeys();
                GameCanvas.instance.endBusy();
                break;

            default:
                break;
            }
            break;

        case 2:
            switch (screen.update()) {
            case 1:
                GameCanvas.instance.beginBusy();
                screen = null;
                startMenus();
                screenState = 1;
                clearKeys();
                GameCanvas.instance.endBusy();
                break;
            default:
                break;
            }
            break;

        case 3:
            switch (updateState()) {
            case 2:
                screenState = 1;
                clearKeys();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /** * Get current key state        */
    synchronized void captureInput() {
        // Synchronized with handleKey on this object, so events from the event thread cannot
        // change keyStates mid-update. Each press shows once in keysJustPressed; a key pressed and
        // released between two captures still counts as held for one capture, then the release
        // mask removes it.
        keysJustPressed = keyStates[1];
        keysPressed = keyStates[0];
        keyStates[1] &= ~keyStates[0];
        keyStates[0] &= ~keyStates[2];
        keyStates[2] = 0;
    }

    void clearKeys() {
        // Clears all five latches and both masks.
        for (int i = 0; i < 5; i++) {
            keyStates[i] = 0;
        }

        keysJustPressed = keysPressed = 0;
    }

    /**
     * Each command becomes an immediate press and release, so it shows once in keysJustPressed.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (command.getCommandType() == Command.SCREEN) {
            keyPressed(254);
            keyReleased(254);
        }

        if (command.getCommandType() == Command.OK) {
            keyPressed(255);
            keyReleased(255);
        }
    }

    protected void keyPressed(int i) {
        handleKey(i, 0);
    }

    protected void keyReleased(int i) {
        handleKey(i, 2);
    }

    /**
     * Bits: 1 for -1 or 2, 2 for -2 or 8, 4 for -3 or 4, 8 for -4 or 6, 16 for -5, 0 or 5, 32 for
     * star, 1 or 7, 64 for pound, 3 or 9, 128 for the OK command, 256 for -11 or the SCREEN
     * command; other codes are ignored. A press (j 0) sets down and pressed and clears released; a
     * release (j 2) sets released.
     */
    synchronized void handleKey(int i, int j) {
        int k;
        
        switch (i) {
        case -5:
        case KEY_NUM0:
        case KEY_NUM5:
            k = 16;
            break;

        case -4:
        case KEY_NUM6:
            k = 8;
            break;

        case -3:
        case KEY_NUM4:
            k = 4;
            break;

        case -2:
        case KEY_NUM8:
            k = 2;
            break;

        case -1:
        case KEY_NUM2:
            k = 1;
            break;

        case KEY_POUND:
        case KEY_NUM3:
        case KEY_NUM9:
            k = 64;
            break;

        case KEY_STAR:
        case KEY_NUM1:
        case KEY_NUM7:
            k = 32;
            break;

        case 255:
            k = 128;
            break;

        case -11:
        case 254:
            k = 256;
            break;
        default:
            return;
        }
        
        keyStates[j] |= k;
        keyStates[j + 1] |= k;
        keyStates[j + 2] &= ~k;
    }

    /**
	 * Initialize default game flags and values */
    void initDefaults() {
        // Resets the state to its defaults and saves at once, so the store holds a record
        // afterwards.
        for (int i = 0; i < gameState.length; i++) {
            gameState[i] = 0;
        }

        gameState[0] = 2;
        gameState[1] = gameState[27] = gameState[23] = 1;
        gameState[2] = gameState[28] = gameState[24] = 2;
        gameState[3] = gameState[29] = gameState[25] = 1;
        gameState[5] = 0;
        gameState[6] = 1;
        // gameState[7] enables playSound and gameState[8] the startup sound.
        gameState[7] = 1;
        gameState[8] = 1;
        gameState[26] = 0;
        saveRecord(gameState, 32);
    }

    /** Load texts and the saved game flags, falling back to defaults */
    void loadFlags() {
        // Texts come from offset 0 of resource "13", the resource whose record table sits at 3744.
        loadText("13", 0);

        if (!loadRecord(gameState)) {
            initDefaults();
        }

        // With gameState[10] at 0, gameState[9] is forced to 1, which getText adds to text ids
        // below 240.
        if (gameState[10] == 0) {
            gameState[9] = 1;
        }

        // Bytes 32 to 35 are never saved and are cleared here, so each run starts without them.
        for (int i = 32; i < gameState.length; i++) {
            gameState[i] = 0;
        }
    }

    /** Block input for the given number of milliseconds */
    void startTimer(int delay) {
        // inputReady stays false until run sees the deadline pass; a delay of 0 lifts the lock on
        // the next tick.
        timerDeadline = System.currentTimeMillis() + delay;
        timerActive = true;
        inputReady = false;
    }

    void scheduleStartSound(int value) {
        // Any nonzero value works; run only tests pendingPlay against 0.
        if (gameState[8] != 0) {
            pendingPlay = value;
        }
    }

    // //////////////////////////////////////////////////
    // Loading BusyIndicator
    // //////////////////////////////////////////////////

    /* Initialize BusyIndicator * */
    void initBusy() {
        // Puts the indicator in its idle state.
        sliderX = 0;
        busy = false;
        busyDone = false;
    }

    /* Start drawing progress bar */
    void beginBusy() {
        // Restarts the slider only when not already busy, so nested calls keep it moving; the
        // synchronous repaint shows the bar at once.
        if (!busy) {
            sliderX = -32;
        }
        busy = true;
        busyDone = false;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    /* Complete loading and hide progress bar */
    void endBusy() {
        // Paints one final frame in the finished look before clearing busy.
        busyDone = true;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        busy = false;
    }

    /* Draw animated loading bar */
    void drawLoadingBar(Graphics g) {
        // The slider moves 6 pixels per paint and wraps from 128 back to -32, so it enters again
        // from the left.
        g.setClip(0, 0, 128, 127);
        if (busyDone) {
            g.setColor(8822259);
        } else {
            g.setColor(0);
        }

        g.fillRect(1, 124, 126, 2);

        if (!busyDone) {
            drawBar(g, 1 + sliderX, 124, 32, 2);
        }

        g.setColor(3947610);
        g.drawRect(0, 123, 127, 3);
        sliderX += 6;

        if (sliderX >= 128) {
            sliderX = -32;
        }

    }

    /* Draw three-color bar * */
    void drawBar(Graphics g, int x, int y, int width, int height) {
        // Three segments, the last taking the remainder: width 32 gives 10, 10 and 12.
        int itter = width / 3;
        g.setColor(2700728);
        g.fillRect(x, y, itter, height);

        x += itter;
        g.setColor(5666544);
        g.fillRect(x, y, itter, height);

        x += itter;
        g.setColor(8822259);
        g.fillRect(x, y, width - (itter + itter), height);
    }
}
