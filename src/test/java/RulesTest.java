/*
 * Checks the ghosts' chase through ActorAi.advance and the results of FixedMath.divideFixed, whose
 * values are in millionths, so 1000000 is one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The rules that play rests on: the ghosts' chase and the fixed-point division it uses. */
public class RulesTest {

    @Test
    public void theChaseTurnsTowardPacman() throws Exception {
        GameHarness h = GameHarness.toMenu();
        h.newGame();
        Object ghost = h.freezeGhosts()[0];
        Object player = h.player();
        Class ai = h.type("ActorAi");
        int[][] cases = {
            // ghost x, y; Pac-Man x, y; direction expected (1 left, 2 up, 3 right)
            {60, 40, 20, 40, 1},
            {60, 40, 140, 40, 3},
            {140, 120, 140, 40, 2},
        };
        // Each case reseeds the random source, clears the ghost's history and step count and
        // places both actors, so advance starts from the same state every time and only the
        // relative position decides the turn.
        for (int[] c : cases) {
            GameHarness.set(ai, "random", new Random(1));
            Arrays.fill((short[]) GameHarness.get(ghost, "history"), (short) -1);
            GameHarness.set(ghost, "stepCounter", Integer.valueOf(0));
            GameHarness.set(ghost, "posX", Integer.valueOf(c[0]));
            GameHarness.set(ghost, "posY", Integer.valueOf(c[1]));
            GameHarness.set(player, "posX", Integer.valueOf(c[2]));
            GameHarness.set(player, "posY", Integer.valueOf(c[3]));
            GameHarness.call(ai, "advance", ghost);
            assertEquals(c[4], ((Number) GameHarness.get(ghost, "direction")).intValue());
        }
    }

    @Test
    public void divideFixedTakesEachBranch() {
        // Read as millionths: 5 / 1 = 5, 6 / 3 = 2, 1.5 / 0.5 = 3, -7 / 2 = -3.5.
        assertEquals(5000000L, FixedMath.divideFixed(5000000L, 1000000L));
        assertEquals(2000000L, FixedMath.divideFixed(6000000L, 3000000L));
        assertEquals(3000000L, FixedMath.divideFixed(1500000L, 500000L));
        assertEquals(-3500000L, FixedMath.divideFixed(-7000000L, 2000000L));
        // 200000.500001 / 150.500001 is about 1328.907, accepted within 2 either way.
        long scaled = FixedMath.divideFixed(200000500001L, 150500001L);
        assertEquals(1328907000L, scaled, 2000000L);
        try {
            // For this pair the test expects divideFixed to throw ArithmeticException.
            FixedMath.divideFixed(1000001000001L, 1500001L);
            fail("an overflow is reported");
        } catch (ArithmeticException e) {
        }
    }
}
