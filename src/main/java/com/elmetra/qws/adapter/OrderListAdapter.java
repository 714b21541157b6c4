/*
 * Binds insurance orders to recycled rows showing name, status, bike, period, time left and
 * insured person, plus an optional action button. The screen supplies one click listener for every
 * button. Each visible button holds its own order as tag, so the listener reads the order from the
 * clicked view rather than from a position.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.model.InsureStatusListModel.ListBean.OrderlistBean;
import com.elmetra.submarine.R;

import java.util.List;

/**
 * 保单列表: one row per insurance order of a status tab. The row's action button (shown when the
 * order has both a link and a label) carries its order as the tag for the action listener.
 */
public class OrderListAdapter extends BaseListAdapter<OrderlistBean> {

    /**
     * Shared by all rows; setting it after rows exist takes effect only as rows are bound again.
     */
    private View.OnClickListener actionClickListener;

    public OrderListAdapter(Context context) {
        super(context);
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        this.actionClickListener = listener;
    }

    /**
     * Null (no orders of this status) empties the list.
     */
    public void setOrders(List<OrderlistBean> orders) {
        setItems(orders);
    }

    public OrderlistBean getOrder(int position) {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_insure_order, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OrderlistBean order = getOrder(position);
        // Falls back to the product name when the insurance name is null or empty.
        holder.nameText.setText(TextUtils.isEmpty(order.getInsurance_name()) ? order.getProduct_name() : order.getInsurance_name());
        holder.stateText.setText(order.getStatusDesc());
        holder.bikeText.setText(order.getBike_name());
        holder.dateText.setText(order.getBeginEndDate());
        holder.leftText.setText(order.showSurplusTime());
        holder.insuredText.setText(order.getInsured_name());
        // Visibility is set in both branches because a recycled row may still show the previous
        // order's button.
        if (order.hasActionButton()) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(order.getAction_button());
            // The tag is replaced on every bind, so a reused button never points at an older order
            // while it is visible.
            holder.actionButton.setTag(order);
            holder.actionButton.setOnClickListener(actionClickListener);
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Static since it only caches the row's views; it is built once per inflated row and kept as
     * the row's tag.
     */
    private static class ViewHolder {
        TextView nameText, stateText, bikeText, dateText, leftText, insuredText, actionButton;

        ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.tv_insure_name);
            stateText = (TextView) view.findViewById(R.id.tv_state);
            bikeText = (TextView) view.findViewById(R.id.tv_bike_name);
            dateText = (TextView) view.findViewById(R.id.tv_insure_date);
            leftText = (TextView) view.findViewById(R.id.tv_surplus_time);
            insuredText = (TextView) view.findViewById(R.id.tv_insured_name);
            actionButton = (TextView) view.findViewById(R.id.btn_action);
        }
    }
}
