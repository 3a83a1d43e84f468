package ch.qnd.Wetterkarten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a map fitted to the view; a pinch zooms it about the fingers' focus and, while zoomed, a
 * one-finger drag pans it instead of flipping the page.
 */
public class TouchImageView extends AppCompatImageView {

    static final float MIN_SCALE = 1f;
    static final float MAX_SCALE = 5f;

    private final Matrix zoomMatrix = new Matrix();
    // Zoom relative to the fitted map, between MIN_SCALE and MAX_SCALE.
    private float scale = MIN_SCALE;
    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(MIN_SCALE / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                if (getScaleType() != ScaleType.MATRIX) {
                    // Starts from the fitted matrix that FIT_CENTER drew with.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                scale *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                moveBy(0, 0);
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pager must not take a pinch for a page flip.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && scale > MIN_SCALE) {
                    moveBy(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Goes on from the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * While zoomed the map can scroll as long as an edge of it lies outside the view in that
     * direction, so the pager flips the page only at the map's edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= MIN_SCALE) {
            return false;
        }
        RectF shown = shownRect();
        return direction < 0 ? Math.round(shown.left) < 0 : Math.round(shown.right) > getWidth();
    }

    private RectF shownRect() {
        RectF shown = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        zoomMatrix.mapRect(shown);
        return shown;
    }

    /**
     * Pans by dx, dy, but keeps the map covering the view, or centred where it is smaller than the
     * view; back at MIN_SCALE the map is fitted again.
     */
    private void moveBy(float dx, float dy) {
        if (scale <= MIN_SCALE) {
            scale = MIN_SCALE;
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        zoomMatrix.postTranslate(dx, dy);
        RectF shown = shownRect();
        zoomMatrix.postTranslate(keepInside(shown.left, shown.right, getWidth()),
                keepInside(shown.top, shown.bottom, getHeight()));
        setImageMatrix(zoomMatrix);
    }

    private static float keepInside(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
