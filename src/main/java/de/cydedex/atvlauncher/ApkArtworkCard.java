/*
 * Builds a row of two artwork cards, an app logo and a TV banner, sized so both share one height
 * that fits the available width. Each card shows its bitmap, or a purple gradient with a striped
 * texture and an "Unavailable" label when the bitmap is null. Two overlays sit on the image: a
 * glow and a sweeping shine. A mouse hover sets the hovered state, and updateHighlight then lifts
 * the card, fades in the glow and runs an endless shine loop. The loop is cancelled on un-hover,
 * on loss of window focus and on detach.
 */
package de.cydedex.atvlauncher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Styled APK artwork preview that lifts and shines while hovered by a mouse. */
final class ApkArtworkCard extends FrameLayout {
    /**
     * Eases out steeply, so the lift covers most of its distance early and settles slowly.
     */
    private static final PathInterpolator LIFT = new PathInterpolator(.16f, 1f, .3f, 1f);
    private static final int PURPLE = 0xff8b5cf6;
    private static final int LAVENDER = 0xffa78bfa;

    private final FrameLayout imageFrame;
    /**
     * Overlay whose diagonal highlight band is moved by shineAnimation; it is added after the glow
     * so it draws on top.
     */
    private final Effect shine;
    private final Effect glow;
    /**
     * Last applied highlight state, so repeated state changes with the same result don't restart
     * the animations.
     */
    private boolean highlighted;
    private ValueAnimator shineAnimation;

    static LinearLayout previews(Context c, Bitmap logo, Bitmap banner) {
        ApkArtworkCard logoCard = new ApkArtworkCard(c, "Logo", logo);
        ApkArtworkCard bannerCard = new ApkArtworkCard(c, "TV banner", banner);
        int gap = Ui.dp(c, 16);
        // A missing bitmap falls back to a square logo ratio and a 16:9 banner ratio, so the
        // placeholder cards still get sensible widths.
        float logoRatio = logo == null ? 1f : logo.getWidth() / (float) logo.getHeight();
        float bannerRatio = banner == null ? 16f / 9f
                : banner.getWidth() / (float) banner.getHeight();
        // The shared height is worked out again on every measure, before the superclass measures
        // the children, so the cards follow any width change.
        LinearLayout row = new LinearLayout(c) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = Ui.dp(c, 100);
                if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                    // Left and right padding are zero here, so only the gap is subtracted.
                    // Example: 500 px wide, a 32 px gap, a 200 px cap and ratios 1 and 16/9 give
                    // (467 / 2.778) = 168 px. The cards are then 168 and 299 px wide, 499 px in
                    // total. The extra -1 keeps rounding from overflowing the width.
                    int width = MeasureSpec.getSize(widthSpec)
                            - getPaddingLeft() - getPaddingRight() - gap;
                    maxHeight = Math.max(1, Math.min(maxHeight,
                            (int) ((width - 1) / (logoRatio + bannerRatio))));
                }
                logoCard.sizeArtwork(logoRatio, maxHeight);
                bannerCard.sizeArtwork(bannerRatio, maxHeight);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.START | Gravity.TOP);
        row.setBaselineAligned(false);
        row.setPadding(0, Ui.dp(c, 10), 0, Ui.dp(c, 5));
        // Clipping is off, and the top padding matches the 10 dp lift, so a raised card and its
        // shadow can draw outside the row's bounds.
        row.setClipChildren(false);
        row.setClipToPadding(false);
        LinearLayout.LayoutParams left = wrap();
        left.setMarginEnd(gap);
        row.addView(logoCard, left);
        row.addView(bannerCard, wrap());
        return row;
    }

    /**
     * Builds the image frame, a centred label under it, and the two effect overlays.
     */
    private ApkArtworkCard(Context c, String label, Bitmap bitmap) {
        super(c);
        LinearLayout body = Ui.column(c);
        body.setClipChildren(false);
        addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        imageFrame = new FrameLayout(c);
        // Clips the image and both overlays to the 12 dp rounded corners of the frame's
        // background.
        imageFrame.setClipToOutline(true);
        // The 100 dp height is only a starting value; sizeArtwork replaces it during measurement.
        body.addView(imageFrame, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c, 100)));
        if (bitmap != null) {
            imageFrame.setBackground(rounded(c, Color.TRANSPARENT, 12));
            imageFrame.addView(image(c, bitmap),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else {
            GradientDrawable fallback = new GradientDrawable(
                    GradientDrawable.Orientation.BL_TR, new int[]{LAVENDER, PURPLE});
            fallback.setCornerRadius(Ui.dp(c, 12));
            imageFrame.setBackground(fallback);
            imageFrame.addView(new ImageTexture(c),
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView missing = Ui.text(c, "Unavailable", 12, Color.WHITE);
            missing.setGravity(Gravity.CENTER);
            imageFrame.addView(missing, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        Ui.gap(body, 6);
        TextView text = Ui.text(c, label, 14, Ui.TEXT);
        text.setGravity(Gravity.CENTER);
        body.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        glow = new Effect(c, false);
        imageFrame.addView(glow, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        shine = new Effect(c, true);
        imageFrame.addView(shine, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Hides the children from accessibility so the card reads as one item, e.g. "Logo preview"
        // or "TV banner unavailable".
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        setContentDescription(label + (bitmap == null ? " unavailable" : " preview"));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Sets the card width from the height, e.g. 168 px at 16/9 gives 299 px, with a minimum of 1
     * px. A relayout is requested only when the frame height actually changes, so remeasuring does
     * not loop.
     */
    private void sizeArtwork(float ratio, int height) {
        getLayoutParams().width = Math.max(1, Math.round(height * ratio));
        if (imageFrame.getLayoutParams().height != height) {
            imageFrame.getLayoutParams().height = height;
            imageFrame.requestLayout();
        }
    }

    @Override public boolean onHoverEvent(MotionEvent event) {
        // Touch, stylus and other non-mouse hover events keep the default handling. Every mouse
        // hover event is consumed, including moves.
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            return super.onHoverEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) setHovered(true);
        else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) setHovered(false);
        return true;
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The null check skips calls that arrive before the constructor has assigned the effect
        // views.
        if (shine != null) updateHighlight();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing window focus turns the highlight off even while the pointer is still over the
        // card.
        if (shine != null) updateHighlight();
    }

    private void updateHighlight() {
        // When system animations are disabled, durations drop to zero and the lift, scale and
        // shine loop are skipped. The elevation and glow still switch on.
        boolean on = hasWindowFocus() && isHovered();
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        if (highlighted == on) return;
        highlighted = on;
        animate().translationY(on && animate ? -Ui.dp(getContext(), 10) : 0)
                .translationZ(on ? Ui.dp(getContext(), 8) : 0).setDuration(animate ? 500 : 0)
                .setInterpolator(LIFT).start();
        imageFrame.animate()
                .translationY(on && animate ? -Ui.dp(getContext(), 5) : 0)
                .scaleX(on && animate ? 1.03f : 1f)
                .scaleY(on && animate ? 1.03f : 1f)
                .translationZ(on ? Ui.dp(getContext(), 4) : 0)
                .setDuration(animate ? 500 : 0).setInterpolator(LIFT).start();
        glow.animate().alpha(on ? 1f : 0f).setDuration(animate ? 500 : 0).start();
        // Cancels any running loop before deciding on a new one, so two shine loops never run at
        // once.
        stopLoops();
        if (on && animate) {
            shine.animate().alpha(1f).setDuration(300).start();
            // One sweep of the shine takes 3 s and repeats until stopLoops cancels it.
            shineAnimation = loop(3000, 0f, 1f);
            shineAnimation.addUpdateListener(a -> {
                shine.position = (float) a.getAnimatedValue();
                shine.invalidate();
            });
            shineAnimation.start();
        } else {
            shine.animate().alpha(0f).setDuration(animate ? 300 : 0).start();
        }
    }

    /**
     * Builds a linear, endlessly repeating float animator. The caller has to start it.
     */
    private static ValueAnimator loop(long duration, float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    private void stopLoops() {
        if (shineAnimation != null) {
            shineAnimation.cancel();
            shineAnimation = null;
        }
    }

    /**
     * Cancels the infinite shine loop so it does not keep running after the view leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() {
        stopLoops();
        super.onDetachedFromWindow();
    }

    private static GradientDrawable rounded(Context c, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(Ui.dp(c, radiusDp));
        return drawable;
    }

    private static ImageView image(Context c, Bitmap bitmap) {
        ImageView view = new ImageView(c);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    /**
     * Overlay that starts fully transparent. With sweep false it is a static radial glow from the
     * top centre. With sweep true it is a diagonal highlight band that moves with position, from 0
     * to 1.
     */
    private static final class Effect extends View {
        private final boolean sweep;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float position;

        Effect(Context c, boolean sweep) {
            super(c);
            this.sweep = sweep;
            setAlpha(0f);
        }

        /**
         * Shaders depend on the size, so they are rebuilt here. Zero sizes are skipped, which also
         * keeps the gradient radius positive.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (width <= 0 || height <= 0) return;
            if (sweep) {
                // The band runs from -15% to +15% of the width, slanting down across 28% of the
                // height. Because of CLAMP, the area outside the band stays at the transparent end
                // colours.
                float amount = width * .15f;
                paint.setShader(new LinearGradient(-amount, 0, amount, height * .28f,
                        new int[]{0x00ffffff, 0xaaffffff, 0x00ffffff},
                        new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
            } else {
                paint.setShader(new RadialGradient(width * .5f, 0, Math.max(width, height) * .78f,
                        new int[]{0x4d7c3aed, 0x007c3aed}, null, Shader.TileMode.CLAMP));
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!sweep) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                return;
            }
            // The shader is shifted by offset, and the rect is shifted back so it still covers the
            // view. Position 0 puts the band half a width to the left (offset -0.5w). Position
            // 0.25 puts it at the left edge, and position 1 puts it 1.5w right, well past the
            // view.
            float offset = getWidth() * (position * 2f - .5f);
            canvas.save();
            canvas.translate(offset, 0);
            canvas.drawRect(-offset, 0, getWidth() - offset, getHeight(), paint);
            canvas.restore();
        }
    }

    /**
     * Placeholder texture: faint repeating diagonal stripes, with a soft radial highlight near the
     * upper left.
     */
    private static final class ImageTexture extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Shader stripes;
        private Shader reflection;

        ImageTexture(Context c) { super(c); }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // A 3 dp gradient with REPEAT tiling, half coloured and half clear, gives hard-edged
            // diagonal stripes. Math.max keeps both sizes at least 1 px.
            float stripeWidth = Math.max(1, Ui.dp(getContext(), 3));
            stripes = new LinearGradient(0, 0, stripeWidth, stripeWidth,
                    new int[]{0x208b5cf6, 0x208b5cf6, 0x008b5cf6, 0x008b5cf6},
                    new float[]{0, .49f, .5f, 1}, Shader.TileMode.REPEAT);
            reflection = new RadialGradient(width * .3f, height * .3f,
                    Math.max(1, Math.min(width, height) * .3f), 0x33ffffff, 0x00ffffff,
                    Shader.TileMode.CLAMP);
        }

        /**
         * The paint is shared, so the shader is swapped between the stripe pass and the highlight
         * pass.
         */
        @Override protected void onDraw(Canvas canvas) {
            paint.setShader(stripes);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(reflection);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
