/*
 * Dialog that lists birth years and hands the tapped year, as a string, to an optional listener
 * before closing. The list is filled in onCreate, so it is built the first time the dialog is
 * shown.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

import java.util.Calendar;

public class BirthYearSelectDialog extends BaseDialog {

    private Context mContext;
    private BirthYearDialogListener mListener;
    private ArrayAdapter<String> mListAdapter;

    public BirthYearSelectDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_birth_list);
        mContext = context;

        int deviceWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // The dialog is the screen width minus getPx(80) wide, with its height following its
        // content.
        int width = deviceWidth - getPx(80);

        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponent();
    }

    private void initComponent() {

        mListAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.year_list);
        listView.setAdapter(mListAdapter);

        // Fixes the list at getPx(270) tall so a long run of years scrolls inside the dialog.
        final int listviewHeight = getPx(270);

        ViewGroup.LayoutParams listParams = listView.getLayoutParams();
        listParams.height = listviewHeight;
        listView.setLayoutParams(listParams);
        listView.requestLayout();

        // The dialog closes on every tap, even when no listener is set.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if(mListener != null) {
                String value = mListAdapter.getItem(position);
                mListener.onSelected(value);
            }
            dismiss();
        });

        // FIXME hard coding
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // If the current year is Y, entries run from Y-20 down to Y-89, which gives 70 items,
        // newest first.
        for (int year = currentYear - 20; year > currentYear - 90; year--) {
            mListAdapter.add(year + "");
        }
        mListAdapter.notifyDataSetChanged();
        // Starts scrolled to the top, at the newest year.
        listView.setSelection(0);
    }

    public interface BirthYearDialogListener {
        void onSelected(String dateString);
    }

    /**
     * The listener is read when a row is tapped, so it can be set before or after show.
     */
    public void setListener(BirthYearDialogListener listener) {
        this.mListener = listener;
    }
}
