/*
 * Drives the running game through GameHarness to check the extras around play: the score table and
 * its name entry, the saved game, the level gallery, the settings and the music player. Each test
 * boots its own game and reads or sets its static fields by reflection. The two restart tests boot
 * a second GameHarness on the first one's RecordStoreManager, so what they find must have come
 * from the record store. The gpId values waited on name the screen in front: 0 play, 2 main menu,
 * 5 score table, 7 name entry, 12 level picture.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.RecordStoreManager;

/** High scores, saved game, gallery, settings and music, through the real game on the device stand-in. */
public class ExtrasTest {

    /**
     * The state a started MMAPI Player reports from getState(), Player.STARTED, used to tell
     * whether music is sounding.
     */
    static final int STARTED = 400;

    /** Ends a game of level 1 after eating its four dots (40 points, the top score). */
    static void endGameWith40(final GameHarness h) throws Exception {
        h.newGame();
        h.freezeGhosts();
        // Four taps, one 20-pixel cell each, eat level 1's four dots at 10 points apiece, 4 × 10 =
        // 40.
        h.step(-62, 4);
        GameHarness.set(h.player(), "lives", Short.valueOf((short) 1));
        h.ghostMeetsPlayer();
        GameHarness.waitFor("the name entry", () -> h.num("gpId") == 7);
    }

    @Test
    public void aRankingScoreTakesANameThatTheTableKeepsAfterARestart() throws Exception {
        GameHarness h = GameHarness.toMenu();
        endGameWith40(h);
        // These keys spell "AB" in the five-character name field, leaving three spaces, and the
        // right soft key confirms it and moves on to the score table (5).
        h.press(-59);
        h.press(-62);
        h.press(-59);
        h.press(-59);
        h.press(-61);
        h.press(-60);
        h.press(-4);
        assertEquals(5, h.num("gpId"));
        assertEquals("AB   ", ((String[]) GameHarness.get(h.type("PacmanCanvas"), "highName"))[0]);

        RecordStoreManager store = h.common.getRecordStoreManager();
        // The second boot shares only the record store, so the table that menu item 4 shows must
        // have been saved.
        GameHarness again = new GameHarness(store);
        again.answerSound(-4);
        again.choose(4);
        assertEquals(5, again.num("gpId"));
        assertEquals("AB   ", ((String[]) GameHarness.get(again.type("PacmanCanvas"), "highName"))[0]);
        assertEquals((short) 40, ((short[]) GameHarness.get(again.type("PacmanCanvas"), "highScore"))[0]);
    }

    @Test
    public void scoresRankAndShiftTheTable() throws Exception {
        GameHarness h = GameHarness.toMenu();
        Class c = h.type("PacmanCanvas");
        // 15 is the lowest score that still ranks, taking the last of six places, index 5; 14 gets
        // -1, no place.
        assertEquals(5, GameHarness.call(c, "findScoreRank", Short.valueOf((short) 15)));
        assertEquals(-1, GameHarness.call(c, "findScoreRank", Short.valueOf((short) 14)));
        // A score equal to a listed one goes in above it: the new 30 lands at index 2, ahead of Pl
        // 3's 30, and the bottom entry drops off.
        GameHarness.call(c, "insertScore", Short.valueOf((short) 30), "X");
        assertArrayEquals(new short[] {40, 35, 30, 30, 25, 20}, (short[]) GameHarness.get(c, "highScore"));
        assertArrayEquals(new String[] {"Pl 1", "Pl 2", "X", "Pl 3", "Pl 4", "Pl 5"}, (String[]) GameHarness.get(c, "highName"));
    }

    @Test
    public void continueResumesTheSavedLevelAfterARestart() throws Exception {
        final GameHarness h = GameHarness.toMenu();
        h.choose(3);
        GameHarness.waitFor("a new game", () -> h.num("gpId") == 0 && h.num("currentLevel") == 1);
        // Level 1's four dots and power pill score 40 + 20 = 60; the right soft key at its picture
        // then starts level 2.
        h.completeLevel1();
        h.press(-4);
        GameHarness.waitFor("level 2", () -> h.num("gpId") == 0 && h.num("currentLevel") == 2);
        // Lowering the lives only in memory shows that the restart reads the saved game: the
        // resumed level 2 still has 3 lives.
        GameHarness.set(h.player(), "lives", Short.valueOf((short) 1));

        final GameHarness again = new GameHarness(h.common.getRecordStoreManager());
        again.answerSound(-4);
        again.choose(3);
        GameHarness.waitFor("the saved game", () -> again.num("gpId") == 0);
        assertEquals(2, again.num("currentLevel"));
        assertEquals((short) 60, GameHarness.get(again.player(), "score"));
        assertEquals((short) 3, GameHarness.get(again.player(), "lives"));
    }

    @Test
    public void galleryShowsCompletedLevelsAndRunsTheSlideshow() throws Exception {
        final GameHarness h = GameHarness.toMenu();
        // Item 10 opens the gallery (12) even with no level complete, and the left soft key
        // returns to the main menu.
        h.choose(10);
        assertEquals(12, h.num("gpId"));
        assertEquals((short) 0, GameHarness.get(h.type("PacmanCanvas"), "highestLevel"));
        h.press(-1);
        assertEquals(2, h.num("gpId"));

        // With two levels complete the gallery opens on page 1, and the two direction keys step to
        // page 2 and back.
        GameHarness.set(h.type("PacmanCanvas"), "highestLevel", Short.valueOf((short) 2));
        h.choose(10);
        assertEquals(1, GameHarness.get(h.engine(), "pageId"));
        h.press(-59);
        assertEquals(2, GameHarness.get(h.engine(), "pageId"));
        h.press(-60);
        assertEquals(1, GameHarness.get(h.engine(), "pageId"));
        h.press(-4);
        assertEquals(Boolean.TRUE, GameHarness.get(h.engine(), "slideshowOn"));
        // After this 5.5-second pause the slideshow is expected to stand on page 2 without any key
        // press.
        Thread.sleep(5500);
        assertEquals(2, GameHarness.get(h.engine(), "pageId"));
        h.press(-4);
        assertEquals(Boolean.FALSE, GameHarness.get(h.engine(), "slideshowOn"));
        h.press(-1);
        assertEquals(2, h.num("gpId"));
    }

    @Test
    public void settingsTurnTheMusicOffAndOnAndStepTheDelay() throws Exception {
        GameHarness h = GameHarness.toMenu();
        Class music = h.type("MusicPlayer");
        // Item 14 opens the settings, where item 16 turns the music off; the player must stop as
        // well as the flag clear.
        h.choose(14);
        h.choose(16);
        assertEquals(Boolean.FALSE, GameHarness.get(music, "enabled"));
        assertNotEquals(STARTED, GameHarness.call(GameHarness.get(music, "player"), "getState"));
        h.choose(16);
        assertEquals(Boolean.TRUE, GameHarness.get(music, "enabled"));
        assertEquals(STARTED, GameHarness.call(GameHarness.get(music, "player"), "getState"));
        // Each choice of item 17 raises the delay by 5000, wrapping from 20000 back to 5000.
        int[] delays = {10000, 15000, 20000, 5000};
        for (int delay : delays) {
            h.choose(17);
            assertEquals(delay, GameHarness.get(h.engine(), "time"));
        }
        h.press(-1);
        // Back in the main menu the cursor rests at index 6, on the settings item (14) it left
        // from.
        assertArrayEquals(new byte[] {3, 1, 6, 10, 5, 4, 14, 36}, (byte[]) GameHarness.get(h.engine(), "menuArr"));
        assertEquals((byte) 6, GameHarness.get(h.engine(), "menuCursor"));
    }

    @Test
    public void themeInMenusGameTuneInPlayAndPauseStopsIt() throws Exception {
        GameHarness h = GameHarness.toMenu();
        Class music = h.type("MusicPlayer");
        // Track 0 plays in the menus and track 1 in play; pauseApp stops the player and sets
        // currentTrack to -1.
        assertEquals(0, GameHarness.get(music, "currentTrack"));
        assertEquals(STARTED, GameHarness.call(GameHarness.get(music, "player"), "getState"));
        h.newGame();
        assertEquals(1, GameHarness.get(music, "currentTrack"));
        assertEquals(STARTED, GameHarness.call(GameHarness.get(music, "player"), "getState"));
        GameHarness.call(h.game, "pauseApp");
        assertEquals(-1, GameHarness.get(music, "currentTrack"));
        assertNotEquals(STARTED, GameHarness.call(GameHarness.get(music, "player"), "getState"));
    }

    @Test
    public void aTuneThatIsNotPackedIsNotPlayed() throws Exception {
        GameHarness h = GameHarness.toMenu();
        Class music = h.type("MusicPlayer");
        Class c = h.type("PacmanCanvas");
        ((String[]) GameHarness.get(c, "sounds"))[1] = "gone.mid";
        GameHarness.call(music, "clearUnused");
        assertEquals((byte) -1, ((byte[]) GameHarness.get(c, "trackConfig"))[1]);
        GameHarness.call(music, "play", Integer.valueOf(1));
        assertEquals(0, GameHarness.get(music, "currentTrack"));
    }
}
