/*
 * Binds OrderDetail entries to rows of orders awaiting transport. Each row has a day/hour/minute
 * countdown to limitTime, the formatted application date, and shortened origin and destination
 * names. It also shows the distance, the traffic period, the goods name, the price, the remaining
 * quantity and a dial button. The countdown is computed only when a row is bound, so it reflects
 * the moment getView ran and changes only on rebind. Taps on the dial button go to the hosting
 * activity, which reads the row position from the button's tag.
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
import model.OrderDetail;

import app.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 待运订单列表的适配器
 */
public class WaitTranAdapter extends BaseAdapter {
    /**
     * Parses limitTime as the deadline, using the device's default time zone. The result is only
     * used to compute the remaining time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Supplies inflation, activity.app.areaList for the site names, and the click listener for the
     * dial button.
     */
    private SuperActivity activity;
    private ArrayList<OrderDetail> items;

    public WaitTranAdapter(SuperActivity activity, ArrayList<OrderDetail> items) {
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
        WaitTranViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new WaitTranViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_wait_tran_item, null);
            viewHolder.dayView = (TextView) convertView.findViewById(R.id.textViewDay);
            viewHolder.hourView = (TextView) convertView.findViewById(R.id.textViewHour);
            viewHolder.minuteView = (TextView) convertView.findViewById(R.id.textViewMinute);
            viewHolder.pubDateView = (TextView) convertView.findViewById(R.id.textViewPubDate);
            viewHolder.beginNameView = (TextView) convertView.findViewById(R.id.textViewBeginName);
            viewHolder.endNameView = (TextView) convertView.findViewById(R.id.textViewEndName);
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.textViewDistance);
            viewHolder.trafficPeriodView = (TextView) convertView.findViewById(R.id.textViewTrafficPeriod);
            viewHolder.spmcView = (TextView) convertView.findViewById(R.id.textViewSpmc);
            viewHolder.tranPriceView = (TextView) convertView.findViewById(R.id.textViewTranPrice);
            viewHolder.waitTranNumView = (TextView) convertView.findViewById(R.id.textViewWaitTranNum);
            viewHolder.dialView = (ImageView) convertView.findViewById(R.id.imageViewDial);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WaitTranViewHolder) convertView.getTag();
        }
        OrderDetail item = items.get(position);
        // deadline first holds epoch milliseconds, then seconds remaining, clamped at 0 once the
        // deadline has passed. If limitTime is null or does not parse, it stays 0 and the
        // countdown shows 00/00/00.
        long deadline = 0;
        try {
            deadline = dateFormat.parse(item.limitTime).getTime();
            long period = (deadline - System.currentTimeMillis()) / 1000;
            deadline = period < 0 ? 0 : period;
        } catch (Exception e) {
        }
        // From here deadline counts whole minutes, so leftover seconds are dropped. For example,
        // 90061 seconds remaining gives 1501 minutes, which shows as day 01, hour 01 (1501 / 60 =
        // 25, then % 24 = 1) and minute 01 (1501 % 60).
        deadline /= 60;
        // Days are not capped, so more than 99 days shows three digits. The padding below only
        // prefixes a single digit with "0".
        String day = deadline / 60 / 24 + "";

        day = (day.length() == 1 ? "0" + day : day);
        viewHolder.dayView.setText(day);
        // Hours take the remainder after whole days, keeping the value between 0 and 23.
        String hour = (deadline / 60) % 24 + "";
        hour = hour.length() == 1 ? "0" + hour : hour;
        viewHolder.hourView.setText(hour);
        String minute = deadline % 60 + "";
        minute = minute.length() == 1 ? "0" + minute : minute;
        viewHolder.minuteView.setText(minute);
        viewHolder.pubDateView.setText(DateUtils.format(item.appDate));
        // origin and destination must not be null; both are shortened against the same area list
        // the order list uses.
        viewHolder.beginNameView.setText(item.origin.stripProvince(activity.app.areaList));
        viewHolder.endNameView.setText(item.destination.stripProvince(activity.app.areaList));
        viewHolder.distanceView.setText("约" + item.distance + "km");
        // The start and end dates are joined as stored, with a fixed separator between them and no
        // date formatting.
        viewHolder.trafficPeriodView.setText(item.startTrafficDate + "至" + item.endTrafficDate);
        // goods must not be null.
        viewHolder.spmcView.setText(item.goods.name);
        viewHolder.tranPriceView.setText(item.tranPrice + "元/吨");
        viewHolder.waitTranNumView.setText("待运" + item.surplusNum + "吨");
        // The position tag is reset on every bind so a recycled row's dial button reports its
        // current position, not the one it was first created for.
        viewHolder.dialView.setTag("" + position);
        viewHolder.dialView.setOnClickListener(activity);
        return convertView;
    }

    private class WaitTranViewHolder {
        TextView dayView;
        TextView hourView;
        TextView minuteView;
        TextView pubDateView;
        TextView beginNameView;
        TextView endNameView;
        TextView distanceView;
        TextView trafficPeriodView;
        TextView spmcView;
        TextView tranPriceView;
        TextView waitTranNumView;
        ImageView dialView;
    }
}
