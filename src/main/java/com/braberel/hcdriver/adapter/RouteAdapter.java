/*
 * Shows RouteSegment entries as rows of start city, end city and waiting count. Each row is
 * recycled through a holder kept in the view's tag.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.RouteSegment;

import java.util.ArrayList;

/**
 * 线路列表的适配器
 */
public class RouteAdapter extends BaseAdapter {
    /**
     * Held by reference; getCount and getView read it live on each call.
     */
    private ArrayList<RouteSegment> items;
    private SuperActivity activity;

    public RouteAdapter(SuperActivity activity, ArrayList<RouteSegment> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new RouteViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_line_item, null);
            viewHolder.beginNameView = (TextView) convertView.findViewById(R.id.textViewBeginName);
            viewHolder.endNameView = (TextView) convertView.findViewById(R.id.textViewEndName);
            viewHolder.waitNumView = (TextView) convertView.findViewById(R.id.textViewWaitNum);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RouteViewHolder) convertView.getTag();
        }
        RouteSegment item = items.get(position);
        // City names are shown as stored, without the area-list shortening that the order adapters
        // apply.
        viewHolder.beginNameView.setText(item.fromCity);
        viewHolder.endNameView.setText(item.toCity);
        // Concatenating with "" turns the number into text. An int passed straight to setText
        // would be taken as a string resource id and fail to resolve.
        viewHolder.waitNumView.setText("" + item.waitNum);
        return convertView;
    }

    private class RouteViewHolder {
        TextView beginNameView;
        TextView endNameView;
        TextView waitNumView;
    }
}
