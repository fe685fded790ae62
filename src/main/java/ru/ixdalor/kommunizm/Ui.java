/*
 * Builds the screens' shared views in code from a fixed dark palette and dp sizes: col is a
 * screen's root, head its title block, panel and card the boxed sections, and button, text and
 * label the parts placed in them. panel and the button states draw their boxes with rect, while
 * card swaps that box for a CardBg that adds a coloured bar on the left. Each builder returns a
 * new view and keeps nothing between calls.
 */
package ru.ixdalor.kommunizm;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Общий вид экранов: тёмный фон, кремовый текст, красные кнопки. */
public final class Ui {
    /**
     * ARGB colours with full alpha; RED serves as header bar, card accent and primary button fill.
     */
    static final int BG = 0xFF0E0E10, INK = 0xFFE8E8EA, CREAM = 0xFFF2E2C4, GREY = 0xFF8A8A93,
            RED = 0xFFD0202A, PANEL = 0xFF141417, STROKE = 0xFF26262B;

    private Ui() {}

    public static int dp(Context c, int v) {
        // Pixels are dp times density, rounded: at density 2.0, 16 dp gives 32 px; at 1.5, 1 dp
        // gives 1.5, which rounds to 2.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static Typeface serif(boolean bold) {
        return Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Корень экрана: вертикальная колонка на тёмном фоне. */
    public static LinearLayout col(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(BG);
        return l;
    }

    /** Шапка экрана: заголовок, под ним мелкая строка и красная черта. */
    public static LinearLayout head(Activity a, String title, String subtitle) {
        LinearLayout h = new LinearLayout(a);
        h.setOrientation(LinearLayout.VERTICAL);
        int p = dp(a, 16);
        h.setPadding(p, dp(a, 20), p, dp(a, 10));
        TextView t = text(a, title, CREAM, 24);
        t.setTypeface(serif(true));
        h.addView(t);
        // A null or empty subtitle adds no line, and the red bar still follows the title.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = text(a, subtitle, RED, 11);
            s.setLetterSpacing(0.15f);
            h.addView(s);
        }
        View bar = new View(a);
        bar.setBackgroundColor(RED);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(a, 48), dp(a, 3));
        lp.topMargin = dp(a, 8);
        h.addView(bar, lp);
        return h;
    }

    public static TextView text(Context c, String s, int colour, float sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(colour);
        t.setTextSize(sp);
        return t;
    }

    /** Подпись карточки: мелкие серые прописные. */
    public static TextView label(Context c, String s) {
        TextView t = text(c, s, GREY, 11);
        t.setLetterSpacing(0.12f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, dp(c, 6));
        return t;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(STROKE);
        // Math.max keeps the line at least one pixel tall when 1 dp rounds to zero.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, dp(c, 1)));
        lp.topMargin = dp(c, 8); lp.bottomMargin = dp(c, 8);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Кнопка: главная — красная заливка, прочие — тёмные с обводкой; нажатие светлее, выключенная тусклая.
     * Надпись сжимается по кнопке — от заданного размера до 8 sp — и не рвёт слов: строк в ней не больше, чем слов.
     */
    public static Button button(Context c, String s, boolean primary) {
        Button b = new Button(c) {
            @Override public void setTextSize(float sp) {
                // Every setTextSize call, including the one with 14 below, sets a uniform
                // auto-size range from 8 sp up to the given size in 1 sp steps instead of a fixed
                // size, so 14 yields 8 to 14 sp.
                setAutoSizeTextTypeUniformWithConfiguration(8, Math.round(sp), 1, TypedValue.COMPLEX_UNIT_SP);
            }
            @Override protected void onTextChanged(CharSequence t, int start, int before, int after) {
                // Caps lines at the new text's word count, so a label breaks only between words:
                // "★ Вступить" has two words and may take two lines, while empty text still allows
                // one.
                setMaxLines(Math.max(1, t.toString().trim().split("\\s+").length));
            }
            @Override public int getBaseline() { return -1; }   // в ряду кнопка в две строки стоит вровень с соседями
        };
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(14);
        int fill = primary ? RED : PANEL, line = primary ? RED : STROKE;
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so disabled is tested before
        // pressed, and the empty set goes last as the catch-all; placed first it would match every
        // state.
        bg.addState(new int[]{-android.R.attr.state_enabled}, rect(c, 0xFF1C1C20, 0xFF1C1C20));
        bg.addState(new int[]{android.R.attr.state_pressed}, rect(c, primary ? 0xFFF04048 : 0xFF2E2E34, primary ? 0xFFF04048 : GREY));
        bg.addState(new int[]{}, rect(c, fill, line));
        b.setBackground(bg);
        // Same first-match order: disabled text is dim grey, any other state white on primary
        // buttons and cream on the rest.
        b.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xFF55555C, primary ? 0xFFFFFFFF : CREAM}));
        int p = dp(c, 4);
        b.setPadding(p, dp(c, 2), p, dp(c, 2));
        return b;
    }

    private static GradientDrawable rect(Context c, int fill, int line) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, 6));
        g.setStroke(Math.max(1, dp(c, 1)), line);
        return g;
    }

    public static LinearLayout panel(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(rect(c, PANEL, STROKE));
        int p = dp(c, 14);
        l.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // The panel carries its own layout params, so addView without params keeps the full width
        // and the 12 dp gap below.
        lp.bottomMargin = dp(c, 12);
        l.setLayoutParams(lp);
        return l;
    }

    /** Панель с цветной чертой слева. */
    public static LinearLayout card(Context c, int accent) {
        LinearLayout l = panel(c);
        // The 18 dp left padding, wider than the others, leaves room beside the 3 dp bar.
        l.setBackground(new CardBg(accent, dp(c, 8), dp(c, 3), Math.max(1, dp(c, 1))));
        l.setPadding(dp(c, 18), dp(c, 14), dp(c, 14), dp(c, 14));
        return l;
    }

    /** Скруглённая тёмная карточка с цветной чертой слева и обводкой. */
    public static class CardBg extends Drawable {
        final int colour, radius, bar, stroke;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public CardBg(int colour, int radius, int bar, int stroke) {
            this.colour = colour; this.radius = radius; this.bar = bar; this.stroke = stroke;
        }

        @Override public void draw(Canvas cv) {
            RectF r = new RectF(getBounds());
            p.setStyle(Paint.Style.FILL); p.setColor(PANEL);
            // Fill first, then the bar, then the outline, so the outline lies over the bar's edge.
            cv.drawRoundRect(r, radius, radius, p);
            Path clip = new Path();
            clip.addRoundRect(r, radius, radius, Path.Direction.CW);
            // Clipping to the rounded rectangle makes the bar follow the left corners; save and
            // restore limit the clip to the bar alone.
            cv.save(); cv.clipPath(clip);
            p.setColor(colour);
            cv.drawRect(r.left, r.top, r.left + bar, r.bottom, p);
            cv.restore();
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke); p.setColor(STROKE);
            // A stroke is centred on its path, so insetting by half its width keeps it inside the
            // bounds: a 3 px stroke moves in by 1.5 px.
            float h = stroke / 2f;
            cv.drawRoundRect(new RectF(r.left + h, r.top + h, r.right - h, r.bottom - h), radius, radius, p);
        }

        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
        /**
         * Translucent because the rounded corners leave transparent pixels.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
