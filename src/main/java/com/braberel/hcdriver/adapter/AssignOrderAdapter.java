/*
 * Feeds a list of OrderInfo to a list view, one list_assign_order_item row per order in list
 * order. Recycled rows keep their looked-up views in a ViewHolder stored as the row's tag, so
 * findViewById runs only when a row is first inflated. The adapter keeps the caller's list itself,
 * so changes to it show once the view is told the data changed. Each row's receipt button reports
 * clicks to the activity and carries its row position as a string tag.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.util.DateUtils;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.OrderInfo;

import java.util.ArrayList;

public class AssignOrderAdapter extends BaseAdapter {

    private SuperActivity activity;

    private ArrayList<OrderInfo> orders;

    private class ViewHolder {
        TextView firmNameView;
        TextView pubDateView;
        TextView beginNameView;
        TextView endNameView;
        TextView distanceView;
        TextView trafficPeriodView;
        TextView spmcView;
        TextView tranPriceView;
        Button receiptButton;
    }

    public AssignOrderAdapter(SuperActivity a, ArrayList<OrderInfo> d) {
        super();

        activity = a;
        orders = d;
    }

    public int getCount() {
        return orders.size();
    }

    public Object getItem(int i) {
        return orders.get(i);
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
                    .inflate(R.layout.list_assign_order_item, null);
            holder.firmNameView = (TextView) localView.findViewById(R.id.textViewFirmName);
            holder.pubDateView = (TextView) localView.findViewById(R.id.textViewPubDate);
            holder.beginNameView = (TextView) localView.findViewById(R.id.textViewBeginName);
            holder.endNameView = (TextView) localView.findViewById(R.id.textViewEndName);
            holder.distanceView = (TextView) localView.findViewById(R.id.textViewDistance);
            holder.trafficPeriodView = (TextView) localView.findViewById(R.id.textViewTrafficPeriod);
            holder.spmcView = (TextView) localView.findViewById(R.id.textViewSpmc);
            holder.tranPriceView = (TextView) localView.findViewById(R.id.textViewTranPrice);
            holder.receiptButton = (Button) localView.findViewById(R.id.buttonReceipt);
            localView.setTag(holder);
        } else {
            holder = (ViewHolder) localView.getTag();
        }
        OrderInfo o = orders.get(i);

        holder.firmNameView.setText(o.firmName);
        holder.pubDateView.setText(DateUtils.format(o.addTime));
        holder.beginNameView.setText(o.origin.stripProvince(activity.app.areaList));
        holder.endNameView.setText(o.destination.stripProvince(activity.app.areaList));
        // With distance 12 this reads 约12km; the price line below reads 35元/吨 for a price of 35.
        holder.distanceView.setText("约" + o.distance + "km");
        holder.trafficPeriodView.setText(o.startTrafficDate + "至" + o.endTrafficDate);
        holder.spmcView.setText(o.goods.name);
        holder.tranPriceView.setText(o.tranPrice + "元/吨");
        // Tag and listener are set on every bind, not only at inflation, because a recycled button
        // would otherwise keep the position of the row it last showed. Row 3 is tagged "3".
        holder.receiptButton.setTag("" + i);
        holder.receiptButton.setOnClickListener(activity);
        return localView;
    }

}
