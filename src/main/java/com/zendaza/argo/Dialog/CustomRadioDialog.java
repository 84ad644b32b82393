/*
 * Single-choice list dialog. Tapping a row only marks it checked and records its desc, value and
 * lock flag, while the confirm button passes that selection to the listener and closes. The
 * selection starts at the first item, and setCheckedIndex can move it before the dialog is shown.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.argo.Adapter.RadioItemAdapter;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;

import java.util.ArrayList;

public class CustomRadioDialog extends BaseDialog {
    protected Context mContext;
    protected CustomRadioDialogListener mListener;
    protected RadioItemAdapter adapter;
    protected ListView mItemListView;
    protected ArrayList<CustomRadioItem> mItemList;
    /**
     * desc, value and isLocked always describe the checked row; all three are written together in
     * every place that changes the selection.
     */
    protected String desc;
    protected String value;
    protected boolean isLocked;

    public interface CustomRadioDialogListener {
        void onConfirm(ValuePair valuePair, boolean isLocked);
    }

    public CustomRadioDialog(Context context, ArrayList<CustomRadioItem> list, CustomRadioDialogListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);

        mContext = context;
        mListener = listener;

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mItemList = list;

        findViewById(R.id.dialog_confirm).setOnClickListener(view -> {
            ValuePair valuePair = new ValuePair(desc, value);
            // mListener is not null-checked, so the constructor needs a real listener. With an
            // empty list, the ValuePair holds nulls and isLocked is false.
            mListener.onConfirm(valuePair, isLocked);
            dismiss();
        });

        findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            cancel();
        });

        mItemListView = findViewById(R.id.item_container);
        // With more than five items the list is capped at getPx(250) tall and scrolls; with five
        // or fewer it keeps its layout height.
        if(mItemList.size() > 5) {
            ViewGroup.LayoutParams params = mItemListView.getLayoutParams();
            params.height =  getPx(250);
            mItemListView.setLayoutParams(params);
            mItemListView.requestLayout();
        }

        // Runs in the constructor rather than in onCreate, so the adapter exists and
        // setCheckedIndex works before show.
        initComponent();
    }

    private void initComponent() {
        adapter = new RadioItemAdapter(mContext, android.R.layout.simple_list_item_1);
        mItemListView = findViewById(R.id.item_container);
        mItemListView.setAdapter(adapter);
        mItemListView.setOnItemClickListener((parent, view, position, id) -> {
            desc = adapter.getItem(position).getDesc();
            value = adapter.getItem(position).getValue();
            isLocked = adapter.getItem(position).isLock();

            CustomLog.d("ARGO", "selected : " + desc + " , " + value);
            adapter.setCheckedIndex(position);
            adapter.notifyDataSetChanged();
        });

        for(CustomRadioItem item : mItemList) {
            adapter.add(item);
        }
        // Preselects the first item so that confirming without a tap still returns a value.
        if (adapter.getCount() != 0) {
            desc = adapter.getItem(0).getDesc();
            value = adapter.getItem(0).getValue();
            isLocked = adapter.getItem(0).isLock();
        }
    }

    public void setTitleText(String titleText) {
        TextView title = findViewById(R.id.dialog_title);
        title.setText(titleText);
    }

    public void setConfirmText(String confirmText) {
        TextView confirmTextView = findViewById(R.id.dialog_confirm);
        confirmTextView.setText(confirmText);
    }

    public void showCancelView(boolean show) {
        if (show) {
            findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        }
    }

    public void setCancelText(String cancelText) {
        TextView cancelView = findViewById(R.id.dialog_cancel);
        cancelView.setText(cancelText);
    }

    /**
     * index must be within the adapter's item count, or getItem fails. The adapter is told the new
     * checked row and redrawn.
     */
    public void setCheckedIndex(int index) {
        desc = adapter.getItem(index).getDesc();
        value = adapter.getItem(index).getValue();
        isLocked = adapter.getItem(index).isLock();
        adapter.setCheckedIndex(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * Inner, not static, class, so every pair keeps a reference to the dialog that built it.
     */
    public class ValuePair {
        private String desc;
        private String value;

        public ValuePair(String desc, String value) {
            this.desc = desc;
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
