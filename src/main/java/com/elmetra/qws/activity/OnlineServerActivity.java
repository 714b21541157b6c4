/*
 * Shows a local chat screen: typed messages appear on the right and server lines on the left, with
 * no network call made in this class. New lines go into pendingMessages, and uiHandler, on the
 * main thread, moves them into the adapter and scrolls to the end. A Timer thread checks the queue
 * every two seconds and posts a flush when it is not empty. A send posts its own flush right away,
 * plus a delayed reply 800 ms later. The timer is cancelled in onDestroy.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 在线客服
 * 
 */
public class OnlineServerActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private ListView messageList; 
    private EditText inputBox;
    private ChatAdapter chatAdapter;
    /**
     * Rows not yet shown; filled by addLeftMessage and addRightMessage, and emptied by the handler
     * after each flush.
     */
    private ArrayList<MessageItem> pendingMessages = new ArrayList<MessageItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_server);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);

        messageList = (ListView) findViewById(R.id.listView);
        chatAdapter = new ChatAdapter(context);
        messageList.setAdapter(chatAdapter);

        inputBox = (EditText) findViewById(R.id.et);
        findViewById(R.id.btnSend).setOnClickListener(this);

        // The welcome line is only queued; the timer's first tick, at delay 0, flushes it.
        addLeftMessage("欢迎您使用在线留言服务，相遇相知相识便是缘分，我们很高兴为您服务。请在输入框中输入您的留言。");
        
        // The check runs on the timer thread, so it only posts message 1 and leaves the adapter to
        // the main-thread handler.
        refreshTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                if(pendingMessages.size() > 0) {
                    uiHandler.sendEmptyMessage(1);
                }
            }
        }, 0, 2000L);
    }
    
    private void addLeftMessage(String content) {
        MessageItem item = new MessageItem();
        item.type = MessageItem.TYPE_SERVER;
        item.state = MessageItem.STATE_NORMAL;
        item.content = content;
        // Left messages are not flushed here; they wait for the next timer tick, up to two
        // seconds.
        item.time = DateUtils.formatNow("");
        pendingMessages.add(item);
    }
    
    private void addRightMessage(String content) {
        MessageItem item = new MessageItem();
        item.type = MessageItem.TYPE_CLIENT;
        // TYPE_SENDING (2) is used as the state value, apart from STATE_NORMAL 0 and STATE_FAILED
        // 1, and getView tests for it to show the progress view.
        item.state = MessageItem.TYPE_SENDING;
        item.content = content;
        item.time = DateUtils.formatNow("");
        pendingMessages.add(item);
        
        // Flushed at once, so the user's own message appears without waiting for the timer.
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * UI events.
     */

    @Override
    public void onClick(View v) {
        String text = inputBox.getText().toString();
        // TextUtils.isEmpty is false for text made only of spaces, so such text is still sent.
        if(TextUtils.isEmpty(text)) {
            AppUtil.makeGeneralToast(this, "发送内容为空！");
        } else {
            addRightMessage(text);
            // What 0 queues a reply after 800 ms, which then waits for the timer, so it appears
            // roughly 0.8 to 2.8 seconds after the send.
            uiHandler.sendEmptyMessageDelayed(0, 800);
            inputBox.setText(null);
        }
    }
    
    private Timer refreshTimer = new Timer();
    /**
     * Built during field set-up on the main thread, so it handles messages there: 0 queues a
     * reply, and any other value flushes the queue.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0) {
                addLeftMessage("");
            } else {
                // A flush appends the queued rows, scrolls to the new last row, and then empties
                // the queue.
                chatAdapter.addItems(pendingMessages);
                int lastIndex = chatAdapter.getCount() - 1;
                messageList.smoothScrollToPosition(lastIndex);
                pendingMessages.clear();
            }
            return true;
        }
    });
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshTimer.cancel();
    }

    private class ChatAdapter extends BaseListAdapter<MessageItem> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_online_server, null);
                holder = new ChatViewHolder();
                holder.leftLayout = (LinearLayout) convertView
                        .findViewById(R.id.layoutLeft);
                holder.leftContent = (TextView) convertView
                        .findViewById(R.id.tvLeftContent);
                holder.leftDate = (TextView) convertView
                        .findViewById(R.id.tvLeftDate);
                holder.rightLayout = (LinearLayout) convertView
                        .findViewById(R.id.layoutRight);
                holder.rightContent = (TextView) convertView
                        .findViewById(R.id.tvRightContent);
                holder.rightDate = (TextView) convertView
                        .findViewById(R.id.tvRightDate);
                holder.failedIcon = (ImageView) convertView
                        .findViewById(R.id.ivRightSMSFailed);
                holder.progressView = convertView.findViewById(R.id.viewPbar);

                convertView.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }

            MessageItem item = getItemAt(position);
            if(item.isLeftSide()) {
                holder.leftLayout.setVisibility(View.VISIBLE);
                holder.rightLayout.setVisibility(View.GONE);
                holder.leftContent.setText(item.content);
                holder.leftDate.setText(item.time);
                holder.failedIcon.setVisibility(View.GONE);
            } else {
                // 只有最后一条消息保持发送中状态
                if(position != getCount() - 1) {
                    item.state = MessageItem.STATE_NORMAL;
                }
                holder.leftLayout.setVisibility(View.GONE);
                holder.rightLayout.setVisibility(View.VISIBLE);
                holder.rightContent.setText(item.content);
                holder.rightDate.setText(item.time);
                // State 2 shows the spinner, 1 shows the failure icon, and any other value shows
                // neither.
                if(item.state == MessageItem.TYPE_SENDING) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.failedIcon.setVisibility(View.GONE);
                } else if(item.state == MessageItem.STATE_FAILED) {
                    holder.progressView.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.progressView.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public class ChatViewHolder {
            public LinearLayout leftLayout, rightLayout;
            public TextView leftContent, rightContent, leftDate, rightDate;
            public ImageView failedIcon; // 失败标志图标
            public View progressView;
        }

        public ChatAdapter(Context context) {
            super(context);
        }
    }

    /**
     * type picks the side (0 left, 1 right); state uses 0 for normal, 1 for failed, and
     * TYPE_SENDING's value, 2, for sending.
     */
    private class MessageItem {
        public static final int TYPE_SERVER = 0;
        public static final int TYPE_CLIENT = 1;
        public static final int TYPE_SENDING = 2;

        public static final int STATE_NORMAL = 0;
        public static final int STATE_FAILED = 1;

        public int type = TYPE_SERVER;
        public String time, content;
        public int state = STATE_NORMAL; // 消息状态失败、发送中、正常

        public boolean isLeftSide() {
            return type == TYPE_SERVER;
        }
    }
}
