/*
 * Turns a list of VehicleInfo records into message rows showing title, content and creation time
 * exactly as stored, with no parsing or formatting. The content color reflects the record's
 * status. Each row is recycled through a holder kept in the view's tag.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.VehicleInfo;

import java.util.ArrayList;

/**
 * 消息列表的适配器
 */
public class MessageAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so the caller's later changes to this list are what the
     * ListView shows after it is notified of a data change.
     */
    private ArrayList<VehicleInfo> items;
    private SuperActivity activity;

    public MessageAdapter(SuperActivity activity, ArrayList<VehicleInfo> items) {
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
        MessageViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MessageViewHolder();
            // Inflated once per new row; recycled rows skip this and the findViewById lookups and
            // reuse the holder from the tag.
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_message_item, null);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.textViewContent);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.textViewTime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageViewHolder) convertView.getTag();
        }
        VehicleInfo item = items.get(position);
        viewHolder.titleView.setText(item.title);
        viewHolder.contentView.setText(item.content);
        // createTime is shown as raw text, unlike the adapters that pass their time values through
        // DateUtils.
        viewHolder.timeView.setText(item.createTime);
        // Both branches set the color because rows are recycled. Without the else, a row reused
        // from an item with status 0 would keep the wrong color.
        if (item.status == 0) {
            viewHolder.contentView.setTextColor(activity.resources.getColor(R.color.textColor));
        } else {
            viewHolder.contentView.setTextColor(activity.resources.getColor(R.color.labelTextColor));
        }
        return convertView;
    }

    private class MessageViewHolder {
        TextView titleView;
        TextView contentView;
        TextView timeView;
    }
}
