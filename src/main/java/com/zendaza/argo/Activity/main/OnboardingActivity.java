/*
 * Shows the guide as a ViewPager whose pages are built from three parallel arrays giving the text,
 * image and page-dot id for each index. Each page is inflated on demand, marks its own dot as
 * selected and wires its arrows to move the pager one step. The start button appears only on the
 * last page. The fromSetting extra, set through createIntent, decides two things: whether
 * BaseActivity treats this as a main sub-activity, and whether finishing also opens MainActivity.
 */
package com.zendaza.argo.Activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

/**
 * The three guide pages shown after sign-up, again on demand. The start button of the last page
 * closes them, and leads on to the main screen unless they were opened from the settings.
 */
public class OnboardingActivity extends BaseActivity {

    private static final String EXTRA_FROM_SETTING = "fromSetting";
    /**
     * TEXTS, IMAGES and DOTS are indexed by page position and must keep the same length. getCount
     * uses TEXTS.length, so a longer TEXTS would index past the other arrays.
     */
    private static final int[] TEXTS = {R.string.LN_GUIDE_STEP1_YAJA, R.string.LN_GUIDE_STEP2_YAJA, R.string.LN_GUIDE_STEP3_YAJA};
    private static final int[] IMAGES = {R.drawable.img_guide_01, R.drawable.img_guide_02, R.drawable.img_guide_03};
    private static final int[] DOTS = {R.id.navigator_page1, R.id.navigator_page2, R.id.navigator_page3};

    private ViewPager mPager;

    public static Intent createIntent(Context context, boolean fromSetting) {
        return new Intent(context, OnboardingActivity.class).putExtra(EXTRA_FROM_SETTING, fromSetting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults to false when the extra is missing. An intent not built by createIntent
        // therefore takes the sign-up path and opens MainActivity at the end.
        boolean fromSetting = getIntent().getBooleanExtra(EXTRA_FROM_SETTING, false);
        // Set before super.onCreate, so the flag is in place when BaseActivity's onCreate runs.
        isMainSubActivity = fromSetting;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        mPager = findViewById(R.id.onboarding_pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.guide_child_page, container, false);
                ((ImageView) page.findViewById(R.id.guide_image)).setImageResource(IMAGES[position]);
                ((TextView) page.findViewById(R.id.guide_text)).setText(TEXTS[position]);
                // Each page carries its own copy of the dots and selects only the dot of its own
                // index. For example, on position 1 only navigator_page2 is selected.
                for (int i = 0; i < DOTS.length; i++) page.findViewById(DOTS[i]).setSelected(i == position);

                View left = page.findViewById(R.id.navigator_left_arrow);
                // The left arrow is hidden on the first page and the right arrow on the last. The
                // handlers therefore never move below 0 or past the last index.
                left.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                left.setOnClickListener(v -> mPager.setCurrentItem(position - 1));
                View right = page.findViewById(R.id.navigator_right_arrow);
                right.setVisibility(position == TEXTS.length - 1 ? View.GONE : View.VISIBLE);
                right.setOnClickListener(v -> mPager.setCurrentItem(position + 1));
                View start = page.findViewById(R.id.start_argo_text);
                start.setVisibility(position == TEXTS.length - 1 ? View.VISIBLE : View.GONE);
                start.setOnClickListener(v -> {
                    // When opened from the settings, the guide just closes back to the caller.
                    // After sign-up, MainActivity is started before this screen finishes.
                    if (!fromSetting) startActivity(new Intent(OnboardingActivity.this, MainActivity.class));
                    finish();
                });

                // The page is added to the container here and removed in destroyItem. The same
                // view is returned as the key, which isViewFromObject compares by identity.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return TEXTS.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }
}
