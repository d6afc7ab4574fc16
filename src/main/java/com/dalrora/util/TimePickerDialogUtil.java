package com.dalrora.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dalrora.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 设置定时的时间选择器工具
 */
@SuppressLint("SimpleDateFormat")
public class TimePickerDialogUtil implements TimePicker.OnTimeChangedListener {

	private TimePicker timePicker;
	private AlertDialog alertDialog;
	private String initDateTime;
	private Context context;

	public TimePickerDialogUtil(Context context, OnSetFinishedListener onSetFinishedListener) {
		this.context = context;
		this.onSetFinishedListener = onSetFinishedListener;
		Calendar calendar = Calendar.getInstance();
		// Seeds dateTime so getTime() has a value before any picker is shown.
		calendar.set(calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH),
				calendar.get(calendar.HOUR_OF_DAY), calendar.get(calendar.MINUTE));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		dateTime = sdf.format(calendar.getTime());
	}

	public void initPicker(TimePicker tp) {
		Calendar calendar = Calendar.getInstance();
		initDateTime = calendar.get(Calendar.YEAR) + "年" + calendar.get(Calendar.MONTH) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日 " + calendar.get(Calendar.HOUR_OF_DAY) + ":"
				+ calendar.get(Calendar.MINUTE);

		tp.setIs24HourView(true);
		tp.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	private String timeMillis;

	/**
	 * Static and shared by all instances. getTime() returns whatever text was set last.
	 */
	private static String dateTime;

	public static String getTime() {
		return dateTime;
	}

	/**
	 * 弹出日期时间选择框方法
	 */
	public AlertDialog dateTimePicKDialog(final EditText inputDate) {
		// initPicker must run first so initDateTime is set before it becomes the dialog title.
		LinearLayout dateTimeLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_time_picker,
				null);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		initPicker(timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);

		alertDialog = new AlertDialog.Builder(context).setTitle(initDateTime).setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dateTime != null) {
							// The listener receives timeMillis, which is epoch milliseconds as
							// text, not the formatted dateTime.
							onSetFinishedListener.setFinished(timeMillis);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onSetFinishedListener.setCancled();
					}
				}).show();

		// Fills dateTime, timeMillis and the title immediately, so pressing the set button without
		// touching the picker still sends a time. This call must come after alertDialog is
		// assigned by show().
		onDateChanged(null, 0, 0, 0);
		return alertDialog;
	}

	private OnSetFinishedListener onSetFinishedListener;

	public interface OnSetFinishedListener {
		public void setFinished(String time);

		public void setCancled();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Ignores the arguments and reads the hour and minute back from the picker.
		onDateChanged(null, 0, 0, 0);
	}

	/**
	 * The arguments are unused. Only the picker's hour and minute count, applied to today's date.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DAY_OF_MONTH),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		dateTime = sdf.format(calendar.getTime());
		// The title shows today's date even when timeMillis is rolled over to tomorrow.
		alertDialog.setTitle(dateTime);

		// 所选时间已过则顺延到明天
		long millionSeconds = calendar.getTimeInMillis();
		long systemTime = System.currentTimeMillis();
		// Example: at 14:00, picking 09:30 gives today 09:30, which has already passed, so
		// timeMillis becomes tomorrow 09:30. Picking the current minute also rolls over, because
		// the seconds are kept and systemTime is read later.
		if (systemTime < millionSeconds) {
			timeMillis = millionSeconds + "";
		} else {
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, exactly one day, with no daylight-saving
			// adjustment.
			timeMillis = (millionSeconds + 24 * 60 * 60 * 1000) + "";
		}
	}
}
