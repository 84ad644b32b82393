/*
 * Bridge between the direct-call messages that come in over XMPP (BaseActivity MESSAGE_DIRECT_CALL)
 * and the live DirectCallActivity. A pending incoming call waits in DataCash CASH_KEY_CHANGE_DIRECT_CALL
 * until it is taken (changeDirectCall) or declined (sendRejectDirectCallMessage).
 */
package com.zendaza.argo.Manager;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.PaymentCallDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class DirectCallBridgeManger {

    private static final String TAG = "DirectCallBridgeManger";

    /** Set while a call screen lives. */
    public static DirectCallActivity.DirectCallListener directCallListener;

    public static void addDirectListener(DirectCallActivity.DirectCallListener listener) {
        directCallListener = listener;
    }

    public static void removeDirectListener() {
        directCallListener = null;
    }

    /** "0" marks a paid call, "1" a normal one. */
    public static boolean isRecvPaymentCall(String free) {
        return "0".equals(free);
    }

    /** The caller gave up: the call screen closes, or the next one finds the cancel parked. */
    public static void cancelDirectCall(Context context, String userCallNumber, String roomId) {
        CustomLog.d(TAG, "cancel " + userCallNumber + " , " + roomId);
        if (directCallListener != null) directCallListener.onCancel(roomId);
        else DataCash.getInstance().put("DirectCallCancel", roomId);
        saveCallNote(context, userCallNumber, 15, true);
    }

    /** The called user declined my call. */
    public static void rejectDirectCall(String userCallNumber) {
        CustomLog.d(TAG, "reject " + userCallNumber);
        if (directCallListener != null) directCallListener.onReject();
        saveCallNote(GlobalApplication.getAppContext(), userCallNumber, 16, false);
    }

    /** A call comes in during random matching: take it (the match ends) or decline it. */
    public static void showChangeCallDialog(BaseActivity activity, String userCallNumber, String free) {
        Runnable take = () -> {
            if (MainActivity.getThis() != null)
                MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.CHANGE_CALL, null);
            changeDirectCall(activity);
        };
        Runnable decline = () -> sendRejectDirectCallMessage(activity);

        if (isRecvPaymentCall(free) && ArgoConstants.amIHost()) {
            new PaymentCallDialog(activity, () -> {
                // An accepted paid call skips the receiver's own accept screen.
                HashMap<String, String> call = pendingCall(false);
                if (call != null) call.put("alreadyAccept", "1");
                take.run();
            }, decline).show();
        } else {
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.LN_CALL_DISCON_N_CALL))
                    .setPositiveButton(R.string.LN_ACCEPT, (dialog, which) -> take.run())
                    .setNegativeButton(R.string.LN_DENY, (dialog, which) -> decline.run())
                    .show();
        }
    }

    /** Opens the call screen as the receiver of the pending call. */
    public static void changeDirectCall(BaseActivity activity) {
        HashMap<String, String> call = pendingCall(true);
        if (call == null) return;

        Intent intent = new Intent(activity, DirectCallActivity.class);
        intent.putExtra("type", DirectCallActivity.CALLTYPE_RECIEVER);
        intent.putExtra("userCallNumber", call.get("userCallNumber"));
        intent.putExtra("roomId", call.get("roomId"));
        intent.putExtra("languageCode", call.get("languageCode"));
        intent.putExtra("free", call.get("free"));
        intent.putExtra("alreadyAccept", call.get("alreadyAccept"));
        activity.mBaseHandler.obtainMessage(BaseActivity.START_DIRECT_CALL, intent).sendToTarget();
    }

    /** Declines the pending call, in the caller's language. */
    public static void sendRejectDirectCallMessage(Context context) {
        HashMap<String, String> call = pendingCall(true);
        if (call == null) return;

        String pmsg = Utils.getLocalizedResources(context, new Locale(call.get("languageCode")))
                .getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
        ChatXMPP.getInstance().sendDirectCallMsg(call.get("userCallNumber"),
                ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), call.get("roomId"), pmsg, 1);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> pendingCall(boolean take) {
        String key = DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL;
        return (HashMap<String, String>) (take ? DataCash.getInstance().getAndRemove(key) : DataCash.getInstance().get(key));
    }

    /** Chat-room note of a cancelled (15) or declined (16) call. */
    private static void saveCallNote(Context context, String userCallNumber, int type, boolean isRecved) {
        ChatContent note = new ChatContent(isRecved, type,
                context.getString(type == 15 ? R.string.LN_FRIEND_DIRECTCALL_CANCEL : R.string.LN_FRIEND_DIRECTCALL_REJECT));
        DBHelper db = DBHelper.getInstance();
        db.saveChatArchive(userCallNumber, note);
        if (db.isInserted("LastChatHistory", userCallNumber) == DBHelper.NOT_FOUND) db.insertLastChat(userCallNumber, note);
        else db.updateLastChat(userCallNumber, note);

        if (MainActivity.getThis() != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("userCallNumber", userCallNumber);
            MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, data);
        }
    }
}
