/*
 * Base fragment that lays out content behind the system bars and opens the purchase screen from
 * its host activity.
 */
package com.zendaza.argo.Base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.PurchaseActivity;

public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void GotoPurchaseActivity() {
        if (getActivity() != null){
            Intent intent = new Intent(getContext(), PurchaseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // The result for request code 2030 goes to the host activity's onActivityResult, not
            // to this fragment's. FLAG_ACTIVITY_NO_USER_ACTION keeps the caller's onUserLeaveHint
            // from firing.
            getActivity().startActivityForResult(intent, MainActivity.REQUEST_PURCHASE);
        }
    }

    public void setStatusBarColor(int color) {
        ((BaseActivity) getActivity()).setStatusBarColor(color);
    }
}
