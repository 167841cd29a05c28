/*
 * Builds the launcher's views in code. A shared palette, dp-to-pixel conversion and rounded shapes
 * feed factories for text, buttons, checkboxes, inputs, cards and library rows; each factory
 * either returns a styled view or adds it to a parent. Buttons and library rows share one surface
 * routine that sets padding, a focus-state background, click and focus handlers, and full-width
 * margins. In that routine, focused and pressed states switch to the accent fill with BG-colored
 * text. Library rows come either as Buttons or as two-child LinearLayouts, and updateLibraryRow
 * relies on that child order. To add a row with motion, call animateLibraryInsertion before
 * inserting it, then revealNewLibraryRow on the new view.
 */
package de.cydedex.atvlauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class Ui {
    /**
     * Palette as opaque ARGB ints. Every factory below draws from these, and BG doubles as the
     * text color on accent-filled states.
     */
    static final int BG = Color.rgb(11, 25, 24), SURFACE = Color.rgb(19, 36, 33),
            LIGHT = Color.rgb(27, 48, 43), ACCENT = Color.rgb(196, 245, 143),
            TEXT = Color.rgb(244, 248, 241), MUTED = Color.rgb(176, 194, 184),
            BORDER = Color.rgb(48, 72, 61);
    /**
     * Shared by the ChangeBounds shift of existing rows and the fade-in of the new row, so both
     * run for the same time.
     */
    static final long NEW_ROW_REVEAL_MS = 420L;
    /**
     * Default side margin in dp for controls; edge-aligned buttons and plain inputs pass 0
     * instead.
     */
    private static final int CONTROL_SIDE_DP = 3;

    /**
     * Rounds dp to whole pixels using the display density. For example, 3 dp gives 6 px at density
     * 2.0 and 5 px at density 1.5, because 4.5 rounds up.
     */
    static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

    /**
     * Corner radius 14 and stroke width 2 are raw pixels and are not passed through dp. A stroke
     * color of 0 means no outline, so a fully transparent stroke cannot be requested.
     */
    static GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(14);
        if (stroke != 0) drawable.setStroke(2, stroke);
        return drawable;
    }

    /**
     * StateListDrawable picks the first state set that matches, so focused and pressed must come
     * before the empty catch-all set. When idle, a primary control keeps the accent fill with no
     * outline, while others get the light fill with a border.
     */
    static StateListDrawable focus(boolean primary) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(ACCENT, Color.WHITE));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(ACCENT, Color.WHITE));
        drawable.addState(new int[0], shape(primary ? ACCENT : LIGHT, primary ? 0 : BORDER));
        return drawable;
    }

    /**
     * Size is in sp, the default unit of setTextSize. Line spacing adds 2 dp plus a 1.05
     * multiplier.
     */
    static TextView text(Context c, String value, int spSize, int color) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(spSize);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setLineSpacing(dp(c, 2), 1.05f);
        return view;
    }

    static TextView title(Context c, String value, int spSize) {
        TextView view = text(c, value, spSize, TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * Builds a header row with a fixed 32 dp height: a 28 dp logo hidden from accessibility, then
     * the name with weight 1 filling the rest. The name must stay the second child, because
     * brandSubtitle reads it at index 1.
     */
    static LinearLayout brand(Context c) {
        LinearLayout header = row(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, 32)));

        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.icon);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(logo, new LinearLayout.LayoutParams(dp(c, 28), dp(c, 28)));

        TextView name = title(c, "ATVLauncher", 18);
        // Characters from index 3 onward, the "Launcher" part, get the accent color; the first
        // three keep TEXT.
        SpannableString styled = new SpannableString("ATVLauncher");
        styled.setSpan(
                new ForegroundColorSpan(ACCENT),
                3,
                styled.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setText(styled);
        // The spoken label separates the words that the styled text runs together.
        name.setContentDescription("ATV Launcher");
        name.setIncludeFontPadding(false);
        name.setMaxLines(1);
        // When one line is too narrow, the text shrinks from 18 sp down to 12 sp in 1 sp steps.
        name.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams nameParams =
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        nameParams.leftMargin = dp(c, 8);
        header.addView(name, nameParams);

        return header;
    }

    /**
     * Creates the subtitle without adding it; the caller places it. Its size, spacing and width
     * are refit whenever the header or the subtitle lays out, so the subtitle spans the brand's
     * drawn width.
     */
    static TextView brandSubtitle(Context c, LinearLayout header) {
        TextView subtitle = text(c, "YOUR APPS. YOUR SCREEN.", 8, MUTED);
        subtitle.setMaxLines(1);
        subtitle.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView name = (TextView) header.getChildAt(1);
        Runnable fit = () -> {
            // Before the first layout both widths are 0, so any measurement would be meaningless.
            if (name.getWidth() == 0 || header.getWidth() == 0) return;

            // Brand width runs from the header's left edge to the end of the drawn name text,
            // capped at the header width. For example, a name left of 36 px with no padding and
            // 120 px of text gives 156.
            int brandWidth = Math.round(Math.min(
                    header.getWidth(),
                    name.getLeft() + name.getTotalPaddingLeft()
                            + name.getPaint().measureText(name.getText().toString())));
            if (brandWidth <= 0) return;

            String subtitleText = subtitle.getText().toString();
            TextPaint measure = new TextPaint(subtitle.getPaint());
            // Each run restarts from the 8 sp base, so an earlier shrink does not compound. If the
            // unspaced text is wider than the brand, the size scales down proportionally: 200 px
            // of text into 156 px gives 0.78 of the base size.
            float size = 8f * c.getResources().getDisplayMetrics().scaledDensity;
            measure.setTextSize(size);
            measure.setLetterSpacing(0f);
            float textWidth = measure.measureText(subtitleText);
            if (textWidth > brandWidth) size *= brandWidth / textWidth;

            measure.setTextSize(size);
            // Setting the size, spacing or width triggers another layout and therefore another
            // fit. Each write happens only when the value changes, so the repeated passes settle.
            if (Math.abs(subtitle.getTextSize() - size) > 0.01f)
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            // Binary search for the widest letter spacing that still fits the brand width.
            float low = 0f, high = 1f;
            // Spacing is measured in ems between 0 and 1. Sixteen halvings narrow it to about
            // 1/65536 em, and low only ever moves to a spacing that fits.
            for (int iteration = 0; iteration < 16; iteration++) {
                float spacing = (low + high) / 2f;
                measure.setLetterSpacing(spacing);
                if (measure.measureText(subtitleText) > brandWidth) high = spacing;
                else low = spacing;
            }
            if (Math.abs(subtitle.getLetterSpacing() - low) > 0.0001f)
                subtitle.setLetterSpacing(low);
            LinearLayout.LayoutParams layout =
                    (LinearLayout.LayoutParams) subtitle.getLayoutParams();
            // Pinning the width stops the subtitle from stretching past the brand under its
            // match-parent params.
            if (layout.width != brandWidth) {
                layout.width = brandWidth;
                subtitle.setLayoutParams(layout);
            }
        };
        // Listening on both views catches header resizes as well as subtitle relayouts after its
        // own changes.
        header.addOnLayoutChangeListener((v, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom)
                -> fit.run());
        subtitle.addOnLayoutChangeListener((v, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom)
                -> fit.run());
        return subtitle;
    }

    /**
     * Builds a card with three numbered steps joined by arrow connectors, followed by a muted
     * feature line.
     */
    static LinearLayout quickStartCard(Context c) {
        LinearLayout card = column(c);
        int padding = dp(c, 16);
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(shape(SURFACE, BORDER));
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.bottomMargin = dp(c, 12);
        card.setLayoutParams(cardParams);

        LinearLayout steps = row(c);
        steps.setGravity(Gravity.CENTER_VERTICAL);
        String[] labels = {"CHOOSE", "BUILD", "INSTALL"};
        // A connector goes before every step except the first, giving labels.length - 1 arrows.
        // With weight 1, the arrows split the space left after the wrap-content steps, which
        // spreads the steps across the row.
        for (int index = 0; index < labels.length; index++) {
            if (index > 0) {
                FrameLayout connector = new FrameLayout(c);
                ImageView arrow = new ImageView(c);
                arrow.setImageResource(R.drawable.ic_step_arrow);
                arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                connector.addView(
                        arrow,
                        new FrameLayout.LayoutParams(
                                dp(c, 24),
                                dp(c, 24),
                                Gravity.CENTER));
                steps.addView(
                        connector,
                        new LinearLayout.LayoutParams(0, dp(c, 24), 1));
            }
            LinearLayout step = row(c);
            step.setGravity(Gravity.CENTER_VERTICAL);
            // Badges read 01, 02 and 03, derived from the zero-based index.
            TextView number = title(c, "0" + (index + 1), 10);
            number.setTextColor(ACCENT);
            number.setGravity(Gravity.CENTER);
            number.setIncludeFontPadding(false);
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            badge.setColor(LIGHT);
            number.setBackground(badge);
            step.addView(number, new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
            TextView label = title(c, labels[index], 13);
            label.setIncludeFontPadding(false);
            label.setMaxLines(1);
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            labelParams.setMarginStart(dp(c, 8));
            step.addView(label, labelParams);
            steps.addView(step, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        card.addView(steps, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView details = text(c,
                "Custom icons • Automatic or custom TV banners • Apps & games "
                        + "• No ads or trackers", 14, MUTED);
        details.setIncludeFontPadding(false);
        LinearLayout.LayoutParams detailParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        detailParams.topMargin = dp(c, 10);
        card.addView(details, detailParams);

        return card;
    }

    /**
     * Standard button with the default side margin. edgeAlignedButton uses the same build with a
     * zero side margin and is never primary.
     */
    static Button button(Context c, String value, boolean primary, Runnable action) {
        return button(c, value, primary, action, CONTROL_SIDE_DP);
    }

    static Button edgeAlignedButton(Context c, String value, Runnable action) {
        return button(c, value, false, action, 0);
    }

    private static Button button(
            Context c, String value, boolean primary, Runnable action, int sideDp) {
        Button button = new Button(c);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(c, 48));
        // Focused text is BG against the accent fill. Unfocused primary text stays BG on its
        // accent idle fill, while other buttons use TEXT on the light fill. Pressed without focus
        // falls through to the second entry.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                new int[]{BG, primary ? BG : TEXT}));
        buttonSurface(button, primary, sideDp, action);
        return button;
    }

    /**
     * Shared by Buttons and library rows. It sets padding, a 48 dp minimum height, the focus
     * background, the click action and a slight vertical grow on focus, and it replaces any layout
     * params with full-width margins. Callers that need another background set it afterwards, as
     * navigationButton does.
     */
    private static void buttonSurface(View control, boolean primary, int sideDp,
                                      Runnable action) {
        Context c = control.getContext();
        control.setPadding(dp(c, 18), dp(c, 10), dp(c, 18), dp(c, 10));
        control.setMinimumHeight(dp(c, 48));
        control.setBackground(focus(primary));
        control.setOnClickListener(v -> action.run());
        // Focus grows the height by 1.5% over 120 ms, and the height shrinks back when focus
        // leaves.
        control.setOnFocusChangeListener((v, on) -> v.animate()
                .scaleY(on ? 1.015f : 1f).setDuration(120).start());
        control.setLayoutParams(controlMargins(c, sideDp, 4, 6));
    }

    /**
     * Full width and wrapped height; the horizontal margin applies to both sides.
     */
    private static LinearLayout.LayoutParams controlMargins(
            Context c, int horizontalDp, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        int side = dp(c, horizontalDp);
        params.setMargins(side, dp(c, topDp), side, dp(c, bottomDp));
        return params;
    }

    static Button iconButton(Context c, String value, int iconResource, Runnable action) {
        return iconButton(c, value, iconResource, false, action);
    }

    static Button iconButton(
            Context c, String value, int iconResource, boolean primary, Runnable action) {
        Button button = button(c, value, primary, action);
        setButtonIcon(button, iconResource);
        return button;
    }

    /**
     * Primary icon button. Its 8 dp icon gap overrides the 10 dp set by setButtonIcon.
     */
    static Button generateApkButton(Context c, Runnable action) {
        Button button = iconButton(
                c, "Generate my APK", R.drawable.ic_generate_apk, true, action);
        button.setCompoundDrawablePadding(dp(c, 8));
        return button;
    }

    /**
     * Without the downloaded flag, the button has no icon at all.
     */
    static Button libraryButton(Context c, String value, boolean downloaded, Runnable action) {
        Button button = button(c, value, false, action);
        if (downloaded) setButtonIcon(button, R.drawable.ic_tv_shortcut);
        return button;
    }

    /**
     * Must run after the text colors are set, because the icon's tint copies them. mutate gives
     * this button its own drawable, so tinting does not reach other users of the same resource.
     */
    private static void setButtonIcon(Button button, int iconResource) {
        Context c = button.getContext();
        Drawable icon = c.getDrawable(iconResource).mutate();
        icon.setTintList(button.getTextColors());
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(c, 10));
    }

    /**
     * Builds a focusable horizontal row that acts as a button, with the name at weight 1 on the
     * left and the timestamp on the right. The children are text-only visuals for accessibility,
     * and the row's own description carries both title and timestamp. updateLibraryRow expects the
     * name at index 0 and the time at index 1.
     */
    static LinearLayout libraryRow(
            Context c, String value, LibraryTimestamp timestamp, Runnable action) {
        // Created before the row so the onMeasure override can reach it.
        TextView time = text(c, timestamp.time, 13, MUTED);
        LinearLayout root = new LinearLayout(c) {
            @Override
            public CharSequence getAccessibilityClassName() {
                return Button.class.getName();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the timestamp width before the children measure, using the lesser of 260 dp
                // and 43% of the width inside padding. For example, 1000 px available at density 2
                // gives min(520, 430) = 430. Padding wider than the spec yields a negative limit,
                // which is clamped to 0. UNSPECIFIED specs carry no usable size, so the previous
                // cap stays.
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    int available = MeasureSpec.getSize(widthMeasureSpec)
                            - getPaddingLeft() - getPaddingRight();
                    int timestampLimit = Math.min(dp(c, 260), Math.round(available * 0.43f));
                    int timestampWidth = Math.max(0, timestampLimit);
                    // Written only on change, since setMaxWidth requests another layout.
                    if (time.getMaxWidth() != timestampWidth)
                        time.setMaxWidth(timestampWidth);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setFocusable(true);
        root.setContentDescription(value + "\n" + timestamp.description());
        buttonSurface(root, false, CONTROL_SIDE_DP, action);

        TextView name = text(c, value, 14, TEXT);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        styleRowText(name, R.drawable.ic_tv_shortcut, TEXT, 10);
        root.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        time.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        styleRowText(time, timestamp.event.icon, MUTED, 6);
        LinearLayout.LayoutParams timeParams =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        timeParams.setMarginStart(dp(c, 12));
        root.addView(time, timeParams);
        return root;
    }

    /**
     * Rows from libraryButton only get their title refreshed and ignore the timestamp. A null
     * timestamp leaves a row view untouched, title included. Each field is written only when it
     * differs, which avoids needless relayouts and accessibility events.
     */
    static void updateLibraryRow(View row, String title, LibraryTimestamp timestamp) {
        if (row instanceof Button) {
            TextView button = (TextView) row;
            if (!title.contentEquals(button.getText())) button.setText(title);
            return;
        }
        if (timestamp == null) return;
        LinearLayout root = (LinearLayout) row;
        TextView name = (TextView) root.getChildAt(0);
        TextView time = (TextView) root.getChildAt(1);
        if (!title.contentEquals(name.getText())) name.setText(title);
        if (!timestamp.time.contentEquals(time.getText())) time.setText(timestamp.time);
        String description = title + "\n" + timestamp.description();
        if (!description.equals(root.getContentDescription()))
            root.setContentDescription(description);
    }

    /**
     * Must be called before the children change, because beginDelayedTransition records the
     * current bounds and animates to the next layout. Only children present now become targets, so
     * a row inserted afterwards does not slide; revealNewLibraryRow animates it instead. Skipped
     * when system animations are off or no layout has happened yet, since there are no start
     * bounds.
     */
    static void animateLibraryInsertion(LinearLayout layout) {
        if (!ValueAnimator.areAnimatorsEnabled() || !layout.isLaidOut()) return;

        ChangeBounds transition = new ChangeBounds();
        transition.setDuration(NEW_ROW_REVEAL_MS);
        transition.setInterpolator(new DecelerateInterpolator());
        for (int index = 0; index < layout.getChildCount(); index++) {
            transition.addTarget(layout.getChildAt(index));
        }
        TransitionManager.beginDelayedTransition(layout, transition);
    }

    static void revealNewLibraryRow(View row) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;

        // The row's current values become the end state. For example, alpha 1 and translation 0
        // start at alpha 0.35 and 12 dp higher, which is -24 px at density 2.
        float finalAlpha = row.getAlpha();
        float finalTranslation = row.getTranslationY();
        float startTranslation = finalTranslation - dp(row.getContext(), 12);
        row.setAlpha(finalAlpha * 0.35f);
        row.setTranslationY(startTranslation);
        ObjectAnimator reveal = ObjectAnimator.ofPropertyValuesHolder(
                row,
                PropertyValuesHolder.ofFloat(
                        View.ALPHA, row.getAlpha(), finalAlpha),
                PropertyValuesHolder.ofFloat(
                        View.TRANSLATION_Y, startTranslation, finalTranslation));
        reveal.setDuration(NEW_ROW_REVEAL_MS);
        reveal.setInterpolator(new DecelerateInterpolator());
        // Cancelling on detach ends the animation, and onAnimationEnd then restores the final
        // values and removes this listener.
        View.OnAttachStateChangeListener detached =
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        reveal.cancel();
                    }
                };
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the exact end values even when the animation is cancelled midway.
                row.setAlpha(finalAlpha);
                row.setTranslationY(finalTranslation);
                row.removeOnAttachStateChangeListener(detached);
            }
        });
        row.addOnAttachStateChangeListener(detached);
        reveal.start();
    }

    /**
     * Scrolls an ancestor only when the row is not fully visible from top to bottom; horizontal
     * clipping is ignored. An unmeasured row is skipped. The scroll jumps instantly when
     * animations are disabled and animates otherwise.
     */
    static void revealVerticallyIfNeeded(View row) {
        int width = row.getWidth();
        int height = row.getHeight();
        if (width == 0 || height == 0) return;

        Rect visible = new Rect();
        // The local visible rect is in row coordinates, so full vertical visibility means top at 0
        // and bottom at the height.
        if (row.getLocalVisibleRect(visible) && visible.top <= 0 && visible.bottom >= height)
            return;

        row.requestRectangleOnScreen(
                new Rect(0, 0, width, height),
                !ValueAnimator.areAnimatorsEnabled());
    }

    /**
     * Focused and pressed both turn the text and icon BG so they read on the accent fill, and the
     * same list tints the start icon. Duplicating the parent state passes the row's focus to these
     * children, which never take focus themselves.
     */
    private static void styleRowText(
            TextView text, int icon, int normalTextColor, int iconPadding) {
        ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_pressed},
                        new int[0],
                },
                new int[]{
                        BG,
                        BG,
                        normalTextColor,
                });
        text.setDuplicateParentStateEnabled(true);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.setTextColor(textColor);
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        text.setCompoundDrawableTintList(textColor);
        text.setCompoundDrawablePadding(dp(text.getContext(), iconPadding));
    }

    /**
     * Adds itself to the parent with a zero top margin and a 6 dp bottom margin. Horizontal
     * padding is 0, so the box sits at the margin edge. The text and box tint switch to BG on
     * focus or press, against the accent background.
     */
    static CheckBox checkBox(LinearLayout parent, String value, boolean checked) {
        Context c = parent.getContext();
        CheckBox check = new CheckBox(c);
        check.setText(value);
        check.setTextSize(13);
        check.setChecked(checked);
        check.setPadding(0, dp(c, 6), 0, dp(c, 6));
        check.setBackground(focus(false));
        int[][] states = {
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        };
        check.setTextColor(new ColorStateList(
                states, new int[]{BG, BG, TEXT}));
        check.setButtonTintList(new ColorStateList(
                states, new int[]{BG, BG, ACCENT}));
        parent.addView(check, controlMargins(c, CONTROL_SIDE_DP, 0, 6));
        return check;
    }

    /**
     * Entries marked selected show a surface fill with an accent outline and accent text. Focus
     * and press come first in both state lists, so a focused selected button looks like any other
     * focused one.
     */
    static Button navigationButton(
            Context c, String value, boolean selected, Runnable action) {
        Button button = button(c, value, false, action);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(ACCENT, Color.WHITE));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(ACCENT, Color.WHITE));
        drawable.addState(new int[]{android.R.attr.state_selected}, shape(SURFACE, ACCENT));
        drawable.addState(new int[0], shape(LIGHT, BORDER));
        button.setBackground(drawable);
        button.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[0]
                },
                new int[]{BG, BG, ACCENT, TEXT}));
        button.setSelected(selected);
        return button;
    }

    static LinearLayout column(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Adds a spacer 1 px wide and height dp tall; it only adds vertical space in a column.
     */
    static void gap(LinearLayout parent, int height) {
        View view = new View(parent.getContext());
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(parent.getContext(), height)));
    }

    static TextView paragraph(LinearLayout parent, String value) {
        return paragraph(parent, value, 14);
    }

    /**
     * Adds muted 14 sp text at full width with bottomMargin in dp; the shorter overload uses 14.
     */
    static TextView paragraph(LinearLayout parent, String value, int bottomMargin) {
        TextView view = text(parent.getContext(), value, 14, MUTED);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(parent.getContext(), bottomMargin);
        parent.addView(view, params);
        return view;
    }

    /**
     * Adds an unindented input with a plain length cap; builderInput differs only by using the
     * default side margin.
     */
    static EditText input(
            LinearLayout parent, String label, String value, String hint, int maxLength) {
        return input(
                parent,
                label,
                value,
                hint,
                new InputFilter.LengthFilter(maxLength),
                0);
    }

    static EditText builderInput(
            LinearLayout parent, String label, String value, String hint, int maxLength) {
        return input(
                parent,
                label,
                value,
                hint,
                new InputFilter.LengthFilter(maxLength),
                CONTROL_SIDE_DP);
    }

    /**
     * The filter keeps only the part of an insertion that Rules accepts. Returning null leaves the
     * edit as typed, while a shorter subsequence drops the rest; for example, acceptedEnd equal to
     * start drops the whole insertion.
     */
    static EditText shortcutNameInput(LinearLayout parent, String value) {
        return input(
                parent,
                "Shortcut name  ·  3–20 characters  ·  Use | for a line break",
                Rules.limitShortcutName(value),
                "e.g. My App",
                (source, start, end, dest, destStart, destEnd) -> {
                    int acceptedEnd = Rules.shortcutNameInsertionEnd(
                            source, start, end, dest, destStart, destEnd);
                    if (acceptedEnd == end) return null;
                    return source.subSequence(start, acceptedEnd);
                },
                CONTROL_SIDE_DP);
    }

    /**
     * Adds a label and then the field to the parent, both with the same side margins. setFilters
     * replaces the filter array with only the given filter.
     */
    private static EditText input(
            LinearLayout parent, String label, String value, String hint,
            InputFilter filter, int horizontalDp) {
        Context c = parent.getContext();
        parent.addView(
                text(c, label, 13, MUTED),
                controlMargins(c, horizontalDp, 0, 0));
        EditText input = new EditText(c);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(TEXT);
        input.setHintTextColor(0xff79958a);
        input.setText(value);
        input.setHint(hint);
        input.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // Focused fields switch to the light fill with an accent outline. Focus is listed first,
        // so it wins over the catch-all.
        input.setBackground(new StateListDrawable() {{
            addState(new int[]{android.R.attr.state_focused}, shape(LIGHT, ACCENT));
            addState(new int[0], shape(SURFACE, BORDER));
        }});
        input.setFilters(new InputFilter[]{filter});
        // Plain text without keyboard suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        parent.addView(
                input,
                controlMargins(c, horizontalDp, 6, 16));
        return input;
    }
}
