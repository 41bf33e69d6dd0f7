/*
 * Clips the canvas to a rounded rectangle around the displayed image before ImageView draws, so
 * the image shows with corners of radius mRoundedSize, read from roundedSize with a default of 0,
 * which gives square corners. The clip rect is the drawable bounds mapped through the image
 * matrix, clamped to the content area and shifted by the padding.
 */
package ds.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ds.framework.R;

public class ImageViewRounded extends ImageView {
    private int mRoundedSize;

    public ImageViewRounded(Context context) {
        super(context);
    }

    public ImageViewRounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.DsView, defStyle, 0);

        mRoundedSize = attributes.getDimensionPixelSize(R.styleable.DsView_roundedSize, 0);

        attributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas){
        // With no drawable, no clip is applied and the view draws normally.
        Drawable d = getDrawable();
        if(d != null){
            Path clipPath = new Path();
            Matrix matrix = getImageMatrix();
            RectF rect = new RectF(d.getBounds());
            // The image matrix places the image relative to the content area, not to the view
            // edge.
            matrix.mapRect(rect);
            // The mapped rect is clamped to the content area inside the padding so the rounded
            // corners stay visible when the image overflows.
            if(rect.left < 0)
                rect.left = 0;
            if(rect.top < 0)
                rect.top = 0;
            if(rect.right > getWidth() - getPaddingLeft() - getPaddingRight())
                rect.right = getWidth() - getPaddingLeft() - getPaddingRight();
            if(rect.bottom > getHeight() - getPaddingTop() - getPaddingBottom())
                rect.bottom = getHeight() - getPaddingTop() - getPaddingBottom();
            // Shifts from content coordinates to view coordinates; e.g. with a view width of 200
            // and padding 10 per side, a mapped right of 300 is clamped to 180 and then becomes
            // 190, while a left of 0 becomes 10.
            rect.left += getPaddingLeft();
            rect.top += getPaddingTop();
            rect.right += getPaddingLeft();
            rect.bottom += getPaddingTop();

            clipPath.addRoundRect(rect, mRoundedSize, mRoundedSize, Path.Direction.CW);
            // The clip has to be set before super.onDraw so that the image drawing is limited by
            // it; a new Path is built on each draw.
            canvas.clipPath(clipPath);
        }

        super.onDraw(canvas);
    }
}
