/*
 * Shows the users of the call history stored in the local database as a horizontal strip, with
 * details of the selected one below it. loadHistory rebuilds mHistory from the database and
 * selects the first entry; select records the index, redraws the strip's highlight and fills the
 * picture, name and country from the database. onMessage reloads on history changes and redraws
 * the current selection when a picture arrives.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.HistoryRecyclerViewAdapter;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.HistoryIconItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Call-history page of the main pager: a strip of the users met in random calls, newest first,
 * and the chosen one's picture, name and country. The picture opens that user's profile.
 */
public class HistoryFragment extends Fragment implements FragmentLifeCycle {

    private View mView;
    private final ArrayList<HistoryIconItem> mHistory = new ArrayList<>();
    private HistoryRecyclerViewAdapter mAdapter;
    /**
     * Index into mHistory of the shown user; reset to 0 on every load.
     */
    private int mSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_history, container, false);
        RecyclerView strip = mView.findViewById(R.id.history_list);
        strip.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mAdapter = new HistoryRecyclerViewAdapter(getContext(), mHistory);
        mAdapter.setOnItemClickListener((v, position) -> {
            // Only positions for which the adapter returns an item are selected.
            if (mAdapter.getItem(position) != null) select(position);
        });
        strip.setAdapter(mAdapter);
        mView.findViewById(R.id.history_profile).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), UserProfileDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // The profile view is only visible while mHistory is not empty, so mSelected points at
            // an entry here.
            intent.putExtra("userCallNumber", mHistory.get(mSelected).getUserCallNumber());
            intent.putExtra("isHistory", true);
            startActivity(intent);
        });
        loadHistory();
        return mView;
    }

    private void loadHistory() {
        if (mView == null) return;
        mHistory.clear();
        for (HistoryItem item : DBHelper.getInstance().getAllJoinedHistoryUser()) {
            UserInfo user = item.getUserInfo();
            // Only the call number and gender are kept per entry; the rest is read again from the
            // database when the entry is selected.
            mHistory.add(new HistoryIconItem(user.getUserCallNumber(), user.getGenderCode()));
        }
        // Selecting 0 also runs on an empty history: select shows the empty view and hides the
        // profile before it reads any entry.
        select(0);
    }

    private void select(int position) {
        mSelected = position;
        mAdapter.setSelected(position);
        // The whole strip is redrawn so the highlight moves from the old item to the new one.
        mAdapter.notifyDataSetChanged();
        boolean empty = mHistory.isEmpty();
        mView.findViewById(R.id.history_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.history_profile).setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) return;

        String callNumber = mHistory.get(position).getUserCallNumber();
        UserInfo user = DBHelper.getInstance().getUser(callNumber);
        ImageView image = mView.findViewById(R.id.history_profile_img);
        byte[] profile = DBHelper.getInstance().getUserProfileImg(callNumber);
        // Clears any earlier Glide load into this view so an older picture cannot land after the
        // new one is set.
        Glide.clear(image);
        // A missing or empty stored picture falls back to the default one for the user's gender.
        if (profile != null && profile.length > 0) Glide.with(getContext()).load(profile).into(image);
        else image.setImageResource(GlobalApplication.getDefaultProfileResId(user.getGenderCode(), true, false));
        ((TextView) mView.findViewById(R.id.history_profile_name)).setText(user.getUserNameWithAppType());
        ((TextView) mView.findViewById(R.id.history_profile_region)).setText(UserInfo.getDisplayCountryCode(user.getCountryCode()));
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> data) {
        // Messages before onCreateView are ignored; the first view loads the history itself.
        if (mView == null) return;
        switch (msg) {
            case HISTORY_INSERTED:
            case DELETE_ALL_HISTORY:
                loadHistory();
                break;
            case HISTORY_PROFILE_UPDATE:
                // The picture of a user arrived: the strip and the shown user are drawn again.
                select(mSelected);
                break;
        }
    }
}
