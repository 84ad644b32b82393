/*
 * A row of the hidden/cut-out friends list: the friend and the profile picture bytes (may be null).
 */
package com.zendaza.argo.Model;

public class UserListItem {

    private byte[] userImage;
    private final FriendItem friendItem;

    public UserListItem(byte[] userImage, FriendItem friendItem) {
        this.userImage = userImage;
        this.friendItem = friendItem;
    }

    public String getUserName() {
        return friendItem.getFriendUser().getUserName();
    }

    public FriendItem getFriendItem() {
        return friendItem;
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }
}
