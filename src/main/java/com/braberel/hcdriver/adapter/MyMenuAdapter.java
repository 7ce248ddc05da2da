/*
 * Fills a menu list from two parallel arrays. names decides the row count, the row text and what
 * getItem returns, and icons supplies the drawable resource at the same index.
 */
package com.braberel.hcdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braberel.hcdriver.R;

public class MyMenuAdapter extends BaseAdapter {
    private Context context;
    /**
     * Must hold at least as many entries as names. For example, with three names and two icons,
     * binding position 2 throws ArrayIndexOutOfBoundsException. Extra icons are never read.
     */
    private int[] icons;
    private String[] names;

    public MyMenuAdapter(Context context, int[] icons, String[] names) {
        this.context = context;
        this.icons = icons;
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
        MyMenuViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MyMenuViewHolder();
            // Only the context is needed here, for inflation, so any Context works rather than a
            // specific activity type.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_my_item, null);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyMenuViewHolder) convertView.getTag();
        }
        // Both views are set on every bind, so a recycled row never keeps the icon or name of its
        // previous position.
        viewHolder.iconView.setImageResource(icons[position]);
        viewHolder.nameView.setText(names[position]);
        return convertView;
    }

    private class MyMenuViewHolder {
        ImageView iconView;
        TextView nameView;
    }
}
