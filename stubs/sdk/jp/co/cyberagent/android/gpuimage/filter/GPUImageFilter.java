// Stand-in for GPUImage's GPUImageFilter (the plain pass-through filter); nothing is drawn here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
}
