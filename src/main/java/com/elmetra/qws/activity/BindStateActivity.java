/*
 * Shows the outcome page after a scan-bind request returns one of a fixed set of result codes, and
 * decides whether to open it at all. Both static entry points check the shared resumed flag, which
 * onResume sets and onPause clears, so no second page opens while one is in front. Each opens the
 * page only for a null result or a listed code, and otherwise shows the result message as a toast.
 * startForBind also marks the related message read and starts the page in a new task;
 * startForBindResult starts it for a result. onCreate reads the extras and showBindState picks
 * texts, icons and buttons by code.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.model.BindebModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.UrlBuilder;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;

/**
 * 扫码绑定数据提交后的页面
 */
public class BindStateActivity extends BaseFragmentActivity implements View.OnClickListener {
	private HeaderBar pageHelper = new HeaderBar();
	private TextView errorText;
	private TextView errorDescText;
	private TextView errorDescText2;
	private Button cancelButton;
	private Button confirmButton;
	private ResultV2 bindResult;
	private boolean fromScan;
	private BindebModel bindModel;

	/**
	 * 返回true表示已打开本页面，否则返回false
	 */
	public static boolean startForBind(Context context, ResultV2 result, BindebModel bindModel, String messageId) {
		// resumed is static, so any instance in the foreground makes both entry points return
		// false without a toast.
		if (!resumed) {
			// Opens for a null result or a non-HTTP result whose code passes isErrorCode; for
			// example code "16" opens the page, while code "99" or any HTTP error goes to the
			// toast branch.
			if (result == null || (!result.isHttpError() && isErrorCode(result.getCode()))) {
				// The message is marked read only on the path that opens the page.
				recordBind(context, messageId);
				Intent intent = new Intent(context, BindStateActivity.class);
				// NEW_TASK is required because the caller may pass a non-Activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("param", result);
				intent.putExtra("param1", bindModel);
				// Stores true for fromScan; startForBindResult writes false under the same key,
				// and onCreate reads it with false as default.
				intent.putExtra("", true);
				context.startActivity(intent);
				return true;
			} else {
				AppUtil.makeGeneralToast(context, result.getMessage());
			}
		}
		return false;
	}

	/**
	 * 发送绑定请求返回响应处理
	 */
	public static boolean startForBindResult(Activity activity, ResultV2 result, BindebModel bindModel, int requestCode) {
		// Same gate as startForBind, but no message is recorded and the page reports back through
		// requestCode.
		if (!resumed) {
			if (result == null || (!result.isHttpError() && isErrorCode(result.getCode()))) {
				Intent intent = new Intent(activity, BindStateActivity.class);
				intent.putExtra("param", result);
				intent.putExtra("param1", bindModel);
				intent.putExtra("", false);
				activity.startActivityForResult(intent, requestCode);
				return true;
			} else {
				AppUtil.makeGeneralToast(activity, result.getMessage());
			}
		}
		return false;
	}

	/**
	 * Each code here has a matching branch in showBindState, so every page opened by the entry
	 * points gets a layout.
	 */
	private static boolean isErrorCode(String code) {
		return "16".equals(code) || "33".equals(code) || "48".equals(code) || "18".equals(code) || "08".equals(code) || "07".equals(code) || "70".equals(code);
	}

	public static boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_state);

		pageHelper.bindActivityHeader(this);
		pageHelper.setTitle("");
		pageHelper.setBackButton(this);

		errorText = (TextView) findViewById(R.id.tvError);
		errorDescText = (TextView) findViewById(R.id.tvErrorDesc);
		errorDescText2 = (TextView) findViewById(R.id.tvErrorDesc2);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		confirmButton = (Button) findViewById(R.id.btnConfirm);

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		// bindResult can be null when an entry point passed null; showBindState then matches no
		// branch and leaves the layout defaults.
		bindResult = (ResultV2) getIntent().getSerializableExtra("param");
		bindModel = (BindebModel) getIntent().getSerializableExtra("param1");
		fromScan = getIntent().getBooleanExtra("", false);

		showBindState(bindResult);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Does nothing without a logged-in user; any exception is caught and printed so opening the
	 * page still goes ahead.
	 */
	private static void recordBind(Context context, String messageId) {
		//更新消息已读
		try {
			UserInfoModel user = UserInfoStorage.getInstance().getUserInfo();
			if (user != null) {
				// 标记为已读
				new MessageDao(context).markReadById(messageId);
				// 未读数减去1
				AppStorage.getInstance(context).decrementNewMessages(user.getUser_info().getUser_id());
				// 广播，消息未读数已经变化
				LocalBroadcast.getInstance().sendWithParam("action_message", new MessageEvent(AppStorage.getInstance(context).getNewMessages(user.getUser_info().getUser_id()), null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showBindState(ResultV2 result) {
		// A null result yields a null code, which equals none of the literals below.
		String code = result == null ? null : result.getCode();

		// 无效二维码
		if ("16".equals(code)) {
			cancelButton.setText("");
			confirmButton.setText("");
			errorText.setText("无效的二维码");
			ViewUtils.setTopDrawable(context, R.drawable.icon_bind_error_qr, errorText);
			errorDescText.setText("您可能扫描了错误的二维码\n请参考下图重新扫描说明书或者设备背面的二维码");
			ViewUtils.setTopDrawable(context, R.drawable.icon_qws_qr, errorDescText2);
			errorDescText2.setText(getString(R.string.phone_aftermarket));
			return;
		}

		if ("33".equals(code) || "07".equals(code) || "08".equals(code)) {
			// With fromScan true (started by startForBind) the cancel button is hidden, leaving
			// only confirm, which just finishes.
			if (fromScan) {
				cancelButton.setVisibility(View.GONE);
				confirmButton.setText("");
			} else {
				cancelButton.setText("");
				confirmButton.setText("");
			}
			errorText.setText(result.getMessage());
			ViewUtils.setTopDrawable(context, R.drawable.icon_bind_error_qr, errorText);

			String commonProblem = getString(R.string.phone_aftermarket);
			// The phone_aftermarket string must contain the phrase; the span covers the 6
			// characters from its start, and an index of -1 would make setSpan throw.
			int start = commonProblem.indexOf("常见绑定问题");
			SpannableStringBuilder sp = new SpannableStringBuilder(commonProblem);
			//setSpan添加可点击动态链接
            sp.setSpan(new CommonProblemSpan(), start, start + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            errorDescText.setText(sp);
			//setMovementMethod()方法指定了TextView响应动态链接的方式，这里指定的是链接移动的方式
            errorDescText.setMovementMethod(LinkMovementMethod.getInstance());
			return;
		}

		// Codes 48 and 18 show the review icon with a single confirm button.
		if ("48".equals(code) || "18".equals(code)) {
			pageHelper.setTitle("");
			cancelButton.setVisibility(View.GONE);
			confirmButton.setText("");
			errorText.setText(result.getMessage());
			ViewUtils.setTopDrawable(context, R.drawable.icon_bind_review, errorText);
			return;
		}

		if ("70".equals(code)) {
			pageHelper.setTitle("");
			cancelButton.setVisibility(View.GONE);
			confirmButton.setText("");
			errorText.setText(result.getMessage());
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one the span passes when opening the FAQ page, so an OK result
		// from it closes this page too.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Only cancel sets RESULT_OK; confirm finishes with the default canceled result.
		if (R.id.btnCancel == v.getId()) {
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Inner, not static, so it reads the page's bindModel and context when tapped.
	 */
	private class CommonProblemSpan extends ClickableSpan {

        /**
         * 如果只定义到这里的话，字会自带下划线，所以应把下划线去掉。
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor(""));
            ds.setUnderlineText(false);
        }

        /**
         * 实现onClick()单击事件
         */
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.putExtra("param_title", "常见绑定问题");
            if (bindModel != null) {
                // With a bind model the FAQ URL is built from its bike id, device id and
                // locmodeltype; otherwise a generic FAQ URL is used.
                intent.putExtra("param_url", new UrlBuilder().buildFaqUrl(context, bindModel.bike_id, bindModel.device_id, bindModel.locmodeltype));
            } else {
                intent.putExtra("param_url", new UrlBuilder().buildFaq2Url(context));
            }
            OptionActivity.startWebActivityWithType(BindStateActivity.this, intent, -1, 1);
        }
    }
}
