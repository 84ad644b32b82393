/*
 * Rows of the hidden-friends or cut-out-friends list: picture (or the default one for the
 * gender), name, and a button that hands the user to the listener (showManageDialog for hidden
 * friends, onCancelCutout for cut-out ones). The adapter works on the caller's list, so sorting
 * that list reorders the rows. The resource given to the constructor is not used for the rows.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;

public class UserManageAdapter extends ArrayAdapter<UserListItem> {

    public interface UserListAdapterListener {
        void showManageDialog(String userName, String userCallNumber);

        void onCancelCutout(String userName, String userCallNumber);
    }

    private final boolean mIsHide;
    private final UserListAdapterListener mListener;

    public UserManageAdapter(Context context, int resource, ArrayList<UserListItem> items, boolean isHide, UserListAdapterListener listener) {
        super(context, resource, items);
        mIsHide = isHide;
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_manage, parent, false);
        }
        UserListItem item = getItem(position);
        String name = item.getUserName();
        String callNumber = item.getFriendItem().getFriendUserCallNumber();

        ImageView image = convertView.findViewById(R.id.user_manage_img);
        byte[] bytes = item.getUserImage();
        if (bytes != null) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            image.setImageResource(GlobalApplication.getDefaultProfileResId(item.getFriendItem().getFriendUser().getGenderCode()));
        }
        ((TextView) convertView.findViewById(R.id.user_manage_name)).setText(name);

        TextView button = convertView.findViewById(R.id.user_manage_btn);
        button.setText(mIsHide ? R.string.LN_FRIEND_MANAGER_RESTORE : R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
        button.setOnClickListener(v -> {
            if (mIsHide) {
                mListener.showManageDialog(name, callNumber);
            } else {
                mListener.onCancelCutout(name, callNumber);
            }
        });
        return convertView;
    }
}
