/*
 * Shows a fixed array of chat message strings, one TextView per row, with a cached holder that
 * avoids repeated findViewById calls. The first row is drawn in the point1 colour and every other
 * row in black. getChatId maps a row position to its LN_CALL_MSG string resource so callers can
 * look up the localized message for a picked row.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendaza.argo.R;

public class MatchingChatListAdapter extends ArrayAdapter<String> {

    private final String TAG = "MatchingChatListAdapter";

    public MatchingChatListAdapter(Context context, int resource, String[] messages) {
        super(context, resource, messages);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatItemHolder chatItemHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_matching_chat_container, parent, false);
            chatItemHolder = new ChatItemHolder();
            chatItemHolder.chatTextView = convertView.findViewById(R.id.matching_chat_view);
            convertView.setTag(chatItemHolder);
        } else {
            chatItemHolder = (ChatItemHolder) convertView.getTag();
        }

        String msg = getItem(position);

        chatItemHolder.chatTextView.setText(msg);

        // The colour is set on every bind so a recycled first row doesn't keep point1 when reused
        // lower down.
        if(position == 0){
            chatItemHolder.chatTextView.setTextColor(getContext().getResources().getColor(R.color.point1));

        }else{
            chatItemHolder.chatTextView.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    /**
     * Positions 1 to 17 map to LN_CALL_MSG1 through LN_CALL_MSG17. Position 0, the coloured first
     * row, and any position past 17 return -1, which is not a valid resource id, so callers must
     * check for it.
     */
    public int getChatId(int position){
        switch (position){
            case 1:
                return R.string.LN_CALL_MSG1;

            case 2:
                return R.string.LN_CALL_MSG2;

            case 3:
                return R.string.LN_CALL_MSG3;

            case 4:
                return R.string.LN_CALL_MSG4;

            case 5:
                return R.string.LN_CALL_MSG5;

            case 6:
                return R.string.LN_CALL_MSG6;

            case 7:
                return R.string.LN_CALL_MSG7;

            case 8:
                return R.string.LN_CALL_MSG8;

            case 9:
                return R.string.LN_CALL_MSG9;

            case 10:
                return R.string.LN_CALL_MSG10;

            case 11:
                return R.string.LN_CALL_MSG11;

            case 12:
                return R.string.LN_CALL_MSG12;

            case 13:
                return R.string.LN_CALL_MSG13;

            case 14:
                return R.string.LN_CALL_MSG14;

            case 15:
                return R.string.LN_CALL_MSG15;

            case 16:
                return R.string.LN_CALL_MSG16;

            case 17:
                return R.string.LN_CALL_MSG17;

            default:
                return -1;
        }
    }

    private class ChatItemHolder {
        TextView chatTextView;
    }
}
