/*
 * Binds a list of OrderStatusRecord entries to timeline rows: each row shows the record's operate
 * time reformatted onto two lines, its status label and note, and a photo link when the record
 * carries a photo. The first row gets its own icon and the main status color with its top
 * connector hidden. The last row hides its bottom connector, so the drawn line begins and ends at
 * the list edges. Rows are recycled through a view holder kept in the view's tag, so each bind
 * sets every visibility and color it may have changed. Taps on the photo link go to the hosting
 * activity.
 */
package com.braberel.hcdriver.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.OrderStatusRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LifeCircleAdapter extends BaseAdapter {
    private SuperActivity activity;
    private ArrayList<OrderStatusRecord> items;
    /**
     * parseFormat reads operateTime in its stored form; displayFormat drops the seconds and puts a
     * line break between the date and the time.
     */
    private SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd \nHH:mm");
    private Resources resources;

    public LifeCircleAdapter(SuperActivity activity, ArrayList<OrderStatusRecord> items) {
        this.activity = activity;
        this.items = items;
        // Cached once from the activity so getView can look up the status colors without going
        // back through it on every bind.
        this.resources = activity.resources;
    }

    /**
     * Parses with parseFormat and re-renders with displayFormat. Any failure, such as a null or
     * differently shaped string, is swallowed and yields an empty string, so the time cell shows
     * blank rather than the list failing to bind.
     */
    private String formatTime(String pubDate) {
        String result = "";
        try {
            Date date = parseFormat.parse(pubDate);
            result = displayFormat.format(date);
        } catch (Exception e) {
        }
        return result;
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
        LifeCircleViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new LifeCircleViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_order_life_circle_item, null);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.textViewTime);
            viewHolder.sepLineHeaderView = (TextView) convertView.findViewById(R.id.textViewSepLineHeader);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            viewHolder.sepLineBottomView = (TextView) convertView.findViewById(R.id.textViewSepLineBottom);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.textViewStatus);
            viewHolder.noteView = (TextView) convertView.findViewById(R.id.textViewNote);
            viewHolder.photoView = (TextView) convertView.findViewById(R.id.textViewPhoto);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LifeCircleViewHolder) convertView.getTag();
        }
        OrderStatusRecord item = items.get(position);
        viewHolder.timeView.setText(formatTime(item.operateTime));
        // The else branch is needed because a recycled view may have been the first row before.
        // Without it, the hidden header, first icon and main color would carry over to other rows.
        if (position == 0) {
            viewHolder.sepLineHeaderView.setVisibility(View.INVISIBLE);
            viewHolder.iconView.setImageResource(R.mipmap.lifecircleicon1);
            viewHolder.statusView.setTextColor(resources.getColor(R.color.mainColor));
        } else {
            viewHolder.sepLineHeaderView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.mipmap.lifecircleicon0);
            viewHolder.statusView.setTextColor(resources.getColor(R.color.textColor));
        }
        // In a one-item list, position 0 is both first and last, so both connectors are hidden and
        // only the icon shows.
        if (position == items.size() - 1) {
            viewHolder.sepLineBottomView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.sepLineBottomView.setVisibility(View.VISIBLE);
        }
        viewHolder.statusView.setText(item.getStatusLabel());
        viewHolder.noteView.setText(item.note);
        // photo must not be null; an empty string means the record has no photo. The position is
        // stored as a string tag so the activity's click handler can tell which record was tapped.
        if (item.photo.length() > 0) {
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.photoView.setTag("" + position);
            viewHolder.photoView.setOnClickListener(activity);
        } else {
            // GONE also frees the space the link would take.
            viewHolder.photoView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class LifeCircleViewHolder {
        TextView timeView;
        TextView sepLineHeaderView;
        ImageView iconView;
        TextView sepLineBottomView;
        TextView statusView;
        TextView noteView;
        TextView photoView;
    }
}
