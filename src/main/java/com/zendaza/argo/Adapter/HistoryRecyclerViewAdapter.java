/*
 * Shows a horizontal strip of profile thumbnails for history items, each bound from the shared
 * list passed in by the caller. A thumbnail comes from DBHelper's stored bytes when the user row
 * exists, and otherwise from a gender-based default. One position is marked as selected, and taps
 * are reported through OnItemClickListener with the adapter position. setSelected and removeItem
 * only change state, and this class makes no notify calls.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.Model.HistoryIconItem;
import com.zendaza.argo.Others.RadiousHistoryItemView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<HistoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, so changes made by the caller or by removeItem change what the adapter
     * reports.
     */
    private final ArrayList<HistoryIconItem> profileKeyList;

    private final Context context;
    private OnItemClickListener mListener;
    /**
     * Starts at 0, so the first item is marked until setSelected is called.
     */
    private int selectedPosition;

    public HistoryRecyclerViewAdapter(Context context, ArrayList<HistoryIconItem> list) {
        this.context = context;
        this.profileKeyList = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_content, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final HistoryIconItem historyItem = profileKeyList.get(position);

        // Items without a call number are left unbound but for the selection circle, which a
        // recycled holder may still show; the image stays as onViewRecycled cleared it.
        if (StringUtils.isNullOrEmpty(historyItem.getUserCallNumber())) {
            holder.history_selected_circle.setVisibility(View.GONE);
            return;
        }

        setProfileThumb(holder, historyItem);

        if (selectedPosition == position) {
            holder.history_selected_circle.setVisibility(View.VISIBLE);
        } else {
            holder.history_selected_circle.setVisibility(View.GONE);
        }
    }

    private void setProfileThumb(final ViewHolder holder, final HistoryIconItem historyItem) {
        // 25535: user data already stored in the DB
        byte[] thumbImgByteArray = (DBHelper.getInstance().isInserted("UserImgTable", historyItem.getUserCallNumber()) == DBHelper.FOUND) ? DBHelper.getInstance().getUserThumbImg(historyItem.getUserCallNumber()) : null;
        // Both a null result and an empty array fall back to the gender default image; stored
        // bytes are decoded at 200x200.
        if (thumbImgByteArray != null && thumbImgByteArray.length != 0) {
            holder.history_content_image.setImageBitmap(Utils.byteArrayToBitmap(thumbImgByteArray, 200, 200));
        } else {
            int defaultImg = GlobalApplication.getDefaultProfileResId(historyItem.getGenderCode());
            holder.history_content_image.setImageResource(defaultImg);
        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the bitmap so a reused holder doesn't briefly show another user's thumbnail, and
        // so the old bitmap is released.
        holder.history_content_image.setImageBitmap(null);
    }

    @Override
    public int getItemCount() {
        return profileKeyList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final RadiousHistoryItemView history_content_image;
        final View history_selected_circle;

        private ViewHolder(View v) {
            super(v);
            history_content_image = v.findViewById(R.id.history_content_image);
            history_selected_circle = v.findViewById(R.id.history_selected_circle);

            v.setOnClickListener(view -> {
                if(mListener != null){
                    // getAdapterPosition can be RecyclerView.NO_POSITION during layout changes,
                    // which getItem turns into null.
                    mListener.onItemSelected(view,getAdapterPosition());
                }
            });
        }
    }

    public HistoryIconItem getItem(int position) {
        // Returns null for NO_POSITION, an empty list or an index at or past the end, so click
        // handlers can pass the reported position straight in.
        if (position != RecyclerView.NO_POSITION && profileKeyList != null && !profileKeyList.isEmpty() && position < profileKeyList.size()) {
            return profileKeyList.get(position);
        } else {
            return null;
        }
    }

    public void removeItem(int position) {
        // Removes from the shared list only; a caller must notify the adapter for the strip to
        // redraw.
        profileKeyList.remove(position);
    }

    public interface OnItemClickListener {
        void onItemSelected(View v, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setSelected(int position) {
        selectedPosition = position;
    }
}
