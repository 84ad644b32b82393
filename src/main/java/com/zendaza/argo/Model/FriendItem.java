/*
 * A row of the friend table, filled by Gson from the friend list (friendUserCallNumber,
 * friendUser, friendStatusCode, alarm, modDateGMT). relationStatus is local: the
 * ArgoConstants.FriendRequestSubType ordinal of the relation.
 */
package com.zendaza.argo.Model;

/**
 * Plain bean with no checks: each setter stores its argument as given, null included, and Gson
 * fills the fields through the implicit no-argument constructor.
 */
public class FriendItem {

    private String friendUserCallNumber;
    /**
     * Nested user object from the JSON; it is null when the row has no friendUser, and
     * UserListItem.getUserName reads through it without a check.
     */
    private UserInfo friendUser;
    private String friendStatusCode;
    /**
     * No JSON key feeds this field, so a parsed item starts at 0, which is the first
     * FriendRequestSubType ordinal, until setRelationStatus is called.
     */
    private int relationStatus;
    /**
     * Held as the string "true", not a boolean; because Gson runs the no-argument constructor,
     * this default stays when the JSON has no alarm key.
     */
    private String alarm = "true";
    private String modDateGMT;

    public String getFriendUserCallNumber() {
        return friendUserCallNumber;
    }

    public void setFriendUserCallNumber(String friendUserCallNumber) {
        this.friendUserCallNumber = friendUserCallNumber;
    }

    public UserInfo getFriendUser() {
        return friendUser;
    }

    public void setFriendUser(UserInfo friendUser) {
        this.friendUser = friendUser;
    }

    public String getFriendStatusCode() {
        return friendStatusCode;
    }

    public void setFriendStatusCode(String friendStatusCode) {
        this.friendStatusCode = friendStatusCode;
    }

    public int getRelationStatus() {
        return relationStatus;
    }

    public void setRelationStatus(int relationStatus) {
        this.relationStatus = relationStatus;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getModDateGMT() {
        return modDateGMT;
    }

    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }
}
