/*
 * ViewPager whose pages can be swiped by hand only on one page (setSwipeablePage). A page index the
 * adapter does not have turns hand swiping off, so the pages are changed from code alone (tabs).
 * Until setSwipeablePage is called it behaves as a plain ViewPager.
 */
package com.zendaza.argo.Others;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private int swipeablePage = -1;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeablePage(int page) {
        swipeablePage = page;
    }

    private boolean canSwipe() {
        return swipeablePage < 0 || getCurrentItem() == swipeablePage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onTouchEvent(ev);
    }
}
