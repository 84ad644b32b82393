// Stand-in for GPUImage's GPUImageContrastFilter; nothing is drawn here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageContrastFilter extends GPUImageFilter {

    public GPUImageContrastFilter(float contrast) {
    }
}
