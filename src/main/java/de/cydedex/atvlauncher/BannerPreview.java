/*
 * Shows a 320×180 banner preview by rendering into a fixed bitmap and scaling that bitmap to the
 * view in onDraw. render() chooses one of three modes: a placeholder when there is no source
 * image, the custom image stretched to full size, or generated artwork. Generated artwork is the
 * palette background, the scaled logo and label text laid out by BannerLayout. Setters update
 * state and call render() before invalidating. Fonts are loaded from assets once and shared by all
 * instances.
 */
package de.cydedex.atvlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Accessible preview of the app's TV banner. */
final class BannerPreview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * All rendering happens at banner size; the view's own size only affects scaling in onDraw.
     */
    private final Bitmap preview = Bitmap.createBitmap(BannerLayout.WIDTH, BannerLayout.HEIGHT,
        Bitmap.Config.ARGB_8888);

    private Bitmap source;
    private boolean custom;
    private BannerPalette color = BannerPalette.SLATE;
    private String label;

    private static Typeface latinFont;
    private static Typeface cjkFont;

    BannerPreview(Context context, String label, Bitmap source, boolean custom) {
        super(context);
        this.source = source;
        this.custom = custom;
        this.label = label;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        render();
    }

    /**
     * Rasterizes the app icon drawable at 192×192 for use as a logo source.
     */
    static Bitmap defaultLogo(Context context) {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Drawable drawable = context.getDrawable(R.drawable.icon);
        drawable.setBounds(0, 0, 192, 192);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    void setArtwork(Bitmap newSource, boolean newCustom) {
        setArtwork(newSource, newCustom, color);
    }

    void setArtwork(Bitmap newSource, boolean newCustom, BannerPalette newColor) {
        source = newSource;
        custom = newCustom;
        color = newColor;
        render();
        invalidate();
    }

    void setColor(BannerPalette newColor) {
        if (color == newColor) {
            return;
        }
        // The color is stored even for custom artwork, so a later switch back to generated artwork
        // uses it.
        color = newColor;
        // A user-supplied banner fills the whole preview, so the color doesn't show.
        if (!custom) {
            render();
            invalidate();
        }
    }

    /**
     * Synchronized so concurrent first calls load each typeface only once.
     */
    private static synchronized Typeface font(Context context, boolean cjk) {
        if (cjk) {
            if (cjkFont == null) {
                cjkFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/DroidSansFallbackFull.ttf");
            }
            return cjkFont;
        }
        if (latinFont == null) {
            latinFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/DejaVuSans-Bold.ttf");
        }
        return latinFont;
    }

    void setLabel(String newLabel) {
        label = newLabel;
        // Custom artwork remains unchanged; generated artwork follows the new label.
        if (!custom) {
            render();
        }
        // Invalidates even for custom artwork, because the content description includes the label.
        invalidate();
    }

    @Override
    public CharSequence getContentDescription() {
        return source == null ? "Banner preview unavailable for this image"
            : "TV banner preview: " + label;
    }

    private void render() {
        preview.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(preview);
        if (source == null) {
            canvas.drawColor(Ui.SURFACE);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(17);
            paint.setColor(Ui.MUTED);
            String message = "Preview unavailable";
            canvas.drawText(message,
                (BannerLayout.WIDTH - paint.measureText(message)) / 2f, 96, paint);
            return;
        }
        if (custom) {
            canvas.drawBitmap(source, null, new Rect(0, 0, BannerLayout.WIDTH,
                BannerLayout.HEIGHT), paint);
            return;
        }
        // Painted one pixel row at a time, because background(y) can differ per row.
        for (int y = 0; y < BannerLayout.HEIGHT; y++) {
            paint.setColor(color.background(y));
            canvas.drawRect(0, y, BannerLayout.WIDTH, y + 1, paint);
        }
        int[] logo = BannerLayout.logoBounds(source.getWidth(), source.getHeight());
        canvas.drawBitmap(source, null, new Rect(logo[0], logo[1],
            logo[0] + logo[2], logo[1] + logo[3]), paint);
        Rect measurement = new Rect();
        // The measuring lambda changes the shared paint's typeface and size, so both are set again
        // below before drawing.
        BannerLayout layout = BannerLayout.create(label, (text, pointSize, cjk) -> {
            paint.setTypeface(font(getContext(), cjk));
            // Point sizes are converted to pixels at 4/3 pixels per point, both for measuring and
            // for drawing.
            paint.setTextSize(pointSize * 4f / 3f);
            paint.getTextBounds(text, 0, text.length(), measurement);
            return measurement.width();
        });
        paint.setTypeface(font(getContext(), layout.cjk));
        paint.setTextSize(layout.pointSize * 4f / 3f);
        paint.setColor(color.text);
        for (int index = 0; index < layout.lines.length; index++) {
            // Each line's baseline is firstBaseline plus lineHeight for each earlier line.
            canvas.drawText(layout.lines[index], BannerLayout.TEXT_X,
                layout.firstBaseline + layout.lineHeight * index, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawBitmap applies the paint's alpha, so any color left over from render() is replaced
        // with opaque white.
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(preview, null, new Rect(0, 0, getWidth(), getHeight()), paint);
    }
}
