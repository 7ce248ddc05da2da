/*
 * Shows each string of names as one text row. Count, item and id all come straight from the array
 * and the position.
 */
package com.braberel.hcdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;

public class SettingAdapter extends BaseAdapter {
    private Context context;
    /**
     * The array is read on every call, so its length is the row count. Position n shows names[n]
     * with no filtering.
     */
    private String[] names;

    public SettingAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new SettingViewHolder();
            // Inflated only when no recycled view is offered; later binds reuse the holder found
            // in the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_setting_item, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SettingViewHolder) convertView.getTag();
        }
        // The only per-row state is the text, so rebinding a recycled row fully replaces what it
        // showed before.
        viewHolder.nameView.setText(names[position]);
        return convertView;
    }

    private class SettingViewHolder {
        TextView nameView;
    }
}
