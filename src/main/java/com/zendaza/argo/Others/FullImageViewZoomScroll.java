/*
 * Pinch zoom and one-finger pan for a full-screen ImageView that shows its picture fitted to the
 * view (fitCenter). The zoom and pan are applied to the view itself (scale and translation), so
 * they do not depend on the size of the drawable the image loader puts in it. setImageWidth and
 * setImageHeight give the picture's own size, which the two fit modes need.
 */
package com.zendaza.argo.Others;

import android.view.MotionEvent;
import android.widget.ImageView;

public class FullImageViewZoomScroll {

    private static final float MAX_ZOOM = 4f;

    private final ImageView mView;
    private int mImageWidth;
    private int mImageHeight;
    // The scale of the last fit; zooming out stops there.
    private float mMinScale = 1f;

    private float mLastRawX;
    private float mLastRawY;
    private float mStartDistance;
    private float mStartScale;

    public FullImageViewZoomScroll(ImageView view) {
        mView = view;
    }

    public void setImageWidth(int w) {
        mImageWidth = w;
    }

    public void setImageHeight(int h) {
        mImageHeight = h;
    }

    /**
     * Scales the fitted picture so its width fills the view width.
     */
    public void setWidthFit() {
        float fitted = Math.min((float) mView.getWidth() / mImageWidth, (float) mView.getHeight() / mImageHeight);
        applyFit(mView.getWidth() / (mImageWidth * fitted));
    }

    /**
     * Shows the whole picture, as fitted by the view.
     */
    public void setPageFit() {
        applyFit(1f);
    }

    private void applyFit(float scale) {
        // A zero size (unreadable file or view not laid out yet) gives NaN or infinity; keep 1.
        if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0) {
            scale = 1f;
        }
        mMinScale = scale;
        setScale(scale);
        mView.setTranslationX(0);
        mView.setTranslationY(0);
    }

    private void setScale(float scale) {
        mView.setScaleX(scale);
        mView.setScaleY(scale);
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mStartDistance = screenDistance(event);
                mStartScale = mView.getScaleX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    if (mStartDistance > 0) {
                        float scale = mStartScale * screenDistance(event) / mStartDistance;
                        setScale(Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, scale)));
                    }
                } else if (!Float.isNaN(mLastRawX)) {
                    mView.setTranslationX(mView.getTranslationX() + event.getRawX() - mLastRawX);
                    mView.setTranslationY(mView.getTranslationY() + event.getRawY() - mLastRawY);
                }
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on screen starts a new pan at its next move.
                mLastRawX = Float.NaN;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Distance between the first two pointers in screen pixels. Event coordinates are in the
     * view's unscaled space, so they are multiplied by the current scale.
     */
    private float screenDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy) * mView.getScaleX();
    }
}
