/*
 * Told by KeyboardHeightProvider when the soft keyboard's height changes (0 = closed).
 */
package com.zendaza.argo.Utils;

public interface KeyboardHeightObserver {

    void onKeyboardHeightChanged(int height, int orientation);
}
