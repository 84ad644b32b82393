/*
 * A call-history row joined with the user it was with.
 */
package com.zendaza.argo.Model;

public class HistoryItem {

    private final UserInfo userInfo;

    public HistoryItem(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
