/*
 * Tests TextRendering's font loading, measuring and drawing against a GameActivity set up by
 * Robolectric. measureText gives width and height; drawText gives those two plus texture width and
 * height. A font that cannot be loaded is detected through the "using default font" log line.
 */
package com.telrobex.graphics;

import com.telrobex.JniApp;
import com.telrobex.app.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextRenderingTest {
    static final String FONT = "DejaVuSansMono.ttf";
    TextRendering text = new TextRendering();

    @Before
    public void start() {
        text.setGameActivity(Robolectric.buildActivity(GameActivity.class).setup().get());
    }

    /**
     * Its 3f and 4f line up with the padding passed to measureText in drawsIntoAPowerOfTwoTexture,
     * which lets the first two sizes be compared.
     */
    private int[] draw(String string, int align, int wrapWidth) {
        return text.drawText(string, FONT, 20f, align, wrapWidth, 2f, 3f, 4f, true, 2f, 1f, 1f,
                0f, 0f, 0f, 0.5f, 1f, 0f, 0f, 1f);
    }

    private static boolean fontFellBack() {
        // Looks through every line logged under JniApp.TAG, so a fall-back logged earlier in the
        // same test still counts.
        return ShadowLog.getLogsForTag(JniApp.TAG).stream().anyMatch(item -> item.msg.contains("using default font"));
    }

    @Test
    public void loadsFontsFromTheGameFilesFallingBackToTheDefault() {
        text.loadFont(FONT);
        assertTrue(!fontFellBack());
        text.loadFont("missing.ttf");
        assertTrue(fontFellBack());
    }

    @Test
    public void measuresPaddedAndWrappedText() {
        int[] plain = text.measureText("Hello world", FONT, 20f, 0f, 0f, 0);
        int[] padded = text.measureText("Hello world", FONT, 20f, 3f, 4f, 0);
        // Padding goes on both sides: 3 across adds 6 and 4 down adds 8, so a plain 100 by 24
        // becomes 106 by 32.
        assertArrayEquals(new int[] { plain[0] + 6, plain[1] + 8 }, padded);
        // Half the unwrapped width forces "Hello world" onto more lines, so the wrapped width must
        // fit within that half.
        int[] wrapped = text.measureText("Hello world", FONT, 20f, 0f, 0f, plain[0] / 2);
        assertTrue(Arrays.toString(wrapped), wrapped[0] <= plain[0] / 2);
    }

    @Test
    public void drawsIntoAPowerOfTwoTexture() {
        int[] measured = text.measureText("Hello world", FONT, 20f, 3f, 4f, 0);
        for (int align = 0; align < 3; align++) {
            int[] sizes = draw("Hello world", align, 0);
            assertEquals(measured[0], sizes[0]);
            assertEquals(measured[1], sizes[1]);
            // Each texture side must be the smallest power of two holding the text, e.g. width 130
            // needs 256: at least 130, under 260, one bit set.
            for (int axis = 0; axis < 2; axis++)
                assertTrue(Arrays.toString(sizes), sizes[axis + 2] >= sizes[axis] && sizes[axis + 2] < 2 * sizes[axis]
                        && Integer.bitCount(sizes[axis + 2]) == 1);
        }
        // Empty text yields all zero sizes.
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, text.drawText("", FONT, 20f, 0, 0, 0f, 0f, 0f, false,
                0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f));
        // Only alignments 0 to 2 are valid; 3 must throw with this message.
        try {
            draw("Hello", 3, 0);
            throw new AssertionError("alignment 3 accepted");
        } catch (RuntimeException expected) {
            assertEquals("Invalid value for tacoAlign of (3)", expected.getMessage());
        }
    }
}
