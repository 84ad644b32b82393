/*
 * A card of the profile deck: the thumbnail bytes and the user shown on it.
 */
package com.zendaza.argo.Model;

public class ProfileSearchItem {

    private final byte[] thumbnail;
    private final UserInfo userInfo;

    public ProfileSearchItem(byte[] thumbnail, UserInfo userInfo) {
        this.thumbnail = thumbnail;
        this.userInfo = userInfo;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
