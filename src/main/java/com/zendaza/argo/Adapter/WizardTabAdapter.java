/*
 * Grid of call items for one tab: "EMOTICON", "FILTER", "FACE_STICKER" or "GIFT". A cell shows the
 * item's thumbnail (baseDir/THUMBNAIL/<itemId>_t.png; a gift shows its own picture) with the
 * item's title (a gift's title is its price). A tap reports the item's path to the listener:
 * baseDir/CONTENT/<itemId> for an emoticon (without ".webp"), the gift name for a gift, and
 * baseDir/<itemId> for a filter or face sticker, which also becomes the selected (framed) cell.
 * While bBtnEnable is false, taps are ignored.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Others.GiftContentData;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;

import java.io.File;
import java.util.ArrayList;

public class WizardTabAdapter extends RecyclerView.Adapter<WizardTabAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void onItemSelected(View view, int position, String path);

        // Not called by this adapter: callers download missing content in onItemSelected.
        void onDownloadRequest(View view, int position, String path);
    }

    /**
     * Public and read at each tap, so a caller can switch taps off and on without rebinding.
     */
    public boolean bBtnEnable = true;

    private final Context mContext;
    private final ArrayList<FilterItemElement> mContentList;
    private final String mBaseDir;
    private final String mContentType;
    private final int mWidth;
    private final int mHeight;
    private final OnItemClickListener mListener;
    /**
     * NO_POSITION means no cell is framed until a setSelectedPosition call or a filter or face
     * sticker tap sets one.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;

    /**
     * Builder values are taken as they are. Setters that were never called leave their field null
     * or 0.
     */
    private WizardTabAdapter(Builder builder) {
        mContext = builder.context;
        mContentList = builder.contentList;
        mBaseDir = builder.baseDir;
        mContentType = builder.contentType;
        mWidth = builder.width;
        mHeight = builder.height;
        mListener = builder.listener;
    }

    /**
     * Scans the whole list without breaking, so when several items map to the same type the last
     * one wins. When none does, the previous selection is kept. There is no notify, so the frame
     * moves only when cells are rebound.
     */
    public void setSelectedPositionByFilterType(ItemContentManager.FilterType type) {
        for (int i = 0; i < mContentList.size(); i++) {
            if (ItemContentManager.getInstance().getFilterTitle(mContentList.get(i).getItemId()) == type) {
                mSelectedPosition = i;
            }
        }
    }

    /**
     * Same rule as for filters: the last matching item wins, no match keeps the old selection, and
     * nothing is notified.
     */
    public void setSelectedPositionByFaceStickerType(ItemContentManager.FaceStickerType type) {
        for (int i = 0; i < mContentList.size(); i++) {
            if (ItemContentManager.getInstance().getFaceStickerTitle(mContentList.get(i).getItemId()) == type) {
                mSelectedPosition = i;
            }
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_wizard_tab, parent, false);
        // Every cell gets the fixed pixel size from the builder, replacing the layout's own size.
        // A width or height that was never set is 0.
        view.getLayoutParams().width = mWidth;
        view.getLayoutParams().height = mHeight;
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        FilterItemElement item = mContentList.get(position);
        if ("GIFT".equals(mContentType)) {
            // Gift ids are used as GiftContentAnim constant names. valueOf throws
            // IllegalArgumentException for an id that is not one.
            holder.image.setImageResource(GiftContentData.GiftContentAnim.valueOf(item.getItemId()).getSizerId());
        } else {
            // For example, with baseDir "/d" and item "f1" the thumbnail file is
            // /d/THUMBNAIL/f1_t.png.
            Glide.with(mContext).load(new File(mBaseDir + File.separator + "THUMBNAIL", item.getItemId() + "_t.png")).into(holder.image);
        }
        holder.title.setText(item.getTitle());
        holder.itemView.setSelected(position == mSelectedPosition);
        // The position is read at click time through getAdapterPosition, so it stays right after
        // items move. It is NO_POSITION while the item is being removed, which onItemClick
        // ignores.
        holder.itemView.setOnClickListener(v -> onItemClick(v, holder.getAdapterPosition()));
    }

    private void onItemClick(View view, int position) {
        // Disabled taps and stale holders return before any selection change or listener call.
        if (!bBtnEnable || position == RecyclerView.NO_POSITION) {
            return;
        }
        String itemId = mContentList.get(position).getItemId();
        String path;
        // Any type other than EMOTICON or GIFT takes the default branch, which covers FILTER and
        // FACE_STICKER.
        switch (mContentType) {
            case "EMOTICON":
                path = mBaseDir + File.separator + "CONTENT" + File.separator + itemId;
                break;
            case "GIFT":
                path = itemId;
                break;
            default:
                path = mBaseDir + File.separator + itemId;
                // Only this branch moves the selection, and it does so without notifying. The old
                // and new frames update only when those cells are rebound.
                mSelectedPosition = position;
                break;
        }
        mListener.onItemSelected(view, position, path);
    }

    @Override
    public int getItemCount() {
        return mContentList.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ItemHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.wizard_item_img);
            title = itemView.findViewById(R.id.wizard_item_title);
        }
    }

    /**
     * Collects the constructor's arguments. Each create call returns a new adapter that shares the
     * same content list.
     */
    public static class Builder {
        private final Context context;
        private ArrayList<FilterItemElement> contentList;
        private String baseDir;
        private String contentType;
        private int width;
        private int height;
        private OnItemClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentList(ArrayList<FilterItemElement> list) {
            contentList = list;
            return this;
        }

        public Builder setBaseDir(String dir) {
            baseDir = dir;
            return this;
        }

        public Builder setContentType(String type) {
            contentType = type;
            return this;
        }

        public Builder setWidth(int px) {
            width = px;
            return this;
        }

        public Builder setHeight(int px) {
            height = px;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener l) {
            listener = l;
            return this;
        }

        public WizardTabAdapter create() {
            return new WizardTabAdapter(this);
        }
    }
}
