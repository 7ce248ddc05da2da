/*
 * Shows a list of strings, one list_common_data_item row each, and reuses rows through a
 * ViewHolder kept in the view's tag. A null list gives a count of 0, so no row gets bound; the
 * check in getView covers the same case.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;

import java.util.ArrayList;

public class CommonDataAdapter extends BaseAdapter {

    private SuperActivity activity;

    private ArrayList<String> names;

    public final class ViewHolder {
        TextView nameView;
    }

    /**
     * The list may be null and is kept as given, so later changes to it show when the view is
     * refreshed.
     */
    public CommonDataAdapter(SuperActivity a, ArrayList<String> n) {
        super();

        activity = a;
        names = n;
    }

    public int getCount() {
        return (names == null) ? 0 : names.size();
    }

    public Object getItem(int i) {
        return names.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(activity)
                    .inflate(R.layout.list_common_data_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textViewName);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (names != null) {
            holder.nameView.setText(names.get(i));
        }

        return view;
    }

}
