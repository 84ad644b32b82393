/*
 * One page of the recommended-video viewer: the video info and where its files are kept.
 */
package com.zendaza.argo.Model;

public class TimeLineData {

    public RecommendVideoInfo info;
    public String videoThumbPath;
    public String videoDir;
    public String videoName;
    public String videoPath;

    public TimeLineData() {
    }

    public TimeLineData(RecommendVideoInfo info) {
        this.info = info;
    }
}
