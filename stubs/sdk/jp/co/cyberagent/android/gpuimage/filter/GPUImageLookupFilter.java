// Stand-in for GPUImage's GPUImageLookupFilter: a colour lookup-table filter; nothing is drawn here.
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {

    public void setBitmap(Bitmap lookupTable) {
    }
}
