// Stand-in for the Kakao SDK's OAuthToken.
package com.kakao.sdk.auth.model;

public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
