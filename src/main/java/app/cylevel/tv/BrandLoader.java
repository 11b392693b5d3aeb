/*
 * Draws a looping loading animation of the logo. On each size change the logo is rasterised into a
 * square bitmap. That bitmap is drawn as a faint grey copy, with a full-colour copy revealed from
 * bottom to top above it. Attaching to a window starts a repeating 2.4 s linear animator that
 * writes phase and invalidates; detaching cancels it. In each cycle, phase 0–0.65 fills the colour
 * copy and 0.65–0.85 pulses a glow with a slight scale-up. Phase 0.85–1 fades the colour copy out.
 */
package app.cylevel.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class BrandLoader extends View {
    private static final long CYCLE_MS = 2400L;
    private static final float DRAW_PART = 0.65F;
    private static final float HOLD_PART = 0.85F;

    private final Drawable logo;
    private final Paint grey = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint colour = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int glowColour;
    private Bitmap image;
    private ValueAnimator animator;
    private float phase;

    BrandLoader(Context context, int color) {
        super(context);
        glowColour = color;
        logo = context.getDrawable(R.drawable.ic_luma);
        ColorMatrix monochrome = new ColorMatrix();
        monochrome.setSaturation(0f);
        grey.setColorFilter(new ColorMatrixColorFilter(monochrome));
        grey.setAlpha(60);
        setContentDescription(Brand.NAME);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The bitmap side is three quarters of the shorter edge, so a 400x300 view gives 225. A
        // zero size or missing drawable leaves image unchanged, possibly null.
        int size = Math.min(width, height) * 3 / 4;
        if (size <= 0 || logo == null) return;
        image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        logo.setBounds(0, 0, size, size);
        logo.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        animator = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the field once into a local; it stays null until a positive size has been seen,
        // and nothing is drawn then.
        Bitmap current = image;
        if (current == null) return;
        int size = current.getWidth();
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        // phase 0.325 gives ease(0.5) = 0.5, so half of the colour logo shows.
        float fill = phase < DRAW_PART ? ease(phase / DRAW_PART) : 1f;
        float alpha = phase < HOLD_PART ? 1f : 1f - ((phase - HOLD_PART) / 0.15F);
        // The sine covers half a period across the 0.2-wide window, peaking at phase 0.75 with
        // pulse 1.
        float pulse = phase >= DRAW_PART && phase < HOLD_PART
                ? (float) Math.sin(((phase - DRAW_PART) / 0.2F) * Math.PI)
                : 0f;
        if (pulse > 0f) {
            float radius = size * .75f;
            // The centre colour keeps glowColour's RGB with alpha up to 110 at peak pulse, fading
            // to transparent at the radius.
            glow.setShader(new RadialGradient(getWidth() / 2f, getHeight() / 2f, radius,
                    new int[]{(glowColour & 0x00FFFFFF) | (Math.round(110f * pulse) << 24), 0}, null,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, glow);
        }
        float scale = 1f + .03f * pulse;
        canvas.save();
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(image, left, top, grey);
        colour.setAlpha(Math.round(255f * alpha));
        canvas.save();
        // The clip keeps the bottom fill fraction of the bitmap; fill 0.25 with size 200 reveals
        // the lowest 50 pixels.
        canvas.clipRect(left, top + size * (1f - fill), left + size, top + size);
        canvas.drawBitmap(image, left, top, colour);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Quadratic ease-in-out: ease(0.25) = 0.125 and ease(0.75) = 0.875.
     */
    private static float ease(float value) {
        return value < .5f ? 2f * value * value : 1f - (float) Math.pow(-2f * value + 2f, 2) / 2f;
    }
}
