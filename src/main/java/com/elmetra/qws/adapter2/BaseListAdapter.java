/*
 * Generic list adapter base that holds the row data, the context and a LayoutInflater for
 * subclasses' getView. The list may be null until first filled; getCount treats null as empty, and
 * the add methods create an ArrayList on demand through ensureItems. Every change method calls
 * notifyDataSetChanged so the attached list redraws.
 */
package com.elmetra.qws.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 列表UI适配器
 *
 * @param <T> 项数据类型
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> items;
    protected Context context;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context context) {
        this(context, null);
    }

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        // The list may be null here; the add methods later create one through ensureItems.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list, so the list view can safely ask for a count before any data
        // is set.
        return (null == items) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount this does not guard against a null list and throws on a null or
        // out-of-range position.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids change whenever rows are inserted or reordered.
        return position;
    }

    public void addItem(int position, T item) {
        ensureItems();
        this.items.add(position, item);
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        ensureItems();
        this.items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        // A null argument is ignored and does not trigger a redraw.
        if (null != items) {
            ensureItems();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
    public void addItems(T[] items) {
        if (null != items) {
            ensureItems();
            Collections.addAll(this.items, items);
            notifyDataSetChanged();
        }
    }
    public void setItems(List<T> items) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up in the
        // adapter.
        this.items = items;
        notifyDataSetChanged();
    }
    public void setItems(T[] items) {
        // A null or empty array clears the data to null rather than to an empty list.
        if (null != items && 0 < items.length) {
            ArrayList<T> list = new ArrayList<T>();
            Collections.addAll(list, items);
            this.items = list;
        } else {
            this.items = null;
        }
        notifyDataSetChanged();
    }
    public void clearItems() {
        // Empties the current list in place, so a list handed in through setItems is emptied too.
        if (null != this.items) {
            this.items.clear();
        }
        notifyDataSetChanged();
    }
    public List<T> getItems() {
        // Returns the live list, so subclasses and callers that change it must call
        // notifyDataSetChanged themselves.
        return items;
    }
    public T getItemAt(int position) {
        return this.items.get(position);
    }

    private void ensureItems() {
        if (null == this.items) {
            this.items = new ArrayList<T>();
        }
    }
}
