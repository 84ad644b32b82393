/*
 * The region filter: a CustomRadioDialog whose paid regions can be locked. Confirming an unlocked
 * region reports it through onConfirm; confirming a locked one reports onClickLockedItem(true)
 * instead, so the caller can charge for the unlock (and then call changeLockState(false)).
 */
package com.zendaza.argo.Dialog;

import android.content.Context;

import com.zendaza.argo.Model.CustomRadioItem;

import java.util.ArrayList;

public class RegionFilterDialog extends CustomRadioDialog {

    public interface RegionFilterDialogListener {
        void onConfirm(CustomRadioDialog.ValuePair data, boolean isLocked);

        void onClickLockedItem(boolean isLock);
    }

    // Which items can be locked: those locked when the dialog was built.
    private final boolean[] mLockable;

    public RegionFilterDialog(Context context, ArrayList<CustomRadioItem> list, RegionFilterDialogListener listener) {
        super(context, list, (valuePair, isLocked) -> {
            if (isLocked) {
                listener.onClickLockedItem(true);
            } else {
                listener.onConfirm(valuePair, false);
            }
        });
        mLockable = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mLockable[i] = list.get(i).isLock();
        }
    }

    /**
     * Locks or unlocks every lockable item, keeping the checked one checked.
     */
    public void changeLockState(boolean locked) {
        adapter.clear();
        for (int i = 0; i < mItemList.size(); i++) {
            CustomRadioItem item = mItemList.get(i);
            CustomRadioItem changed = new CustomRadioItem(item.getDesc(), item.getValue(), locked && mLockable[i]);
            mItemList.set(i, changed);
            adapter.add(changed);
            if (changed.getValue().equals(value)) {
                isLocked = changed.isLock();
            }
        }
    }
}
