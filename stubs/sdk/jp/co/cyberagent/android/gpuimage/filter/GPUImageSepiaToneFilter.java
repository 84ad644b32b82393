// Stand-in for GPUImage's GPUImageSepiaToneFilter; nothing is drawn here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageSepiaToneFilter extends GPUImageFilter {

    public GPUImageSepiaToneFilter(float intensity) {
    }
}
