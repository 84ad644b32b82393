/*
 * Lets one view be dragged around its parent. Let go at half the parent's width (or height) or
 * further towards an allowed direction, it flies out that way; otherwise it slides back. Taps and
 * double taps are reported too.
 */
package com.zendaza.argo.view.rossdeckview;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The constructor sets it as the view's touch listener, so creating one is enough. The view's
 * translation holds the drag offset and goes back to zero when the view returns.
 */
public class FlingChief implements View.OnTouchListener {

    public enum Direction { LEFT, TOP, RIGHT, BOTTOM }

    /**
     * A direction wins only when its clamped proximity reaches 1, that is, once the view has moved
     * at least half the parent's size that way.
     */
    private static final float DISMISS_PROXIMITY = 1f;
    private static final long ANIMATION_MS = 200;

    private final View mView;
    private final Direction[] mDirections;
    private final FlingChiefListener.Actions mActions;
    private final FlingChiefListener.Proximity mProximity;
    private final GestureDetector mGestureDetector;
    private float mDownRawX;
    private float mDownRawY;

    @SuppressLint("ClickableViewAccessibility")
    FlingChief(View view, Direction[] directions, FlingChiefListener.Actions actions, FlingChiefListener.Proximity proximity) {
        mView = view;
        mDirections = directions;
        mActions = actions;
        mProximity = proximity;
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mActions != null && mActions.onTapped();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mActions != null && mActions.onDoubleTapped();
            }
        });
        view.setOnTouchListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the gesture detector first for taps. The touch is always consumed,
        // so the view's own click handling never runs.
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Storing the touch point minus the current translation lets a new drag continue
                // from the view's present offset. Example: translation 40 and a touch at 300 give
                // 260; moving to 350 then sets the translation to 90.
                mDownRawX = event.getRawX() - mView.getTranslationX();
                mDownRawY = event.getRawY() - mView.getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                mView.setTranslationX(event.getRawX() - mDownRawX);
                mView.setTranslationY(event.getRawY() - mDownRawY);
                if (mProximity != null) {
                    mProximity.onProximityUpdate(proximities(), mView);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * {left, top, right, bottom}: the drag towards each border over half the parent's size, in 0..1.
     */
    private float[] proximities() {
        View parent = (View) mView.getParent();
        // Half the parent's size, at least 1, so an unmeasured parent does not cause a division by
        // zero. Example: width 1000 and translation -250 give left 0.5 and right 0.
        float halfWidth = Math.max(1, parent.getWidth() / 2f);
        float halfHeight = Math.max(1, parent.getHeight() / 2f);
        float x = mView.getTranslationX();
        float y = mView.getTranslationY();
        return new float[]{
                clamp(-x / halfWidth), clamp(-y / halfHeight), clamp(x / halfWidth), clamp(y / halfHeight)};
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private void release() {
        float[] proximities = proximities();
        Direction chosen = null;
        for (Direction direction : mDirections) {
            float proximity = proximities[direction.ordinal()];
            // Only the directions in mDirections are considered. On a tie the earlier one keeps
            // the win, since a later one must be strictly greater.
            if (proximity >= DISMISS_PROXIMITY && (chosen == null || proximity > proximities[chosen.ordinal()])) {
                chosen = direction;
            }
        }
        // onDismiss can refuse the fling. A refusal falls through to the return branch below,
        // which then asks onReturn.
        if (chosen != null && mActions != null && mActions.onDismiss(chosen, mView)) {
            View parent = (View) mView.getParent();
            // The view flies out a full parent width or height along the chosen axis and keeps its
            // offset on the other axis.
            float x = chosen == Direction.LEFT ? -parent.getWidth() : chosen == Direction.RIGHT ? parent.getWidth() : mView.getTranslationX();
            float y = chosen == Direction.TOP ? -parent.getHeight() : chosen == Direction.BOTTOM ? parent.getHeight() : mView.getTranslationY();
            mView.animate().translationX(x).translationY(y).setDuration(ANIMATION_MS)
                    .withEndAction(() -> mActions.onDismissed(mView)).start();
        } else if (mActions == null || mActions.onReturn(mView)) {
            mView.animate().translationX(0).translationY(0).setDuration(ANIMATION_MS)
                    .withEndAction(() -> {
                        if (mActions != null) {
                            mActions.onReturned(mView);
                        }
                    }).start();
        }
    }
}
