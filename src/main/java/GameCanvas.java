/*
 * Runs a two-sided, tile-based tactics game on a MIDP canvas. A game thread calls updateState,
 * handleInput, repaint and syncCommands about every 62 ms, and the number in gameState decides
 * what each of them does. changeState performs state switches, apart from a few direct writes to
 * gameState. It runs exit work for the old state and entry work for the new one, and it may
 * redirect to another state. Start-up passes through states 19, 2, 3 and 1: the resource pack and
 * splash, then fonts, menus and MIDI players, then the main menu. A battle reads a level file into
 * tileMap, units and the two Tile sides in boards, then the sides alternate through advanceTurn
 * until a condition ends it; saves and options live in record stores whose layouts the write and
 * read methods must keep in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Added to every tile byte a level file holds, so tileMap entries are image indices. Images
     * below this index are the ones loading step 0 brings in and that state 44 reloads for the
     * menu.
     */
    public static int tileOffset;
    /**
     * Horizontal offset of the main menu panel. Entry to state 1 sets it to the panel width and
     * each frame shifts it right by two, so an 80 px panel slides in as 80, 20, 5, 1, 0. State 30
     * starts it at 1 and shifts left by two until it passes 352, sliding the panel out.
     */
    public int animValue;
    /**
     * Columns and rows drawn per frame: the play area size over the tile size plus two, e.g. 176 /
     * 22 + 2 = 10 and 208 / 22 + 2 = 11, enough to cover partly scrolled tiles at both edges.
     */
    public int viewCols;
    public int viewRows;
    /**
     * One MIDI player per sound id, created from /0.mid to /7.mid in loading step 4. An entry
     * stays null when creation failed, and playSound and stopSound catch the exceptions that
     * follow.
     */
    public Player[] musicPlayers;
    /**
     * Every unit of the level in one layout: side 0 from index 0, side 1 right after it, and team
     * 2 units from movableCount up to unitCount. loadGame swaps entries so this order matches the
     * save.
     */
    public Unit[] units;
    public int unitCount;
    public Thread gameThread;
    public Image background;
    public Command okCommand;
    /**
     * Toggles between 0 and 1 every 100 ms in updateScroll; it pushes the cursor corners out by a
     * pixel, makes the selected unit's mark blink and enlarges its minimap dot.
     */
    public int blinkTick;
    public int hintCount;
    /**
     * Hint rows {turn, side, text}; row 0 is fixed by loadBoard and the rest come from the level.
     * The turn field is compared with turnCounter >> 1, rows with turn 0 follow on from the
     * previous row, and state 40 jumps to the first row with -2. A side of 1 puts the portrait at
     * the left, and the text id is the third field plus 124.
     */
    public int[][] hints;
    public byte tileHeight;
    public int quarterTileHeight;
    public byte tileWidth;
    public int halfTileWidth;
    public int quarterTileWidth;
    /**
     * Both sequences are pressed-key sets compared one press at a time in state 34 in single
     * player; cheatSequence leads to state 40 and cheatSequence2 clears the current side's fog.
     * The values are keyState bits, e.g. 6 is right plus up, the pair the '3' key sets in one
     * press.
     */
    public int[] cheatSequence2;
    public int[] cheatSequence;
    public int mapCols;
    public int difficulty;
    public Menu difficultyMenu;
    /**
     * Scratch list of unit ids read from the level file, resolved into condUnits and then reused
     * for goalUnits.
     */
    public byte[] unitIds;
    /**
     * Step of updateLoading, 0 to 4, kept across frames while state 2 is shown.
     */
    public int loadStep;
    /**
     * Cursor position in map pixels; setViewport keeps it inside the map, and the view scrolls to
     * follow it.
     */
    public int cursorPixelX;
    public int cursorPixelY;
    /**
     * Current row of hints; saved and restored with the game.
     */
    private int hintIndex;
    /**
     * Index of the last cell written to pathBuffer, or -1 when no path is recorded.
     */
    public int pathCount;
    /**
     * Reinforcement option 0 to 2 picked in state 23 and handed to setDestination in state 32.
     */
    public int optionIndex;
    /**
     * Side whose turn it is, 0 or 1; boards[currentPlayer] receives the keys and the updates in
     * state 5.
     */
    public int currentPlayer;
    /**
     * Image offset added to a moving unit's frame. drawBoard cycles it 9, 10, 9, 0, and
     * lastFlashFrame remembers which half of the cycle it is in.
     */
    public int flashFrame;
    /**
     * Index of the MIDI player in use. During loading step 4 it counts the players created, and it
     * is reset to 0 afterwards.
     */
    public int currentSound;
    /**
     * Time of the current frame, set by run and refreshed inside the loading loops that stop once
     * nextFrameTime is reached.
     */
    public static long currentTime;
    public int cursorAnim;
    /**
     * How drawBoard draws the cursor: 0 not at all, 1 corner brackets, 2 a red attack mark, 3 an
     * animated mark. updateCursorTarget and setKeys set it.
     */
    public byte cursorMode;
    /**
     * Passed to Tile.init when a level loads; set for a new campaign or a retry, cleared once a
     * level has been loaded.
     */
    public boolean levelFresh;
    /**
     * Tile image index per cell as [col][row]. The arrays are 20 by 22, so a level map must not be
     * larger.
     */
    public byte[][] tileMap;
    public int totalSize;
    public BitmapFont fontRenderer;
    /**
     * Per cell, the move points the selected unit would have left on arrival, or -1 when out of
     * reach. Skill targets are also marked here with readyThresholdCurrent.
     */
    public byte[][] tileState;
    /**
     * Set when both sides are played by people. Saves then go to a separate store, hints and goal
     * types are skipped, and activeBoard follows the side in turn.
     */
    public boolean multiMode;
    /**
     * Set when the battle in memory is not one to return to. Main menu item 26 (back to the board)
     * is then withheld, and quitting saves only the options instead of the battle.
     */
    public boolean pendingReload;
    public Menu levelMenu;
    /**
     * Set through main menu item 28 (state 27); when leaving state 4, the saved battle is loaded
     * over the level, and the flag is cleared again.
     */
    public boolean continueGame = false;
    /**
     * Unit whose action menu is open; handleMenuKey reads it in state 20.
     */
    public Unit selectedUnit;
    /**
     * Text id of the level introduction shown in state 33: 112 in two-player mode, 113 + level - 1
     * in single player (115 for level 3). nextLevel steps it along with currentLevel.
     */
    public int introText;
    /**
     * Whole-map overview at 10 px per cell, 200 × 220 so that 20 × 22 cells fit; loadBoard paints
     * it once per level from the tile classes.
     */
    public Image minimapImage;
    /**
     * Images of the resource pack by table index. Entries stay null until loaded, and some are
     * dropped again: image 0 after the splash, 0 to 190 before state 44.
     */
    public Image[] images;
    public static GameCanvas instance;
    /**
     * Direction bits currently asked of the scroller, either from the player's keys in state 32 or
     * from steerCursorTo. updateScroll compares scrollFlags with it to tell that a key was let go.
     */
    public short prevKeys;
    /**
     * Held keys as bits, written by keyPressed and keyReleased on the UI thread: 1 left, 2 right,
     * 4 up, 8 down, 16 fire, 32 and 64 the left and right soft keys, 128 '#', 256 '*', 512 '0'.
     */
    public short keyState;
    /**
     * End of the current one-second window in run; frameCount is reset when it is reached.
     */
    public long fpsWindowStart;
    /**
     * State left by the last changeState; state 30 switches to it when its slide ends.
     */
    public int prevState;
    /**
     * State that resumeGame restores.
     */
    private int pausedState;
    /**
     * Set to 20 by startTransition and halved every frame, reaching 0 after five frames (20, 10,
     * 5, 2, 1, 0). transitionDelay does the same for setPendingAction.
     */
    public int transitionTimer;
    /**
     * Soft-key texts that paint asks for this frame; shownLeftLabel and shownRightLabel hold the
     * ones last turned into commands.
     */
    public String leftLabel;
    public String rightLabel;
    /**
     * Campaign level, 1 to 10, loaded from "/level" + (11 - currentLevel), so level 1 reads
     * /level10. 11 means the campaign is over.
     */
    public int currentLevel;
    public int mapHeight;
    public int mapWidth;
    /**
     * Bytes loaded so far plus 400 per finished loading step, over loadTotal; it drives the bar in
     * state 2 and the needle in state 11. It starts at 1.
     */
    public int loadProgress;
    /**
     * End condition that leads to state 41 in single player, checked by isGoalMet: type 1 counts
     * dead goalUnits, type 2 goalUnits inside the inclusive area.
     */
    public byte goalMinCol;
    public byte goalMaxCol;
    public byte goalType;
    public Unit[] goalUnits;
    public byte goalCount;
    public byte goalUnitCount;
    public byte goalMinRow;
    public byte goalMaxRow;
    public Menu mainMenu;
    /**
     * Play area size minus minimap size, e.g. 176 - 10 × 20 = -24 for 20 columns. A positive value
     * means the minimap fits and is centred; a negative value means it scrolls with the view.
     */
    public int mapSlackX;
    public int mapSlackY;
    /**
     * Top-left corner of the minimap in the play area, set by updateMinimapOffset.
     */
    public int minimapX;
    public int minimapY;
    public int frameCount;
    public Menu modeMenu;
    /**
     * Time at which blinkTick toggles next.
     */
    public long blinkTime;
    /**
     * Pack entry the resource stream is positioned at. loadImages skips forward from it, or
     * reopens the stream when an earlier entry is wanted.
     */
    public int nextImageIndex;
    /**
     * Earliest time a held up or down key scrolls text again. A fresh press sets it to 0, so a
     * still-held key repeats on the next frame and then every 150 ms.
     */
    public long keyRepeatTime;
    /**
     * Start time of the next frame, 62 ms after the current one began; the loading loops also use
     * it as their time budget.
     */
    public long nextFrameTime;
    /**
     * Number of entries in the resource pack, read by openResource.
     */
    public short imageCount;
    public Command leftCommand;
    /**
     * keyState as the previous handleInput saw it; the bits that differ give presses and releases.
     */
    public short prevKeyState;
    public Menu settingsMenu;
    /**
     * Per pack entry, [0] the byte offset from the start of the file and [1] the length. Skipping
     * forward by the difference of two offsets needs entries to lie in index order.
     */
    private long[][] resourceTable;
    /**
     * Open pack stream, positioned at entry nextImageIndex.
     */
    private InputStream resourceStream;
    /**
     * Pack path, kept so loadImages can reopen the stream to go back.
     */
    public String resourcePath;
    /**
     * Cells of the last path selectTile found, from the chosen cell back to the unit, with col and
     * row in the first two slots. Leaving state 4 allocates seven such cells.
     */
    public int[][] pathBuffer;
    public Menu reinforcementMenu;
    /**
     * The two sides. boards[0] is side 0, and loadBoard sets boards[1] to enemyBoard in single
     * player or multiBoard in two-player mode.
     */
    public Tile[] boards;
    /**
     * Number of units belonging to the two sides. Units from this index on are team 2, and the
     * target and cursor searches stop below it.
     */
    public int movableCount;
    public int lastFlashFrame;
    /**
     * Shared generator, seeded with the start time.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public int transitionDelay;
    /**
     * Action of the right soft key in state 5: 54 skips the unit, 55 cycles attack targets, 61
     * ends the turn. updateCursorTarget chooses it.
     */
    public int pendingAction;
    public int mapRows;
    /**
     * Position reached in the key sequences of state 34; one counter serves both sequences.
     */
    public int comboIndex;
    /**
     * hintIndex to return to after the hints are replayed from level menu item 19, or -1 when no
     * replay is running.
     */
    private int savedHintIndex;
    /**
     * Highest campaign level reached, stored with the options: -1 none, 1 to 10 a level, 100 when
     * only a two-player save exists.
     */
    public int unlockedLevel = -1;
    /**
     * Direction bits the cursor is moving in (1 left, 2 right, 4 up, 8 down). They stay set after
     * a key is released until the cursor reaches a tile boundary.
     */
    public short scrollFlags;
    public int scrollMaxY;
    /**
     * Cursor speed in pixels per frame; it grows by one each frame and is capped by the maximum
     * passed to updateScroll.
     */
    public int scrollStepX;
    public int scrollStepY;
    public int scrollMaxX;
    public int scrollX;
    /**
     * Distances from the view's left and top within which the cursor must stay; loadLevel sets
     * them from the tile size.
     */
    public int edgeLeft;
    public int edgeRight;
    public int scrollY;
    public int edgeTop;
    public int edgeBottom;
    public boolean soundOn;
    /**
     * End of the splash, 6 s after the pack is opened.
     */
    public long splashEnd;
    /**
     * Current state number; changeState, pauseGame, resumeGame and handleMenuKey write it.
     */
    public int gameState;
    /**
     * Set to end the loop in run.
     */
    public boolean stopRequested;
    public String shownLeftLabel;
    public String shownRightLabel;
    /**
     * Set when tileState holds no reachable area, so selectTile does nothing.
     */
    public boolean pathDirty;
    /**
     * Pool of flood-fill nodes {col, row, done}. Nodes whose done slot is 1 are reused by
     * findFreePathNode instead of new ones being allocated.
     */
    public Vector pathNodes;
    public TacticsAi enemyBoard;
    public Tile multiBoard;
    /**
     * Sum of all entry lengths in the pack.
     */
    public int totalBytes;
    /**
     * Denominator of the progress display. State 19 sets it to the bytes of entries 1 to
     * tileOffset - 1 plus 4800, and state 33 to what remains of the pack.
     */
    public int loadTotal;
    /**
     * Incremented each time the turn passes, so turnCounter >> 1 counts rounds of both sides; 5
     * gives round 2.
     */
    public int turnCounter;
    public Menu actionMenu;
    /**
     * Enemy unit the right soft key has cycled to, or -1.
     */
    public int targetUnitIndex;
    /**
     * Visible living unit under the cursor, or -1.
     */
    public int cursorUnitIndex;
    /**
     * Number of attackable targets, shown in a box at the lower right of the board.
     */
    public int targetCount;
    public boolean vibrateOn;
    /**
     * Side whose fog, items and cursor drawBoard and drawMiniMap show; always 0 in single player.
     */
    public int activeBoard;
    /**
     * Objective of the level, read by loadBoard and checked by isObjectiveMet; condUnits are
     * resolved from ids after all units exist.
     */
    public byte condMinCol;
    public byte condMaxCol;
    public byte condType;
    public Unit[] condUnits;
    public byte condCount;
    public byte condUnitCount;
    public int resultText;
    public byte condMinRow;
    public byte condMaxRow;

    static {
        tileOffset = 16;
    }

    /**
     * Sets only defaults and the frame background; the pack, menus and level data come later
     * through startGame and the loading states.
     */
    public GameCanvas() {
        currentLevel = 1;
        introText = 0;
        gameThread = null;
        loadProgress = 1;
        soundOn = true;
        vibrateOn = true;
        optionIndex = 0;
        scrollFlags = 0;
        prevKeys = 0;
        scrollStepX = 6;
        scrollStepY = 6;
        pathDirty = true;
        keyRepeatTime = 0L;
        cursorMode = 1;
        blinkTick = 0;
        cursorAnim = 0;
        blinkTime = 0L;
        units = null;
        pathBuffer = new int[7][];
        pathCount = -1;
        pathNodes = new Vector(10);
        hints = new int[25][3];
        levelFresh = true;
        cheatSequence = new int[]{2, 6, 10, 8};
        cheatSequence2 = new int[]{10, 5, 5};
        difficulty = 0;
        loadStep = 0;
        resultText = 0;
        condUnits = new Unit[20];
        goalUnits = new Unit[20];
        unitIds = new byte[20];
        cursorUnitIndex = -1;
        targetUnitIndex = -1;
        targetCount = 0;
        leftLabel = "";
        rightLabel = "";
        shownLeftLabel = "";
        shownRightLabel = "";
        transitionTimer = 0;
        transitionDelay = 0;
        currentSound = 0;
        musicPlayers = new Player[8];
        instance = this;
        prevState = 0;
        gameState = 0;
        try {
            background = Image.createImage("/bg.png");
            Image.createImage("/numkey.png");
        } catch (IOException ex) {
        }
    }

    /**
     * Replaces a soft-key command only when its label text changed, since paint sets the labels
     * every frame.
     */
    private void syncCommands() {
        if (!shownLeftLabel.equals(leftLabel)) {
            shownLeftLabel = leftLabel;
            // MicroEmulator throws on a null command, which the first frame passes.
            if (leftCommand != null) {
                removeCommand(leftCommand);
            }
            leftCommand = new Command(leftLabel, Command.OK, 1);
            addCommand(leftCommand);
        }
        if (!shownRightLabel.equals(rightLabel)) {
            shownRightLabel = rightLabel;
            if (okCommand != null) {
                removeCommand(okCommand);
            }
            okCommand = new Command(rightLabel, Command.BACK, 1);
            addCommand(okCommand);
        }
        setCommandListener(this);
    }

    /**
     * Reads the first record of store "options": sound flag, vibration flag, then unlockedLevel as
     * an int. The store is created when missing, so on a first run nextRecord throws, and the
     * constructor's defaults remain.
     */
    private void loadOptions() {
        RecordStore store = null;
        try {
            RecordEnumeration recEnum;
            store = RecordStore.openRecordStore("options", true);
            recEnum = store.enumerateRecords(null, null, false);
            final ByteArrayInputStream bis = new ByteArrayInputStream(recEnum.nextRecord());
            final DataInputStream dis = new DataInputStream(bis);
            soundOn = dis.readBoolean();
            vibrateOn = dis.readBoolean();
            unlockedLevel = dis.readInt();
            store.closeRecordStore();
        } catch (Exception ex) {
            // The empty store of a first run is closed too.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final void setLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Replaces every record of "options" with one in the layout loadOptions reads. The store is
     * opened without creation, so it depends on loadOptions having created it at start-up; any
     * exception is swallowed.
     */
    private void saveOptions() {
        try {
            RecordEnumeration recEnum;
            final RecordStore store = RecordStore.openRecordStore("options", false);
            recEnum = store.enumerateRecords(null, null, false);
            while (recEnum.hasNextElement()) {
                store.deleteRecord(recEnum.nextRecordId());
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrateOn);
            dos.writeInt(unlockedLevel);
            store.addRecord(bos.toByteArray(), 0, (bos.toByteArray()).length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Turns a connected region of class-4 tiles into their class-5 counterparts.
    private void fillTileRegion(int x, int y) {
        // A converted tile is no longer class 4, so each tile is changed once and the recursion
        // stops at the region's edge; off the map classifyTile gives 6, which ends it there too.
        if (classifyTile(x, y) != 4) {
            return;
        }
        switch (tileMap[x][y]) {
        case 19:
            tileMap[x][y] = 16;
            break;
        case 20:
            tileMap[x][y] = 17;
            break;
        case 21:
            tileMap[x][y] = 18;
            break;
        default:
            break;
        }
        fillTileRegion(x - 1, y);
        fillTileRegion(x + 1, y);
        fillTileRegion(x, y - 1);
        fillTileRegion(x, y + 1);
    }

    /**
     * Sizes the panel from the enabled items. The width is the widest label at cjkWidth + 1 px per
     * character plus 10, with 8 more for actionMenu, and the height is 16 px per visible row plus
     * 5. With cjkWidth 11, a 4-character label gives 48 + 10 = 58 px, and 6 visible rows give 101
     * px.
     */
    private void layoutMenu(Menu menu) {
        int visibleCount;
        if ((visibleCount = menu.countEnabled(0, menu.itemCount - 1)) > menu.visibleCount) {
            visibleCount = menu.visibleCount;
        }
        int maxWidth = 0;
        for (int i = 0; i < menu.itemCount; i++) {
            final int itemWidth;
            if (!menu.disabled[i] && (itemWidth = (BitmapFont.cjkWidth + 1) * Labels.texts[menu.firstItem + i].length()) > maxWidth) {
                maxWidth = menu == actionMenu ? itemWidth + 8 : itemWidth;
            }
        }
        menu.panelWidth = maxWidth + 10;
        menu.panelHeight = visibleCount * 16 + 5;
    }

    /**
     * Step cost for a unit: 10 plus the terrain base cost minus terrainSkillCurrent, never below
     * 10. Base 20 with skill 5 gives 25; base 5 with skill 5 gives 10; base 0 is always raised to
     * 10.
     */
    public static int unitCost(Unit unit, int baseCost) {
        int n;
        if ((n = 10 + baseCost - unit.terrainSkillCurrent) < 10) {
            return 10;
        }
        return n;
    }

    /**
     * Cost of entering a cell with living units counted as blocking, since getCostAt passes
     * checkUnits true.
     */
    private int moveCost(Unit unit, int x, int y) {
        return unitCost(unit, getCostAt(x, y));
    }

    /**
     * ORs in the given direction bits and clears the opposite of each, so left cancels right and
     * up cancels down. Keys 1 sets bit 1 and clears bit 2; keys 3 ends with both cleared. setKeys
     * passes only the bits that changed.
     */
    private void setScrollFlagsFromKeys(short keys) {
        scrollFlags |= (short) (keys & 0xF);
        if ((keys & 1) != 0) {
            scrollFlags &= -3;
        }
        if ((keys & 2) != 0) {
            scrollFlags &= -2;
        }
        if ((keys & 4) != 0) {
            scrollFlags &= -9;
        }
        if ((keys & 8) != 0) {
            scrollFlags &= -5;
        }
    }

    /**
     * The first switch runs what leaving the current gameState needs, the second what entering the
     * target needs. Entry code may replace the target: leaving the menu turns it into 30, 27 turns
     * into 24, 33 into 11 while images are missing, and leaving 4 in two-player mode gives 35.
     * prevState and gameState are written last, and the state actually entered is returned.
     */
    private int changeState(int state) {
        switch (gameState) {
        // The target is parked in gameState so that the final lines store it in prevState, and
        // state 30 plays the slide-out first. When the slide ends, updateState calls
        // changeState(prevState), and only then does the target's own entry code run.
        case 1:
            gameState = state;
            state = 30;
            break;
        case 3:
            // Leaving the splash frees its image and starts player 0.
            images[0] = null;
            currentSound = 0;
            playSound(currentSound);
            break;
        // The level is loaded on the way out of state 4. Entering 4 only lets paint show panel 74
        // for one frame before updateState calls changeState again. Example: currentLevel 3 reads
        // /level8.
        case 4: {
            pendingReload = false;
            for (int i = 0; i < pathBuffer.length; i++) {
                pathBuffer[i] = new int[3];
            }
            String path;
            if (multiMode) {
                path = "/levelm";
            } else {
                path = new StringBuffer().append("/level").append(11 - currentLevel).toString();
            }
            loadLevel(path, (byte) 22, (byte) 22);
            levelFresh = false;
            viewCols = 176 / tileWidth + 2;
            viewRows = 208 / tileHeight + 2;
            currentPlayer = 0;
            activeBoard = 0;
            turnCounter = 0;
            // Continuing writes the save over the freshly loaded level. A new game instead picks
            // the side's first unit and writes an initial save at once.
            if (continueGame) {
                if (!pendingReload) {
                    if (multiMode) {
                        loadGame("MultiPlLevel");
                    } else {
                        loadGame("CompanyLevel");
                    }
                }
                if (!multiMode && turnCounter == 0) {
                    // Single player, after loading a save taken at turn 0: hintIndex moves past
                    // entries whose turn field is 0.
                    while (hints[hintIndex][0] == 0 || hints[hintIndex][0] == 0) {
                        hintIndex++;
                    }
                }
                boards[currentPlayer].selectFrom(boards[currentPlayer].firstIndex);
            } else {
                boards[currentPlayer].nextUnit();
                saveProgress();
            }
            // Single player lays out the text of the current hint row. updateState chose 29 when
            // not continuing; two-player mode goes to the turn banner in 35 instead.
            if (!multiMode) {
                fontRenderer.layout(hints[hintIndex][2] + 124, 156, 50);
                fontRenderer.setScroll(0);
                break;
            }
            state = 35;
            break;
        }
        // Text screens 6 and 7 load their glyphs on entry and drop them here on exit, as the intro
        // in 33 does.
        case 6:
            try {
                fontRenderer.unloadGlyphs(95, 1);
            } catch (Exception ex) {
            }
            break;
        case 7:
            try {
                fontRenderer.unloadGlyphs(95, 1);
            } catch (Exception ex) {
            }
            break;
        // State 26 only paints a saving panel for one frame; the write happens here, when
        // updateState leaves it, so the panel is on screen during the save.
        case 26:
            saveProgress();
            break;
        // Leaving a hint refreshes the cursor's target, since a turn may have passed while the
        // hint was shown.
        case 29:
            startTransition(58);
            updateCursorTarget();
            break;
        case 33:
            try {
                fontRenderer.unloadGlyphs(introText, 1);
            } catch (Exception ex) {
            }
            break;
        // Leaving victory or the retry question stops the tune in use.
        case 39:
        case 40:
            stopSound(currentSound);
            break;
        // Leaving the ending drops its image and asks for collection before the menu images are
        // loaded again.
        case 44:
            try {
                images[191] = null;
                Runtime.getRuntime().gc();
            } catch (Exception ex) {
            }
            break;
        default:
            break;
        }
        switch (state) {
        // animValue starts at the panel width, so the menu is drawn shifted fully right and slides
        // in. Item 26 (back to the board) is offered only with a battle in memory, and item 28
        // (continue) only when none is in memory and a level is recorded.
        case 1: {
            animValue = mainMenu.panelWidth;
            if (!pendingReload) {
                mainMenu.setEnabled(26, false);
            } else {
                mainMenu.setEnabled(26, true);
            }
            if (pendingReload && unlockedLevel >= 0) {
                mainMenu.setEnabled(28, false);
            } else {
                mainMenu.setEnabled(28, true);
            }
            layoutMenu(mainMenu);
            mainMenu.refresh();
            break;
        }
        // Fixed-size level storage of 20 × 22 cells and 20 units, which every level file must fit;
        // loadBoard fills boards[1] later.
        case 2:
            loadStep = 0;
            minimapImage = Image.createImage(200, 220);
            tileMap = new byte[20][22];
            tileState = new byte[20][22];
            units = new Unit[20];
            for (int i = 0; i < 20; i++) {
                units[i] = new Unit();
            }
            boards = new Tile[2];
            for (int i = 0; i < 2; i++) {
                boards[0] = new Tile();
            }
            multiBoard = new Tile();
            enemyBoard = new TacticsAi();
            break;
        // Back on the board, the view size is recomputed and the cursor target refreshed for the
        // side now in turn.
        case 5:
            viewCols = 176 / tileWidth + 2;
            viewRows = 208 / tileHeight + 2;
            if (currentPlayer == activeBoard) {
                startTransition(58);
            } else {
                startTransition(53);
            }
            updateCursorTarget();
            break;
        // The glyphs of text 95 or 96 are loaded only while the screen is shown, and the layout
        // starts scrolled to the top.
        case 6:
            try {
                fontRenderer.loadGlyphs(95, 1);
            } catch (Exception ex) {
            }
            fontRenderer.layout(95, 146, 92);
            fontRenderer.setScroll(0);
            setPendingAction(64);
            break;
        case 7:
            try {
                fontRenderer.loadGlyphs(96, 1);
            } catch (Exception ex) {
            }
            fontRenderer.layout(96, 160, 92);
            fontRenderer.setScroll(0);
            setPendingAction(64);
            break;
        // Opens the pack and loads entry 0 for the splash. loadTotal counts entries 1 to
        // tileOffset - 1 plus 4800, the twelve steps of 400 that updateLoading adds (one each in
        // steps 0 to 3, eight in step 4), so the bar ends near 100 %.
        case 19:
            try {
                openResource("/resources.pak");
                images = new Image[imageCount];
                loadImages(0, 1);
            } catch (Exception ex) {
            }
            totalSize = 0;
            for (int i = 1; i < tileOffset; i++) {
                totalSize = (int) (totalSize + resourceTable[i][1]);
            }
            loadTotal = totalSize + 4800;
            splashEnd = System.currentTimeMillis() + 6000L;
            break;
        // Every item is marked disabled first, and setEnabled(…, false) then offers the ones that
        // apply, so a side not in turn gets an empty menu. Items 19 (hints) and 21 (upgrades) are
        // for single player only, and 20 (unit info) needs a unit under the cursor or a selected
        // one.
        case 22:
            for (int i = 0; i < levelMenu.itemCount; i++) {
                levelMenu.disabled[i] = true;
            }
            if (activeBoard != currentPlayer) {
                break;
            }
            if (cursorUnitIndex < 0 && boards[activeBoard].selectedIndex >= 0) {
                cursorUnitIndex = boards[activeBoard].selectedIndex;
            }
            levelMenu.setEnabled(16, false);
            levelMenu.setEnabled(17, false);
            if (!multiMode) {
                levelMenu.setEnabled(19, false);
            }
            levelMenu.setEnabled(23, false);
            levelMenu.setEnabled(15, false);
            if (!multiMode) {
                levelMenu.setEnabled(21, false);
            }
            levelMenu.setEnabled(24, false);
            if (cursorUnitIndex >= 0) {
                levelMenu.setEnabled(20, false);
            }
            levelMenu.setEnabled(25, false);
            // Save (state 26) is reached only from here.
            levelMenu.setEnabled(22, false);
            // Item 18 (reinforcements) is offered only with nothing pending, no cooldown and at
            // least one option unlocked. Each of 38 to 40 is offered when its option is unlocked.
            if (boards[currentPlayer].pendingOption < 0 && boards[currentPlayer].cooldown <= 0
                    && (boards[currentPlayer].unlocked[0] || boards[currentPlayer].unlocked[1] || boards[currentPlayer].unlocked[2])) {
                levelMenu.setEnabled(18, false);
                reinforcementMenu.setEnabled(38, !boards[currentPlayer].unlocked[0]);
                reinforcementMenu.setEnabled(39, !boards[currentPlayer].unlocked[1]);
                reinforcementMenu.setEnabled(40, !boards[currentPlayer].unlocked[2]);
                layoutMenu(reinforcementMenu);
                reinforcementMenu.refresh();
            }
            levelMenu.refresh();
            layoutMenu(levelMenu);
            startTransition(64);
            break;
        // Confirmation shown before a new campaign when progress is recorded; the left soft key
        // goes on to difficulty, the right one back to the menu.
        case 25:
            startTransition(59);
            setPendingAction(60);
            fontRenderer.layout(98, 140, 0);
            break;
        // Continue: the mode menu follows with continueGame set, so the chosen mode resumes its
        // save.
        case 27:
            continueGame = true;
            state = 24;
            break;
        // With 15 columns the slack is 26 and the minimap is centred 13 px in; with 20 columns it
        // is -24 and the minimap scrolls with the view.
        case 28:
            mapSlackX = 176 - 10 * mapCols;
            mapSlackY = 208 - 10 * mapRows;
            updateMinimapOffset();
            startTransition(64);
            break;
        case 29:
            startTransition(56);
            setPendingAction(57);
            break;
        case 30:
            animValue = 1;
            break;
        // The surrender question lays out its text and then shares the transition setup of 31.
        case 42:
            fontRenderer.layout(75, 140, 0);
        case 31:
            startTransition(59);
            setPendingAction(60);
            break;
        case 32:
            mapSlackX = 176 - 10 * mapCols;
            mapSlackY = 208 - 10 * mapRows;
            updateMinimapOffset();
            startTransition(62);
            setPendingAction(63);
            break;
        // Level intro. The first time, the pack beyond tileOffset is still unloaded
        // (images[tileOffset] null). The state then becomes 11, which loads the rest while this
        // text is read, with loadTotal rebased to the remaining bytes and the splash player
        // closed. When 11 finishes it calls changeState(33) again, skips the glyphs it already has
        // and lays the text out for the full screen.
        case 33:
            if (gameState != 11) {
                try {
                    fontRenderer.loadGlyphs(introText, 1);
                } catch (Exception ex) {
                }
            }
            if (images[tileOffset] == null) {
                fontRenderer.layout(introText, 146, 122);
                fontRenderer.setScroll(0);
                state = 11;
                loadTotal = totalBytes - totalSize;
                loadProgress = 1;
                stopSound(0);
                currentSound = 1;
                musicPlayers[0].close();
                musicPlayers[0] = null;
                Runtime.getRuntime().gc();
                break;
            }
            fontRenderer.layout(introText, 146, 172);
            break;
        case 34:
            // Unit info texts start at 99 and are indexed by kind.
            fontRenderer.layout(99 + units[cursorUnitIndex].kind, 156, 40);
            fontRenderer.setScroll(0);
            startTransition(64);
            break;
        // Turn banner in two-player mode: text 77 or 78, chosen by the side's turnId.
        case 35:
            if (boards[currentPlayer].turnId == 0) {
                fontRenderer.layout(77, 146, 1);
                break;
            }
            fontRenderer.layout(78, 146, 1);
            break;
        case 37:
            startTransition(64);
            break;
        // Quit: saves the battle when one is in memory, otherwise only the options, then stops the
        // loop and destroys the MIDlet.
        case 38:
            if (!pendingReload) {
                saveProgress();
            } else {
                saveOptions();
            }
            stopRequested = true;
            stopSound(currentSound);
            BaseMidlet.getMidlet().destroyApp(true);
            BaseMidlet.getMidlet().notifyDestroyed();
            gameThread = null;
            break;
        // Retry question after a lost battle, with text 76.
        case 39:
            try {
                fontRenderer.loadGlyphs(76, 1);
            } catch (Exception ex) {
            }
            fontRenderer.layout(76, 140, 0);
            startTransition(59);
            setPendingAction(60);
            break;
        // Victory: hintIndex moves to the first row whose turn is -2, where the level's closing
        // texts begin, and the hint layout starts there.
        case 40:
            playSound(1);
            while (hints[hintIndex][0] != -2) {
                hintIndex++;
            }
            fontRenderer.layout(hints[hintIndex][2] + 124, 156, 50);
            fontRenderer.setScroll(0);
            startTransition(56);
            setPendingAction(57);
            break;
        // Defeat shows the fixed text 123 of hint row 0.
        case 41:
            playSound(2);
            hintIndex = 0;
            fontRenderer.layout(123, 156, 50);
            fontRenderer.setScroll(0);
            setPendingAction(15);
            break;
        // A normal end with currentPlayer 0 gives 80, while side 0 surrendering gives 79.
        case 43:
            // After a surrender (from 42) currentPlayer is the side that gave up.
            if (currentPlayer == 0 ^ gameState == 42) {
                resultText = 80;
            } else {
                resultText = 79;
            }
            pendingReload = true;
            setPendingAction(57);
            try {
                fontRenderer.loadGlyphs(resultText, 1);
                fontRenderer.layout(resultText, 116, 0);
                fontRenderer.setScroll(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        // Campaign end: frees entries 0 to 190 before loading 191 and the texts 89, 90 and 91 +
        // difficulty. The fire key later reloads entries 1 to tileOffset - 1 for the menu.
        case 44:
            try {
                for (int i = 0; i < 191; i++) {
                    images[i] = null;
                }
                Runtime.getRuntime().gc();
                loadImages(191, 1);
                fontRenderer.loadGlyphs(89, 2);
                fontRenderer.loadGlyphs(91 + difficulty, 1);
            } catch (Exception ex) {
            }
            break;
        default:
            break;
        }
        prevState = gameState;
        gameState = state;
        return state;
    }

    public final boolean inBounds(int tileCol, int tileRow) {
        if (tileCol >= 0 && tileCol < mapCols && tileRow >= 0 && tileRow < mapRows) {
            return true;
        }
        return false;
    }

    /**
     * Checks condType for the active side: 0 means every unit of the partner side is dead, 1 at
     * least condCount of condUnits dead, 2 at least condCount of them inside the inclusive
     * rectangle, 3 an unspent item of the active side inside the rectangle. Other types never
     * succeed.
     */
    private boolean isObjectiveMet() {
        final Tile partner = boards[activeBoard].getPartner();
        int count = 0;
        switch (condType) {
        case 0:
            for (int i = partner.firstIndex; i < partner.firstIndex + partner.count; i++) {
                if (!units[i].dead) {
                    return false;
                }
            }
            return true;
        case 1:
            for (int i = 0; i < condUnitCount; i++) {
                if (condUnits[i].dead) {
                    count++;
                }
            }
            if (count >= condCount) {
                return true;
            }
            break;
        case 2:
            for (int i = 0; i < condUnitCount; i++) {
                if (condUnits[i].cellX >= condMinCol && condUnits[i].cellX <= condMaxCol && condUnits[i].cellY >= condMinRow
                        && condUnits[i].cellY <= condMaxRow) {
                    count++;
                }
            }
            if (count >= condCount) {
                return true;
            }
            break;
        case 3:
            for (int i = 0; i < 15; i++) {
                if (!boards[activeBoard].spent[i] && boards[activeBoard].positions[i][0] >= condMinCol
                        && boards[activeBoard].positions[i][0] <= condMaxCol
                        && boards[activeBoard].positions[i][1] >= condMinRow
                        && boards[activeBoard].positions[i][1] <= condMaxRow) {
                    return true;
                }
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * In single player, goalType 1 counts dead goalUnits and type 2 goalUnits inside the inclusive
     * area, except that type 2 never counts on level 6. In both modes the goal is also met when
     * every unit of boards[activeBoard] is dead. advanceTurn checks isObjectiveMet first, so when
     * both hold the battle ends in state 40.
     */
    private boolean isGoalMet() {
        int count = 0;
        if (!multiMode) {
            switch (goalType) {
            case 1:
                for (int i = 0; i < goalUnitCount; i++) {
                    if (goalUnits[i].dead) {
                        count++;
                    }
                }
                if (count >= goalCount) {
                    return true;
                }
                break;
            case 2:
                for (int i = 0; i < goalUnitCount; i++) {
                    if (goalUnits[i].cellX >= goalMinCol && goalUnits[i].cellX <= goalMaxCol && goalUnits[i].cellY >= goalMinRow
                            && goalUnits[i].cellY <= goalMaxRow && currentLevel != 6) {
                        count++;
                    }
                }
                if (count >= goalCount) {
                    return true;
                }
                break;
            default:
                break;
            }
        }
        for (int j = boards[activeBoard].firstIndex; j < boards[activeBoard].firstIndex + boards[activeBoard].count; j++) {
            if (!units[j].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forgets the table and the count too, so loadImages must not run again before openResource.
     */
    private void closeResource() throws Exception {
        resourceStream.close();
        resourceStream = null;
        resourceTable = null;
        imageCount = 0;
        nextImageIndex = 0;
    }

    /**
     * Marks every cell unreachable and every pooled node done, so the next flood fill reuses the
     * nodes.
     */
    public final void clearPathState() {
        pathDirty = true;
        for (int x = mapCols - 1; x >= 0; x--) {
            for (int y = mapRows - 1; y >= 0; y--) {
                tileState[x][y] = -1;
            }
        }
        for (int i = pathNodes.size() - 1; i >= 0; i--) {
            ((int[]) pathNodes.elementAt(i))[2] = 1;
        }
    }

    /**
     * Soft-key commands become the key codes -21 and -22, which keyPressed maps to bits 32 and 64.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == leftCommand) {
            keyPressed(-21);
        }
        if (cmd == okCommand) {
            keyPressed(-22);
        }
        // Taken before the wait: a label change meanwhile replaces leftCommand.
        final int code = cmd == leftCommand ? -21 : -22;
        // A command brings no release: the key is let go once the game loop has seen it.
        try {
            Thread.sleep(150L);
        } catch (InterruptedException ex) {
        }
        keyReleased(code);
    }

    /**
     * loadBoard must run before the derived sizes, since it sets mapCols and mapRows. With 22 px
     * tiles: half 11, quarters 5; a 20-column map is 440 px wide with scrollMaxX 264.
     */
    private void loadLevel(String path, byte tileWidth, byte tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        loadBoard(path);
        halfTileWidth = tileWidth >> 1;
        quarterTileWidth = tileWidth / 4;
        quarterTileHeight = tileHeight / 4;
        mapWidth = mapCols * tileWidth;
        mapHeight = mapRows * tileHeight;
        scrollMaxX = mapWidth - 176;
        scrollMaxY = mapHeight - 208;
        // With 22 px tiles the cursor stays at least 44 px from the view's left and top and at
        // most 110 px from the left, leaving 44 px after its tile on the 176 px width. Downwards
        // it may go 154 px, leaving 32 px on the 208 px height.
        edgeLeft = edgeTop = 2 * tileWidth;
        edgeRight = 5 * tileWidth;
        edgeBottom = 7 * tileWidth;
        // The cursor starts on cell (5, 5).
        cursorPixelX = 5 * tileWidth;
        cursorPixelY = 5 * tileHeight;
    }

    /**
     * Frames the text last laid out in fontRenderer, 10 px wider on each side and 12 px taller,
     * centred on (cx, cy).
     */
    public final void drawCenteredPanel(Graphics g, int cx, int cy) {
        final int textWidth = fontRenderer.width;
        final int textHeight = fontRenderer.getTextHeight();
        drawFrame(g, cx - textWidth / 2 - 10, cy - textHeight / 2 - 12, textWidth + 20, textHeight + 24);
        fontRenderer.drawLines(g, cx, cy - textHeight / 2, 0, Graphics.HCENTER);
    }

    /**
     * Frames a single label, with the frame 24 px wider and taller than its line.
     */
    private void drawPanel(Graphics g, int textId, int cx, int cy) {
        final int textWidth = fontRenderer.getLineWidth(textId);
        final int lineHeight = fontRenderer.lineHeight;
        drawFrame(g, cx - textWidth / 2 - 8, cy - lineHeight / 2 - 12, textWidth + 24, lineHeight + 24);
        fontRenderer.drawLabel(g, textId, cx - textWidth / 2, cy - lineHeight / 2, Graphics.LEFT);
    }

    /**
     * The panel covers y 108 to 198. The portrait stands on its top edge, at the left for side 1
     * rows and at the right otherwise.
     */
    private void drawHintPanel(Graphics g) {
        drawPanelWithScroll(g, 0, 108, 176, 90);
        if (hints[hintIndex][1] == 1) {
            g.drawImage(images[107], 10, 108, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawImage(images[106], 166, 108, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the visible window of the map in passes whose order gives the layering. The passes
     * are: fogged tiles, then clear tiles with the reach outline, then the fog edge, dead units,
     * items, living units with their marks, and health bars. Reinforcement markers, the attack
     * range, the target count and the cursor come last. The view is always that of
     * boards[activeBoard], while marks and outlines appear only when the viewed side is in turn.
     */
    private void drawBoard(Graphics g) {
        // With scrollX 50 and 22 px tiles, startCol is 2 and offsetX 6, so the first column is
        // drawn from x -6.
        final int startCol = scrollX / tileWidth;
        final int startRow = scrollY / tileHeight;
        int cols = viewCols;
        int rows = viewRows;
        final int offsetX = scrollX % tileWidth;
        final int offsetY = scrollY % tileHeight;
        // Near the far edge of the map the window is shortened, so indexes stay inside the map.
        if (startCol + cols >= mapCols) {
            cols = mapCols - startCol;
        }
        if (startRow + rows >= mapRows) {
            rows = mapRows - startRow;
        }
        int y = 0;
        int x = 0;
        final Tile board = boards[activeBoard];
        final Tile current = boards[currentPlayer];
        // fogged tiles are drawn under the shading overlay
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if (board.fog[startCol + i][startRow + j]) {
                    g.drawImage(images[tileMap[startCol + i][startRow + j]], x - offsetX, y - offsetY, 0);
                }
                y += tileHeight;
            }
            y = 0;
            x += tileWidth;
        }
        g.drawImage(images[2], 0, 0, 0);
        int x2 = 0;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                final int col = startCol + i;
                final int row = startRow + j;
                if (!board.fog[col][row]) {
                    g.drawImage(images[tileMap[col][row]], x2 - offsetX, y - offsetY, 0);
                }
                // Outlines the selected unit's reachable area. Tiles with fewer points left than
                // readyThresholdCurrent are edged in red against unreachable neighbours; the others
                // in green against neighbours below readyThresholdCurrent.
                if (current.selectedIndex >= 0 && tileState[col][row] > -1 && currentPlayer == activeBoard) {
                    int limit;
                    if (tileState[col][row] < units[boards[currentPlayer].selectedIndex].readyThresholdCurrent) {
                        g.setColor(16711680);
                        limit = 0;
                    } else {
                        g.setColor(65280);
                        limit = units[boards[currentPlayer].selectedIndex].readyThresholdCurrent;
                    }
                    if (getTileState(col - 1, row) < limit) {
                        g.drawLine(x2 - offsetX, y - offsetY, x2 - offsetX, y - offsetY + tileHeight - 1);
                    }
                    if (getTileState(col + 1, row) < limit) {
                        g.drawLine(x2 + tileWidth - offsetX - 1, y - offsetY, x2 + tileWidth - offsetX - 1, y - offsetY + tileHeight - 1);
                    }
                    if (getTileState(col, row - 1) < limit) {
                        g.drawLine(x2 - offsetX, y - offsetY, x2 + tileWidth - offsetX - 1, y - offsetY);
                    }
                    if (getTileState(col, row + 1) < limit) {
                        g.drawLine(x2 - offsetX, y - offsetY + tileHeight - 1, x2 - offsetX + tileWidth - 1, y - offsetY + tileHeight - 1);
                    }
                }
                y += tileHeight;
            }
            y = 0;
            x2 += tileWidth;
        }
        // edge of the fog
        int x3 = 0;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                final int col = startCol + i;
                final int row = startRow + j;
                if (board.fog[col][row] && (i - 1 >= 0 && !boards[activeBoard].fog[col - 1][row]
                        || i + 1 < cols && !boards[activeBoard].fog[col + 1][row]
                        || j - 1 >= 0 && !boards[activeBoard].fog[col][row - 1]
                        || j + 1 < rows && !boards[activeBoard].fog[col][row + 1])) {
                    g.drawImage(images[187], x3 - offsetX - 4, y - offsetY - 4, 0);
                }
                y += tileHeight;
            }
            y = 0;
            x3 += tileWidth;
        }
        // Dead units outside the fog are drawn before items and living units, so those cover them;
        // the selected unit is left out of this pass.
        for (int i = unitCount - 1; i >= 0; i--) {
            Unit unit;
            if (i != current.selectedIndex && (unit = units[i]).dead && !board.fog[unit.cellX][unit.cellY]) {
                g.drawImage(images[unit.imageBase + unit.facing], unit.pixelX - scrollX, unit.pixelY - scrollY, 0);
            }
        }
        final Tile partner = board.getPartner();
        // Item slots of the viewed side, plus those of the partner that are highlighted, such as
        // after the fog-clearing sequence of state 34.
        for (int i = 14; i >= 0; i--) {
            drawItem(g, board, i, startCol, startRow, cols, rows);
            if (partner.highlighted[i]) {
                drawItem(g, partner, i, startCol, startRow, cols, rows);
            }
        }
        for (int i = unitCount - 1; i >= 0; i--) {
            final Unit unit = units[i];
            if (!units[i].dead && !board.fog[unit.cellX][unit.cellY]) {
                // The cycle is shared by all moving units: from 0 it goes 9, then 10 while
                // lastFlashFrame is 0, then 9 again with lastFlashFrame 10, then 0, so each moving
                // unit drawn advances it one step.
                if (unit.moving && unit.animStep == 0) {
                    if (flashFrame != 0 && flashFrame != 10) {
                        if (lastFlashFrame == 0) {
                            flashFrame = 10;
                        } else {
                            flashFrame = 0;
                        }
                    } else {
                        lastFlashFrame = flashFrame;
                        flashFrame = 9;
                    }
                    g.drawImage(images[unit.imageBase + unit.facing + flashFrame], unit.pixelX - scrollX, unit.pixelY - scrollY, 0);
                } else {
                    g.drawImage(images[unit.imageBase + unit.facing], unit.pixelX - scrollX, unit.pixelY - scrollY, 0);
                }
                // Marks appear only for the viewed side during its own turn: image 89 on units
                // that are not ready, and image 88 on the selected unit on every other blink.
                if (currentPlayer == activeBoard && unit.team == activeBoard && !unit.moving) {
                    if (!unit.ready && i != board.selectedIndex) {
                        g.drawImage(images[89], unit.pixelX - scrollX + tileWidth, unit.pixelY - scrollY, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (i == board.selectedIndex && blinkTick % 2 == 0) {
                        g.drawImage(images[88], unit.pixelX - scrollX + tileWidth, unit.pixelY - scrollY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
        }
        // Each unit first gets a black bar at full width (tileWidth - 1), then a coloured bar of
        // (tileWidth - 1) × hp / maxHpCurrent. The colour depends on the side, with grey for team
        // 2; with 22 px tiles, 5 of 10 hp give 10 px. The side 0 loop counts from index 0, where
        // loadBoard places that side.
        g.setColor(0);
        for (int i = unitCount - 1; i >= 0; i--) {
            drawHealthBar(g, board, i, tileWidth - 1);
        }
        g.setColor(172);
        for (int i = boards[0].count - 1; i >= 0; i--) {
            drawHealthBar(g, board, i, -1);
        }
        g.setColor(11272192);
        for (int i = boards[1].firstIndex; i < boards[1].firstIndex + boards[1].count; i++) {
            drawHealthBar(g, board, i, -1);
        }
        g.setColor(11184810);
        for (int i = movableCount; i < unitCount; i++) {
            drawHealthBar(g, board, i, -1);
        }
        // Reinforcement markers at drawX/drawY of each side with an option pending. They show to
        // the owner, or where the owner's tile is clear of the viewer's fog, and phase > 0 and
        // option 1 pick among four images.
        for (int i = 0; i <= 1; i++) {
            Tile other;
            if ((other = boards[i]).pendingOption >= 0 && (activeBoard == i || !board.fog[other.tileCol][other.tileRow])) {
                if (other.phase > 0) {
                    if (other.pendingOption == 1) {
                        g.drawImage(images[121], other.drawX + halfTileWidth + 1 - scrollX, other.drawY + tileHeight / 2 - scrollY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(images[120], other.drawX + halfTileWidth - scrollX, other.drawY + tileHeight / 2 - scrollY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    if (other.pendingOption == 1) {
                        g.drawImage(images[168], other.drawX + halfTileWidth + 1 - scrollX, other.drawY + tileHeight / 2 - scrollY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        g.drawImage(images[167], boards[i].drawX + halfTileWidth - scrollX, boards[i].drawY + tileHeight / 2 - scrollY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
        // attack range of the selected unit while '#' is held
        if ((keyState & 0x80) != 0 && currentPlayer == activeBoard) {
            int index;
            if ((index = cursorUnitIndex) < 0) {
                index = boards[currentPlayer].selectedIndex;
            }
            Unit unit;
            if (index >= 0 && !(unit = units[index]).dead && !board.fog[unit.cellX][unit.cellY]) {
                final int range = unit.attackRangeCurrent;
                g.setColor(16711680);
                for (int i = 0; i < movableCount; i++) {
                    Unit other;
                    if (i != index && !(other = units[i]).dead && unit.team != other.team && !board.fog[other.cellX][other.cellY]
                            && unit.canAttack(other)) {
                        drawCursor(g, other.pixelX, other.pixelY);
                    }
                }
                // Range 3 with 22 px tiles draws a circle 132 px across, centred on the unit's
                // tile.
                final int radius = range * tileWidth;
                g.drawArc(unit.pixelX - scrollX + (tileWidth >> 1) - radius, unit.pixelY - scrollY + (tileHeight >> 1) - radius,
                        radius + radius, radius + radius, 0, 360);
            }
        }
        // The target count box, drawn while updateCursorTarget has found a target.
        if (targetUnitIndex >= 0 && currentPlayer == activeBoard) {
            g.setColor(0);
            g.fillRect(158, 168, 18, 22);
            g.setColor(16711680);
            g.drawString(new StringBuffer().append("").append(targetCount).toString(), 163, 169, 0);
        }
        g.setColor(16777215);
        if (currentPlayer == activeBoard || cursorMode == 2) {
            final int cx = cursorPixelX - scrollX;
            final int cy = cursorPixelY - scrollY;
            switch (cursorMode) {
            case 0:
                return;
            case 2:
                g.setColor(16711680);
                drawCursor(g, cursorPixelX, cursorPixelY);
                return;
            case 3:
                // cursorAnim runs 0 to 5, so each of images 99 to 101 stays for two frames.
                cursorAnim = (cursorAnim + 1) % 6;
                g.drawImage(images[99 + cursorAnim / 2], cx - 3, cy - 3, 0);
                return;
            default:
                // Mode 1: four corner brackets with quarter-tile arms, pushed outward by
                // blinkTick.
                g.drawLine(cx - blinkTick, cy - blinkTick, cx + quarterTileWidth - blinkTick, cy - blinkTick);
                g.drawLine(cx - blinkTick, cy - blinkTick, cx - blinkTick, cy - blinkTick + quarterTileHeight);
                g.drawLine(cx - blinkTick, cy + blinkTick + tileHeight, cx + quarterTileWidth - blinkTick, cy + blinkTick + tileHeight);
                g.drawLine(cx - blinkTick, cy + blinkTick + tileHeight, cx - blinkTick, cy + blinkTick - quarterTileHeight + tileHeight);
                g.drawLine(cx + blinkTick + tileWidth, cy - blinkTick, cx + tileWidth - quarterTileWidth + blinkTick, cy - blinkTick);
                g.drawLine(cx + blinkTick + tileWidth, cy - blinkTick, cx + tileWidth + blinkTick, cy - blinkTick + quarterTileHeight);
                g.drawLine(cx + blinkTick + tileWidth, cy + blinkTick + tileHeight, cx + tileWidth - quarterTileWidth + blinkTick, cy + tileHeight + blinkTick);
                g.drawLine(cx + blinkTick + tileWidth, cy + blinkTick + tileHeight, cx + tileWidth + blinkTick, cy + blinkTick + tileHeight - quarterTileHeight);
                break;
            }
        }
    }

    /**
     * size is pixels per cell, 10 at both callers. Draws the pre-painted minimapImage, then each
     * pending reinforcement marker with a cross on the viewed side's cursor cell. Living units
     * outside the fog follow as dots in side colours, with the selected one enlarged by blinkTick.
     */
    private void drawMiniMap(Graphics g, int size, int offsetX, int offsetY) {
        g.setColor(6973010);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(minimapImage, offsetX, offsetY, 0);
        for (int i = 0; i <= 1; ++i) {
            if (boards[i].pendingOption >= 0 && (i == activeBoard || !boards[activeBoard].fog[boards[i].tileCol][boards[i].tileRow])) {
                g.drawImage(images[82 + boards[i].phase + i], offsetX + size * boards[i].tileCol, offsetY + size * boards[i].tileRow, 0);
                if (i == activeBoard) {
                    if (i == 0) {
                        g.setColor(255);
                    } else {
                        g.setColor(16711680);
                    }
                    final int canvasX = offsetX + size * pixelToCol(boards[activeBoard].cursorX);
                    final int canvasY = offsetY + size * rowOf(boards[activeBoard].cursorY);
                    g.drawLine(canvasX, canvasY, canvasX + size, canvasY + size);
                    g.drawLine(canvasX + size, canvasY, canvasX, canvasY + size);
                }
            }
        }
        for (int j = 0; j < unitCount; ++j) {
            if (!boards[activeBoard].fog[units[j].cellX][units[j].cellY] && !units[j].dead) {
                if (units[j].team == 0) {
                    g.setColor(255);
                } else if (units[j].team == 1) {
                    g.setColor(16711680);
                } else {
                    g.setColor(12303291);
                }
                if (j == boards[currentPlayer].selectedIndex) {
                    g.fillArc(offsetX + size * units[j].cellX - blinkTick, offsetY + size * units[j].cellY - blinkTick, size - 1 + blinkTick + blinkTick, size - 1 + blinkTick + blinkTick, 0, 360);
                } else {
                    g.fillArc(offsetX + size * units[j].cellX, offsetY + size * units[j].cellY, size - 1, size - 1, 0, 360);
                }
            }
        }
    }

    /**
     * Walks the items from scrollTop and draws at most visibleCount enabled ones 16 px apart, with
     * the highlight behind the selected one. Arrows appear when more enabled items follow than
     * fit; with visibleCount 6, scrollTop 0 and 7 enabled items, 7 > 6 shows them.
     */
    private void drawMenu(Graphics g, Menu menu, int x, int y, int w, int height) {
        int textY = y + 5;
        drawFrame(g, x - 10, y - 10, w + 20, height + 20);
        int index = menu.scrollTop;
        int shown = 0;
        g.setColor(16776960);
        do {
            if (!menu.disabled[index]) {
                if (index == menu.selected) {
                    g.setClip(0, 0, 176, 208);
                    g.fillRect(x + 5, textY - 2, w - 10 - 6, 16);
                }
                if (shown < menu.visibleCount) {
                    fontRenderer.drawLabel(g, menu.firstItem + index, x + w / 2 - 10, textY, Graphics.HCENTER);
                    textY += 16;
                }
                shown++;
            }
            index++;
        } while (index < menu.itemCount);
        if (shown + menu.scrollTop > menu.visibleCount) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[5], x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(images[4], x + w, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawMenuAt(Graphics g, Menu menu, int x, int y) {
        drawMenu(g, menu, x, y, menu.panelWidth, menu.panelHeight);
    }

    /**
     * Nine-part frame: corners, edges tiled every 50 px under a clip, centre tiled every 22 px.
     * The clip is left on the centre, so callers reset it before drawing outside.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(images[10], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[9], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(images[12], x + w, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(images[11], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(x + 10, y + 0, w - 20, 9);
        final int topEnd = w - 10;
        for (int i = 10; i < topEnd; i += 50) {
            g.drawImage(images[13], x + i, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x + 10, y + h - 9, w - 20, 9);
        final int bottomEnd = w - 10;
        for (int i = 10; i < bottomEnd; i += 50) {
            g.drawImage(images[6], x + i, y + h, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(x + 0, y + 9, 8, h - 18);
        final int leftEnd = h - 9;
        for (int i = 9; i < leftEnd; i += 50) {
            g.drawImage(images[8], x, y + i, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x + w - 8, y + 9, 8, h - 18);
        final int rightEnd = h - 9;
        for (int i = 9; i < rightEnd; i += 50) {
            g.drawImage(images[8], x + w, y + i, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(x + 8, y + 9, w - 16, h - 18);
        final int right = x + w - 8;
        for (int tx = x + 8; tx < right; tx += 22) {
            final int bottom = y + h - 9;
            for (int ty = y + 9; ty < bottom; ty += 22) {
                g.drawImage(images[7], tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws fontRenderer's current layout at its scroll position inside a frame, with an up arrow
     * once scrolled and a down arrow while lines remain below.
     */
    private void drawPanelWithScroll(Graphics g, int x, int y, int width, int height) {
        drawFrame(g, x, y, width, height);
        fontRenderer.drawText(g, x + 8, y + 10, Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
        if (fontRenderer.scroll > 0) {
            g.drawImage(images[5], x + width - 10, y + 10, Graphics.TOP | Graphics.RIGHT);
        }
        if (fontRenderer.scroll < fontRenderer.maxScroll) {
            g.drawImage(images[4], x + width - 10, y + height - 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawCursor(Graphics g, int worldX, int worldY) {
        g.drawImage(images[102], worldX - scrollX, worldY - scrollY, 0);
    }

    /**
     * Searches downward from index for an enemy of the selected unit that is alive, outside the
     * fog and attackable, wrapping below 0 to movableCount - 1, for at most movableCount tries.
     * With movableCount 8 and index 2 the order is 2, 1, 0, 7, 6, 5, 4, 3. Callers pass the
     * current target minus one to get the next one.
     */
    private int findNextTarget(int index) {
        final int unitIndex;
        if ((unitIndex = boards[currentPlayer].selectedIndex) < 0) {
            return -1;
        }
        int tries = 0;
        do {
            if (index < 0) {
                index = movableCount - 1;
            }
            if (units[unitIndex].team != units[index].team && !units[index].dead
                    && !boards[activeBoard].fog[units[index].cellX][units[index].cellY] && units[unitIndex].canAttack(units[index])) {
                return index;
            }
            index--;
            tries++;
        } while (tries < movableCount);
        return -1;
    }

    /**
     * Uses the area the last selectUnit computed; a stale area or an unreachable cell records
     * nothing. With 30 points on cost-10 ground, cells read 30, 20 and 10 outward. Choosing a cell
     * marked 10 records it, then a neighbour marked 20 and the unit's own cell, leaving pathCount
     * 2.
     */
    public final boolean selectTile(int col, int row) {
        pathCount = -1;
        if (!pathDirty && tileState[col][row] != -1) {
            ++pathCount;
            pathBuffer[pathCount][0] = col;
            pathBuffer[pathCount][1] = row;
            return tryExtendPath(pathBuffer[pathCount]);
        }
        return false;
    }

    /**
     * Off the map reads as -1, so drawBoard also outlines the area along the map border.
     */
    public final byte getTileState(int x, int y) {
        if (inBounds(x, y)) {
            return tileState[x][y];
        }
        return -1;
    }

    public final int pixelToCol(int pixelX) {
        return pixelX / tileWidth;
    }

    public final int getCenterCol() {
        return cursorPixelX / tileWidth;
    }

    public final int getCenterRow() {
        return cursorPixelY / tileHeight;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Base cost by terrain class: 0 → 10, 1 → 0, 2 → 20, 4 → 5, 3 and 5 → 100, 6 to 9 → 1000. For
     * a unit with terrainSkillCurrent below 883, a class 6 to 9 step costs more than the 127 a
     * tileState byte can hold, so selectUnit never enters such a cell.
     */
    public final int getMoveCost(int x, int y, boolean checkUnits) {
        int cost = 10;
        switch (getTerrain(x, y, checkUnits)) {
        case 0:
            cost = 10;
            break;
        case 1:
            cost = 0;
            break;
        case 2:
            cost = 20;
            break;
        case 3:
        case 5:
            cost = 100;
            break;
        case 4:
            cost = 5;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            cost = 1000;
            break;
        default:
            break;
        }
        return cost;
    }

    public final int getCostAt(int x, int y) {
        return getMoveCost(x, y, true);
    }

    public final byte getTerrainCode(int x, int y) {
        return getTerrain(x, y, true);
    }

    /**
     * Class 6 (blocked) off the map, where the side's hasItemAt or the partner's hasKnownItemAt
     * report the cell, and, when checkUnits is set, under any living unit.
     */
    private byte getTerrain(int x, int y, boolean checkUnits) {
        if (inBounds(x, y)) {
            if (boards[currentPlayer].hasItemAt(x, y)) {
                return 6;
            }
            if (boards[currentPlayer].getPartner().hasKnownItemAt(x, y, boards[currentPlayer].turnId)) {
                return 6;
            }
            if (checkUnits) {
                for (int i = 0; i < unitCount; i++) {
                    Unit unit;
                    if (!(unit = units[i]).dead && x == unit.cellX && y == unit.cellY) {
                        return 6;
                    }
                }
            }
            return classifyTile(x, y);
        }
        return 6;
    }

    /**
     * Terrain class from the image index: 16–18 → 5, 19–21 → 4, 22–34 → 0, 35–38 → 7, 39–49 → 1,
     * 50–62 → 3, 63–73 → 2, 75 → 8, 74 → 9, anything else or off the map → 6. Classes 4 and 5 are
     * the pair the region methods swap tile for tile (19 ↔ 16, 20 ↔ 17, 21 ↔ 18).
     */
    private byte classifyTile(int x, int y) {
        if (!inBounds(x, y)) {
            return 6;
        }
        if (tileMap[x][y] >= 16 && tileMap[x][y] <= 18) {
            return 5;
        }
        if (tileMap[x][y] >= 19 && tileMap[x][y] <= 21) {
            return 4;
        }
        if (tileMap[x][y] >= 22 && tileMap[x][y] <= 32) {
            return 0;
        }
        if (tileMap[x][y] >= 33 && tileMap[x][y] <= 34) {
            return 0;
        }
        if (tileMap[x][y] >= 35 && tileMap[x][y] <= 38) {
            return 7;
        }
        if (tileMap[x][y] >= 39 && tileMap[x][y] <= 49) {
            return 1;
        }
        if (tileMap[x][y] >= 50 && tileMap[x][y] <= 62) {
            return 3;
        }
        if (tileMap[x][y] >= 63 && tileMap[x][y] <= 73) {
            return 2;
        }
        if (tileMap[x][y] >= 75 && tileMap[x][y] <= 75) {
            return 8;
        }
        if (tileMap[x][y] == 74) {
            return 9;
        }
        return 6;
    }

    public final int snapToTileX(int pixelX) {
        return pixelX / tileWidth * tileWidth;
    }

    public final int snapToTileY(int pixelY) {
        return pixelY / tileHeight * tileHeight;
    }

    public final int rowOf(int pixelY) {
        return pixelY / tileHeight;
    }

    /**
     * Returns the first living unit on the cell in index order, or null.
     */
    public final Unit unitAt(int tileCol, int tileRow) {
        for (int i = 0; i < unitCount; i++) {
            final Unit unit;
            if (!(unit = units[i]).dead && tileCol == unit.cellX && tileRow == unit.cellY) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns the last index whose unit has the id, dead or alive, or -1 when none does.
     */
    public final int findUnitById(int unitId) {
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].id == unitId) {
                return i;
            }
        }
        return -1;
    }

    public final int tileToScreenX(int tileCol) {
        return tileCol * tileWidth - scrollX;
    }

    public final int tileToScreenY(int tileRow) {
        return tileRow * tileHeight - scrollY;
    }

    public final int colToPixel(int tileCol) {
        return tileCol * tileWidth;
    }

    public final int rowToPixel(int tileRow) {
        return tileRow * tileHeight;
    }

    /**
     * Runs on the UI thread and only sets bits; handleInput reads them on the game thread in the
     * next frame.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (LEFT == action) {
            keyState |= 1;
        }
        if (RIGHT == action) {
            keyState |= 2;
        }
        if (UP == action) {
            keyState |= 4;
        }
        if (DOWN == action) {
            keyState |= 8;
        }
        if (FIRE == action) {
            keyState |= 16;
        }
        // '2', '4', '6', '8' and '5' mirror the direction and fire actions.
        if (KEY_NUM2 == keyCode) {
            keyState |= 4;
        }
        if (KEY_NUM4 == keyCode) {
            keyState |= 1;
        }
        if (KEY_NUM6 == keyCode) {
            keyState |= 2;
        }
        if (KEY_NUM8 == keyCode) {
            keyState |= 8;
        }
        if (KEY_NUM5 == keyCode) {
            keyState |= 16;
        }
        // Corner digits set two direction bits at once; '1' sets 5 (left plus up), and the key
        // sequences of state 34 compare against such pairs.
        if (KEY_NUM1 == keyCode) {
            keyState |= 5;
        }
        if (KEY_NUM3 == keyCode) {
            keyState |= 6;
        }
        if (KEY_NUM7 == keyCode) {
            keyState |= 9;
        }
        if (KEY_NUM9 == keyCode) {
            keyState |= 10;
        }
        if (-21 == keyCode) {
            keyState |= 32;
        }
        if (-22 == keyCode) {
            keyState |= 64;
        }
        if (KEY_POUND == keyCode) {
            keyState |= 128;
        }
        if (KEY_STAR == keyCode) {
            keyState |= 256;
        }
        if (KEY_NUM0 == keyCode) {
            keyState |= 512;
        }
    }

    /**
     * Applies only the direction bits that changed since the last call. The cursor returns to
     * corner mode when no key other than a direction is held.
     */
    public final void setKeys(short keys) {
        setScrollFlagsFromKeys((short) (this.prevKeys ^ keys));
        if (keys <= 0x0f) {
            cursorMode = 1;
        }
        this.prevKeys = keys;
    }

    /**
     * Clears the same bits keyPressed sets; a corner digit clears both of its directions.
     */
    public final void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (LEFT == action) {
            keyState &= -2;
        }
        if (RIGHT == action) {
            keyState &= -3;
        }
        if (UP == action) {
            keyState &= -5;
        }
        if (DOWN == action) {
            keyState &= -9;
        }
        if (FIRE == action) {
            keyState &= -17;
        }
        if (KEY_NUM2 == keyCode) {
            keyState &= -5;
        }
        if (KEY_NUM4 == keyCode) {
            keyState &= -2;
        }
        if (KEY_NUM6 == keyCode) {
            keyState &= -3;
        }
        if (KEY_NUM8 == keyCode) {
            keyState &= -9;
        }
        if (KEY_NUM5 == keyCode) {
            keyState &= -17;
        }
        if (KEY_NUM1 == keyCode) {
            keyState &= -6;
        }
        if (KEY_NUM3 == keyCode) {
            keyState &= -7;
        }
        if (KEY_NUM7 == keyCode) {
            keyState &= -10;
        }
        if (KEY_NUM9 == keyCode) {
            keyState &= -11;
        }
        if (-21 == keyCode) {
            keyState &= -33;
        }
        if (-22 == keyCode) {
            keyState &= -65;
        }
        if (KEY_POUND == keyCode) {
            keyState &= -129;
        }
        if (KEY_STAR == keyCode) {
            keyState &= -257;
        }
        if (KEY_NUM0 == keyCode) {
            keyState &= -513;
        }
    }

    /**
     * Loads entries first to first + count - 1 in order, clamped to the pack size, and returns the
     * index after the last one. A wanted entry ahead of the stream is reached by skipping the
     * offset difference. A wanted entry behind it reopens the pack and skips from the start; with
     * the stream at 5 and first 3, the pack is reopened and offset[3] skipped. The buffer grows to
     * the largest entry read.
     */
    private int loadImages(int first, int count) throws Exception {
        if (nextImageIndex != first) {
            if (nextImageIndex > first) {
                if (resourceStream != null) {
                    resourceStream.close();
                }
                resourceStream = getClass().getResourceAsStream(resourcePath);
                resourceStream.skip(resourceTable[first][0]);
            } else {
                resourceStream.skip(resourceTable[first][0] - resourceTable[nextImageIndex][0]);
            }
        }
        byte[] buffer = new byte[(int) resourceTable[first][1]];
        if (first + count > imageCount) {
            count = imageCount - first;
        }
        nextImageIndex = first + count;
        for (int i = first; i < nextImageIndex; i++) {
            if (buffer.length < (int) resourceTable[i][1]) {
                buffer = new byte[(int) resourceTable[i][1]];
            }
            // A stream may return fewer bytes than asked: read until the image is whole.
            new DataInputStream(resourceStream).readFully(buffer, 0, (int) resourceTable[i][1]);
            images[i] = Image.createImage(buffer, 0, (int) resourceTable[i][1]);
        }
        return nextImageIndex;
    }

    /**
     * Restores a battle written by writeSave, reading the same fields in the same order. The order
     * is: four header ints, changed cells as (col, row, tile) until -666, the units, both sides,
     * then in single player the upgrades and AI state, and finally the cursor. It runs right after
     * the level file is loaded, so the save holds only what can change. Any exception, such as
     * nextRecord on an empty store, stops reading at that point and is swallowed.
     */
    private void loadGame(String recordId) {
        try {
            RecordEnumeration recEnum;
            final RecordStore store = RecordStore.openRecordStore(recordId, true);
            recEnum = store.enumerateRecords(null, null, false);
            final ByteArrayInputStream bis = new ByteArrayInputStream(recEnum.nextRecord());
            final DataInputStream dis = new DataInputStream(bis);
            turnCounter = dis.readInt();
            hintIndex = dis.readInt();
            currentPlayer = dis.readInt();
            difficulty = dis.readInt();
            if (multiMode) {
                activeBoard = currentPlayer;
            } else {
                activeBoard = 0;
            }
            int x;
            while ((x = dis.readInt()) != -666) {
                int y = dis.readInt();
                tileMap[x][y] = dis.readByte();
            }
            // Reinforcements that arrived are saved too: the count comes from the save.
            unitCount = dis.readInt();
            for (int i = 0; i < unitCount; i++) {
                int index;
                final int id = dis.readInt();
                // An arrived reinforcement has no unit in the level: slot i takes its id.
                if (findUnitById(id) < 0) {
                    units[i].id = id;
                }
                // Each saved unit is found by id and swapped into slot i, so after the loop
                // the array order matches the save.
                if ((index = findUnitById(id)) != i) {
                    final Unit tmp = units[i];
                    units[i] = units[index];
                    units[index] = tmp;
                    index = i;
                }
                units[index].cellX = dis.readInt();
                units[index].cellY = dis.readInt();
                units[index].pixelX = colToPixel(units[index].cellX);
                units[index].pixelY = rowToPixel(units[index].cellY);
                units[index].kind = dis.readInt();
                units[index].setKind(units[index].kind);
                units[index].facing = dis.readInt();
                units[index].direction = dis.readInt();
                units[index].hp = dis.readInt();
                units[index].movePoints = dis.readInt();
                units[index].dead = dis.readBoolean();
                units[index].team = dis.readByte();
                units[index].ready = dis.readBoolean();
            }
            // Recomputed from the side counts read below, since the save's counts may differ from
            // the level's.
            movableCount = 0;
            for (int j = 0; j < 2; j++) {
                boards[j].firstIndex = dis.readInt();
                boards[j].count = dis.readInt();
                movableCount += boards[j].count;
                boards[j].selectedIndex = dis.readInt();
                boards[j].active = dis.readBoolean();
                for (int n = 0; n < mapCols; n++) {
                    for (int n2 = 0; n2 < mapRows; n2++) {
                        boards[j].fog[n][n2] = dis.readBoolean();
                    }
                }
                for (int n3 = 0; n3 < 15; n3++) {
                    boards[j].positions[n3][0] = dis.readInt();
                    boards[j].positions[n3][1] = dis.readInt();
                    boards[j].spent[n3] = dis.readBoolean();
                    boards[j].highlighted[n3] = dis.readBoolean();
                }
                boards[j].lastOption = dis.readInt();
                boards[j].pendingOption = dis.readInt();
                boards[j].tileCol = dis.readInt();
                boards[j].tileRow = dis.readInt();
                boards[j].drawX = dis.readInt();
                boards[j].drawY = dis.readInt();
                boards[j].cursorX = dis.readInt();
                boards[j].cursorY = dis.readInt();
                boards[j].phase = dis.readInt();
                boards[j].cooldown = dis.readInt();
                boards[j].actionCode = dis.readInt();
                boards[j].nextUnitId = dis.readInt();
            }
            if (!multiMode) {
                for (int n4 = 0; n4 < boards[0].upgradePoints.length; n4++) {
                    boards[0].upgradePoints[n4] = dis.readInt();
                    boards[0].upgradeLevel[n4] = dis.readByte();
                }
                // The AI's per-unit fields are read for logic.count units after loadUnits,
                // mirroring writeSave's loop.
                final TacticsAi logic = (TacticsAi) boards[1];
                logic.loadUnits();
                for (int n5 = 0; n5 < logic.count; n5++) {
                    logic.unitModes[n5] = dis.readInt();
                    logic.actionCounters[n5] = dis.readInt();
                    logic.targetCells[n5][0] = dis.readInt();
                    logic.targetCells[n5][1] = dis.readInt();
                    logic.targetIds[n5] = dis.readInt();
                }
            }
            cursorPixelX = dis.readInt();
            cursorPixelY = dis.readInt();
            // The reachable area is not stored; it is rebuilt from the restored position of the
            // selected unit.
            clearPathState();
            if (boards[0].selectedIndex >= 0) {
                selectUnit(units[boards[0].selectedIndex], true);
            }
            setViewport(cursorPixelX, cursorPixelY);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null when the file is missing or cannot be realized; setLoopCount(1) plays each
     * piece once.
     */
    private Player createMusic(String path) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.setLoopCount(1);
        } catch (Exception exc) {
        }
        return player;
    }

    /**
     * Pack header: a short entry count, then a long offset and a long length per entry; totalBytes
     * sums the lengths. Entry 0 must start right after the header, since loading it next does not
     * skip.
     */
    private void openResource(String path) throws Exception {
        if (resourceStream != null) {
            closeResource();
        }
        resourcePath = path;
        resourceStream = getClass().getResourceAsStream(path);
        final DataInputStream dis = new DataInputStream(resourceStream);
        imageCount = dis.readShort();
        totalBytes = 0;
        resourceTable = new long[imageCount][2];
        for (int i = 0; i < imageCount; i++) {
            resourceTable[i][0] = dis.readLong();
            resourceTable[i][1] = dis.readLong();
            totalBytes = (int) (totalBytes + resourceTable[i][1]);
        }
    }

    /**
     * Reads a level file. The fields are: column and row bytes, tile bytes row by row, four count
     * bytes, five bytes per unit of side 0, and for side 1 five bytes, a mode and mode data. Then
     * come five bytes per team 2 unit, item positions for side 1, three unlock flags per side, and
     * in single player sometimes a reinforcement cell. The objective, the end goal and the hint
     * rows close it. Any exception stops reading where it happened and is swallowed.
     */
    private void loadBoard(String path) {
        try {
            final InputStream in = getClass().getResourceAsStream(path);
            final DataInputStream dis = new DataInputStream(in);
            mapCols = dis.readByte();
            mapRows = dis.readByte();
            final Graphics g = minimapImage.getGraphics();
            g.setColor(6973010);
            g.fillRect(0, 0, 200, 220);
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    // A tile byte 3 becomes image 19, which is class 4.
                    tileMap[col][row] = (byte) (dis.readByte() + tileOffset);
                    tileState[col][row] = -1;
                    int image;
                    switch (classifyTile(col, row)) {
                    case 0:
                        image = 79;
                        break;
                    case 1:
                        image = 85;
                        break;
                    case 2:
                        image = 78;
                        break;
                    case 3:
                        image = 86;
                        break;
                    case 4:
                        image = 77;
                        break;
                    case 5:
                        image = 87;
                        break;
                    case 7:
                        image = 80;
                        break;
                    default:
                        image = 79;
                        break;
                    }
                    // One minimap image per class at 10 px per cell; classes without their own
                    // image use 79.
                    g.drawImage(images[image], col * 10, row * 10, 0);
                }
            }
            unitCount = dis.readByte();
            final byte playerUnits = dis.readByte();
            final byte enemyUnits = dis.readByte();
            dis.readByte();
            // Side 0 takes units 0 to playerUnits - 1, and side 1 the next enemyUnits.
            boards[0].init(0, playerUnits, (short) 0, levelFresh);
            if (multiMode) {
                multiBoard.init(playerUnits, enemyUnits, (short) 1, levelFresh);
                boards[1] = multiBoard;
            } else {
                enemyBoard.init(playerUnits, enemyUnits, (short) 1);
                boards[1] = enemyBoard;
            }
            int i;
            for (i = 0; i < playerUnits; i++) {
                final byte type = dis.readByte();
                final byte col = dis.readByte();
                final byte row = dis.readByte();
                final byte id = dis.readByte();
                final byte rank = dis.readByte();
                units[i].init(col, row, type, id, (byte) 0, rank);
                boards[0].revealAround(units[i].cellX, units[i].cellY, units[i].sight);
            }
            TacticsAi ai = null;
            if (!multiMode) {
                ai = (TacticsAi) boards[1];
            }
            for (; i < playerUnits + enemyUnits; i++) {
                final byte type = dis.readByte();
                final byte col = dis.readByte();
                final byte row = dis.readByte();
                final byte id = dis.readByte();
                final byte rank = dis.readByte();
                units[i].init(col, row, type, id, (byte) 1, rank);
                // Index within side 1, used for the AI's per-unit arrays.
                final int slot = i - boards[1].firstIndex;
                if (!multiMode) {
                    ai.units[slot] = units[i];
                }
                final byte mode = dis.readByte();
                if (!multiMode) {
                    ai.unitModes[slot] = mode;
                }
                // Modes 3 and 4 carry only a target cell. Mode 5 carries an action counter and a
                // fallback mode before the cell, and mode 6 a target unit id and a fallback mode
                // before the cell. Other modes carry nothing more.
                readTarget: {
                    switch (mode) {
                    case 3:
                    case 4:
                        break;
                    case 5:
                        ai.actionCounters[slot] = dis.readByte();
                        ai.fallbackModes[slot] = dis.readByte();
                        break;
                    case 6:
                        ai.targetIds[slot] = dis.readByte();
                        ai.fallbackModes[slot] = dis.readByte();
                        break;
                    default:
                        break readTarget;
                    }
                    ai.targetCells[slot][0] = dis.readByte();
                    ai.targetCells[slot][1] = dis.readByte();
                }
                boards[1].revealAround(units[i].cellX, units[i].cellY, units[i].sight);
            }
            // i now equals playerUnits + enemyUnits, where team 2 begins.
            movableCount = i;
            if (!multiMode) {
                ai.loadUnits();
            }
            for (; i < unitCount; i++) {
                final byte type = dis.readByte();
                final byte col = dis.readByte();
                final byte row = dis.readByte();
                final byte id = dis.readByte();
                final byte rank = dis.readByte();
                units[i].init(col, row, type, id, (byte) 2, rank);
            }
            // The level's item positions go to side 1.
            final byte itemCount = dis.readByte();
            for (int j = 0; j < itemCount; j++) {
                boards[1].positions[j][0] = dis.readByte();
                boards[1].positions[j][1] = dis.readByte();
                boards[1].spent[j] = false;
            }
            // Three unlock flags per side for the reinforcement options. A cell for side 1's
            // options 1 and 2 follows only in single player.
            for (int j = 0; j < 3; j++) {
                if (dis.readByte() != 0) {
                    boards[0].unlocked[j] = true;
                } else {
                    boards[0].unlocked[j] = false;
                }
            }
            for (int j = 0; j < 3; j++) {
                if (dis.readByte() != 0) {
                    boards[1].unlocked[j] = true;
                } else {
                    boards[1].unlocked[j] = false;
                }
            }
            if (!multiMode && (boards[1].unlocked[1] || boards[1].unlocked[2])) {
                ai.reinforcementCol = dis.readByte();
                ai.reinforcementRow = dis.readByte();
            }
            condType = dis.readByte();
            condUnitCount = 0;
            condCount = 0;
            switch (condType) {
            case 1:
                condCount = dis.readByte();
                condUnitCount = dis.readByte();
                for (int j = 0; j < condUnitCount; j++) {
                    unitIds[j] = dis.readByte();
                }
                break;
            case 2:
                condCount = dis.readByte();
                condUnitCount = dis.readByte();
                for (int j = 0; j < condUnitCount; j++) {
                    unitIds[j] = dis.readByte();
                }
                // the area follows, as for type 3
            case 3:
                condMinCol = dis.readByte();
                condMinRow = dis.readByte();
                condMaxCol = dis.readByte();
                condMaxRow = dis.readByte();
                break;
            default:
                break;
            }
            // Ids are resolved once all units exist; an id the level lacks throws into the catch
            // and ends loading there.
            for (int j = 0; j < condUnitCount; j++) {
                condUnits[j] = units[findUnitById(unitIds[j])];
            }
            goalType = dis.readByte();
            goalUnitCount = 0;
            goalCount = 0;
            switch (goalType) {
            case 1:
                goalCount = dis.readByte();
                goalUnitCount = dis.readByte();
                for (int j = 0; j < goalUnitCount; j++) {
                    unitIds[j] = dis.readByte();
                }
                break;
            case 2:
                goalCount = dis.readByte();
                goalUnitCount = dis.readByte();
                for (int j = 0; j < goalUnitCount; j++) {
                    unitIds[j] = dis.readByte();
                }
                goalMinCol = dis.readByte();
                goalMinRow = dis.readByte();
                goalMaxCol = dis.readByte();
                goalMaxRow = dis.readByte();
                break;
            default:
                break;
            }
            for (int j = 0; j < goalUnitCount; j++) {
                goalUnits[j] = units[findUnitById(unitIds[j])];
            }
            // A count byte of 3 gives hintCount 4: row 0 is fixed and rows 1 to 3 come from the
            // file. Each row's glyphs are loaded now, and play starts at row 1.
            hintCount = dis.readByte() + 1;
            hints[0][0] = -1;
            hints[0][1] = 1;
            hints[0][2] = 123;
            fontRenderer.loadGlyphs(123, 1);
            for (int j = 1; j < hintCount; j++) {
                hints[j][0] = dis.readByte();
                hints[j][1] = dis.readByte();
                hints[j][2] = dis.readByte();
                fontRenderer.loadGlyphs(hints[j][2] + 124, 1);
            }
            hintIndex = 1;
            savedHintIndex = -1;
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Clamps the cursor to the map, scrolls just enough to keep it between the edges, then clamps
     * the scroll. With 22 px tiles, cursor 300 and scrollX 100: 300 > 100 + 110, so scrollX
     * becomes 190, which is inside 0 to 264 for 20 columns and already even.
     */
    public final void setViewport(int worldX, int worldY) {
        cursorPixelX = worldX;
        cursorPixelY = worldY;
        cursorPixelX = clampViewX(cursorPixelX);
        cursorPixelY = clampViewY(cursorPixelY);
        if (cursorPixelX - scrollX < edgeLeft) {
            scrollX = cursorPixelX - edgeLeft;
        }
        if (cursorPixelX > scrollX + edgeRight) {
            scrollX = cursorPixelX - edgeRight;
        }
        if (cursorPixelY - scrollY < edgeTop) {
            scrollY = cursorPixelY - edgeTop;
        }
        if (cursorPixelY > scrollY + edgeBottom) {
            scrollY = cursorPixelY - edgeBottom;
        }
        scrollX = clampScrollX(scrollX);
        scrollY = clampScrollY(scrollY);
    }

    // Reuses a finished node (flag at index 2 set to 1) or appends a new one.
    private static int[] findFreePathNode(Vector vec, int size) {
        int[] newNode = null;
        for (int i = vec.size() - 1; i >= 0; i--) {
            final int[] node;
            if ((node = (int[]) vec.elementAt(i))[2] == 1) {
                newNode = node;
                break;
            }
        }
        if (newNode == null) {
            newNode = new int[size];
            vec.addElement(newNode);
        }
        newNode[2] = 0;
        return newNode;
    }

    /**
     * One loading step per call, each returning the next step. Step 0 loads the first images, 1
     * the options and font, 2 glyph sets and the main menu, 3 the other menus, 4 one MIDI player
     * per call and then the splash. Every finished step adds 400 to the progress.
     */
    private int updateLoading(int state) {
        switch (state) {
        case 0:
            for (;;) {
                if (currentTime >= nextFrameTime) {
                    return state;
                }
                // Loads entries from 1 to tileOffset - 1, as many as fit before nextFrameTime, and
                // returns early to resume in the next frame.
                if (nextImageIndex >= tileOffset) {
                    break;
                }
                loadProgress += (int) resourceTable[nextImageIndex][1];
                try {
                    loadImages(nextImageIndex, 1);
                } catch (Exception ex) {
                }
                currentTime = System.currentTimeMillis();
            }
            state = 1;
            loadProgress += 400;
            break;
        case 1: {
            // Options come first, so the menus built in later steps see them; pendingReload marks
            // that no battle is in memory yet.
            loadOptions();
            pendingReload = true;
            try {
                final Image font = Image.createImage("/font_image.png");
                fontRenderer = new BitmapFont("/text.res", font, 30);
                fontRenderer.loadGlyphs(0, 73);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            state = 2;
            loadProgress += 400;
            break;
        }
        case 2: {
            try {
                fontRenderer.loadGlyphs(98, 1);
                fontRenderer.loadGlyphs(75, 1);
                fontRenderer.loadGlyphs(73, 2);
                fontRenderer.loadGlyphs(99, 13);
                fontRenderer.loadGlyphs(97, 1);
                fontRenderer.loadGlyphs(77, 2);
                fontRenderer.loadGlyphs(81, 7);
                fontRenderer.loadGlyphs(88, 1);
            } catch (Exception ex2) {
            }
            mainMenu = new Menu(7, 26);
            mainMenu.setEnabled(26, true);
            // With no level recorded, item 28 gets setEnabled(…, true) like item 26, and entry to
            // state 1 sets both again.
            if (unlockedLevel < 0) {
                mainMenu.setEnabled(28, true);
            }
            mainMenu.setSelected(27);
            mainMenu.visibleCount = 6;
            layoutMenu(mainMenu);
            state = 3;
            loadProgress += 400;
            break;
        }
        case 3: {
            actionMenu = new Menu(5, 33);
            reinforcementMenu = new Menu(4, 38);
            layoutMenu(reinforcementMenu);
            modeMenu = new Menu(3, 42);
            layoutMenu(modeMenu);
            settingsMenu = new Menu(5, 48);
            settingsMenu.setEnabled(50, !vibrateOn);
            settingsMenu.setEnabled(51, vibrateOn);
            settingsMenu.setEnabled(48, !soundOn);
            settingsMenu.setEnabled(49, soundOn);
            layoutMenu(settingsMenu);
            settingsMenu.selected = settingsMenu.itemCount - 1;
            difficultyMenu = new Menu(3, 45);
            layoutMenu(difficultyMenu);
            levelMenu = new Menu(11, 15);
            levelMenu.visibleCount = 6;
            layoutMenu(levelMenu);
            state = 4;
            loadProgress += 400;
            break;
        }
        case 4: {
            if (currentSound < 8) {
                // One MIDI player per frame; after the eighth the counter goes back to 0 and the
                // splash begins.
                musicPlayers[currentSound] = createMusic(new StringBuffer().append("/").append(currentSound).append(".mid").toString());
                ++currentSound;
                loadProgress += 400;
                break;
            }
            currentSound = 0;
            changeState(3);
            break;
        }
        default:
            break;
        }
        return state;
    }

    /**
     * Finishing level 10 gives 11, which leaves for the ending in state 44 with no battle to
     * resume. Otherwise the new level is recorded and its intro shown.
     */
    private void nextLevel() {
        ++currentLevel;
        ++introText;
        if (currentLevel <= 10) {
            unlockedLevel = currentLevel;
            changeState(33);
            return;
        }
        pendingReload = true;
        changeState(44);
    }

    /**
     * Called when a side ends its turn. The objective is checked first, then the end goal.
     * Otherwise the turn passes: the area is cleared and the new side's first unit is selected. In
     * single player, a hint row whose turn equals the new round is shown before play resumes;
     * turnCounter 4 after the increment is round 2 and matches a row with turn 2.
     */
    public final void advanceTurn() {
        if (isObjectiveMet()) {
            if (!multiMode) {
                changeState(40);
                return;
            }
            changeState(43);
        } else if (isGoalMet()) {
            if (!multiMode) {
                changeState(41);
                return;
            }
            changeState(43);
        } else {
            currentPlayer = (currentPlayer + 1) % 2;
            clearPathState();
            if (multiMode) {
                activeBoard = boards[currentPlayer].turnId;
            } else {
                activeBoard = 0;
            }
            ++turnCounter;
            final int unitIndex;
            if ((unitIndex = boards[currentPlayer].nextUnit()) >= 0) {
                selectUnitAt(unitIndex, true);
            }
            if (!multiMode) {
                // Rows with a negative turn, such as the closing rows, never match here.
                if (turnCounter >> 1 != hints[hintIndex][0] || hints[hintIndex][0] < 0) {
                    changeState(5);
                    return;
                }
                fontRenderer.layout(hints[hintIndex][2] + 124, 156, 50);
                fontRenderer.setScroll(0);
                changeState(29);
            } else {
                changeState(35);
            }
        }
    }

    public final int clampCol(int tileCol) {
        if (tileCol < 0) {
            return 0;
        }
        if (tileCol >= mapCols) {
            return mapCols - 1;
        }
        return tileCol;
    }

    public final int clampRow(int tileRow) {
        if (tileRow < 0) {
            return 0;
        }
        if (tileRow >= mapRows) {
            return mapRows - 1;
        }
        return tileRow;
    }

    /**
     * Keeps scrolling between 0 and scrollMaxX and rounds odd values up, so 191 becomes 192.
     */
    private int clampScrollX(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > scrollMaxX) {
            return scrollMaxX;
        }
        return value + value % 2;
    }

    private int clampScrollY(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > scrollMaxY) {
            return scrollMaxY;
        }
        return value + value % 2;
    }

    /**
     * Keeps the cursor a whole tile inside the map: at most mapWidth - tileWidth, 418 for 20
     * columns of 22 px.
     */
    private int clampViewX(int viewX) {
        if (viewX < 0) {
            return 0;
        }
        if (viewX > mapWidth - tileWidth) {
            return mapWidth - tileWidth;
        }
        return viewX;
    }

    private int clampViewY(int viewY) {
        if (viewY < 0) {
            return 0;
        }
        if (viewY > mapHeight - tileHeight) {
            return mapHeight - tileHeight;
        }
        return viewY;
    }

    /**
     * Fills the 240 × 320 frame with the background, draws the current state into the 176 × 208
     * play area at (32, 40), then redraws the background in four strips around it. The strips
     * cover whatever the state drew outside the area. Each case also sets the soft-key labels that
     * syncCommands applies after the frame.
     */
    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.translate(32, 40);
        switch (gameState) {
        case 1:
        case 30:
            g.setColor(0);
            g.fillRect(0, 0, 176, 212);
            g.drawImage(images[3], 0, 0, 0);
            drawMenuAt(g, mainMenu, 176 - mainMenu.panelWidth + animValue, 102);
            setLabels("确定", "");
            break;
        case 2:
        case 3:
        case 19:
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(images[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            if (gameState != 2) {
                break;
            }
            g.setColor(0);
            // loadProgress 2500 of loadTotal 10000 shows 25 % and a 22 px bar.
            g.drawString(new StringBuffer().append("").append(loadProgress * 100 / loadTotal).append("%").toString(), 88, 173, 0);
            g.drawRect(42, 156, 91, 7);
            g.setColor(187);
            g.fillRect(44, 158, 88 * loadProgress / loadTotal, 4);
            break;
        case 4:
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            drawPanel(g, 74, 88, 104);
            break;
        case 5:
            drawBoard(g);
            boards[currentPlayer].paintBoard(g, images);
            break;
        case 6:
        case 7:
            g.drawImage(images[3], 0, 0, 0);
            g.drawImage(images[2], 0, 0, 0);
            drawPanelWithScroll(g, 3, 40, 170, 148);
            setLabels("", "返回");
            break;
        case 11: {
            g.drawImage(images[3], 0, 0, 0);
            drawPanelWithScroll(g, 0, 0, 176, 158);
            // gauge needle position from the loading progress
            final int offset = loadProgress * 32 / loadTotal - 16;
            g.drawImage(images[14], 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0);
            // The needle has length sqrtInt(360 - offset²), with offset from -16 to 16; its inner
            // end is at half of that. At offset 0, sqrtInt(360) is 19, so the needle runs from
            // (88, 178) to (88, 168). At offset 16, sqrtInt(104) is 10, and the tip reaches (104,
            // 177).
            g.drawLine(88 + offset / 2, 208 - (sqrtInt(360 - offset * offset) >> 1) - 21, 88 + offset,
                    208 - sqrtInt(360 - offset * offset) - 21);
            break;
        }
        case 20:
            drawBoard(g);
            drawMenuAt(g, actionMenu, 10, 10);
            setLabels("", "下一个");
            break;
        case 21:
            g.drawImage(images[3], 0, 0, 0);
            g.drawImage(images[2], 0, 0, 0);
            drawMenuAt(g, settingsMenu, 176 - settingsMenu.panelWidth, 92);
            break;
        case 22:
            drawBoard(g);
            setLabels("确定", "返回");
            drawMenuAt(g, levelMenu, 10, 10);
            break;
        case 23:
            drawBoard(g);
            g.setColor(10526880);
            drawMenuAt(g, levelMenu, 10, 10);
            drawMenuAt(g, reinforcementMenu, 40, 40);
            break;
        case 24:
            g.drawImage(images[3], 0, 0, 0);
            drawMenuAt(g, modeMenu, 181 - modeMenu.panelWidth, 92);
            setLabels("", "");
            break;
        case 25:
            g.drawImage(images[3], 0, 0, 0);
            drawCenteredPanel(g, 88, 104);
            g.setClip(0, 0, 176, 208);
            setLabels("是", "否");
            break;
        case 26:
            drawBoard(g);
            drawPanel(g, 73, 88, 104);
            break;
        case 28:
            drawMiniMap(g, 10, minimapX, minimapY);
            g.setColor(16777215);
            // The view rectangle scaled to 10 px per cell; with 22 px tiles it is 1760 / 22 - 1 =
            // 79 by 2080 / 22 - 1 = 93.
            g.drawRect(minimapX + scrollX * 10 / tileWidth, minimapY + scrollY * 10 / tileHeight, 1760 / tileWidth - 1, 2080 / tileHeight - 1);
            setLabels("", "返回");
            break;
        case 29:
            drawBoard(g);
            drawHintPanel(g);
            setLabels("跳过", "继续");
            break;
        case 31:
            drawBoard(g);
            drawPanel(g, 97, 88, 104);
            g.setClip(0, 0, 176, 208);
            setLabels("是", "否");
            break;
        case 32:
            drawMiniMap(g, 10, minimapX, minimapY);
            g.setColor(16777215);
            g.drawRect(minimapX + cursorPixelX * 10 / tileWidth, minimapY + cursorPixelY * 10 / tileHeight, 9, 9);
            setLabels("接受", "取消");
            break;
        case 33:
            drawPanelWithScroll(g, 0, 0, 176, 208);
            setLabels("", "继续");
            break;
        case 34: {
            final Unit unit = units[cursorUnitIndex];
            drawFrame(g, 0, 0, 176, 208);
            fontRenderer.drawText(g, 88, 14, Graphics.HCENTER);
            // Eight stat rows, 16 px apart under the text: labels 65 to 72 right-aligned at x 96,
            // values at x 134.
            final int ry = 16 + fontRenderer.getTextHeight() + 10;
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(15, ry - 5, 146, 1);
            for (int i = 0; i < 8; ++i) {
                fontRenderer.drawLabel(g, 65 + i, 96, ry + i * 16, Graphics.RIGHT);
            }
            fontRenderer.drawNumber(g, unit.maxMovePointsCurrent, 134, ry + 0, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.sight, 134, ry + 16, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.attackPowerCurrent, 134, ry + 32, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.attackRangeCurrent, 134, ry + 48, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.damageTable[0], 134, ry + 64, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.damageTable[1], 134, ry + 80, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.damageTable[2], 134, ry + 96, Graphics.LEFT);
            fontRenderer.drawNumber(g, unit.terrainSkillCurrent, 134, ry + 112, Graphics.LEFT);
            setLabels("", "返回");
            break;
        }
        case 35:
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            drawCenteredPanel(g, 88, 104);
            break;
        case 36:
            g.drawImage(images[3], 0, 0, 0);
            drawMenuAt(g, difficultyMenu, 176 - difficultyMenu.panelWidth, 92);
            break;
        case 37:
            drawFrame(g, 0, 0, 176, 208);
            fontRenderer.drawLabel(g, 9, 88, 40, Graphics.HCENTER);
            for (int i = 0; i < 4; ++i) {
                fontRenderer.drawLabel(g, 10 + i, 10, 65 + i * 25, Graphics.LEFT);
                final int labelWidth = fontRenderer.getLineWidth(10 + i);
                fontRenderer.drawNumber(g, boards[currentPlayer].upgradeLevel[i], 16 + labelWidth, 65 + i * 25, Graphics.LEFT);
                // drawNumber leaves the clip on its last digit.
                g.setClip(0, 0, 176, 208);
                fontRenderer.drawLabel(g, 14, 10 + labelWidth + fontRenderer.spacing + fontRenderer.glyphWidth, 65 + i * 25, Graphics.LEFT);
                if (boards[currentPlayer].upgradeLevel[i] < 5) {
                    // Progress toward the next upgrade level in thousandths: 30 of 120 points
                    // gives 250, a 38 px bar of 154. Level 5 shows no bar.
                    final int w = boards[currentPlayer].upgradePoints[i] * 1000 / Tile.upgradeCosts[i][boards[currentPlayer].upgradeLevel[i]];
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0, 0, 0);
                    g.fillRect(10, 80 + i * 25, 156, 7);
                    g.setColor(233, 210, 169);
                    g.fillRect(11, 81 + i * 25, 154, 5);
                    g.setColor(0, 255, 0);
                    g.fillRect(11, 81 + i * 25, 154 * w / 1000, 5);
                }
            }
            setLabels("", "返回");
            break;
        case 39:
        case 42:
            drawBoard(g);
            drawCenteredPanel(g, 88, 104);
            g.setClip(0, 0, 176, 208);
            setLabels("是", "否");
            break;
        case 40:
        case 41:
            drawBoard(g);
            drawHintPanel(g);
            setLabels("", "返回");
            break;
        case 43:
            drawBoard(g);
            drawCenteredPanel(g, 88, 104);
            setLabels("", "继续");
            break;
        case 44:
            g.setColor(16776960);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(images[191], 0, 0, 0);
            fontRenderer.drawLabel(g, 89, 88, 167, Graphics.HCENTER);
            fontRenderer.drawLabel(g, 90, 88, 181, Graphics.HCENTER);
            break;
        default:
            break;
        }
        // The strips are exactly the frame outside the area: x 0–32 and 208–240 full height, then
        // y 0–40 and 248–320 between them.
        g.translate(-32, -40);
        g.setClip(208, 0, 32, 320);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 32, 320);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(32, 0, 240, 40);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(32, 248, 240, 72);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    // Follows the steepest ascent of tile states from the given cell, recording the path.
    private boolean tryExtendPath(int[] node) {
        // Only the even entries of Unit.DIRECTIONS are tried. The neighbour with the most points
        // left wins and must beat the current tile; on a tie the first one found is kept. The
        // start tile holds the maximum, so the climb ends there.
        byte nextCost = -1;
        int nextDir = 0;
        final byte currentCost = tileState[node[0]][node[1]];
        for (int k = Unit.DIRECTIONS.length - 2; k >= 0; k -= 2) {
            final int nextCol = node[0] + Unit.DIRECTIONS[k][0];
            final int nextRow = node[1] + Unit.DIRECTIONS[k][1];
            if (inBounds(nextCol, nextRow) && tileState[nextCol][nextRow] > nextCost && tileState[nextCol][nextRow] > currentCost) {
                nextCost = tileState[nextCol][nextRow];
                nextDir = k;
            }
        }
        if (nextCost != -1) {
            ++pathCount;
            pathBuffer[pathCount][0] = node[0] + Unit.DIRECTIONS[nextDir][0];
            pathBuffer[pathCount][1] = node[1] + Unit.DIRECTIONS[nextDir][1];
            return tryExtendPath(pathBuffer[pathCount]);
        }
        return false;
    }

    /**
     * Stops the current tune and, when the id differs, deallocates that player and prefetches the
     * new one before starting it. With sound off nothing plays, but vibration still follows when
     * tune 3 is current and vibration is on. A null player throws, and the exception is caught.
     */
    public final void playSound(int id) {
        try {
            if (soundOn) {
                musicPlayers[currentSound].stop();
                if (currentSound != id) {
                    musicPlayers[currentSound].deallocate();
                    currentSound = id;
                    musicPlayers[currentSound].prefetch();
                }
                musicPlayers[currentSound].start();
            }
            if (vibrateOn && currentSound == 3) {
                Display.getDisplay(BaseMidlet.getMidlet()).vibrate(300);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Takes presses as the bits newly set since prevKeyState and releases as the bits newly
     * cleared, dispatching each by gameState. A frame with no change instead runs the held-key
     * work: text repeat scrolling and minimap panning.
     */
    private void handleInput() {
        // Read once: a key that the UI thread sets meanwhile is dispatched in the next frame.
        final short keys = keyState;
        if (prevKeyState != keys) {
            pressed: {
                final short pressedKeys;
                if ((pressedKeys = (short) ((prevKeyState ^ keys) & keys)) != 0) {
                    // Label flow: break menu hands the press to handleMenuKey, break pressed ends
                    // the press handling, and a plain break leaves the switch. The plain break
                    // reaches the two-line scroll below, which states 11 and 33 use.
                    menu: {
                        switch (gameState) {
                        case 1:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 36:
                            break menu;
                        case 3:
                            changeState(1);
                            break pressed;
                        case 5:
                            // The board sees every key first. The soft keys then act only when the
                            // viewed side is in turn and the board's actionCode is 10: the left
                            // key opens the level menu and the right key runs pendingAction. '*'
                            // opens the minimap and '0' the info of the unit under the cursor.
                            boards[currentPlayer].onKeyPressed(keys);
                            if ((pressedKeys & 0x20) != 0 && currentPlayer == activeBoard && boards[currentPlayer].actionCode == 10) {
                                changeState(22);
                                break pressed;
                            }
                            if ((pressedKeys & 0x40) != 0 && currentPlayer == activeBoard && boards[currentPlayer].actionCode == 10) {
                                switch (pendingAction) {
                                case 54:
                                    boards[currentPlayer].skipUnit();
                                    break;
                                case 55:
                                    // Passing the current target minus one moves to the next
                                    // target rather than finding the same one again.
                                    targetUnitIndex = findNextTarget(targetUnitIndex - 1);
                                    cursorMode = 2;
                                    boards[currentPlayer].active = true;
                                    boards[currentPlayer].actionCode = 25;
                                    break;
                                case 61:
                                    advanceTurn();
                                    break;
                                default:
                                    break;
                                }
                                break pressed;
                            }
                            if ((pressedKeys & 0x100) != 0 && activeBoard == currentPlayer) {
                                changeState(28);
                                break pressed;
                            }
                            if ((pressedKeys & 0x200) != 0 && activeBoard == currentPlayer && cursorUnitIndex >= 0) {
                                changeState(34);
                            }
                            break pressed;
                        case 6:
                        case 7:
                            // Up and down scroll the text; fire or the right soft key unloads it
                            // and returns to the main menu.
                            if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x40) == 0) {
                                if ((pressedKeys & 0x8) != 0) {
                                    fontRenderer.scrollDown(1);
                                } else if ((pressedKeys & 0x4) != 0) {
                                    fontRenderer.scrollUp(1);
                                }
                                keyRepeatTime = 0L;
                                break pressed;
                            }
                            try {
                                if (gameState == 6) {
                                    fontRenderer.unloadGlyphs(95, 1);
                                } else {
                                    fontRenderer.unloadGlyphs(96, 1);
                                }
                            } catch (Exception ex) {
                            }
                            changeState(1);
                            break pressed;
                        case 11:
                            break;
                        case 20:
                            // The right soft key closes the action menu and skips the unit; other
                            // keys move through the menu.
                            if ((pressedKeys & 0x40) != 0) {
                                changeState(5);
                                boards[currentPlayer].skipUnit();
                                break pressed;
                            }
                            break menu;
                        case 25:
                            if ((pressedKeys & 0x40) != 0) {
                                changeState(1);
                                break pressed;
                            }
                            if ((pressedKeys & 0x20) != 0) {
                                changeState(36);
                            }
                            break pressed;
                        case 28:
                        case 37:
                            // Fire, '*' or the right soft key returns to the board.
                            if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x100) == 0 && (pressedKeys & 0x40) == 0) {
                                break pressed;
                            }
                            changeState(5);
                            break pressed;
                        case 41:
                            // 返回, the second label, is key bit 0x40.
                            if ((pressedKeys & 0x40) != 0) {
                                pendingReload = true;
                                levelFresh = true;
                                changeState(39);
                                break pressed;
                            }
                            if ((pressedKeys & 0x8) == 0 && (pressedKeys & 0x4) == 0) {
                                break pressed;
                            }
                            // scrolling is handled as in state 29
                        case 29:
                            if ((pressedKeys & 0x8) != 0) {
                                fontRenderer.scrollDown(1);
                            } else if ((pressedKeys & 0x4) != 0) {
                                fontRenderer.scrollUp(1);
                            }
                            keyRepeatTime = 0L;
                            // Fire or the right soft key moves to the next row, while the left
                            // soft key skips the rest. In a skip without a replay, hintIndex
                            // passes every row with turn 0 or with the current round; in a replay,
                            // the saved row comes back.
                            if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x40) == 0) {
                                if ((pressedKeys & 0x20) != 0) {
                                    if (savedHintIndex < 0) {
                                        while (hints[hintIndex][0] == 0 || turnCounter >> 1 == hints[hintIndex][0]) {
                                            ++hintIndex;
                                        }
                                    } else {
                                        hintIndex = savedHintIndex;
                                        savedHintIndex = -1;
                                    }
                                    changeState(5);
                                }
                                break pressed;
                            }
                            ++hintIndex;
                            // The next row is shown if its turn is 0, or, outside a replay, if it
                            // equals the current round. A replay from row 1 thus shows the opening
                            // rows with turn 0 and stops at the first row with another turn.
                            if (hints[hintIndex][0] != 0 && (savedHintIndex >= 0 || turnCounter >> 1 != hints[hintIndex][0])) {
                                if (savedHintIndex >= 0) {
                                    hintIndex = savedHintIndex;
                                    savedHintIndex = -1;
                                }
                                changeState(5);
                                break pressed;
                            }
                            fontRenderer.layout(hints[hintIndex][2] + 124, 156, 50);
                            fontRenderer.setScroll(0);
                            break pressed;
                        case 31:
                            if ((pressedKeys & 0x40) != 0) {
                                changeState(5);
                                break pressed;
                            }
                            if ((pressedKeys & 0x20) != 0) {
                                changeState(38);
                            }
                            break pressed;
                        case 32:
                            // Direction keys steer the cursor. The left soft key places the
                            // reinforcement with optionIndex when none is pending and returns to
                            // the board; the right soft key goes back to the level menu.
                            setKeys(keys);
                            if ((pressedKeys & 0x40) != 0) {
                                changeState(22);
                                break pressed;
                            }
                            if ((pressedKeys & 0x20) != 0) {
                                if (boards[currentPlayer].pendingOption < 0) {
                                    boards[currentPlayer].setDestination(cursorPixelX, cursorPixelY, optionIndex);
                                }
                                changeState(5);
                            }
                            break pressed;
                        case 33:
                            // Fire or a soft key starts loading the level in state 4; other keys
                            // fall through to the two-line scroll.
                            if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x20) == 0 && (pressedKeys & 0x40) == 0) {
                                break;
                            }
                            changeState(4);
                            break pressed;
                        case 34:
                            // '0' or the right soft key returns to the board. In single player,
                            // other presses are matched against the two key sequences.
                            if ((pressedKeys & 0x200) != 0 && activeBoard == currentPlayer) {
                                changeState(5);
                                break pressed;
                            }
                            if ((pressedKeys & 0x40) != 0) {
                                comboIndex = 0;
                                changeState(5);
                                break pressed;
                            }
                            // The sequences share comboIndex and are matched against the press at
                            // the same position. Pressing 10, 5, 5 misses cheatSequence[0] = 2 but
                            // matches cheatSequence2[0], then 5 misses 6 and matches, then 5
                            // misses 10 and matches, which clears the fog. A press matching
                            // neither resets the count.
                            if (!multiMode && comboIndex < cheatSequence.length && pressedKeys == cheatSequence[comboIndex]) {
                                ++comboIndex;
                                if (comboIndex == cheatSequence.length) {
                                    changeState(40);
                                }
                                break pressed;
                            }
                            if (!multiMode && comboIndex < cheatSequence2.length && pressedKeys == cheatSequence2[comboIndex]) {
                                ++comboIndex;
                                if (cheatSequence2.length == comboIndex) {
                                    for (int ix = 0; ix < mapCols; ++ix) {
                                        for (int jx = 0; jx < mapRows; ++jx) {
                                            boards[currentPlayer].fog[ix][jx] = false;
                                        }
                                    }
                                    final Tile partner = boards[currentPlayer].getPartner();
                                    for (int kx = 0; kx < 15; ++kx) {
                                        partner.highlighted[kx] = true;
                                    }
                                    changeState(5);
                                }
                                break pressed;
                            }
                            comboIndex = 0;
                            break pressed;
                        case 35:
                            if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x40) == 0) {
                                break pressed;
                            }
                            changeState(5);
                            break pressed;
                        case 39:
                            // The left soft key replays the level from its intro; the right soft
                            // key returns to the menu with no battle to resume.
                            if ((pressedKeys & 0x20) != 0) {
                                changeState(33);
                                break pressed;
                            }
                            if ((pressedKeys & 0x40) != 0) {
                                pendingReload = true;
                                changeState(1);
                            }
                            break pressed;
                        case 40:
                            // Fire or the left soft key steps through the closing rows and then
                            // moves to the next level; the right soft key skips straight to it.
                            if ((pressedKeys & 0x8) != 0) {
                                fontRenderer.scrollDown(1);
                            } else if ((pressedKeys & 0x4) != 0) {
                                fontRenderer.scrollUp(1);
                            }
                            keyRepeatTime = 0L;
                            if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x20) == 0) {
                                if ((pressedKeys & 0x40) != 0) {
                                    nextLevel();
                                }
                                break pressed;
                            }
                            ++hintIndex;
                            if (hintIndex < hintCount) {
                                fontRenderer.layout(hints[hintIndex][2] + 124, 156, 50);
                                fontRenderer.setScroll(0);
                                break pressed;
                            }
                            nextLevel();
                            break pressed;
                        case 42:
                            // The left soft key surrenders: the battle is saved, then the result
                            // follows in 43 (two-player) or the defeat screen in 41.
                            if ((pressedKeys & 0x20) != 0) {
                                saveProgress();
                                if (multiMode) {
                                    changeState(43);
                                    break pressed;
                                }
                                changeState(41);
                                break pressed;
                            }
                            if ((pressedKeys & 0x40) != 0) {
                                // No surrender: the battle is kept as before the question.
                                pendingReload = false;
                                changeState(5);
                            }
                            break pressed;
                        case 43:
                            // 继续, the second label, is key bit 0x40.
                            if ((pressedKeys & 0x40) != 0) {
                                changeState(1);
                            }
                            break pressed;
                        case 44:
                            // Fire reloads the menu images dropped for the ending and returns to
                            // the main menu.
                            if ((pressedKeys & 0x10) != 0) {
                                try {
                                    loadImages(1, tileOffset - 1);
                                } catch (Exception ex2) {
                                }
                                changeState(1);
                            }
                            break pressed;
                        default:
                            break pressed;
                        }
                        // states 11 and 33: scroll the text two lines at a time
                        if ((pressedKeys & 0x8) != 0) {
                            fontRenderer.scrollDown(2);
                        } else if ((pressedKeys & 0x4) != 0) {
                            fontRenderer.scrollUp(2);
                        }
                        keyRepeatTime = 0L;
                        break pressed;
                    }
                    handleMenuKey(pressedKeys);
                }
            }
            // The byte cast keeps only the low eight bits, so releasing '*' or '0' dispatches
            // nothing here.
            if ((byte) ((prevKeyState ^ keys) & prevKeyState) != 0) {
                switch (gameState) {
                case 5:
                    boards[currentPlayer].onKeyReleased(keys);
                    break;
                case 32:
                    prevKeys = keys;
                    break;
                default:
                    break;
                }
            }
            prevKeyState = keys;
            return;
        }
        // Held keys repeat text scrolling every 150 ms: one line in the hint and text states, two
        // lines in 11 and 33. The minimap pans 10 px per frame and falls through to 32 for its
        // offset.
        switch (gameState) {
        case 6:
        case 7:
        case 29:
        case 40:
        case 41:
            if (currentTime >= keyRepeatTime) {
                keyRepeatTime = currentTime + 150L;
                if ((keyState & 0x8) != 0) {
                    fontRenderer.scrollDown(1);
                    return;
                }
                if ((keyState & 0x4) != 0) {
                    fontRenderer.scrollUp(1);
                }
            }
            break;
        case 11:
        case 33:
            if (currentTime >= keyRepeatTime) {
                keyRepeatTime = currentTime + 150L;
                if ((keyState & 0x8) != 0) {
                    fontRenderer.scrollDown(2);
                    break;
                }
                if ((keyState & 0x4) != 0) {
                    fontRenderer.scrollUp(2);
                }
                return;
            }
            break;
        case 28:
            if ((keyState & 0x1) != 0) {
                scrollX -= 10;
            } else if ((keyState & 0x2) != 0) {
                scrollX += 10;
            }
            if ((keyState & 0x4) != 0) {
                scrollY -= 10;
            } else if ((keyState & 0x8) != 0) {
                scrollY += 10;
            }
            scrollX = clampScrollX(scrollX);
            scrollY = clampScrollY(scrollY);
            // With 22 px tiles the cursor moves to the cell under scrollX + 77, the middle of the
            // edge band.
            cursorPixelX = colToPixel(pixelToCol(scrollX + (edgeLeft + edgeRight >> 1)));
            cursorPixelY = rowToPixel(rowOf(scrollY + (edgeTop + edgeBottom >> 1)));
        case 32:
            updateMinimapOffset();
            return;
        default:
            break;
        }
    }

    /**
     * Moves the cursor along scrollFlags with a step that grows by one each frame up to maxStep:
     * 12 while the board is active, 6 otherwise. Once the keys no longer match the flags, the
     * cursor glides to the next tile boundary and stops there.
     */
    private void updateScroll(int maxStep) {
        if (currentTime > blinkTime) {
            blinkTick = (blinkTick + 1) % 2;
            blinkTime = currentTime + 100L;
        }
        if ((scrollFlags & 0xf) != 0) {
            if ((scrollFlags & 1) != 0) {
                cursorPixelX = cursorPixelX - scrollStepX++;
            } else if ((scrollFlags & 2) != 0) {
                cursorPixelX = cursorPixelX + scrollStepX++;
            }
            if ((scrollFlags & 4) != 0) {
                cursorPixelY = cursorPixelY - scrollStepY++;
            } else if ((scrollFlags & 8) != 0) {
                cursorPixelY = cursorPixelY + scrollStepY++;
            }
            setViewport(cursorPixelX, cursorPixelY);
            if (scrollFlags != prevKeys) {
                // stop on tile boundaries once the key is released, slowing down on approach
                if (cursorPixelX % tileWidth == 0 && scrollFlags != 0) {
                    scrollFlags &= ~1;
                    scrollFlags &= ~2;
                    if (scrollFlags == 0) {
                        updateCursorTarget();
                    }
                } else if ((prevKeys & 1) == 0 && (prevKeys & 2) == 0) {
                    if ((scrollFlags & 2) != 0) {
                        scrollStepX = (tileWidth - cursorPixelX % tileWidth) / 3 + 1;
                    } else if ((scrollFlags & 1) != 0) {
                        scrollStepX = cursorPixelX % tileWidth / 3 + 1;
                    }
                }
                if (cursorPixelY % tileHeight == 0 && scrollFlags != 0) {
                    scrollFlags &= ~4;
                    scrollFlags &= ~8;
                    if (scrollFlags == 0) {
                        updateCursorTarget();
                    }
                } else if ((prevKeys & 4) == 0 && (prevKeys & 8) == 0) {
                    if ((scrollFlags & 8) != 0) {
                        scrollStepY = (tileHeight - cursorPixelY % tileHeight) / 3 + 1;
                    } else if ((scrollFlags & 4) != 0) {
                        scrollStepY = cursorPixelY % tileHeight / 3 + 1;
                    }
                }
            }
            if (scrollStepX > maxStep) {
                scrollStepX = maxStep;
            }
            if (scrollStepY > maxStep) {
                scrollStepY = maxStep;
            }
        }
    }

    /**
     * Picks the menu of the current state, where up and down move and fire or the left soft key
     * activates. Item numbers are firstItem + selected, the absolute text ids the switches below
     * use.
     */
    private void handleMenuKey(short keys) {
        Menu activeMenu = mainMenu;
        switch (gameState) {
        case 1:
            break;
        case 20:
            activeMenu = actionMenu;
            break;
        case 21:
            activeMenu = settingsMenu;
            break;
        case 22:
            activeMenu = levelMenu;
            break;
        case 23:
            activeMenu = reinforcementMenu;
            break;
        case 24:
            activeMenu = modeMenu;
            break;
        case 36:
            activeMenu = difficultyMenu;
            break;
        default:
            return;
        }
        // keys holds only the newly pressed bits, so a press must equal one of these values
        // exactly; two keys pressed at once do nothing.
        switch (keys) {
        case 4:
            activeMenu.move(true);
            return;
        case 8:
            activeMenu.move(false);
            return;
        case 16:
        case 32:
            // A click plays on activation unless tune 0 is the current one.
            if (currentSound != 0) {
                playSound(7);
            }
            switch (gameState) {
            case 1:
                switch (mainMenu.firstItem + mainMenu.selected) {
                case 26:
                    changeState(5);
                    break;
                case 27:
                    changeState(24);
                    break;
                case 28:
                    changeState(27);
                    break;
                case 29:
                    changeState(6);
                    break;
                case 30:
                    changeState(21);
                    break;
                case 31:
                    changeState(7);
                    break;
                case 32:
                    changeState(38);
                    break;
                default:
                    break;
                }
                return;
            case 20: {
                boolean marked = false;
                int skillCode = 0;
                // Any action except item 33 first clears the unit's reachable area. The chosen
                // skill then marks the neighbouring tiles where it applies with
                // readyThresholdCurrent, so they read as targets.
                if (actionMenu.firstItem + actionMenu.selected != 33) {
                    selectUnit(selectedUnit, false);
                }
                switch (actionMenu.firstItem + actionMenu.selected) {
                case 34:
                    for (int k = Unit.DIRECTIONS.length - 2; k >= 0; k -= 2) {
                        final int col = selectedUnit.cellX + Unit.DIRECTIONS[k][0];
                        final int row = selectedUnit.cellY + Unit.DIRECTIONS[k][1];
                        if (selectedUnit.canClearItemAt(col, row)) {
                            marked = true;
                            setTileState(col, row, (byte) selectedUnit.readyThresholdCurrent);
                        }
                    }
                    skillCode = 20;
                    break;
                case 35:
                    for (int k = Unit.DIRECTIONS.length - 2; k >= 0; k -= 2) {
                        final int col = selectedUnit.cellX + Unit.DIRECTIONS[k][0];
                        final int row = selectedUnit.cellY + Unit.DIRECTIONS[k][1];
                        if (selectedUnit.canRepairAt(col, row)) {
                            marked = true;
                            setTileState(col, row, (byte) selectedUnit.readyThresholdCurrent);
                        }
                    }
                    skillCode = 19;
                    break;
                case 36:
                    for (int k = Unit.DIRECTIONS.length - 2; k >= 0; k -= 2) {
                        final int col = selectedUnit.cellX + Unit.DIRECTIONS[k][0];
                        final int row = selectedUnit.cellY + Unit.DIRECTIONS[k][1];
                        if (selectedUnit.canLayItemAt(col, row)) {
                            marked = true;
                            setTileState(col, row, (byte) selectedUnit.readyThresholdCurrent);
                        }
                    }
                    skillCode = 17;
                    break;
                case 37:
                    for (int k = Unit.DIRECTIONS.length - 2; k >= 0; k -= 2) {
                        final int col = selectedUnit.cellX + Unit.DIRECTIONS[k][0];
                        final int row = selectedUnit.cellY + Unit.DIRECTIONS[k][1];
                        if (selectedUnit.isCapturable(col, row)) {
                            marked = true;
                            setTileState(col, row, (byte) selectedUnit.readyThresholdCurrent);
                        }
                    }
                    skillCode = 18;
                    break;
                default:
                    break;
                }
                if (marked) {
                    boards[currentPlayer].queueSkill(selectedUnit, skillCode);
                }
                // Set directly rather than through changeState, so state 5's entry code (view
                // size, transition, cursor target) is skipped.
                gameState = 5;
                return;
            }
            case 21:
                // Each setting is a pair of items, one offered at a time. Activating it flips the
                // flag, swaps the pair and moves the selection onto the other item: up one when
                // the flag turns on, down one when it turns off. The current tune is stopped
                // either way.
                switch (settingsMenu.firstItem + settingsMenu.selected) {
                case 48:
                case 49:
                    settingsMenu.setEnabled(48, soundOn);
                    soundOn = !soundOn;
                    stopSound(currentSound);
                    settingsMenu.setEnabled(49, soundOn);
                    if (soundOn) {
                        settingsMenu.selected = settingsMenu.selected - 1;
                    } else {
                        settingsMenu.selected = settingsMenu.selected + 1;
                    }
                    layoutMenu(settingsMenu);
                    break;
                case 50:
                case 51:
                    settingsMenu.setEnabled(50, vibrateOn);
                    vibrateOn = !vibrateOn;
                    settingsMenu.setEnabled(51, vibrateOn);
                    if (vibrateOn) {
                        settingsMenu.selected = settingsMenu.selected - 1;
                    } else {
                        settingsMenu.selected = settingsMenu.selected + 1;
                    }
                    layoutMenu(settingsMenu);
                    break;
                case 52:
                    changeState(1);
                    break;
                default:
                    break;
                }
                return;
            case 22:
                switch (levelMenu.firstItem + levelMenu.selected) {
                case 15:
                    changeState(5);
                    break;
                case 16:
                    advanceTurn();
                    break;
                case 17:
                    changeState(28);
                    break;
                case 18:
                    changeState(23);
                    break;
                case 19:
                    // Replays the hints from row 1 and keeps the current row to come back to.
                    savedHintIndex = hintIndex;
                    hintIndex = 1;
                    fontRenderer.layout(hints[hintIndex][2] + 124, 156, 50);
                    fontRenderer.setScroll(0);
                    changeState(29);
                    break;
                case 20:
                    changeState(34);
                    break;
                case 21:
                    changeState(37);
                    break;
                case 22:
                    changeState(26);
                    break;
                case 23:
                    changeState(1);
                    break;
                case 24:
                    pendingReload = true;
                    changeState(42);
                    break;
                case 25:
                    changeState(31);
                    break;
                default:
                    break;
                }
                return;
            case 23:
                switch (reinforcementMenu.firstItem + reinforcementMenu.selected) {
                case 38:
                    optionIndex = 0;
                    changeState(32);
                    break;
                case 39:
                    optionIndex = 1;
                    changeState(32);
                    break;
                case 40:
                    optionIndex = 2;
                    changeState(32);
                    break;
                case 41:
                    changeState(22);
                    break;
                default:
                    break;
                }
                return;
            case 24:
                switch (modeMenu.firstItem + modeMenu.selected) {
                case 42:
                    multiMode = false;
                    if (continueGame) {
                        // Continuing with no campaign level recorded, or only a two-player save
                        // (100), starts at level 1; unlockedLevel 4 gives introText 116.
                        if (unlockedLevel < 0 || unlockedLevel == 100) {
                            unlockedLevel = 1;
                        }
                        currentLevel = unlockedLevel;
                        introText = 113 + currentLevel - 1;
                        changeState(33);
                        break;
                    }
                    currentLevel = 1;
                    levelFresh = true;
                    // If progress is already recorded, state 25 asks first; otherwise state 36
                    // follows, and its choice sets difficulty.
                    if (unlockedLevel >= 1) {
                        changeState(25);
                        break;
                    }
                    changeState(36);
                    break;
                case 43:
                    multiMode = true;
                    introText = 112;
                    changeState(33);
                    break;
                case 44:
                    continueGame = false;
                    changeState(1);
                    break;
                default:
                    break;
                }
                return;
            case 36:
                // difficulty is the row picked, 0 to 2; it is saved with the game and picks the
                // ending text 91 + difficulty.
                unlockedLevel = 1;
                introText = 113;
                changeState(33);
                difficulty = difficultyMenu.selected;
                return;
            default:
                break;
            }
            break;
        case 64:
            if (gameState == 22) {
                changeState(5);
                return;
            }
            if (gameState == 23) {
                changeState(22);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Per-frame work by state, run before input. Both timers are halved first.
     */
    private void updateState() {
        transitionTimer >>= 1;
        transitionDelay >>= 1;
        switch (gameState) {
        case 1:
            animValue >>= 2;
            break;
        case 2:
            loadStep = updateLoading(loadStep);
            return;
        case 3:
            if (splashEnd < currentTime) {
                changeState(1);
                return;
            }
            break;
        case 4:
            if (multiMode) {
                changeState(35);
            } else if (continueGame) {
                changeState(5);
            } else {
                changeState(29);
            }
            continueGame = false;
            return;
        case 5:
            // Board logic runs twice per frame while the state stays 5; if the first update leaves
            // state 5, the second is skipped.
            if (boards[currentPlayer].active) {
                updateScroll(12);
            } else {
                updateScroll(6);
            }
            boards[currentPlayer].update();
            if (gameState == 5) {
                boards[currentPlayer].update();
                return;
            }
            break;
        case 11:
            // Loads the rest of the pack within each frame's time budget and enters the intro once
            // nextImageIndex reaches imageCount - 1, so the last entry is not loaded here.
            while (currentTime < nextFrameTime) {
                if (nextImageIndex >= imageCount - 1) {
                    changeState(33);
                    return;
                }
                loadProgress += (int) resourceTable[nextImageIndex][1];
                try {
                    loadImages(nextImageIndex, 1);
                } catch (Exception ex) {
                }
                currentTime = System.currentTimeMillis();
            }
            return;
        case 19:
            changeState(2);
            return;
        case 26:
            changeState(5);
            return;
        case 28:
        case 32:
            if (boards[currentPlayer].active) {
                updateScroll(12);
                return;
            }
            updateScroll(6);
            return;
        case 30:
            // From 1 the offset runs 4, 16, 64, 256, 1024, so the slide ends on the fifth update.
            animValue <<= 2;
            if (animValue > 352) {
                changeState(prevState);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Divides nextInt by MAX_VALUE / upper, giving a quotient between -upper and upper, and takes
     * its absolute value; upper of 0 or less gives 0.
     */
    public static final int randomInt(int upper) {
        if (upper > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / upper));
        }
        return 0;
    }

    // Turns a connected region of class-5 tiles back into their class-4 counterparts.
    public final void revertTileRegion(int x, int y) {
        if (classifyTile(x, y) != 5) {
            return;
        }
        switch (tileMap[x][y]) {
        case 16:
            tileMap[x][y] = 19;
            break;
        case 17:
            tileMap[x][y] = 20;
            break;
        case 18:
            tileMap[x][y] = 21;
            break;
        default:
            break;
        }
        revertTileRegion(x + 1, y);
        revertTileRegion(x - 1, y);
        revertTileRegion(x, y - 1);
        revertTileRegion(x, y + 1);
    }

    /**
     * Loops until gameThread is replaced or stopRequested is set. Each time nextFrameTime is
     * reached, it runs update, input, paint and command sync, and between polls it sleeps 10 ms.
     */
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        stopRequested = false;
        while (currentThread == gameThread && !stopRequested) {
            currentTime = System.currentTimeMillis();
            if (currentTime >= fpsWindowStart) {
                fpsWindowStart = currentTime + 1000L;
                frameCount = 0;
            }
            if (currentTime >= nextFrameTime) {
                // 62 ms per frame is about 16 frames a second.
                nextFrameTime = currentTime + 62L;
                ++frameCount;
                updateState();
                handleInput();
                repaint();
                // serviceRepaints blocks until paint has run, so the labels paint set are in place
                // for syncCommands and the next update does not overlap drawing.
                serviceRepaints();
                syncCommands();
            }
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
            }
        }
    }

    private void saveProgress() {
        String recordId;
        if (multiMode) {
            recordId = "MultiPlLevel";
        } else {
            recordId = "CompanyLevel";
        }
        writeSave(recordId);
        saveOptions();
    }

    /**
     * Writes one record replacing all others, in the order loadGame reads. Any exception leaves
     * unlockedLevel at -1, so the main menu no longer offers continuing.
     */
    private void writeSave(String storeName) {
        try {
            RecordEnumeration recEnum;
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            recEnum = store.enumerateRecords(null, null, false);
            while (recEnum.hasNextElement()) {
                store.deleteRecord(recEnum.nextRecordId());
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(turnCounter);
            dos.writeInt(hintIndex);
            dos.writeInt(currentPlayer);
            dos.writeInt(difficulty);
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    byte terrain;
                    // Only cells of class 4 or 5 are stored, since region conversion can change
                    // them; loadGame writes them over the freshly loaded map.
                    if ((terrain = classifyTile(col, row)) == 4 || terrain == 5) {
                        dos.writeInt(col);
                        dos.writeInt(row);
                        dos.writeByte(tileMap[col][row]);
                    }
                }
            }
            dos.writeInt(-666);
            // Units are written in array order and keyed by id; loadGame swaps them back into
            // this order.
            dos.writeInt(unitCount);
            for (int j = 0; j < unitCount; ++j) {
                dos.writeInt(units[j].id);
                dos.writeInt(units[j].cellX);
                dos.writeInt(units[j].cellY);
                dos.writeInt(units[j].kind);
                dos.writeInt(units[j].facing);
                dos.writeInt(units[j].direction);
                dos.writeInt(units[j].hp);
                dos.writeInt(units[j].movePoints);
                dos.writeBoolean(units[j].dead);
                dos.writeByte(units[j].team);
                dos.writeBoolean(units[j].ready);
            }
            for (int k = 0; k < 2; ++k) {
                dos.writeInt(boards[k].firstIndex);
                dos.writeInt(boards[k].count);
                dos.writeInt(boards[k].selectedIndex);
                dos.writeBoolean(boards[k].active);
                for (int l = 0; l < mapCols; ++l) {
                    for (int n = 0; n < mapRows; ++n) {
                        dos.writeBoolean(boards[k].fog[l][n]);
                    }
                }
                for (int n2 = 0; n2 < 15; ++n2) {
                    dos.writeInt(boards[k].positions[n2][0]);
                    dos.writeInt(boards[k].positions[n2][1]);
                    dos.writeBoolean(boards[k].spent[n2]);
                    dos.writeBoolean(boards[k].highlighted[n2]);
                }
                dos.writeInt(boards[k].lastOption);
                dos.writeInt(boards[k].pendingOption);
                dos.writeInt(boards[k].tileCol);
                dos.writeInt(boards[k].tileRow);
                dos.writeInt(boards[k].drawX);
                dos.writeInt(boards[k].drawY);
                dos.writeInt(boards[k].cursorX);
                dos.writeInt(boards[k].cursorY);
                dos.writeInt(boards[k].phase);
                dos.writeInt(boards[k].cooldown);
                dos.writeInt(boards[k].actionCode);
                dos.writeInt(boards[k].nextUnitId);
            }
            if (!multiMode) {
                for (int m = 0; m < boards[0].upgradePoints.length; ++m) {
                    dos.writeInt(boards[0].upgradePoints[m]);
                    dos.writeByte(boards[0].upgradeLevel[m]);
                }
                final TacticsAi logic = (TacticsAi) boards[1];
                logic.restoreSavedActions();
                for (int n3 = 0; n3 < logic.count; ++n3) {
                    dos.writeInt(logic.unitModes[n3]);
                    dos.writeInt(logic.actionCounters[n3]);
                    dos.writeInt(logic.targetCells[n3][0]);
                    dos.writeInt(logic.targetCells[n3][1]);
                    dos.writeInt(logic.targetIds[n3]);
                }
            } else if (unlockedLevel < 0) {
                unlockedLevel = 100;
            }
            dos.writeInt(cursorPixelX);
            dos.writeInt(cursorPixelY);
            store.addRecord(bos.toByteArray(), 0, (bos.toByteArray()).length);
            store.closeRecordStore();
        } catch (Exception ex) {
            unlockedLevel = -1;
        }
    }

    /**
     * Centres the minimap when it fits, otherwise moves it in proportion to the scroll. With 20
     * columns, slack -24 and scrollMaxX 264, scrollX 132 gives minimapX -12.
     */
    private void updateMinimapOffset() {
        if (mapSlackX > 0) {
            minimapX = 176 - 10 * mapCols >> 1;
        } else {
            minimapX = scrollX * mapSlackX / scrollMaxX;
        }
        if (mapSlackY > 0) {
            minimapY = 208 - 10 * mapRows >> 1;
        } else {
            minimapY = scrollY * mapSlackY / scrollMaxY;
        }
    }

    /**
     * Drives the cursor toward a cell by setting direction bits as if keys were held. A move
     * already under way to the right or down counts as one cell closer. Within one cell the step
     * is capped at 3 so it does not overshoot. The flags are returned for the caller to poll.
     */
    public final short steerCursorTo(int targetCol, int targetRow) {
        int deltaCol = targetCol - getCenterCol();
        int deltaRow = targetRow - getCenterRow();
        if ((scrollFlags & 2) != 0) {
            --deltaCol;
        }
        if ((scrollFlags & 8) != 0) {
            --deltaRow;
        }
        if (Math.abs(deltaCol) < 2 && scrollStepX > 3) {
            scrollStepX = 3;
        }
        if (Math.abs(deltaRow) < 2 && scrollStepY > 3) {
            scrollStepY = 3;
        }
        this.prevKeys = (short) ((deltaCol > 0) ? (this.prevKeys | 2) : ((deltaCol < 0) ? (this.prevKeys | 1) : (this.prevKeys & ~3)));
        this.prevKeys = (short) ((deltaRow < 0) ? (this.prevKeys | 4) : ((deltaRow > 0) ? (this.prevKeys | 8) : (this.prevKeys & ~0xC)));
        setScrollFlagsFromKeys(this.prevKeys);
        return this.scrollFlags;
    }

    public final void startTransition(int action) {
        transitionTimer = 20;
    }

    private void setPendingAction(int action) {
        pendingAction = action;
        transitionDelay = 20;
    }

    private void setTileState(int x, int y, byte state) {
        if (inBounds(x, y)) {
            tileState[x][y] = state;
        }
    }

    // Integer square root by Newton iteration.
    private static int sqrtInt(int value) {
        // The halving rounds up, and the last check steps down by one when value is exactly root ×
        // (root - 1). 360 goes 63, 34, 22, 19, 19 and returns 19; 12 goes 7, 4, 4, then steps down
        // to 3.
        int root = value;
        if (value <= 0) {
            return 0;
        }
        int guess;
        if ((value & ~0xffff) > 0) {
            guess = (value & ~0xffffff) > 0 ? 16383 : 1023;
        } else {
            guess = (value & 0xff00) > 0 ? 63 : value > 4 ? 7 : value;
        }
        while (true) {
            final int sum = value / guess + guess;
            guess = (sum >> 1) + (sum & 1);
            if (root <= guess) {
                break;
            }
            root = guess;
        }
        if (value / root == root - 1 && value % root == 0) {
            root--;
        }
        return root;
    }

    /**
     * State 19's entry code opens the pack and loads the splash before the thread starts; any
     * exception is swallowed.
     */
    public final void startGame() {
        try {
            changeState(19);
            gameThread = new Thread(this);
            gameThread.start();
            stopRequested = false;
            BaseMidlet.setCanvas(this);
        } catch (Exception ex) {
        }
    }

    private void stopSound(int index) {
        try {
            musicPlayers[index].stop();
        } catch (Exception exc) {
        }
    }

    // Shows the unit's action menu if it has actions, then computes or clears its reachable area.
    private void selectUnit(Unit unit, boolean show) {
        // The action menu appears only when the unit has at least one of the four skills; the area
        // below is computed either way. Not while a save loads in state 4: leaving 4 loads again.
        if (show && currentPlayer == activeBoard && gameState != 4) {
            boolean hasAction = false;
            if (unit.hasAdjacentCapturable()) {
                hasAction = true;
                actionMenu.setEnabled(37, false);
            } else {
                actionMenu.setEnabled(37, true);
            }
            if (unit.hasAdjacentFreeCell()) {
                hasAction = true;
                actionMenu.setEnabled(36, false);
            } else {
                actionMenu.setEnabled(36, true);
            }
            if (unit.hasAdjacentItem()) {
                hasAction = true;
                actionMenu.setEnabled(34, false);
            } else {
                actionMenu.setEnabled(34, true);
            }
            if (unit.hasAdjacentAlly()) {
                hasAction = true;
                actionMenu.setEnabled(35, false);
            } else {
                actionMenu.setEnabled(35, true);
            }
            if (hasAction) {
                selectedUnit = unit;
                actionMenu.refresh();
                layoutMenu(actionMenu);
                changeState(20);
            }
        }
        final int startCol = pixelToCol(unit.pixelX);
        final int startRow = rowOf(unit.pixelY);
        // Every step costs at least 10, since unitCost never returns less, so a unit gets at most
        // maxMovePointsCurrent / 10 tiles away. Clearing this square, e.g. 9 × 9 for 40 points,
        // removes the whole area as long as movePoints does not exceed maxMovePointsCurrent.
        final int steps = unit.maxMovePointsCurrent / 10;
        if (!show) {
            pathDirty = true;
            for (int ix = startCol - steps; ix <= startCol + steps; ix++) {
                for (int iy = startRow - steps; iy <= startRow + steps; iy++) {
                    setTileState(ix, iy, (byte) -1);
                }
            }
            return;
        }
        // Every pool node is marked done, so the fill starts with only the new start node active.
        for (int i = pathNodes.size() - 1; i >= 0; i--) {
            ((int[]) pathNodes.elementAt(i))[2] = 1;
        }
        final int[] node;
        (node = findFreePathNode(pathNodes, 3))[0] = startCol;
        node[1] = startRow;
        pathDirty = false;
        tileState[startCol][startRow] = (byte) unit.movePoints;
        int expanded;
        // Each pass expands every node not yet done. A neighbour takes the node's value minus the
        // step cost when that beats its own value and is at least 0, and a node that improved
        // nothing is marked done. Passes repeat until one changes nothing. 30 points on cost-10
        // ground give 30, 20, 10, 0 outward, so cells three steps away are still reachable.
        do {
            expanded = 0;
            for (int idx = pathNodes.size() - 1; idx >= 0; idx--) {
                final int[] currentNode;
                if ((currentNode = (int[]) pathNodes.elementAt(idx))[2] != 1) {
                    boolean moved = false;
                    for (int k = Unit.DIRECTIONS.length - 2; k >= 0; k -= 2) {
                        final int nx = currentNode[0] + Unit.DIRECTIONS[k][0];
                        final int ny = currentNode[1] + Unit.DIRECTIONS[k][1];
                        if (inBounds(nx, ny)) {
                            final int nextState = tileState[currentNode[0]][currentNode[1]] - moveCost(unit, nx, ny);
                            if ((tileState[nx][ny] == -1 || tileState[nx][ny] < nextState) && nextState >= 0) {
                                ++expanded;
                                moved = true;
                                tileState[nx][ny] = (byte) nextState;
                                int[] newNode;
                                (newNode = findFreePathNode(pathNodes, 3))[0] = nx;
                                newNode[1] = ny;
                            }
                        }
                    }
                    if (!moved) {
                        currentNode[2] = 1;
                    }
                }
            }
        } while (expanded != 0);
    }

    public final void selectUnitAt(int unitIndex, boolean show) {
        selectUnit(units[unitIndex], show);
    }

    /**
     * State 15 has no case in updateState, handleInput or paint, so the game stands still until
     * resumeGame.
     */
    public final void pauseGame() {
        // Not prevState: state 30 keeps the state it goes to next there.
        pausedState = gameState;
        System.currentTimeMillis();
        gameState = 15;
    }

    public final void resumeGame() {
        gameState = pausedState;
    }

    /**
     * Only unspent items inside the drawn window are drawn, centred on their tile.
     */
    private void drawItem(Graphics g, Tile board, int index, int startCol, int startRow, int cols, int rows) {
        if (!board.spent[index]) {
            final int itemX = board.positions[index][0];
            final int itemY = board.positions[index][1];
            if (itemX >= startCol && itemX < startCol + cols && itemY >= startRow && itemY < startRow + rows) {
                g.drawImage(images[157], colToPixel(itemX) - scrollX + (tileWidth >> 1), rowToPixel(itemY) - scrollY + (tileHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * A negative maxWidth means the bar is sized from hp / maxHpCurrent; units that are dead or
     * under the viewer's fog get none.
     */
    private void drawHealthBar(Graphics g, Tile board, int index, int maxWidth) {
        final Unit unit;
        if (!(unit = units[index]).dead && !board.fog[unit.cellX][unit.cellY]) {
            if (maxWidth < 0) {
                maxWidth = (tileWidth - 1) * unit.hp / unit.maxHpCurrent;
            }
            g.fillRect(unit.pixelX - scrollX + 1, unit.pixelY - scrollY - 3, maxWidth, 3);
        }
    }

    // Refreshes the unit under the cursor, the cursor mode and the soft-key action.
    public final void updateCursorTarget() {
        final int col = pixelToCol(cursorPixelX);
        final int row = rowOf(cursorPixelY);
        final int selected = boards[currentPlayer].selectedIndex;
        cursorUnitIndex = -1;
        pendingAction = 54;
        for (int i = 0; i < movableCount; i++) {
            if (cursorUnitIndex < 0 && !units[i].dead && units[i].cellX == col && units[i].cellY == row
                    && !boards[activeBoard].fog[col][row]) {
                cursorUnitIndex = i;
                break;
            }
        }
        // Cursor mode: 2 over an enemy the selected unit can attack, 3 over one it cannot, 1 over
        // a friendly unit, and 3 over an empty cell out of reach. An empty reachable cell keeps
        // the previous mode.
        if (selected >= 0) {
            if (cursorUnitIndex >= 0) {
                if (units[cursorUnitIndex].team != currentPlayer) {
                    if (units[selected].canAttack(units[cursorUnitIndex])) {
                        cursorMode = 2;
                    } else {
                        cursorMode = 3;
                    }
                } else {
                    cursorMode = 1;
                }
            } else if (getTileState(col, row) == -1) {
                cursorMode = 3;
            }
        } else {
            cursorMode = 1;
        }
        // When no other unit is ready, the right soft key ends the turn.
        if (boards[currentPlayer].findNextReady(selected) < 0) {
            pendingAction = 61;
        }
        // The search starts at the previous target, so it is kept while it is still valid.
        this.targetUnitIndex = findNextTarget(this.targetUnitIndex);
        targetCount = 0;
        int index = this.targetUnitIndex;
        if (this.targetUnitIndex >= 0) {
            // Counts targets by following findNextTarget until it wraps back to the first one.
            do {
                targetCount++;
                index = findNextTarget(index - 1);
            } while (this.targetUnitIndex != index);
            pendingAction = 55;
        }
    }

    /**
     * After the region changes, every unit standing on a class 5 cell is handed to the current
     * side's addUnit. Every unspent item of either side on such a cell is marked spent.
     */
    public final void convertRegion(int x, int y) {
        fillTileRegion(x, y);
        for (int i = 0; i < unitCount; ++i) {
            if (classifyTile(units[i].cellX, units[i].cellY) == 5) {
                boards[currentPlayer].addUnit(units[i]);
            }
        }
        for (int n = 0; n < boards.length; ++n) {
            for (int j = 0; j < 15; ++j) {
                if (!boards[n].spent[j] && classifyTile(boards[n].positions[j][0], boards[n].positions[j][1]) == 5) {
                    boards[n].spent[j] = true;
                }
            }
        }
    }
}
