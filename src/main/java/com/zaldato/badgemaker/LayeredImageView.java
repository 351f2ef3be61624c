package com.zaldato.badgemaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An ImageView that draws a stack of drawables over its own content, in the order they were added.
 * The view wants the size that its layers cover.
 */
public class LayeredImageView extends ImageView {
    private final ArrayList<Layer> layers = new ArrayList<>();

    public LayeredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a layer drawn at the drawable's own size. */
    public Layer addLayer(Drawable drawable) {
        return addLayer(drawable, null, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /** Adds a layer drawn at the given size, through the matrix when there is one. */
    public Layer addLayer(Drawable drawable, Matrix matrix, int width, int height) {
        drawable.setBounds(0, 0, width, height);
        drawable.setCallback(this);
        Layer layer = new Layer(drawable, matrix);
        layers.add(layer);
        requestLayout();
        invalidate();
        return layer;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        for (Layer layer : layers) {
            if (layer.drawable == who) {
                return true;
            }
        }
        return super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (Layer layer : layers) {
            RectF area = layer.area();
            width = Math.max(width, (int) Math.ceil(area.right));
            height = Math.max(height, (int) Math.ceil(area.bottom));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Layer layer : layers) {
            int saved = canvas.save();
            if (layer.matrix != null) {
                canvas.concat(layer.matrix);
            }
            layer.drawable.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /** One drawable of the stack, with the matrix it is drawn through. */
    public static class Layer {
        final Drawable drawable;
        final Matrix matrix;

        Layer(Drawable drawable, Matrix matrix) {
            this.drawable = drawable;
            this.matrix = matrix;
        }

        RectF area() {
            RectF area = new RectF(drawable.getBounds());
            if (matrix != null) {
                matrix.mapRect(area);
            }
            return area;
        }
    }
}
