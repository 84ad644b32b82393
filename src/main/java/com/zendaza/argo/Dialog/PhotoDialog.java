/*
 * The list offers the camera and the album. The tapped row is matched back to its label and
 * reported to the listener as SHOT_PHOTO or CHOOSE_PHOTO. The shared list layout is reused with
 * its buttons hidden, so only a row tap or the default cancel closes it.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

/**
 * Dialog for choosing between the camera and the photo album
 */

public class PhotoDialog extends BaseDialog {
    /**
     * Values handed to onConfirm: the album gives 0 and the camera gives 1.
     */
    public static final int CHOOSE_PHOTO = 0;
    public static final int SHOT_PHOTO = 1;

    private final Context mContext;
    private final PhotoDialogInterface mListener;
    private ArrayAdapter<String> mItemAdapter;

    public interface PhotoDialogInterface {
        void onConfirm(int type);
    }

    public PhotoDialog(Context context, PhotoDialogInterface listener) {
        super(context);
        setContentView(R.layout.dialog_custom_list_base);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {
        // Title
        setTitleText(mContext.getString(R.string.LN_FRIEND_MY_FRIEND));
        findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        mItemAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        mItemAdapter.add(mContext.getString(R.string.LN_FRIEND_CAMERA));
        mItemAdapter.add(mContext.getString(R.string.LN_FRIEND_PHOTO_ALBUM));

        ListView itemListView = findViewById(R.id.item_container);
        itemListView.setOnItemClickListener((parent, view, position, id) -> {
            String camera = mContext.getString(R.string.LN_FRIEND_CAMERA);
            String photo = mContext.getString(R.string.LN_FRIEND_PHOTO_ALBUM);

            // Rows are identified by comparing their text with the localized labels fetched again
            // here, not by position.
            if (mItemAdapter.getItem(position).equals(camera)) {
                dismiss(PhotoDialog.SHOT_PHOTO);
            } else if (mItemAdapter.getItem(position).equals(photo)) {
                dismiss(PhotoDialog.CHOOSE_PHOTO);
            }

        });
        itemListView.setAdapter(mItemAdapter);
    }

    /**
     * Dismisses before calling back, so the listener can start the camera or gallery with the
     * dialog already gone. mListener must be non-null.
     */
    private void dismiss(int type) {
        dismiss();
        mListener.onConfirm(type);
    }

    private void setTitleText(String titleText) {
        TextView title = this.findViewById(R.id.dialog_title);
        title.setText(titleText);
    }
}
