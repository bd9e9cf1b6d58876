// Stand-in for the material-menu library (com.balysv:material-menu), which no registry here serves.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A toolbar navigation icon of three lines that shows a burger, a back arrow or an X, and morphs
 * between them.
 */
public class MaterialMenuDrawable extends Drawable {

    /** The shapes the icon can show. */
    public enum IconState {
        BURGER, ARROW, X
    }

    /** Line width, in units of the 24-unit icon box. */
    public enum Stroke {
        THIN(2f);

        final float width;

        Stroke(float width) {
            this.width = width;
        }
    }

    private static final float BOX = 24f;
    private static final int SIZE_DP = 24;
    private static final long MORPH_DURATION_MS = 300L;

    /** Each state: three lines of x1, y1, x2, y2, alpha in the 24-unit box. */
    private static float[][] linesOf(IconState state) {
        switch (state) {
            case ARROW:
                return new float[][]{{5f, 12f, 12f, 5f, 1f}, {5f, 12f, 19f, 12f, 1f}, {5f, 12f, 12f, 19f, 1f}};
            case X:
                return new float[][]{{6f, 6f, 18f, 18f, 1f}, {12f, 12f, 12f, 12f, 0f}, {6f, 18f, 18f, 6f, 1f}};
            case BURGER:
            default:
                return new float[][]{{5f, 7f, 19f, 7f, 1f}, {5f, 12f, 19f, 12f, 1f}, {5f, 17f, 19f, 17f, 1f}};
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState iconState = IconState.BURGER;
    private float[][] lines = linesOf(IconState.BURGER);
    private ValueAnimator animator;
    private int alpha = 255;
    private final int colorAlpha;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        size = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.width);
        paint.setColor(color);
        colorAlpha = paint.getAlpha();
    }

    public IconState getIconState() {
        return iconState;
    }

    /** Shows the state at once. */
    public void setIconState(IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        iconState = state;
        lines = linesOf(state);
        invalidateSelf();
    }

    /** Morphs from the shape shown now to the given state. */
    public void animateIconState(IconState state) {
        if (animator != null) {
            animator.cancel();
        }
        final float[][] from = lines;
        final float[][] to = linesOf(state);
        iconState = state;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(MORPH_DURATION_MS);
        animator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            float[][] current = new float[to.length][];
            for (int i = 0; i < to.length; i++) {
                current[i] = new float[to[i].length];
                for (int j = 0; j < to[i].length; j++) {
                    current[i][j] = from[i][j] + (to[i][j] - from[i][j]) * t;
                }
            }
            lines = current;
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float scale = Math.min(bounds.width(), bounds.height()) / BOX;
        int save = canvas.save();
        canvas.translate(bounds.left + (bounds.width() - BOX * scale) / 2f, bounds.top + (bounds.height() - BOX * scale) / 2f);
        canvas.scale(scale, scale);
        for (float[] line : lines) {
            if (line[4] <= 0f) {
                continue;
            }
            paint.setAlpha(Math.round(alpha * line[4] * colorAlpha / 255f));
            canvas.drawLine(line[0], line[1], line[2], line[3], paint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
