/*
 * Shows one image from a Uri and lets the user pan, pinch-zoom, double-tap zoom, and drag the
 * fitted image down. On each layout the bitmap is decoded again and a fit scale is computed. The
 * view listens to its own touches and splits events between a one-finger drag handler, a
 * two-finger pinch handler and a gesture detector for taps. mImageMatrix is the working transform
 * and mSavedImageMatrix the baseline each gesture starts from. onDraw centers or clamps whatever
 * matrix is current before drawing. When the image is not zoomed, a downward drag moves the whole
 * view and reports progress through OnStateChangedListener, which must be set before such touches
 * because those calls don't check it for null.
 */
package com.velnenor.album.cinema.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GestureDetectorCompat;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.util.ThumbnailUtils;

/**
 * It's ImageView to Pinch and double tapped on Camera Screen Grab.
 */
public class ScreenGrabCustomImageView extends AppCompatImageView implements View.OnTouchListener {

    private static final String TAG = ScreenGrabCustomImageView.class.getSimpleName();

    /**
     * Android Matrix keeps 9 values; index 0 is the X scale, 4 the Y scale, 2 the X translation
     * and 5 the Y translation.
     */
    private static final int MATRIX_VALUES_NUM = 9;

    /*
     * Maximum size of the thumbnail loaded for display.
     */
    private static final int IMAGE_SIZE = 2048;
    private static final float DEFAULT_SCALE = 1.0f;    // Defines the original scale factor.
    private static final float DOUBLE_TAP_SCALE = 2.0f; // Defines scale with zooming by double tap.

    /**
     * Milliseconds, passed to Animation.setDuration.
     */
    private static final int ANIMATION_SCALE_DURATION = 200;

    /**
     * Non-null from when a double-tap animation is built until its end callback clears it.
     */
    private DoubleTapAnimation mAnimation;

    /**
     * Raw downward finger travel in pixels that, on release, completes the swipe instead of
     * snapping the view back.
     */
    private static final int SWIPE_DOWN_THRESHOLD_PX = 400;

    /* Tolerance above the initial scale for treating the image as zoomed. */
    private static final float APPROXIMATE_SCALE = 0.1f;

    /*
     * Sets the limit for zooming view. (default is 5.0)
     */
    private static final float MAX_SCALE = 5.0f;

    /*
     * Minimum distance between two pointers to start zooming.
     */
    private static final float SPAN_LIMIT = 10.0f;

    /*
     * Touch handling modes.
     */
    private static final int MODE_NONE = 0;
    /**
     * DRAG is set on the first finger down, ZOOM only when a second finger starts far enough from
     * the first, and NONE on release or cancel.
     */
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    /**
     * TRANSLATING is reported while zoomed or while the view is being dragged down, NONE when back
     * at the fit scale.
     */
    public enum ImageState {
        NONE, TRANSLATING
    }

    /*
     * Defines Uri Corresponding to ImageView Object. It is used for generating Bitmap.
     */
    private Uri mImageUri = null;
    /**
     * Replaced on every layout; holds the broken-image drawable when the thumbnail can't be
     * loaded.
     */
    private Bitmap mBitmap = null;

    private OnStateChangedListener mStateChangedListener;

    private PointF mMidPoint = new PointF();    // Center point for Scaling.
    private PointF mMovePoint = new PointF();   // Press Move point.
    /**
     * Raw screen coordinates, which ignore this view's own translationY, so the swipe distance
     * stays correct while the view moves.
     */
    private PointF mDownPoint = new PointF();

    private Matrix mImageMatrix = new Matrix();   // Matrix corresponding to Attached image.
    /**
     * Baseline captured at gesture boundaries; actionDown copies it into mImageMatrix and pinch
     * scaling is applied relative to it.
     */
    private Matrix mSavedImageMatrix = new Matrix();

    private float mInitialScale = DEFAULT_SCALE;    // Scale that fits the image in the view.

    private GestureDetectorCompat mGestureDetector;

    /**
     * Pointer distance when the pinch started; getScale divides by it and it is set only after
     * passing SPAN_LIMIT.
     */
    private float mSpan = 0f;
    private int mMode = MODE_NONE;

    /**
     * True while the placeholder is shown; it blocks pinch and double-tap zoom.
     */
    private boolean mIsBroken = false;

    public ScreenGrabCustomImageView(Context context) {
        super(context);
        initialize(context);
    }

    public ScreenGrabCustomImageView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    public ScreenGrabCustomImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initialize(context);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The drag handler goes first; pointer events and moves outside drag mode fall through to
        // the pinch handler. The gesture detector sees every event, so taps and double taps are
        // still detected.
        int actionId = event.getAction() & MotionEvent.ACTION_MASK;
        boolean isHandled = onTouchDragEvent(event, actionId);

        if (!isHandled) {
            isHandled = onTouchPointerEvent(event, actionId);
        }

        isHandled |= mGestureDetector.onTouchEvent(event);

        return isHandled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A width of 0 means the view hasn't been measured yet and no fit scale can be computed.
        if (getWidth() == 0) {
            return;
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        drawInitialize();
    }

    /**
     * Uses the X scale (index 0) for both centering calls and the Y scale for the Y clamp, then
     * redraws with the adjusted matrix.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Matrix matrix = super.getImageMatrix();
        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];

        /*
         * While zooming, draw once and then clear with black before drawing again
         * with the corrected matrix.
         */
        if (mMode == MODE_ZOOM) {
            super.onDraw(canvas);
            matrix = super.getImageMatrix();
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC_OVER);
        }

        matrix.getValues(matrixDataFloats);

        /*
         * Center the image in the view when it is smaller than the view, and
         * keep it from scrolling out of the display.
         */
        setCenteringY(mBitmap, matrixDataFloats[0], matrix);
        setCenteringX(mBitmap, matrixDataFloats[0], matrix);
        checkAndSetXPosition(mBitmap, matrixDataFloats[0], matrix);
        checkAndSetYPosition(mBitmap, matrixDataFloats[4], matrix);

        super.setImageMatrix(matrix);
        super.onDraw(canvas);
    }

    /*
     * Sets Uri Corresponding to Contents Attached in ImageView.
     */
    public void setImageUri(Uri uri) {
        // A null Uri keeps the previous one; the image is only loaded at the next layout.
        if (uri == null) {
            return;
        }
        mImageUri = uri;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    /* Initialization */
    private void initialize(Context context) {
        // MATRIX scale type is needed for setImageMatrix to control where the bitmap is drawn.
        setScaleType(ImageView.ScaleType.MATRIX);
        setOnTouchListener(this);

        mGestureDetector = new GestureDetectorCompat(context, new OnGestureListener());
    }

    /* Mode initialization */
    private void setMode(int mode) {
        mMode = mode;
    }

    /* Drawing initialization */
    private void drawInitialize() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }

        if (mImageUri == null) {
            return;
        }

        mBitmap = ThumbnailUtils.getImageThumbnail(getContext(), mImageUri, IMAGE_SIZE);
        mIsBroken = false;
        if (mBitmap == null) {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cine_arch_image_broken_thumb);
            mIsBroken = true;
        }
        super.setImageBitmap(mBitmap);

        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        // These values are read before scaling; the fit scale is applied only while the X scale is
        // exactly 1, so a matrix already scaled on an earlier layout is left as it is.
        mImageMatrix.getValues(matrixDataFloats);

        /*
         * Scale that fits the whole bitmap in the view.
         */
        mInitialScale = getInitialScale(mBitmap);

        setCenteringY(mBitmap, mInitialScale, mImageMatrix);
        if (matrixDataFloats[0] == DEFAULT_SCALE) {
            mImageMatrix.postScale(mInitialScale, mInitialScale);
            mSavedImageMatrix.set(mImageMatrix);
        }
        super.setImageMatrix(mImageMatrix);
    }

    /**
     * Takes the smaller ratio so the whole bitmap fits: a 1080x1920 view and a 2048x1536 bitmap
     * give min(0.527, 1.25) = 0.527.
     */
    private float getInitialScale(Bitmap bitmap) {
        if (bitmap == null) {
            return DEFAULT_SCALE;
        }

        float currentWidth = super.getWidth();
        float currentHeight = super.getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        float scaleWidth = currentWidth / bitmapWidth;
        float scaleHeight = currentHeight / bitmapHeight;

        return Math.min(scaleWidth, scaleHeight);
    }

    /*
     * onTouchEvent Callback
     * Handle usual Drag-Touch in onTouchEvent, and send bool of Event handled.
     */
    private boolean onTouchDragEvent(MotionEvent event, int actionId) {
        boolean ret = true;
        switch (actionId) {
            case MotionEvent.ACTION_DOWN:
                actionDown(event);
                setMode(MODE_DRAG);
                break;
            // The mode is cleared before actionUp, and the matrix is saved so the next gesture
            // starts from the result of this one.
            case MotionEvent.ACTION_UP:
                setMode(MODE_NONE);
                actionUp(event);
                mSavedImageMatrix.set(super.getImageMatrix());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move outside drag mode returns false here and is then offered to the pinch
                // handler.
                if (mMode == MODE_DRAG) {
                    actionMove(event);
                    // Updated after actionMove, which measures each pan step from the previous
                    // move point.
                    mMovePoint.set(event.getX(), event.getY());
                    break;
                }
                ret = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                setMode(MODE_NONE);
                actionCancel(event);
                mSavedImageMatrix.set(super.getImageMatrix());
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    private boolean onTouchPointerEvent(MotionEvent event, int actionId) {
        boolean ret = true;
        ViewParent parent = getParent();
        switch (actionId) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom mode is entered only if the fingers are at least SPAN_LIMIT apart.
                // Interception is disallowed either way, so an enclosing scrolling parent can't
                // take the two-finger gesture.
                if (actionPointerDown(event)) {
                    setMode(MODE_ZOOM);
                }
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Below the zoom tolerance the matrix is reset to the bare fit scale, which also
                // clears translation. This snap-back only runs when a listener is set. The
                // remaining finger doesn't pan until a new down event, because the mode is now
                // NONE.
                setMode(MODE_NONE);
                if (mStateChangedListener != null) {
                    if (isScaled()) {
                        mStateChangedListener.onStateChanged(ImageState.TRANSLATING);
                    } else {
                        mImageMatrix.setScale(mInitialScale, mInitialScale);
                        mStateChangedListener.onStateChanged(ImageState.NONE);
                        super.setImageMatrix(mImageMatrix);
                    }
                }
                mSavedImageMatrix.set(super.getImageMatrix());
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_ZOOM) {
                    ret = actionPointerMove(event);
                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /*
     * Sets a single value of the Matrix.
     */
    private void setValueToMatrix(int matrixIndex, float axisValue, Matrix matrix) {
        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        matrix.getValues(matrixDataFloats);
        matrixDataFloats[matrixIndex] = axisValue;
        matrix.setValues(matrixDataFloats);
    }

    /*
     * X axis centering Image.
     */
    private void setCenteringX(Bitmap bitmap, float scale, Matrix matrix) {
        if (bitmap == null) {
            return;
        }

        float currentWidth = super.getWidth();
        float newImgWidth = bitmap.getWidth() * scale;

        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        matrix.getValues(matrixDataFloats);

        float currentAxisXDelta = currentWidth - newImgWidth;
        if (currentAxisXDelta <= 0) {
            return;
        }

        float newAxisX = (currentAxisXDelta / 2);
        setValueToMatrix(Matrix.MTRANS_X, newAxisX, matrix);
    }

    /*
     * Y axis centering Image.
     */
    private void setCenteringY(Bitmap bitmap, float scale, Matrix matrix) {
        if (bitmap == null) {
            return;
        }

        float currentHeight = super.getHeight();
        float newImgHeight = bitmap.getHeight() * scale;

        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        matrix.getValues(matrixDataFloats);

        float currentAxisY = currentHeight - newImgHeight;
        if (currentAxisY <= 0) {
            return;
        }

        /* Set Y Axis to Center. */
        float newAxisY = (currentAxisY / 2);
        setValueToMatrix(Matrix.MTRANS_Y, newAxisY, matrix);
    }

    /*
     * X Axis Scrolling Limits.
     */
    private void checkAndSetXPosition(Bitmap bitmap, float scale, Matrix matrix) {
        if (bitmap == null) {
            return;
        }

        float currentWidth = super.getWidth();
        float newImgWidth = bitmap.getWidth() * scale;

        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        matrix.getValues(matrixDataFloats);

        float currentAxisX = matrixDataFloats[Matrix.MTRANS_X];

        if (currentWidth > newImgWidth) {   // Have Image-width smaller that Scaling-width.
            return;
        }

        if (currentAxisX > 0) {     // To right side when change axis-x.
            setValueToMatrix(Matrix.MTRANS_X, 0, matrix);
            return;
        }

        float currentAxixXDelta = newImgWidth + currentAxisX;
        if (currentAxixXDelta < currentWidth) {     // To left side when change axis-x.
            setValueToMatrix(Matrix.MTRANS_X, currentAxisX + (currentWidth - currentAxixXDelta),
                    matrix);
            return;
        }
    }

    /*
     * Y Axis Scrolling Limits.
     */
    private void checkAndSetYPosition(Bitmap bitmap, float scale, Matrix matrix) {
        if (bitmap == null) {
            return;
        }

        float currentHeight = super.getHeight();
        float newImgHeight = bitmap.getHeight() * scale;

        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        matrix.getValues(matrixDataFloats);

        float currentAxisY = matrixDataFloats[Matrix.MTRANS_Y];

        if (currentHeight > newImgHeight) {     // Have Image-height smaller than Scaling-height.
            return;
        }

        /* Do not allow axis-y to overflow */
        if (currentAxisY > 0) {
            setValueToMatrix(Matrix.MTRANS_Y, 0, matrix);
            return;
        }

        float currentAxixYDelta = newImgHeight + currentAxisY;
        if (currentAxixYDelta < currentHeight) {
            setValueToMatrix(
                    Matrix.MTRANS_Y, currentAxisY + (currentHeight - currentAxixYDelta), matrix);
            return;
        }
    }
    /*
     *
     * OnTouchEvent Callback method.
     * Manage Transform Event and transmit ImageMatrix to onDraw.
     * Perform ImageView Transform limiting to Image.
     */
    private void actionDown(MotionEvent event) {
        // View coordinates drive panning steps; raw coordinates drive the swipe-down distance.
        mMovePoint.set(event.getX(), event.getY());
        mDownPoint.set(event.getRawX(), event.getRawY());

        mImageMatrix.set(mSavedImageMatrix);
    }

    /**
     * Unzoomed, only a downward drag counts: a down point at raw y 500 and a move to 700 give
     * delta -200. If that exceeds the paging touch slop, the view is translated down 200 px and
     * both listener calls are made on every such move. Horizontal movement is ignored in that
     * case.
     */
    private void actionMove(MotionEvent event) {

        PointF moveCurrentPoint = new PointF(event.getX(), event.getY());
        float differentialValueX = moveCurrentPoint.x - mMovePoint.x;   // Previous movepoint.
        float differentialValueY = moveCurrentPoint.y - mMovePoint.y;

        if (!isScaled()) {
            int delta = (int) (mDownPoint.y - event.getRawY());
            if (delta < 0 && Math.abs(delta)
                    > ViewConfiguration.get(getContext()).getScaledPagingTouchSlop()) {
                setTranslationY(-delta);
                mStateChangedListener.onStateChanged(ImageState.TRANSLATING);
                mStateChangedListener.onSwipeDownStarted();
            }
            return;
        }

        // When zoomed, the pan is applied first and the result is then clamped to the view edges.
        mImageMatrix.postTranslate(differentialValueX, differentialValueY);

        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        mImageMatrix.getValues(matrixDataFloats);
        // Keep the image within the view bounds.
        checkAndSetXPosition(mBitmap, matrixDataFloats[0], mImageMatrix);
        checkAndSetYPosition(mBitmap, matrixDataFloats[4], mImageMatrix);
        super.setImageMatrix(mImageMatrix);
    }

    /**
     * Releasing more than 400 px below the down point hands the dismissal to the listener; a
     * shorter drag, or an upward one, puts the view back at translationY 0.
     */
    private void actionUp(MotionEvent event) {
        if (!isScaled()) {
            mStateChangedListener.onStateChanged(ImageState.NONE);
            int delta = (int) (mDownPoint.y - event.getRawY());
            if (delta < 0 && Math.abs(delta) > SWIPE_DOWN_THRESHOLD_PX) {
                mStateChangedListener.onSwipeDownFinished();
            } else {
                setTranslationY(0);
            }
        }
    }

    private void actionCancel(MotionEvent event) {
        if (!isScaled()) {
            mStateChangedListener.onStateChanged(ImageState.NONE);
            setTranslationY(0);
        }
    }

    /**
     * The midpoint of the first two pointers becomes the scaling pivot, and the current matrix
     * becomes the baseline for this pinch.
     */
    private boolean actionPointerDown(MotionEvent event) {
        float span = getSpan(event);

        /*
         * Ignore pointers that are too close together.
         */
        if (span < SPAN_LIMIT) {
            return false;
        }

        mSpan = span;

        float midX = event.getX(0) + event.getX(1);
        float midY = event.getY(0) + event.getY(1);
        mMidPoint.set(midX / 2, midY / 2);

        // Save image's Matrix.
        mSavedImageMatrix.set(super.getImageMatrix());
        return true;
    }

    /*
     * ACTION_POINTER operation do Calculate change-ratio using span distance when pressing down.
     */
    private boolean actionPointerMove(MotionEvent event) {
        float beforeScale = getMatrixScale(mSavedImageMatrix);
        float scale = getScale(event);
        float afterScale = beforeScale * scale;
        if (mIsBroken || afterScale < mInitialScale || afterScale > MAX_SCALE) {
            return false;
        }
        mImageMatrix.set(mSavedImageMatrix);
        mImageMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);

        super.setImageMatrix(mImageMatrix);

        return true;
    }

    /* Get the ratio from the initial interval of multiply. */
    private float getScale(MotionEvent event) {
        float newSpan = getSpan(event);
        return newSpan / mSpan;
    }

    /* Get the current scale value from the Matrix. */
    private float getMatrixScale(Matrix matrix) {
        float[] matrixDataFloats = new float[MATRIX_VALUES_NUM];
        matrix.getValues(matrixDataFloats);

        float scale = matrixDataFloats[Matrix.MSCALE_X];
        if (scale == 0f) {
            scale = 1f;
        }

        return scale;
    }

    /* Distance between the first two pointers. */
    private float getSpan(MotionEvent event) {
        // Uses pointers 0 and 1, so it needs at least two pointers in the event.
        float tempX = event.getX(0) - event.getX(1);
        float tempY = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(tempX * tempX + tempY * tempY);
    }

    private boolean isScaled() {
        float scale = getMatrixScale(mImageMatrix);
        // With a fit scale of 0.5 the image counts as zoomed only above 0.6.
        return scale > mInitialScale + APPROXIMATE_SCALE;
    }

    /**
     * Start animation to scale the image.
     *
     * @param duration the animation time.
     * @param event Motion events which happen.
     */
    private void startScaleAnimation(int duration, final MotionEvent event) {

        // Toggles between the fit scale and twice the fit scale, starting from the saved baseline.
        if ((mAnimation != null) && mAnimation.hasStarted()) {
            return; // We don't start animation during animating.
        }

        mImageMatrix.set(mSavedImageMatrix);
        final float changeScale;
        final ImageState state;
        if (isScaled()) {
            changeScale = mInitialScale;
            state = ImageState.NONE;
        } else {
            changeScale = mInitialScale * DOUBLE_TAP_SCALE;
            state = ImageState.TRANSLATING;
        }

        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                if (mStateChangedListener != null) {
                    mStateChangedListener.onStateChanged(state);
                }

                // Writes the exact target scale to remove drift left by the per-frame ratios; the
                // translation stays where the animation left it.
                setValueToMatrix(Matrix.MSCALE_X, changeScale, mImageMatrix);
                setValueToMatrix(Matrix.MSCALE_Y, changeScale, mImageMatrix);

                setImageMatrix(mImageMatrix);
                mSavedImageMatrix.set(mImageMatrix);
                mAnimation = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        };

        // When zooming out, the tap point is the pivot only if the current scale is above
        // DOUBLE_TAP_SCALE; otherwise the pivot is the absolute value of the current translation.
        if (isScaled()) {
            float[] values = new float[MATRIX_VALUES_NUM];
            mImageMatrix.getValues(values);
            if (values[0] > DOUBLE_TAP_SCALE) {
                mAnimation = new DoubleTapAnimation(values[0], mInitialScale, event.getX(), event.getY());
            } else {
                mAnimation = new DoubleTapAnimation(values[0], mInitialScale,
                        Math.abs(values[2]), Math.abs(values[5]));
            }
        } else {
            mAnimation = new DoubleTapAnimation(
                    mInitialScale, mInitialScale * DOUBLE_TAP_SCALE, event.getX(), event.getY());
        }

        mAnimation.setDuration(duration);
        mAnimation.setFillEnabled(true);
        mAnimation.setRepeatCount(0);
        mAnimation.setAnimationListener(listener);

        startAnimation(mAnimation);
    }

    /**
     * Scales an image.
     */
    private class DoubleTapAnimation extends ScaleAnimation {
        float mPivotX;
        float mPivotY;
        float mFromScale;
        float mToScale;

        public DoubleTapAnimation(float fromScale, float toScale, float pivotX, float pivotY) {
            super(fromScale, toScale, fromScale, toScale, pivotX, pivotY);

            mFromScale = fromScale;
            mToScale = toScale;
            mPivotX = pivotX;
            mPivotY = pivotY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float[] values = new float[MATRIX_VALUES_NUM];
            mImageMatrix.getValues(values);
            float targetScale = mFromScale + (mToScale - mFromScale) * interpolatedTime;
            float scale = targetScale / values[Matrix.MSCALE_X];
            mImageMatrix.postScale(scale, scale, mPivotX, mPivotY);

            setImageMatrix(mImageMatrix);
        }
    }
    /**
     * Logs each of the 9 matrix values at verbose level.
     */
    private void dumpMatrix(Matrix matrix) {
        float values[] = new float[MATRIX_VALUES_NUM];
        matrix.getValues(values);
        int index = 0;

        for (float value : values) {
            Log.v(TAG, "matrix value[" + index + "] = " + value);
            index++;
        }
    }

    /**
     * Double tap returns true even on the broken image, so the event is consumed either way. A
     * confirmed single tap, one not followed by a second tap, is turned into a click.
     */
    private final class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            /* Double TAP is disable in BROKEN IMAGE. */
            if (!mIsBroken) {
                startScaleAnimation(ANIMATION_SCALE_DURATION, event);
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return performClick();
        }
    }

    /**
     * Listener to be notified by drag start and finish.
     */
    public interface OnStateChangedListener {
        /**
         * Start handling swip down.
         */
        public void onSwipeDownStarted();

        /**
         * Finished handling swip down.
         */
        public void onSwipeDownFinished();

        /**
         * Called when image state will be changed.
         */
        public void onStateChanged(ImageState state);
    }
}
