/*
 * One chat row: who sent it, its type code (10 text, 11 image, 14 file, 15/16 call info, 17 call
 * length), the text or file path, and its local time "yyyy-MM-dd HH:mm:ss".
 */
package com.zendaza.argo.Model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatContent {

    private boolean recved;
    private final int type;
    private String msg;
    private final String time;

    public ChatContent(boolean isRecved, int type, String msg) {
        this(isRecved, type, msg, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    public ChatContent(boolean isRecved, int type, String msg, String time) {
        this.recved = isRecved;
        this.type = type;
        this.msg = msg;
        this.time = time;
    }

    public boolean isRecved() {
        return recved;
    }

    public void setRecved(boolean recved) {
        this.recved = recved;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }
}
