/*
 * Asks for what an external sign-in did not provide: the gender, the birth year, or both. Only the
 * missing parts are shown. Confirm needs every shown part filled; the listener then gets "male" or
 * "female" and the year ("YYYY"), with null for a part that was not asked.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

public class InputGenderDialog extends BaseDialog {

    public interface Listener {
        void onInput(String gender, String birthday);
    }

    private Listener mListener;

    public InputGenderDialog(Context context, boolean isGenderValid, boolean isBirthdayValid) {
        super(context);
        setContentView(R.layout.dialog_input_gender);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RadioGroup genderGroup = findViewById(R.id.input_gender_group);
        TextView birthView = findViewById(R.id.input_birth_year);
        if (isGenderValid) {
            genderGroup.setVisibility(View.GONE);
        }
        if (isBirthdayValid) {
            birthView.setVisibility(View.GONE);
        }

        birthView.setOnClickListener(v -> {
            BirthYearSelectDialog dialog = new BirthYearSelectDialog(context);
            dialog.setListener(birthView::setText);
            dialog.show();
        });

        findViewById(R.id.input_confirm).setOnClickListener(v -> {
            String gender = null;
            if (!isGenderValid) {
                int checked = genderGroup.getCheckedRadioButtonId();
                if (checked == View.NO_ID) {
                    Utils.showSimpleToast(context, R.string.LN_INPUT_GENDER_NEED);
                    return;
                }
                gender = checked == R.id.input_gender_male ? "male" : "female";
            }
            String birthday = null;
            if (!isBirthdayValid) {
                birthday = birthView.getText().toString();
                if (birthday.isEmpty()) {
                    Utils.showSimpleToast(context, R.string.LN_LOGIN_BIRTH_NO_YEAR);
                    return;
                }
            }
            dismiss();
            if (mListener != null) {
                mListener.onInput(gender, birthday);
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
