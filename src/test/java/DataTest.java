/*
 * Checks the game's data readers against its real files and against a sprite sheet built in
 * memory. One phone is booted once and frozen in the loading state, so the reader calls run while
 * the game loop idles. Pack loads go through load, which refreezes afterwards. The track test
 * loads every stage and then checks the interpolation helpers on the last stage it loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data files and their readers: ResourceLoader's packs, SpriteSheet's frames and the tracks.
 */
public class DataTest {
    private static Phone p;

    @BeforeClass
    public static void boot() throws Exception {
        p = Phone.atMainMenu();
        p.freeze();
    }

    /**
     * Loading can move the screen state, so the finally refreezes the loop whether the load
     * succeeds or throws, and later tests still start frozen.
     */
    private static Object load(String name) throws Exception {
        Object loader = p.make("ResourceLoader");
        try {
            Phone.callOn(loader, "load", name, false);
        } finally {
            p.freeze();
        }
        return loader;
    }

    /**
     * Every id from first to last inclusive must have at least frames frames, with the third and
     * fourth frameSize entries in 1..176 and 1..208; the message names the failing pack and id.
     */
    private static void check(String pack, int first, int last, int frames) throws Exception {
        Object loader = load(pack);
        for (int id = first; id <= last; id++) {
            Object sheet = Phone.callOn(loader, "getSprite", id);
            short[] size = (short[]) Phone.of(sheet, "frameSize");
            assertTrue(pack + " #" + id, (Integer) Phone.of(sheet, "noFrames") >= frames);
            assertTrue(pack + " #" + id, size[2] > 0 && size[3] > 0 && size[2] <= 176 && size[3] <= 208);
        }
    }

    @Test
    public void everyPackHoldsTheSpritesItsCallersDraw() throws Exception {
        check("/splash.pak", 1, 3, 1);
        check("/font.pak", 1, 3, 1);
        check("/overlay.pak", 4, 19, 1);
        check("/Pickups.pak", 1, 5, 6);
        check("/Weapons.pak", 1, 6, 3);
        check("/Weapons.pak", 7, 7, 6);
        check("/Explosions.pak", 1, 6, 2);
        for (int pod = 1; pod <= 3; pod++) {
            check("/pod" + pod + ".pak", 1, 6, 3);
        }
        check("/menu.pak", 1, 29, 1);
        for (int back = 1; back <= 4; back++) {
            check("/back0" + back + ".pak", 1, 1, 1);
        }
    }

    @Test
    public void missingPacksAndSpritesAreReported() throws Exception {
        try {
            // An absent pack throws IOException naming its path; an id the pack lacks throws
            // RuntimeException naming the id.
            load("/nothing.pak");
            fail();
        } catch (IOException e) {
            assertEquals("/nothing.pak not found", e.getMessage());
        }
        Object loader = load("/splash.pak");
        try {
            Phone.callOn(loader, "getSprite", 9);
            fail();
        } catch (RuntimeException e) {
            assertEquals("sprite #9 not loaded", e.getMessage());
        }
    }

    @Test
    public void aPackLoadedWithoutProgressKeepsTheScreenState() throws Exception {
        // The state is read before freeze because freeze itself writes 3; a load without progress
        // must leave the frozen 3 in place even with savedState set to 1.
        p.set("ResourceLoader", "savedState", 1);
        Phone.callOn(p.make("ResourceLoader"), "load", "/splash.pak", false);
        int state = p.i("GameView", "state");
        p.freeze();
        assertEquals(3, state);
    }

    /**
     * Writes a PNG, then drops its 8-byte signature and its closing 12-byte IEND chunk, so only
     * the chunks between them become the frame's data.
     */
    private static byte[] frame(int w, int h) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] all = png.toByteArray();
        return Arrays.copyOfRange(all, 8, all.length - 12);
    }

    @Test
    public void spriteSheetFramesKeepTheirOffsetsAndSizes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: frame count 2, width 10, height 6 and a zero byte. Each frame follows as an x
        // byte, a y byte, a zero byte, an int length and that many bytes.
        out.writeByte(2);
        out.writeShort(10);
        out.writeShort(6);
        out.writeByte(0);
        int[][] frames = {{0, 0, 10, 6}, {3, 4, 5, 2}};
        for (int[] f : frames) {
            byte[] data = frame(f[2], f[3]);
            out.writeByte(f[0]);
            out.writeByte(f[1]);
            out.writeByte(0);
            out.writeInt(data.length);
            out.write(data);
        }
        Object sheet = p.make("SpriteSheet", new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
        assertArrayEquals(new short[] {0, 0, 10, 6}, (short[]) Phone.callOn(sheet, "getFrameRect", 1));
        assertArrayEquals(new short[] {3, 4, 5, 2}, (short[]) Phone.callOn(sheet, "getFrameRect", 2));
        // Frames count from 1: index -2 returns the very same array as 2, and 0 returns the shared
        // Tables.defaultRect.
        assertSame(Phone.callOn(sheet, "getFrameRect", 2), Phone.callOn(sheet, "getFrameRect", -2));
        assertSame(p.get("Tables", "defaultRect"), Phone.callOn(sheet, "getFrameRect", 0));
        Object renderer = p.make("FontRenderer", sheet);
        assertEquals(10, Phone.callOn(renderer, "getWidth"));
        assertEquals(6, Phone.callOn(renderer, "getHeight"));
        assertEquals(2, Phone.callOn(renderer, "getSize"));
    }

    @Test
    public void tracksLoadAndInterpolateBetweenSegments() throws Exception {
        for (int stage = 0; stage < 16; stage++) {
            p.call("Stage", "loadStageFile", stage);
            int segments = ((Number) p.get("Stage", "trackSegments")).intValue();
            assertTrue(segments >= 10);
            // A segment spans 32 steps of 1024 units, so trackLength is segments * 32768; for
            // example, ten segments give 327680.
            assertEquals(segments * 32 << 10, p.i("Stage", "trackLength"));
            assertTrue(p.i("Stage", "trackLength") > 300000);
        }
        int[] x = (int[]) p.get("Stage", "sect_x");
        short[] u = (short[]) p.get("Stage", "sect_u");
        int[] y = (int[]) p.get("Stage", "sect_y");
        short[] v = (short[]) p.get("Stage", "sect_v");
        // 7 << 15 is the start of segment 7 and 9 << 10 is nine steps into it, so trackX gives
        // x[7] plus nine steps of u[7], the per-step slope (x[8] - x[7]) / 32.
        int pos = (7 << 15) + (9 << 10);
        assertEquals(x[7] + u[7] * 9, p.call("Stage", "trackX", pos));
        assertEquals(y[7] + v[7] * 9, p.call("Stage", "trackY", pos));
        assertEquals((x[8] - x[7]) / 32, u[7]);
        int length = p.i("Stage", "trackLength");
        // Positions wrap by trackLength, whether they pass it once or several times.
        assertEquals(p.call("Stage", "trackX", pos), p.call("Stage", "trackX", pos + length));
        assertEquals(p.call("Stage", "trackY", pos), p.call("Stage", "trackY", pos + 3 * length));
        try {
            // Stage files are numbered from 1, so index 16 asks for /stage17.stg, which is absent.
            p.call("Stage", "loadStageFile", 16);
            fail();
        } catch (IOException e) {
            assertEquals("/stage17.stg not found", e.getMessage());
        }
    }
}
