/*
 * One recommended video with its uploader and the host's direct-call token, read by Gson from
 * the VF server. The parts are created up front, since callers fill them in after new.
 */
package com.zendaza.argo.Model;

public class RecommendVideoInfo {

    public User user = new User();
    public Video video = new Video();
    public Host host = new Host();

    public static class User {
        public String userCallNumber;
        public String userName;
        public String countryCode;
        public String languageCode;
    }

    public static class Video {
        public int videoNumber;
        public String regDate;
    }

    public static class Host {
        public String payDirectCallTokenId;
    }
}
