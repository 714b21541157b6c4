package com.elmetra.qws.view;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A scroll wheel that picks one of a list of named items; each item may carry a value.
 */
public class WheelView extends NumberPicker {
	private List<WheelItem> items = new ArrayList<WheelItem>();

	public WheelView(Context context) {
		super(context);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setWrapSelectorWheel(false);
	}

	/**
	 * Replaces the items; the first one is selected.
	 */
	public void setItems(List<WheelItem> items) {
		this.items = items == null ? new ArrayList<WheelItem>() : items;
		String[] names = new String[Math.max(1, this.items.size())];
		names[0] = "";
		for (int i = 0; i < this.items.size(); i++) {
			names[i] = this.items.get(i).getName();
		}
		// The displayed values must never be shorter than the range, so the old range is cleared
		// before the names are swapped.
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(names.length - 1);
		setDisplayedValues(names);
		setValue(0);
	}

	/**
	 * The item under the wheel's centre, or null when there are none.
	 */
	public WheelItem getSeletedItem() {
		if (items.isEmpty()) {
			return null;
		}
		return items.get(getValue());
	}

	public static class WheelItem {
		private String name;
		private Object value;

		public WheelItem(String name) {
			this(name, null);
		}

		public WheelItem(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
	}
}
