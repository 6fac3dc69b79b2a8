/*
 * Calls ResourceLoader by reflection inside a booted game, whose class path holds the packs, and
 * checks lookups with packs read per call and with packs held open.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** ResourceLoader's rules, in the game's own class loader, where the packs are found. */
public class ResourceLoaderTest {

    @Test
    public void readsPackedFilesBeforeAndAfterOpen() throws Exception {
        GameHarness h = GameHarness.toMenu();
        Class loader = h.type("ResourceLoader");
        // reset drops any open packs, so this load reads the packs for this call alone.
        GameHarness.call(loader, "reset");
        byte[] level = (byte[]) GameHarness.call(loader, "load", "L1.dat");
        // The first two bytes of L1.dat hold 99 big-endian, 9 × 11, and the copy read once the
        // packs are open matches it.
        assertEquals(9 * 11, ((level[0] & 0xff) << 8) | (level[1] & 0xff));
        GameHarness.call(loader, "open");
        assertArrayEquals(level, (byte[]) GameHarness.call(loader, "readBytes", "L1.dat"));
        Object picture = GameHarness.call(loader, "loadImage", "p1.png");
        assertEquals(120, GameHarness.call(picture, "getWidth"));
        GameHarness.call(loader, "close");
        // Absent files give null from loadImage and load, not an exception.
        assertNull(GameHarness.call(loader, "loadImage", "p9.png"));
        assertNull(GameHarness.call(loader, "load", "L9.dat"));
    }

    @Test
    public void existsAnswersForPacksAndForEntries() throws Exception {
        GameHarness h = GameHarness.toMenu();
        Class loader = h.type("ResourceLoader");
        assertEquals(Boolean.TRUE, GameHarness.call(loader, "exists", "s.pk2"));
        assertEquals(Boolean.TRUE, GameHarness.call(loader, "exists", "Pearls4Stacy_-_Music_Theme.mid"));
        assertEquals(Boolean.FALSE, GameHarness.call(loader, "exists", "x.mid"));
        // With a third pack path not in the jar, exists answers false for that pack yet still
        // finds files in the other two.
        GameHarness.call(loader, "init", new String[] {"/i.pk2", "/d.pk2", "/x.pk2"}, Byte.valueOf((byte) 3));
        assertEquals(Boolean.FALSE, GameHarness.call(loader, "exists", "x.pk2"));
        assertEquals(Boolean.TRUE, GameHarness.call(loader, "exists", "tiles.png"));
    }
}
