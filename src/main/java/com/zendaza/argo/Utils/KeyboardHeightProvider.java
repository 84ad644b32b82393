/*
 * Measures the soft keyboard while the window itself does not resize (ADJUST_NOTHING). A zero-wide,
 * full-height popup that resizes with the keyboard is laid over the activity; the part of the
 * screen below its visible frame is the keyboard height, reported to the observer whenever it
 * changes.
 */
package com.zendaza.argo.Utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class KeyboardHeightProvider {

    private final Activity mActivity;
    private final PopupWindow mPopup;
    private final View mPopupView;
    private final View mParentView;
    private KeyboardHeightObserver mObserver;
    private int mLastHeight;

    public KeyboardHeightProvider(Activity activity) {
        mActivity = activity;
        mPopupView = new View(activity);
        mPopup = new PopupWindow(mPopupView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(0));
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mParentView = activity.findViewById(android.R.id.content);
        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(this::onPopupLayout);
    }

    /**
     * Shows the popup; does nothing until the activity's window is attached.
     */
    public void start() {
        if (!mPopup.isShowing() && mParentView.getWindowToken() != null) {
            mPopup.showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        mObserver = null;
        mPopup.dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    private void onPopupLayout() {
        Point screen = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screen);
        Rect visible = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(visible);
        int height = Math.max(0, screen.y - visible.bottom);
        if (height != mLastHeight) {
            mLastHeight = height;
            if (mObserver != null) {
                mObserver.onKeyboardHeightChanged(height, mActivity.getResources().getConfiguration().orientation);
            }
        }
    }
}
