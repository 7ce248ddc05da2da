/*
 * Binds OrderInfo entries to order list rows. Each row shows the firm name, the added time
 * formatted through DateUtils, and the origin and destination names shortened against the app's
 * area list. It also shows the amount behind a currency sign and a status label that only
 * tradeStatus 6 produces. Views are recycled through a holder kept in the view's tag.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.OrderInfo;

import app.util.DateUtils;

import java.util.ArrayList;

/**
 * Order list rows. Both site names are resolved through activity.app.areaList on every bind, so
 * origin and destination must not be null.
 */
public class OrderAdapter extends BaseAdapter {
    /**
     * Shared with the caller by reference; positions passed to getView index straight into it.
     */
    private ArrayList<OrderInfo> items;
    /**
     * Used for inflation and for activity.app.areaList, which both site names are resolved
     * against.
     */
    private SuperActivity activity;

    public OrderAdapter(SuperActivity activity, ArrayList<OrderInfo> items) {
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
        OrderViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new OrderViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_order_item, null);
            viewHolder.firmNameView = (TextView) convertView.findViewById(R.id.textViewFirmName);
            viewHolder.pubDateView = (TextView) convertView.findViewById(R.id.textViewPubDate);
            viewHolder.beginNameView = (TextView) convertView.findViewById(R.id.textViewBeginName);
            viewHolder.endNameView = (TextView) convertView.findViewById(R.id.textViewEndName);
            viewHolder.freightView = (TextView) convertView.findViewById(R.id.textViewFreight);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.textViewStatus);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (OrderViewHolder) convertView.getTag();
        }
        OrderInfo item = items.get(position);
        viewHolder.firmNameView.setText(item.firmName);
        viewHolder.pubDateView.setText(DateUtils.format(item.addTime));
        viewHolder.beginNameView.setText(item.origin.stripProvince(activity.app.areaList));
        viewHolder.endNameView.setText(item.destination.stripProvince(activity.app.areaList));
        // The amount is appended in its default string form after the sign, with no rounding or
        // grouping applied here.
        viewHolder.freightView.setText("¥" + item.amount);
        // Both outcomes set the text, so a recycled row that last showed a status-6 order does not
        // keep its label.
        viewHolder.statusView.setText(item.tradeStatus == 6 ? "已驳回" : "");
        return convertView;
    }

    private class OrderViewHolder {
        TextView firmNameView;
        TextView pubDateView;
        TextView beginNameView;
        TextView endNameView;
        TextView freightView;
        TextView statusView;
    }
}
