/*
 * Uris Fresco loads: an app resource (res:) or a local file (file:).
 */
package com.zendaza.argo.Utils;

import android.net.Uri;

import com.facebook.common.util.UriUtil;

import java.io.File;

public class FrescoUtil {

    public static Uri getFrescoUriFromResource(int resId) {
        return UriUtil.getUriForResourceId(resId);
    }

    public static Uri getFrescoUriFromFile(String path) {
        return UriUtil.getUriForFile(new File(path));
    }
}
