/*
 * In-memory cache of values shared between screens for the life of the process
 * (keys in Others.DataCashKeys). A key may hold null.
 */
package com.zendaza.argo.Utils;

import java.util.HashMap;

public class DataCash {

    private static final DataCash instance = new DataCash();

    private final HashMap<String, Object> data = new HashMap<>();

    public static DataCash getInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        data.put(key, value);
    }

    public synchronized Object get(String key) {
        return data.get(key);
    }

    public synchronized Object getAndRemove(String key) {
        return data.remove(key);
    }

    public synchronized boolean isDataInserted(String key) {
        return data.containsKey(key);
    }

    public synchronized void removeAllData() {
        data.clear();
    }
}
