/*
 * Shows the search history for one lost bike: a map of the latest lost record on a half-screen
 * sliding panel, above a pull-to-refresh, paged list of search entries. onCreate reads the bike
 * from the intent's "param" extra, wires the list, buttons and panel, and starts loadLostCar for
 * the lost record. ListLoader drives loadRecords, which feeds loadFindRecords and buildRecordList
 * into the inner adapter. While the search runs, the bottom bar offers re-search, finish and
 * add-entry actions whose screens report back through onActivityResult; once the bike is no longer
 * lost, the bar switches to a share button that chains loadShareInfo and shareLostCar. Requests
 * share one loading dialog through a counter, and lostRecordModel, filled by loadLostCar, must be
 * set before share info can load.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.fragment.LossCarFragment;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.BikeLostRecordModel;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.FindLostRecordModel;
import com.elmetra.qws.model.ShareModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.net.ListPagingState;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppConfig;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.ListLoader;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ShareHelper;
import com.elmetra.qws.view.SlidingUpPanelLayout;
import com.elmetra.submarine.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own refresh listener, click listener for the four bottom buttons and ListLoader
 * callback; each request code below ties a launched screen to its branch in onActivityResult.
 */
public class FindCarRecordActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
                                                                           ListLoader.LoadListener {

    public static final int         REQUEST_ADD_RECORD          = 1;
    public static final int         REQUEST_OPTION              = 2;
    public static final int         REQUEST_LOSS_CAR            = 3;

    private HeaderBar               titleBar                    = new HeaderBar();

    private SwipeRefreshLayout      refreshLayout;
    private ListLoader              listLoader;
    private ListView                listView;
    private FindCarRecordActivity.FindCarRecordAdapter adapter;

    private View                    operationLayout;
    private View                    shareLayout;
    private SlidingUpPanelLayout    slidingPanel;
    private ImageView               arrowImage;
    private TextView                lossTimeText;
    private LossCarFragment         mapFragment;

    /**
     * Bike passed in through the "param" extra; it is replaced from UserInfoStorage after the
     * finish screen returns OK. lostId is copied from it once here and used for every later
     * request, even after bikeInfo is replaced.
     */
    private BikeInfoModel           bikeInfo;
    private int                     lostId;

    /**
     * Set only by a successful loadLostCar reply; loadShareInfo reads its newest record, so share
     * info cannot load while this is null.
     */
    private BikeLostRecordModel     lostRecordModel;

    /**
     * Filled by the feature request in loadShareInfo and passed with shareModel to shareLostCar.
     */
    private DevFeatureModel devFeature;
    private ShareModel              shareModel;

    /**
     * Number of requests currently holding the shared loading dialog; see showLoading2 and
     * hideLoading2.
     */
    private int                     loadingCount                = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_car_record);

        // The caller must pass a BikeInfoModel as "param", since lostId is read from it on the
        // next line.
        bikeInfo = (BikeInfoModel)getIntent().getSerializableExtra("param");
        lostId = bikeInfo.lost_id;

        // When the caller sets the "type" flag, RESULT_OK is set at once, so the caller sees OK
        // even if the user backs out before any load finishes.
        if (getIntent().getBooleanExtra("type", false)) {
            setResult(RESULT_OK);
        }

        // The flag is cleared before the guide is shown, so the overlay appears on only one visit;
        // a tap anywhere on it hides it.
        if (AppStorage.getInstance(context).isGuideFindCarRecord()) {
            AppStorage.getInstance(context).clearGuideFindCarRecord();
            final View guideView = findViewById(R.id.layoutGuide);
            HeaderBar.applyStatusBarPadding(context, guideView);
            guideView.setVisibility(View.VISIBLE);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView.setVisibility(View.GONE);
                }
            });
        }

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("寻车记录");
        titleBar.setBackButton(this);
        titleBar.setRightText("寻车贴士", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFindCarTips();
            }
        });

        // 判断是否自动弹出寻车贴士
        if (!AppStorage.getInstance(context).isFindCarTipsShown()) {
            // The shown flag is saved before opening, so the tips page opens by itself only on the
            // first visit; the header button reopens it at any time.
            AppStorage.getInstance(context).markFindCarTipsShown();
            openFindCarTips();
        }

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);

        // 失车/寻车操作
        operationLayout = findViewById(R.id.layoutOperation);

        // 寻车已经结束
        shareLayout = findViewById(R.id.layoutShare);

        // 地图
        mapFragment = LossCarFragment.newInstance(bikeInfo);
        // The map fragment is built with the bike and later receives the newest lost record from
        // loadLostCar.
        replaceFragment(R.id.layoutMap, mapFragment);
        lossTimeText = (TextView)findViewById(R.id.tvLossTime);
        arrowImage = (ImageView)findViewById(R.id.ivArrow);

        // 列表
        listView = (ListView)findViewById(R.id.list);
        adapter = new FindCarRecordAdapter(context);

        // 按钮
        findViewById(R.id.btnReFindCarRevelation).setOnClickListener(this);
        findViewById(R.id.btnFinishFindCar).setOnClickListener(this);
        findViewById(R.id.btnAddRecordMyself).setOnClickListener(this);

        // 事件
        listView.setAdapter(adapter);
        // position here is the picture index sent by the adapter's image click listener, and the
        // clicked view's tag is the record's picture array, so the viewer opens at the tapped
        // picture.
        adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 显示图片
                String[] pictureUrl = (String[])view.getTag();
                ArrayList<String> list = new ArrayList<String>();
                Collections.addAll(list, pictureUrl);
                ImgsActivity.start(context, list, position);
            }
        });

        // 删除
        adapter.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record to delete is read from the button's tag, which getView sets to the
                // row model; the list reloads from the server only when the delete succeeds, and a
                // failed reply leaves it unchanged.
                new CustomDialog.Builder(context).setTitle("删除消息").setMessage("是否确认删除此消息")
                        .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FindLostRecordModel.FindLostModel selectedItem = (FindLostRecordModel.FindLostModel)v.getTag();
                                HttpMethods.getInstance(context).deleteFindLostRecord(bikeInfo.bike_id, lostId, selectedItem.findlostid,
                                        new HttpListener() {
                                            @Override
                                            public void onPrepare() {
                                                showLoading2();
                                            }

                                            @Override
                                            public void onResult(String json) {
                                                hideLoading2();
                                                ResultV2 result = new ResultV2(json);
                                                if (result.checkSuccess(context)) {
                                                    listLoader.refresh();
                                                }
                                            }
                                        });
                            }
                        }).setNegativeButton(R.string.btn_cancel, null).create().show();
            }
        });

        // 滑动结果
        slidingPanel = (SlidingUpPanelLayout)findViewById(R.id.layoutSliding);
        // Panel height is half the screen height, e.g. 960 px on a 1920 px tall screen.
        slidingPanel.setPanelHeight(DensityUtil.getInstance(context).getScreenHeight() / 2);
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
                // The arrow points up while the panel is closed and down in every other state.
                if (state == SlidingUpPanelLayout.PanelState.STATE_CLOSE) {
                    arrowImage.setImageResource(R.drawable.ic_arrow2_up);
                } else {
                    arrowImage.setImageResource(R.drawable.ic_arrow2_down);
                }
            }
        });

        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.refresh_color_1), ContextCompat.getColor(context,
                R.color.refresh_color_2), ContextCompat.getColor(context, R.color.refresh_color_3), ContextCompat.getColor(context,
                R.color.refresh_color_4));
        refreshLayout.setOnRefreshListener(this);
        // ListLoader takes over paging for the list and calls back into loadRecords; its refresh()
        // reloads from the first page.
        listLoader = new ListLoader(listView, this);
        // Loads the lost record without the map warning; on success it also sets RESULT_OK.
        loadLostCar(false, bikeInfo.bike_id, lostId);

        // A bike that is no longer lost has finished its search, so deleting entries is turned off
        // and the share bar is shown. lostRecordModel is still null here because loadLostCar has
        // not replied, so showShareMode only swaps the bars and share info waits for the share
        // button.
        if (!bikeInfo.isLostCar()) {
            adapter.setShowDelete(false);
            showShareMode();
        }
    }

    /**
     * Switches the bottom bar from the search actions to the share button, and loads share info
     * each time it runs after the lost record has loaded, so every such call ends in a new share
     * sheet once both requests succeed.
     */
    private void showShareMode() {
        if (lostRecordModel != null) {
            loadShareInfo();
        }

        operationLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.VISIBLE);

        // 初始化分享按钮
        findViewById(R.id.btnShare).setOnClickListener(this);
    }

    private void openFindCarTips() {
        // The tips URL is built from the string resource filled with the logged-in user's id and
        // the bike id, so user info must be in storage; the page opens in the web screen with its
        // title.
        UserInfoModel userModel = UserInfoStorage.getInstance().getUserInfo();
        Intent intent = new Intent();
        intent.putExtra("param_title", "寻车贴士");
        intent.putExtra("param_url",
                        AppConfig.getInstance().getWebUrl(getString(R.string.url_loss_car_tips, userModel.getUser_info().getUser_id(), bikeInfo.bike_id)));
        OptionActivity.startWebWithIntent(context, intent);
    }

    // 加载寻车记录
    @Override
    public void loadRecords(boolean isShowLoading, ListPagingState pagingState) {
        // Always asks for the current lost id; the loading flag is forwarded as loadFindRecords'
        // refresh flag, which picks replace or append.
        loadFindRecords(bikeInfo.bike_id, lostId, pagingState, isShowLoading);
    }

    /**
     * 加载失车事件
     */
    private void loadLostCar(final boolean showWarnInMap, int bikeId, int lossId) {
        // The server call takes a list of lost ids, so the single id is wrapped in a one-element
        // list.
        List<Integer> lossList = new ArrayList<>();
        lossList.add(lossId);

        HttpMethods.getInstance(context).getLostRecordsByIds(bikeId, lossList, new HttpListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String result) {
                ResultV2 resultV2 = new ResultV2(result);
                // Replies that arrive after the activity started finishing are dropped, so the
                // views of a closing screen are not touched.
                if (resultV2.isSuccess(context) && !isFinishing()) {
                    lostRecordModel = JsonUtils.parseJsonObject(resultV2.getData(), BikeLostRecordModel.class);
                    // The lost time text uses the time for this lossId, while the map shows the
                    // newest lost record from the same reply.
                    final BikeLostRecordModel.BikeLostRecord lostModel = lostRecordModel.getNewestBikeLostRecord();
                    lossTimeText.setText(formatLostTime(lostRecordModel.getLostTime(lossId)));
                    mapFragment.showLostRecord(showWarnInMap, lostModel);

                    // A follow-up request for the bike's data runs under the shared loading
                    // dialog; its reply is only checked, which reports a failure, and its data is
                    // not read here.
                    HttpMethods.getInstance(context).getBikeListForId(bikeId, new HttpListener() {
                        @Override
                        public void onPrepare() {
                            showLoading2();
                        }

                        @Override
                        public void onResult(String result) {
                            hideLoading2();
                            ResultV2 resultV2 = new ResultV2(result);
                            resultV2.checkSuccess(context);
                        }
                    });

                    // Marks the result OK after a successful load, so the calling screen knows the
                    // lost data may have changed.
                    setResult(RESULT_OK);
                }
            }
        });
    }

    private String formatLostTime(String time) {
        // A null time leaves only the fixed prefix.
        return new StringBuilder().append("已寻车").append(time == null ? "" : time).toString();
    }

    public void loadFindRecords(int bikeId, int lostId, ListPagingState pagingState, final boolean isRefresh) {

        // The returned handle is kept in the inherited helper field, replacing any earlier one, as
        // loadShareInfo also does.
        helper = HttpMethods.getInstance(context).getFindLostRecords(bikeId, lostId, pagingState,
                new HttpListener() {
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onResult(String json) {
                        ResultV2 resultV2 = new ResultV2(json);
                        // ListLoader gets every reply, success or not, before the list changes, so
                        // its paging state stays in step with the server.
                        listLoader.handleResult(context, resultV2);

                        if (resultV2.checkSuccess(context)) {
                            FindLostRecordModel model = JsonUtils.parseJsonObject(resultV2.getData(), FindLostRecordModel.class);
                            // A refresh stops the spinner and replaces the whole list. A later
                            // page is appended, starting from the time of the last row already
                            // shown, so a page that continues the same day gets no second day
                            // header.
                            if (isRefresh) {
                                refreshLayout.setRefreshing(false);
                                adapter.setItems(buildRecordList(isRefresh, null, model.findlost));
                            } else {
                                String lastDate = null;
                                FindLostRecordModel.FindLostModel bottomItem = adapter.ensureItems();
                                if (bottomItem != null) {
                                    lastDate = bottomItem.time;
                                }
                                adapter.addItems(buildRecordList(isRefresh, lastDate, model.findlost));
                            }
                        }
                    }
                }

        );
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btnShare only gets this listener once showShareMode has run; pressing it calls
        // showShareMode again, which loads share info if the lost record has arrived.
        if (id == R.id.btnReFindCarRevelation) {
            openReFindCar();
        } else if (id == R.id.btnFinishFindCar) {
            openFinishOptions();
        } else if (id == R.id.btnAddRecordMyself) {
            openAddRecord();
        } else if (id == R.id.btnShare) {
            showShareMode();
        }
    }

    // 添加寻车记录
    private void openAddRecord() {
        Intent intent = new Intent(context, AddCustomRecordActivity.class);
        intent.putExtra("param", bikeInfo);
        // A RESULT_OK reply under REQUEST_ADD_RECORD reloads the list.
        startActivityForResult(intent, REQUEST_ADD_RECORD);
    }

    // 结束寻车
    private void openFinishOptions() {
        // Finishing the search returns under REQUEST_OPTION, which switches the screen to its
        // finished, share mode.
        OptionActivity.startDeviceDetail(this, bikeInfo, REQUEST_OPTION);
    }

    // 再次寻车
    private void openReFindCar() {
        // An OK reply under REQUEST_LOSS_CAR closes this screen with RESULT_OK.
        LossCarInfoActivity.start(this, bikeInfo.bike_id, lostId, REQUEST_LOSS_CAR);
    }

    @Override
    public void onRefresh() {
        // Reloads from the first page through ListLoader; the spinner is stopped in
        // loadFindRecords when the refreshed page arrives.
        listLoader.refresh();
    }

    /**
     * Builds the rows for one page, putting a day header row (type -1, carrying the item's time)
     * before each item whose day differs from the previous row's. lastDate is the time of the row
     * before the page, or null to start with a header. For three items where the first two share a
     * day, the result is header, item, item, header, item. On refresh, type -1 items from the
     * server are dropped, so only headers built here appear. A null array gives null.
     */
    public List<FindLostRecordModel.FindLostModel> buildRecordList(boolean isRefresh, String lastDate, FindLostRecordModel.FindLostModel[] findlost) {
        if (findlost == null) {
            return null;
        }
        List<FindLostRecordModel.FindLostModel> list = new ArrayList<>();
        for (FindLostRecordModel.FindLostModel item : findlost) {
            if (isRefresh && item.type == -1) {
                continue;
            }
            // The first 10 characters of lastDate are compared with the item's getDay(), so each
            // time string must be at least 10 characters long; lastDate then moves to the new
            // header's time.
            if (lastDate == null || !lastDate.substring(0, 10).equals(item.getDay())) {
                lastDate = item.time;
                FindLostRecordModel.FindLostModel model = new FindLostRecordModel.FindLostModel();
                model.type = -1;
                model.time = lastDate;
                list.add(model);
            }
            list.add(item);
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch runs only for RESULT_OK; cancelled screens change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADD_RECORD) {
                listLoader.refresh();
            } else if (requestCode == REQUEST_OPTION) {
                // After the search is finished, deletes are hidden, the bike is reread from
                // storage, the list and lost record are reloaded (this time with the map warning),
                // and other screens are told through the "action_lost_car" broadcast.
                adapter.setShowDelete(false);

                // 更新车辆信息
                bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
                setResult(RESULT_OK);

                // 更新记录列表
                listLoader.refresh();

                // 更新失车记录
                showShareMode();
                // showShareMode just above uses the lostRecordModel from the earlier load, because
                // this reload replies later; its reply replaces lostRecordModel and sets RESULT_OK
                // again.
                loadLostCar(true, bikeInfo.bike_id, lostId);

                LocalBroadcast.getInstance().send("action_lost_car");
            } else if (requestCode == REQUEST_LOSS_CAR) {
                // The re-search screen's OK closes this screen and passes OK on to its caller.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Reused for every share; init is called again before each one.
     */
    private ShareHelper shareHelper = new ShareHelper();

    private void shareLostCar(ShareModel model, DevFeatureModel feature) {
        // Sharing needs both the share content and the bike features; if either is missing or the
        // content is empty, nothing is shown and no error is reported.
        if (model == null || feature == null) {
            return;
        }
        if (model.size() <= 0) {
            return;
        }
        shareHelper.init(this);
        // All share callbacks are empty, so success, error and cancel all leave this screen as it
        // is.
        shareHelper.share(model, feature, new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA media) {
            }

            @Override
            public void onError(SHARE_MEDIA media, Throwable t) {
            }

            @Override
            public void onCancel(SHARE_MEDIA media) {
            }

            @Override
            public void onStart(SHARE_MEDIA media) {
            }
        });
    }

    private void loadShareInfo() {
        // Needs lostRecordModel to be set; the share id comes from its newest lost record.
        int shareId = lostRecordModel.getNewestBikeLostRecord().getShareId(2);
        helper = HttpMethods.getInstance(context).getShareInfo(shareId, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String json) {
                hideLoading2();

                // The {bikeid} and {lostid} placeholders are replaced wherever they appear in the
                // raw reply text before parsing, so the share content carries this bike and lost
                // id; replaceAll takes a regex, hence the escaped braces.
                json = json.replaceAll("\\{bikeid\\}", String.valueOf(bikeInfo.bike_id)).replaceAll("\\{lostid\\}", String.valueOf(lostId));
                ResultV2 result = new ResultV2(json);

                if (result.checkSuccess(context)) {
                    shareModel = JsonUtils.parseJsonObject(result.getData(), ShareModel.class);
                    // Bike features are fetched only after the share content parses; the two
                    // requests run one after the other, each under the shared loading dialog, and
                    // the share sheet opens from the second reply.
                    HttpMethods.getInstance(context).getBikeFeature(bikeInfo.bike_id, new HttpListener() {
                        @Override
                        public void onPrepare() {
                            showLoading2();
                        }

                        @Override
                        public void onResult(String json) {
                            hideLoading2();
                            ResultV2 result = new ResultV2(json);
                            if (result.isSuccess(context)) {
                                devFeature = JsonUtils.parseJsonObject(result.getData(), DevFeatureModel.class);
                                shareLostCar(shareModel, devFeature);
                            }
                        }
                    });
                }
            }
        });
    }

    // 多个请求共用一个加载框，按计数显示和隐藏
    @Override
    public void showLoading2() {
        // Only the first holder shows the dialog and only the last release hides it: two requests
        // preparing raise the count to 1 (shown) and then 2; the first reply drops it to 1,
        // leaving the dialog up, and the second drops it to 0, hiding it.
        loadingCount++;
        if (loadingCount <= 1) {
            super.showLoading2();
        }
    }

    @Override
    public void hideLoading2() {
        // Each onPrepare that calls showLoading2 is matched by one call here in its onResult; once
        // the count falls below 1, the dialog is hidden.
        loadingCount--;
        if (loadingCount < 1) {
            super.hideLoading2();
        }
    }

    /**
     * Adapter for three row kinds chosen by type: 4 is a user-added entry with text, up to three
     * pictures and an optional delete button; -1 is a day header built by buildRecordList; any
     * other type is a warning entry with an icon.
     */
    public class FindCarRecordAdapter extends BaseListAdapter<FindLostRecordModel.FindLostModel> {

        private AdapterView.OnItemClickListener itemClickListener;
        private View.OnClickListener deleteListener;
        /**
         * True while the search runs; set to false once it has ended, which hides the delete
         * button on user-added rows.
         */
        private boolean showDelete = true;

        public void setDeleteListener(View.OnClickListener deleteListener) {
            this.deleteListener = deleteListener;
        }

        public FindCarRecordAdapter(Context context) {
            super(context);
        }

        public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Returns the last row, used as the starting day when a new page is appended, or null for
         * an empty list.
         */
        public FindLostRecordModel.FindLostModel ensureItems() {
            if (getCount() > 0) {
                return getItemAt(getCount() - 1);
            }
            return null;
        }

        public void setShowDelete(boolean showDelete) {
            this.showDelete = showDelete;
            // Redraws the rows so visible delete buttons follow the new setting at once.
            notifyDataSetChanged();
        }

        /**
         * One listener serves all three picture views. It reports the picture's index (0, 1 or 2)
         * as the position, together with the tapped view, whose tag holds the picture array, so
         * onCreate's listener can open the viewer at that picture.
         */
        private View.OnClickListener customImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.ivCustom1) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, 0, 0);
                    }
                } else if (id == R.id.ivCustom2) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, 1, 1);
                    }
                } else if (id == R.id.ivCustom3) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, 2, 2);
                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                // A row is inflated only when there is no recycled view; the view lookups are
                // cached in the row's tag, so reused rows skip findViewById.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_find_car_record, null);

                holder.dateLayout = convertView.findViewById(R.id.layoutDate);
                holder.dateText = (TextView)convertView.findViewById(R.id.tvDate);

                holder.warnLayout = convertView.findViewById(R.id.layoutWarn);
                holder.warnIcon = (ImageView)convertView.findViewById(R.id.ivWarn);
                holder.warnText = (TextView)convertView.findViewById(R.id.tvWarn);

                holder.customLayout = convertView.findViewById(R.id.layoutCustom);
                holder.customWarnText = (TextView)convertView.findViewById(R.id.tvCustomWarn);
                holder.deleteCustomButton = convertView.findViewById(R.id.btnDelCustom);
                holder.customImagesLayout = convertView.findViewById(R.id.layoutCustomImgs);

                holder.customImage1 = (ImageView)convertView.findViewById(R.id.ivCustom1);
                holder.customImage2 = (ImageView)convertView.findViewById(R.id.ivCustom2);
                holder.customImage3 = (ImageView)convertView.findViewById(R.id.ivCustom3);
                holder.customImage1.setOnClickListener(customImageClickListener);
                holder.customImage2.setOnClickListener(customImageClickListener);
                holder.customImage3.setOnClickListener(customImageClickListener);

                holder.dayLayout = convertView.findViewById(R.id.layoutDay);
                holder.dayText = (TextView)convertView.findViewById(R.id.tvDay);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }

            FindLostRecordModel.FindLostModel model = getItemAt(position);
            // Characters 11 to 15 of the time are shown as the row's time of day, so every time
            // string, including a header's copied time, must be at least 16 characters.
            holder.dateText.setText(model.time.substring(11, 16));
            if (model.type == 4) {
                holder.showCustomState();
                holder.customWarnText.setText(model.desc);
                DensityUtil densityUtil = DensityUtil.getInstance(context);
                // The delete button carries the row model as its tag, which the delete dialog
                // reads to know which entry to remove.
                if (showDelete) {
                    holder.deleteCustomButton.setVisibility(View.VISIBLE);
                    holder.deleteCustomButton.setTag(model);
                    holder.deleteCustomButton.setOnClickListener(deleteListener);
                } else {
                    holder.deleteCustomButton.setVisibility(View.GONE);
                }
                // The first picture is shown whenever any exist; the second and third are shown
                // only when getPicture returns a URL for them and are hidden otherwise, because a
                // recycled row may still hold an earlier row's pictures. Each one is resized to
                // the screen size.
                if (model.pictureSize() > 0) {
                    holder.customImagesLayout.setVisibility(View.VISIBLE);

                    String url = model.getPicture(0);
                    holder.customImage1.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadResizedView(FindCarRecordActivity.this, url, densityUtil.getScreenWidth(),
                                                              densityUtil.getScreenHeight(), holder.customImage1);
                    // Each picture view gets the whole picture array as its tag, so any of them
                    // can open the viewer with all the pictures.
                    holder.customImage1.setTag(model.picture);

                    url = model.getPicture(1);
                    if (url != null) {
                        holder.customImage2.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().loadResizedView(FindCarRecordActivity.this, url, densityUtil.getScreenWidth(),
                                                                  densityUtil.getScreenHeight(), holder.customImage2);
                        holder.customImage2.setTag(model.picture);
                    } else {
                        holder.customImage2.setVisibility(View.GONE);
                    }

                    url = model.getPicture(2);
                    if (url != null) {
                        holder.customImage3.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().loadResizedView(FindCarRecordActivity.this, url, densityUtil.getScreenWidth(),
                                                                  densityUtil.getScreenHeight(), holder.customImage3);
                        holder.customImage3.setTag(model.picture);
                    } else {
                        holder.customImage3.setVisibility(View.GONE);
                    }
                } else {
                    holder.customImagesLayout.setVisibility(View.GONE);
                }
            } else if (model.type == -1) {
                // 显示日期
                holder.showDayState();
                // showDay can throw ParseException; a bad day leaves the header text empty instead
                // of stopping the list.
                try {
                    holder.dayText.setText(model.showDay());
                } catch (ParseException e) {
                    e.printStackTrace();
                    holder.dayText.setText(null);
                }
            } else {
                holder.showRecordState();
                holder.warnText.setText(model.desc);
                holder.warnIcon.setImageResource(model.getTypeIcon());
            }
            return convertView;
        }

        /**
         * Caches a row's views; each of the three show methods sets all four sections together, so
         * a recycled row never keeps sections from its earlier kind.
         */
        class ItemViewHolder {

            View     dateLayout;
            TextView dateText;

            View     warnLayout;
            ImageView warnIcon;
            TextView warnText;

            View     customLayout;
            TextView customWarnText;
            View deleteCustomButton;

            ImageView customImage1;
            ImageView customImage2;
            ImageView customImage3;

            View     customImagesLayout;
            View dayLayout;
            TextView dayText;

            public void showRecordState() {
                dateLayout.setVisibility(View.VISIBLE);
                warnLayout.setVisibility(View.VISIBLE);
                customLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.GONE);
            }

            public void showCustomState() {
                dateLayout.setVisibility(View.VISIBLE);
                warnLayout.setVisibility(View.GONE);
                customLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.GONE);
            }

            public void showDayState() {
                // The time column is made INVISIBLE rather than GONE for headers, so it keeps its
                // space in the row.
                dateLayout.setVisibility(View.INVISIBLE);
                warnLayout.setVisibility(View.GONE);
                customLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
