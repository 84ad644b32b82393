/*
 * Renders a chat history as list rows, one ChatContent per row, where each row shows either a
 * text, file, image or call-info message. getView resets the recycled row's views, then delegates
 * to helpers. setDateAnchor shows a day header when the day changes, and setChatView plus
 * setClockView align the bubble and clock by direction. setClockOption compares each message with
 * its neighbours to decide which rows show the clock, the sender name and a bottom gap. Image rows
 * read files from local storage and report taps through ChatItemListener, which callers register
 * with setChatItemListener.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChattingAdapter extends ArrayAdapter<ChatContent> {

    private final String TAG = "ChattingAdapter";

    /**
     * Callbacks for row interactions: the image tap handlers in setImageContentView call
     * onImageExpired or showFullImg, and the long-press handler set in getView calls onDelete with
     * the row position.
     */
    public interface ChatItemListener {
        void onImageExpired();

        void showFullImg(String fullImgPath, boolean isRecved);

        void onDelete(int position);
    }

    /**
     * Fixed for the adapter's lifetime, so it is written into the name view only once, when a row
     * is first inflated.
     */
    private final String userName;
    /**
     * Dereferenced without a null check in the click and long-click handlers, so
     * setChatItemListener must be called before users can tap or long-press rows.
     */
    private ChatItemListener mChatItemListener;

    /**
     * The resource id only goes to ArrayAdapter; getView always inflates item_chat_container
     * itself.
     */
    public ChattingAdapter(Context context, String userName, int resource) {
        super(context, resource);
        this.userName = userName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatItemHolder chatItemHolder;

        // Standard view-holder reuse: findViewById runs only on first inflation, and later binds
        // read the cached holder from the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_container, parent, false);
            chatItemHolder = new ChatItemHolder();
            chatItemHolder.dateAnchorText = convertView.findViewById(R.id.date_anchor_text);
            chatItemHolder.nameView = convertView.findViewById(R.id.chat_item_name);
            chatItemHolder.chatView = convertView.findViewById(R.id.chat_content_msg);
            chatItemHolder.chatImageView = convertView.findViewById(R.id.chat_content_chat_image);
            chatItemHolder.chatMsgContainer = convertView.findViewById(R.id.chat_content_msg_container);
            chatItemHolder.translateView = convertView.findViewById(R.id.chat_translated_msg);

            chatItemHolder.clockView = convertView.findViewById(R.id.chat_item_clock);

            chatItemHolder.chatContainer = convertView.findViewById(R.id.chat_item_text_container);

            chatItemHolder.imageContentView = convertView.findViewById(R.id.chat_content_image);
            chatItemHolder.fileContentView = convertView.findViewById(R.id.chat_content_file);

            chatItemHolder.nameView.setText(userName);
            convertView.setTag(chatItemHolder);
        } else {
            chatItemHolder = (ChatItemHolder) convertView.getTag();
        }

        // The received flag drives alignment, bubble background, clock side and sender-name
        // visibility throughout the bind.
        boolean recved = getItem(position).isRecved();

        ((LinearLayout) convertView).setGravity(recved ? Gravity.START : Gravity.END);

        String chatDate = getItem(position).getTime();
        // Keeps the text before the last space, so a time in "yyyy-MM-dd HH:mm:ss" form becomes
        // its "yyyy-MM-dd" part; a time with no space gives lastIndexOf -1 and substring throws.
        String isoFormatTime = chatDate.substring(0, chatDate.lastIndexOf(" "));
        chatItemHolder.dateAnchorText.setText(isoFormatTime);

        int msgType = getItem(position).getType();

        // Every content view starts hidden because a recycled row may still show another message
        // type; only the branch for msgType turns the right one back on.
        chatItemHolder.chatView.setVisibility(View.GONE);
        chatItemHolder.fileContentView.setVisibility(View.GONE);
        chatItemHolder.imageContentView.setVisibility(View.GONE);
        chatItemHolder.chatImageView.setVisibility(View.GONE);
        chatItemHolder.translateView.setVisibility(View.GONE);

        // setChatView must run before setClockView, because setClockOption hides the name view
        // again and makes the final choice about its visibility.
        setDateAnchor(chatItemHolder, position);
        setChatView(chatItemHolder, recved);

        //clock
        try {
            String time = getItem(position).getTime();
            // Same layout as the stored time; on a ParseException the clock keeps whatever text
            // the recycled row last held.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date chatTime = date_format.parse(time);
            SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");
            chatItemHolder.clockView.setText(clockFormat.format(chatTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Shown by default for every type; only the image branch hides it, so a recycled image row
        // does not leave it hidden for a text row.
        chatItemHolder.chatMsgContainer.setVisibility(View.VISIBLE);

        // Types 15 and 16 rely on setMessageView to show chatView, which only happens when the
        // message is not null.
        if (msgType == 10) { // chat
            chatItemHolder.chatView.setVisibility(View.VISIBLE);
            setMessageView(chatItemHolder, position);

        } else if (msgType == 14) { // file
            chatItemHolder.fileContentView.setVisibility(View.VISIBLE);
            setFileContentView(chatItemHolder, position);

        } else if (msgType == 11) { // image
            chatItemHolder.chatMsgContainer.setVisibility(View.GONE);
            chatItemHolder.imageContentView.setVisibility(View.VISIBLE);
            setImageContentView(chatItemHolder, position);

        } else if (msgType == 15) { // info chat, call O
            setMessageView(chatItemHolder, position);
            chatItemHolder.chatImageView.setImageResource(R.drawable.icon_call_o);
            chatItemHolder.chatImageView.setVisibility(View.VISIBLE);

        } else if (msgType == 16) { // info chat, call X
            setMessageView(chatItemHolder, position);
            chatItemHolder.chatImageView.setImageResource(R.drawable.icon_call_x);
            chatItemHolder.chatImageView.setVisibility(View.VISIBLE);

        } else if (msgType == 17) { // info chat
            setMessageView(chatItemHolder, position);

            String infoChatString = getItem(position).getMsg();
            chatItemHolder.chatImageView.setImageResource(R.drawable.icon_call_o);
            chatItemHolder.chatImageView.setVisibility(View.VISIBLE);

            chatItemHolder.chatView.setText(infoChatString);
            chatItemHolder.chatView.setVisibility(View.VISIBLE);
        }

        // Runs after the content branch so its margin and visibility choices are the last ones
        // applied to the recycled views.
        setClockView(chatItemHolder, position, recved);

        // Re-set on every bind so the handler captures the current position, not the one from a
        // previous use of this view.
        chatItemHolder.chatContainer.setOnLongClickListener(view -> {
            mChatItemListener.onDelete(position);
            return true;
        });

        return convertView;
    }

    /**
     * The anchor is the parent LinearLayout of dateAnchorText, shown only when this message falls
     * on a different day from the one before it.
     */
    private void setDateAnchor(ChatItemHolder chatItemHolder, int currentPos){

        if(currentPos == 0){    //첫번째 position은 anchor visibility 설정해야함.
            ((LinearLayout)chatItemHolder.dateAnchorText.getParent()).setVisibility(View.VISIBLE);
            return;
        }

        // The day difference comes from Utils.calcDiffDayGMT for the previous and current times;
        // any non-zero result shows the header.
        long diff = Utils.calcDiffDayGMT("yyyy-MM-dd HH:mm:ss",getItem(currentPos-1).getTime(),getItem(currentPos).getTime());

        LinearLayout dateAnchor = ((LinearLayout)chatItemHolder.dateAnchorText.getParent());

        if(diff == 0){
            dateAnchor.setVisibility(View.GONE);
        }else{
            dateAnchor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * chat message container
     * 본인꺼 & 상대방 것에 따라 왼쪽/오른쪽 배치 설정
     * @param chatItemHolder
     * @param recved
     */
    private void setChatView(ChatItemHolder chatItemHolder, boolean recved){

        // The same LayoutParams object stays with a recycled view, so both alignment rules are
        // removed first; otherwise a row that switched direction would carry both START and END
        // rules.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatItemHolder.chatContainer.getLayoutParams();

        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
        params.removeRule(RelativeLayout.ALIGN_PARENT_END);

        // 상대방 메시지는 왼쪽
        if (recved) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            chatItemHolder.nameView.setVisibility(View.VISIBLE);

        } else { // 내가 보낸 글은 오른쪽
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            chatItemHolder.nameView.setVisibility(View.GONE);
        }

        chatItemHolder.chatContainer.setLayoutParams(params);
    }

    /**
     * chat message의 clock 설정
     * clock 의 위치는 네모 레이아웃 왼쪽/오른쪽 결정
     * @param chatItemHolder
     * @param recved
     */
    private void setClockView(ChatItemHolder chatItemHolder, int currentPos, boolean recved){
        // Both rules are cleared because a recycled clock may still hold the opposite rule;
        // R.id.chat_item_text_container is the sibling bubble the clock is placed beside.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatItemHolder.clockView.getLayoutParams();

        params.removeRule(RelativeLayout.END_OF);
        params.removeRule(RelativeLayout.START_OF);

        // 상대방 메시지는 오른쪽에 시간 보여줌
        if (recved) {
            params.addRule(RelativeLayout.END_OF, R.id.chat_item_text_container);

        } else { // 내가 보낸글은 왼쪽에 시간 보여줌
            params.addRule(RelativeLayout.START_OF, R.id.chat_item_text_container);
        }

        chatItemHolder.clockView.setLayoutParams(params);
        // Placement is set first, then setClockOption decides whether the clock is shown at all.
        setClockOption(chatItemHolder, currentPos);
    }

    /**
     * currPos 를 기준으로 clock 디스플레이 되는 옵션 결정
     * d(n-1) = previousPos , d(n) = currPos, d(n+1) = nextPos 의 시간을 비교하여 스레드를 구분하는 역할
     * @param chatItemHolder
     * @param currentPos
     */
    private void setClockOption(ChatItemHolder chatItemHolder, int currentPos){

        // Baseline for every row: no margin, no clock, no name. Each branch below only turns
        // things on, so a recycled row never keeps an earlier gap or clock.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatItemHolder.chatContainer.getLayoutParams();
        params.setMargins(0,0,0,0);
        chatItemHolder.chatContainer.setLayoutParams(params);
        chatItemHolder.clockView.setVisibility(View.GONE);
        chatItemHolder.nameView.setVisibility(View.GONE);

        // Used as a raw pixel bottom margin that opens a gap after the last bubble of a group.
        int bottomGapPx = 50;

        int nextPos = currentPos + 1;
        ChatContent curr = getItem(currentPos);

        //마지막 position은 무조건 clock visible
        if (nextPos == getCount()) {
            chatItemHolder.clockView.setVisibility(View.VISIBLE);

            if (curr.isRecved()) {
                if(currentPos == 0){
                    chatItemHolder.nameView.setVisibility(View.VISIBLE);
                }else{
                    int previousPos = currentPos - 1;
                    if (isSameUser(curr, getItem(previousPos))) {

                        if(Utils.isDiffMin(getItem(previousPos).getTime(), curr.getTime())) {
                            chatItemHolder.nameView.setVisibility(View.VISIBLE);
                        }else{
                            chatItemHolder.nameView.setVisibility(View.GONE);
                        }
                    }else {
                        chatItemHolder.nameView.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else if(currentPos == 0){
            ChatContent next = getItem(nextPos);

            boolean diff = Utils.isDiffMin(curr.getTime(), next.getTime());

            if(!isSameUser(curr,next)){
                chatItemHolder.clockView.setVisibility(View.VISIBLE);
                if(curr.isRecved()){
                    chatItemHolder.nameView.setVisibility(View.VISIBLE);
                }
                params.setMargins(0,0,0,bottomGapPx);
                chatItemHolder.chatContainer.setLayoutParams(params);
            } else {
                if (diff) {
                    chatItemHolder.clockView.setVisibility(View.VISIBLE);
                    if(curr.isRecved()){
                        chatItemHolder.nameView.setVisibility(View.VISIBLE);
                    }
                    params.setMargins(0,0,0,bottomGapPx);
                    chatItemHolder.chatContainer.setLayoutParams(params);

                } else {
                    chatItemHolder.clockView.setVisibility(View.GONE);
                    //Name
                    if(curr.isRecved()){
                        chatItemHolder.nameView.setVisibility(View.VISIBLE);
                    }
                }
            }

        }else{
            ChatContent next = getItem(nextPos);
            ChatContent previous = getItem(currentPos - 1);

            boolean previousSameUserResult = isSameUser(previous, curr);
            boolean nextSameUserResult = isSameUser(next, curr);
            boolean currNextDiffResult = Utils.isDiffMin(curr.getTime(), next.getTime());
            boolean previousCurrDiffResult = Utils.isDiffMin(previous.getTime(), curr.getTime());

            // Same side on both neighbours: the name shows only when the previous time differs.
            // The clock and gap show only when the next time differs, so a run of three
            // same-minute messages shows one clock, on the last.
            if (previousSameUserResult && nextSameUserResult) {
                CustomLog.i(TAG,"case 1");
                // 1. doctor 와 doctor 와 doctor
                if(curr.isRecved()){
                    chatItemHolder.nameView.setVisibility(View.GONE);
                }
                //이전글과 1분이상 차이
                if(!previousCurrDiffResult){
                    //차이 안날경우
                    if (currNextDiffResult) {
                        chatItemHolder.clockView.setVisibility(View.VISIBLE);
                        params.setMargins(0,0,0,bottomGapPx);
                        chatItemHolder.chatContainer.setLayoutParams(params);
                    } else {
                        chatItemHolder.clockView.setVisibility(View.GONE);
                    }
                }else{
                    if(curr.isRecved()){
                        chatItemHolder.nameView.setVisibility(View.VISIBLE);
                    }
                    //차이 날경우
                    if (currNextDiffResult) {
                        chatItemHolder.clockView.setVisibility(View.VISIBLE);
                        params.setMargins(0,0,0,bottomGapPx);
                        chatItemHolder.chatContainer.setLayoutParams(params);
                    }
                }

            } else if (!previousSameUserResult && !nextSameUserResult) {
                CustomLog.i(TAG,"case 2");
                // 2. user 와 doctor 와 user
                chatItemHolder.clockView.setVisibility(View.VISIBLE);
                if(curr.isRecved()){
                    chatItemHolder.nameView.setVisibility(View.VISIBLE);
                }
                params.setMargins(0,0,0,bottomGapPx);
                chatItemHolder.chatContainer.setLayoutParams(params);

            } else if (previousSameUserResult) {
                CustomLog.i(TAG,"case 3");
                // 3. doctor 와 doctor 와 user
               if(previousCurrDiffResult){
                   chatItemHolder.clockView.setVisibility(View.VISIBLE);
                   if(curr.isRecved()){
                       chatItemHolder.nameView.setVisibility(View.VISIBLE);
                   }
                   params.setMargins(0,0,0,bottomGapPx);
                   chatItemHolder.chatContainer.setLayoutParams(params);
               }else{
                   chatItemHolder.clockView.setVisibility(View.VISIBLE);
                   if(curr.isRecved()){
                       chatItemHolder.nameView.setVisibility(View.GONE);
                   }
                   params.setMargins(0,0,0,bottomGapPx);
                   chatItemHolder.chatContainer.setLayoutParams(params);
               }

            } else {
                CustomLog.i(TAG,"case 4");
                // 4. doctor 와 user 와 user
                if(curr.isRecved()){
                    chatItemHolder.nameView.setVisibility(View.VISIBLE);
                }
                if (currNextDiffResult) {
                    chatItemHolder.clockView.setVisibility(View.VISIBLE);
                } else {
                    chatItemHolder.clockView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the text bubble and sets its background by direction. A null message leaves both text
     * views with whatever text the recycled row held.
     */
    private void setMessageView(ChatItemHolder chatItemHolder, int position) {

        String msg = getItem(position).getMsg();

        if (msg != null) {
            // The message is split at the last separator character. Example "A" + separator + "B":
            // a received row shows B as the main text and A in translateView, and a sent row shows
            // A as main text and B as the translation.
            if (msg.contains("\u11A0")) {
                String receiver_lang = msg.substring(msg.lastIndexOf("\u11A0") + 1, msg.length());
                String sender_lang = msg.substring(0, msg.lastIndexOf("\u11A0"));
                chatItemHolder.translateView.setVisibility(View.VISIBLE);
                chatItemHolder.chatView.setVisibility(View.VISIBLE);
                if (getItem(position).isRecved()) {
                    chatItemHolder.translateView.setText(sender_lang);
                    chatItemHolder.chatView.setText(receiver_lang);
                } else {
                    chatItemHolder.translateView.setText(receiver_lang);
                    chatItemHolder.chatView.setText(sender_lang);
                }
            } else {
                chatItemHolder.translateView.setVisibility(View.GONE);
                chatItemHolder.chatView.setVisibility(View.VISIBLE);
                chatItemHolder.chatView.setText(msg);
            }
        }

        // The background picks the bubble shape by direction and is set even when the message is
        // null.
        if (getItem(position).isRecved()) {
            chatItemHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
        } else {
            chatItemHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);
        }
    }

    /**
     * Prefixes the file message with a label and writes it into fileContentView, the view getView
     * shows for this type.
     */
    private void setFileContentView(ChatItemHolder chatItemHolder, int position) {

        String msg = getItem(position).getMsg();

        if (msg != null) {
            String chatFileMsg = "파일" + " : " + msg;
            chatItemHolder.fileContentView.setText(chatFileMsg);
        }

        if (getItem(position).isRecved()) {
            chatItemHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
        } else {
            chatItemHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);
        }
    }

    /**
     * A received image is always looked up by name under DOWNLOAD_IMAGE_STORAGE_PATH. A sent image
     * uses the message as a full path when it contains a separator, and otherwise as a name in
     * that same folder.
     */
    private void setImageContentView(ChatItemHolder chatItemHolder, int position) {
        try {
            /* Get image Path */
            File imgFile;
            if (getItem(position).isRecved()) {
                imgFile = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + getItem(position).getMsg());
            } else {
                String msgPath = getItem(position).getMsg();
                if(msgPath.contains(File.separator)){
                    imgFile = new File(msgPath);
                }else{
                    imgFile = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + msgPath);
                }
            }

            CustomLog.d(TAG, "image Path : " + imgFile.getAbsolutePath());

            // A missing file shows a placeholder at 300x300, and tapping the bubble reports the
            // image as expired instead of opening it.
            if (!imgFile.exists()) {
                //이미지가 expired 되었을때 클릭하면 onImageExpired 호출
                Glide.with(getContext()).load(R.drawable.btn_del_gray).override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(chatItemHolder.imageContentView);
                chatItemHolder.chatContainer.setOnClickListener(v -> {
                    // Handling Onclick
                    if (getItem(position).getType() == 11) {
                        mChatItemListener.onImageExpired();
                    }
                });

            } else {
                // inJustDecodeBounds reads only the width and height into bounds without loading
                // pixels, so sizing the view costs no bitmap memory.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bounds);

                int height = bounds.outHeight;
                int width = bounds.outWidth;
                
                // A ratio above 1 divides the current size; the height ratio is taken again after
                // the width step, so the view fits 960x540. Example: 1920x1080 becomes 960x540,
                // and 1920x540 becomes 960x270.
                float reqWidth = width / 960.0f;
                float reqHeight = height / 540.0f;
                CustomLog.e(TAG, "채팅 파일 사이즈 : " + imgFile.length() + " , 가로 : " + width + ", " + reqWidth + " , 세로 : " + height + ", " + reqHeight);

                if (reqWidth > 1.0) {
                    width = (int) (width/reqWidth);
                    height = (int) (height/reqWidth);
                    CustomLog.e(TAG, "스캐일 된 width 사이즈 : " + width + " , " + height);
                }

                reqHeight = height / 540.0f;
                if (reqHeight > 1.0) {
                    width = (int) (width / reqHeight);
                    height = (int) (height / reqHeight);
                    CustomLog.e(TAG, "스캐일 된 height 사이즈 : " + width + " , " + height);
                }
                
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) chatItemHolder.imageContentView.getLayoutParams();
                imageParams.height = height;
                imageParams.width = width;

                chatItemHolder.imageContentView.setLayoutParams(imageParams);
                
                Uri imgUri = Uri.fromFile(imgFile);
                // Glide also caps the decoded image at 960x540, matching the limits used to size
                // the view.
                Glide.with(getContext()).load(imgUri).override(960, 540).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(chatItemHolder.imageContentView);
                chatItemHolder.chatContainer.setOnClickListener(v -> {
                    // Handling Onclick
                    if (getItem(position).getType() == 11) {
                        mChatItemListener.showFullImg(getItem(position).getMsg(), getItem(position).isRecved());
                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            //이미지가 expired 되었을때 클릭하면 onImageExpired 호출
            Glide.with(getContext()).load(R.drawable.btn_del_gray).override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(chatItemHolder.imageContentView);
            chatItemHolder.chatContainer.setOnClickListener(v -> {
                // Handling Onclick
                if (getItem(position).getType() == 11) {
                    mChatItemListener.onImageExpired();
                }
            });
        }

        // Runs after both the success path and the fallback path, so every image row gets the
        // direction-specific background.
        if (getItem(position).isRecved()) {
            chatItemHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatfrom_bg);
        } else {
            chatItemHolder.chatMsgContainer.setBackgroundResource(R.drawable.chatto_bg);
        }
    }

    private boolean isSameUser(ChatContent pre, ChatContent curr) {
        // 보낸 사람 이름이 아니라 수신/발신 여부만 비교
        return pre.isRecved() == curr.isRecved();
    }

    public void setChatItemListener(ChatItemListener chatItemListener) {
        mChatItemListener = chatItemListener;
    }

    /**
     * Caches the row's child views in the view tag so that recycled rows skip findViewById.
     */
    private class ChatItemHolder {
        TextView dateAnchorText;
        TextView nameView;
        TextView chatView;
        ImageView chatImageView;
        RelativeLayout chatMsgContainer;
        TextView translateView;
        TextView clockView;
        RelativeLayout chatContainer;

        ImageView imageContentView;
        TextView fileContentView;
    }
}
