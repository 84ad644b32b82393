/*
 * Builds the camera-preview filter for each ItemContentManager.FilterType. The lookup filters use
 * their lookup-table drawables. The photo-style filters are approximated with GPUImage's own
 * vignette, sepia and contrast filters. Types not listed here get the plain pass-through filter.
 * A call's local video (PeerConnectionClient) gets the same filters.
 */
package com.zendaza.argo.GpuImage;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;

import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

public class GPUImageFilterTools {

    public static GPUImageFilter createFilterForType(Context context, ItemContentManager.FilterType type) {
        switch (type) {
            case LOOKUP_AMATORKA:
                return lookup(context, R.drawable.lookup_amatorka);
            case LOOKUP_MISS_ETIKATE:
                return lookup(context, R.drawable.lookup_miss_etikate);
            case SOFT_ELEGANCE:
                return new GPUImageFilterGroup(Arrays.asList(
                        lookup(context, R.drawable.lookup_soft_elegance_1),
                        lookup(context, R.drawable.lookup_soft_elegance_2)));
            case LOMO:
            case EARLYBIRD:
            case SIERRA:
                return new GPUImageVignetteFilter();
            case HEFE:
            case BRANNAN:
            case NASHBILLE:
                return new GPUImageSepiaToneFilter(0.4f);
            case HUDSON:
            case RISE:
                return new GPUImageContrastFilter(1.2f);
            default:
                return new GPUImageFilter();
        }
    }

    private static GPUImageFilter lookup(Context context, int lookupTableId) {
        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), lookupTableId));
        return filter;
    }

    /**
     * Kept by the preview beside its filter. None of the app's filters has a strength to adjust,
     * so it holds nothing.
     */
    public static class FilterAdjuster {
        public FilterAdjuster(GPUImageFilter filter) {
        }
    }
}
