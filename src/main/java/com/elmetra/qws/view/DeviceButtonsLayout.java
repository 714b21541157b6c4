/*
 * Builds a device panel for one bike: a menu button opens and closes a detail section, and
 * setDevListView fills three parallel columns with, per device, a numbered icon, its name and a
 * show/hide toggle. Per-device state lives in view tags (device id, main flag, index, checked,
 * shown) and in the visible flag of the stored DeviceDetailModel fetched through DeviceDetailDao.
 * Tapping an icon marks that device checked and reports it to MoveDeviceListener. Tapping a toggle
 * flips the stored flag, repaints both columns, tells HideDeviceListener and broadcasts
 * "hide_device". Both listeners are called without null checks, so they must be set before the
 * user can tap.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.event.HideDeviceEvent;
import com.elmetra.qws.litepal.Model.DeviceDetailModel;
import com.elmetra.qws.litepal.db.DeviceDetailDao;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

import java.util.ArrayList;

public class DeviceButtonsLayout extends FrameLayout {
    private View rootView;
    private LinearLayout listLayout;
    private ImageView menuButton;
    private LinearLayout numLayout;
    private LinearLayout detailLayout;
    private LinearLayout nameLayout;
    private LinearLayout showLayout;
    private HideDeviceListener hideListener;
    /**
     * Number icons in device order; findNumView and selectDevice search this list, and it stays
     * null until setDevListView first runs.
     */
    private ArrayList<ImageView> numViews;
    /**
     * Show/hide toggles in the same order as numViews, one per device, including the invisible
     * toggle of the main device.
     */
    private ArrayList<ImageView> showViews;
    private MoveDeviceListener moveListener;
    private Context context;
    private int deviceCount; //设备数量（默认0）
    private int checkedDevId = -1; //选中设备id（默认-1）

    public interface HideDeviceListener {
        public void onHideDevice(int deviceId, boolean isHideDevice);
    }

    public interface MoveDeviceListener {
        public void onMoveDevice(int devId);
    }

    public DeviceButtonsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflated with no parent, so the root's XML layout_ attributes are dropped and addView
        // below gives it FrameLayout's default params.
        rootView = inflate(context, R.layout.view_device_buttons, null);
        initViews();
        addView(rootView);
    }

    public DeviceButtonsLayout(Context context) {
        this(context, null);
        this.context = context;
    }

    private void initViews() {
        menuButton = (ImageView) rootView.findViewById(R.id.ibtn_menu);
        // Tag 0 marks the detail section as closed and 1 as open; toggleDetail casts it back to
        // Integer, so it must stay a boxed int.
        menuButton.setTag(0);
        listLayout = (LinearLayout) rootView.findViewById(R.id.ll_devices_list);
        numLayout = (LinearLayout) rootView.findViewById(R.id.ll_devices_num);
        detailLayout = (LinearLayout) rootView.findViewById(R.id.ll_devices_detail);
        nameLayout = (LinearLayout) rootView.findViewById(R.id.ll_devices_name);
        showLayout = (LinearLayout) rootView.findViewById(R.id.ll_devices_show);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDetail();
            }
        });
    }

    /**
     * Chooses the branch from the menu button's tag and changes visibility, button icon, list
     * background and tag together, so the four never disagree.
     */
    private void toggleDetail() {
        int tag = (Integer) menuButton.getTag();
        if (tag == 0) {
            detailLayout.setVisibility(VISIBLE);//设置布局可见
            menuButton.setImageResource(R.drawable.ic_detail_close);//改变按钮
            listLayout.setBackgroundResource(R.drawable.bg_trans_black_corner2);//设置布局背景
            menuButton.setTag(1);//更改标记
        } else {
            detailLayout.setVisibility(GONE);//设置布局隐藏
            menuButton.setImageResource(R.drawable.ic_detail);//改变按钮
            listLayout.setBackgroundResource(R.drawable.bg_trans_black_corner1);//设置布局背景
            menuButton.setTag(0);//更改标记
        }
    }

    public void setDevListView(final BikeInfoModel bikeInfo) {
        // deviceCount bounds the loop over bikeInfo.devices, so the array must hold at least that
        // many entries; it also selects the single-device handling here and in clearChecked.
        deviceCount = bikeInfo.getDeviceSize();
        if (numViews == null) {
            numViews = new ArrayList<>();
        }
        if (showViews == null) {
            showViews = new ArrayList<>();
        }
        // Only the lists are emptied here; rows already added to numLayout, nameLayout and
        // showLayout stay until clearAll removes them, so a second call without clearAll appends a
        // second set of rows.
        showViews.clear();
        numViews.clear();
        for (int i = 0; i < deviceCount; i++) {
            final DeviceInfoModel device = bikeInfo.devices[i];
            //添加图标
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_devices_num, null, false);
            RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.rl_device_num);
            final ImageView numView = (ImageView) view.findViewById(R.id.iv_device_num);
            numView.setTag(R.id.tag_dev_id, device.device_id);//设置表示设备名称标签
            //设置设备图标并保存图标信息
            if (device.isMainDevice()) {
                numView.setTag(R.id.tag_isMainDev, true);//设置表示主副标签
            } else {
                numView.setTag(R.id.tag_isMainDev, false);//设置表示主副标签
            }
            // A lone device always gets the unchosen main icon and a tag_devNumber of -1, which
            // matches no case in updateDeviceIcon; its checked state is painted directly by the
            // click handler and clearChecked.
            if (deviceCount == 1) {
                numView.setImageResource(R.drawable.ic_device_main_unchoosed);
                numView.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                numView.setTag(R.id.tag_devNumber, -1);//设置是第几个设备的标签
            } else {
                // getDeviceIcon also sets the tag_devNumber and tag_isDevChecked tags that the
                // click handler and selectDevice read back.
                numView.setImageResource(getDeviceIcon(numView, i));//获取图标
            }
            //点击图标移动车辆位置
            numViews.add(numView);
            numView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //该设备被隐藏的时候不能点击
                    DeviceDetailModel model = DeviceDetailDao.findDeviceDetail(device.device_id);
                    if (model != null) {
                        if (!model.isVisible()) {
                            return;
                        }
                    }
                    // A tap on an already checked icon skips the repaint and the move callback but
                    // still records checkedDevId. With two or more devices, selectDevice rewrites
                    // every checked tag so only this icon ends up checked.
                    boolean isChecked = (boolean) numView.getTag(R.id.tag_isDevChecked);
                    if (!isChecked) {
                        if (deviceCount == 1) {
                            numView.setImageResource(R.drawable.ic_device_main_choosed);
                            numView.setTag(R.id.tag_isDevChecked, !isChecked);
                        } else {
                            //设置设备
                            selectDevice(numView);
                        }
                        //移动车辆位置
                        moveListener.onMoveDevice(device.device_id);
                    }
                    checkedDevId = device.device_id;
                }
            });
            DensityUtil densityUtil = DensityUtil.getInstance(getContext());
            // Icon, name and toggle all use a 45dp height so the three columns line up row by row.
            numLayout.addView(itemLayout,
                    new ViewGroup.LayoutParams(densityUtil.dp2px(40), densityUtil.dp2px(45)));
            //添加名称
            TextView nameView = new TextView(getContext());
            nameView.setLayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, densityUtil.dp2px(45)));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            nameView.setTextColor(Color.WHITE);
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            // Long names stay on one line and end in an ellipsis, so the row height does not
            // change.
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setText(device.name);
            nameLayout.addView(nameView);
            //添加动作（显示/隐藏）
            final ImageView showView = new ImageView(getContext());
            showView.setLayoutParams(new ViewGroup.LayoutParams(
                    densityUtil.dp2px(40), densityUtil.dp2px(45)));
            int padding = densityUtil.dp2px(9);
            showView.setPadding(padding, padding, padding, padding);
            showView.setTag(R.id.tag_dev_id, device.device_id);
            // A device with no stored record counts as shown.
            DeviceDetailModel deviceDetailModel = DeviceDetailDao.findDeviceDetail(device.device_id);
            boolean isShowDev = true;
            if (deviceDetailModel != null) {
                isShowDev = deviceDetailModel.isVisible();
            }
            showView.setTag(R.id.tag_isShowDev, isShowDev);
            if (isShowDev) {
                showView.setImageResource(R.drawable.ic_device_show);
            } else {
                showView.setImageResource(R.drawable.ic_device_hide);
            }
            // INVISIBLE rather than GONE keeps the main device's toggle slot, so its row still
            // lines up with the icon and name columns; this toggle also gets no click listener.
            if (device.isMainDevice()) {
                //主设备隐藏,设置为透明不能操作
                showView.setVisibility(View.INVISIBLE);
            } else {
                showView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored record is written only when one exists, but the repaint, tag
                        // flip and callbacks run either way. The tag is flipped after
                        // setDeviceShown, so the next tap toggles back.
                        boolean isShow = (boolean) showView.getTag(R.id.tag_isShowDev);
                        //修改数据库数据
                        DeviceDetailModel deviceDetailModel = DeviceDetailDao.findDeviceDetail(device.device_id);
                        if (deviceDetailModel != null) {
                            deviceDetailModel.setVisible(!isShow);
                            deviceDetailModel.save();
                        }
                        //更改ui
                        setDeviceShown(device.device_id, !isShow);
                        //更改isShow值
                        showView.setTag(R.id.tag_isShowDev, !isShow);
                        //调用listener
                        hideListener.onHideDevice(device.device_id, !isShow);
                        // Sent after the listener call, carrying the bike id, the device id and
                        // the new shown state.
                        HideDeviceEvent event = new HideDeviceEvent(bikeInfo.bike_id, device.device_id, !isShow);
                        LocalBroadcast.getInstance().sendWithParam("hide_device", event);
                    }
                });
            }
            showViews.add(showView);
            showLayout.addView(showView,
                    new ViewGroup.LayoutParams(densityUtil.dp2px(40), densityUtil.dp2px(45)));
        }
    }

    /**
     * 获取设备对应的图标资源
     *
     * @param view  要调用的图标
     * @param index 编号（0,1,2,3,4）
     */
    private int getDeviceIcon(ImageView view, int index) {
        // Only indexes 0 to 4 get their own icon. The default branch sets both tags but reuses the
        // first icon.
        int devId = (int) view.getTag(R.id.tag_dev_id);
        boolean isMainDev = (boolean) view.getTag(R.id.tag_isMainDev);
        DeviceDetailModel model = DeviceDetailDao.findDeviceDetail(devId);
        // Starts true, so a device with no stored record gets its normal icon; the hint icon is
        // returned only when a stored record reports not visible.
        boolean isHideDev = true;
        if (model != null) {
            isHideDev = model.isVisible();
        }
        // A main device always gets the unchosen main icon, whatever its stored visibility.
        if (isMainDev) {
            view.setTag(R.id.tag_devNumber, index);//设置是第几个设备的标签
            view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
            return R.drawable.ic_device_main_unchoosed;
        }
        // For example, index 2 with a stored record that is not visible returns ic_hint3, and with
        // no record returns ic_device3_unchoosed.
        switch (index) {
            case 0:
                view.setTag(R.id.tag_devNumber, 0);//设置是第几个设备的标签
                view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                if (!isHideDev) {
                    return R.drawable.ic_hint1;
                } else {
                    return R.drawable.ic_device1_unchoosed;
                }
            case 1:
                view.setTag(R.id.tag_devNumber, 1);//设置是第几个设备的标签
                view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                if (!isHideDev) {
                    return R.drawable.ic_hint2;
                } else {
                    return R.drawable.ic_device2_unchoosed;
                }
            case 2:
                view.setTag(R.id.tag_devNumber, 2);//设置是第几个设备的标签
                view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                if (!isHideDev) {
                    return R.drawable.ic_hint3;
                } else {
                    return R.drawable.ic_device3_unchoosed;
                }
            case 3:
                view.setTag(R.id.tag_devNumber, 3);//设置是第几个设备的标签
                view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                if (!isHideDev) {
                    return R.drawable.ic_hint4;
                } else {
                    return R.drawable.ic_device4_unchoosed;
                }
            case 4:
                view.setTag(R.id.tag_devNumber, 4);//设置是第几个设备的标签
                view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                if (!isHideDev) {
                    return R.drawable.ic_hint5;
                } else {
                    return R.drawable.ic_device5_unchoosed;
                }
            default:
                view.setTag(R.id.tag_devNumber, index);//设置是第几个设备的标签
                view.setTag(R.id.tag_isDevChecked, false);//设置是否选中标签
                return R.drawable.ic_device1_unchoosed;
        }
    }

    /**
     * 设置图标选择状态
     */
    private void selectDevice(ImageView view) {
        // Relies on devNumber equalling the view's position in numViews, which holds because rows
        // are added in loop order. Every checked tag is updated, but icons repaint only for
        // visible devices. A device with no stored record counts as visible.
        int devNumber = (Integer) view.getTag(R.id.tag_devNumber);
        for (int i = 0; i < numViews.size(); i++) {
            ImageView tempView = numViews.get(i);
            DeviceDetailModel deviceDetail = DeviceDetailDao
                    .findDeviceDetail((Integer) tempView.getTag(R.id.tag_dev_id));
            boolean isChecked = i == devNumber ? true : false;
            tempView.setTag(R.id.tag_isDevChecked, isChecked);
            if (deviceDetail == null || deviceDetail.isVisible()) {
                setDeviceIcon(tempView, isChecked);
            }
        }
    }

    /**
     * Has an empty body; calling it changes nothing.
     */
    public void onDeviceSelected(int devId) {
    }

    /**
     * 设置设备显示隐藏属性
     * @param deviceId
     * @param isShow
     */
    public void setDeviceShown(int deviceId, boolean isShow) {
        ImageView view = findNumView(deviceId);
        // Hiding paints the hint icon; showing restores the numbered icon, chosen or not according
        // to the tag_isDevChecked tag.
        if (isShow) {
            updateDeviceIcon(view, false);
        } else {
            updateDeviceIcon(view, true);
        }
        updateShowIcon(deviceId, isShow);
    }

    /**
     * Hidden wins over checked: a hidden device shows its hint icon even while its checked tag is
     * true. There is no main-device branch, and a tag_devNumber outside 0 to 4, such as the -1 of
     * a lone device, leaves the icon as it was.
     */
    private void updateDeviceIcon(ImageView view, boolean isHideDev) {
        int devNumber = (int) view.getTag(R.id.tag_devNumber);
        boolean isChecked = (boolean) view.getTag(R.id.tag_isDevChecked);
        switch (devNumber) {
            case 0:
                if (isHideDev) {
                    view.setImageResource(R.drawable.ic_hint1);
                } else if (isChecked) {
                    view.setImageResource(R.drawable.ic_device1_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device1_unchoosed);
                }
                break;
            case 1:
                if (isHideDev) {
                    view.setImageResource(R.drawable.ic_hint2);
                } else if (isChecked) {
                    view.setImageResource(R.drawable.ic_device2_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device2_unchoosed);
                }
                break;
            case 2:
                if (isHideDev) {
                    view.setImageResource(R.drawable.ic_hint3);
                } else if (isChecked) {
                    view.setImageResource(R.drawable.ic_device3_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device3_unchoosed);
                }
                break;
            case 3:
                if (isHideDev) {
                    view.setImageResource(R.drawable.ic_hint4);
                } else if (isChecked) {
                    view.setImageResource(R.drawable.ic_device4_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device4_unchoosed);
                }
                break;
            case 4:
                if (isHideDev) {
                    view.setImageResource(R.drawable.ic_hint5);
                } else if (isChecked) {
                    view.setImageResource(R.drawable.ic_device5_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device5_unchoosed);
                }
                break;
        }
    }

    /**
     * 设置设备图标选中
     *
     * @param isChecked
     */
    private void setDeviceIcon(ImageView view, boolean isChecked) {
        // Ignores visibility, so callers that must keep a hint icon handle it themselves:
        // selectDevice skips hidden devices and clearChecked repaints them afterwards. A non-main
        // icon with tag_devNumber outside 0 to 4 keeps its current image.
        int devNum = (int) view.getTag(R.id.tag_devNumber);
        boolean isDev = (boolean) view.getTag(R.id.tag_isMainDev);
        if (isDev) {
            if (isChecked) {
                view.setImageResource(R.drawable.ic_device_main_choosed);
            } else {
                view.setImageResource(R.drawable.ic_device_main_unchoosed);
            }
            return;
        }
        switch (devNum) {
            case 0:
                if (isChecked) {
                    view.setImageResource(R.drawable.ic_device1_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device1_unchoosed);
                }
                break;
            case 1:
                if (isChecked) {
                    view.setImageResource(R.drawable.ic_device2_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device2_unchoosed);
                }
                break;
            case 2:
                if (isChecked) {
                    view.setImageResource(R.drawable.ic_device3_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device3_unchoosed);
                }
                break;
            case 3:
                if (isChecked) {
                    view.setImageResource(R.drawable.ic_device4_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device4_unchoosed);
                }
                break;
            case 4:
                if (isChecked) {
                    view.setImageResource(R.drawable.ic_device5_choosed);
                } else {
                    view.setImageResource(R.drawable.ic_device5_unchoosed);
                }
                break;
        }
    }

    public void setHideDeviceListener(HideDeviceListener hideListener) {
        this.hideListener = hideListener;
    }

    public void setMoveDeviceListener(MoveDeviceListener moveDeviceListener) {
        moveListener = moveDeviceListener;
    }

    /**
     * Looks up the icon of checkedDevId, so a device must be checked for this lookup to return a
     * view.
     */
    public void clearChecked() {
        int position = getCheckedDevId();
        ImageView imageView = findNumView(position);
        // setDeviceIcon paints the unchosen numbered icon first; if the toggle's tag says hidden,
        // updateDeviceIcon then replaces it with the hint icon, so these two steps must stay in
        // this order.
        if (deviceCount != 1) {
            setDeviceIcon(imageView, false);
            ImageView showView = findShowView(position);
            if (showView != null && !(boolean) showView.getTag(R.id.tag_isShowDev)) {
                updateDeviceIcon(imageView, true);
            }
        } else {
            imageView.setImageResource(R.drawable.ic_device_main_unchoosed);
        }
        imageView.setTag(R.id.tag_isDevChecked, false);
        checkedDevId = -1;
    }

    public int getCheckedDevId() {
        return checkedDevId;
    }

    /**
     * 通过id找到ImageView
     */
    public ImageView findNumView(int deviceId) {
        // Linear search by tag_dev_id that returns the first match, or null when no icon has that
        // id; numViews must exist, so setDevListView has to run first.
        ImageView imageView = null;
        for (int i = 0; i < numViews.size(); i++) {
            ImageView view = numViews.get(i);
            int id = (Integer) view.getTag(R.id.tag_dev_id);
            if (id == deviceId) {
                imageView = view;
                break;
            }
        }
        return imageView;
    }

    public ImageView findShowView(int deviceId) {
        ImageView imageView = null;
        for (int i = 0; i < showViews.size(); i++) {
            ImageView view = showViews.get(i);
            int id = (Integer) view.getTag(R.id.tag_dev_id);
            if (id == deviceId) {
                imageView = view;
                break;
            }
        }
        return imageView;
    }

    /**
     * A device with no toggle view has nothing to repaint and is ignored.
     */
    private void updateShowIcon(int deviceId, boolean isShow) {
        ImageView view = findShowView(deviceId);
        if (view != null) {
            if (isShow) {
                view.setImageResource(R.drawable.ic_device_show);
            } else {
                view.setImageResource(R.drawable.ic_device_hide);
            }
        }
    }

    /**
     * 清除所有子控件
     */
    public void clearAll() {
        // Resets the selection and removes every row from all three columns, but deviceCount keeps
        // its value until the next setDevListView. The lists are created by setDevListView, so
        // that method must have run once before this.
        showViews.clear();
        numViews.clear();
        checkedDevId = -1;
        nameLayout.removeAllViews();
        numLayout.removeAllViews();
        showLayout.removeAllViews();
    }
}
