/*
 * The main screen's drawer layout (main_drawer_layout). It adds nothing to DrawerLayout; the layout
 * names it by this class.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
