/*
 * The user's token balance, read by Gson ({"tokenBalances": int}).
 */
package com.zendaza.argo.Model;

public class TokenContent {

    private int tokenBalances;

    public int getTokenBalances() {
        return tokenBalances;
    }
}
