/*
 * Shows a month of days as a seven-column grid, with the year and month in a header and prev/next
 * buttons that move the shown month. The shared calendar holds the shown month, and refreshDays
 * rebuilds the cells from it after init, setYear or a month shift. The grid is padded with days of
 * the months before and after so that it starts on a Sunday and fills whole weeks. Tapping a day
 * of the shown month selects it, redraws the highlight and reports the date to the listener, with
 * months counted from zero as in Calendar.
 */
package com.elmetra.qws.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarView extends FrameLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private OnDateClickedListener dateClickListener;
	private DayAdapter adapter;
	/**
	 * The today fields are static, so all instances share them, and each init overwrites them with
	 * the current date.
	 */
	private static int todayYear;
	private static int todayMonth;
	private static int todayDay;
	private TextView monthText;
	private TextView yearText;
	private DayCell selectedCell = null;
	private Calendar calendar;
	private int year;
	private int month;

	public interface OnDateClickedListener {
		/**
		 * month is zero-based, taken straight from the cell.
		 */
		void onDateClicked(int year, int month, int date);
	}

	public static class DayCell {
		public boolean inMonth = false;

		public int year;

		public int month;

		public int day;

		/**
		 * Only the date fields are set, so the returned Date keeps the current time of day.
		 */
		public Date toDate() {
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day);
			return calendar.getTime();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof DayCell) {
				DayCell cell = (DayCell) o;
				return cell.year == this.year && cell.month == this.month
						&& cell.day == this.day;
			}
			return false;
		}
	}

	@TargetApi(11)
	public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.view_calendar, null);
		yearText = (TextView) contentView.findViewById(R.id.tvYear);
		monthText = (TextView) contentView.findViewById(R.id.tvMonth);
		View iv = contentView.findViewById(R.id.ibtnDateToPre);
		iv.setOnClickListener(this);
		iv = contentView.findViewById(R.id.ibtnDateToNext);
		iv.setOnClickListener(this);
		addView(contentView);
		// The grid and its adapter must exist before refreshDays runs at the end of init.
		adapter = new DayAdapter(context);

		GridView gridView = (GridView) contentView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);

		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		todayYear = calendar.get(Calendar.YEAR);
		todayMonth = calendar.get(Calendar.MONTH);
		todayDay = calendar.get(Calendar.DAY_OF_MONTH);
		refreshDays();
	}

	/**
	 * Fills the adapter with leading cells from the previous month, every day of the current month
	 * and trailing cells from the next month, and also copies the shown year and month into the
	 * fields.
	 */
	private void refreshDays() {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		this.year = year;
		this.month = month;
		monthText.setText(DateUtils.getChineseMonthName(month));
		yearText.setText(String.valueOf(year));
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);
		// Calendar.SUNDAY is 1, so the number of leading cells is dayOfWeek minus one.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		cal.add(Calendar.MONTH, 1);
		int nextMonth = cal.get(Calendar.MONTH);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		int maxDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		// Goes back to the 1st and steps one day back to land on the last day of the previous
		// month.
		cal.set(year, month, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		int maxDayOfLastMonth = cal.get(Calendar.DAY_OF_MONTH);
		int lastMonth = cal.get(Calendar.MONTH);
		List<DayCell> items = new ArrayList<DayCell>();
		if (dayOfWeek > 1) {
			for (int i = 1; i < dayOfWeek; i++) {
				DayCell dayCell = new DayCell();
				// Only December as the previous month means the previous year, as when January is
				// shown.
				dayCell.year = lastMonth == Calendar.DECEMBER ? year - 1 : year;
				dayCell.month = lastMonth;
				// Counts back from the month's end. For a month starting on Wednesday (dayOfWeek
				// 4) after a 31-day month, i = 1..3 gives days 29, 30, 31.
				dayCell.day = maxDayOfLastMonth + i - dayOfWeek + 1;
				items.add(dayCell);
			}
		}
		for (int i = 1; i <= maxDayOfMonth; i++) {
			DayCell dayCell = new DayCell();
			dayCell.year = year;
			dayCell.month = month;
			dayCell.day = i;
			dayCell.inMonth = true;
			items.add(dayCell);
		}
		// Pads the last week. For example 3 leading cells plus 30 days makes 33, and 33 % 7 = 5,
		// so days 1 and 2 of the next month are added.
		int left = items.size() % 7;
		if (left != 0) {
			for (int i = 1; i <= 7 - left; i++) {
				DayCell dayCell = new DayCell();
				dayCell.year = nextMonth == Calendar.JANUARY ? year + 1 : year;
				dayCell.month = nextMonth;
				dayCell.day = i;
				items.add(dayCell);
			}
		}
		adapter.setMonth(month);
		// The selection is kept across month changes, so it shows again only when its month is
		// shown.
		adapter.setSelectedCell(selectedCell);
		adapter.setItems(items);
	}

	public void setYear(int year) {
		// Jumps to January 1 of the given year.
		calendar.set(year, 0, 1);
		refreshDays();
	}

	public Date getSelectedDate() {
		return selectedCell == null ? null : selectedCell.toDate();
	}

	private void shiftMonth(int n) {
		calendar.add(Calendar.MONTH, n);
		refreshDays();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.ibtnDateToPre == id) {
			shiftMonth(-1);
		} else if (R.id.ibtnDateToNext == id) {
			shiftMonth(1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DayCell cell = adapter.getItemAt(position);
		// Days from the previous or next month ignore taps and do not change the shown month.
		if (cell.inMonth) {
			selectedCell = cell;
			adapter.setSelectedCell(selectedCell);
			if (dateClickListener != null) {
				dateClickListener.onDateClicked(cell.year, cell.month, cell.day);
			}
		}
	}

	public void setOnDateClickedListener(OnDateClickedListener listener) {
		dateClickListener = listener;
	}

	private class DayAdapter extends BaseListAdapter<DayCell> {
		private int month;
		private DayCell selectedCell;

		public DayAdapter(Context context) {
			super(context);
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public void setSelectedCell(DayCell selectedCell) {
			this.selectedCell = selectedCell;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if (convertView == null) {
				tv = new SquareTextView(context);
				convertView = tv;
				tv.setTextColor(Color.rgb(63, 59, 58));
				tv.setTextSize(15);
				tv.setGravity(Gravity.CENTER);
			} else {
				tv = (TextView) convertView;
			}
			DayCell cell = getItemAt(position);
			tv.setText(String.valueOf(cell.day));
			// Only the month is compared. Within one grid, the padding cells always fall in a
			// different month from the shown one.
			if (cell.month == month) {
				tv.setTextColor(Color.rgb(113, 112, 113));
				// In the shown month, the selected day wins over today, and today wins over a
				// plain day. Padding cells get a flat gray background.
				if (cell.equals(selectedCell)) {
					tv.setBackgroundResource(R.drawable.btn_bg5);
				} else {
					if (cell.month == todayMonth && cell.year == todayYear
							&& cell.day == todayDay) {
						tv.setBackgroundResource(R.drawable.btn_bg4);
					} else {
						tv.setBackgroundResource(R.drawable.btn_bg2);
					}
				}
			} else {
				tv.setBackgroundColor(Color.rgb(220, 221, 221));
				tv.setTextColor(Color.rgb(160, 160, 161));
			}
			return convertView;
		}
	}
}
