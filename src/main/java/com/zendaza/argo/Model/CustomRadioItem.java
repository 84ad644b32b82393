/*
 * One choice of a radio list: the text shown, the value it stands for, and whether it is locked.
 */
package com.zendaza.argo.Model;

public class CustomRadioItem {

    private final String desc;
    private final String value;
    private final boolean lock;

    public CustomRadioItem(String desc, String value) {
        this(desc, value, false);
    }

    public CustomRadioItem(String desc, String value, boolean lock) {
        this.desc = desc;
        this.value = value;
        this.lock = lock;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public boolean isLock() {
        return lock;
    }
}
