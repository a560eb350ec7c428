/*
 * Draws a contact's round avatar: setContact stores the initials and background color derived from
 * the name, then either starts a Glide load into this same view or leaves it empty. onDraw
 * branches on whether a drawable is present, so a loaded photo is drawn by the image view and,
 * otherwise, a gradient circle with a thin rim and centered initials is painted. Glide's request
 * is tied to this view and cleared when the view leaves the window.
 */
package com.renvobex.zesondialer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvobex.zesondialer.utils.AvatarUtils;

/**
 * Photo avatar for a contact: shows the contact photo URI (loaded with Glide) when present,
 * otherwise draws a gradient/initials circle.
 */
public class ContactAvatarView extends AppCompatImageView {

    /**
     * The paints are reused on every draw; circlePaint gets a new shader per frame and has it
     * removed right after the fill.
     */
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These defaults draw until setContact is first called.
     */
    private String initials = "?";
    private int bgColor = 0xFF4E58A2;

    public ContactAvatarView(Context context) { super(context); init(context, null); }
    public ContactAvatarView(Context context, AttributeSet attrs) { super(context, attrs); init(context, attrs); }
    public ContactAvatarView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context, attrs); }

    private void init(Context context, AttributeSet attrs) {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Typeface tf = Typeface.create("sans-serif-black", Typeface.NORMAL);
        if (tf == null) tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint.setTypeface(tf);
        rimPaint.setStyle(Paint.Style.STROKE);
        // One density unit is 1dp, so the rim is one dp wide on any screen.
        rimPaint.setStrokeWidth(dp());
        rimPaint.setColor(0x1A000000);
    }

    private float dp() { return getResources().getDisplayMetrics().density; }

    public void setContact(String name, String photoUri) {
        this.initials = AvatarUtils.initials(name);
        this.bgColor = AvatarUtils.colorForName(name);
        // Cancel a load still running for the previous contact and reset the target first, so a
        // previous photo never carries across a rebind, and swallow load failures so the
        // initials+gradient fallback shows instead.
        try { Glide.with(this).clear(this); } catch (RuntimeException ignored) {}
        resetImage();
        if (photoUri != null && !photoUri.isEmpty()) {
            try {
                Glide.with(this)
                        .load(photoUri)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(this);
            } catch (Exception ignored) {
                // The image is cleared again so a partly applied load cannot hide the drawn
                // fallback.
                resetImage();
            }
        }
    }

    private void resetImage() {
        setImageDrawable(null);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Any drawable, including one Glide has set, wins over the drawn avatar.
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth(), h = getHeight();
        // The shorter side sets the radius, so the circle fits a non-square view.
        float s = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f, r = s / 2f;

        // Gradient background derived from the color: lighter top-left, darker bottom-right.
        int c1 = lighten(bgColor, 0.16f);
        int c2 = darken(bgColor, 0.24f);
        circlePaint.setShader(new LinearGradient(0, 0, w, h, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, circlePaint);
        circlePaint.setShader(null);
        // A stroke is centred on its path, so insetting by the stroke width keeps the rim inside
        // the filled circle.
        canvas.drawCircle(cx, cy, r - rimPaint.getStrokeWidth(), rimPaint);

        textPaint.setTextSize(0.94f * r);
        // Ascent is negative and descent positive, so subtracting their average from cy centres
        // the glyph box vertically.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(initials, cx, baseline, textPaint);
    }

    private static int lighten(int c, float amount) {
        // Each channel is scaled and clamped to 255 and alpha is forced opaque; with the default
        // color, red 78 times 1.16 gives 90.
        int r = (int) Math.min(255, Color.red(c) * (1 + amount));
        int g = (int) Math.min(255, Color.green(c) * (1 + amount));
        int b = (int) Math.min(255, Color.blue(c) * (1 + amount));
        return Color.argb(255, r, g, b);
    }
    private static int darken(int c, float amount) {
        // Scaling down cannot pass 0, so no clamp is needed; red 78 times 0.76 gives 59.
        int r = (int) (Color.red(c) * (1 - amount));
        int g = (int) (Color.green(c) * (1 - amount));
        int b = (int) (Color.blue(c) * (1 - amount));
        return Color.argb(255, r, g, b);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancel any in-flight Glide request for this view.
        try { Glide.with(this).clear(this); } catch (RuntimeException ignored) {}
        // The clear runs before the superclass detach so a late load does not set an image on a
        // detached view.
        super.onDetachedFromWindow();
    }
}
