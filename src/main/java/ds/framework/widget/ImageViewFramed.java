/*
 * Draws an image view and then, if a frame drawable is set, paints that drawable over it, sized to
 * the scaled image plus padding. The frame comes from the frameSrc attribute or from setFrame,
 * which invalidates so that the next onDraw uses it. The per-side frame sizes are read from
 * attributes and kept in fields.
 */
package ds.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ds.framework.R;

public class ImageViewFramed extends ImageView {
    private Drawable mFrame;
    private int mFrameSize;
    private int mFrameSizeTop;
    private int mFrameSizeBottom;
    private int mFrameSizeRight;
    private int mFrameSizeLeft;

    public ImageViewFramed(Context context) {
        super(context);
    }

    public ImageViewFramed(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewFramed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.DsView, defStyle, 0);

        // -1 is the fallback when frameSrc is absent, leaving mFrame null so that onDraw skips the
        // frame.
        int frameRes = attributes.getResourceId(R.styleable.DsView_frameSrc, -1);
        if(frameRes != -1)
            mFrame = context.getResources().getDrawable(frameRes);

        // a single frame size applies to every side, otherwise each side is read separately
        mFrameSize = attributes.getDimensionPixelSize(R.styleable.DsView_frameSize, -1);
        // getDimensionPixelSize returns the -1 default only when frameSize is unset, and the
        // per-side values then default to 0.
        if(mFrameSize != -1) {
            mFrameSizeTop = mFrameSize;
            mFrameSizeBottom = mFrameSize;
            mFrameSizeRight = mFrameSize;
            mFrameSizeLeft = mFrameSize;

        }else {
            mFrameSizeTop = attributes.getDimensionPixelSize(R.styleable.DsView_frameSizeTop, 0);
            mFrameSizeBottom = attributes.getDimensionPixelSize(R.styleable.DsView_frameSizeBottom, 0);
            mFrameSizeRight = attributes.getDimensionPixelSize(R.styleable.DsView_frameSizeRight, 0);
            mFrameSizeLeft = attributes.getDimensionPixelSize(R.styleable.DsView_frameSizeLeft, 0);
        }

        // The TypedArray is recycled only after every value has been read, since it must not be
        // used afterwards.
        attributes.recycle();
    }

    /**
     * Replaces the frame with the given drawable resource and invalidates to force a redraw; an
     * unknown id makes getDrawable throw.
     */
    public void setFrame(int frameRes){
        mFrame = getContext().getResources().getDrawable(frameRes);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas){
        // The image is drawn first so that the frame lands on top of it.
        super.onDraw(canvas);
        if(mFrame != null) {
            Drawable d = getDrawable();
            // Without an image there is no size to fit, so no frame is drawn.
            if(d != null) {
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                int w, h;
                Matrix matrix = getImageMatrix();
                RectF rect = new RectF(d.getBounds());
                // Maps the drawable bounds through the image matrix to get the displayed size;
                // e.g. 100x50 bounds scaled by 2 give 200x100, and with padding 10 on each side
                // w=220 and h=120.
                matrix.mapRect(rect);
                w = Math.round(rect.width()) + getPaddingLeft() + getPaddingRight();
                h = Math.round(rect.height()) + getPaddingTop() + getPaddingBottom();
                // Clamps to the view so that an overflowing image gives a frame no bigger than the
                // view; with a view width of 200, the 220 above becomes 200.
                if(w > getWidth())
                  w = getWidth();
                if(h > getHeight())
                  h = getHeight();
                // The bounds start at 0,0, the view's top-left corner, not at the image's mapped
                // offset.
                mFrame.setBounds(0, 0, w, h);
                // The OR is zero only when both scroll values are zero, which skips the translate;
                // otherwise the canvas is shifted by the scroll and then restored, so the frame
                // stays fixed in the visible area.
                if ((scrollX | scrollY) == 0) {
                    mFrame.draw(canvas);
                } else {
                    canvas.translate(scrollX, scrollY);
                    mFrame.draw(canvas);
                    canvas.translate(-scrollX, -scrollY);
                }
            }
        }
    }
}
