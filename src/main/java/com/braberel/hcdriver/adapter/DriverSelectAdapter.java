/*
 * Lists DriverInfo entries as single-choice rows: the row whose position equals selectedIndex
 * shows the checked radio image, and every other row shows the unchecked one. selectedIndex is a
 * public field that callers set, and the adapter never changes it. Its initial -1 matches no row,
 * so nothing starts selected. Rows are reused through a ViewHolder kept in the view's tag.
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

public class DriverSelectAdapter extends BaseAdapter {

    private SuperActivity activity;

    private ArrayList<DriverInfo> items;
    /***选择当前的选项**/
    public int selectedIndex = -1;

    private class ViewHolder {

        ImageView selectImage;/***radio选中状态**/
        TextView nameView;
        TextView phoneView;
        TextView idNoView;
    }

    public DriverSelectAdapter(SuperActivity a, ArrayList<DriverInfo> d) {
        super();

        activity = a;
        items = d;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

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
                    .inflate(R.layout.list_add_driver_item, null);
            holder.selectImage = (ImageView) localView.findViewById(R.id.imageViewSelect);
            holder.nameView = (TextView) localView.findViewById(R.id.textViewName);
            holder.phoneView = (TextView) localView.findViewById(R.id.textViewPhone);
            holder.idNoView = (TextView) localView.findViewById(R.id.textViewIdNo);
            localView.setTag(holder);
        } else {
            holder = (ViewHolder) localView.getTag();
        }
        DriverInfo driver = items.get(i);

        // Both branches set an image so a recycled row does not keep the check of the row it
        // showed before. After selectedIndex changes, rows already on screen show the new choice
        // only when they are bound again.
        if (i == selectedIndex) {
            holder.selectImage.setImageResource(R.mipmap.radiobuttons);
        } else {
            holder.selectImage.setImageResource(R.mipmap.radiobutton);
        }

        holder.nameView.setText(driver.name);
        holder.phoneView.setText(driver.phone);
        holder.idNoView.setText(driver.idCard);

        return localView;
    }

}
