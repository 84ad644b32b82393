/*
 * Shows a web page whose url and title come from the launching intent's "url" and "title" extras,
 * under a title bar whose back button finishes the activity. A plain WebViewClient keeps link
 * navigation inside the WebView. The background is loaded with Glide, and onPause suppresses the
 * closing transition.
 */
package com.zendaza.argo.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

public class PrivacyWebViewActivity extends BaseActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag already holds false while the base class's
        // onCreate runs.
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_privacy_webview);

        if( getIntent() == null ){
            finish();
        }

        String url = getIntent().getStringExtra("url");

        WebView webView = findViewById(R.id.webview);
        // Without a WebViewClient, tapped links would be handed to an external browser; the
        // default client keeps navigation in this view.
        webView.setWebViewClient( new WebViewClient() );
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);


        ViewGroup titleContainer = findViewById( R.id.webview_title_container);
        TextView title = findViewById(R.id.webview_title);
        // The title text comes straight from the caller's "title" extra, for example the
        // terms-of-service string resource.
        title.setText( getIntent().getStringExtra("title") );
        ViewGroup backBt = findViewById(R.id.webview_title_back);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setBackground();
    }


    /**
     * set background image
     */
    public void setBackground(){

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.fragment_layout);

        // Same Glide ViewTarget pattern as the consent screen: the decoded drawable becomes the
        // layout's background.
        Glide.with( this )
                .load( R.drawable.intro_bl_04 )
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into( new ViewTarget<RelativeLayout, GlideDrawable>( layout ) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        this.view.setBackground(resource);
                    }
                } );

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing zero for both animations removes the exit transition, matching the NO_ANIMATION
        // flag used at launch.
        overridePendingTransition(0, 0);
    }
}
