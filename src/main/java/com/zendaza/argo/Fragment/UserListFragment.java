/*
 * Lists the friends kept in the local database and handles the friend actions routed to it.
 * loadFriends reads every joined friend, keeps favourites, normal friends and unanswered received
 * requests, orders them by rank and then by name, and redraws the adapter built on mFriends.
 * onMessage reloads for most messages, blocks a user on CUTOUT, re-reads flagged profiles on
 * REFRESH_PROFILE without data and shows or hides the recommend-video button. bindUserRow also
 * draws the chat list's rows.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.AddUserDialogActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Friends page of the main pager: favourites, then the requests I received (relation RECV), then
 * the other friends in the normal state, each group by name. A row opens the user's profile; the
 * find button opens the search by call number.
 */
public class UserListFragment extends Fragment implements FragmentLifeCycle {

    private View mView;
    /**
     * Rows in display order; the adapter is built on this list, so it is cleared and refilled in
     * place.
     */
    private final ArrayList<FriendItem> mFriends = new ArrayList<>();
    private ArrayAdapter<FriendItem> mAdapter;
    /**
     * Stored apart from the view so a visibility sent before onCreateView is applied when the
     * button is created.
     */
    private int mRecommendVideoVisibility = View.GONE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_user_list, container, false);
        mAdapter = new ArrayAdapter<FriendItem>(getContext(), R.layout.item_user_row, mFriends) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) row = LayoutInflater.from(getContext()).inflate(R.layout.item_user_row, parent, false);
                UserInfo user = getItem(position).getFriendUser();
                // A request row shows the received-request text with the user's name; any other
                // row shows the user's country.
                bindUserRow(row, user.getUserCallNumber(), user, isRequest(getItem(position))
                        ? getString(R.string.LN_FRIEND_RECV_FRIEND, user.getUserName())
                        : UserInfo.getDisplayCountryCode(user.getCountryCode()));
                return row;
            }
        };
        ListView list = mView.findViewById(R.id.user_list);
        list.setAdapter(mAdapter);
        list.setEmptyView(mView.findViewById(R.id.user_list_empty));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("userCallNumber", mFriends.get(position).getFriendUserCallNumber());
            startActivity(intent);
        });
        // Started from the activity with REQUEST_ADD_FRIEND, so the activity receives the search
        // result.
        mView.findViewById(R.id.btn_find_user).setOnClickListener(v -> getActivity().startActivityForResult(
                new Intent(getContext(), AddUserDialogActivity.class), MainActivity.REQUEST_ADD_FRIEND));
        mView.findViewById(R.id.btn_recommend_video).setVisibility(mRecommendVideoVisibility);
        mView.findViewById(R.id.btn_recommend_video).setOnClickListener(v ->
                startActivity(new Intent(getContext(), RecommendVideoActivity.class)));
        loadFriends();
        return mView;
    }

    private void loadFriends() {
        // Before onCreateView there is no adapter to redraw, so loads sent early are skipped.
        if (mView == null) return;
        mFriends.clear();
        for (FriendItem friend : DBHelper.getInstance().getAllJoinedFriendUser().values()) {
            String status = friend.getFriendStatusCode();
            // Other statuses, such as the blocked status set by cutout, leave the friend out of
            // the list.
            if (ArgoConstants.FRIEND_STATUS_NORMAL.equals(status) || ArgoConstants.FRIEND_STATUS_FAVORITES.equals(status) || isRequest(friend))
                mFriends.add(friend);
        }
        Collator collator = Collator.getInstance();
        // Groups first by rank, then by user name with the locale's Collator; for example a
        // favourite named Zoe comes before a request from Amy, and Amy before Bob within one
        // group. Ranks are 0 to 2, so the subtraction cannot overflow.
        mFriends.sort((a, b) -> rank(a) != rank(b) ? rank(a) - rank(b)
                : collator.compare(a.getFriendUser().getUserName(), b.getFriendUser().getUserName()));
        mAdapter.notifyDataSetChanged();
    }

    /** A request I received and have not answered (its status is NONE until I accept). */
    private static boolean isRequest(FriendItem friend) {
        // The relation is stored as a number and compared with the RECV constant's ordinal, so the
        // order of FriendRequestSubType must match the stored values.
        return friend.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal()
                && ArgoConstants.FRIEND_STATUS_NONE.equals(friend.getFriendStatusCode());
    }

    private static int rank(FriendItem friend) {
        // 0 for favourites, 1 for unanswered received requests, 2 for all others.
        return ArgoConstants.FRIEND_STATUS_FAVORITES.equals(friend.getFriendStatusCode()) ? 0 : isRequest(friend) ? 1 : 2;
    }

    /**
     * Users that MainActivity.checkProfileChanges flagged are read again (user row and picture);
     * each is then acknowledged to the server, which refreshes the lists with its call number.
     */
    private void refreshChangedProfiles() {
        MainActivity main = MainActivity.getThis();
        for (FriendItem friend : DBHelper.getInstance().getAllJoinedFriendUser().values()) {
            String callNumber = friend.getFriendUserCallNumber();
            // getNeedThumbImg marks a changed profile; each one is looked up again and, once that
            // lookup finishes, reported done through MainActivity.
            if (friend.getFriendUser().getNeedThumbImg())
                main.lookupUserInfo(callNumber, null, () -> main.notifyProfileCheckDone(callNumber));
        }
    }

    /** Blocks the user on the server, then locally. */
    private void cutout(String userCallNumber) {
        RequestParams params = new RequestParams();
        params.add("friendStatusCode", ArgoConstants.FRIEND_STATUS_CUTOUT);
        // The local row is only changed in onSuccess, so after a failed request the friend keeps
        // their status.
        ApiHelper.getInstance().friendStatusChange(userCallNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                FriendItem friend = DBHelper.getInstance().getFriendUser(userCallNumber);
                // The blocked status makes loadFriends leave this friend out.
                friend.setFriendStatusCode(ArgoConstants.FRIEND_STATUS_CUTOUT);
                DBHelper.getInstance().updateFriendUser(friend);
                loadFriends();
            }
        });
    }

    /** A row of the friend and chat lists: the user's picture, name and a line of text. */
    static void bindUserRow(View row, String userCallNumber, UserInfo user, String text) {
        ImageView image = row.findViewById(R.id.row_img);
        // The thumbnail is read by call number, so a row still draws when user is null; then the
        // name shows the call number and the default picture gets no gender.
        byte[] thumb = DBHelper.getInstance().getUserThumbImg(userCallNumber);
        // List rows are reused, so any pending load into this image is cleared before the new
        // picture is set.
        Glide.clear(image);
        if (thumb != null && thumb.length > 0) Glide.with(row.getContext()).load(thumb).into(image);
        else image.setImageResource(GlobalApplication.getDefaultProfileResId(user == null ? null : user.getGenderCode()));
        ((TextView) row.findViewById(R.id.row_name)).setText(user == null ? userCallNumber : user.getUserNameWithAppType());
        ((TextView) row.findViewById(R.id.row_text)).setText(text);
    }

    /** Back from a screen that answered a request or changed a friend. */
    @Override
    public void onResume() {
        super.onResume();
        loadFriends();
    }

    @Override
    public void onResumeFragment() {
        loadFriends();
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> data) {
        switch (msg) {
            case CUTOUT:
                // The call number to block comes in data, so CUTOUT needs data.
                cutout((String) data.get("userCallNumber"));
                break;
            case UPDATE_RECOMMEND_VIDEO_MENU:
                mRecommendVideoVisibility = (int) data.get("visible");
                if (mView != null) mView.findViewById(R.id.btn_recommend_video).setVisibility(mRecommendVideoVisibility);
                break;
            case REFRESH_PROFILE:
                // Without data the flagged profiles are looked up; the later messages that carry a
                // call number reload the list.
                if (data == null) refreshChangedProfiles();
                else loadFriends();
                break;
            default:
                // ADD_USER, REMOVE_USER, REFRESH_STATUS, REFRESH
                loadFriends();
                break;
        }
    }
}
