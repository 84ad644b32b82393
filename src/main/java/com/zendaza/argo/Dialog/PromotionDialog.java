/*
 * A message with a button to the gem shop (PurchaseActivity), e.g. after a call ended for lack of
 * gems. The title is optional: with null only the text is shown.
 */
package com.zendaza.argo.Dialog;

import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class PromotionDialog extends BaseDialog {

    public PromotionDialog(BaseActivity activity, String title) {
        super(activity);
        setContentView(R.layout.dialog_promotion);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView titleView = findViewById(R.id.promotion_title);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView purchase = findViewById(R.id.promotion_purchase);
        purchase.setText(activity.getString(R.string.LN_CASH_PURCHASE_OTHER, activity.getString(R.string.LN_GEM)));
        purchase.setOnClickListener(v -> {
            dismiss();
            activity.GotoPurchaseActivity();
        });
        findViewById(R.id.promotion_close).setOnClickListener(v -> dismiss());
    }

    public void setText(String text) {
        TextView textView = findViewById(R.id.promotion_text);
        textView.setText(text);
    }
}
