package com.zendaza.argo.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the app's version name in the store from the store-version page, which answers it as plain
 * text. Blocking: call it off the main thread.
 */
public class MarketVersionChecker {
    private static final String TAG = "MarketVersionChecker";

    // The page's address up to the package name (STORE_URL of servers.properties, set at start-up).
    public static String STORE_URL;

    // The store's version name, or null when it cannot be read.
    public static String getMarketVersion(String packageName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(STORE_URL + packageName).openStream(), "UTF-8"))) {
            String version = reader.readLine();
            return version == null || version.trim().isEmpty() ? null : version.trim();
        } catch (Exception e) {
            CustomLog.e(TAG, "getMarketVersion : " + e);
            return null;
        }
    }
}
