// Stand-in for GPUImage's GPUImageFilterGroup: filters applied one after another; nothing is drawn here.
package jp.co.cyberagent.android.gpuimage.filter;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
    }
}
