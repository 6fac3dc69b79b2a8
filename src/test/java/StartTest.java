/*
 * Boots the game and checks the screens around play: the sound question, the main menu, the help
 * and about texts, the More screen and leaving the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the text screens, More and Exit, through the real game on the device stand-in. */
public class StartTest {

    @Test
    public void startShowsTheSoundQuestionThenTheMainMenu() throws Exception {
        GameHarness h = new GameHarness(null);
        // The left soft key answers the sound question with music off, and the main menu still
        // shows.
        h.answerSound(-1);
        assertFalse((Boolean) GameHarness.get(h.type("MusicPlayer"), "enabled"));
        assertArrayEquals(new byte[] {3, 1, 6, 10, 5, 4, 14, 36}, (byte[]) GameHarness.get(h.engine(), "menuArr"));
        assertNotNull(GameHarness.get(h.type("PacmanCanvas"), "imgBackground"));
    }

    @Test
    public void helpPagesOnAndAboutNamesTheVersion() throws Exception {
        GameHarness h = GameHarness.toMenu();
        // Item 6 opens the help text (6); after a short wait a direction key scrolls it, raising
        // TxtSc above 0.
        h.choose(6);
        assertEquals(6, h.num("gpId"));
        String[] str = (String[]) GameHarness.get(h.type("PacmanCanvas"), "str");
        assertEquals(str[34], GameHarness.get(h.engine(), "menuText"));
        Thread.sleep(300);
        h.press(-60);
        assertTrue(((Number) GameHarness.get(h.type("PacmanCanvas"), "TxtSc")).intValue() > 0);
        h.press(-1);
        assertEquals(2, h.num("gpId"));

        h.choose(5);
        assertEquals(6, h.num("gpId"));
        // Item 5 shows the about text, which holds string 23 followed by 1.0.
        assertTrue(((String) GameHarness.get(h.engine(), "menuText")).contains(str[23] + "1.0"));
        h.press(-1);
        assertEquals(2, h.num("gpId"));
    }

    @Test
    public void moreShowsItsPictureAndText() throws Exception {
        GameHarness h = GameHarness.toMenu();
        // Item 36 shows the More picture (10); the right soft key opens its text, and each left
        // soft key goes back one screen.
        h.choose(36);
        assertEquals(10, h.num("gpId"));
        assertNotNull(GameHarness.get(h.type("PacmanCanvas"), "image"));
        h.press(-4);
        assertEquals(6, h.num("gpId"));
        String[] str = (String[]) GameHarness.get(h.type("PacmanCanvas"), "str");
        assertEquals(str[38], GameHarness.get(h.engine(), "menuText"));
        h.press(-1);
        assertEquals(10, h.num("gpId"));
        h.press(-1);
        assertEquals(2, h.num("gpId"));
    }

    @Test
    public void leftSoftKeyInTheMainMenuEndsTheMidlet() throws Exception {
        final GameHarness h = GameHarness.toMenu();
        h.press(-1);
        // The test waits for the emulator's current MIDlet to change from this game.
        GameHarness.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != h.game);
    }
}
