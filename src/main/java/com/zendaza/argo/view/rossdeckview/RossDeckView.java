/*
 * A deck of cards from an Adapter, item 0 on top with the next two stacked under it. Only the top
 * card moves (FlingChief); the listeners decide what a dismissed card means, typically removing
 * item 0 and calling notifyDataSetChanged, which rebuilds the deck.
 */
package com.zendaza.argo.view.rossdeckview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class RossDeckView extends FrameLayout {

    private static final int MAX_VISIBLE = 3;

    private Adapter mAdapter;
    private FlingChief.Direction[] mDirections = FlingChief.Direction.values();
    private FlingChiefListener.Actions mActionsListener;
    private FlingChiefListener.Proximity mProximityListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public RossDeckView(Context context) {
        super(context);
    }

    public RossDeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        refresh();
    }

    public void setDirections(FlingChief.Direction[] directions) {
        mDirections = directions;
        refresh();
    }

    public void setProximityListener(FlingChiefListener.Proximity listener) {
        mProximityListener = listener;
        refresh();
    }

    public void setActionsListener(FlingChiefListener.Actions listener) {
        mActionsListener = listener;
        refresh();
    }

    private void refresh() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // Added bottom card first, so item 0 is drawn on top.
        for (int i = Math.min(mAdapter.getCount(), MAX_VISIBLE) - 1; i >= 0; i--) {
            View card = mAdapter.getView(i, null, this);
            addView(card);
            if (i == 0) {
                new FlingChief(card, mDirections, mActionsListener, mProximityListener);
            }
        }
    }
}
