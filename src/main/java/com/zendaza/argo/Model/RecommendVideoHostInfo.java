/*
 * The host's own recommended videos, read by Gson from the VF server ({"fileList": [video, ...]}).
 */
package com.zendaza.argo.Model;

import java.util.List;

public class RecommendVideoHostInfo {

    public List<RecommendVideoInfo.Video> fileList;
}
