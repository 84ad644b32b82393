/*
 * Shows the page named by the url extra in a full-screen WebView with dark status bar icons; back
 * closes it at once.
 */
package com.zendaza.argo.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

public class WebViewActivity extends BaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened from the main screen's about page while logged in, it is one of its sub-screens.
        isMainSubActivity = ArgoConstants.getArgoStateMgr().isLogin();
        // The flag above is set before this call, so it is already in place while the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState);
        WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if(windowInsetsController != null)
            windowInsetsController.setAppearanceLightStatusBars(true);
        setContentView(R.layout.activity_webview);
        if(getIntent() == null){
        	finish();
        }
        
        String url = getIntent().getStringExtra("url");

        final WebView webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
        
    }

    @Override
    public void onBackPressed() {
    	// Back closes the screen without stepping through the WebView's history.
    	finish();
    }
}
