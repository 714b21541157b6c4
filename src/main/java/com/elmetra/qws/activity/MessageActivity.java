/*
 * Shows stored messages split into a personal tab and a system tab, with unread counts in the
 * header tabs, swipe-to-refresh, and an edit mode for selecting and removing entries. All list and
 * badge updates go through refreshMessages, which reads messageDao for the current tabIndex. Tab
 * switching, broadcasts, deletion and opening a message each end by calling it. When launched with
 * "msgtype" and "msgid" extras, onCreate can jump to a tab and open one message. A listener
 * registered in onCreate refreshes on new-message broadcasts, and isForeground is set true in
 * onResume and false in onPause.
 */
package com.elmetra.qws.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter.MessageListAdapter;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.NotificationHelper;
import com.elmetra.submarine.R;

import java.util.List;

/**
 * 消息列表
 */
public class MessageActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * tab索引  个人消息
     */
    private static final int INDEX_PERSONAL = 1;
    /**
     * tab索引  系统消息
     */
    private static final int INDEX_SYSTEM = 2;
    /**
     * 当前是否在前台
     */
    public static boolean isForeground = false;

    private HeaderBar titleBar = new HeaderBar();

    private View headerView;
    private TextView personalLabel;
    private TextView personalText;
    private TextView systemLabel;
    private TextView systemText;
    private LinearLayout personalTab;
    private LinearLayout systemTab;

    private ListView messageList;
    private View noDataLayout;
    private MessageListAdapter messageAdapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout editLayout;
    private TextView noDataText;

    private UserInfoModel userInfo;

    /**
     * Also passed to messageDao.findByType as the message type, so the tab constants double as
     * type values 1 and 2.
     */
    private int tabIndex = INDEX_PERSONAL;
    /**
     * One saved first-visible position per tab, indexed by the tab constant minus one: personal at
     * 0, system at 1.
     */
    private int[] scrollPositions = new int[2];

    private MessageDao messageDao;

    /**
     * 从外部启动页面
     */
    public static void start(Context context) {
        Intent i = new Intent(context, MessageActivity.class);
        context.startActivity(i);
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent i = new Intent(fragment.getContext(), MessageActivity.class);
        fragment.startActivityForResult(i,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgs);
        // Paired with the unregister calls in onDestroy and finish.
        LocalBroadcast.getInstance().register(broadcastListener);

        //header view
        headerView = LayoutInflater.from(context).inflate(R.layout.view_message_header, null);
        personalLabel = (TextView) headerView.findViewById(R.id.tvPersonalLable);
        personalText = (TextView) headerView.findViewById(R.id.tvPersonal);
        systemLabel = (TextView) headerView.findViewById(R.id.tvSystemLable);
        systemText = (TextView) headerView.findViewById(R.id.tvSystem);

        //头部
        titleBar.bindActivityHeader(this);
        titleBar.setBackButton(this);
        titleBar.setRightText("编辑",editClickListener);
        titleBar.setCustomHeader(headerView);

        //编辑layout
        editLayout = (LinearLayout) findViewById(R.id.layoutEdit);
        //无数据视图
        noDataLayout = findViewById(R.id.layoutNoData);
        noDataText = (TextView) noDataLayout.findViewById(R.id.tvNoData);

        //全选
        findViewById(R.id.btnSelectAll).setOnClickListener(this);
        //删除选中的
        findViewById(R.id.btnDelete).setOnClickListener(this);
        //tab个人、系统消息
        personalTab = (LinearLayout) headerView.findViewById(R.id.layoutPersonal);
        personalTab.setOnClickListener(this);
        systemTab = (LinearLayout) headerView.findViewById(R.id.layoutSystem);
        systemTab.setOnClickListener(this);


        //消息列表
        messageList = (ListView) findViewById(R.id.list);
        messageAdapter = new MessageListAdapter(context, messageList);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.refresh_color_1),
                ContextCompat.getColor(context, R.color.refresh_color_2),
                ContextCompat.getColor(context, R.color.refresh_color_3),
                ContextCompat.getColor(context, R.color.refresh_color_4));
        refreshLayout.setOnRefreshListener(this);

        messageDao = new MessageDao(context);

        //默认选中个人消息
        selectTab(INDEX_PERSONAL);
        // Loads the personal list and both badges before userInfo is read; refreshMessages does
        // not use it.
        refreshMessages();
        userInfo = app.getUserInfo();

        if (userInfo != null) {
            // Resets the stored new-message count for this user and broadcasts the new count. The
            // message is null, so this activity's own listener does not refresh on it.
            AppStorage.getInstance(context).clearNewMessages(userInfo.getUser_info().getUser_id());
            //消息变动事件通知
            LocalBroadcast.getInstance().sendWithParam("action_message",
                    new MessageEvent(AppStorage.getInstance(context).getNewMessages(userInfo.getUser_info().getUser_id()),
                            null));
        }

        // The intent is read only once, in onCreate.
        int msgTabIndex = getIntent().getIntExtra("msgtype",0);
        String msgid = getIntent().getStringExtra("msgid");
        // Any type other than system, including the default 0, selects the personal tab. Because
        // selectTab already set tabIndex to personal, that click changes nothing; only the system
        // click switches and refreshes.
        if(msgTabIndex!=INDEX_SYSTEM){
            personalTab.performClick();
        } else {
            systemTab.performClick();
        }

        // Searches only the list of the tab just selected and opens the first message whose msgid
        // matches; if none matches, nothing is opened.
        if(msgid!=null && messageAdapter!=null){
            for(int i=0;i<messageAdapter.getCount();i++){
                if(messageAdapter.getMessage(i).msgid.equals(msgid)){
                    openMessage(i);
                    break;
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called with a fixed id on every resume.
        NotificationHelper.getInstance(context).cancel(2147483644);
        // Static, so other code can read whether this screen is between onResume and onPause.
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcast.getInstance().unregister(broadcastListener);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        LocalBroadcast.getInstance().unregister(broadcastListener);
    }

    /**
     * 新消息通知
     */
    private LocalBroadcast.OnEvent broadcastListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam intent) {
            // Only message events carrying a non-null message cause a refresh; count-only events
            // sent with null, such as the ones this class sends, are ignored.
            if ("action_message".equals(action)) {
                MessageEvent event = ((MessageEvent)intent);
                if(event.message!=null){
                    refreshMessages();
                }
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"action_message"};
        }
    };

    /**
     * 切换tab显示效果
     */
    @SuppressLint("ResourceAsColor")
    private void selectTab(int index) {
        // Changes only tabIndex, the header styling and the empty-state text; callers must then
        // call refreshMessages to load the matching list.
        tabIndex = index;
        Resources resources = getResources();
        if (index == INDEX_SYSTEM) {
            headerView.setBackgroundResource(R.drawable.ic_msg_tab_right);
            personalLabel.setTextColor(resources.getColor(R.color.white));
            personalText.setTextColor(resources.getColor(R.color.white));
            systemLabel.setTextColor(resources.getColor(R.color.black));
            systemText.setTextColor(resources.getColor(R.color.black));
            noDataText.setText("暂无系统消息");
        } else {
            headerView.setBackgroundResource(R.drawable.ic_msg_tab_left);
            personalLabel.setTextColor(resources.getColor(R.color.black));
            personalText.setTextColor(resources.getColor(R.color.black));
            systemLabel.setTextColor(resources.getColor(R.color.white));
            systemText.setTextColor(resources.getColor(R.color.white));
            noDataText.setText("暂无个人消息");
        }
    }

    /**
     * 刷新
     */
    private void refreshMessages() {
        try {
            // Both badges count unread messages of types 1 and 2 whatever the current tab. A
            // failing count is logged and leaves the old badge text.
            personalText.setText(formatBadge(messageDao.countUnreadByType(context, 1)));
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }

        try {
            systemText.setText(formatBadge(messageDao.countUnreadByType(context, 2)));
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }

        try {
            // Loads the current tab's messages; a null or empty list shows the no-data view. A
            // failure keeps the previous list and shows a toast.
            List<MessageModel> list = messageDao.findByType(context ,tabIndex);
            messageAdapter.setData(list);
            if (list != null && !list.isEmpty()) {
                noDataLayout.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } catch (com.b.a.d.b e) {
            AppUtil.showToast(this,"信息获取出错！");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.btnSelectAll){//全选
            messageAdapter.selectAll();
        } else if( id == R.id.btnDelete){//删除选中的
            deleteSelected();
        } else if( id == R.id.layoutPersonal){//个人消息类型切换
            // Switching to the tab already shown does nothing. Otherwise: drop selections from the
            // old tab, restyle, load the new list, save the outgoing tab's scroll position, then
            // restore the incoming one.
            if (tabIndex != INDEX_PERSONAL) {
                messageAdapter.clearSelection();
                selectTab(INDEX_PERSONAL);
                refreshMessages();
                // Saved under the system slot because the system tab is the one being left.
                scrollPositions[INDEX_SYSTEM - 1] = messageList.getFirstVisiblePosition();
                // Posted, so setSelection runs after the current click handling, once the list
                // holds the new data.
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageList.setSelection(scrollPositions[INDEX_PERSONAL - 1]);
                    }
                });

                // Edit mode is left on a tab switch so that it does not carry over to the other
                // list.
                if (isEditVisible()) {
                    toggleEditMode();
                }
            }
        } else if( id == R.id.layoutSystem) {//系统消息类型切换
            if (tabIndex != INDEX_SYSTEM) {
                messageAdapter.clearSelection();
                selectTab(INDEX_SYSTEM);
                refreshMessages();
                // Saved under the personal slot, mirroring the branch above.
                scrollPositions[INDEX_PERSONAL - 1] = messageList.getFirstVisiblePosition();
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageList.setSelection(scrollPositions[INDEX_SYSTEM - 1]);
                    }
                });
                if (isEditVisible()) {
                    toggleEditMode();
                }
            }
        }
    }

    /**
     * 查看编辑模式是否显示
     */
    private boolean isEditVisible(){
        // The edit bar's visibility is the only record of whether edit mode is on.
        return editLayout.getVisibility()==View.VISIBLE;
    }

    /**
     * 切换编辑模式
     */
    private void toggleEditMode() {
        // Leaving edit mode also clears the selection; entering it keeps whatever was selected.
        if (editLayout.getVisibility() == View.VISIBLE) {
            editLayout.setVisibility(View.GONE);
            titleBar.setRightText("编辑", editClickListener);
            messageAdapter.setEditMode(false);
            messageAdapter.clearSelection();
        } else {
            editLayout.setVisibility(View.VISIBLE);
            titleBar.setRightText("完成", editClickListener);
            messageAdapter.setEditMode(true);
        }
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With an empty list a toast is shown instead of entering edit mode.
            if (messageAdapter.getCount() == 0) {
                AppUtil.showToast(context, "暂无消息编辑");
            } else {
                toggleEditMode();
            }
        }
    };

    /**
     * 删除选中的条目
     */
    private void deleteSelected() {
        final List<MessageModel> selected = messageAdapter.getSelected();
        // With nothing selected, the button only leaves edit mode.
        if (selected != null && selected.size() > 0) {
            showLoading2();
            // The DAO call runs on a worker thread. Results come back through messageHandler, with
            // what 0 for success and 1 for failure.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageDao.updateAll(selected);
                        messageHandler.sendEmptyMessage(0);
                    } catch (com.b.a.d.b e) {
                        e.printStackTrace();
                        messageHandler.sendEmptyMessage(1);
                    }
                }
            }).start();
        } else {
            toggleEditMode();
        }
    }

    /**
     * Created without an explicit Looper while the activity is constructed, so it handles messages
     * on the thread that creates the activity, where view updates are allowed.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Rebroadcasts the stored new-message count; the message is null, so this activity's
            // own listener skips it.
            if (userInfo != null) {
                //消息数量变化事件通知
                LocalBroadcast.getInstance().sendWithParam("action_message",
                        new MessageEvent(AppStorage.getInstance(context).getNewMessages(userInfo.getUser_info().getUser_id()),
                                null));
            }
            hideLoading2();
            // Both outcomes refresh the lists and leave edit mode; only failure adds a toast.
            if (msg.what == 1) {
                AppUtil.showToast(context, "删除失败！");
            }
            refreshMessages();
            toggleEditMode();
            return false;
        }
    });

    /**
     * 消息格式化呈现
     */
    private String formatBadge(int num) {
        // For example, 150 gives "(99+)", 5 gives "(5)", and 0 or a negative count gives an empty
        // string.
        if (num > 99) {
            return "(99+)";
        } else if (num > 0) {
            return String.format("(%d)", num);
        }
        return "";
    }

    @Override
    public void onRefresh() {
        refreshMessages();
        // The reload is a synchronous local query, so the spinner can be stopped right away.
        refreshLayout.setRefreshing(false);
    }

    /**
     * 打开消息
     */
    private void openMessage(int i) {
        final MessageModel message = messageAdapter.getMessage(i);
        // Marks the message read and saves it before opening, so the badge drops at once. A failed
        // save is only logged and the message still opens.
        message.isread = true;
        try {
            messageDao.save(message);
            refreshMessages();
            // Lets a caller started through the fragment overload see that a message was read.
            setResult(RESULT_OK);
        } catch (com.b.a.d.b e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(message.mcurl)) {
            // Web URLs open in the in-app web page with the URL from getDetailUrl; any other
            // non-empty value is launched as an intent whose data is the parsed URI.
            if (message.mcurl.startsWith("http")) {
                Intent intent = new Intent();
                intent.putExtra("param_title", message.mctitle);
                intent.putExtra("param_url", message.getDetailUrl(context));
                intent.putExtra("param_msg", message);
                OptionActivity.startWebWithIntent(context, intent);
            } else {
                Intent intent = new Intent();
                intent.setData(Uri.parse(message.mcurl));
                startActivity(intent);
            }
        } else {
            // With no URL, the message itself is passed to the web option screen.
            OptionActivity.startWebWithMessage(context, message);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Outside edit mode a tap opens the message; inside it, the tap toggles that row's
        // selection.
        if (!messageAdapter.isEditMode()) {
            openMessage(i);
        } else {
            messageAdapter.toggleSelection(i, view);
        }
    }
}
