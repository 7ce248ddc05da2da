/*
 * Binds DriverInfo entries to list_driver_item rows that show name, phone and ID card number, and
 * reuses rows through a ViewHolder kept as the view's tag. The dial icon on each row sends its
 * clicks to the activity, tagged with the row position as a string. The activity can use that
 * position to find the driver in the same list it passed in.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.DriverInfo;

import java.util.ArrayList;

public class DriverAdapter extends BaseAdapter {

    private SuperActivity activity;

    private ArrayList<DriverInfo> drivers;

    private class ViewHolder {
        TextView nameView;
        TextView phoneView;
        TextView idNoView;
        ImageView dialImage;
    }

    public DriverAdapter(SuperActivity a, ArrayList<DriverInfo> d) {
        super();

        activity = a;
        drivers = d;
    }

    public int getCount() {
        return drivers.size();
    }

    public Object getItem(int i) {
        return drivers.get(i);
    }

    /**
     * The row position serves as the item id.
     */
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View localView = view;
        ViewHolder holder;
        if (localView == null) {
            LayoutInflater localLayoutInflater = LayoutInflater.from(activity);
            holder = new ViewHolder();
            localView = localLayoutInflater
                    .inflate(R.layout.list_driver_item, null);
            holder.nameView = (TextView) localView.findViewById(R.id.textViewName);
            holder.phoneView = (TextView) localView.findViewById(R.id.textViewPhone);
            holder.idNoView = (TextView) localView.findViewById(R.id.textViewIdNo);
            holder.dialImage = (ImageView) localView.findViewById(R.id.imageViewDial);
            localView.setTag(holder);
        } else {
            holder = (ViewHolder) localView.getTag();
        }
        DriverInfo driver = drivers.get(i);

        holder.nameView.setText(driver.name);
        holder.phoneView.setText(driver.phone);
        holder.idNoView.setText(driver.idCard);

        // Set on every bind because recycled rows are reused for other positions; without this, a
        // tap could report the position the row showed before.
        holder.dialImage.setTag("" + i);
        holder.dialImage.setOnClickListener(activity);

        return localView;
    }

}
