/*
 * A user as the API returns it (read by Gson) and as the user table stores it.
 * needProfileImg / needThumbImg are local flags: the pictures still have to be downloaded.
 */
package com.zendaza.argo.Model;

import java.util.Locale;

public class UserInfo {

    // Longest name shown on the small matching card.
    private static final int LIMITED_NAME_LENGTH = 10;

    private String userCallNumber;
    private String userName;
    private String appType;
    private String email;
    private String birthYear;
    private String genderCode;
    private String countryCode;
    private String languageCode;
    private String timezone;
    private String userStatus;
    private boolean accountPause;
    private String accountPauseStopDateGMT;
    private String reportCode;
    private boolean phoneCertified;
    private String likeItCount;
    private String modDateGMT;
    private boolean needProfileImg;
    private boolean needThumbImg;

    // The country's name in the device language; an unknown code comes back as it is.
    public static String getDisplayCountryCode(String countryCode) {
        if (countryCode == null)
            return "";
        return new Locale("", countryCode).getDisplayCountry();
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    // The name followed by the app the user signed up with, when the server names one.
    public String getUserNameWithAppType() {
        if (appType == null || appType.isEmpty())
            return userName;
        return userName + " (" + appType + ")";
    }

    public String getLimitedLengthUserName() {
        if (userName == null || userName.length() <= LIMITED_NAME_LENGTH)
            return userName;
        return userName.substring(0, LIMITED_NAME_LENGTH) + "…";
    }

    public String getEmail() {
        return email;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public boolean getAccountPause() {
        return accountPause;
    }

    public String getAccountPauseStopDateGMT() {
        return accountPauseStopDateGMT;
    }

    public String getReportCode() {
        return reportCode;
    }

    public boolean isPhoneCertified() {
        return phoneCertified;
    }

    public String getLikeItCount() {
        return likeItCount;
    }

    public void setLikeItCount(String likeItCount) {
        this.likeItCount = likeItCount;
    }

    public String getModDateGMT() {
        return modDateGMT;
    }

    public boolean getNeedProfileImg() {
        return needProfileImg;
    }

    public void setNeedProfileImg(boolean needProfileImg) {
        this.needProfileImg = needProfileImg;
    }

    public boolean getNeedThumbImg() {
        return needThumbImg;
    }

    public void setNeedThumbImg(boolean needThumbImg) {
        this.needThumbImg = needThumbImg;
    }
}
