/*
 * Implemented by the main pager's pages: told when their page is shown or left, and given messages.
 */
package com.zendaza.argo.Interface;

import com.zendaza.argo.Others.FragmentMessage;

import java.util.HashMap;

public interface FragmentLifeCycle {

    void onResumeFragment();

    void onPauseFragment();

    void onMessage(FragmentMessage msg, HashMap<String, Object> data);
}
