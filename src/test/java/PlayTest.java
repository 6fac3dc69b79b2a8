/*
 * Plays the running game through GameHarness and checks what play does: where a new level puts
 * Pac-Man, what dots, the pill, walls, ghosts and the exit do to score, lives and screens, and
 * that pausing keeps the game. Ghosts are frozen first so that only ghostMeetsPlayer brings one
 * onto Pac-Man. Each step tap moves him one 20-pixel cell, which the asserted positions follow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** New game, play, level complete and pause, through the real game on the device stand-in. */
public class PlayTest {

    @Test
    public void newGameShowsLevelOneWithPacmanAtHisMarker() throws Exception {
        GameHarness h = GameHarness.toMenu();
        h.newGame();
        Object player = h.player();
        // 180 is level 1's width, 9 cells of 20 pixels; actorCounter 4 is its count of dots left
        // to eat.
        assertEquals(180, ((Number) GameHarness.get(h.type("LevelMap"), "mapWidth")).intValue());
        assertEquals(20, GameHarness.get(player, "posX"));
        assertEquals(40, GameHarness.get(player, "posY"));
        assertEquals(Boolean.TRUE, GameHarness.get(player, "dirty"));
        assertEquals((short) 3, GameHarness.get(player, "lives"));
        assertEquals((short) 4, GameHarness.get(h.type("LevelMap"), "actorCounter"));
    }

    @Test
    public void steeringEatsDotsAndThePowerPillThenAGhostForPoints() throws Exception {
        GameHarness h = GameHarness.toMenu();
        h.newGame();
        h.freezeGhosts();
        // Two taps each of these two keys carry Pac-Man from x 20 to 100 over all four dots, 10
        // points each, leaving none.
        h.step(-62, 2);
        h.step(54, 2);
        Object player = h.player();
        assertEquals(100, GameHarness.get(player, "posX"));
        assertEquals((short) 40, GameHarness.get(player, "score"));
        assertEquals((short) 0, GameHarness.get(h.type("LevelMap"), "actorCounter"));
        // The next cell holds the power pill: 20 more points, and power turns on.
        h.step(-62, 1);
        assertEquals((short) 60, GameHarness.get(player, "score"));
        assertEquals(Boolean.TRUE, GameHarness.get(h.type("PacmanCanvas"), "powerActive"));

        h.ghostMeetsPlayer();
        final Object ghost = ((Object[]) GameHarness.get(h.type("LevelMap"), "items"))[0];
        // With power on the ghost is eaten, state 10, for 50 points, and no life is lost.
        GameHarness.waitFor("the ghost to be eaten", () -> ((Number) GameHarness.get(ghost, "state")).intValue() == 10);
        assertEquals((short) 110, GameHarness.get(player, "score"));
        assertEquals((short) 3, GameHarness.get(player, "lives"));
    }

    @Test
    public void wallsStopPacmanAndTheExtraLifeAddsALife() throws Exception {
        GameHarness h = GameHarness.toMenu();
        h.newGame();
        h.freezeGhosts();
        Object player = h.player();
        // A wall lies each way these two keys point, so Pac-Man stays on his marker; canMove
        // agrees for directions 1 and 4.
        h.step(-59, 1);
        h.step(52, 1);
        assertEquals(20, GameHarness.get(player, "posX"));
        assertEquals(40, GameHarness.get(player, "posY"));
        assertEquals(Boolean.FALSE, GameHarness.call(player, "canMove", Byte.valueOf((byte) 1)));
        assertEquals(Boolean.TRUE, GameHarness.call(player, "canMove", Byte.valueOf((byte) 4)));
        // Two cells along the column, to y 80, he picks up the extra life: 3 lives become 4.
        h.step(56, 2);
        assertEquals(80, GameHarness.get(player, "posY"));
        assertEquals((short) 4, GameHarness.get(player, "lives"));
    }

    @Test
    public void aGhostCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        final GameHarness h = GameHarness.toMenu();
        h.newGame();
        h.freezeGhosts();
        final Object player = h.player();
        GameHarness.set(player, "lives", Short.valueOf((short) 2));
        h.ghostMeetsPlayer();
        GameHarness.waitFor("a life lost", () -> ((Number) GameHarness.get(player, "lives")).intValue() == 1);
        // Ghosts move again after a life is lost, so they are frozen anew, and the test waits
        // until Pac-Man is no longer scared before the next touch.
        h.freezeGhosts();
        GameHarness.waitFor("Pac-Man to recover", () -> GameHarness.get(player, "scared") == Boolean.FALSE);
        h.ghostMeetsPlayer();
        GameHarness.waitFor("the game over", () -> h.num("gpId") == 9);
        // A score of 0 ranks nowhere, so the game over goes straight to the score table (5),
        // skipping name entry (7).
        GameHarness.waitFor("the score table", () -> h.num("gpId") == 5);
        assertEquals((short) 0, GameHarness.get(player, "lives"));
    }

    @Test
    public void theExitLeadsToTheNextLevelAndTheLastLevelWinsTheGame() throws Exception {
        final GameHarness h = GameHarness.toMenu();
        h.newGame();
        h.completeLevel1();
        assertEquals(-11, GameHarness.get(h.engine(), "pageId"));
        // Completing level 1 records it in highestLevel and loads its picture.
        assertEquals((short) 1, GameHarness.get(h.type("PacmanCanvas"), "highestLevel"));
        assertNotNull(GameHarness.get(h.type("PacmanCanvas"), "image"));
        h.press(-4);
        GameHarness.waitFor("level 2", () -> h.num("gpId") == 0 && h.num("currentLevel") == 2);
        // Level 2 is 300 pixels wide, 15 cells.
        assertEquals(300, ((Number) GameHarness.get(h.type("LevelMap"), "mapWidth")).intValue());

        h.freezeGhosts();
        Class map = h.type("LevelMap");
        Object[] actors = (Object[]) GameHarness.get(map, "actors");
        // Each dot, an actor of animType 4, is hidden.
        for (Object dot : actors) {
            if (((Number) GameHarness.get(dot, "animType")).intValue() == 4) {
                GameHarness.set(dot, "dirty", Boolean.FALSE);
            }
        }
        // as when the last dot is eaten: the exit shows; Pac-Man stands beside it
        GameHarness.set(map, "actorCounter", Short.valueOf((short) 0));
        GameHarness.set(actors[((Number) GameHarness.get(map, "lastToggledIndex")).intValue()], "dirty", Boolean.TRUE);
        GameHarness.set(h.player(), "posX", Integer.valueOf(120));
        GameHarness.set(h.player(), "posY", Integer.valueOf(240));
        h.step(-62, 1);
        GameHarness.waitFor("the level's picture", () -> h.num("gpId") == 12);
        h.press(-4);
        assertEquals(Boolean.TRUE, GameHarness.get(h.type("PacmanCanvas"), "gameWon"));
        // Level 2 is the last, so leaving its picture wins the game; the next screen is name entry
        // or the table, depending on whether the score ranks.
        GameHarness.waitFor("the end of the game", () -> h.num("gpId") == 7 || h.num("gpId") == 5);
    }

    @Test
    public void pauseMenuResumesTheSameGame() throws Exception {
        final GameHarness h = GameHarness.toMenu();
        h.newGame();
        h.freezeGhosts();
        h.step(-62, 1);
        // The right soft key in play opens the main menu with item 2 first, where a fresh menu
        // shows 3.
        h.press(-4);
        assertEquals(2, h.num("gpId"));
        assertArrayEquals(new byte[] {2, 1, 6, 10, 5, 4, 14, 36}, (byte[]) GameHarness.get(h.engine(), "menuArr"));
        h.choose(2);
        assertEquals(0, h.num("gpId"));
        // Resuming keeps the one dot eaten, 10 points, and the position one cell on, x 40.
        assertEquals((short) 10, GameHarness.get(h.player(), "score"));
        assertEquals(40, GameHarness.get(h.player(), "posX"));
    }
}
