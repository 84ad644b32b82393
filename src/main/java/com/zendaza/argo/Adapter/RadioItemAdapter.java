/*
 * Rows of CustomRadioDialog: a radio mark (checked on the checked index) with the item text, and a
 * lock on locked items. The resource given to the constructor is not used for the rows.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.R;

public class RadioItemAdapter extends ArrayAdapter<CustomRadioItem> {

    private int mCheckedIndex;

    public RadioItemAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setCheckedIndex(int index) {
        mCheckedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_radio, parent, false);
        }
        CustomRadioItem item = getItem(position);
        RadioButton radio = convertView.findViewById(R.id.radio_item_button);
        radio.setText(item.getDesc());
        radio.setChecked(position == mCheckedIndex);
        convertView.findViewById(R.id.radio_item_lock).setVisibility(item.isLock() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
