/*
 * Lists BankAccount entries as rows of account name, type label and bank number, each with a
 * delete area. Taps on that area go to the hosting activity, which must act as a
 * View.OnClickListener because it is passed to setOnClickListener. The activity tells rows apart
 * by the position string stored in the tag. Views are recycled through a holder kept in the view's
 * tag.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.BankAccount;

import java.util.ArrayList;

public class PaymentChannelAdapter extends BaseAdapter {
    /**
     * Indexed directly by row position, and the delete tags carry those same positions.
     */
    private ArrayList<BankAccount> items;
    private SuperActivity activity;

    public PaymentChannelAdapter(SuperActivity activity, ArrayList<BankAccount> items) {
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
        PaymentChannelViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new PaymentChannelViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_payment_channel_item, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.textViewType);
            viewHolder.bankNumView = (TextView) convertView.findViewById(R.id.textViewBankNum);
            viewHolder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.layoutDelete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PaymentChannelViewHolder) convertView.getTag();
        }
        BankAccount item = items.get(position);
        viewHolder.nameView.setText(item.accountName);
        // The label text comes from getTypeLabel rather than a raw field.
        viewHolder.typeView.setText(item.getTypeLabel());
        viewHolder.bankNumView.setText(item.bankNumber);
        // The tag is reset on every bind because a recycled row would otherwise carry its old
        // position, and a delete tap would point at the wrong account. After an item is removed,
        // the list must be refreshed so later rows get their shifted positions.
        viewHolder.deleteLayout.setTag("" + position);
        viewHolder.deleteLayout.setOnClickListener(activity);
        return convertView;
    }

    private class PaymentChannelViewHolder {
        TextView nameView;
        TextView typeView;
        TextView bankNumView;
        LinearLayout deleteLayout;
    }
}
