// Stand-in for GPUImage's GPUImageVignetteFilter; nothing is drawn here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageVignetteFilter extends GPUImageFilter {
}
