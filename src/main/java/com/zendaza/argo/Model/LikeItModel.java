/*
 * A like-it count that a sender gave a receiver, as stored in the like table.
 */
package com.zendaza.argo.Model;

public class LikeItModel {

    private String receiver;
    private String sender;
    private int likeItCount;

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getLikeItCount() {
        return likeItCount;
    }

    public void setLikeItCount(int likeItCount) {
        this.likeItCount = likeItCount;
    }
}
