/*
 * One-item menu on the shared list layout. Its title and buttons are hidden, and tapping the
 * delete row calls the listener and closes the dialog.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class ChatItemControlDialog extends BaseDialog {

    /**
     * Called without a null check, so callers must pass a non-null listener.
     */
    private final ChatItemControlListener listener;

    public interface ChatItemControlListener {
        void onDelete();
    }

    public ChatItemControlDialog(Context context, ChatItemControlListener listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        findViewById(R.id.dialog_title).setVisibility(View.GONE);
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        String delete = getContext().getString(R.string.LN_DELETE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        adapter.add(delete);
        ListView itemListView = (ListView) findViewById(R.id.item_container);
        itemListView.setOnItemClickListener((parent, view, position, id) -> {
            String desc = adapter.getItem(position);
            // Compares the row text with the localized delete label. Any other row would leave the
            // dialog open.
            if (desc.equals(delete)) {
                listener.onDelete();
                dismiss();
            }
        });

        itemListView.setAdapter(adapter);
    }
}
