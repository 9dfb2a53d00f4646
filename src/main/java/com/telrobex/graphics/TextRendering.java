/*
 * Lays out text with StaticLayout and measures or rasterises it for OpenGL. measureText and
 * drawText share the same steps. Each builds a TextPaint with the cached typeface and pixel size.
 * Each lays the text out at its desired width, capped by a positive wrapWidth. Each then takes the
 * union of all line bounds, grown by the padding on each side. drawText goes on to paint the text
 * into a transparent power-of-two ARGB bitmap, with an optional border stroke first and a white
 * fill over it. It uploads that bitmap to the bound 2D texture and returns both the authored and
 * texture sizes. setGameActivity must be called before either method.
 */
package com.telrobex.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.telrobex.app.GameActivity;

public class TextRendering {
    /**
     * Slot positions in the returned int arrays. measureText fills only the two authored slots of
     * a length-2 array, while drawText fills all four.
     */
    static final int OUTBUFFER_INDEX_AUTHORED_SIZE_X = 0;
    static final int OUTBUFFER_INDEX_AUTHORED_SIZE_Y = 1;
    static final int OUTBUFFER_INDEX_TEXTURE_SIZE_X = 2;
    static final int OUTBUFFER_INDEX_TEXTURE_SIZE_Y = 3;
    static final int OUTBUFFER_SIZE_INFO_LEN = 4;

    // used to pass the current context
    private GameActivity _gameActivity;

    // cache of loaded fonts... to avoid loading the same font multiple times
    private FontCache _fonts = new FontCache();

    /**
     * Also points the font cache at the application's assets, which getTypeface needs on a cache
     * miss.
     */
    public void setGameActivity(GameActivity gameActivity) {
        _gameActivity = gameActivity;
        _fonts.setAssetManager(_gameActivity.getApplicationContext().getAssets());
    }

    private void assertGameActivityNotNull() {
        if(_gameActivity == null) {
            throw new RuntimeException("_gameActivity is null! _gameActivity should be initialized before calling this method.");
        }
    }

    /**
     * Font names are resolved under the activity's resource path, and the cache is keyed by that
     * full path.
     */
    private Typeface getTypeface(String fontName) {
        String fullFontName = _gameActivity.getRezPath() + fontName;
        return _fonts.getOrCreate(fullFontName);
    }

    /**
     * Loads the font into the cache ahead of use; the returned typeface is discarded.
     */
    public void loadFont(String fontName) {
        assertGameActivityNotNull();
        getTypeface(fontName);
    }

    public int[] measureText(
            String text,
            String fontName,
            float pixelSize,
            float paddingX,
            float paddingY,
            int wrapWidth
    ) {
        assertGameActivityNotNull();

        Typeface textTypeface = getTypeface(fontName);
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(textTypeface);
        textPaint.setTextSize(pixelSize);

        // Example: a desired width of 300.2 px rounds up to 301. With wrapWidth 200 the layout is
        // 200 wide and wraps. With wrapWidth 0 or less it stays 301 wide.
        final int requestedContentWidth = (int) Math.ceil(StaticLayout.getDesiredWidth(text, textPaint));
        final int contentWidth = (wrapWidth > 0) ? Math.min(requestedContentWidth, wrapWidth) : requestedContentWidth;
        final float spacingMultiplier = 1f;
        final float spacingAddition = 0f;
        final boolean includePadding = true;

        StaticLayout staticLayout = new StaticLayout(
                text,
                textPaint,
                contentWidth,
                Layout.Alignment.ALIGN_NORMAL,
                spacingMultiplier,
                spacingAddition,
                includePadding
        );
        int lineCount = staticLayout.getLineCount();

        Rect bounds = new Rect();
        Rect tmpBounds = new Rect();
        for(int lineNumber = 0; lineNumber < lineCount; ++lineNumber) {
            if(lineNumber == 0) {
                staticLayout.getLineBounds(0, bounds);
            } else {
                staticLayout.getLineBounds(lineNumber, tmpBounds);
                bounds.union(tmpBounds);
            }
        }
        // Padding is added on both sides before rounding up. For example, bounds of 200x48 with
        // padding 2.5 and 1 give ceil(205) by ceil(50), so 205x50.
        int authoredWidth = (int) Math.ceil(bounds.width() + 2*paddingX);
        int authoredHeight = (int) Math.ceil(bounds.height() + 2*paddingY);
        log(String.format("authoredWidth=(%s), authoredHeight=(%s).", authoredWidth, authoredHeight));

        int[] result = new int[2];
        // A zero in either dimension reports 0x0. With no lines the bounds stay empty, so this
        // happens only when the matching padding is also zero.
        if(authoredWidth != 0 && authoredHeight != 0) {
            result[OUTBUFFER_INDEX_AUTHORED_SIZE_X] = authoredWidth;
            result[OUTBUFFER_INDEX_AUTHORED_SIZE_Y] = authoredHeight;
        } else {
            result[OUTBUFFER_INDEX_AUTHORED_SIZE_X] = 0;
            result[OUTBUFFER_INDEX_AUTHORED_SIZE_Y] = 0;
        }
        return result;
    }

    /**
     * Maps 0, 1 and 2 to normal, centred and opposite alignment. Any other value throws before
     * anything is drawn.
     */
    private Layout.Alignment _convertTacoAlignToAndroidAlign(int tacoAlign) {
        Layout.Alignment result;
        if(tacoAlign == 0) {
            result = Layout.Alignment.ALIGN_NORMAL;
        } else if (tacoAlign == 1) {
            result = Layout.Alignment.ALIGN_CENTER;
        } else if (tacoAlign == 2) {
            result = Layout.Alignment.ALIGN_OPPOSITE;
        } else {
            throw new RuntimeException(String.format("Invalid value for tacoAlign of (%s)", tacoAlign));
        }
        return result;
    }

    public int[] drawText(
            String text,
            String fontName,
            float pixelSize,
            int tacoAlign,
            int wrapWidth,

            float borderWidth,

            float paddingX,
            float paddingY,

            boolean shouldShadow,
            float shadowRadius,
            float shadowOffsetX,
            float shadowOffsetY,

            float shadowRed,
            float shadowGreen,
            float shadowBlue,
            float shadowAlpha,

            float borderRed,
            float borderGreen,
            float borderBlue,
            float borderAlpha
    ) {
        assertGameActivityNotNull();
        // Widths at or below 0.0001 count as no border.
        boolean shouldBorder = borderWidth > 0.0001f;

        Layout.Alignment alignment = _convertTacoAlignToAndroidAlign(tacoAlign);
        Typeface textTypeface = getTypeface(fontName);

        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(textTypeface);
        textPaint.setTextSize(pixelSize);
        textPaint.setAntiAlias(true);

        // The paint used for layout carries the stroke settings from the start. The draw passes
        // below switch styles on this same paint.
        if(shouldBorder) {
            textPaint.setStrokeWidth(borderWidth);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            textPaint.setStyle(Paint.Style.FILL);
        }

        boolean doesShadow = false;
        if(shouldShadow){
            // A shadow is applied only when it is requested, visible (positive alpha) and has some
            // blur or offset. For example, radius 0 with offset (2, 2) and alpha 0.5 qualifies.
            doesShadow = (
                (shadowRadius != 0f || shadowOffsetX != 0f || shadowOffsetY != 0f) &&
                shadowAlpha > 0f
            );
        }

        if(doesShadow) {
            // setShadowLayer with a radius of 0 removes the shadow, so an offset-only shadow uses
            // a tiny radius instead.
            float shadowRadiusAdjusted = 0.001f;
            if(shadowRadius > 0f) {
                shadowRadiusAdjusted = shadowRadius;
            }

            // Components in 0..1 are scaled to 0..255 with truncation, so 0.5 becomes 127. The
            // shadow stays on the paint, so both the border pass and the fill pass cast it.
            int shadowColor = Color.argb((int)(shadowAlpha*255f), (int)(shadowRed*255f), (int)(shadowGreen*255f), (int)(shadowBlue*255f));
            textPaint.setShadowLayer(
                shadowRadiusAdjusted,
                shadowOffsetX,
                shadowOffsetY,
                shadowColor
            );
        }

        final int requestedContentWidth = (int) Math.ceil(StaticLayout.getDesiredWidth(text, textPaint));
        final int contentWidth = (wrapWidth > 0) ? Math.min(requestedContentWidth, wrapWidth) : requestedContentWidth;
        final float spacingMultiplier = 1f;
        final float spacingAddition = 0f;
        final boolean includePadding = true;

        StaticLayout staticLayout = new StaticLayout(
                text,
                textPaint,
                contentWidth,
                alignment,
                spacingMultiplier,
                spacingAddition,
                includePadding
        );

        Rect bounds = new Rect();
        Rect tmpBounds = new Rect();
        int lineCount = staticLayout.getLineCount();
        for(int lineNumber = 0; lineNumber < lineCount; ++lineNumber) {
            if(lineNumber == 0) {
                staticLayout.getLineBounds(0, bounds);
            } else {
                staticLayout.getLineBounds(lineNumber, tmpBounds);
                bounds.union(tmpBounds);
            }
        }


        // Negating the bounds' top-left moves the block to the origin. The padding then shifts it
        // inward, which matches the authored size computed below.
        int drawOffsetX = -bounds.left;
        int drawOffsetY = -bounds.top;
        int authoredWidth = (int) Math.ceil(bounds.width() + 2*paddingX);
        int authoredHeight = (int) Math.ceil(bounds.height() + 2*paddingY);

        // early exit if either the x or the y dimension is [0]
        if(authoredWidth == 0 || authoredHeight == 0) {
            log(String.format("Not creating bitmap, authoredSize=(%s, %s).", authoredWidth, authoredHeight));
            // Four zeros are returned and no bitmap is uploaded, so the bound texture is left
            // untouched.
            return new int[] {0, 0, 0, 0};
        }

        // get the texture size
        int bitmapSizeX = _nextPowerOfTwoGreaterOrEqualTo(authoredWidth);
        // Example: an authored size of 205x50 becomes a 256x64 texture, and both sizes are
        // returned.
        int bitmapSizeY = _nextPowerOfTwoGreaterOrEqualTo(authoredHeight);

        // create a bitmap
        log(String.format("Creating bitmap: size=(%s, %s)", bitmapSizeX, bitmapSizeY));
        Bitmap bitmap = Bitmap.createBitmap(bitmapSizeX, bitmapSizeY, Bitmap.Config.ARGB_8888);
        // Clearing to transparent keeps everything outside the glyphs empty in the texture,
        // including the power-of-two margin.
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        canvas.translate(drawOffsetX + paddingX, drawOffsetY + paddingY);

        try {
            // The border is stroked first and the white fill is drawn over it. The fill covers the
            // inner half of the stroke, so the border shows as an outline.
            if(shouldBorder) {
                int strokeAlpha = (int)(borderAlpha*255f);
                int strokeRed = (int)(borderRed*255f);
                int strokeGreen = (int)(borderGreen*255f);
                int strokeBlue = (int)(borderBlue*255f);
                int strokeColor = Color.argb(strokeAlpha, strokeRed, strokeGreen, strokeBlue);

                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(strokeColor);
                staticLayout.draw(canvas);
            }

            textPaint.setStyle(Paint.Style.FILL);
            // The fill is always white, whatever colours were passed in.
            textPaint.setColor(Color.WHITE);
            staticLayout.draw(canvas);
        } catch (Exception exception) {
            log(String.format("Error drawing text. Exception='%s'", exception));
        }

        int[] result = new int[OUTBUFFER_SIZE_INFO_LEN];
        result[OUTBUFFER_INDEX_AUTHORED_SIZE_X] = authoredWidth;
        result[OUTBUFFER_INDEX_AUTHORED_SIZE_Y] = authoredHeight;
        result[OUTBUFFER_INDEX_TEXTURE_SIZE_X] = bitmapSizeX;
        result[OUTBUFFER_INDEX_TEXTURE_SIZE_Y] = bitmapSizeY;

        // send the bitmap to the GL driver and destroy it
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The upload above goes to the texture currently bound to GL_TEXTURE_2D at mip level 0 on
        // the calling thread's GL context. The destination must therefore be bound first.
        // Recycling frees the pixels right after the upload, so the bitmap must not be used
        // afterwards.
        bitmap.recycle();

        return result;
    }

    /**
     * Doubles from 1 until it reaches x. For example, 5 gives 8, 64 gives 64, and 0 or 1 give 1.
     */
    private int _nextPowerOfTwoGreaterOrEqualTo(int x) {
        int nextPowOfTwo = 1;
        while(nextPowOfTwo < x) {
            nextPowOfTwo *= 2;
        }
        return nextPowOfTwo;
    }

    private void log(String msg) {
    }
}
