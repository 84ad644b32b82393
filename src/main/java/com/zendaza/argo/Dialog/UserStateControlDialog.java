/*
 * Offers the actions for one friend: hide, cut out, restore or uncut through the
 * back-to-friend-list row, and report. Each action calls its listener method and then dismisses
 * the dialog. Which rows are visible, and the label on the back-to-friend-list row, come from a
 * state string that changeLayout reads at the end of onCreate. changeLayout reads it with
 * getAndRemove, so the caller must put CASH_KEY_USER_STATE_TYPE into DataCash before each time the
 * dialog is created. Cut out asks for confirmation in a second AlertDialog first.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DataCash;

public class UserStateControlDialog extends BaseDialog {
    private final String mFriendName;
    private final UserStateControlListener mListener;
    private Button mBackToFriendBtn;
    /**
     * The default is true, so the three-argument constructor always hides the report row.
     */
    private Boolean isHideReport = true;

    public interface UserStateControlListener{
        void onUserCutout();

        void onUserHide();

        void onUserBackToFriendList();

        void onUserReport();
    }

    public UserStateControlDialog(Context context, String friendName, UserStateControlListener listener) {
        super(context);
        this.mFriendName = friendName;
        this.mListener = listener;
    }

    public UserStateControlDialog(Context context, String friendName, UserStateControlListener listener, boolean isHideReport) {
        super(context);
        this.mFriendName = friendName;
        this.mListener = listener;
        this.isHideReport = isHideReport;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_user_state_control);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView)findViewById(R.id.dialog_text_name)).setText(mFriendName);

        // This row is kept in a field because changeLayout changes its label, so it must be
        // assigned before changeLayout runs.
        mBackToFriendBtn = findViewById(R.id.dialog_text_back_to_friendlist);

        findViewById(R.id.dialog_text_hide).setOnClickListener(view -> {
            mListener.onUserHide();
            dismiss();
        });

        // Only the positive button of the confirmation dialog calls onUserCutout and closes this
        // menu. The negative button only closes the confirmation dialog and leaves the menu open.
        findViewById(R.id.dialog_text_cutout).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));

            builder.setPositiveButton(getContext().getString(R.string.LN_CONFIRM), (dialog, which) -> {
                mListener.onUserCutout();
                dismiss();
            });

            builder.setNegativeButton(getContext().getString(R.string.LN_CANCEL), (dialog, which) -> {
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        });

        findViewById(R.id.dialog_text_back_to_friendlist).setOnClickListener(view -> {
            mListener.onUserBackToFriendList();
            dismiss();
        });

        findViewById(R.id.dialog_text_report).setOnClickListener(view -> {
            mListener.onUserReport();
            dismiss();
        });

        // This visibility is decided here and is not changed again by changeLayout.
        if(isHideReport)
            findViewById(R.id.dialog_text_report).setVisibility(View.GONE);
        else
            findViewById(R.id.dialog_text_report).setVisibility(View.VISIBLE);


        // This call runs last because it needs mBackToFriendBtn to be assigned and the content
        // view to be inflated.
        changeLayout();
    }

    private void changeLayout() {
        // The state value is removed from the cache as it is read, so creating the dialog again
        // needs a fresh entry. A value that matches none of the cases leaves the rows as the
        // layout defines them.
        switch ((String) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_USER_STATE_TYPE)) {
            // For a hidden friend, hide is removed and the back-to-friend-list row is relabelled
            // as restore.
            case "CASH_KEY_USER_STATE_HIDE":
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_RESTORE);
                break;

            // For a friend who is cut out, only the relabelled back-to-friend-list row (uncut)
            // remains among these three rows.
            case "CASH_KEY_USER_STATE_CUTOUT":
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
                break;

            // For a normal friend, the back-to-friend-list row is hidden, so its label is left
            // unchanged.
            case "CASH_KEY_USER_STATE_NORMAL":
                findViewById(R.id.dialog_text_hide).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.GONE);
                break;
        }
    }
}
