/*
 * Wraps a CustomDialog around a date picker and a 24-hour time picker, both inflated from
 * dialog_time, and reports the chosen moment to an OnDateTimeSetListener. Both pickers write into
 * one shared Calendar, which starts at the given date or at now. The confirm button reads the
 * current value of that Calendar. The date picker is capped at the current date. Callers build the
 * dialog in the constructor and then call show() and dismiss().
 */
package com.elmetra.qws.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TimePicker;

import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DeviceUtils;
import com.elmetra.submarine.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerDialog {

	public static interface OnDateTimeSetListener {
		public void onDateSelected(Date date);
	}

	private CustomDialog dialog;
	private Context context;
	private OnDateTimeSetListener listener;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public DateTimePickerDialog(Context context, final OnDateTimeSetListener listener) {
		this(context, new Date(), listener);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public DateTimePickerDialog(Context context, Date date, final OnDateTimeSetListener listener) {
		this.context = context;
		this.listener = listener;
		// A null date falls back to now, the same default as the two-argument constructor.
		if (date == null) {
			date = new Date();
		}

		// Shared selection state. The date and time callbacks each set only their own fields, so
		// picking one leaves the other unchanged.
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTime(date);
		// Changes the default locale for the whole process, not just these pickers.
		Locale.setDefault(Locale.CHINA);

		View v = LayoutInflater.from(context).inflate(R.layout.dialog_time, null);
		DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePicker);
		TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker);

		// Applied on every device here, unlike the birthday picker, which caps the date only on
		// the legacy path.
		datePicker.setMaxDate(new Date().getTime());
		if (DeviceUtils.isLegacyDatePicker()) {
			datePicker.setCalendarViewShown(false);
		}
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(year, monthOfYear, dayOfMonth);
			}
		});

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Seconds and milliseconds are never reset; they keep the starting date's values.
				// For example, a start of 10:30:45 changed to 14:05 returns 14:05:45.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
			}
		});

		dialog = new CustomDialog.Builder(this.context).setTitle("选择时间").setView(v).setNegativeButton(new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Date date = calendar.getTime();
				if (date == null) {
					AppUtil.makeGeneralToast(DateTimePickerDialog.this.context, "请选择日期！");
				} else {
					DateTimePickerDialog.this.listener.onDateSelected(date);
				}
			}
		}).create();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
