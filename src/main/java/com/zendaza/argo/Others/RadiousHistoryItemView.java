/*
 * Round thumbnail of the call-history strip (history_content_image); drawn like RadiusImageView.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.util.AttributeSet;

public class RadiousHistoryItemView extends RadiusImageView {

    public RadiousHistoryItemView(Context context) {
        super(context);
    }

    public RadiousHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
