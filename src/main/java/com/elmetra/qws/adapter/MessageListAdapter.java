/*
 * Shows message rows for a list view, with an edit mode that reveals a check icon on each row. The
 * selection is a separate list of message objects, matched by MessageModel's equals through
 * contains and remove, and cleared whenever setData loads a new list. Changing the mode or
 * selecting all redraws every row, while toggleSelection rebinds only the tapped row's holder when
 * it can.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心列表. In edit mode each row shows a check mark, and taps select rows instead of
 * opening them; the selection is kept as the message objects themselves.
 */
public class MessageListAdapter extends BaseListAdapter<MessageModel> {

    private final ListView listView;
    private final List<MessageModel> selected = new ArrayList<MessageModel>();
    private boolean editMode;

    public MessageListAdapter(Context context, ListView listView) {
        super(context);
        this.listView = listView;
    }

    public MessageModel getMessage(int position) {
        return getItemAt(position);
    }

    /**
     * A new list drops the selection of the old one.
     */
    public void setData(List<MessageModel> list) {
        selected.clear();
        setItems(list);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void selectAll() {
        selected.clear();
        if (items != null) {
            // items comes from the base class and may be null; the selection then stays empty.
            selected.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public List<MessageModel> getSelected() {
        // A copy, so callers can change the returned list without touching the selection.
        return new ArrayList<MessageModel>(selected);
    }

    /**
     * Flips one row; the tapped row view is updated in place, other rows are left as they are.
     */
    public void toggleSelection(int position, View view) {
        MessageModel message = getItemAt(position);
        // remove returns false when the message was not selected, so one call flips it either way.
        if (!selected.remove(message)) {
            selected.add(message);
        }
        // Rows built by getView carry their ViewHolder as tag, so rebinding it refreshes the check
        // icon; otherwise all visible rows are redrawn.
        if (view != null && view.getTag() instanceof ViewHolder) {
            ((ViewHolder) view.getTag()).bind(message);
        } else {
            listView.invalidateViews();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(getItemAt(position));
        return convertView;
    }

    /**
     * Not static because bind reads the adapter's editMode and selected.
     */
    private class ViewHolder {
        final ImageView checkView;
        final View unreadView;
        final TextView titleView, descView, timeView;

        ViewHolder(View view) {
            checkView = (ImageView) view.findViewById(R.id.ivMsgCheck);
            unreadView = view.findViewById(R.id.viewMsgUnread);
            titleView = (TextView) view.findViewById(R.id.tvMsgTitle);
            descView = (TextView) view.findViewById(R.id.tvMsgDesc);
            timeView = (TextView) view.findViewById(R.id.tvMsgTime);
        }

        void bind(MessageModel message) {
            checkView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            checkView.setImageResource(selected.contains(message) ? R.drawable.ic_checked : R.drawable.ic_unchecked);
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows keep the
            // same layout.
            unreadView.setVisibility(message.isread ? View.INVISIBLE : View.VISIBLE);
            titleView.setText(message.mctitle);
            descView.setText(message.mcdesc);
            timeView.setText(message.getTime());
        }
    }
}
