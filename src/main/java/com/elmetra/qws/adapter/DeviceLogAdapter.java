/*
 * Shows a bike's device log as an expandable list: each group is one day's summary, and each day's
 * entries are fetched from the server the first time a child row of that day is drawn.
 * getChildView starts the request through HttpMethods with a UsageLoadCallback, which turns the
 * returned records into LogItem rows, merges runs into PathGroup rows, and hands them back through
 * markLoaded and setChildren. Until a day is loaded, or when it has no entries, the group shows a
 * single loading or empty row. Clicking an expandable row builds one shared dropdown view listing
 * its merged entries, and the row binder attaches it under the selected row; clicking a path opens
 * its usage details.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.JsonResultListener;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeUsageDetailsModel;
import com.elmetra.qws.model.bike.BikeUsageDetailsModel.BikeUsageDetailModel;
import com.elmetra.qws.model.bike.BikeUsageSummarysModel.BikeUsageSummaryModel;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the click listener for every row's path, warning and abnormal layouts; each
 * row's group and child positions reach onClick through view tags.
 */
public class DeviceLogAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	private Context context;
	private BikeInfoModel bikeInfo;

	private LayoutInflater inflater;

	/**
	 * Day groups in list order; group positions index this array and both maps below.
	 */
	private DateSummary[] dateGroups;
	/**
	 * Loaded entries per group position. They survive setDateGroups but stay hidden until that
	 * group's load state is true again.
	 */
	private Map<Integer, List<LogItem>> childrenByGroup = new HashMap<Integer, List<LogItem>>();
	// 分组加载状态: null 未请求, false 加载中, true 已加载
	private Map<Integer, Boolean> loadStates = new HashMap<Integer, Boolean>();

	/**
	 * Position of the row whose dropdown is open, or -1 for none, so at most one row is open at a
	 * time.
	 */
	private int selectedGroup = -1;
	private int selectedChild = -1;

	/**
	 * 24dp converted to pixels, used as the date column's top padding on an abnormal path row.
	 */
	private int warnPaddingTop;

	/**
	 * The single dropdown built for the selected row; bindPath and bindWarn move it into that
	 * row's container.
	 */
	private View dropdownView;
	/**
	 * Read by ChildHolder.bindPath to decide whether a path's reminder text is shown.
	 */
	boolean remindEnabled;

	public DeviceLogAdapter(Context context, BikeInfoModel bikeInfo) {
		this.context = context;
		this.bikeInfo = bikeInfo;
		this.inflater = LayoutInflater.from(context);
		this.warnPaddingTop = DensityUtil.getInstance(context).dp2px(24.0F);
	}

	/**
	 * 是否显示路线提醒
	 * @param enabled
	 */
	public void setRemindEnabled(boolean enabled) {
		this.remindEnabled = enabled;
		this.notifyDataSetChanged();
	}

	/**
	 * Records that a request for this group is in flight, so redraws of the loading row do not
	 * start a second one.
	 */
	public void markLoading(int groupPosition) {
		loadStates.put(groupPosition, false);
	}

	public void markLoaded(int groupPosition) {
		loadStates.put(groupPosition, true);
	}

	/**
	 * Replaces the days and resets load states and the open dropdown, so every day reloads its
	 * entries the next time it is drawn expanded.
	 */
	public void setDateGroups(DateSummary[] dateGroups) {
		this.dateGroups = dateGroups;
		this.loadStates.clear();
		this.selectedGroup = this.selectedChild = -1;
		this.dropdownView = null;
		this.notifyDataSetChanged();
	}

	/**
	 * A null or empty list makes the group show one empty row once it is marked loaded.
	 */
	public void setChildren(int groupPosition, List<LogItem> items) {
		childrenByGroup.put(groupPosition, items);
		this.notifyDataSetChanged();
	}

	/**
	 * Drops loaded entries and load states without notifying the list, and leaves the days,
	 * selectedGroup and dropdownView as they are.
	 */
	public void clearData() {
		this.childrenByGroup.clear();
		this.loadStates.clear();
		this.selectedChild = -1;
	}

	@Override
	public int getGroupCount() {
		return (dateGroups == null) ? 0 : dateGroups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any state other than loaded counts as one placeholder row (loading or empty), so a group
		// can always expand and getChildView runs to start the request.
		Boolean loaded = loadStates.get(groupPosition);
		if (loaded == null || !loaded) {
			return 1;
		}

		List<LogItem> items = childrenByGroup.get(groupPosition);
		if (items == null || items.isEmpty()) {
			return 1;
		} else {
			return items.size();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return dateGroups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		List<LogItem> items = childrenByGroup.get(groupPosition);
		return items.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_dev_log_date, null);
			holder = new GroupHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		// Only the first day carries the header; every later day gets a divider above it instead.
		if (groupPosition == 0) {
			holder.header.setVisibility(View.VISIBLE);
			holder.topDivider.setVisibility(View.GONE);
		} else {
			holder.header.setVisibility(View.GONE);
			holder.topDivider.setVisibility(View.VISIBLE);
		}

		if (isExpanded) {
			holder.arrowIcon.setImageResource(R.drawable.ic_arrow2_up);
		} else {
			holder.arrowIcon.setImageResource(R.drawable.ic_arrow2_down);
		}

		DateSummary dateSummary = dateGroups[groupPosition];
		holder.monthText.setText(dateSummary.month);
		holder.dayText.setText(dateSummary.day);
		holder.mileageText.setText(dateSummary.distance);
		holder.warnCountText.setText(dateSummary.alertCount);
		holder.rideCountText.setText(dateSummary.rideCount);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Three states: null starts the request and shows the loading row, false keeps the loading
		// row, and true binds the entries.
		Boolean loaded = loadStates.get(groupPosition);
		if (loaded == null) {
			// Marked before the request is sent, so redraws that happen before the response do not
			// send it again.
			markLoading(groupPosition);
			
			DateSummary dateGroup = dateGroups[groupPosition];
			// A fresh loading view is inflated each time rather than recycling convertView.
			convertView = inflater.inflate(R.layout.item_dev_log_loadding, null);
			// Asks for the whole calendar day, 00:00:00 to 23:59:59 of the summary's yyyy-MM-dd
			// date; the callback keeps groupPosition so it can store the result.
			HttpMethods.getInstance(context).getDeviceLogs(bikeInfo.bike_id, 
					dateGroup.date + " 00:00:00", dateGroup.date + " 23:59:59", new UsageLoadCallback(groupPosition));
		} else if (loaded) {
			ChildHolder holder = null;
			List<LogItem> items = childrenByGroup.get(groupPosition);
			if (items == null || items.isEmpty()) {
				convertView = inflater.inflate(R.layout.item_dev_log_empty, null);
			} else if (convertView == null || R.id.layoutItemDevLog != convertView.getId()) {
				convertView = inflater.inflate(R.layout.item_dev_log, null);
				holder = new ChildHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			// holder is null exactly when the empty layout was chosen, and this check rules that
			// case out.
			if (items != null && !items.isEmpty()) {
				// Positions are stored on each clickable layout so that onClick can find the item
				// shown by this recycled row.
				holder.warnLayout.setTag(R.id.tag_group_pos, groupPosition);
				holder.warnLayout.setTag(R.id.tag_child_pos, childPosition);

				holder.pathLayout.setTag(R.id.tag_group_pos, groupPosition);
				holder.pathLayout.setTag(R.id.tag_child_pos, childPosition);
				holder.abnormalLayout.setTag(R.id.tag_group_pos, groupPosition);
				holder.abnormalLayout.setTag(R.id.tag_child_pos, childPosition);

				LogItem item = items.get(childPosition);
				holder.dateText.setText(item.startTime);
				// Non-path entries, including merged vibration runs, use the warning layout;
				// paths, merged or not, use the path layout.
				if (!item.isPath()) {
					holder.bindWarn(item, groupPosition, childPosition, selectedGroup, selectedChild);
				} else {
					holder.bindPath(item, groupPosition, childPosition, selectedGroup, selectedChild);
				}
			}
		} else {
			convertView = inflater.inflate(R.layout.item_dev_log_loadding, null);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds a vertical list with one row per merged entry, showing its time and title, separated
	 * by 1dp plain views. The first row hides its top view, and entries with warnings are drawn in
	 * a reddish color. A group with no children gives back the bare container.
	 */
	public View buildDropdown(PathGroup group) {
		View view = inflater.inflate(R.layout.item_dev_log_dropdown_layout, null);
		LinearLayout dropLayout = (LinearLayout) view.findViewById(R.id.layoutDrop);

		List<LogItem> items = group.children;
		if (items == null || items.size() <= 0) {
			return view;
		}

		int height = DensityUtil.getInstance(context).dp2px(1.0F);
		LayoutInflater inflater = LayoutInflater.from(context);

		for (int i = 0 ; i < items.size(); i++) {
			if (i != 0) {
				View divView = new View(context);
				divView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
				dropLayout.addView(divView);
			}

			View itemView = inflater.inflate(R.layout.item_dev_log_dropdown, null);
			TextView tvDate = (TextView) itemView.findViewById(R.id.tvDropDate);
			TextView tvDesc = (TextView) itemView.findViewById(R.id.tvDropWarn);

			dropLayout.addView(itemView);

			LogItem item = items.get(i);
			tvDate.setText(item.startTime);
			tvDesc.setText(item.getTitle());

			if (i == 0) {
				itemView.findViewById(R.id.viewDropdownTop).setVisibility(View.GONE);
			}

			if (item.hasWarning()) {
				int color = Color.rgb(238, 127, 110);
				tvDate.setTextColor(color);
				tvDesc.setTextColor(color);
			}
		}

		return view;
	}

	/**
	 * 显示/隐藏子项的明细列表
	 * @param view
	 * @param groupPosition
	 * @param childPosition
	 */
	public void toggleDropdown(View view, int groupPosition, int childPosition) {
		// Clicking the open row again closes it; clicking another row moves the selection there,
		// but only when its item is a PathGroup, and otherwise nothing changes.
		if (selectedGroup == groupPosition && selectedChild == childPosition) {
			// 隐藏明细
			selectedGroup = selectedChild = -1;
			dropdownView = null;
			notifyDataSetChanged();
		} else {
			// 显示明细
			LogItem child = (LogItem) getChild(groupPosition, childPosition);
			if (child.isExpandable()) {
				selectedGroup = groupPosition;
				selectedChild = childPosition;
				dropdownView = buildDropdown((PathGroup) child);
				
				// Walks up from the clicked view to the row's layoutDropdown and empties it. The
				// binders attach dropdownView only to an empty container, so without this the old
				// dropdown would stay in place.
				ViewGroup dropLayout = findDropdownContainer(view.getParent());
				if (dropLayout != null) {
					dropLayout.removeAllViews();
				}
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Searches the subtree of parent for layoutDropdown, then repeats with each higher ancestor,
	 * and returns null once no parent is left.
	 */
	private ViewGroup findDropdownContainer(ViewParent parent) {
		View view = ((View) parent).findViewById(R.id.layoutDropdown);
		if (view != null) {
			return (ViewGroup) view;
		}

		ViewParent grandPa = parent.getParent();
		if (grandPa == null) {
			return null;
		}

		return findDropdownContainer(grandPa);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutPath:
			// The tags are the boxed Integers set in getChildView.
			int groupPosition = (Integer) v.getTag(R.id.tag_group_pos);
			int childPosition = (Integer) v.getTag(R.id.tag_child_pos);
			LogItem pathItem = (LogItem) getChild(groupPosition, childPosition);
			// For a merged path, the group's own detail is the path record, so the usage screen
			// receives the path.
			OptionActivity.startBikeUsage(context, bikeInfo.bike_id, pathItem.detail);
			break;

		// Both the warning layout and a path's abnormal strip open or close the dropdown of merged
		// entries.
		case R.id.layoutWarn:
		case R.id.layoutAbnormalWarn:
			groupPosition = (Integer) v.getTag(R.id.tag_group_pos);
			childPosition = (Integer) v.getTag(R.id.tag_child_pos);
			toggleDropdown(v, groupPosition, childPosition);
			break;
		}
	}

	/**
	 * An entry that merges a run of records. It is built from the run's first record, which is
	 * also its first child, and the rest follow in order. Its subtitle is the child count, so
	 * three merged vibrations give "(3次)".
	 */
	public static class PathGroup extends LogItem {
		public List<LogItem> children;

		public int startIndex;
		public int endIndex;
		public int spanCount;

		public PathGroup(BikeUsageDetailModel detail) {
			super(detail);
			this.children = new ArrayList<DeviceLogAdapter.LogItem>();
		}

		public void addChild(LogItem item) {
			this.children.add(item);
		}

		@Override
		public String getTitle() {
			// A merged vibration run gets a fixed title instead of the first record's description.
			if ("01".equals(detail.type)) {
				return "车辆震动";
			} else {
				return super.getTitle();
			}
		}

		@Override
		public String getSubtitle() {
			return String.format("(%s次)", children.size());
		}

		@Override
		public boolean hasWarning() {
			// Flags the group when any merged record is a warning, even if the first one is not.
			if (children != null) {
				for (LogItem item : children) {
					if (item.hasWarning()) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public boolean isExpandable() {
			return true;
		}
	}

	/**
	 * One log row wrapping a server record; startTime holds the record's time as HH:mm.
	 */
	public static class LogItem implements Serializable {
		String startTime;
		protected BikeUsageDetailModel detail;

		public LogItem(BikeUsageDetailModel detail) {
			this.detail = detail;
			this.startTime = DeviceLogAdapter.formatTime(detail.ts, false);
		}

		public JSONObject parseMsg() throws JSONException {
			return new JSONObject(detail.msg);
		}

		public boolean isPath() {
			return detail.isPath();
		}

		/**
		 * 是否为正常路线
		 */
		public boolean isNormalPath() {
			return detail.isNormalPath();
		}

		public boolean isExpandable() {
			return false;
		}

		public boolean hasWarning() {
			// Type "01" counts only when its message contains "30"; types 05, 07, 09, 10, 11 and
			// 12 always count; any other type, 08 included, does not.
			boolean warn = false;

			if ("01".equals(detail.type) && detail.msg.contains("30")) {
				// 震动报警
				warn = true;
			} else if ("05".equals(detail.type)) {
				// 移除电池
				warn = true;
			} else if ("11".equals(detail.type)) {
				// 移除报警
				warn = true;
			} else if ("09".equals(detail.type)) {
				// 故障报警
				warn = true;
			} else if ("10".equals(detail.type)) {
				// 通信故障
				warn = true;
			} else if ("12".equals(detail.type)) {
				// 违规开关
				warn = true;
			} else if ("07".equals(detail.type)) {
				// 故障报警
				warn = true;
			}
			return warn;
		}

		public String getTitle() {
			// Type 01 takes the vibration description, types 07 to 10 use the message itself as
			// the title, and all others use the record's title.
			if ("01".equals(detail.type)) {
				// 振动
				return detail.showVibrationDesc();
			} else if ("07".equals(detail.type) 
					|| "08".equals(detail.type) 
					|| "09".equals(detail.type) 
					|| "10".equals(detail.type)) {
				return detail.msg;
			} else {
				return detail.title;
			}
		}

		public String getSubtitle() {
			// Types 01 and 07 to 12 get no subtitle; the rest show the message.
			if ("01".equals(detail.type)) {
				// 振动
				return null;
			} else if ("07".equals(detail.type) 
					|| "08".equals(detail.type) 
					|| "09".equals(detail.type) 
					|| "10".equals(detail.type)
					|| "11".equals(detail.type)
					|| "12".equals(detail.type)) {
				return null;
			} else {
				return detail.msg;
			}
		}

		public int getIconRes() {
			// Maps the type to a small icon. 07 and 09 share one icon, 04/05 share one and 02/03
			// share one, and unknown types return 0.
			String type = detail.type;
			if ("01".equals(type)) {
				return R.drawable.ic_warn_vibration_small;
			} else if ("06".equals(type)) {
				return R.drawable.ic_warn_battery_small;
			} else if ("05".equals(type) || "04".equals(type)) {
				return R.drawable.ic_warn_remove_battery_small;
			} else if ("02".equals(type) || "03".equals(type)) {
				return R.drawable.ic_warn_acc_small;
			} else if ("08".equals(type)) {
				return R.drawable.ic_warn_illegal_small;
			} else if ("07".equals(type)) {
				return R.drawable.ic_warn_dtc_small;
			} else if ("09".equals(type)) {
				return R.drawable.ic_warn_dtc_small;
			} else if ("10".equals(type)) {
				return R.drawable.ic_scan_commfault_big;
			} else if ("11".equals(type)) {
				return R.drawable.ic_warn_removed_alarm_small;
			} else if ("12".equals(type)) {
				return R.drawable.ic_warn_switch_illegal_open_small;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Cuts the clock part out of a "yyyy-MM-dd HH:mm:ss" style string: characters 11 to 16 give
	 * "HH:mm", and 11 to 19 add the seconds. A string shorter than 19 characters gives midnight,
	 * "00:00" or "00:00:00".
	 */
	public static String formatTime(String value, boolean showSeconds) {
		if (value.length() >= 19) {
			return value.substring(11, showSeconds ? 19 : 16);
		} else {
			return showSeconds ? "00:00:00" : "00:00"; 
		}
	}

	private class GroupHolder {
		public View topDivider;

		public TextView dayText;
		public TextView monthText;
		public TextView mileageText;
		public TextView warnCountText;
		public TextView rideCountText;

		public ImageView arrowIcon;
		public View header;

		public GroupHolder(View view) {
			this.topDivider = view.findViewById(R.id.viewDateTop);
			this.header = view.findViewById(R.id.viewHeader);
			this.dayText = (TextView) view.findViewById(R.id.tvDay);
			this.monthText = (TextView) view.findViewById(R.id.tvMonth);
			this.mileageText = (TextView) view.findViewById(R.id.tvMileage);
			this.warnCountText = (TextView) view.findViewById(R.id.tvWarnCount);
			this.rideCountText = (TextView) view.findViewById(R.id.tvRideCount);
			this.arrowIcon = (ImageView) view.findViewById(R.id.ivArrow);
		}
	}

	/**
	 * Display strings for one day; when the summary has no calendar, every field stays null.
	 */
	public static class DateSummary {
		String year;
		String month;
		String day;
		String distance;

		String alertCount;
		String rideCount;

		String date;

		public DateSummary(BikeUsageSummaryModel data) {
			Calendar dateTime = data.getSummaryCalendar();
			if (dateTime != null) {
				this.year = String.valueOf(dateTime.get(Calendar.YEAR));
				// Calendar.MONTH is zero-based and is passed unchanged to getChineseMonthName.
				this.month = DateUtils.getChineseMonthName(dateTime.get(Calendar.MONTH));
				this.day = String.valueOf(dateTime.get(Calendar.DATE));
				this.distance = data.showDistance();
				this.alertCount = data.showAlertCount();
				this.rideCount = data.showRideCount();
				// getChildView appends the day's start and end times to this yyyy-MM-dd form when
				// it requests the entries.
				this.date = DateUtils.formatDate(dateTime.getTime(), "yyyy-MM-dd");
			}
		}
	}

	/**
	 * Holds one entry row, which has both a warning and a path layout; the binders show one and
	 * hide the other. Every holder registers the adapter as click listener on its three clickable
	 * layouts.
	 */
	private class ChildHolder {
		public TextView dateText;
		public View dateLayout;

		public View warnLayout;
		public ImageView warnIcon;
		public TextView warnText;
		public TextView warnDescText;
		public ImageView arrowIcon;

		public View pathLayout;
		// 轨迹根据是否为正常路线显示不同背景
		public TextView abnormalText;
		public TextView pathStartText;
		public TextView pathEndText;
		public TextView pathDescText;
		public TextView speedText;

		public View abnormalLayout;
		public ViewGroup dropdownLayout;

		public ChildHolder(View view) {
			this.dateText = (TextView) view.findViewById(R.id.tvDate);
			this.dateLayout = view.findViewById(R.id.layoutDate);

			this.warnLayout = view.findViewById(R.id.layoutWarn);
			this.warnIcon = (ImageView) view.findViewById(R.id.ivWarn);
			this.warnText = (TextView) view.findViewById(R.id.tvWarn);
			this.warnDescText = (TextView) view.findViewById(R.id.tvWarnDesc);
			this.arrowIcon = (ImageView) view.findViewById(R.id.ivArrow);

			this.pathLayout = view.findViewById(R.id.layoutPath);
			this.abnormalText = (TextView) view.findViewById(R.id.tvAbnormalDesc);

			this.pathStartText = (TextView) view.findViewById(R.id.tvPathStart);
			this.pathEndText = (TextView) view.findViewById(R.id.tvPathEnd);
			this.pathDescText = (TextView) view.findViewById(R.id.tvPathDesc);
			this.speedText = (TextView) view.findViewById(R.id.tvSpeedDesc);

			this.abnormalLayout = view.findViewById(R.id.layoutAbnormalWarn);
			this.dropdownLayout = (ViewGroup) view.findViewById(R.id.layoutDropdown);

			// 绑定监听事件
			this.warnLayout.setOnClickListener(DeviceLogAdapter.this);
			this.pathLayout.setOnClickListener(DeviceLogAdapter.this);
			this.abnormalLayout.setOnClickListener(DeviceLogAdapter.this);
		}

		/**
		 * Each style method sets every property it touches, because a recycled row may still carry
		 * the other style; for example, the date column's top padding is reset to 0 or set to
		 * warnPaddingTop.
		 */
		public void showNormalStyle() {
			abnormalText.setVisibility(View.GONE);
			pathLayout.setBackgroundColor(Color.WHITE);
			dateLayout.setPadding(dateLayout.getPaddingLeft(), 0, dateLayout.getPaddingRight(), dateLayout.getPaddingBottom());
		}

		public void showAbnormalStyle() {
			abnormalText.setVisibility(View.VISIBLE);
			pathLayout.setBackgroundResource(R.drawable.bg_dev_log_warn);
			dateLayout.setPadding(dateLayout.getPaddingLeft(), warnPaddingTop, dateLayout.getPaddingRight(), dateLayout.getPaddingBottom());
		}

		public void applyNormalColor() {
			// Also clears any top padding that an abnormal path style left on this recycled row.
			int color = context.getResources().getColor(R.color.common_title_color);
			warnText.setTextColor(color);
			warnDescText.setTextColor(color);
			dateLayout.setPadding(dateLayout.getPaddingLeft(), 0, dateLayout.getPaddingRight(), dateLayout.getPaddingBottom());
		}

		public void applyWarnColor() {
			int color = Color.parseColor("#eb8070");
			warnText.setTextColor(color);
			warnDescText.setTextColor(color);
			dateLayout.setPadding(dateLayout.getPaddingLeft(), 0, dateLayout.getPaddingRight(), dateLayout.getPaddingBottom());
		}

		public void bindPath(LogItem pathItem, int groupPosition, int childPosition, int selectedGroup, int selectedChild) {
			// Shows the path layout and fills road, area and a distance, duration and speed line
			// from the record's JSON message. It also handles the dropdown when the path has
			// merged warnings.
			if (pathItem.isNormalPath()) {
				showNormalStyle();
			} else {
				showAbnormalStyle();
			}
			this.warnLayout.setVisibility(View.GONE);
			this.pathLayout.setVisibility(View.VISIBLE);

			try {
				JSONObject msgObj = pathItem.parseMsg();
				this.pathStartText.setText(msgObj.optString("road"));
				this.pathEndText.setText(msgObj.optString("area"));
				this.pathDescText.setText(String.format("%skm  %s  %skm/h", 
						DecimalUtils.format(msgObj.optDouble("distance"), "#.#"), 
						DateUtils.formatDuration(msgObj.optInt("time")),
						DecimalUtils.format(msgObj.optDouble("speed"), "#.#")));

				// A reminder shows only when remindtype is nonzero and reminders are on; type 2 is
				// drawn in red and any other nonzero type in gray.
				int remindType= msgObj.optInt("remindtype", 0);
				if (remindType != 0 && remindEnabled) {
					this.speedText.setVisibility(View.VISIBLE);
					String remindContent = msgObj.optString("remindcontent");
					this.speedText.setText(remindContent);
					if (remindType == 2) {
						this.speedText.setTextColor(Color.RED);
					} else {
						this.speedText.setTextColor(Color.parseColor("#595757"));
					}
				} else {
					this.speedText.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				// A message that is not JSON is only logged; the dropdown handling below still
				// runs.
				e.printStackTrace();
			}

			// Only a merged path shows the abnormal strip that toggles its dropdown.
			if (pathItem.isExpandable()) {
				this.abnormalLayout.setVisibility(View.VISIBLE);
				this.dropdownLayout.setVisibility(View.VISIBLE);
				if (selectedGroup == groupPosition && selectedChild == childPosition) {
					// 显示子项列表
					dropdownLayout.setVisibility(View.VISIBLE);
					arrowIcon.setImageResource(R.drawable.ic_arrow2_up);
					// The dropdown is attached only to an empty container, which toggleDropdown
					// ensures. It is first detached from any previous parent, since a view that
					// already has a parent cannot be added again.
					if (dropdownLayout.getChildCount() == 0) {
						ViewParent parent = dropdownView.getParent();
						if (parent != null) {
							ViewGroup viewParent = (ViewGroup) parent;
							viewParent.removeAllViews();
						}

						dropdownLayout.addView(dropdownView);
					}
				} else {
					arrowIcon.setImageResource(R.drawable.ic_arrow2_down);
					dropdownLayout.setVisibility(View.GONE);
				}
			} else {
				this.abnormalLayout.setVisibility(View.GONE);
				this.dropdownLayout.setVisibility(View.GONE);
			}
		}

		/**
		 * 绑定设备报警
		 * @param warnItem
		 * @param groupPosition
		 * @param childPosition
		 */
		public void bindWarn(LogItem warnItem, int groupPosition, int childPosition, int selectedGroup, int selectedChild) {
			// Chooses warning or normal colors, fills the title, subtitle and icon, and shows the
			// arrow only for a merged run.
			if (warnItem.hasWarning()) {
				applyWarnColor();
			} else {
				applyNormalColor();
			}

			this.warnLayout.setVisibility(View.VISIBLE);
			this.pathLayout.setVisibility(View.GONE);

			this.warnText.setText(warnItem.getTitle());
			this.warnDescText.setText(warnItem.getSubtitle());
			this.warnIcon.setImageResource(warnItem.getIconRes());
			if (warnItem.isExpandable()) {
				this.arrowIcon.setVisibility(View.VISIBLE);
				if (selectedGroup == groupPosition && selectedChild == childPosition) {
					// 显示子项列表
					dropdownLayout.setVisibility(View.VISIBLE);
					arrowIcon.setImageResource(R.drawable.ic_arrow2_up);
					// The same attach rule as in bindPath applies here.
					if (dropdownLayout.getChildCount() == 0) {
						ViewParent parent = dropdownView.getParent();
						if (parent != null) {
							ViewGroup viewParent = (ViewGroup) parent;
							viewParent.removeAllViews();
						}

						dropdownLayout.addView(dropdownView);
					}
				} else {
					arrowIcon.setImageResource(R.drawable.ic_arrow2_down);
					dropdownLayout.setVisibility(View.GONE);
				}
			} else {
				this.arrowIcon.setVisibility(View.GONE);
				dropdownLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives one day's records and stores the rows under the group position captured when the
	 * request started.
	 */
	public class UsageLoadCallback extends JsonResultListener {
		private int groupIndex;

		public UsageLoadCallback(int groupIndex) {
			this.groupIndex = groupIndex;
		}

		@Override
		public void onPrepare() {
		}

		public int getGroupIndex() {
			return groupIndex;
		}

		@Override
		public void handleJson(JSONObject json) {
			ResultV2 result = new ResultV2(json);
			// Marked loaded before setChildren, because setChildren's notifyDataSetChanged must
			// see the loaded state to draw entries. On failure, the null list yields one empty
			// row.
			DeviceLogAdapter.this.markLoaded(groupIndex);
			if (result.checkSuccess(context)) {
				BikeUsageDetailsModel listData = JsonUtils.parseJsonObject(result.getData(), BikeUsageDetailsModel.class);
				DeviceLogAdapter.this.setChildren(groupIndex, buildLogItems(listData));
			} else {
				DeviceLogAdapter.this.setChildren(groupIndex, null);
			}
		}

		/**
		 * Walks the records in order and merges runs. A path followed by non-path records inside
		 * its begintime to endtime becomes one PathGroup, consecutive type 01 records become one
		 * PathGroup, and other records stay single. For example, path P followed by warnings A and
		 * B within P's time, then path Q, gives [PathGroup(P, A, B), Q]. No records gives null.
		 */
		public List<LogItem> buildLogItems(BikeUsageDetailsModel bikeUsageDetails) {
			int length = bikeUsageDetails.size();
			if (length > 0) {
				List<LogItem> items = new ArrayList<LogItem>(length);

				for (int index = 0; index < length; index ++) {
					// The merge loops advance index past every absorbed record, so the outer loop
					// resumes after the run.
					BikeUsageDetailModel detail = bikeUsageDetails.devmsg[index];
					LogItem item;

					if (detail.isPath()) {
						// 轨迹无相同类型可比, 需要判断后续报警是否在轨迹时间内
						try {
							JSONObject msgObj =  new JSONObject(detail.msg);
							String beginTime = msgObj.optString("begintime");
							String endTime = msgObj.optString("endtime");

							int next = index + 1;
							if (next < length) {
								BikeUsageDetailModel nextDetail = bikeUsageDetails.devmsg[next];
								if (!nextDetail.isPath() && nextDetail.inTime(beginTime, endTime)) {
									PathGroup group = new PathGroup(detail);
									LogItem subItem = new LogItem(detail);
									group.addChild(subItem);

									item = group;
								} else {
									item = new LogItem(detail);
								}
							} else {
								item = new LogItem(detail);
							}

							// The loop advances next only for a PathGroup, and a single item
							// exists only when this same check already failed for next, so it
							// breaks at once. The two conditions must stay matched, or the loop
							// would not end.
							for (; next < length;) {
								BikeUsageDetailModel nextDetail = bikeUsageDetails.devmsg[next];
								if (nextDetail.isPath() || !nextDetail.inTime(beginTime, endTime)) {
									break;
								}

								if (item instanceof PathGroup) {
									LogItem subItem = new LogItem(nextDetail);
									((PathGroup) item).addChild(subItem);
									index = next;
									next = index + 1;
								}
							}
						} catch (JSONException e) {
							// When a JSONException is raised, the current path is not added and
							// the outer loop moves on to the next record.
							continue;
						}
					} else {
						String type = detail.type;

						// Only type 01 records are merged by type, and only with directly
						// following records of the same type.
						if ("01".equals(type)) {
							int next = index + 1;

							// 有相同报警类型
							if (next < length && type.equals(bikeUsageDetails.devmsg[next].type)) {
								// 是相同的
								PathGroup group = new PathGroup(detail);
								LogItem subItem = new LogItem(detail);
								group.addChild(subItem);

								item = group;
							} else {
								item = new LogItem(detail);
							}

							for (; next < length;) {
								BikeUsageDetailModel nextDetail = bikeUsageDetails.devmsg[next];
								if (!type.equals(nextDetail.type)) {
									break;
								}

								if (item instanceof PathGroup) {
									LogItem subItem = new LogItem(nextDetail);
									((PathGroup) item).addChild(subItem);
									index = next;
									next = index + 1;
								}
							}
						} else {
							item = new LogItem(detail);
						}
					}

					items.add(item);
				}

				return items;
			} else {
				// A null result, like an empty list, makes the day show its empty row.
				return null;
			}
		}
	}
}
