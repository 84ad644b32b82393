/*
 * Lets the user rewrite the quick chat messages one row at a time and stores each rewrite as a
 * shared preference named "chatMessage" plus the row in the string array. onCreate loads the
 * array, overlays stored edits through applyEdits, and drops row 0, so list position p stands for
 * array row p + 1. The confirm handler writes back under that shifted key. isEdited only checks
 * whether such a key exists, not whether its text differs from the array's.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the quick chat messages of a call (R.array.matchingChatList without its first row, "type
 * your own"). An edited message is kept in the preference "chatMessage" + its row.
 */
public class ChatMessageEditActivity extends BaseActivity {

    private final ArrayList<String> mMessages = new ArrayList<>();

    /** Puts each message edited here into its row of R.array.matchingChatList (the call screens' list). */
    public static void applyEdits(String[] chatList) {
        // Starts at 1, so row 0 is never replaced. A row with no stored edit keeps the array's own
        // text as the default. The array passed in is changed in place.
        for (int i = 1; i < chatList.length; i++) chatList[i] = Utils.getSharedPrefString("chatMessage" + i, chatList[i]);
    }

    public static boolean isEdited(int row) {
        return Utils.containSharedPrefKey("chatMessage" + row);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place when BaseActivity's onCreate
        // runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message_edit);

        String[] messages = getResources().getStringArray(R.array.matchingChatList);
        applyEdits(messages);
        // Drops row 0, so list position 0 is array row 1. The save key below adds 1 for this
        // reason.
        mMessages.addAll(Arrays.asList(messages).subList(1, messages.length));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mMessages);
        ListView list = findViewById(R.id.chat_message_edit_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            EditText input = new EditText(this);
            input.setText(mMessages.get(position));
            new AlertDialog.Builder(this)
                    .setView(input)
                    .setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                        String message = input.getText().toString().trim();
                        // A blank or whitespace-only entry is ignored, leaving both the old text
                        // and the preference unchanged. A row therefore can't be cleared back to
                        // its default from here.
                        if (message.isEmpty()) return;
                        mMessages.set(position, message);
                        // position + 1 maps back to the array row. For example, list position 2 is
                        // saved as "chatMessage3", which applyEdits then reads for row 3.
                        Utils.putSharedPrefString("chatMessage" + (position + 1), message);
                        adapter.notifyDataSetChanged();
                    })
                    .setNegativeButton(getString(R.string.LN_CANCEL), null)
                    .show();
        });
        findViewById(R.id.chat_message_edit_back).setOnClickListener(v -> finish());
    }
}
