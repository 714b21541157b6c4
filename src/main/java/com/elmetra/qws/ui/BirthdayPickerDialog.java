/*
 * Wraps a CustomDialog around a DatePicker so the user can choose a birthday. The dialog reports
 * the choice to an OnDateSetListener. One Calendar is shared by the picker's change callback and
 * the confirm button, so it always holds the last date the user picked. With no start date, the
 * picker opens on today's date with the year reduced by 25. Callers build the dialog in the
 * constructor and then call show() and dismiss().
 */
package com.elmetra.qws.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DeviceUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BirthdayPickerDialog {
	private CustomDialog dialog;
	private Context context;
	private OnDateSetListener listener;

	public interface OnDateSetListener {
		public void onDateSelected(Date birthday);
	}

	public BirthdayPickerDialog(Context context, final OnDateSetListener listener) {
		this(context, null, listener);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BirthdayPickerDialog(Context context, Date date, final OnDateSetListener listener) {
		this.context = context;
		this.listener = listener;

		// This calendar holds the current selection. The change listener writes it, and the
		// positive button reads it.
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		if (date == null) {
			calendar.setTime(new Date());
			calendar.add(Calendar.YEAR, -25);
		} else {
			calendar.setTime(date);
		}

		// Changes the process-wide default locale, not only this picker's, so formatting elsewhere
		// in the app also follows it afterwards.
		Locale.setDefault(Locale.CHINA);
		DatePicker datePicker = new DatePicker(this.context);
		if (DeviceUtils.isLegacyDatePicker()) {
			datePicker.setCalendarViewShown(false);
			// Only the legacy picker path is limited to dates up to now; the other path sets no
			// upper bound here.
			datePicker.setMaxDate(new Date().getTime());
		}

		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Changes only the year, month and day; the time of day from the starting date
				// stays.
				calendar.set(year, monthOfYear, dayOfMonth);
			}
		});

		dialog = new CustomDialog.Builder(this.context).setTitle("生日").setView(datePicker).setNegativeButton(new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Date date = calendar.getTime();
				if (date == null) {
					AppUtil.makeGeneralToast(BirthdayPickerDialog.this.context, "请选择日期！");
				} else {
					BirthdayPickerDialog.this.listener.onDateSelected(date);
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
