/*
 * Shows seven radio-group rows of security settings. Without a "param_security" argument, four
 * rows are editable and write straight to SettingsManager, while three show fixed defaults and are
 * disabled. With the argument, every row is derived from it through the mapState methods and all
 * are disabled. syncVibration keeps the first two vibration rows ordered, with row 1 never above
 * row 2, and re-checks other rows without firing listeners through checkSilently.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.elmetra.qws.contacts.SettingsManager;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class SecurityFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
	private HeaderBar titleBar;
	private String type;
	private RadioGroup vibration1Group;
	private RadioGroup vibration2Group;
	private RadioGroup vibration3Group;
	private RadioGroup lowElecGroup;
	private RadioGroup rmBatteryGroup;
	private RadioGroup inBatteryGroup;
	private RadioGroup abnormalMoveGroup;
	private SettingsManager securitySettings;

	public SecurityFragment() {
		// One HeaderBar per instance, bound to the inflated view in onCreateView.
		titleBar = new HeaderBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		type = args.getString("type");
		// A missing or empty "type" falls back to a fixed title string.
		if (TextUtils.isEmpty(type)) {
			type = "安防等级设置";
		}
		View root = inflater.inflate(R.layout.fragment_security, null);
		titleBar.bindFragmentHeader(this, root);
		titleBar.setTitle(type);
		titleBar.setBackButton(activity);

		vibration1Group = (RadioGroup) root.findViewById(R.id.rgroupVibration1);
		vibration2Group = (RadioGroup) root.findViewById(R.id.rgroupVibration2);
		vibration3Group = (RadioGroup) root.findViewById(R.id.rgroupVibration3);
		lowElecGroup = (RadioGroup) root.findViewById(R.id.rgroupLowElePrompt);
		rmBatteryGroup = (RadioGroup) root.findViewById(R.id.rgroupRmBatteryPrompt);
		inBatteryGroup = (RadioGroup) root.findViewById(R.id.rgroupInBatteryPrompt);
		abnormalMoveGroup = (RadioGroup) root.findViewById(R.id.rgroupAbnormalMove);

		securitySettings = app.getSettingsManager();
		// -1, the default when the argument is missing, selects editable mode.
		applySettings(args.getInt("param_security", -1));
		return root;
	}

	private void applySettings(int param) {
		// Listeners are attached only after the initial checks, so loading stored values doesn't
		// write them back.
		if (param == -1) {
			vibration1Group.check(promptToId(securitySettings.getSoundMode()));
			vibration2Group.check(promptToId(securitySettings.getAlarmLevel()));
			lowElecGroup.check(promptToId(securitySettings.getLockMode()));
			inBatteryGroup.check(promptToId(securitySettings.getRangeMode()));

			vibration1Group.setOnCheckedChangeListener(this);
			vibration2Group.setOnCheckedChangeListener(this);
			lowElecGroup.setOnCheckedChangeListener(this);
			inBatteryGroup.setOnCheckedChangeListener(this);

			vibration3Group.check(promptToId(securitySettings.defaultIconThree()));
			rmBatteryGroup.check(promptToId(securitySettings.defaultIconThreeB()));
			abnormalMoveGroup.check(promptToId(securitySettings.defaultIconThreeC()));

			setGroupEnabled(vibration3Group, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(rmBatteryGroup, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(abnormalMoveGroup, R.drawable.rbtn_bg_gray, false);
		} else {
			// Every row comes from the one param through its own mapping; no listeners are
			// attached, so nothing is saved.
			int state1 = securitySettings.mapStateOne(param);
			int state2 = securitySettings.mapStateTwo(param);
			int state3 = securitySettings.mapStateThree(param);
			int state4 = securitySettings.mapStateFour(param);
			int state6 = securitySettings.mapStateSix(param);
			int state5 = securitySettings.mapStateFive(param);
			int state7 = securitySettings.mapStateSeven(param);

			vibration1Group.check(promptToId(state1));
			vibration2Group.check(promptToId(state2));
			vibration3Group.check(promptToId(state3));
			lowElecGroup.check(promptToId(state4));
			rmBatteryGroup.check(promptToId(state6));
			inBatteryGroup.check(promptToId(state5));
			abnormalMoveGroup.check(promptToId(state7));

			setGroupEnabled(vibration1Group, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(vibration2Group, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(vibration3Group, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(lowElecGroup, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(rmBatteryGroup, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(inBatteryGroup, R.drawable.rbtn_bg_gray, false);
			setGroupEnabled(abnormalMoveGroup, R.drawable.rbtn_bg_gray, false);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Buttons other than the three prompt buttons give value -1.
		int gid = group.getId();
		int value = -1;
		if (checkedId == R.id.rbtn_prompt_1) {
			value = 1;
		} else if (checkedId == R.id.rbtn_prompt_2) {
			value = 2;
		} else if (checkedId == R.id.rbtn_prompt_3) {
			value = 3;
		}
		if (gid == R.id.rgroupVibration1) {
			// Passes the new value in that row's slot and the stored values for the other two
			// rows.
			syncVibration(1, value, securitySettings.getAlarmLevel(), securitySettings.defaultIconThree());
		} else if (gid == R.id.rgroupVibration2) {
			syncVibration(2, securitySettings.getSoundMode(), value, securitySettings.defaultIconThree());
		} else if (gid == R.id.rgroupVibration3) {
			syncVibration(3, securitySettings.getSoundMode(), securitySettings.getAlarmLevel(), value);
		} else if (gid == R.id.rgroupLowElePrompt) {
			securitySettings.setLockMode(value);
		} else if (gid == R.id.rgroupInBatteryPrompt) {
			securitySettings.setRangeMode(value);
		}
	}

	/**
	 * Sets every child to the same enabled state and background. Callers here always pass the gray
	 * background and false.
	 */
	private void setGroupEnabled(RadioGroup group, int resId, boolean enabled) {
		for (int i = 0, j = group.getChildCount(); i < j; i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			child.setBackgroundResource(resId);
			// 清除左右内边距，保留上下内边距
			child.setPadding(0, child.getPaddingTop(), 0, child.getPaddingBottom());
		}
	}

	/**
	 * Row 1 raises the alarm level to match a higher sound mode. Row 2 lowers the sound mode to
	 * match a lower alarm level. Row 3 pulls both down to its value and isn't stored itself. For
	 * example, with sound 1 and alarm 2, choosing 3 in row 1 stores sound 3 and alarm 3. Where row
	 * 3 would fall below the new value, only its default is re-checked.
	 */
	private void syncVibration(int row, int s1, int s2, int s3) {
		if (row == 1) {
			securitySettings.setSoundMode(s1);
			if (s1 > s2) {
				securitySettings.setAlarmLevel(s1);
				checkSilently(vibration2Group, promptToId(securitySettings.getAlarmLevel()));
			}
			if (s1 > s3) {
				checkSilently(vibration3Group, promptToId(securitySettings.defaultIconThree()));
			}
		} else if (row == 2) {
			securitySettings.setAlarmLevel(s2);
			if (s2 < s1) {
				securitySettings.setSoundMode(s2);
				checkSilently(vibration1Group, promptToId(securitySettings.getSoundMode()));
			}
			if (s2 > s3) {
				checkSilently(vibration3Group, promptToId(securitySettings.defaultIconThree()));
			}
		} else if (row == 3) {
			if (s3 < s2) {
				securitySettings.setAlarmLevel(s3);
				checkSilently(vibration2Group, promptToId(securitySettings.getAlarmLevel()));
			}
			if (s3 < s1) {
				securitySettings.setSoundMode(s3);
				checkSilently(vibration1Group, promptToId(securitySettings.getSoundMode()));
			}
		}
	}

	private void checkSilently(RadioGroup group, int id) {
		// Detaching the listener stops the programmatic check from re-entering onCheckedChanged
		// and cascading more syncVibration calls. Afterwards this fragment is the group's
		// listener, even if it wasn't before.
		group.setOnCheckedChangeListener(null);
		group.check(id);
		group.setOnCheckedChangeListener(this);
	}

	/**
	 * Maps 1 to 3 to the matching button; any other value, such as -1, selects the first button.
	 */
	private int promptToId(int prompt) {
		if (prompt == 1) {
			return R.id.rbtn_prompt_1;
		}
		if (prompt == 2) {
			return R.id.rbtn_prompt_2;
		}
		if (prompt == 3) {
			return R.id.rbtn_prompt_3;
		}
		return R.id.rbtn_prompt_1;
	}

	@Override
	public String getTitle() {
		return "SecurityFragment";
	}
}
