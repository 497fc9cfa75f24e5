/*
 * Runs the menu pages and the race overlay on top of GameCanvas. handleCommand turns the negative
 * codes stored in MENU_PAGES items into changes of Engine.phase, of the GameSession and of the
 * shown page. paintPage and drawSlotCell draw the page content chosen by values in the current
 * page row, and drawHud draws the in-race display. Resource sets pass through Engine.sceneCache:
 * openSlot and startSequence begin loads and set phase 14, while resumeGame, clearItem and
 * restoreSlot release them, with pendingSlot, slotItems and inMenu carrying that state between
 * calls. Track outlines are read on first use and morphed from one track to the next frame by
 * frame, and a car model turns in an M3G world that is also built on first use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas {
    /**
     * Set from the menu selection by command -23 and read by screen type 3, which shows text 337
     * plus this index.
     */
    private static int selectedIndex;
    /**
     * Filled only by initGame when settings[5] is positive; originX and originY are returned by
     * the accessors below.
     */
    private int margin, gridWidth, gridHeight, originX, originY;
    // Key codes of the secret sequence checked on page 2
    private int[] pattern = { 56, 54, 53, 54, 50, 53 };
    /**
     * Count of pattern keys matched in a row on screen type 2; a key that does not match the next
     * expected one resets it to 0.
     */
    private int patternIndex = 0;
    /**
     * Nine pairs of resource keys: startSequence writes an appearance key then a car key for each
     * item, and restoreSlot copies up to 18 cupCarIds entries here before releasing them.
     */
    private long[] slotItems;
    /**
     * True after init and pauseGame, false after resumeGame; command -37 reads it so a race that
     * is already paused is not finished a second time.
     */
    private boolean inMenu;
    /**
     * Time the last dialog opened. Command -6 adds the time since then to Globals.countdownEnd.
     */
    private long lastTickTime;
    /**
     * Only unloadResources touches this array here; it clears seven entries before dropping the
     * array.
     */
    private Mesh[] meshes;

    /**
     * Resource keys for Engine.sceneCache.getImage. paintPage indexes them by option 2, by item
     * values of the page row, and by currentStage or currentCup plus 7, so each of those must give
     * an index from 0 to 14.
     */
    public static final long[] ITEM_CODES = {
        593608576676608L, 603922997338625L, 609523621791387L, 613483720628660L,
        616243577805471L, 619520833269283L, 622544432935243L, 638337274184400L, 642288645020241L, 648293010223570L,
        654048267323731L, 664390549496020L, 670038432413781L, 679319857663958L, 688249095595863L
    };

    // Menu page definitions
    public static final int[][] MENU_PAGES = {
        {
            1, 0, 87, 7, 0, 6, -9, 1, 6, 5, 2, 88, -15, 0, 89, -18, 1, 92, -14, 2, 90, 2, 3, 329, 4, 4, 13, 3, 5
        },{
            40, 0, 88, 8, 41, 5, 1, 0, 1, 2, 1, 110, 41, 0
        },{
            41, 0, 88, 7, -16, 5, 1, 7, 7, 5, 2, 231, -16, 6, 232, -16, 6, 233, -16, 6, 234, -16, 6, 235, -16, 6, 236, -16, 6, 237, -16, 6
        },{
            47, 1, 88, 7, -17, 5, -39, 10, 2, 7, 2, 1, -17, 0, 2, -17, 2359301
        },{
            48, 1, 88, 7, -17, 5, -39, 10, 3, 7, 2, 18, -17, 2424837, 4, -17, 2359301, 5, -17, 2883590
        },{
            49, 1, 88, 7, -17, 5, -39, 10, 3, 7, 2, 6, -17, 131072, 7, -17, 0, 8, -17, 196608
        },{
            50, 1, 88, 7, -17, 5, -39, 10, 3, 7, 2, 17, -17, 3538951, 0, -17, 3407879, 15, -17, 3604487
        },{
            51, 1, 88, 7, -17, 5, -39, 10, 3, 7, 2, 3, -17, 1048579, 20, -17, 2883590, 9, -17, 1179651
        },{
            52, 1, 88, 7, -17, 5, -39, 10, 3, 7, 2, 23, -17, 3342343, 30, -17, 3276807, 14, -17, 3473415
        },{
            53, 1, 88, 7, -17, 5, -39, 10, 4, 7, 2, 1, -17, 3670023, 25, -17, 3014663, 19, -17, 196608, 31, -17, 0
        },{
            42, 1, 88, 244, -29, 94, -35, 14, 0, 0, 1
        },{
            43, 0, 88, 8, 41, 0, 0, 17, 0, 0, 1
        },{
            54, 0, 88, 8, 41, 0, 0, 18, 0, 0, 1
        },{
            44, 1, 268, 8, -30, 0, 0, 0, 1, 4, 4, 0, 44, 0
        },{
            45, 4, 88, 7, 0, 5, 1, 0, 2, 8, 1, 8, -27, 0, 95, 46, 0
        },{
            46, 4, 88, 7, 0, 5, 45, 19, 2, 8, 1, 3, 45, 0, 2, -26, 0
        },{
            55, 0, 86, 8, -34, 0, 0, 11, 0, 0, 1
        },{
            75, 0, 89, 8, 30, 5, 1, 0, 1, 2, 1, 111, 30, 0
        },{
            71, 0, 89, 251, 72, 94, -37, 8, 0, 0, 1
        },{
            76, 0, 89, 8, -24, 0, 0, 8, 0, 0, 1
        },{
            72, 1, 89, 244, -29, 5, 71, 9, 0, 0, 1
        },{
            73, 0, 89, 8, 30, 0, 0, 12, 0, 0, 1
        },{
            74, 0, 89, 8, 30, 0, 0, 13, 0, 0, 1
        },{
            100, 0, 86, 8, -36, 0, 0, 20, 0, 0, 1
        },{
            77, 4, 89, 7, 0, 5, 1, 0, 2, 8, 1, 8, -33, 0, 96, 78, 0
        },{
            78, 4, 89, 7, 0, 5, 77, 19, 2, 8, 1, 3, 77, 0, 2, -25, 0
        },{
            79, 0, 86, 8, -32, 0, 0, 11, 0, 0, 1
        },{
            91, 0, 86, 8, 1, 0, 0, 11, 0, 0, 1
        },{
            20, 1, 112, 244, -2, 5, -28, 6, 9, 7, 2, 0, -2, 0, 1, -2, 0, 2, -2, 0, 3, -2, 0, 4, -2, 0, 5, -2, 0, 6, -2, 0, 7, -2, 0, 8, -2, 0
        },{
            21, 1, 112, 244, -2, 5, -28, 6, 7, 7, 2, 9, -2, 0, 10, -2, 0, 1, -2, 0, 11, -2, 0, 12, -2, 0, 2, -2, 0, 13, -2, 0
        },{
            22, 1, 112, 244, -2, 5, -28, 6, 9, 7, 2, 14, -2, 0, 15, -2, 0, 16, -2, 0, 17, -2, 0, 11, -2, 0, 18, -2, 0, 13, -2, 0, 12, -2, 0, 19, -2, 0
        },{
            23, 1, 112, 244, -2, 5, -28, 6, 5, 7, 2, 18, -2, 0, 3, -2, 0, 20, -2, 0, 21, -2, 0, 9, -2, 0
        },{
            24, 1, 112, 244, -2, 5, -28, 6, 8, 7, 2, 22, -2, 0, 13, -2, 0, 7, -2, 0, 2, -2, 0, 4, -2, 0, 3, -2, 0, 5, -2, 0, 12, -2, 0
        },{
            25, 1, 112, 244, -2, 5, -28, 6, 10, 7, 2, 23, -2, 0, 11, -2, 0, 8, -2, 0, 1, -2, 0, 2, -2, 0, 14, -2, 0, 17, -2, 0, 0, -2, 0, 16, -2, 0, 10, -2, 0
        },{
            26, 1, 112, 244, -2, 5, -28, 6, 13, 7, 2, 18, -2, 0, 24, -2, 0, 5, -2, 0, 3, -2, 0, 25, -2, 0, 26, -2, 0, 20, -2, 0, 12, -2, 0, 4, -2, 0, 21, -2, 0, 27, -2, 0, 28, -2, 0, 9, -2, 0
        },{
            27, 1, 112, 244, -2, 5, -28, 6, 9, 7, 2, 0, -2, 0, 29, -2, 0, 23, -2, 0, 30, -2, 0, 14, -2, 0, 15, -2, 0, 17, -2, 0, 16, -2, 0, 31, -2, 0
        },{
            2, 0, 90, 7, 0, 5, 1, 0, 4, 9, 1, 105, -19, 0, 103, -20, 0, 335, -22, 0, 270, 6, 0
        },{
            80, 1, 268, 8, -30, 0, 0, 0, 1, 4, 4, 0, 80, 0
        },{
            6, 1, 270, 0, 0, 5, 2, 0, 1, 4, 4, 0, 6, 0
        },{
            3, 0, 13, 0, 0, 5, 1, 2, 0, 0, 1
        },{
            4, 0, 329, 7, -23, 5, 1, 0, 7, 8, 1, 330, -23, 0, 331, -23, 0, 332, -23, 0, 334, -23, 0, 88, -23, 0, 89, -23, 0, 92, -23, 0
        },{
            5, 0, 329, 0, 0, 5, 4, 3, 0, 0, 1
        },{
            30, 0, 0, 7, -13, 5, 1, 4, 8, 5, 2, 124, -13, 7, 125, -13, 8, 126, -13, 9, 127, -13, 10, 128, -13, 11, 129, -13, 12, 130, -13, 13, 131, -13, 14
        },{
            31, 1, 0, 7, -4, 5, -38, 5, 4, 6, 2, 171, -4, 0, 172, -4, 65536, 173, -4, 131072, 174, -4, 196608
        },{
            32, 1, 0, 7, -4, 5, -38, 5, 4, 6, 2, 167, -4, 262145, 168, -4, 327681, 169, -4, 393217, 170, -4, 458753
        },{
            33, 1, 0, 7, -4, 5, -38, 5, 4, 6, 2, 175, -4, 524290, 176, -4, 589826, 177, -4, 655362, 178, -4, 720898
        },{
            34, 1, 0, 7, -4, 5, -38, 5, 14, 6, 2, 179, -4, 786435, 180, -4, 851971, 181, -4, 917507, 182, -4, 983043,
            183, -4, 1048579, 184, -4, 1114115, 185, -4, 1179651, 186, -4, 1245187, 187, -4, 1310723, 188, -4, 1376259,
            189, -4, 1441795, 190, -4, 1507331, 191, -4, 1572867, 192, -4, 1638403
        },{
            35, 1, 0, 7, -4, 5, -38, 5, 4, 6, 2, 193, -4, 1703940, 194, -4, 1769476, 195, -4, 1835012, 196, -4, 1900548
        },{
            36, 1, 0, 7, -4, 5, -38, 5, 8, 6, 2, 197, -4, 1966085, 198, -4, 2031621, 199, -4, 2097157, 200, -4,
            2162693, 201, -4, 2228229, 202, -4, 2293765, 203, -4, 2359301, 204, -4, 2424837
        },{
            37, 1, 0, 7, -4, 5, -38, 5, 8, 6, 2, 205, -4, 2490374, 206, -4, 2555910, 207, -4, 2621446, 208, -4,
            2686982, 209, -4, 2752518, 210, -4, 2818054, 211, -4, 2883590, 212, -4, 2949126
        },{
            38, 1, 0, 7, -4, 5, -38, 5, 12, 6, 2, 213, -4, 3014663, 214, -4, 3080199, 215, -4, 3145735, 216, -4,
            3211271, 217, -4, 3276807, 218, -4, 3342343, 219, -4, 3407879, 220, -4, 3473415, 221, -4, 3538951, 222, -4,
            3604487, 223, -4, 3670023, 224, -4, 3735559
        },{
            11, 5, 11, 7, 0, 0, 0, 0, 1, 8, 1, 12, -7, 0
        },{
            10, 5, 11, 7, 0, 0, 0, 0, 3, 8, 1, 12, -6, 0, 15, 9, 0, 16, 8, 0
        },{
            7, 5, 17, 7, 0, 0, 0, 0, 2, 8, 1, 3, -7, 0, 2, -8, 0
        },{
            9, 5, 17, 7, 0, 0, 0, 0, 2, 8, 1, 3, 10, 0, 2, -11, 0
        },{
            8, 5, 17, 7, 0, 0, 0, 0, 2, 8, 1, 3, 10, 0, 2, -30, 0
        }
    };

    /**
     * Slot whose resource list openSlot loaded, or -1 when none is loaded. restoreSlot indexes
     * GameScene.cupCarIds with it.
     */
    private int pendingSlot;

    /**
     * Created by initGame only when settings[5] is positive.
     */
    private Renderer renderer;

    /**
     * Prepares the screen once: marks it as in the menu, with no cup slot loaded and an empty
     * 18-entry slotItems, then sets the text clip band and calls initGame.
     */
    public final void init(Engine engine, int frames, int[][] params)
    {
        super.setup(engine, frames, params, 15);
        inMenu = true;
        this.pendingSlot = -1;
        this.slotItems = new long[18];
        GameCanvas.colors[8] = 0xffffff;
        // drawTextBlock calls below start at clipMinY, so text blocks begin 53 pixels down.
        TextRenderer.clipMinY = 53;
        // Example: a canvas 320 pixels high gives a lower clip edge of 304.
        TextRenderer.clipMaxY = engine.getCanvasHeight() - 16;
        // initGame reads Globals.settings[5], so the settings have to be loaded before init runs.
        initGame();
    }

    public final void release()
    {
        super.release();
    }

    public final int originX() {
        return this.originX;
    }

    public final int originY() {
        return this.originY;
    }

    public final void start() {
    }

    /**
     * Drops the 3D scene and the outline arrays so the next drawModel and drawTrackOutline rebuild
     * them from scratch.
     */
    public final void reset() {
        resetScene();
        clearArrays();
    }

    /**
     * A settings[5] of 0 or less returns before the renderer is built, so it stays null.
     */
    private void initGame() {
        final int mode = Globals.settings[5];
        if (mode <= 0) {
            return;
        }
        // Example: a 240-pixel-high canvas gives gridHeight 236 and gridWidth 186.
        this.margin = 4;
        this.gridHeight = GameCanvas.height - this.margin;
        this.originY = 50;
        this.originX = 50;
        this.gridWidth = this.gridHeight - this.originY;
        if (mode >= 1) {
            // Reached only with settings[5] positive, which is the sole path that assigns
            // renderer.
            this.renderer = new Renderer();
            new Matrix4();
        }
    }

    /**
     * Opens dialog id on any page except 7 to 11 and records when it opened, for command -6.
     */
    public final void showDialog(int id)
    {
        // While one of pages 7 to 11 is shown, no dialog opens and lastTickTime is not refreshed.
        switch (GameCanvas.getPageId()) {
        case 9:
        case 10:
        case 11:
        case 7:
        case 8:
            break;
        default:
            openDialog(id);
            this.lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * The negative codes handled here are the ones stored as the second value of MENU_PAGES items.
     * Each case switches Engine.phase or the shown page.
     */
    public final void handleCommand(int command) {
        // The highlighted row of the current menu; several cases below read it as a cup, car or
        // step index.
        int slotIndex = GameCanvas.selection;
        GameSession session = Globals.session;
        switch (command) {
            default:
                break;
            // Only switches the engine to phase 1; the page is left as it is.
            case -8:
                Engine.phase = 1;
                break;
            // Ends the race: gameState 0 and pauseState 3, page 1, then pauseGame finishes the
            // race and begins loading the menu resources.
            case -30: 
                Globals.gameState = 0;
                Engine.pauseState = 3;
                showMenu(1);
                pauseGame();
                break;
            // Pauses only while a race is running, then shows the cup list on page 30.
            case -37: 
                if (!this.inMenu) {
                    pauseGame();
                }
                showMenu(30);
                break;
            // Option 0 is the chosen track; a locked track ends the command here, otherwise it is
            // stored and control falls through into -29 to start the race.
            case -2: 
                int r = GameCanvas.getOption(0);
                if (session.isTrackLocked(r)) {
                    break;
                }
                session.currentTrack = r;
            // Stops clip 0 if it plays, releases menu resources through resumeGame, loads the race
            // and moves the engine to phase 13.
            case -29: 
                if (Globals.audio.isPlaying(0)) {
                    Globals.audio.stopClip(0);
                    ByteUtils.release();
                }
                resumeGame();
                session.loadRace();
                Engine.phase = 13;
                break;
            // Starts a new round in phase 9 and returns to page 1.
            case -11: 
                Globals.session.beginRound();
                Engine.phase = 9;
                Engine.pauseState = 3;
                showMenu(1);
                break;
            case -9: 
                openDialog(7);
                break;
            // Phase 8 with pauseState 3, and the menu is closed.
            case -7: 
                Engine.phase = 8;
                Engine.pauseState = 3;
                closeMenu();
                break;
            // Resumes phase 9 and shifts the clocks so the paused time is not counted.
            case -6: 
                Engine.phase = 9;
                Engine.pauseState = 3;
                // Example: now 10000, raceTime 3000 and raceStart 5000 give 2000, so raceStart
                // becomes 7000 and raceTime 5000.
                long lastTime = System.currentTimeMillis() - (Globals.raceTime + Globals.raceStart);
                Globals.raceStart += lastTime;
                Globals.raceTime += lastTime;
                // The countdown end moves on by the time since the last handled key.
                long time = System.currentTimeMillis() - this.lastTickTime;
                // Example: lastTickTime 8000 and now 10000 move countdownEnd on by 2000.
                Globals.countdownEnd += time;
                showMenu(1);
                break;
            // Option 2 is the chosen car; mode 1 goes to page 71, other modes to page 20 plus
            // currentCup, the track-list rows that start with 20 to 27.
            case -4: 
                session.chosenCar = GameCanvas.getOption(2);
                if (session.isGameMode(1)) {
                    showMenu(71);
                } else {
                    showMenu(20 + session.currentCup);
                }
                break;
            // act records whether a cup was accepted; only then is its page shown and its
            // resources loaded.
            case -13: 
                boolean act = false;
                if (session.isGameMode(1)) {
                    // In mode 1 a locked or completed cup is ignored. In other modes any index
                    // is taken as the cup.
                    if (!session.isLocked(slotIndex) && !session.isCompleted(slotIndex)) {
                        session.selectCup(slotIndex);
                        act = true;
                    }
                } else {
                    // Outside mode 1 the index is stored without a lock or completion check.
                    session.currentCup = slotIndex;
                    act = true;
                }
                if (act) {
                    // The page offset assumes slotIndex is 0 to 7, matching the MENU_PAGES rows
                    // that start with 31 to 38.
                    showMenu(31 + slotIndex);
                    // Records slotIndex in pendingSlot and starts loading that cup's car set, so
                    // this must follow the selection checks above.
                    openSlot(slotIndex);
                }
                break;

            // Mode 2 uses the cup list on page 30 directly, with no unlock check.
            case -14: 
                session.gameMode = 2;
                showMenu(30);
                break;
            // Drops the outline arrays and releases every slotItems entry, since clearItem(-1)
            // skips the keep-the-chosen-car filter, before showing page 41.
            case -39: 
                clearArrays();
                clearItem(-1);
                showMenu(41);
                break;
            // restoreSlot(-1) releases the whole set of cupCarIds[pendingSlot], so a slot must
            // have been loaded by openSlot before this runs.
            case -38: 
                restoreSlot(-1);
                showMenu(30);
                break;
            // Stores track, step and car from the current options and selection, then shows page
            // 42.
            case -17: 
                session.currentTrack = GameCanvas.getOption(0);
                session.currentStep = slotIndex;
                session.chosenCar = GameCanvas.getOption(2);
                showMenu(42);
                break;
            // Back from a track list: mode 1 returns to page 1, other modes to the car page of the
            // current cup.
            case -28: 
                clearArrays();
                if (session.isGameMode(1)) {
                    showMenu(1);
                    break;
                }
                showMenu(31 + session.currentCup);
                break;
            // Starts a fresh career and shows page 40.
            case -26: 
                session.resetCareer();
                showMenu(40);
                break;
            // Player leading with another cup to advance to gives page 73 and a pause; leading
            // with none gives page 80; not leading gives page 74 and a pause.
            case -24: 
                if (session.playerLeads()) {
                    if (session.advanceCup()) {
                        showMenu(73);
                        pauseGame();
                    } else {
                        showMenu(80);
                    }
                } else {
                    showMenu(74);
                    pauseGame();
                }
                break;
            // A completed cup only stores the rankings and shows page 76; otherwise the race
            // advances first and page 71 follows.
            case -32: 
                if (session.isCompleted(session.currentCup)) {
                    session.storePointRankings();
                    showMenu(76);
                } else {
                    session.advanceRace();
                    session.storePointRankings();
                    showMenu(71);
                }
                break;
            // Stores the selection for screen type 3 before page 5 is shown.
            case -23: 
                selectedIndex = slotIndex;
                showMenu(5);
                break;
            // Picks the level from the session table and returns to page 41.
            case -27: 
                session.selectLevelFromTable();
                showMenu(41);
                break;
            // Starts a fresh championship and shows page 75.
            case -25: 
                session.resetChampionship();
                showMenu(75);
                break;
            case -16: 
                // A locked or completed car is ignored. The page offset matches the MENU_PAGES
                // rows that start with 47 to 53.
                if (!session.isLocked(slotIndex) && !session.isCompleted(slotIndex)) {
                    session.currentLevel = slotIndex;
                    showMenu(47 + session.currentLevel);
                    // Loads the cars listed on the level page just shown.
                    startSequence();
                }
                break;
            // Toggles settings[0]; any value other than 0 becomes 0.
            case -19: 
                Globals.settings[0] = Globals.settings[0] == 0 ? 1 : 0;
                break;
            // Career mode: page 45 once unlocked, otherwise a fresh career on page 40.
            case -15: 
                session.gameMode = 0;
                if (session.isUnlocked(0)) {
                    showMenu(45);
                } else {
                    session.resetCareer();
                    showMenu(40);
                }
                break;
            // Championship mode: page 77 once unlocked, otherwise a fresh championship on page 75.
            case -18: 
                session.gameMode = 1;
                if (session.isUnlocked(1)) {
                    showMenu(77);
                } else {
                    session.resetChampionship();
                    showMenu(75);
                }
                break;
            // Toggles settings[1], starting clip 0 when it becomes 1 and stopping it when it
            // becomes 0.
            case -20: 
                Globals.settings[1] = Globals.settings[1] == 0 ? 1 : 0;
                if (Globals.settings[1] == 1) {
                    Globals.audio.play(0, 100, -1);
                } else {
                    Globals.audio.stopClip(0);
                }
                ByteUtils.release();
                break;
            case -22: 
                Globals.settings[2] = Globals.settings[2] == 0 ? 1 : 0;
                break;
            // Restores the saved session, then shows the car page of the stored stage and loads
            // that stage's car set.
            case -33: 
                session.restoreState();
                showMenu(31 + session.currentStage);
                openSlot(session.currentStage);
                break;
            // A recorded score leads on to page 44, 43 or 54 by stars and last level; an
            // unrecorded one reopens the current level page and reloads its cars.
            case -34: {
                if (session.recordScore(session.playerPlace)) {
                    if (session.hasEnoughStars(session.currentLevel)) {
                        if (session.isLastLevel()) {
                            Globals.screen.showMenu(44);
                        } else {
                            Globals.screen.showMenu(43);
                        }
                    } else {
                        Globals.screen.showMenu(54);
                    }
                } else {
                    showMenu(47 + session.currentLevel);
                    startSequence();
                }
                break;
            }
            // Reopens the current level page and reloads its cars.
            case -35: {
                showMenu(47 + session.currentLevel);
                startSequence();
                break;
            }
            // Returns by game mode: mode 0 to page 42, mode 1 to page 72, any other to page 30.
            case -36: {
                if (session.isGameMode(0)) {
                    showMenu(42);
                } else if (session.isGameMode(1)) {
                    showMenu(72);
                } else {
                    showMenu(30);
                }
                break;
            }
        }
    }

    /**
     * Draws text index with font 0 at the left margin and y 22, the heading line shared by several
     * screen types.
     */
    private final void drawHeading(Graphics g, int index) {
        GameCanvas.fonts[0].drawString(g, GameCanvas.marginX(), 22, GameCanvas.texts[index].chars);
    }

    /**
     * Draws the content for page type screenId. A status box follows when the selection is
     * locked or completed.
     */
    public final void paintPage(Graphics g, int screenId) {
        // The row of MENU_PAGES in use; items begin at index 11 and take three values each.
        int[] page = GameCanvas.menus[GameCanvas.menuIndex];
        boolean completed = false;
        boolean locked = false;
        GameSession session = Globals.session;
        // Heading text is 88 for session mode 0, 89 for 1, and 92 for any other value.
        int headingText = (session.gameMode == 0) ? 88 : ((session.gameMode == 1) ? 89 : 92);
        GameCanvas.beginDraw();
        GameCanvas.setTextStyle(0);
        switch (screenId) {
        // Screen type 4 has no break, so after its headings and status flags it also draws the car
        // image of case 1.
        case 4: {
            GameCanvas.fonts[1].drawString(g, GameCanvas.marginX(), GameCanvas.softkeyHeight(), GameCanvas.texts[headingText].chars);
            GameCanvas.fonts[0].drawString(g, GameCanvas.marginX(), 22, GameCanvas.texts[113].chars);
            locked = session.isLocked(GameCanvas.selection);
            completed = session.isCompleted(GameCanvas.selection);
        }
        case 1: {
            // Option 2 indexes ITEM_CODES directly and must be 0 to 14.
            final Image temp = Engine.sceneCache.getImage(ITEM_CODES[GameCanvas.getOption(2)]);
            // The minus binds tighter than the shift, so this is (width minus image width) halved.
            // Example: width 240 and an image 100 wide give x 70.
            g.drawImage(temp, GameCanvas.width - temp.getWidth() >> 1, GameCanvas.height - temp.getHeight() >> 1, 0);
            break;
        }
        case 2: {
            drawHeading(g, 271);
            drawTextBlock(g, GameCanvas.texts[269].chars, TextRenderer.clipMinY + GameCanvas.offsetY, 0);
            // Only a key press advances the match. Example: two keys matched and then a wrong key
            // resets patternIndex to 0 even if that key equals the first pattern entry.
            if (Engine.keyDown == 1) {
                this.patternIndex = ((Engine.keyCode == this.pattern[this.patternIndex]) ? (this.patternIndex + 1) : 0);
            }
            // After the full pattern, session.unlockAllTracks runs once and matching starts over.
            if (this.patternIndex == this.pattern.length) {
                session.unlockAllTracks();
                this.patternIndex = 0;
            }
            break;
        }
        case 3: {
            // selectedIndex comes from command -23.
            drawTextBlock(g, GameCanvas.texts[337 + GameScreen.selectedIndex].chars, TextRenderer.clipMinY + GameCanvas.offsetY, 0);
            break;
        }
        case 5: {
            GameCanvas.fonts[1].drawString(g, GameCanvas.marginX(), GameCanvas.softkeyHeight(), GameCanvas.texts[headingText].chars);
            GameCanvas.fonts[0].drawString(g, GameCanvas.marginX(), 22, GameCanvas.texts[115].chars);
            drawModel(g, GameCanvas.getOption(2));
            break;
        }
        case 6: {
            // Track option 0 both picks the outline and decides the locked flag.
            drawTrackOutline(g, GameCanvas.getOption(0));
            locked = session.isTrackLocked(GameCanvas.getOption(0));
            break;
        }
        case 7: {
            drawHeading(g, 113);
            // The third value of the selected item triple. Example: selection 1 reads page[16].
            final Image temp = Engine.sceneCache.getImage(ITEM_CODES[page[13 + GameCanvas.selection * 3]]);
            g.drawImage(temp, GameCanvas.width - temp.getWidth() >> 1, GameCanvas.height - temp.getHeight() >> 1, 0);
            locked = session.isLocked(GameCanvas.selection);
            completed = session.isCompleted(GameCanvas.selection);
            break;
        }
        case 8: {
            drawHeading(g, 239);
            drawRankings(g);
            break;
        }
        case 9: {
            // Draws text 244, the 1-based step number, text 245 and the number of tracks in the
            // stage, then the outline and description of the current track.
            int track = session.currentStepCode();
            int x = GameCanvas.marginX();
            GameCanvas.fonts[0].drawString(g, x, 22, GameCanvas.texts[244].chars);
            x += GameCanvas.fonts[0].textWidth;
            GameCanvas.drawNumber(g, session.currentIndex + 1, x, 22, GameCanvas.numberStyle);
            x += GameCanvas.fonts[0].textWidth;
            GameCanvas.fonts[0].drawString(g, x, 22, GameCanvas.texts[245].chars);
            x += GameCanvas.fonts[0].textWidth;
            GameCanvas.drawNumber(g, GameSession.cupTracks[session.currentStage].length, x, 22, GameCanvas.numberStyle);
            drawTrackOutline(g, track);
            // Places three font lines above the bottom frame and softkey band.
            int textY = GameCanvas.height - (GameCanvas.frameHeights[2] + GameCanvas.softkeyHeight() + GameCanvas.fonts[0].lineHeight * 3);
            GameCanvas.fonts[0].drawWrapped(g, GameCanvas.width, textY, GameCanvas.texts[132 + track].chars, wrapBuffer, 200, false);
            break;
        }
        case 10: {
            int x = GameCanvas.marginX();
            drawHeading(g, 231 + session.currentLevel);
            GameCanvas.fonts[0].drawChar(g, x, 44, (byte)36);
            x += 6;
            // The price is shown in thousands. Example: a rule value of 25000 is drawn as 25.
            int priceWidth = GameCanvas.drawNumber(g, GameSession.levelRules[session.currentLevel][0] / 1000, x, 44, GameCanvas.numberStyle);
            GameCanvas.fonts[0].drawString(g, x + priceWidth, 44, GameCanvas.texts[256].chars);
            int upgradePrice;
            // A bestScores value of -1 leaves the second price line out.
            if ((upgradePrice = session.bestScores[session.currentLevel][GameCanvas.selection]) != -1) {
                GameCanvas.fonts[0].drawString(g, x, 56, GameCanvas.texts[230].chars);
                int priceX = x + (GameCanvas.fonts[0].textWidth + 6);
                GameCanvas.fonts[0].drawChar(g, priceX, 56, (byte)36);
                priceX += 6;
                GameCanvas.drawNumber(g, upgradePrice / 1000, priceX, 56, GameCanvas.numberStyle);
                int unitX = priceX + GameCanvas.fonts[0].textWidth;
                GameCanvas.fonts[0].drawString(g, unitX, 56, GameCanvas.texts[255].chars);
            }
            drawModel(g, GameCanvas.getOption(2));
            break;
        }
        case 11: {
            drawRankings(g);
            break;
        }
        case 12: {
            drawHeading(g, 253);
            // currentStage plus 7 must stay within ITEM_CODES, so currentStage can be at most 7.
            final Image temp = Engine.sceneCache.getImage(ITEM_CODES[Globals.session.currentStage + 7]);
            g.drawImage(temp, GameCanvas.width - temp.getWidth() >> 1, GameCanvas.height - temp.getHeight() >> 1, 0);
            break;
        }
        case 13: {
            drawHeading(g, 252);
            // The same bound holds here for currentCup.
            final Image temp = Engine.sceneCache.getImage(ITEM_CODES[Globals.session.currentCup + 7]);
            g.drawImage(temp, GameCanvas.width - temp.getWidth() >> 1, GameCanvas.height - temp.getHeight() >> 1, 0);
            break;
        }
        case 14: {
            drawHeading(g, 231 + session.currentLevel);
            int lineY = TextRenderer.clipMinY;
            // Six consecutive texts, 257 to 262, one per font line from the top of the clip band.
            for (int line = 0; line < 6; line++) {
                GameCanvas.fonts[0].drawString(g, GameCanvas.marginX(), lineY, GameCanvas.texts[257 + line].chars);
                lineY += GameCanvas.fonts[0].lineHeight;
            }
            // Shifts the outline 20 pixels right and then undoes the shift, so later drawing is
            // not offset.
            g.translate(20, 0);
            drawTrackOutline(g, session.currentTrack);
            g.translate(-20, 0);
            break;
        }
        case 15: {
            drawHeading(g, 267);
            break;
        }
        case 16: {
            drawHeading(g, 266);
            final Image temp = Engine.sceneCache.getImage(622544432935243L);
            g.drawImage(temp, GameCanvas.width - temp.getWidth() >> 1, GameCanvas.height - temp.getHeight() >> 1, 0);
            break;
        }
        case 17: {
            drawHeading(g, 253);
            GameCanvas.fonts[0].drawString(g, GameCanvas.marginX(), 22, GameCanvas.texts[253].chars);
            final Image temp = Engine.sceneCache.getImage(622544432935243L);
            g.drawImage(temp, GameCanvas.width - temp.getWidth() >> 1, GameCanvas.height - temp.getHeight() >> 1, 0);
            break;
        }
        case 18: {
            drawHeading(g, 252);
            break;
        }
        case 19: {
            drawHeading(g, 17);
            break;
        }
        case 20: {
            GameCanvas.fonts[0].drawWrapped(g, GameCanvas.width, GameCanvas.messageY, GameCanvas.texts[333].chars, wrapBuffer, 200, false);
            break;
        }
        default: {
            break;
        }
        }
        // Locked takes precedence over completed: text 227 is shown for it and text 230 for
        // completed.
        if (locked || completed) {
            GameCanvas.setTextStyle(1);
            g.setColor(6490128);
            final int boxY;
            // A 160-pixel box centred on centerX, starting 2 pixels above the text line at
            // messageY plus 24 and 18 pixels high.
            g.fillRect(GameCanvas.centerX - 80, (boxY = GameCanvas.messageY + 24) - 2, 160, 18);
            GameCanvas.drawHighlight(g, locked ? GameCanvas.texts[227] : GameCanvas.texts[230], boxY);
        }
        GameCanvas.endDraw();
    }

    /**
     * Draws eight ranking rows starting at y 65, each 3 pixels below the last row's height; a row
     * whose first value is 21 gets the lighter number cell.
     */
    private final void drawRankings(Graphics g) {
        int rowY = 65;
        int rowHeight = GameCanvas.lineHeight(0);
        int x = GameCanvas.marginX();
        GameCanvas.setTextStyle(0);
        for (int rank = 0; rank < 8; ++rank) {
            // The first value of each ranking is both tested here and used as a text index for the
            // name.
            if (Globals.session.rankings[rank][0] == 21L) {
                g.setColor(8421504);
                g.fillRect(x, rowY, 15, rowHeight + 2);
                g.setColor(4210752);
            }
            else {
                g.setColor(4210752);
                g.fillRect(x, rowY, 15, rowHeight + 2);
                g.setColor(2105376);
            }
            g.fillRect(x + 15, rowY, 205, rowHeight + 2);
            // rank plus 49 is the ASCII digit of rank plus one, so the rows read 1 to 8.
            GameCanvas.fonts[0].drawChar(g, x + 4, rowY + 1, (byte)(rank + 49));
            GameCanvas.fonts[0].drawString(g, 15 + x + 2, rowY + 1, GameCanvas.texts[(int)Globals.session.rankings[rank][0]].chars);
            // Championship mode shows the second value as points; other modes show it as a time.
            if (Globals.session.isGameMode(1)) {
                GameCanvas.drawNumber(g, (int)Globals.session.rankings[rank][1], 127, rowY + 1, GameCanvas.numberStyle);
            }
            else {
                GameCanvas.drawTime(g, Globals.session.rankings[rank][1], 127, rowY + 1, 0);
            }
            rowY += rowHeight + 3;
        }
    }

    /**
     * page[9] picks the layout; page[8] is the item count and page[11 + 3 * i] the text of item i.
     */
    public final void drawSlotCell(Graphics g, int[] page) {
        final int rowHeight = GameCanvas.lineHeight(0);
        switch (page[9]) {
        // Wraps the selected item's text above the bottom frame and puts arrows beside its middle
        // line.
        case 5: {
            final int textY = GameCanvas.height - (GameCanvas.frameHeights[2] + GameCanvas.fonts[0].lineHeight * 4);
            GameCanvas.fonts[0].drawWrapped(g, GameCanvas.width, textY, GameCanvas.texts[page[11 + GameCanvas.selection * 3]].chars, wrapBuffer, 200, false);
            final int textWidth = GameCanvas.fonts[0].maxWidth;
            final int x = GameCanvas.centerX - (textWidth >> 1);
            drawArrows(g, x, textY + ((GameCanvas.fonts[0].lineCount - 1) * rowHeight >> 1), textWidth);
            break;
        }
        // Adds settings[item] to the text index, so a setting of 0 or 1 picks one of two adjacent
        // texts. Example: the row starting with 2 has items 105, 103, 335 and 270, and commands
        // -19, -20 and -22 toggle settings 0 to 2.
        case 9: {
            int itemY = GameCanvas.frameHeights[0];
            for (int item = 0; item < page[8]; ++item) {
                // Each item reads the setting with the same index, so this layout needs no more
                // items than there are settings.
                GameCanvas.fonts[0].drawCentered(g, GameCanvas.width, itemY, GameCanvas.texts[page[11 + 3 * item] + Globals.settings[item]].chars);
                if (item == GameCanvas.selection) {
                    final int textWidth = GameCanvas.fonts[0].textWidth;
                    final int x = GameCanvas.centerX - (textWidth >> 1);
                    final Image left = Engine.sceneCache.getImage(636477710213118L);
                    g.drawImage(left, x - left.getWidth() - 5, itemY, 0);
                    g.drawImage(Engine.sceneCache.getImage(637404008945849L), x + textWidth + 5, itemY, 0);
                }
                itemY += rowHeight;
            }
            break;
        }
        // Same layout as case 9 but the item text is taken as stored.
        case 8: {
            int itemY = GameCanvas.frameHeights[0];
            for (int item = 0; item < page[8]; ++item) {
                GameCanvas.fonts[0].drawCentered(g, GameCanvas.width, itemY, GameCanvas.texts[page[11 + 3 * item]].chars);
                if (item == GameCanvas.selection) {
                    final int textWidth = GameCanvas.fonts[0].textWidth;
                    final int x = GameCanvas.centerX - (textWidth >> 1);
                    final Image left = Engine.sceneCache.getImage(636477710213118L);
                    g.drawImage(left, x - left.getWidth() - 5, itemY, 0);
                    g.drawImage(Engine.sceneCache.getImage(637404008945849L), x + textWidth + 5, itemY, 0);
                }
                itemY += rowHeight;
            }
            // Returning here ends the method just as a break would.
            return;
        }
        // Like case 5 but one line higher, above the softkey band, drawn as a text block.
        case 6: {
            final int textY = GameCanvas.height - (GameCanvas.frameHeights[2] + GameCanvas.softkeyHeight() + GameCanvas.fonts[0].lineHeight * 3);
            drawTextBlock(g, GameCanvas.texts[page[11 + GameCanvas.selection * 3]].chars, textY, 0);
            final int textWidth = GameCanvas.fonts[0].maxWidth;
            final int x = GameCanvas.centerX - (textWidth >> 1);
            drawArrows(g, x, textY + ((GameCanvas.fonts[0].lineCount - 1) * rowHeight >> 1), textWidth);
            break;
        }
        case 7: {
            final int textY = GameCanvas.height - (GameCanvas.frameHeights[2] + GameCanvas.softkeyHeight() + GameCanvas.fonts[0].lineHeight * 3);
            // The item value is offset by 132, the same base screen type 9 uses for track
            // descriptions.
            GameCanvas.fonts[0].drawWrapped(g, GameCanvas.width, textY, GameCanvas.texts[132 + page[11 + GameCanvas.selection * 3]].chars, wrapBuffer, 200, false);
            final int textWidth = GameCanvas.fonts[0].maxWidth;
            final int x = GameCanvas.centerX - (textWidth >> 1);
            drawArrows(g, x, textY + ((GameCanvas.fonts[0].lineCount - 1) * rowHeight >> 1), textWidth);
            break;
        }
        }
    }

    /**
     * Builds the two fonts and the top and bottom frame images, then derives the frame heights
     * from them.
     */
    public final void loadResources() {
        GameCanvas.fonts = new TextRenderer[2];
        GameCanvas.fonts[0] = new TextRenderer();
        GameCanvas.fonts[0].init(Engine.sceneCache.getSprite(26319119742619L), 10, 10, 0);
        GameCanvas.fonts[1] = new TextRenderer();
        GameCanvas.fonts[1].init(Engine.sceneCache.getSprite(39736601269407L), 14, 14, 0);
        GameCanvas.frameImages[0] = Engine.sceneCache.getImage(589669014372754L);
        GameCanvas.frameImages[2] = Engine.sceneCache.getImage(588818609001104L);
        // Frames without an image keep whatever height is already stored.
        for (int i = 0; i < GameCanvas.frameCount; ++i) {
            if (GameCanvas.frameImages[i] != null) {
                GameCanvas.frameHeights[i] = GameCanvas.frameImages[i].getHeight();
            }
        }
        // The middle frame gets the space between the other two. Example: height 320, top 40 and
        // bottom 30 give 250.
        GameCanvas.frameHeights[1] = GameCanvas.height - (GameCanvas.frameHeights[0] + GameCanvas.frameHeights[2]);
    }

    /**
     * Draws the left arrow unless the first item is selected and the right arrow unless the last
     * one is; page[8] is the item count.
     */
    private final void drawArrows(Graphics g, int x, int y, final int width) {
        final int selected;
        if ((selected = GameCanvas.selection) != 0) {
            final Image left = Engine.sceneCache.getImage(636477710213118L);
            g.drawImage(left, x - left.getWidth() - 5, y, 0);
        }
        // Example: with 4 items the right arrow shows for selections 0 to 2.
        if (selected < GameCanvas.menus[GameCanvas.menuIndex][8] - 1) {
            g.drawImage(Engine.sceneCache.getImage(637404008945849L), x + width + 5, y, 0);
        }
    }

    /**
     * Draws the race overlay: stuck marker, countdown, position, race and lap times, and the
     * dashboard with gear, speed, rpm needle and progress bar.
     */
    public final void drawHud(final Graphics g) {
        // Nothing is drawn in gameState 2.
        if (Globals.gameState == 2) {
            return;
        }
        final TextRenderer smallFont = GameCanvas.fonts[0];
        final TextRenderer largeFont = GameCanvas.fonts[1];
        GameSession session = Globals.session;
        Car car;
        // The player's car is node 7; a red disc with a white bar appears once it has been stuck
        // for more than 500 raceTime units.
        if ((car = Globals.graph.getNode(7)).stuckTime != 0.0f && Globals.raceTime - car.stuckTime > 500.0f) {
            g.setColor(16711680);
            g.fillArc(GameCanvas.centerX - 16, GameCanvas.height / 3 - 16, 32, 32, 0, 360);
            g.setColor(16777215);
            g.fillRect(GameCanvas.centerX - 13, GameCanvas.height / 3 - 3, 26, 6);
        }
        GameCanvas.setTextStyle(0);
        if (Globals.gameState == 0) {
            final long seconds;
            // Only the last three seconds show a digit. Example: 1500 ms left gives seconds 1 and
            // the digit one above it; 3000 ms or more draws nothing.
            if ((seconds = Globals.countdownLeft / 1000L) < 3L) {
                final byte digit = (byte)(seconds + 49L);
                final int digitWidth = largeFont.measureChar(digit);
                largeFont.drawChar(g, (GameCanvas.width - digitWidth) / 2, (GameCanvas.height - largeFont.lineHeight) / 2, digit);
            }
        }
        else if (Globals.countdownLeft > 0L) {
            largeFont.drawCentered(g, GameCanvas.width, (GameCanvas.height - largeFont.lineHeight) / 2, GameCanvas.texts[1].chars);
        }
        // In gameState 1 the placement plus one is drawn near the right edge, followed by two
        // fixed characters.
        if (Globals.gameState == 1) {
            int lapX = Globals.scene.getWidth() - 25;
            largeFont.drawChar(g, lapX, 2, (byte)(49 + session.placement));
            largeFont.drawChar(g, lapX + 4, 2, (byte)47);
            largeFont.drawChar(g, lapX + 15, 2, (byte)56);
        }
        // A count above settings[5] is lowered by one. Example: settings[5] 3 and a count of 4
        // show 3.
        byte position = (byte)session.lapCounts[7];
        int playerCount = Globals.settings[5];
        if (position > playerCount) {
            --position;
        }
        smallFont.drawString(g, 2, 2, GameCanvas.texts[18].chars);
        int x = smallFont.textWidth + 6;
        smallFont.drawChar(g, 2 + x, 2, (byte)(48 + position));
        x += 4;
        int countX = x + smallFont.drawChar(g, 2 + x, 2, (byte)47);
        // A single character holds the player count, so counts of 10 or more are drawn as a 9.
        if (playerCount < 10) {
            smallFont.drawChar(g, 2 + countX, 2, (byte)(48 + playerCount));
        }
        else {
            smallFont.drawChar(g, 2 + countX, 2, (byte)57);
        }
        int timeY = 2 + smallFont.lineHeight;
        smallFont.drawString(g, 2, timeY, GameCanvas.texts[242].chars);
        int timeX = smallFont.textWidth + 6;
        GameCanvas.drawTime(g, Globals.raceTime, 2 + timeX, timeY, 0);
        int lapY = timeY + smallFont.lineHeight;
        smallFont.drawString(g, 2, lapY, GameCanvas.texts[18].chars);
        int lapTimeX = smallFont.textWidth + 6;
        // The current lap time is the race time minus the time stored for car 7's last lap.
        GameCanvas.drawTime(g, Globals.raceTime - Globals.session.lastLapTimes[7], 2 + lapTimeX, lapY, 0);
        final Image temp = Engine.sceneCache.getImage(121501462339154L);
        int dashX = GameCanvas.width - temp.getWidth();
        int dashY = GameCanvas.height - temp.getHeight();
        g.drawImage(temp, dashX, dashY, 0);
        int carIndex = 7;
        Car playerCar;
        int gear;
        // A negative gear is replaced by the fixed value 34 before 48 is added for drawing.
        if ((gear = (playerCar = Globals.graph.getNode(carIndex)).gear) < 0) {
            gear = 34;
        }
        largeFont.drawChar(g, dashX + 28, dashY + 14, (byte)(gear + 48));
        // Speed is scaled by 2.24 and kept below 1000, then drawn as three digits, each placed
        // after the width returned for the one before. Example: forward speed 50 gives 112.
        int speed = (int)(playerCar.forwardSpeed() * 2.24f) % 1000;
        int hundredsWidth = smallFont.drawChar(g, dashX + 19, dashY + 30, (byte)(speed / 100 + 48));
        int rest = speed % 100;
        smallFont.drawChar(g, dashX + 19 + (hundredsWidth + smallFont.drawChar(g, dashX + 19 + hundredsWidth, dashY + 30, (byte)(rest / 10 + 48))),
                dashY + 30, (byte)(rest % 10 + 48));
        int angle;
        // The needle spans 90 plus 270 degrees over 0 to 8000 rpm, never below 90. Example: 4000
        // rpm gives 225; 9000 rpm gives 393, wrapped to 33 and held at 30.
        if ((angle = (int)(playerCar.rpm / 8000.0f * 270.0f) + 90) < 90) {
            angle = 90;
        }
        if (angle >= 360) {
            angle -= 360;
            if (angle > 30) {
                angle = 30;
            }
        }
        g.setColor(16728128);
        // Bar width is progressCounter divided by 64. Example: 1280 gives 20 pixels.
        g.fillRect(dashX + 18, dashY + 43, Globals.session.progressCounter >> 6, 2);
        dashX += 20;
        dashY += 20;
        // sinTable at angle plus 90 serves as the cosine, so the table needs at least 450 entries
        // for angles up to 359; values are divided by 16 for the needle length.
        int needleX = dashX + (GameCanvas.sinTable[angle + 90] >> 4);
        int needleY = dashY + (GameCanvas.sinTable[angle] >> 4);
        g.drawLine(dashX, dashY, needleX, needleY);
        g.drawLine(dashX + 1, dashY + 1, needleX, needleY);
    }

    /**
     * Builds the model world with one camera whose aspect ratio matches the viewport drawModel
     * sets.
     */
    private final void setupScene() {
        orbitCamera = new Camera();
        orbitCamera.setPerspective(50.0f, (float)(GameCanvas.width - 2 * GameCanvas.marginX()) / (GameCanvas.frameHeights[1] - 32), 1.0f, 1000.0f);
        modelWorld = new World();
        // Raises the camera 50 units, moves it 80 back and tilts it 32 degrees down toward the
        // origin where the model sits.
        orbitCamera.translate(0.0f, 50.0f, 80.0f);
        orbitCamera.postRotate(-32.0f, 1.0f, 0.0f, 0.0f);
        modelWorld.addChild(orbitCamera);
        modelWorld.setActiveCamera(orbitCamera);
        ByteUtils.release();
    }

    /**
     * Before a race, releases the menu car resources except the chosen car's, then the menu set,
     * then clears the 3D scene and outlines.
     */
    private final void resumeGame()
    {
        // A pending cup slot means its cupCarIds set is loaded and is released through
        // restoreSlot; otherwise the slotItems set is released through clearItem.
        if (this.pendingSlot >= 0) {
            restoreSlot(Globals.session.chosenCar);
        }
        else {
            clearItem(Globals.session.chosenCar);
        }
        // Menu resources are released here and loaded again by pauseGame.
        Engine.sceneCache.releaseAll(GameScene.menuIds);
        resetScene();
        clearArrays();
        ByteUtils.release();
        inMenu = false;
    }

    /**
     * Finishes the race, starts loading the menu resources and waits in phase 14.
     */
    public final void pauseGame()
    {
        Globals.session.finishRace();
        Engine.sceneCache.startLoad(GameScene.menuIds);
        Engine.phase = 14;
        inMenu = true;
    }

    private int animStep; private int[][] pointsX; private int[][] pointsY; private int[] drawX; private int[] drawY;

    /**
     * Records the slot for restoreSlot and resumeGame, then starts loading its car set and waits
     * in phase 14.
     */
    private final void openSlot(int aSlot)
    {
        this.pendingSlot = aSlot;
        Engine.sceneCache.startLoad(GameScene.cupCarIds[aSlot]);
        Engine.phase = 14;
    }

    /**
     * Fills slotItems from the current page's item values, each taken as the GameSession.carIds
     * entry with the same high 16 bits. Those bits index appearanceIds and the low 8 bits index
     * menuCarIds. For example, 2359301 is 0x240005, read as 0x240007, giving appearance 36 and
     * model 7. Pages used here must hold at most 9 items.
     */
    private final void startSequence()
    {
        for (int i = 0; i < GameCanvas.menus[GameCanvas.menuIndex][8]; ++i)
        {
            int entry = GameSession.carId(GameCanvas.menus[GameCanvas.menuIndex][13 + i * 3]);
            int ay = entry & 0xFF;
            this.slotItems[(i << 1)] = Globals.appearanceIds[(entry >> 16)];
            this.slotItems[((i << 1) + 1)] = Globals.menuCarIds[ay];
        }
        // Zeroes the pairs beyond the item count. Example: 3 items zero entries 6 to 17.
        for (int i = GameCanvas.menus[GameCanvas.menuIndex][8] * 2; i < 18; ++i) {
            this.slotItems[i] = 0;
        }
        Engine.sceneCache.startLoad(slotItems);
        Engine.phase = 14;
    }

    /**
     * Keeps the chosen car loaded by zeroing its key among the first eight entries before the
     * release, then clears those eight.
     */
    private final void clearItem(int aSlot)
    {
        // -1 skips the filter, so every entry is released.
        if (aSlot != -1) {
            for (int i = 0; i < 8; ++i) {
                if (this.slotItems[i] == Globals.menuCarIds[GameSession.carType(aSlot)]) {
                    this.slotItems[i] = 0;
                }
            }
        }
        // Entries 8 to 17 are released but not cleared here.
        Engine.sceneCache.releaseAll(this.slotItems);
        for (int i = 0; i < 8; ++i) {
            this.slotItems[i] = 0;
        }
    }

    /**
     * With -1 the whole pending cup set is released; with a car index, every entry except that
     * car's key is released. pendingSlot must be a loaded slot, and afterwards it is -1.
     */
    private final void restoreSlot(int anIndex)
    {
        if (anIndex == -1) {
            Engine.sceneCache.releaseAll(GameScene.cupCarIds[this.pendingSlot]);
        } else {
            int i = 0;
            // Copies the set into slotItems with the chosen car zeroed; the set must hold at most
            // 18 keys.
            for (i = 0; i < GameScene.cupCarIds[this.pendingSlot].length; ++i) {
                this.slotItems[i] = (GameScene.cupCarIds[this.pendingSlot][i] == Globals.menuCarIds[GameSession.carType(anIndex)]) ? 0 : GameScene.cupCarIds[this.pendingSlot][i];
            }
            for (; i < 18; ++i) {
                this.slotItems[i] = 0;
            }
            Engine.sceneCache.releaseAll(this.slotItems);
        }
        this.pendingSlot = -1;
    }

    private int rotation; private World modelWorld; private Group modelNode; private int lastIndex; private int shownModel = -10; private Camera orbitCamera;
    /**
     * Removes the model from the world and drops the camera, model and world.
     */
    private final void resetScene() {
        // -10 matches no model, so the next drawModel loads one. The null modelWorld makes it
        // rebuild the scene too.
        this.shownModel = -10;
        if (this.modelNode != null) {
            this.modelWorld.removeChild(this.modelNode);
        }
        this.orbitCamera = null;
        this.modelNode = null;
        this.modelWorld = null;
    }

    /**
     * Clearing both pairs makes the next outline draw read all 32 outlines again.
     */
    private final void clearArrays() {
        // A null drawX makes the next drawTrackOutline reload the outlines.
        this.drawX = (this.drawY = null);
        this.pointsX = (this.pointsY = null);
    }

    // Reads the 32 track outlines and scales each into an 80-pixel box centred on screen
    private final void loadOutlines() {
        // Resets the morph so the first outline drawn grows out of the screen centre.
        this.animStep = 0;
        this.lastIndex = 0;
        int pointCount = 0;
        this.pointsX = new int[32][];
        this.pointsY = new int[32][];
        for (int j = 0; j < 32; ++j) {
            ByteSlice byteRange = Engine.sceneCache.getBlob(Globals.outlineIds[j]);
            int byteLen = byteRange.length;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteRange.data, byteRange.offset, byteRange.length));
            // Each point takes 12 bytes, three floats; a trailing partial point is ignored.
            this.pointsX[j] = new int[byteLen / 12];
            this.pointsY[j] = new int[byteLen / 12];
            if (byteLen / 12 > pointCount) {
                pointCount = byteLen / 12;
            }
            int max_x = -99999;
            int min_x = 99999;
            int max_y = -99999;
            int min_y = 99999;
            try {
                for (int i = 0; i < byteLen / 12; ++i) {
                    // The float is cast to int before the division by 100, so fractions are cut
                    // first.
                    int pointX = (int)dis.readFloat() / 100;
                    if (pointX > max_x) {
                        max_x = pointX;
                    }
                    if (pointX < min_x) {
                        min_x = pointX;
                    }
                    // The middle float of each point is skipped; only the first and third make up
                    // the flat outline.
                    dis.readFloat();
                    int pointY = (int)dis.readFloat() / 100;
                    if (pointY > max_y) {
                        max_y = pointY;
                    }
                    if (pointY < min_y) {
                        min_y = pointY;
                    }
                    this.pointsX[j][i] = pointX;
                    this.pointsY[j][i] = pointY;
                }
                // The larger extent is scaled to 80 pixels. Example: x from 0 to 200 and y from 0
                // to 100 give a factor of 0.4.
                float dim = (max_x - min_x > max_y - min_y) ? (80.0F / (max_x - min_x)) : (80.0F / (max_y - min_y));
                for (int i = 0; i < this.pointsX[j].length; ++i) {
                    this.pointsX[j][i] -= (min_x + max_x) / 2;
                    this.pointsY[j][i] -= (min_y + max_y) / 2;
                    // Compound assignment converts back to int, truncating each scaled value.
                    this.pointsX[j][i] *= dim;
                    this.pointsY[j][i] *= dim;
                    this.pointsX[j][i] += GameCanvas.width / 2;
                    this.pointsY[j][i] += GameCanvas.height / 2;
                }
                dis.close();
            }
            catch (Exception ex) {}
        }
        // The shared draw arrays take the largest point count and start at the screen centre.
        this.drawX = new int[pointCount];
        this.drawY = new int[pointCount];
        for (int k = 0; k < pointCount; ++k) {
            this.drawX[k] = GameCanvas.width / 2;
            this.drawY[k] = GameCanvas.height / 2;
        }
        // Resamples each shorter outline to pointCount by taking the lower nearest point. Example:
        // 50 points into 100 gives ratio 0.5, so slot 3 takes point 1.
        for (int k = 0; k < 32; ++k) {
            if (this.pointsX[k].length != pointCount) {
                int[] tempX = new int[pointCount];
                int[] tempY = new int[pointCount];
                float ratio = (float) this.pointsX[k].length / pointCount;
                for (int l = 0; l < pointCount; ++l) {
                    tempX[l] = this.pointsX[k][(int)(l * ratio)];
                    tempY[l] = this.pointsY[k][(int)(l * ratio)];
                }
                this.pointsX[k] = tempX;
                this.pointsY[k] = tempY;
            }
        }
    }

    /**
     * Morphs the drawn outline toward track index over ten calls, fading its grey level, then
     * draws it four times with one-pixel offsets for a thicker line and marks the first point with
     * a red dot.
     */
    private final void drawTrackOutline(final Graphics g, final int index) {
        if (this.drawX == null) {
            this.loadOutlines();
        }
        // At step 10 the exact target is copied to end truncation drift, and step 100 stops any
        // further change until the track changes.
        if (this.animStep == 10) {
            System.arraycopy(this.pointsX[index], 0, this.drawX, 0, this.pointsX[index].length);
            System.arraycopy(this.pointsY[index], 0, this.drawY, 0, this.pointsY[index].length);
            this.animStep = 100;
        }
        else if (this.animStep < 10) {
            // Each step moves every point halfway to the target. Example: target 100 from 160
            // gives 130, then 115, then 107.
            for (int i = 0; i < this.drawX.length; ++i) {
                this.drawX[i] = (int)(-0.5f * (this.pointsX[index][i] - this.drawX[i]) + this.pointsX[index][i]);
                this.drawY[i] = (int)(-0.5f * (this.pointsY[index][i] - this.drawY[i]) + this.pointsY[index][i]);
            }
            ++this.animStep;
        }
        // A new track restarts the morph from step 0 for the following calls; this call has
        // already moved toward the new track.
        if (index != this.lastIndex) {
            this.lastIndex = index;
            this.animStep = 0;
        }
        // Steps 0 to 4 dim from 255 to 153, steps 5 to 10 rise from 127 to 255, and any later step
        // stays at 255.
        final float color = (this.animStep < 5) ? (255.0f * (1.0f - this.animStep / 10.0f)) : ((this.animStep <= 10) ? (255.0f * (this.animStep / 10.0f)) : 255.0f);
        g.setColor((int)color, (int)color, (int)color);
        int i;
        for (i = 0; i < this.drawX.length - 1; ++i) {
            g.drawLine(this.drawX[i], this.drawY[i], this.drawX[i + 1], this.drawY[i + 1]);
        }
        g.drawLine(this.drawX[i], this.drawY[i], this.drawX[0], this.drawY[0]);
        // The four passes draw at offsets (0,0), (1,0), (0,1) and (1,1), and the translates add up
        // to zero.
        g.translate(1, 0);
        for (i = 0; i < this.drawX.length - 1; ++i) {
            g.drawLine(this.drawX[i], this.drawY[i], this.drawX[i + 1], this.drawY[i + 1]);
        }
        g.drawLine(this.drawX[i], this.drawY[i], this.drawX[0], this.drawY[0]);
        g.translate(-1, 1);
        for (i = 0; i < this.drawX.length - 1; ++i) {
            g.drawLine(this.drawX[i], this.drawY[i], this.drawX[i + 1], this.drawY[i + 1]);
        }
        g.drawLine(this.drawX[i], this.drawY[i], this.drawX[0], this.drawY[0]);
        g.translate(1, 0);
        for (i = 0; i < this.drawX.length - 1; ++i) {
            g.drawLine(this.drawX[i], this.drawY[i], this.drawX[i + 1], this.drawY[i + 1]);
        }
        g.drawLine(this.drawX[i], this.drawY[i], this.drawX[0], this.drawY[0]);
        g.translate(-1, -1);
        g.setColor((int)color, 0, 0);
        g.fillArc(this.drawX[0] - 3, this.drawY[0] - 3, 6, 6, 0, 360);
    }

    /**
     * Builds the scene on first use, swaps in a new model when the index changes, turns it 5
     * degrees and renders it into the middle frame.
     */
    private final void drawModel(final Graphics g, final int model) {
        if (this.modelWorld == null) {
            this.setupScene();
        }
        // shownModel starts at -10 and resetScene sets it back, so the first call after either
        // always builds a model.
        if (model != this.shownModel) {
            this.shownModel = model;
            if (this.modelNode != null) {
                this.modelWorld.removeChild(this.modelNode);
            }
            this.modelNode = GameSession.createCarGroup(this.shownModel, 2);
            this.modelWorld.addChild(this.modelNode);
            // The new model starts at rotation minus 5, so after the 5-degree step below it
            // matches the angle the previous model had reached.
            this.modelNode.postRotate(this.rotation - 5, 0.0f, 1.0f, 0.0f);
        }
        // rotation runs 0, 5, ... 355 and then returns to 0.
        this.modelNode.postRotate(5.0f, 0.0f, 1.0f, 0.0f);
        this.rotation += 5;
        if (this.rotation > 355) {
            this.rotation = 0;
        }
        Graphics3D g3d = Graphics3D.getInstance();
        // Binds with depth buffering on; the target must be released after rendering, as done
        // below.
        g3d.bindTarget(g, true, 0);
        // The viewport starts below the top frame, excludes both side margins and is 32 pixels
        // shorter than the middle frame, matching the camera's aspect ratio.
        g3d.setViewport(GameCanvas.marginX(), GameCanvas.frameHeights[0], GameCanvas.width - 2 * GameCanvas.marginX(), GameCanvas.frameHeights[1] - 32);
        g3d.render(this.modelWorld);
        g3d.releaseTarget();
    }

    /**
     * Does nothing when no meshes are held.
     */
    public final void unloadResources() {
        if (this.meshes != null) {
            for (int i = 0; i < 7; ++i) {
                this.meshes[i] = null;
            }
            this.meshes = null;
        }
    }

    /**
     * Clears the screen to black, draws text 14 as a block at the top of the clip band and text 6
     * at the softkey position.
     */
    public final void drawScreen(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        GameCanvas.setTextStyle(0);
        this.drawTextBlock(g, GameCanvas.texts[14].chars, TextRenderer.clipMinY + GameCanvas.offsetY, 0);
        GameCanvas.fonts[0].drawString(g, softkeyX(), softkeyY(), GameCanvas.texts[6].chars);
    }
}
