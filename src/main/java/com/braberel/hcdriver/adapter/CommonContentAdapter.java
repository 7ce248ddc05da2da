/*
 * Shows two parallel arrays as label/content rows: row i takes labels[i] and contents[i], and the
 * row count comes from labels alone. When contents is not null it needs at least as many entries
 * as labels, or binding a later row goes out of bounds. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.braberel.hcdriver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;

public class CommonContentAdapter extends BaseAdapter {

    private class ViewHolder {
        TextView labelView;
        TextView contentView;
    }

    private Context context;

    private String[] labels;
    private String[] contents;

    /**
     * Both arrays are kept as given, so later writes to them show on the next bind.
     */
    public CommonContentAdapter(Context c, String[] l, String[] i) {
        super();

        context = c;

        labels = l;
        contents = i;
    }

    public int getCount() {
        return labels.length;
    }

    /**
     * Returns only the label; the row's content is not part of the item.
     */
    public Object getItem(int i) {
        return labels[i];
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View localView = view;
        ViewHolder holder;
        if (localView == null) {
            LayoutInflater localLayoutInflater = LayoutInflater.from(context);
            holder = new ViewHolder();
            localView = localLayoutInflater
                    .inflate(R.layout.list_common_content_item, null);
            holder.labelView = (TextView) localView.findViewById(R.id.textViewLabel);
            holder.contentView = (TextView) localView.findViewById(R.id.textViewContent);
            localView.setTag(holder);
        } else {
            holder = (ViewHolder) localView.getTag();
        }

        holder.labelView.setText(labels[i]);
        // contents may be null as a whole or for a single row. Such rows get their label only, and
        // a recycled row's content is cleared.
        if (contents != null && contents[i] != null) {
            holder.contentView.setText(contents[i]);
        } else {
            holder.contentView.setText("");
        }

        return localView;
    }

}
