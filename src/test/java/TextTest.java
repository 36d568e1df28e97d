/*
 * Checks the text and input rules behind menus, HUD and SMS prompts. FontLayout's layoutText
 * returns an int array: the first entry holds the number of line breaks in its high 16 bits and
 * the width in its low 16, and later entries carry per-character colour and flags; Phone.text
 * turns that array back into a string. The file also covers number packing for records,
 * key-to-flag mapping, number and colour formatting, bitmap text and SmsSender.wrapText.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text and input rules the menus, HUD and SMS prompts rest on: FontLayout and SmsSender.wrapText.
 */
public class TextTest {
    private static Phone p;
    private static Font font;

    @BeforeClass
    public static void boot() throws Exception {
        p = Phone.atMainMenu();
        p.freeze();
        // The same font is used to work out the widths passed to layoutText and wrapText.
        font = (Font) p.get("FontLayout", "font");
    }

    private static int[] layout(String text, int color, int width) throws Exception {
        return (int[]) p.call("FontLayout", "layoutText", text, color, width);
    }

    @Test
    public void layoutWrapsAtTheWidthAndRefusesWhatCannotFit() throws Exception {
        int width = font.stringWidth("ab ");
        // The width fits exactly "ab ", so "cd" moves to a second line. This gives one break, a
        // width equal to that of "ab ", and the first character entry equal to the colour 2.
        int[] lines = layout("ab cd", 2, width);
        assertEquals("ab \ncd", Phone.text(lines));
        assertEquals(1, lines[0] >> 16);
        assertEquals(width, lines[0] & 0xffff);
        assertEquals(2, lines[1]);
        assertEquals("a\nb", Phone.text(layout("a\nb", 0, 100)));
        int[] unwrapped = layout("a\nb", 0, 0);
        // With width 0, a newline in the text still breaks the line.
        assertEquals("a\nb", Phone.text(unwrapped));
        assertEquals(1, unwrapped[0] >> 16);
        // A width one pixel narrower than that character's width returns null.
        assertNull(layout("ab", 0, font.charWidth('\u6211') - 1));
        assertNull(layout(null, 0, 100));
        // Without a width nothing wraps.
        assertEquals(0, layout("ab cd ab cd ab cd", 0, 0)[0] >> 16);
        // '\b' makes the following characters blink.
        int[] blink = layout("a\bb", 0, 0);
        // The blink bit 0x4000000 is clear on the entry for "a" and set on the entry after '\b'.
        assertEquals(0, blink[2] & 0x4000000);
        assertEquals(0x4000000, blink[3] & 0x4000000);
    }

    @Test
    public void recordIntsAreLittleEndianAndRoundTrip() throws Exception {
        // Little-endian: 0x01020304 packs as {4, 3, 2, 1}. The loop checks that zero, -1, the
        // minimum value and others come back unchanged.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, (byte[]) p.call("FontLayout", "intToBytes", 0x01020304));
        for (int v : new int[] {0, 256, -1, Integer.MIN_VALUE, 123456789}) {
            assertEquals(v, p.call("FontLayout", "bytesToInt", p.call("FontLayout", "intToBytes", v)));
        }
    }

    @Test
    public void keysMapToFlagsAndDigitsAreTypedOnlyInTheNumberEntry() throws Exception {
        // Outside the number entry, '5' is the fire flag 256, '2' gives 2, and the soft key -6
        // gives 1024 while being saved in lastCode.
        assertEquals(256, p.call("FontLayout", "keyToFlag", (int) '5'));
        assertEquals(2, p.call("FontLayout", "keyToFlag", (int) '2'));
        assertEquals(1024, p.call("FontLayout", "keyToFlag", -6));
        assertEquals(-6, p.i("FontLayout", "lastCode"));
        p.set("MainMenu", "currentMenu", 11);
        try {
            // In menu 11, '5' gives 0, '*' gives 2048 and -7 gives 512. The finally block puts
            // back menu 1 for later tests.
            assertEquals(0, p.call("FontLayout", "keyToFlag", (int) '5'));
            assertEquals(2048, p.call("FontLayout", "keyToFlag", (int) '*'));
            assertEquals(512, p.call("FontLayout", "keyToFlag", -7));
        } finally {
            p.set("MainMenu", "currentMenu", 1);
        }
    }

    @Test
    public void lengthsAndColoursForTheMenus() throws Exception {
        // 3245 with 3 decimals gives "3.245", while 999 with 1 decimal returns language string 1
        // instead of a number.
        assertEquals("3.245", p.call("FontLayout", "formatFixed", 3245, 3));
        assertEquals(p.call("LanguageStrings", "getText", 1), p.call("FontLayout", "formatFixed", 999, 1));
        // Each channel is weighted by 128 out of 256: 255 × 128 / 256 is 127.5, which becomes
        // 0x7F. A weight of 0 keeps the first colour, and 300 gives the second.
        assertEquals(0x7F7F7F, p.call("FontLayout", "blendColor", 0, 0xFFFFFF, 128));
        assertEquals(0x123456, p.call("FontLayout", "blendColor", 0x123456, 0xFFFFFF, 0));
        assertEquals(0xFFFFFF, p.call("FontLayout", "blendColor", 0x123456, 0xFFFFFF, 300));
    }

    private static int[] pixels(String text) throws Exception {
        // Draws in colour 2 into a fresh 40 by 20 image and returns its pixels, so characters can
        // be compared by what they draw.
        Image image = Image.createImage(40, 20);
        p.call("FontLayout", "drawBitmapText", image.getGraphics(), text, 2, 0, 0);
        int[] rgb = new int[40 * 20];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
        return rgb;
    }

    @Test
    public void bitmapTextDrawsEachCharacterAndTheLanguageListIsEmpty() throws Exception {
        assertFalse(Arrays.equals(pixels("A"), pixels("B")));
        assertFalse(Arrays.equals(pixels("A"), pixels(" ")));
        // No language pairs are loaded, and asking for key 0 returns "langset error".
        assertEquals(0, p.call("LanguageStrings", "getPairCount"));
        assertEquals("langset error", p.call("LanguageStrings", "getKey", 0));
    }

    private static String[] wrap(String text, int width) throws Exception {
        return (String[]) p.call("SmsSender", "wrapText", text, font, width);
    }

    @Test
    public void smsPromptsWrapAtSpacesNewlinesOrTheOverflow() throws Exception {
        // At one pixel narrower than "aaa b", the line breaks after the space and keeps the space
        // on the first line.
        assertArrayEquals(new String[] {"aaa ", "bbb"}, wrap("aaa bbb", font.stringWidth("aaa b") - 1));
        assertArrayEquals(new String[] {"aa", "bb"}, wrap("aa\nbb", 1000));
        // With no space to break at, the text is cut where it overflows, after "abc".
        assertArrayEquals(new String[] {"abc", "de"}, wrap("abcde", font.stringWidth("abc")));
        assertNull(wrap(null, 10));
    }
}
