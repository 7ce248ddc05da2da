/*
 * Binds CashFlowRecord entries to list_fund_detail_item rows and reuses rows through a ViewHolder
 * stored in the view's tag. The direction wording and amount text come from the record's own
 * getDirectionLabel and formatAmount; the adapter only appends the 元 unit.
 */
package com.braberel.hcdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braberel.hcdriver.R;
import com.braberel.hcdriver.activity.SuperActivity;
import model.CashFlowRecord;

import java.util.ArrayList;

/**
 * Lists cash flow records, one row each: the time, a direction label, the amount in 元 and the
 * remark.
 */
public class FundDetailAdapter extends BaseAdapter {

    private SuperActivity activity;

    /**
     * Kept as passed to the constructor. getCount and getView read its current size and entries,
     * so the list must not be null.
     */
    private ArrayList<CashFlowRecord> records;

    private class ViewHolder {
        TextView timeView;
        TextView inOrOutView;
        TextView moneyView;
        TextView memoView;
    }

    public FundDetailAdapter(SuperActivity a, ArrayList<CashFlowRecord> d) {
        super();

        activity = a;
        records = d;
    }

    public int getCount() {
        return records.size();
    }

    public Object getItem(int i) {
        return records.get(i);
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
                    .inflate(R.layout.list_fund_detail_item, null);
            holder.timeView = (TextView) localView.findViewById(R.id.textViewFTime);
            holder.inOrOutView = (TextView) localView.findViewById(R.id.textViewInOrOut);
            holder.moneyView = (TextView) localView.findViewById(R.id.textViewMoney);
            holder.memoView = (TextView) localView.findViewById(R.id.textViewMemo);
            localView.setTag(holder);
        } else {
            holder = (ViewHolder) localView.getTag();
        }
        CashFlowRecord r = records.get(i);

        holder.timeView.setText(r.time);
        holder.inOrOutView.setText(r.getDirectionLabel());
        // For a record whose formatAmount returns 12.50, the row reads 12.50元.
        holder.moneyView.setText(r.formatAmount() + "元");
        holder.memoView.setText(r.remark);

        return localView;
    }

}
