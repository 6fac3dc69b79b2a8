/*
 * Runs a tile-map game on a MIDP canvas as a state machine keyed by gpId: 1 loading, 2 menu, 0
 * play, 5 scores, 6 text, 7 name entry, 9 game end, 10 and 12 pictures, and 3, 4 and 8 waiting on
 * a TaskThread. keyPressedSE changes gpId and the menu fields, tick advances the current state,
 * and render paints what gpId selects, all through shared static fields. The constructor reads
 * language, config and font data, then runLoading fills images, sprites and the score table stage
 * by stage. Text comes from bitmap font sheets unless textProportion is false, and progress and
 * scores persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen logic: state machine, input, rendering and persistence.
 */
public final class PacmanCanvas {

    /**string application title*/
    public static String appName;
    /**flag to indicate resources loaded successfully*/
    public static boolean ready = false;
    /**number of intro screens*/
    public static byte introScreens;
    /**where to stop the stage load and wait for a key*/
    public static byte lastStage;
    /**delay between intro screens*/
    public static short frameDelay;
    /**timestamp*/
    private static long frameStartTime = 0;
    /**desired time of frame display*/
    private static short frameTime;
    /**delay time in the menu*/
    private static short idleDelay;
    /**
     * Menu item 2 resumes the paused game only while currentLevel is at most this value and a life
     * remains; otherwise it goes to the game-end state 9.
     */
    private int continueLimit = 10;
    /**
     * Characters for name entry; name holds indices into this array, and on confirm index 0 ('_')
     * is written out as a space. With 37 entries, indices run 0 to 36 and wrap at both ends.
     */
    public static final char[] alphabet = {'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
        'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Which of the five name slots the up and down keys change; wraps between 0 and name.length -
     * 1.
     */
    public static byte nameCursor = 0;
    /**set when a direction key was released during play*/
    boolean keyReleased = false;
    /**
     * Each value is both the item id tested in keyPressedSE and the getString index of its label.
     * Index 6 holds 14, the submenu entry, here and in pauseItems, which is why leaving the
     * submenu puts the cursor on 6.
     */
    public final byte mainMenuItems[] = {3, 1, 6, 10, 5, 4, 14, 36};
    /**menu items list*/
    public byte pauseItems[] = {2, 1, 6, 10, 5, 4, 14, 36};
    /**
     * Items of the submenu opened by item 14: 16 toggles music and 17 cycles the slideshow
     * interval.
     */
    public byte subMenuItems[] = {16, 17};
    /**
     * The item array the menu currently shows and menuCursor indexes; it is swapped between the
     * three arrays above as menus open and close.
     */
    public byte menuArr[];
    /**current menu status*/
    public byte menuState = 0;
    /**viewport dimensions*/
    public static int viewWidth, viewHeight,
            /**viewport coordinates*/
            viewX, viewY,
            /**viewport coordinates*/
            viewRight, viewBottom,
            /**viewport coordinates*/
            viewWidth2, viewHeight2,
            /**viewport coordinates*/
            viewCoord;
    /**screen dimensions*/
    public static int dispWidth, dispHeight;
    /**name  */
    public static byte[] name = {1, 0, 0, 0, 0};
    /**menu list index*/
    public byte menuCursor = 0;
    /**configuration flag selecting the sprite clip offsets*/
    public static boolean altSpriteClip;
    /**shows the loading sweep*/
    public static boolean showSweep;
    /**softkey label order*/
    public static boolean softKeyLabelsSwapped = false;
    /**loading stage*/
    public volatile byte mainState = 0;
    /**set once a frame has been painted*/
    static boolean framePainted = false;
    /**game state*/
    public static byte gpId = 0;
    /** set when a level is finished: the next level loads behind its picture */
    private boolean showLevelPicture;
    /**level*/
    public static byte currentLevel;
    /**last level*/
    public static byte lastLevel;
    /**
     * System font set at the start of every render and used by drawString and drawChar when
     * textProportion is false; its height seeds nTextHeight, which wrapTextLines later recomputes
     * from the glyph metrics.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /** line height in pixels for text display */
    private static int nTextHeight = font.getHeight() + 2;
    /** first character of the visible text page */
    private static int TxtSc;
    /** character after the visible text page */
    private static int maxTxtScroll;
    /** last key state */
    public static int lastKey;
    /**protagonist*/
    public static Pursuer player;
    /** set when the last level is finished: the win message shows */
    private static boolean gameWon = false;
    /**set when the exit is reached: the level complete countdown runs*/
    public static boolean levelComplete;
    /**instance*/
    GameCanvas inst;
    /** where max scores stored*/
    public static short highScore[];
    /** name entry score name*/
    public static String highName[];
    /** scores stored here  */
    private static RecordStore recData;
    /** how many names and scores   */
    private static byte entries;
    /** name of file containing scores  */
    private static String scoreFile;
    /**remaining time*/
    public static short countdown;
    /**highest level reached*/
    public static short highestLevel;
    /** rand no generator  */
    private static Random random;
    /** sprites list        */
    public static Actor[] sprites;
    /**
     * Number of filled slots at the front of sprites; loadSprites sets it to 2 and spawnSprite
     * grows it up to the array length of 20.
     */
    public static short spriteCount = 0;
    /**marbles power*/
    public static boolean powerActive;
    /** slide show running */
    boolean slideshowOn = false;
    // 1 is first page
    int pageId = 1;
    /**
     * Time in milliseconds of the last slideshow page change, compared against time in tick.
     */
    long tl = 0;
    /*time to wait*/
    int time = 5 * 1000;
    /** set when the current page image is loaded */
    boolean pageLoaded = false;
    /**
     * Created after loadConfig with the sound names; playback in this class goes through
     * MusicPlayer's static play and stop calls with track 0 or 1.
     */
    MusicPlayer music;
    /** total number of sounds  */
    public static String sounds[] = {"Pearls4Stacy_-_Music_Theme", "Pearls4Stacy_-_Music_InGame"};
    /** sound loop setting  */
    public static final byte loop[] = {0, 0};
    /** sound level setting     */
    public static final byte volume[] = {20, 20};
    /**
     * One byte per entry of sounds, read from config; the constructor allocates it before
     * loadConfig, which sizes its read loop by trackConfig.length.
     */
    public static byte trackConfig[];
    /**
     * Read from the configuration resource.
     */
    public static short musicVolume;
    /**map tiles*/
    public static Image tilesImage;
    /**
     * Eight images loaded by loadSprites; index 6 is drawn as the blinking sign in drawStatusBar.
     */
    public static Image spriteImages[];
    /**menu background img */
    public static Image imgBackground;
    /**intro image*/
    public static Image imgIntro;
    /**logo image*/
    public static Image imgLogo;
    /**image displayed on game screen to show number of lives remaining*/
    public static Image imgLive;
    /**arrow on image */
    public static Image imgArrow;
    /**hint shown below the slides*/
    public static Image imgHint;
    /**power indicator*/
    public static Image imgPower;
    /**current page image*/
    public static Image image;
    /**
     * Two bitmap font sheets; the state argument of drawTextBlock and drawGlyph picks the sheet,
     * with 1 used for the highlighted menu item and the name cursor.
     */
    Image fontImages[];
    /**
     * Size of fontImages, read when runLoading allocates it.
     */
    public short fontImageCount = 2;
    /**
     * Text for the scrolling screen, state 6; set through setMenuText so the paging indices
     * restart.
     */
    String menuText;
    /**y position of text screens*/
    private static int Y_TEXT;
    /**number of lines per text page*/
    private static byte textPageLines;
    /**width of text zone*/
    private static short textWidth;
    /**width of text area*/
    private static short textAreaWidth;
    /**menu shown before the submenu was opened*/
    public byte parentMenu = 0;
    /**current text offset x*/
    private static short textOffsetX;
    /**current text offset y*/
    private static short textOffsetY;
    /**spacing*/
    private static short menuLineSpacing;
    /**number of lines per menu page*/
    private static byte menuPageSize;
    /**language strings*/
    private static String str[];
    /**values for bg colors*/
    public static int introColors[] = {0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
    /**
     * Resource packs handed to ResourceLoader.init in the constructor.
     */
    String[] packs = {"/i.pk2", "/d.pk2", "/s.pk2"};
    /**
     * Half the display width and height, computed once in the constructor and used to centre
     * messages.
     */
    public static int sW2;
    public static int sH2;
    /**
     * Current x of the loading sweep; drawSweep moves it 20 pixels per call and restarts at 0 once
     * it passes the display width.
     */
    public static short xSweep = 0;
    /**
     * Frame counter for the blinking sign in drawStatusBar: it cycles 0 to 23 and the sign shows
     * for values 0 to 11.
     */
    public static short cursorFrame = 0;
    /**
     * Added to the clip y of animType 4 sprites in drawSprite.
     */
    private static short yOffset1;
    /**
     * Added to the clip y of animType 0 to 3 sprites in drawSprite.
     */
    private static short yOffset2;
    /**
     * Last TaskThread started by tick or keyPressedSE; each starter spins on its running flag
     * before going on.
     */
    public static TaskThread loadThread;
    /**
     * Set once tick has started the loading thread in state 1, so later ticks in that state return
     * at once.
     */
    public boolean cont = false;
    /**
     * Set once a worker thread has been started for states 3, 4 or 8; the menu clears it before
     * entering those states so tick starts one thread per entry.
     */
    public boolean startFlag = false;
    /**
     * Rectangle filled by drawSweep, set by setFillRect to the bottom 4 pixels of the display.
     */
    private static int sweepX;
    private static int sweepY;
    private static int sweepWidth;
    private static int sweepHeight;
    /**
     * Glyph table from fonts.dat, read by drawGlyph as triples of character code, glyph index and
     * accent code; fontMetrics holds offsets for accents and line height, and index 2 doubles as
     * the margin for labels and score columns.
     */
    public static short fontGlyphs[],
            /** height of single char incl. diacritics    */
            fontMetrics[];
    /**
     * standard glyph width
     */
    public static byte charWidth = 14;
    /** glyph height */
    public static byte glyphHeight = 14;
    /** space between caracter cells are horz*/
    public static byte glyphSpacing = 8;
    /** font matrix width */
    public static byte glyphStep = 15;
    /**
     * Cell width, height and column count of the font sheets, set by setGlyphGrid from charWidth,
     * glyphHeight and glyphStep; a bitmap character advances glyphCellW - 1 pixels.
     */
    public static int glyphCellW,
            glyphCellH, glyphColumns;
    /** Indicator of used bitmap font */
    public static boolean textProportion = true;

    static {
        byte[] defaults = {0, 0, 0};
        new Random(System.currentTimeMillis());
    }

    /**
     * Constructor
     *
     * @param midlet
     * @param canvas
     */
    public PacmanCanvas(Game midlet, GameCanvas canvas) {
        showSweep = false;
        highestLevel = 0;
        inst = canvas;
        // Screen size comes from GameCanvas statics, so those must be set before this object is
        // built.
        dispWidth = GameCanvas.screenWidth;
        dispHeight = GameCanvas.screenHeight;
        sW2 = dispWidth >> 1;
        sH2 = dispHeight >> 1;
        // Failures while opening the packs or reading lang.dat are ignored here; tick's exception
        // handler reloads the language table later.
        try {
            ResourceLoader.init(packs, (byte) packs.length);
            loadLangTable();
        } catch (Exception e) {
        }

        // The view covers the whole display because viewCoord is 0: a 240x320 screen gives
        // viewWidth2 120 and viewHeight2 160.
        viewCoord = 0;
        viewHeight = (dispHeight - viewCoord);
        viewWidth = (dispWidth);
        viewX = 0;
        viewY = viewCoord;
        viewRight = viewX + viewWidth;
        viewBottom = viewY + viewHeight;
        viewWidth2 = viewWidth >> 1;
        viewHeight2 = viewHeight >> 1;
        // Wrapped text uses 10 pixels less than the view width, while text pages use the full
        // width.
        textWidth = (short) (viewWidth - 10);
        textAreaWidth = (short) (viewWidth);
        ready = true;
        // Start in the loading state at stage 0; tick starts the loading thread on its first call.
        gpId = (byte) 1;
        mainState = (byte) 0;
        // The loading sweep runs in a 4-pixel strip along the bottom edge.
        setFillRect(0, dispHeight - 4, dispWidth, 4);
        // Must come before loadConfig, which reads one byte per slot of this array.
        trackConfig = new byte[sounds.length];
        random = new Random();
        try {
            // Order matters: loadFontData runs after loadConfig and overwrites menuLineSpacing
            // with the fonts.dat value.
            loadConfig();
            loadFontData();
        } catch (Exception e) {
        }
        music = new MusicPlayer(sounds);
        MusicPlayer.clearUnused();
        boolean check = false;
        try {
            // With null only currentLevel and highestLevel are taken from the saved game, score
            // and lives are skipped; without a record highestLevel is reset to 0.
            check = loadGame((Pursuer) null);
        } catch (Exception e) {
        }
        if (!check) {
            highestLevel = 0;
        }
    }

    /**
     * Start new game
     */
    private void newGame() {
        // Loads level 1 and resets the run: view on the player, no power, 3 lives, score 0; the
        // fresh state is saved at once so continuing resumes from here.
        currentLevel = 1;
        yieldThread(5);
        LevelMap.loadLevel(currentLevel, this);
        levelComplete = false;
        // scrollViewY centres vertically at once; scrollViewTo then moves viewX at most 12 pixels
        // toward centring the player.
        scrollViewY(player.posY);
        scrollViewTo(player.posX, player.posY, (byte) 12);
        powerActive = false;
        gameWon = false;
        player.lives = 3;
        player.score = 0;
        player.caught = false;
        try {
            // A failed save is ignored and play goes on with the state in memory.
            saveGame(player);
        } catch (Exception e) {
        }
    }

    /**
     * Load subsequent level
     */
    private void nextLevel() {
        // After a finished level the load runs behind the level picture: state 3 paints image
        // while this method loads the next map.
        if (showLevelPicture) {
            gpId = 3;
        }
        // Incremented before the range check, so finishing lastLevel gives lastLevel + 1 and
        // switches to the win screen in state 9 instead of loading.
        currentLevel++;
        levelComplete = false;
        powerActive = false;
        player.caught = false;
        if (currentLevel > lastLevel) {
            gameWon = true;
            gpId = 9;
            // Cleared so tick in state 9 waits until render has painted the win message.
            framePainted = false;
            return;
        }
        yieldThread(10);
        LevelMap.loadLevel(currentLevel, this);
        try {
            // Saves the new level number, so a later continue restarts at the start of this level.
            saveGame(player);
        } catch (Exception e) {
        }
        scrollViewY(player.posY);
        scrollViewTo(player.posX, player.posY, (byte) 12);
        // Clears any held movement; image is dropped so the next picture screen loads its own
        // page.
        player.command = 10;
        gameWon = false;
        countdown = -1;
        image = null;
    }

    /**
     * Return to the main menu
     *
     * @param restartMusic
     */
    private void menu(boolean restartMusic) {
        // Stops track 1 and starts track 0 when asked; gpId 2 with menuState 1 shows whatever
        // menuArr holds, which is pauseItems once a game was started from the menu.
        if (restartMusic) {
            MusicPlayer.stop(1);
            MusicPlayer.play(0);
        }
        gpId = 2;
        menuCursor = (byte) 0;
        menuState = 1;
    }

    /**
     * Reactions to a pressed key
     *
     * @param s
     */
    public final synchronized void keyPressedSE(int s) {
        // Any press ends the released state, so tick stops resetting the player's command.
        keyReleased = false;
        // Negative codes other than -1, -4 and -26 become MIDP game actions (UP 1, LEFT 2, RIGHT
        // 5, DOWN 6, FIRE 8); those three codes and positive number-key codes pass unchanged, so
        // most cases accept both a game action and a key code such as 50 for KEY_NUM2.
        if (s < 0 && s != -1 && s != -4 && s != -26) {
            s = ((Canvas) inst).getGameAction(s);
        }
        // Play: keys -1 and -4 open the menu with music restarted, a direction sets player.command
        // (up 2, left 1, right 0, down 3), and -26, fire, star and 5 are ignored.
        if (gpId == 0) {
            switch (s) {
                case -26:
                case 8:
                case 42:
                case 53:
                    return;
                case -4:
                case -1:
                    menu(true);
                    break;
                case 1:
                case 50:
                    player.command = 2;
                    return;
                case 2:
                case 52:
                    player.command = 1;
                    return;
                case 5:
                case 54:
                    player.command = 0;
                    return;
                case 6:
                case 56:
                    player.command = 3;
                    return;
                default:
                    break;
            }
            return;
        }
        // Menu: select keys run the item under the cursor, up and down move the cursor with
        // wraparound, and -1 either closes the submenu or breaks out of the switch to the quit
        // call.
        if (gpId == 2) {
            switch (s) {
                case -26:
                case -4:
                case 8:
                case 53:
                    // Item 1 enters state 4, where tick starts a TaskThread; the cleared startFlag
                    // lets that happen once.
                    if (menuArr[menuCursor] == 1) {
                        gpId = 4;
                        menuArr = pauseItems;
                        startFlag = false;
                        showSweep = false;
                        yieldThread(0);
                        return;
                    }
                    // Item 3 enters state 8 the same way; showLevelPicture is cleared so a later
                    // nextLevel does not switch to the picture state 3.
                    if (menuArr[menuCursor] == 3) {
                        image = null;
                        showSweep = false;
                        gpId = 8;
                        framePainted = false;
                        startFlag = false;
                        showLevelPicture = false;
                        menuArr = pauseItems;
                        yieldThread(0);
                        return;
                    }
                    // Item 2 resumes play when a life is left and currentLevel is at most
                    // continueLimit; otherwise the game-end state 9 takes over.
                    if (menuArr[menuCursor] == 2) {
                        if (player.lives > 0 && currentLevel <= continueLimit) {
                            gpId = 0;
                            MusicPlayer.stop(1);
                            MusicPlayer.play(1);
                            return;
                        }
                        gpId = 9;
                        return;
                    }
                    // Item 8 leaves the switch and reaches the quit call after it.
                    if (menuArr[menuCursor] == 8) {
                        break;
                    }
                    // Item 14 opens the submenu, remembering in parentMenu which menu it came
                    // from.
                    if (menuArr[menuCursor] == 14) {
                        parentMenu = menuState;
                        menuArr = subMenuItems;
                        menuCursor = (byte) 0;
                        menuState = 2;
                        return;
                    }
                    if (menuArr[menuCursor] == 20) {
                        if (parentMenu == 0) {
                            menuArr = mainMenuItems;
                            menuState = 0;
                        } else {
                            menuArr = pauseItems;
                            menuState = 1;
                        }
                        menuCursor = (byte) 0;
                        return;
                    }
                    // Item 16 toggles music; render shows the state by appending string 18 or 19
                    // to the label.
                    if (menuArr[menuCursor] == 16) {
                        MusicPlayer.enabled = !MusicPlayer.enabled;
                        if (!MusicPlayer.enabled) {
                            MusicPlayer.stop(0);
                            return;
                        }
                        MusicPlayer.play(0);
                        return;
                    }
                    if (menuArr[menuCursor] == 6) {
                        setMenuText(getString((short) 34));
                        gpId = (byte) 6;
                        return;
                    }
                    // Item 5 builds a text page from strings 0, 23 followed by appName, 33 and 32,
                    // joined by newlines.
                    if (menuArr[menuCursor] == 5) {
                        setMenuText(getString((short) 0) + "\n" + getString((short) 23) + appName + "\n" + getString((short) 33) + "\n" + getString((short) 32));
                        gpId = (byte) 6;
                        return;
                    }
                    // Item 10 opens the level gallery at page 1 in state 12.
                    if (menuArr[menuCursor] == 10) {
                        image = ResourceLoader.loadImage("p1.png");
                        pageId = 1;
                        gpId = (byte) 12;
                        return;
                    }
                    // Item 4 shows the score table in state 5.
                    if (menuArr[menuCursor] == 4) {
                        setMenuText(formatScores());
                        gpId = (byte) 5;
                        return;
                    }
                    // Item 17 steps the slideshow interval through 5, 10, 15 and 20 seconds; from
                    // 20 the step to 25 wraps back to 5.
                    if (menuArr[menuCursor] == 17) {
                        time += 5 * 1000;
                        if (time > 20 * 1000) {
                            time = 5 * 1000;
                            return;
                        }
                        return;
                    }
                    // Item 36 shows sq.png in state 10.
                    if (menuArr[menuCursor] == 36) {
                        if (image != null) {
                            image = null;
                        }
                        image = ResourceLoader.loadImage("sq.png");
                        gpId = (byte) 10;
                        return;
                    }
                    return;
                // Back from the submenu returns to the menu saved in parentMenu with the cursor on
                // index 6, the submenu entry in both arrays; in the other menus -1 breaks out to
                // the quit call.
                case -1:
                    if (menuState == 2) {
                        if (parentMenu == 0) {
                            menuArr = mainMenuItems;
                            menuState = 0;
                        } else {
                            menuArr = pauseItems;
                            menuState = 1;
                        }
                        menuCursor = (byte) 6;
                        return;
                    }
                    break;
                // Cursor moves wrap: up from 0 goes to the last item and down past the last
                // returns to 0.
                case 1:
                case 50:
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (menuArr.length - 1);
                        return;
                    }
                    return;
                case 6:
                case 56:
                    menuCursor++;
                    if (menuCursor > (menuArr.length - 1)) {
                        menuCursor = (byte) 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Reached only through a break: item 8, or key -1 outside the submenu.
            Game.instance.quit();
            return;
        }
        // Score and text screens: back keys return to the menu, or to the picture state 10 if the
        // menu cursor still sits on item 36; down keys page through the text.
        if (gpId == 6 || gpId == 5) {
            switch (s) {
                case -26:
                case -1:
                case 8:
                case 53:
                    if (menuArr[menuCursor] == 36) {
                        gpId = (byte) 10;
                    } else {
                        gpId = (byte) 2;
                    }
                    break;
                case 1:
                case 50:
                case 52:
                    return;
                case 6:
                case 54:
                case 56:
                    // maxTxtScroll is where render stopped drawing; while text remains past it,
                    // TxtSc jumps there for the next page, and once render reaches the end of the
                    // text the next press wraps back to 0.
                    if (TxtSc != maxTxtScroll && maxTxtScroll != menuText.length()) {
                        TxtSc = maxTxtScroll;
                        return;
                    }
                    TxtSc = 0;
                    return;
                default:
                    break;
            }
            return;
        }
        // Name entry: up and down change the letter in the cursor slot, left, right and fire move
        // the cursor, and -4 stores the score.
        if (gpId == 7) {
            switch (s) {
                case -26:
                case 8:
                case 53:
                    nameCursor++;
                    if (nameCursor > name.length - 1) {
                        nameCursor = (byte) 0;
                        return;
                    }
                    break;
                case -4: {
                    // Builds the stored name with '_' turned into a space: name {1,0,0,0,0} gives
                    // A followed by four spaces.
                    String entered = "";
                    for (byte i = 0; i < name.length; i++) {
                        entered = alphabet[name[i]] == '_' ? entered + " " : entered + alphabet[name[i]];
                    }
                    // Lower rows shift down to make room, so the lowest score drops out; the menu
                    // fields are reset to the main menu for when the table is closed.
                    insertScore(player.score, entered);
                    setMenuText(formatScores());
                    gpId = 5;
                    menuArr = mainMenuItems;
                    menuState = 0;
                    break;
                }
                case 1:
                case 50:
                    // Letters wrap across the 37 alphabet entries: up from 36 returns to 0 and
                    // down from 0 goes to 36.
                    name[nameCursor]++;
                    if (name[nameCursor] > alphabet.length - 1) {
                        name[nameCursor] = (byte) 0;
                        return;
                    }
                    break;
                case 2:
                case 52:
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = (byte) (name.length - 1);
                        return;
                    }
                    break;
                case 5:
                case 54:
                    nameCursor++;
                    if (nameCursor > name.length - 1) {
                        nameCursor = (byte) 0;
                        return;
                    }
                    break;
                case 6:
                case 56:
                    name[nameCursor]--;
                    if (name[nameCursor] < 0) {
                        name[nameCursor] = (byte) (alphabet.length - 1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // the loading screen waits here for the sound choice
        if (gpId == 1 && mainState == lastStage) {
            // Key -4 turns music on and -1 turns it off; both move mainState past lastStage, which
            // makes runLoading open the menu, and clear framePainted for the next paint.
            if (s == -4) {
                mainState = (byte) (lastStage + 1);
                MusicPlayer.enabled = true;
                framePainted = false;
                return;
            }
            if (s == -1) {
                mainState = (byte) (lastStage + 1);
                MusicPlayer.enabled = false;
                framePainted = false;
                return;
            }
        } else if (gpId == 12) {
            // Gallery and level picture: until a level has been finished only -1 is handled.
            // pageId -11 marks the picture shown after finishing a level; there -4 continues,
            // while browsing, the slideshow and -1 are blocked.
            if (highestLevel != 0) {
                switch (s) {
                    case -4:
                        // In the gallery -4 toggles the slideshow, restarting it from page 1 with
                        // a fresh timer.
                        if (pageId != -11) {
                            slideshowOn = !slideshowOn;
                            if (slideshowOn) {
                                tl = System.currentTimeMillis();
                                pageId = 1;
                            }
                            break;
                        }
                        // After the last level the win screen replaces loading another one, and
                        // progress is saved first.
                        if (currentLevel == lastLevel) {
                            gameWon = true;
                            gpId = 9;
                            framePainted = false;
                            try {
                                saveGame(player);
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                        // Otherwise state 3 shows the picture while a new TaskThread runs; this
                        // method waits for the thread to report running, then sets startFlag so
                        // tick does not start a second one.
                        gpId = 3;
                        loadThread = new TaskThread(this);
                        while (!loadThread.running) {
                            Thread.yield();
                        }
                        Thread.yield();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        Thread.yield();
                        startFlag = true;
                        break;
                    case 1:
                    case 50:
                        // Manual paging is off while the slideshow runs; pages wrap between 1 and
                        // highestLevel, and clearing pageLoaded makes tick load the new picture.
                        if (!slideshowOn && pageId != -11) {
                            pageLoaded = false;
                            pageId++;
                            if (pageId > highestLevel) {
                                pageId = 1;
                            }
                        }
                        break;
                    case 6:
                    case 56:
                        if (!slideshowOn && pageId != -11) {
                            pageLoaded = false;
                            pageId--;
                            if (pageId < 1) {
                                pageId = highestLevel;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            if (s == -1 && pageId != -11) {
                gpId = 2;
                image = null;
                return;
            }
        } else if (gpId == 28) {
            if (lastKey == -4) {
                gpId = 2;
                image = null;
                return;
            }
        } else if (gpId == 10) {
            // Picture state 10: -1 returns to the menu and -4 opens text string 38 in state 6,
            // whose back key returns here because the cursor is still on item 36.
            if (s == -1) {
                gpId = (byte) 2;
                image = null;
                return;
            }
            if (s == -4) {
                setMenuText(getString((short) 38));
                gpId = (byte) 6;
            }
        }
    }

    /**
     * Reactions to a released key
     *
     * @param s
     */
    public final void keyReleasedSE(int s) {
        // Only the four directions in play count as a release; tick then clears lastKey and sets
        // player.command to 10 until the next press.
        if (s < 0 && s != -1 && s != -4 && s != -26) {
            s = ((Canvas) inst).getGameAction(s);
        }
        if (gpId == 0) {
            switch (s) {
                case 1:
                case 50:
                    break;
                case 2:
                case 52:
                    break;
                case 5:
                case 54:
                    break;
                case 6:
                case 56:
                    break;
                default:
                    return;
            }
            keyReleased = true;
        }
    }

    /**
     * painting
     *
     * @param g
     */
    public final synchronized void render(Graphics g) {
        // Exceptions are printed and the rest of the frame is dropped, so a missing resource
        // leaves the frame partly drawn rather than propagating.
        try {
            Thread.yield();
            g.setFont(font);
            if (!ready) {
                return;
            }
            if (gpId == 0) {
                // Marks the frame start; tick later sleeps for the rest of frameTime measured from
                // here.
                frameStartTime = System.currentTimeMillis();
                g.setClip(0, 0, dispWidth, dispHeight);
                LevelMap.drawMap(g);

                // Hidden (non-dirty) actors and items are skipped; items in state 10 also advance
                // and draw the extra sprite spawnSprite gave them.
                Actor s1;
                for (short i = 0; i < LevelMap.actorCount; i++) {
                    if ((s1 = LevelMap.actors[i]).dirty) {
                        drawSprite(g, s1);
                    }
                }
                for (short i = 0; i < LevelMap.itemCount; i++) {
                    Actor s2;
                    if ((s2 = LevelMap.items[i]).dirty) {
                        drawSprite(g, s2);
                        if (s2.state == 10) {
                            Actor.advanceFrame(sprites[s2.spriteSlot]);
                            drawSprite(g, sprites[s2.spriteSlot]);
                        }
                    }
                }
                // While scared the player blinks two frames on and two off: cooldown drops on
                // every paint and the player shows when (cooldown >> 1) is even, so 5 and 4 show,
                // 3 and 2 hide, and the scare ends at 0. A hidden player is replaced by
                // sprites[0], which tick placed at the player's snapped position.
                if (player.dirty) {
                    if (player.scared) {
                        player.cooldown--;
                        if (((player.cooldown >> 1) % 2) == 0) {
                            drawSprite(g, player);
                        }
                        if (player.cooldown == 0) {
                            player.scared = false;
                        }
                    } else {
                        drawSprite(g, player);
                        if (player.caught) {
                            drawSprite(g, sprites[player.spriteSlot]);
                        }
                    }
                } else {
                    drawSprite(g, sprites[0]);
                }
                // String 26 overlays the map while the level-complete countdown runs.
                if (levelComplete) {
                    wrapTextLines(g, getString((short) 26), 0, 3, dispWidth - (dispWidth >> 2), sW2, sH2, 1);
                }
                drawStatusBar(g);
                framePainted = true;
                return;
            }
            // Loading: stages 1 to introScreens show logos on introColors; stage 0 paints nothing;
            // later stages show intro.png with the sweep and loading text, the sound prompt with
            // softkeys at lastStage, and a white screen at lastStage + 1.
            if (gpId == 1) {
                if (mainState > 0 && mainState <= introScreens) {
                    g.setColor(introColors[mainState - 1]);
                    g.fillRect(0, 0, dispWidth, dispHeight);
                    g.drawImage(imgLogo, (dispWidth >> 1) - (imgLogo.getWidth() >> 1), dispHeight / 2 - imgLogo.getHeight() / 2, 20);
                } else {
                    if (mainState <= introScreens) {
                        return;
                    }
                    paint(g, false);
                    if (imgIntro != null) {
                        g.drawImage(imgIntro, dispWidth >> 1, dispHeight >> 1, 3);
                    }
                    if (mainState > introScreens && mainState < lastStage) {
                        drawBackground(g);
                    } else if (lastStage + 1 == mainState) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, dispWidth, dispHeight);
                        drawBackground(g);
                    } else {
                        wrapTextLines(g, getString((short) 24), 0, 2, textWidth, sW2, dispHeight - 4 * menuLineSpacing, 1);
                        if (imgLogo != null) {
                            g.drawImage(imgLogo, dispWidth >> 1, dispHeight - imgLogo.getHeight(), 3);
                        }
                        drawSoftKeys(g, getString((short) 29), getString((short) 30));
                    }
                }
            } else if (gpId == 2) {
                paint(g, true);
                short y = (short) 0;
                // A list that fits in menuPageSize is shown whole from index 0; a longer one shows
                // menuPageSize / 2 items on each side of the cursor. Example: 8 items, page size
                // 5, cursor 0 give i from -2 to 2, drawn as items 6, 7, 0, 1, 2.
                byte up = (byte) (menuArr.length > 4 ? menuPageSize / 2 : 1);
                byte down = (byte) (menuArr.length > 4 ? menuPageSize / 2 : 1);
                if (menuArr.length <= menuPageSize) {
                    up = menuCursor;
                    down = (byte) (menuArr.length - menuCursor - 1);
                }
                for (byte i = (byte) (menuCursor - up); i <= (byte) (menuCursor + down); i++) {
                    byte miv = i;
                    if (i < 0) {
                        miv = (byte) (menuArr.length + i);
                    } else if (i > menuArr.length - 1) {
                        miv = (byte) (i - menuArr.length);
                    }
                    String s = getString((short) menuArr[miv]);
                    if (menuArr[miv] == 16) {
                        if (MusicPlayer.enabled) {
                            s = getString((short) menuArr[miv]) + getString((short) 18);
                        } else {
                            s = getString((short) menuArr[miv]) + getString((short) 19);
                        }
                    } else if (menuArr[miv] == 17) {
                        s = s + " " + (time / 1000) + " s";
                    }
                    // The selected item is drawn from font sheet 1; the colour calls only matter
                    // for the system-font path.
                    if (miv == menuCursor) {
                        g.setColor(0x660066);
                        drawTextBlock(g, s, textOffsetX + (dispWidth >> 1), textOffsetY + y, dispWidth, dispHeight, (byte) 1, 3);
                        g.setColor(0xff3333);
                    } else {
                        g.setColor(0xffffff);
                        drawTextBlock(g, s, textOffsetX + (dispWidth >> 1), textOffsetY + y, dispWidth, dispHeight, (byte) 0, 3);
                    }
                    y += menuLineSpacing;
                }
                // Second softkey label: string 8 in the main and pause menus, string 20 in the
                // submenu.
                String swap = null;
                if (menuState == 1 || menuState == 0) {
                    swap = getString((short) 8);
                }
                if (menuState == 2 || menuState == 4) {
                    swap = getString((short) 20);
                }
                drawSoftKeys(g, getString((short) 21), swap);
            } else if (gpId == 12) {
                if (highestLevel != 0) {
                    paint(g, false);
                    // Pictures load lazily: the level picture uses currentLevel when pageId is
                    // -11, the gallery uses pageId; tick also reloads image whenever pageLoaded is
                    // false.
                    if (image == null && pageId == -11) {
                        image = ResourceLoader.loadImage("p" + currentLevel + ".png");
                    } else if (image == null && pageId != -11) {
                        image = ResourceLoader.loadImage("p" + pageId + ".png");
                    }
                    g.drawImage(image, dispWidth >> 1, dispHeight >> 1, 3);
                    if (pageId != -11) {
                        if (!slideshowOn) {
                            drawSoftKeys(g, getString((short) 35), getString((short) 20));
                            g.drawImage(imgHint, dispWidth >> 1, dispHeight - imgArrow.getHeight() - 5, 3);
                        } else {
                            drawSoftKeys(g, getString((short) 31), getString((short) 20));
                        }
                    } else {
                        drawSoftKeys(g, getString((short) 22), "");
                    }
                } else {
                    // With no finished level the gallery shows only string 12 and a back label.
                    paint(g, false);
                    g.setColor(0);
                    wrapTextLines(g, getString((short) 12), 0, 3, dispWidth - (dispWidth >> 2), sW2, sH2 - menuLineSpacing, 1);
                    drawSoftKeys(g, "", getString((short) 20));
                }
            } else if (gpId == 4 || gpId == 3 || gpId == 8 || gpId == 9) {
                // State 3 paints the level picture, or loads it by pageId over the menu
                // background, under the sweep; 4 and 8 paint the menu background; 9 shows the win
                // text 28 or the game-over text 27. framePainted lets tick in state 9 wait for
                // this paint.
                if (gpId == 3) {
                    if (image != null) {
                        paint(g, false);
                        g.drawImage(image, dispWidth >> 1, dispHeight >> 1, 3);
                    } else {
                        image = ResourceLoader.loadImage("p" + pageId + ".png");
                        paint(g, true);
                    }
                    drawBackground(g);
                } else if (gpId == 4) {
                    paint(g, true);
                    drawBackground(g);
                } else if (gpId == 8) {
                    paint(g, true);
                    drawBackground(g);
                } else if (gameWon) {
                    g.setColor(0);
                    wrapTextLines(g, getString((short) 28), 0, 4, sW2 + (dispWidth >> 2), sW2, sH2 - menuLineSpacing, 17);
                } else {
                    g.setColor(0);
                    drawTextBlock(g, getString((short) 27), sW2, sH2 - 2 * menuLineSpacing, dispWidth, dispHeight, (byte) 1, 17);
                }
                framePainted = true;
            } else if (gpId == 6) {
                paint(g, true);
                g.setColor(0xffffff);
                // Draws one page starting at TxtSc and records where it stopped, which the down
                // keys use as the next page start.
                maxTxtScroll = wrapTextAt(g, menuText, TxtSc, sW2, Y_TEXT, (byte) 0, 17);
                if (maxTxtScroll != menuText.length() || TxtSc != 0) {
                    g.setClip((dispWidth >> 1) - 2, dispHeight - 8, 7, 5);
                    g.setClip(0, 0, dispWidth, dispHeight);
                }
                g.drawImage(imgArrow, dispWidth >> 1, dispHeight - imgArrow.getHeight() - 1, 3);
                drawSoftKeys(g, "", getString((short) 20));
            } else if (gpId == 5) {
                paint(g, true);
                g.setColor(0xffffff);
                drawTextBlock(g, getString((short) 4), sW2, Y_TEXT, dispWidth, dispHeight, (byte) 0, 17);
                // Scores are right-aligned and names left-aligned in two columns under the title,
                // one entry per line from the newline-separated lists.
                wrapTextAt(g, formatScores(), 0, dispWidth - 2 * fontMetrics[2], Y_TEXT + menuLineSpacing, (byte) 0, 24);
                wrapTextAt(g, formatNames(), 0, 2 * fontMetrics[2], Y_TEXT + menuLineSpacing, (byte) 0, 20);
                drawSoftKeys(g, "", getString((short) 20));
            } else if (gpId == 7) {
                paint(g, true);
                g.setColor(0xff3333);
                drawTextBlock(g, getString((short) 4), sW2, Y_TEXT, dispWidth, dispHeight, (byte) 1, 17);
                drawTextBlock(g, getString((short) 11), fontMetrics[2], Y_TEXT + menuLineSpacing, dispWidth, dispHeight, (byte) 1, 20);
                drawTextBlock(g, "" + player.score, dispWidth - 20 - fontMetrics[2], Y_TEXT + menuLineSpacing, dispWidth, dispHeight, (byte) 1, 24);
                drawTextBlock(g, getString((short) 9), fontMetrics[2], Y_TEXT + 2 * menuLineSpacing, dispWidth, dispHeight, (byte) 1, 20);
                // The five name slots start 12 pixels left of centre, one charWidth apart; the
                // cursor slot is drawn again from sheet 1 over the plain glyph.
                short x2 = (short) ((dispWidth >> 1) - 12);
                for (byte i = 0; i < name.length; i++) {
                    g.setColor(0x000000);
                    drawGlyph(g, alphabet[name[i]], x2, Y_TEXT + 2 * menuLineSpacing, (byte) 0);
                    if (i == nameCursor) {
                        drawGlyph(g, alphabet[name[i]], x2, Y_TEXT + 2 * menuLineSpacing, (byte) 1);
                    }
                    x2 += charWidth;
                }
                g.setColor(0xffffff);
                drawSoftKeys(g, getString((short) 7), "");
            } else if (gpId == 10) {
                paint(g, false);
                if (image == null) {
                    image = ResourceLoader.loadImage("sq.png");
                }
                g.drawImage(image, dispWidth >> 1, dispHeight >> 1, 3);
                drawSoftKeys(g, getString((short) 37), getString((short) 20));
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * drawing the softkey labels
     *
     * @param g
     * @param lName
     * @param rName
     */
    private void drawSoftKeys(Graphics g, String lName, String rName) {
        // Labels are drawn only when GameCanvas.getNullKey() returns -1. Unless
        // softKeyLabelsSwapped is set, lName goes to the right corner and rName to the left, both
        // fontMetrics[2] in from the edges on the last menu line.
        if (GameCanvas.getNullKey() == -1) {
            g.setClip(0, 0, dispWidth, dispHeight);
            g.setColor(0xFF3333);

            String sRightSoft;
            String sLeftSoft;

            if (softKeyLabelsSwapped) {
                sLeftSoft = lName;
                sRightSoft = rName;
            } else {
                sLeftSoft = rName;
                sRightSoft = lName;
            }
            font.stringWidth(sRightSoft);
            drawTextBlock(g, sRightSoft, dispWidth - fontMetrics[2],
                    (dispHeight - menuLineSpacing) + fontMetrics[2], dispWidth,
                    dispHeight, (byte) 0, 24);
            drawTextBlock(g, sLeftSoft, fontMetrics[2],
                    (dispHeight - menuLineSpacing) + fontMetrics[2], dispWidth,
                    dispHeight, (byte) 0, 20);
        }
    }

    /**
     * Draws the moving gradient of the loading bar.
     *
     * @param g
     */
    private static synchronized void drawSweep(Graphics g) {
        // Clears the strip, then paints a white-to-black gradient left of xSweep and
        // black-to-white right of it, so a dark band moves 20 pixels per call; both gradients run
        // from sweepY to the bottom of the display.
        g.setColor(0xffffff);
        g.fillRect(sweepX, sweepY, sweepWidth, sweepHeight);
        g.setColor(0);
        if (xSweep > dispWidth) {
            xSweep = 0; // start sweeping again.
        }
        profile(g, 0, sweepY, xSweep, dispHeight, 255, 255, 255, 0, 0, 0, 1, 0);
        profile(g, xSweep, sweepY, dispWidth, dispHeight, 0, 0, 0, 255, 255, 255, 1, 0);
        xSweep += 20;
    }

    /**
     * Fills a rectangle with a colour gradient.
     *
     * @param x
     * @param y
     * @param xLen right edge
     * @param yLen bottom edge
     * @param start_R
     * @param start_G
     * @param start_B
     * @param end_R
     * @param end_G
     * @param end_B
     * @param mode 1 for a horizontal gradient, otherwise vertical
     * @param threshold band width, or 0 to derive it from the colour step
     */
    private static void profile(Graphics g, int x, int y, int xLen, int yLen,
            int start_R, int start_G, int start_B, int end_R, int end_G,
            int end_B, int mode, int threshold) {
        // Equal colours need no bands: one fill covers the rectangle, whose right and bottom edges
        // are xLen and yLen.
        if (start_R == end_R && start_G == end_G && start_B == end_B) {
            g.setColor(start_R, start_G, start_B);
            g.fillRect(x, y, xLen - x, yLen - y);
            return;
        }
        int mEnd;
        int mStart;
        if (mode == 1) {
            mEnd = xLen;
            mStart = x;
        } else {
            mEnd = yLen;
            mStart = y;
        }
        int mDiscrete;
        if ((mDiscrete = mEnd - mStart) > 0) {
            // Per-pixel colour steps in fixed point with 3 fractional bits. Example: red 255 to 0
            // across 100 pixels gives (-255 << 3) / 100 = -20, i.e. -2.5 per pixel.
            int discrete_r = ((end_R - start_R) << 3) / mDiscrete;
            int discrete_g = ((end_G - start_G) << 3) / mDiscrete;
            int discrete_b = ((end_B - start_B) << 3) / mDiscrete;
            int count = 0;
            int dx;
            // Bands are threshold pixels wide, or a third of the largest step: the -20 step above
            // gives 6-pixel bands. Very small steps give 0, raised to 1 so the loop advances.
            if ((dx = threshold > 0 ? threshold
                    : Math.max(Math.max(Math.abs(discrete_r), Math.abs(discrete_g)), Math.abs(discrete_b)) / 3) <= 0) {
                dx = 1;
            }
            for (; count < mDiscrete; count += dx) {
                // Colour at the start of each band: at count 6 red is 255 + (-120 >> 3) = 240.
                g.setColor(start_R + (count * discrete_r >> 3),
                        start_G + (count * discrete_g >> 3),
                        start_B + (count * discrete_b >> 3));
                if (mode == 1) {
                    g.fillRect(x + count, y, dx, yLen - y);
                } else {
                    g.fillRect(x, y + count, xLen - x, dx);
                }
            }
        }
    }

    /**
     * background drawing
     *
     * @param g
     */
    private void drawBackground(Graphics g) {
        // The sweep is skipped while mainState is lastStage + 1, the value it keeps once loading
        // has finished; loading text string 25 is drawn only when the first font sheet exists.
        if (showSweep && lastStage + 1 != mainState) {
            drawSweep(g);
        }
        g.setColor(0x000000);
        if (getString((short) 25) != null && fontImages[0] != null) {
            wrapTextLines(g, getString((short) 25), 0, 2, textWidth, sW2, dispHeight - 4 * menuLineSpacing, 1);
        }
    }

    /**
     * lives, score, level and indicators of the game screen
     *
     * @param g
     */
    private void drawStatusBar(Graphics g) {
        // lives
        g.drawImage(imgLive, 10, imgLive.getHeight() + 3, Graphics.BOTTOM | Graphics.LEFT);
        // Shows lives minus one while at least one remains, so 3 lives shows 2; 0 or fewer is
        // shown as is.
        drawNumber(g, (short) (player.lives < 1 ? player.lives : player.lives - 1),
                (short) (11 + imgLive.getWidth()), (short) (4));
        // score
        drawNumber(g, player.score, (short) ((dispWidth >> 1) - 10),
                (short) (4));
        // A negative value makes drawNumber draw frame 10, placed just before the level number.
        drawNumber(g, (short) -1,
                (short) (dispWidth - (sprites[1].frameWidth << 1) - 14),
                (short) (4));
        // level
        drawNumber(g, (short) (currentLevel),
                (short) (dispWidth - (sprites[1].frameWidth << 1) - 3),
                (short) (4));
        // The power icon blinks with the shared countdown: shown while (countdown >> 2) is even,
        // i.e. four ticks on and four off.
        if (powerActive && ((countdown >> 2) % 2) == 0) {
            g.drawImage(imgPower, dispWidth - imgPower.getWidth() - 5,
                    dispHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        }
        // blinking exit sign once all dots are eaten
        if (LevelMap.actorCounter == 0) {
            // Visible for cursorFrame 0 to 11 of each 24-frame cycle, once LevelMap.actorCounter
            // reaches 0.
            if (cursorFrame < 12) {
                g.setClip(0, 0, dispWidth, dispHeight);
                g.drawImage(
                        spriteImages[6], (short) (dispWidth - (sprites[1].frameWidth << 1) - 14),
                        fontMetrics[2] + menuLineSpacing,
                        Graphics.TOP | Graphics.LEFT);
            }
            cursorFrame++;
            if (cursorFrame == 24) {
                cursorFrame = 0;
            }
        }
    }

    /**
     * util method for painting screen and possibly menu
     *
     * @param g
     */
    private static void paint(Graphics g, boolean arg) {
        // Clears to white and, when arg is true, centres the menu background image.
        g.setColor(0xffffff);
        g.fillRect(0, 0, dispWidth, dispHeight);
        if (arg) {
            g.drawImage(imgBackground, dispWidth >> 1, dispHeight >> 1, 3);
        }
    }

    /**
     * writing wrapped text
     *
     * @param g
     * @param textIn
     * @param startAt
     * @param pageSize maximum number of lines
     * @param broadness
     * @param posX
     * @param posY
     * @param align
     * @return index of the first character not drawn
     */
    private int wrapTextLines(Graphics g, String textIn, int startAt,
            int pageSize, int broadness, int posX, int posY, int align) {
        // Scans characters, counting glyphCellW - 1 pixels each, and emits a line when the width
        // reaches broadness, at a newline, or when a control character changes the anchor:
        // character 1 left, 2 centre, 3 right, newline back to align. At most pageSize lines are
        // drawn, each nTextHeight lower.
        int lineStart = startAt;
        int i = startAt;
        int lines = 0;
        int width = 0;
        int align1 = align;
        int align2 = align;
        int spaceIndex = startAt;
        int lineEnd = startAt;
        char c;

        while (i < textIn.length() && lines < pageSize) {
            // Line height follows the bitmap metrics: glyphHeight plus twice fontMetrics[2].
            nTextHeight = glyphHeight + 2 * fontMetrics[2];
            c = textIn.charAt(i);
            int lineBefore = width += glyphCellW - 1;
            align1 = align2;
            if (c == ' ') {
                spaceIndex = i;
            }
            align2 = (c == '\n') ? align : (c == '\003' ? 8 : (c == '\002' ? 1
                    : (c == '\001' ? 4 : align2)));
            // Over width: break at the last space seen if it lies on this line (lineEnd <=
            // spaceIndex), else mid-word at i. Example with 14-pixel cells (13 per character) and
            // broadness 230: the width reaches 234 on the 18th character of the line.
            if (width >= broadness) {
                if (lineEnd <= spaceIndex) {
                    i = spaceIndex;
                }
                if (textIn.charAt(lineStart) == ' ') {
                    lineStart++;
                }
                if (lineStart < i) {
                    drawTextBlock(g, textIn.substring(lineStart, i),
                            posX, posY, dispWidth, dispHeight, (byte) 0, align1);
                    // i skips past the break when the character that triggered it is a space;
                    // lineEnd moves past the break so a space before it is not chosen again.
                    if ((width < broadness || (width >= broadness && c == ' ')) && lineBefore == width) {
                        i++;
                    }
                    lineStart = i;
                    lineEnd = i + 1;
                    posY += nTextHeight;
                    lines++;
                    width = 0;
                    continue;
                }
                // Reached when the break point is not after lineStart, e.g. the only space is the
                // line's first character: that one character is drawn, and lineEnd = lineStart + 1
                // keeps the old space from being chosen again, so the scan moves on.
                drawTextBlock(g, textIn.substring(i, lineStart),
                        posX, posY, dispWidth, dispHeight, (byte) 0, align1);
                lineEnd = lineStart + 1;
                i = lineStart;
                posY += nTextHeight;
                lines++;
                width = 0;
                continue;
            }
            // Same anchor and no newline: keep scanning.
            if (c != '\n' && align1 == align2) {
                i++;
                continue;
            }
            // Newline or anchor change: flush the text up to i with the anchor it was written
            // under, align1.
            if (textIn.charAt(lineStart) == ' ') {
                lineStart++;
            }
            drawTextBlock(g, textIn.substring(lineStart, i),
                    posX, posY, dispWidth, dispHeight, (byte) 0, align1);
            if ((width < broadness || (width >= broadness && c == ' ')) && lineBefore == width) {
                i++;
            }
            lineStart = i;
            lineEnd = i + 1;
            posY += nTextHeight;
            lines++;
            width = 0;
        }
        // Text that ended before the page filled is drawn trimmed. The return value equals
        // textIn.length() when everything fit, which callers compare against to know whether more
        // pages remain.
        if (i == textIn.length() && lineStart < i) {
            drawTextBlock(g, textIn.substring(lineStart, i).trim(),
                    posX, posY, dispWidth, dispHeight, (byte) 0, align1);
            lineStart = i;
        }
        return lineStart;
    }

    /**
     * wraps text with the configured page size and width
     *
     * @param g
     * @param str
     * @param startAt
     * @param X
     * @param Y
     * @param align
     * @param txtstate anchor
     */
    private int wrapTextAt(Graphics g, String str, int startAt, int X,
            int Y, byte align, int txtstate) {
        // Pages are textPageLines lines of textAreaWidth pixels; txtstate is passed on as the
        // anchor.
        return wrapTextLines(g, str, startAt, textPageLines,
                textAreaWidth, X, Y, txtstate);
    }

    /**
     * Sets the text of the text screens
     *
     * @param text
     */
    private void setMenuText(String text) {
        // Restarts paging at the top; render fills maxTxtScroll on the next paint.
        this.menuText = text;
        maxTxtScroll = 0;
        TxtSc = 0;
    }

    /**
     * draws a sprite on the screen
     *
     * @param s
     */
    private static void drawSprite(Graphics g, Actor s) {
        // World coordinates become screen coordinates by subtracting the view origin and adding
        // frame fields 4 and 5 from Actor.getFrameValue; fields 2 and 3 size the clip and fields 0
        // and 1 shift the sprite image so only the current frame shows inside it.
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        int screenX = s.posX + 1 - viewX + Actor.getFrameValue(s.animType, s.frameValue, 4);
        int screenY = s.posY - 1 - viewY + viewCoord + Actor.getFrameValue(s.animType, s.frameValue, 5);
        int clipX = screenX;
        int clipY = screenY;

        short clipWidth = Actor.getFrameValue(s.animType, s.frameValue, 2);
        int clipHeight = Actor.getFrameValue(s.animType, s.frameValue, 3);
        // Per-type nudges: types 4, 7 and 8 shift both position and clip, types 0 to 3 only the
        // clip, by yOffset2.
        if (s.animType == 4) {
            screenY -= 3;
            clipY += yOffset1;
            screenX += 2;
            clipX += 2;
        } else if (s.animType >= 0 && s.animType <= 3) {
            clipY += yOffset2;
        } else if (s.animType == 7) {
            screenY -= 2;
            clipY -= 3;
            screenX += 2;
            clipX += 2;
        } else if (s.animType == 8) {
            clipX -= 2;
            screenX -= 2;
            clipY++;
            screenY++;
        }

        // Frames crossing the right edge are cut at the display width; below the bottom the height
        // shrinks by the overshoot.
        if (clipX + clipWidth > dispWidth) {
            clipWidth = (short) (dispWidth - clipX);
        }
        if (clipY > dispHeight) {
            clipHeight -= (short) (clipY - dispHeight);
            screenY = dispHeight;
        }
        g.setClip(screenX, screenY - clipHeight, clipWidth, clipHeight);
        g.drawImage(s.sprite, clipX - Actor.getFrameValue(s.animType, s.frameValue, 0), clipY + (s.sprite.getHeight()
                - Actor.getFrameValue(s.animType, s.frameValue, 1)), Graphics.BOTTOM
                | Graphics.LEFT);

        // Restores the clip size with the origin reset to 0,0.
        g.setClip(0, 0, oldClipWidth, oldClipHeight);
    }

    /**
     * draw number
     *
     * @param g
     * @param n
     * @param X
     * @param Y
     */
    private static void drawNumber(Graphics g, short n, short X,
            short Y) {
        // Draws up to four digits with sprites[1], whose animations 0 to 9 are digit frames;
        // animation 10 stands for any negative value. Each digit is clipped to its frame and X
        // advances by its width. Example 1234: 1 is drawn and n becomes 234; 2 is drawn, n becomes
        // 34 and animation 3 is set; 3 is drawn and animation 4 set; the final block draws 4.
        Actor s = sprites[1];
        Y -= 1;
        short w;
        int h;
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        if (n < 0) {
            Actor.setAnimation(s, (byte) 10, true, (byte) -1);
        } else if (n < 10) {
            Actor.setAnimation(s, (byte) n, true, (byte) -1);
        } else {
            if (n < 100) {
                Actor.setAnimation(s, (byte) (n / 10), true, (byte) -1);
            } else {
                if (n >= 1000) {
                    Actor.setAnimation(s, (byte) (n / 1000), true, (byte) -1);
                    w = Actor.getFrameValue(s.animType, s.frameValue, 2);
                    h = Actor.getFrameValue(s.animType, s.frameValue, 3) + 1;
                    g.setClip(X, Y + 1, w, h);
                    g.drawImage(
                            s.sprite, X - Actor.getFrameValue(s.animType, s.frameValue, 0), Y + h,
                            Graphics.BOTTOM | Graphics.LEFT);
                    n -= (n / 1000) * 1000;
                    X += w;
                }
                Actor.setAnimation(s, (byte) (n / 100), true, (byte) -1);
                w = Actor.getFrameValue(s.animType, s.frameValue, 2);
                h = Actor.getFrameValue(s.animType, s.frameValue, 3) + 1;
                g.setClip(X, Y + 1, w, h);
                g.drawImage(
                        s.sprite, X - Actor.getFrameValue(s.animType, s.frameValue, 0), Y + h,
                        Graphics.BOTTOM | Graphics.LEFT);
                n -= (n / 100) * 100;
                Actor.setAnimation(s, (byte) (n / 10), true, (byte) -1);
                X += w;
            }
            w = Actor.getFrameValue(s.animType, s.frameValue, 2);
            h = Actor.getFrameValue(s.animType, s.frameValue, 3) + 1;
            g.setClip(X, Y + 1, w, h);
            g.drawImage(
                    s.sprite, X - Actor.getFrameValue(s.animType, s.frameValue, 0), Y + h,
                    Graphics.BOTTOM | Graphics.LEFT);
            Actor.setAnimation(s, (byte) (n % 10), true, (byte) -1);
            X += w;
        }
        w = Actor.getFrameValue(s.animType, s.frameValue, 2);
        h = Actor.getFrameValue(s.animType, s.frameValue, 3) + 1;
        g.setClip(X, Y + 1, w, h);
        g.drawImage(
                s.sprite, X - Actor.getFrameValue(s.animType, s.frameValue, 0), Y + h,
                Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, oldClipWidth, oldClipHeight);
    }

    /**
     * See if objects have collided
     *
     * @param s1
     * @param s2
     */
    private static boolean overlaps(Actor s1, Actor s2) {
        // Zero-tolerance form of overlapsWithin.
        return overlapsWithin(s1, s2, (short) 0);
    }

    /**
     * collision check with a horizontal tolerance
     *
     * @param s1
     * @param s2
     * @param range
     */
    private static boolean overlapsWithin(Actor s1, Actor s2, short range) {
        // Boxes extend right and up from (posX, posY): x from posX to posX + frameWidth, y from
        // posY - frameHeight to posY. Strict comparisons mean edges that only touch do not
        // collide; range widens s2 horizontally on both sides.
        if (s2.posX + s2.frameWidth + range > s1.posX
                && s2.posY > s1.posY - s1.frameHeight
                && s2.posX - range < s1.posX + s1.frameWidth
                && s2.posY - s2.frameHeight < s1.posY) {
            return true;
        }
        return false;
    }

    /**
     * Centers the view vertically on the given coordinate
     *
     * @param posY
     */
    private static void scrollViewY(int posY) {
        // Centres viewY on posY at once and clamps it to the map: posY 50 with viewHeight2 160
        // gives -110, raised to 0. viewX is only clamped at 0 here.
        if (viewX < 0) {
            viewX = 0;
        }
        viewRight = viewX + viewWidth;
        viewY = posY - viewHeight2;
        if (viewY < 0) {
            viewY = 0;
        }
        viewBottom = viewY + viewHeight;
        if (viewBottom > LevelMap.mapHeight) {
            viewBottom = LevelMap.mapHeight;
            viewY = viewBottom - viewHeight;
        }
    }

    /**
     * Moves the view towards the given position
     *
     * @param posX
     * @param posY
     * @param speed
     */
    private static void scrollViewTo(int posX, int posY, byte speed) {
        // Moves the view at most speed pixels per call toward centring the point and snaps once
        // within speed. Example: viewX 0, posX 200, viewWidth2 120: the target is 80, so viewX
        // becomes 12, then 24, and so on.
        viewX =
                (viewX > posX - viewWidth2 + (int) speed) ? viewX
                - speed : ((viewX < posX - viewWidth2 - (int) speed) ? viewX + speed : /* no move */ posX - viewWidth2);
        viewY =
                (viewY > posY - viewHeight2 + (int) speed) ? viewY
                - speed : ((viewY < posY - viewHeight2 - (int) speed) ? viewY + speed : /* no move */ posY - viewHeight2);
        // Clamps both axes to the map; the right and bottom checks run after the left and top
        // ones.
        if (viewX < 0) {
            viewX = 0;
        }
        viewRight = viewX + viewWidth;
        if (viewRight > LevelMap.mapWidth) {
            viewRight = LevelMap.mapWidth;
            viewX = viewRight - viewWidth;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        viewBottom = viewY + viewHeight;
        if (viewBottom > LevelMap.mapHeight) {
            viewBottom = LevelMap.mapHeight;
            viewY = viewBottom - viewHeight;
        }
    }

    /**
     * Restarts the menu music outside the loading and name entry screens
     */
    public static void updateSound() {
        // Restarts track 0 unless loading or name entry is active.
        if (gpId != 1 && gpId != 7) {
            MusicPlayer.play(0);
        }
    }

    /**
     * Handling of pause operation
     */
    public final void onPause() {
        // Outside loading, stops track 0 and drops play or name entry back to the menu without
        // restarting music.
        if (gpId != 1) {
            MusicPlayer.stop(0);
            if (gpId == 7 || gpId == 0) {
                menu(false);
            }
        }
    }

    /**
     * sleeps for the given time
     */
    private static void sleepMillis(int nTiming) {
        // Interruptions are swallowed, so the sleep may end early.
        try {
            Thread.sleep(nTiming);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Core code
     */
    public final synchronized void tick() {
        // One step of the current state, holding the same object lock as keyPressedSE and render.
        // In play it runs timers, the player, pickups and collisions, then sleeps off the rest of
        // the frame; other states start worker threads, turn slides or leave the game-end screen.
        // An exception reloads the language table and restarts loading from stage 0.
        try {
            // Applies a pending direction-key release before anything else.
            if (keyReleased && gpId == 0) {
                lastKey = 0;
                player.command = 10;
            }
            if (!ready) {
                return;
            }
            if (gpId == 0) {
                // Level-complete countdown: when the 20 ticks set by the type 6 pickup run out, it
                // is taken to -1 so this does not fire again, the level picture is prepared with
                // pageId -11, highestLevel is raised to currentLevel, and state 12 shows it.
                if (levelComplete) {
                    countdown--;
                    if (countdown == 0) {
                        countdown--;
                        setMenuText(getString((short) 10));
                        image = ResourceLoader.loadImage("p" + currentLevel + ".png");
                        pageLoaded = true;
                        pageId = -11;
                        slideshowOn = false;
                        if (highestLevel < currentLevel) {
                            highestLevel = (short) currentLevel;
                        }
                        showLevelPicture = true;
                        gpId = 12;
                        return;
                    }
                }
                // Power lasts 100 ticks of the shared countdown. While the player is in states 6
                // to 9, set by a hit below, reaching a multiple of 8 adds 8 back, holding the
                // counter between 97 and 104 (or the matching window lower down).
                if (powerActive) {
                    countdown--;
                    if (player.state >= 6 && player.state <= 9) {
                        if ((countdown % 8) == 0) {
                            countdown += 8;
                        }
                    } else if (countdown <= 0) {
                        powerActive = false;
                    }
                }
                player.update();
                // The view follows the player by up to 12 pixels per tick.
                scrollViewTo(player.posX, player.posY, (byte) 12);

                Actor s1;
                for (short i = 0; i < LevelMap.actorCount; i++) {
                    // animType 4 actors animate, switching to animation 1 when advanceFrame
                    // returns true and the top byte of a random int is 1, a 1 in 256 chance;
                    // touching one hides it, adds its points and lowers actorCounter, and the last
                    // one reveals the actor at lastToggledIndex.
                    if ((s1 = LevelMap.actors[i]).animType == 4) {
                        if (s1.dirty) {
                            if (Actor.advanceFrame(s1) && (random.nextInt() >> 24) == 1) {
                                Actor.setAnimation(s1, (byte) 1, true, (byte) 1);
                            }
                            if (overlaps(player, s1)) {
                                s1.dirty = false;
                                LevelMap.actorCounter--;
                                player.score += s1.pointValue;
                                if (LevelMap.actorCounter == 0) {
                                    LevelMap.actors[LevelMap.lastToggledIndex].dirty = true;
                                }
                            }
                        }
                    } else if (s1.animType == 7) {
                        if (s1.dirty) {
                            Actor.advanceFrame(s1);
                            if (overlaps(player, s1)) {
                                player.lives++;
                                s1.dirty = false;
                            }
                        }
                    } else if (s1.animType == 5) {
                        if (s1.dirty && overlaps(player, s1)) {
                            powerActive = true;
                            s1.dirty = false;
                            countdown = (short) 100;
                            player.score += s1.pointValue;
                        }
                    } else if (s1.animType == 6 && s1.dirty && overlaps(player, s1)) {
                        s1.active = false;
                        s1.dirty = false;
                        levelComplete = true;
                        countdown = (short) 20;
                        powerActive = false;
                        player.score += s1.pointValue;
                    }
                }
                // Items move only while the level runs. A hit needs a visible, unscared, uncaught
                // player outside state 5 and an item not in state 10.
                if (!levelComplete) {
                    Actor s;
                    for (short i = 0; i < LevelMap.itemCount; i++) {
                        if ((s = LevelMap.items[i]).dirty) {
                            s.update();
                            if (!player.scared && !player.caught
                                    && player.dirty
                                    && player.state != 5
                                    && s.state != 10
                                    && overlaps(player, s)) {
                                // On a hit the item rewinds and hides, the player hides and snaps
                                // to the 20-pixel grid (posX 47 becomes 40), sprites[0] stands in
                                // at that spot, and a random direction sets a target one cell
                                // away: state 6 left, 7 up, 8 right, 9 down.
                                s.rewind();
                                s.dirty = false;
                                player.dirty = false;
                                player.atTarget = false;
                                player.posX -= (player.posX % 20);
                                player.posY -= (player.posY % 20);
                                player.targetIndex = i;
                                sprites[0].posX = player.posX;
                                sprites[0].posY = player.posY;
                                switch (ActorAi.pickRandomDirection(player)) {
                                    case 1:
                                        player.targetCoord = player.posX - 20;
                                        player.state = 6;
                                        break;
                                    case 2:
                                        player.targetCoord = player.posY - 20;
                                        player.state = 7;
                                        break;
                                    case 3:
                                        player.targetCoord = player.posX + 20;
                                        player.state = 8;
                                        break;
                                    case 4:
                                        player.targetCoord = player.posY + 20;
                                        player.state = 9;
                                        break;
                                    default:
                                        break;
                                }
                                // With power on, the item also gets a spawned sprite and its
                                // points are added; spriteSlot is -1 when all 20 slots are in use.
                                if (powerActive) {
                                    s.spriteSlot = spawnSprite(s.posX, s.posY);
                                    player.score += s.pointValue;
                                }
                            }
                        }
                    }
                }
                // Frame pacing: with frameTime 80 and 30 ms spent since render began, tick sleeps
                // 50 ms; if the frame ran over it only yields.
                long changeTime = System.currentTimeMillis() - frameStartTime;
                // check if we need to sleep
                if ((changeTime = frameTime - changeTime) > 0) {
                    sleepMillis((int) changeTime);
                    return;
                }
                Thread.yield();
                return;
            }
            // Loading: the first tick starts the TaskThread and waits until it runs; cont keeps
            // later ticks from starting another.
            if (gpId == 1) {
                if (cont) {
                    return;
                }
                loadThread = new TaskThread(this);
                while (!loadThread.running) {
                    Thread.yield();
                }
                showSweep = true;
                cont = true;
                Thread.yield();
            } else if (gpId == 2) {
                // The menu only idles idleDelay ms per tick.
                sleepMillis(idleDelay);
            } else if (gpId == 4 || gpId == 3 || gpId == 8) {
                if (startFlag) {
                    return;
                }
                loadThread = new TaskThread(this);
                while (!loadThread.running) {
                    Thread.yield();
                }
                showSweep = true;
                startFlag = true;
                Thread.yield();
                Thread.sleep(1000);
                Thread.yield();
            } else if (gpId == 9) {
                // Game end waits for render to paint the message, holds it 3 seconds after a win
                // or 1 second otherwise, then opens name entry if the score ranks, else the table;
                // the main menu and level 1 are set up for afterwards.
                if (gameWon) {
                    if (!framePainted) {
                        return;
                    }
                    sleepMillis(3000);
                    if (findScoreRank(player.score) != -1) {
                        gpId = 7;
                        nameCursor = 0;
                    } else {
                        setMenuText(formatScores());
                        gpId = 5;
                    }
                    menuArr = mainMenuItems;
                    menuState = 0;
                    currentLevel = 1;
                    framePainted = false;
                    MusicPlayer.stop(1);
                    MusicPlayer.play(0);
                } else {
                    if (!framePainted) {
                        return;
                    }
                    sleepMillis(1000);
                    if (findScoreRank(player.score) != -1) {
                        gpId = 7;
                        nameCursor = 0;
                    } else {
                        setMenuText(formatScores());
                        gpId = 5;
                    }
                    menuArr = mainMenuItems;
                    menuState = 0;
                    // level reset
                    currentLevel = 1;
                    MusicPlayer.stop(1);
                    MusicPlayer.play(0);
                }
            } else if (gpId == 12) {
                // Slideshow: after time milliseconds the page advances; past highestLevel it stops
                // on page 1.
                if (slideshowOn && System.currentTimeMillis() - tl >= time) {
                    tl = System.currentTimeMillis();
                    pageId++;
                    pageLoaded = false;
                    if (pageId > highestLevel) {
                        slideshowOn = false;
                        pageId = 1;
                    }
                }
                // A page change clears pageLoaded; the new picture is loaded here rather than in
                // render.
                if (!pageLoaded) {
                    image = null;
                    image = ResourceLoader.loadImage("p" + pageId + ".png");
                    pageLoaded = true;
                    return;
                }
            }
        } catch (Exception e) {
            // Recovery: reload the strings and rerun loading from stage 0; a second failure is
            // ignored.
            try {
                loadLangTable();
                gpId = 1;
                mainState = (byte) 0;
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Thread yielder
     */
    private static void yieldThread(int ms) {
        Thread.yield();
    }

    /** area of the loading sweep */
    private static void setFillRect(int x, int y, int xLen, int yLen) {
        // Stores the rectangle that drawSweep fills.
        sweepX = x;
        sweepY = y;
        sweepWidth = xLen;
        sweepHeight = yLen;
        Thread.yield();
    }

    /**
     * Advances to the next level and resumes play
     */
    public final void startNextLevel() {
        // Loads the following level and enters play, unless nextLevel moved to the win state 9.
        nextLevel();
        if (gpId != 9) {
            gpId = 0;
        }
    }

    /**
     * Resumes the saved game, or starts a new one
     */
    public final void continueGame() {
        // Resumes from the saved record: currentLevel is lowered first because nextLevel raises
        // it, so saved level 3 reloads level 3 with the saved score and lives. No record (level
        // -1) or a failure starts a new game.
        sleepMillis(100);
        try {
            loadGame(player);
            if (currentLevel == -1) {
                newGame();
            } else {
                --currentLevel;
                nextLevel();
            }
        } catch (Exception ee) {
            newGame();
        }
        scrollViewY(player.posY);
        // The camera aims 10 pixels right of the player when play resumes.
        scrollViewTo(player.posX + 10, player.posY, (byte) 12);
        gpId = 0;
        MusicPlayer.stop(1);
        MusicPlayer.play(1);
    }

    /**
     * Starts a new game
     */
    public final void startNewGame() {
        // Fresh game straight into play with track 1.
        newGame();
        gpId = 0;
        MusicPlayer.stop(1);
        MusicPlayer.play(1);
    }

    /**
     * loads resources while the intro screens are shown
     */
    public final void runLoading() {
        // Advances mainState one stage per pass while gpId is 1: stages below introScreens load a
        // logo and the font sheets, introScreens loads intro.png, the next stage opens the score
        // table and loads level data, sprites, tiles and the player, and lastStage + 1, set by the
        // sound choice key, loads the menu and leaves. mainState stops at lastStage until that
        // key.
        int exitFlag = 0;
        while (gpId == 1) {
            if (exitFlag != 0) {
                break;
            }
            // Logo stages pause frameDelay ms so each logo stays on screen.
            if (mainState <= introScreens && mainState > 0) {
                sleepMillis(frameDelay);
            }

            if (mainState < introScreens) {
                imgLogo = ResourceLoader.loadImage("logo" + String.valueOf(mainState + 1) + ".png");
                // A missing logo ends the logo sequence early and c.png is shown instead.
                if (imgLogo == null) {
                    mainState = introScreens;
                    imgLogo = ResourceLoader.loadImage("c.png");
                }
                fontImages = new Image[fontImageCount];
                fontImages[0] = ResourceLoader.loadImage("abca.png");
                fontImages[1] = ResourceLoader.loadImage("abcb.png");
                // Grid from charWidth, glyphHeight and glyphStep, which loadFontData has already
                // set.
                setGlyphGrid(charWidth, glyphHeight, glyphSpacing, glyphStep);
            }
            if (mainState == introScreens) {
                imgIntro = ResourceLoader.loadImage("intro.png");
            } else if (mainState == introScreens + 1) {
                try {
                    // The score table gets textPageLines rows; failures in this stage are ignored.
                    initScoreStore("tsbasePacman", textPageLines);
                    releaseLevelData();
                    LevelMap.loadSpriteData();
                    LevelMap.loadTiles();
                    loadSprites();
                    loadTiles();
                    player = new Pursuer((byte) 0);
                } catch (Exception ee) {
                }
            } else if (mainState == lastStage + 1) {
                menuArr = mainMenuItems;
                menuState = 0;
                imgBackground = ResourceLoader.loadImage("menu.png");
                gpId = 2;
                exitFlag = 1;
                MusicPlayer.play(0);
            }
            if (mainState < lastStage) {
                mainState++;
            }
        }
    }

    /**
     * fetch a string of the language table
     * @param node index of the string
     */
    private static String getString(short node) {
        // Index straight into the table read from lang.dat; an index beyond it throws.
        return str[node];
    }

    /**
     * Releases the level data
     */
    public static void releaseLevelData() {
        // Drops LevelMap's actor and item arrays and counts, then requests a collection and waits
        // 100 ms.
        LevelMap.items = null;
        LevelMap.actors = null;
        LevelMap.itemCount = (short) 0;
        LevelMap.actorCount = (short) 0;
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    /**
     * load sprite images and the shared sprites
     */
    private void loadSprites() throws IOException {
        // Between ResourceLoader.open and close, loads eight sprite images, the status and hint
        // images, and two shared actors: sprites[0] stands in for a hidden player and sprites[1]
        // supplies digit frames. spriteCount 2 keeps appended actors after them.
        ResourceLoader.open();
        spriteImages = new Image[8];
        spriteImages[0] = ResourceLoader.loadImage("z.png");
        spriteImages[1] = ResourceLoader.loadImage("n01.png");
        spriteImages[2] = ResourceLoader.loadImage("n02.png");
        spriteImages[3] = ResourceLoader.loadImage("n03.png");
        spriteImages[4] = ResourceLoader.loadImage("k01.png");
        spriteImages[5] = ResourceLoader.loadImage("boxGlow.png");
        spriteImages[6] = ResourceLoader.loadImage("exit.png");
        spriteImages[7] = ResourceLoader.loadImage("b01.png");
        sprites = new Actor[20];
        sprites[0] = new Actor((byte) 8, (byte) 4, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (byte) 0, (short) 0);
        Actor.setAnimation(sprites[0], (byte) 0, true, (byte) -1);
        sprites[1] = new Actor((byte) 10, (byte) 7, 0, 0, (byte) 0, (short) 0, (byte) 0, (short) 0, (byte) 0, (short) 0);
        spriteCount = (short) 2;
        imgHint = ResourceLoader.loadImage("a.png");
        imgArrow = ResourceLoader.loadImage("a02.png");
        imgLive = ResourceLoader.loadImage("lives.png");
        imgPower = ResourceLoader.loadImage("boxGlowMax.png");
        ResourceLoader.close();
    }

    /**
     * recycling sprites
     */
    public static byte spawnSprite(int x, int y) {
        // Reuses the first inactive actor among the spriteCount filled slots, else appends one
        // while fewer than 20 exist; returns its index, or -1 when full. Both paths set the actor
        // up the same way at (x, y) with animation 0.
        short i = (short) 0;
        boolean flag = false;
        if (sprites != null) {
            while (i < spriteCount && !flag) {
                if (!sprites[i].active) {
                    sprites[i].init((byte) 9, (byte) 4, x, y, (byte) 0, (short) 0, (byte) 0, (short) 0, (byte) 0, (short) 0);
                    Actor.setAnimation(sprites[i], (byte) 0, true, (byte) -1);
                    flag = true;
                }
                if (!flag) {
                    i++;
                }
            }
            if (!flag && spriteCount < sprites.length) {
                i = spriteCount;
                spriteCount++;
                sprites[i] =
                        new Actor((byte) 9, (byte) 4, x, y, (byte) 0, (short) 0, (byte) 0, (short) 0, (byte) 0, (short) 0);
                Actor.setAnimation(sprites[i], (byte) 0, true, (byte) -1);
                flag = true;
            }
        }
        if (flag) {
            return (byte) i;
        }
        return (byte) -1;
    }

    /**
     * loading the tiles
     */
    private static void loadTiles() throws IOException {
        // Single tile sheet for the map.
        tilesImage = ResourceLoader.loadImage("tiles.png");
    }

    /**
     * Load strings from the resource file
     */
    private static void loadLangTable() throws Exception {
        // Format: an int count followed by that many strings in DataInput.readUTF encoding.
        InputStream i = new Object().getClass().getResourceAsStream("/lang.dat");
        DataInputStream dataIn = new DataInputStream(i);
        final int length = dataIn.readInt();
        str = new String[length];
        for (short q = (short) 0; q < length; q++) {
            str[q] = dataIn.readUTF();
        }
        dataIn.close();
    }

    /**
     * Opens the score table
     */
    private static void initScoreStore(String s, byte n) {
        // Sizes both tables to n entries before loadScores fills them.
        scoreFile = s;
        entries = n;
        highScore = new short[entries];
        highName = new String[entries];
        loadScores();
    }

    /**
     * Reads names and scores, creating the default table first if needed
     */
    private static void loadScores() {
        try {
            // Opens or creates the store; an empty store first gets a default record of entries
            // rows, each a short score and a UTF name, starting at 40 and falling by 5 (40, 35,
            // 30, 25, 20 for five rows). Record 1 is then read back in that layout; errors are
            // swallowed.
            recData = RecordStore.openRecordStore(scoreFile, true);
            byte buffer[] = null;
            if (recData.getNumRecords() == 0) {
                String s[] = {"Pl 1", "Pl 2", "Pl 3", "Pl 4", "Pl 5", "Pl 6"};
                int startScore = 40;
                ByteArrayOutputStream mbos = new ByteArrayOutputStream();
                DataOutputStream dosSettings = new DataOutputStream(mbos);
                for (int i = 0; i < entries; i++) {
                    dosSettings.writeShort(startScore - 5 * i);
                    dosSettings.writeUTF(s[i]);
                }
                buffer = mbos.toByteArray();
                recData.addRecord(buffer, 0, buffer.length);
            }
            buffer = recData.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            for (byte j = (byte) 0; j < entries; j++) {
                highScore[j] = dis.readShort();
                highName[j] = dis.readUTF();
            }
            dis.close();
            bais.close();
            recData.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rank a score would get, or -1
     */
    private static int findScoreRank(short score) {
        // Returns the first row whose score is not higher, so a tie ranks above the stored entry:
        // with 40, 35, 30, 25, 20, a score of 30 gets rank 2 and 19 gets -1.
        for (int i = 0; i < entries; i++) {
            if (score >= highScore[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a score into the table and saves it
     */
    private static void insertScore(short score, String name) {
        // Shifts rows from rank i down one place, dropping the last, then writes the new row and
        // saves. Example: 30 into 40, 35, 30, 25, 20 gives 40, 35, 30, 30, 25.
        for (int i = 0; i < entries; i++) {
            if (score >= highScore[i]) {
                for (int j = entries; j-- > i + 1;) {
                    highScore[j] = highScore[j - 1];
                    highName[j] = highName[j - 1];
                }
                highScore[i] = score;
                highName[i] = name;
                saveScores();
                return;
            }
        }
    }

    /**
     * Scores, one per line
     */
    private static String formatScores() {
        // Each score ends with a newline, so wrapTextLines puts one per line.
        String t = "";
        for (byte i = (byte) 0; i < entries; i++) {
            t = t + highScore[i] + "\n";
        }
        return t;
    }

    /**
     * Names, one per line
     */
    private static String formatNames() {
        String t = "";
        for (byte i = (byte) 0; i < entries; i++) {
            t = t + highName[i] + "\n";
        }
        return t;
    }

    /**
     * Writes the score table
     */
    private static void saveScores() {
        try {
            // Rewrites record 1 in the layout loadScores reads: per row a short score then a UTF
            // name.
            recData = RecordStore.openRecordStore(scoreFile, true);
            ByteArrayOutputStream mbos = new ByteArrayOutputStream();
            DataOutputStream dosSettings = new DataOutputStream(mbos);

            for (byte i = (byte) 0; i < entries; i++) {
                dosSettings.writeShort(highScore[i]);
                dosSettings.writeUTF(highName[i]);
            }
            byte[] buffer = mbos.toByteArray();

            recData.setRecord(1, buffer, 0, buffer.length);

            recData.closeRecordStore();
            mbos.close();
            dosSettings.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * saves score, lives and levels
     */
    private static void saveGame(Pursuer obj) throws Exception {
        // Record 1 of the progress store holds score and lives as shorts, then currentLevel and
        // highestLevel as one byte each, since write keeps only the low byte. The record is added
        // on the first save and replaced afterwards.
        RecordStore recData = RecordStore.openRecordStore("gamedataPacman", true);
        ByteArrayOutputStream mbos = new ByteArrayOutputStream();
        DataOutputStream dosSettings = new DataOutputStream(mbos);

        dosSettings.writeShort(obj.score);
        dosSettings.writeShort(obj.lives);
        dosSettings.writeByte(currentLevel);
        dosSettings.write(highestLevel);
        byte[] buffer = mbos.toByteArray();

        if (recData.getNumRecords() == 0) {
            recData.addRecord(buffer, 0, buffer.length);
        } else {
            recData.setRecord(1, buffer, 0, buffer.length);
        }
        dosSettings.close();
        mbos.close();
        recData.closeRecordStore();
    }

    /**
     * Loads the saved game; the current level stays -1 when there is none
     */
    private static boolean loadGame(Pursuer obj)
            throws Exception {
        RecordStore recData = RecordStore.openRecordStore("gamedataPacman", true);
        // currentLevel stays -1 unless a record is read, which continueGame takes as no saved
        // game. Fields are read in saveGame's order; a null obj skips score and lives.
        currentLevel = -1;
        if (recData.getNumRecords() > 0) {
            byte[] data = recData.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(bais);
            if (obj != null) {
                obj.score = dataIn.readShort();
                obj.lives = dataIn.readShort();
            } else {
                dataIn.readShort();
                dataIn.readShort();
            }
            currentLevel = dataIn.readByte();
            highestLevel = (short) dataIn.readByte();
            dataIn.close();
            bais.close();
            recData.closeRecordStore();
            return true;
        }
        return false;
    }

    /**
     * reading the configuration resource
     */
    private static void loadConfig()
            throws Exception {
        // Reads config.dat field by field; the order must match the file, including the two shorts
        // that are read and discarded.
        InputStream i = new Object().getClass().getResourceAsStream("/config.dat");
        DataInputStream dataIn = new DataInputStream(i);
        PacmanCanvas.frameTime = dataIn.readShort();
        PacmanCanvas.appName = dataIn.readUTF();
        PacmanCanvas.menuLineSpacing = dataIn.readShort();
        dataIn.readShort();
        // menu items per page
        PacmanCanvas.menuPageSize = dataIn.readByte();
        PacmanCanvas.textOffsetX = dataIn.readShort();
        PacmanCanvas.textOffsetY = dataIn.readShort();
        PacmanCanvas.textPageLines = dataIn.readByte();
        dataIn.readShort();
        PacmanCanvas.Y_TEXT = dataIn.readShort();
        PacmanCanvas.idleDelay = dataIn.readShort();
        PacmanCanvas.frameDelay = dataIn.readShort();
        PacmanCanvas.introScreens = dataIn.readByte();
        // One is added to the stored intro count.
        PacmanCanvas.introScreens++;
        PacmanCanvas.lastStage = dataIn.readByte();
        PacmanCanvas.musicVolume = dataIn.readShort();
        PacmanCanvas.lastLevel = dataIn.readByte();
        PacmanCanvas.altSpriteClip = dataIn.readBoolean();
        for (byte j = (byte) 0; j < trackConfig.length; j++) {
            trackConfig[j] = dataIn.readByte();
        }
        textProportion = dataIn.readBoolean();
        dataIn.close();
        // Sprite clip offsets follow altSpriteClip: -4 and -1 when set, -3 and 0 otherwise.
        yOffset1 = (short) (PacmanCanvas.altSpriteClip ? -4 : -3);
        yOffset2 = (short) (PacmanCanvas.altSpriteClip ? -1 : 0);
    }

    /**
     * setting grid dimensions in one place
     * @param w glyph cell width
     * @param h glyph cell height
     * @param s spacing, not stored
     * @param cols glyph columns in the font image
     */
    private static void setGlyphGrid(int w, int h, int s, int cols) {
        glyphCellW = w;
        glyphCellH = h;
        glyphColumns = cols;
    }

    /**
     * Font drawing procedure
     * @param g
     * @param s
     * @param x
     * @param y
     * @param scWidth
     * @param scHeight
     * @param state font image index
     * @param horAlign anchor
     */
    private void drawTextBlock(Graphics g, String s, int x, int y, int scWidth, int scHeight, byte state, int horAlign) {
        // Bitmap path: glyphs sit glyphCellW - 1 pixels apart, a new row starts every scWidth /
        // (glyphCellW - 1) characters, and drawing stops after rows + 1 rows. The anchor picks
        // centre, right or left: centring 5 characters at x 120 with 14-pixel cells starts at 120
        // - 13 * 5 / 2 = 88. A BOTTOM anchor lifts the text one cell.
        if (textProportion) {
            int charsPerRow = scWidth / (glyphCellW - 1);
            int rows = scHeight / glyphCellH;
            int xOrigin = 0;
            int xPos = 0;
            int yOrigin = y;
            int m = 0;
            int l = (horAlign & Graphics.HCENTER) > 0 ? Graphics.HCENTER
                    : (horAlign & Graphics.RIGHT) > 0 ? Graphics.RIGHT : Graphics.LEFT;
            if ((horAlign & Graphics.BOTTOM) > 0) {
                yOrigin -= glyphCellH;
            }
            switch (l) {
                case Graphics.HCENTER:
                    xOrigin = x - (glyphCellW - 1) * s.length() / 2;
                    break;
                case Graphics.LEFT:
                    xOrigin = x;
                    break;
                case Graphics.RIGHT:
                    xOrigin = x - (glyphCellW - 1) * s.length();
                    break;
                default:
                    break;
            }
            for (int t = 0; t < s.length() && m <= rows; t++) {
                char c = s.charAt(t);
                if (t % charsPerRow == 0) {
                    xPos = xOrigin;
                    if (t > 0) {
                        yOrigin += nTextHeight;
                        m++;
                    }
                } else {
                    xPos = xPos + glyphCellW - 1;
                }
                drawGlyph(g, c, xPos, yOrigin, state);
            }
            return;
        }
        // With textProportion off the system font draws the string with the same anchor.
        g.drawString(s, x, y, horAlign);
    }

    /**
     * drawing substitute for <code>g.drawChar()</code>
     * @param g Graphics implementation
     * @param c Character to draw
     * @param x Top-left corner of the glyph
     * @param y Top-left corner of the glyph
     * @param state font image index
     */
    private void drawGlyph(Graphics g, char c, int x, int y, byte state) {
        // Draws one cell of a font sheet by clipping to the glyph box at (x, y) and offsetting the
        // sheet so the wanted cell lands there; the previous clip is restored at the end.
        if (textProportion) {
            int i = c - (0x20);
            int nClipX, nClipY, nClipWidth, nClipHeight;
            nClipX = g.getClipX();
            nClipY = g.getClipY();
            nClipWidth = g.getClipWidth();
            nClipHeight = g.getClipHeight();
            g.clipRect(x, y, glyphCellW, glyphCellH);
            // characters above ASCII are looked up in the glyph table
            if (c >= 127) {
                // Characters from 127 up are looked up in fontGlyphs triples: the base glyph is
                // drawn, then an accent glyph with index 97 + ((accent % 8) >> 1), above the
                // letter, or below it for accent code 6, with offsets from fontMetrics.
                for (int t = 0; t < fontGlyphs.length; t += 3) {
                    if (fontGlyphs[t] == c) {
                        //uppercase on smaller fonts
                        if (fontGlyphs[t + 1] >= 65 && fontGlyphs[t + 1] <= 90 && glyphHeight == 7) {
                            // The shift is written back into the shared table; the result is below
                            // 65, so later draws leave it alone.
                            fontGlyphs[t + 1] -= 32;
                        }
                        g.drawImage(fontImages[state],
                                x - fontGlyphs[t + 1] % glyphColumns * glyphCellW,
                                y - fontGlyphs[t + 1] / glyphColumns * glyphCellH,
                                Graphics.LEFT | Graphics.TOP);
                        if (fontGlyphs[t + 2] != -1 && fontGlyphs[t + 2] != 6) {
                            g.setClip(x, y - fontMetrics[fontGlyphs[t + 2] / 8 + 2],
                                    glyphCellW,
                                    fontMetrics[2]);
                            g.drawImage(fontImages[state], x - (97 + (fontGlyphs[t + 2] % 8 >> 1)) % glyphColumns * glyphCellW,
                                    y - fontMetrics[fontGlyphs[t + 2] / 8 + 2] - fontMetrics[fontGlyphs[t + 2] % 2]
                                    - (97 + (fontGlyphs[t + 2] % 8 >> 1)) / glyphColumns * glyphCellH,
                                    Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        if (fontGlyphs[t + 2] != -1 && fontGlyphs[t + 2] == 6) {
                            g.setClip(x, y + glyphCellH - fontMetrics[4],
                                    glyphCellW,
                                    fontMetrics[2]);
                            g.drawImage(fontImages[state], x - (97 + (fontGlyphs[t + 2] % 8 >> 1)) % glyphColumns * glyphCellW,
                                    y + glyphCellH - fontMetrics[4]
                                    - (97 + (fontGlyphs[t + 2] % 8 >> 1)) / glyphColumns * glyphCellH,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    } else if (fontGlyphs.length - 1 == t) {
                        g.drawImage(fontImages[state],
                                x - 119 % glyphColumns * glyphCellW,
                                y - 119 / glyphColumns * glyphCellH,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                // ASCII: cell index i is c - 32, in row i / glyphColumns and column i %
                // glyphColumns; 'A' is index 33, row 2, column 3 with 15 columns. The 7-pixel font
                // maps lowercase onto uppercase by subtracting 32 more.
                if (glyphHeight == 7 && c >= 'a') {
                    i -= 32;
                }
                g.drawImage(fontImages[state],
                        x - i % glyphColumns * glyphCellW,
                        y - i / glyphColumns * glyphCellH,
                        Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(nClipX, nClipY, nClipWidth, nClipHeight);
            return;
        }
        g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Loading bitmap font data
     */
    private static void loadFontData()
            throws Exception {
        // Reads fonts.dat: line spacing, cell width, height, spacing and column count, then two
        // int-prefixed short arrays, the glyph triples and the metrics.
        InputStream i = new Object().getClass().getResourceAsStream("/fonts.dat");
        DataInputStream dataIn = new DataInputStream(i);
        PacmanCanvas.menuLineSpacing = dataIn.readShort();
        PacmanCanvas.charWidth = dataIn.readByte();
        PacmanCanvas.glyphHeight = dataIn.readByte();
        PacmanCanvas.glyphSpacing = dataIn.readByte();
        PacmanCanvas.glyphStep = dataIn.readByte();
        // glyph table: character, glyph index, accent per entry
        int len = dataIn.readInt();
        PacmanCanvas.fontGlyphs = new short[len];
        for (int j = 0; j < len; j++) {
            PacmanCanvas.fontGlyphs[j] = dataIn.readShort();
        }
        len = dataIn.readInt();
        PacmanCanvas.fontMetrics = new short[len];
        for (int j = 0; j < len; j++) {
            PacmanCanvas.fontMetrics[j] = dataIn.readShort();
        }
        dataIn.close();
    }
}
