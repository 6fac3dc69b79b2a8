import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the files packed in the game's resource packs: tar archives of
 * 512-byte headers (name at 0, octal size at 124), each file padded to 512 bytes.
 */
public final class ResourceLoader {

    /**paths of the packs in the jar*/
    private static String[] packs;
    /**number of packs in use*/
    private static byte packCount;
    /**contents of the packs while open*/
    private static byte[][] packData;

    /**
     * Names the packs to read
     *
     * @param names
     * @param count
     */
    public static void init(String[] names, byte count) {
        // A new list of names must never be served from the contents read for the old one, so the
        // open copy is dropped.
        packs = names;
        packCount = count;
        packData = null;
    }

    /**
     * Reads the packs into memory until close()
     */
    public static void open() throws IOException {
        // A second open() keeps the first copy and reads nothing.
        if (packData != null) {
            return;
        }
        // Filled in a local array so that a failing read leaves packData null. A pack missing from
        // the jar leaves a null entry, which readBytes skips.
        byte[][] data = new byte[packCount][];
        for (int i = 0; i < packCount; i++) {
            data[i] = readPack(packs[i]);
        }
        packData = data;
    }

    /**
     * Frees the packs read by open()
     */
    public static void close() {
        packData = null;
    }

    /**
     * Drops what was read, so that the next open() reads the packs anew
     */
    public static void reset() {
        close();
        System.gc();
    }

    /**
     * Whether a pack, or a file in one of the packs, is there
     *
     * @param name
     */
    public static boolean exists(String name) {
        for (int i = 0; i < packCount; i++) {
            // A pack name matches with the leading slash added, so "s.pk2" finds "/s.pk2". The
            // answer is whether that pack can be read; its entries are not searched.
            if (packs[i].equals("/" + name)) {
                return pack(i) != null;
            }
        }
        return readBytes(name) != null;
    }

    /**
     * The bytes of a packed file
     *
     * @param name
     */
    public static byte[] load(String name) {
        return readBytes(name);
    }

    /**
     * The bytes of a packed file, or null when no pack holds it
     *
     * @param name
     */
    public static byte[] readBytes(String name) {
        for (int i = 0; i < packCount; i++) {
            byte[] data = pack(i);
            int offset = 0;
            // Stops at a header whose first byte is zero (the end of the archive), when fewer than
            // 512 bytes remain, or at once for a pack that could not be read.
            while (data != null && offset + 512 <= data.length && data[offset] != 0) {
                int nameEnd = offset;
                // The name field holds at most 100 bytes and ends at the first zero byte.
                while (nameEnd < offset + 100 && data[nameEnd] != 0) {
                    nameEnd++;
                }
                int size = 0;
                // Octal digits from the 12-byte size field, up to the first byte that is not 0 to
                // 7. For example, "00000000144" gives 100.
                for (int j = offset + 124; j < offset + 136 && data[j] >= '0' && data[j] <= '7'; j++) {
                    size = (size << 3) + data[j] - '0';
                }
                if (name.equals(new String(data, offset, nameEnd - offset))) {
                    byte[] file = new byte[size];
                    System.arraycopy(data, offset + 512, file, 0, size);
                    return file;
                }
                // The next header follows this one and the file data rounded up to whole 512-byte
                // blocks. A size of 100 advances 512 + 512 = 1024; a size of 0 advances 512.
                offset += 512 + ((size + 511) / 512) * 512;
            }
        }
        return null;
    }

    /**
     * A packed picture, or null when it is absent
     *
     * @param name
     */
    public static Image loadImage(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The contents of pack i: the open copy, or read for this call
     */
    private static byte[] pack(int i) {
        // Without open(), every call reads the whole pack from the jar again.
        if (packData != null) {
            return packData[i];
        }
        try {
            return readPack(packs[i]);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a whole pack from the jar, or null when it is absent
     */
    private static byte[] readPack(String path) throws IOException {
        InputStream in = new Object().getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
