/*
 * One thumbnail of the call-history strip: the user and the gender used for the default picture.
 */
package com.zendaza.argo.Model;

public class HistoryIconItem {

    private final String userCallNumber;
    private final String genderCode;

    public HistoryIconItem(String userCallNumber, String genderCode) {
        this.userCallNumber = userCallNumber;
        this.genderCode = genderCode;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public String getGenderCode() {
        return genderCode;
    }
}
