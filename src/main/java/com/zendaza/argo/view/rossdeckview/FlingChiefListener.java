/*
 * Callbacks of a card moved by FlingChief.
 */
package com.zendaza.argo.view.rossdeckview;

import android.view.View;

public interface FlingChiefListener {

    interface Actions {
        /** The card was let go past a border; false keeps it (it returns instead). */
        boolean onDismiss(FlingChief.Direction direction, View view);

        /** The card has left the screen. */
        boolean onDismissed(View view);

        /** The card was let go short of a border; false leaves it where it is. */
        boolean onReturn(View view);

        /** The card is back in place. */
        boolean onReturned(View view);

        boolean onTapped();

        boolean onDoubleTapped();
    }

    interface Proximity {
        /**
         * While dragging: how near the card is to each border of its parent, from 0 (in place) to 1,
         * as {left, top, right, bottom}.
         */
        void onProximityUpdate(float[] proximities, View view);
    }
}
