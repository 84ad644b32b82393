/*
 * Lists the chat rooms kept in the local database and keeps an unread count per room. loadRooms
 * reads each room's last line into mLastChats, fills mRooms with their call numbers newest first
 * and redraws; each row is drawn through UserListFragment.bindUserRow with a preview of that line.
 * onMessage adds to a room's count when a received line arrives, clears it when the room is opened
 * or removed, and reloads the rooms; each change of a count sends the new total to MainActivity.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Chats page of the main pager: one row per chat room (its last message and its time), newest
 * first, with the number of messages received since the room was last opened; their sum is the
 * chat tab's badge.
 */
public class ChatRoomFragment extends Fragment implements FragmentLifeCycle {

    private View mView;
    /**
     * Call numbers of the rooms in display order; the adapter is built on this same list, so it is
     * cleared and refilled in place rather than replaced.
     */
    private final ArrayList<String> mRooms = new ArrayList<>();
    /**
     * Last line of each room by call number, replaced whole on each load; getView reads the field,
     * so it always sees the newest map.
     */
    private HashMap<String, ChatContent> mLastChats = new HashMap<>();
    /**
     * Unread count by call number; a room without an entry has no badge, so counts are removed,
     * never set to zero.
     */
    private final HashMap<String, Integer> mUnread = new HashMap<>();
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept apart from the view so a visibility sent before the view exists is applied when it is
     * created.
     */
    private int mRecommendVideoVisibility = View.GONE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_chat_room, container, false);
        mAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_user_row, mRooms) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) row = LayoutInflater.from(getContext()).inflate(R.layout.item_user_row, parent, false);
                String callNumber = getItem(position);
                ChatContent last = mLastChats.get(callNumber);
                UserListFragment.bindUserRow(row, callNumber, DBHelper.getInstance().getUser(callNumber), preview(last));
                // Today's last line shows its clock, an older one its date.
                TextView time = row.findViewById(R.id.row_time);
                // The stored time begins with a yyyy-MM-dd date, so today's formatted date matches
                // it as a prefix; characters 11 to 15 then give the hour and minute, characters 0
                // to 9 the date.
                time.setText(last.getTime().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                        ? last.getTime().substring(11, 16) : last.getTime().substring(0, 10));
                time.setVisibility(View.VISIBLE);
                TextView badge = row.findViewById(R.id.row_badge);
                Integer unread = mUnread.get(callNumber);
                badge.setText(String.valueOf(unread));
                badge.setVisibility(unread == null ? View.GONE : View.VISIBLE);
                return row;
            }
        };
        ListView list = mView.findViewById(R.id.chat_room_list);
        list.setAdapter(mAdapter);
        list.setEmptyView(mView.findViewById(R.id.chat_room_empty));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("userCallNumber", mRooms.get(position));
            // Started from MainActivity, which handles the room's result.
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_CHAT_ROOM);
        });
        mView.findViewById(R.id.btn_recommend_video).setVisibility(mRecommendVideoVisibility);
        mView.findViewById(R.id.btn_recommend_video).setOnClickListener(v ->
                startActivity(new Intent(getContext(), RecommendVideoActivity.class)));
        loadRooms();
        return mView;
    }

    private void loadRooms() {
        // Before onCreateView neither the view nor mAdapter exists, so a load sent early does
        // nothing; onCreateView loads once itself.
        if (mView == null) return;
        mLastChats = DBHelper.getInstance().getAllLastChat();
        mRooms.clear();
        mRooms.addAll(mLastChats.keySet());
        // Descending by the time strings: b is compared with a, so the later time sorts first.
        mRooms.sort((a, b) -> mLastChats.get(b).getTime().compareTo(mLastChats.get(a).getTime()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The text of a chat line as the room shows it: a translated message (original \u11A0
     * translation) its translation when received, its original when sent.
     */
    private String preview(ChatContent chat) {
        switch (chat.getType()) {
            case 10:
                // lastIndexOf splits at the last separator; for example a received line holding
                // Hi, the separator and Salut shows Salut, the same line sent shows Hi, and a line
                // without the separator shows whole.
                int cut = chat.getMsg().lastIndexOf('\u11A0');
                return cut < 0 ? chat.getMsg() : chat.isRecved() ? chat.getMsg().substring(cut + 1) : chat.getMsg().substring(0, cut);
            case 11:
                return getString(R.string.LN_CHAT_ATTACH_PHOTO);
            default:
                return chat.getMsg();
        }
    }

    private void setUnread(String callNumber, Integer count) {
        if (count == null) mUnread.remove(callNumber);
        else mUnread.put(callNumber, count);
        int total = 0;
        // The total is summed again from every room rather than kept, so removing a room takes its
        // whole count off the badge.
        for (int n : mUnread.values()) total += n;
        if (MainActivity.getThis() != null) MainActivity.getThis().changeChatTabBadge(total);
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> data) {
        String callNumber = data == null ? null : (String) data.get("userCallNumber");
        switch (msg) {
            case REFRESH:
                // With a call number, a line was added to that room outside the open room.
                ChatContent last = DBHelper.getInstance().getAllLastChat().get(callNumber);
                // Only a received last line adds one; with no call number the lookup finds no
                // room, so only the list is reloaded.
                if (last != null && last.isRecved()) {
                    Integer unread = mUnread.get(callNumber);
                    setUnread(callNumber, unread == null ? 1 : unread + 1);
                }
                loadRooms();
                break;
            case OPEN_CHAT:
            case REMOVE_CHAT:
                setUnread(callNumber, null);
                loadRooms();
                break;
            case REFRESH_PROFILE:
                loadRooms();
                break;
            case UPDATE_RECOMMEND_VIDEO_MENU:
                // This message needs data holding an Integer under visible; the value is stored
                // even when the view does not exist yet.
                mRecommendVideoVisibility = (int) data.get("visible");
                if (mView != null) mView.findViewById(R.id.btn_recommend_video).setVisibility(mRecommendVideoVisibility);
                break;
        }
    }
}
