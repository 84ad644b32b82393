/*
 * Cards of the profile-search deck: the user's picture and name. The adapter shows the list it was
 * last given (setProfileList keeps the caller's list itself, so the caller's removals show after
 * notifyDataSetChanged); clear() empties that list.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Model.ProfileSearchItem;
import com.zendaza.argo.R;

import java.util.ArrayList;

public class ProfileSearchAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<ProfileSearchItem> mItems;

    public ProfileSearchAdapter(Context context, ArrayList<ProfileSearchItem> items) {
        mContext = context;
        mItems = items;
    }

    public void clear() {
        // Empties the held list itself, so the list the caller handed to the constructor or to
        // setProfileList is emptied too.
        mItems.clear();
        notifyDataSetChanged();
    }

    public void setProfileList(ArrayList<ProfileSearchItem> list) {
        // Unlike clear, this does not call notifyDataSetChanged. The view keeps its old cards
        // until the caller notifies.
        mItems = list;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ProfileSearchItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled. Both branches below set the image, so a recycled card never keeps
        // the previous user's picture.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_profile_search, parent, false);
        }
        ProfileSearchItem item = getItem(position);
        ImageView image = convertView.findViewById(R.id.profile_search_item_img);
        byte[] thumbnail = item.getThumbnail();
        if (thumbnail != null) {
            // Decoded on each bind. Bytes that BitmapFactory can't decode give a null bitmap and
            // an empty image.
            image.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        } else {
            image.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.profile_search_item_name)).setText(item.getUserInfo().getUserName());
        return convertView;
    }
}
