/*
 * Lists comments for the item whose id and type arrive in the starting intent, loading them page
 * by page. A ListLoader attached to the list calls loadRecords with its paging state. Each
 * response goes to that pager, and the comments it carries are appended to the adapter.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.net.ListPagingState;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.location.CommentModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.ListLoader;
import com.elmetra.submarine.R;

public class CommentListActivity extends BaseFragmentActivity implements
		View.OnClickListener, ListLoader.LoadListener {

	private ListView listView;
	private String type;
	private int paramId;

	private HeaderBar helper = new HeaderBar();

	private CommentAdapter adapter = null;

	/**
	 * Every page request shares this callback. On success the pager gets the whole response first,
	 * then the page's comments are appended, so earlier pages stay in the list. A failed response
	 * adds nothing.
	 */
	private HttpListener loadCallback = new HttpListener() {
		public void onPrepare() {
			helper.showLoading();
		}

		public void onResult(String result) {
			helper.hideLoading();
			ResultV2 response = new ResultV2(result);
			if (response.isSuccess(context)) {
				pager.handleResult(context, response);
				CommentModel comments = JsonUtils.parseJsonObject(response.getData(),
						CommentModel.class);
				adapter.addItems(comments.comments);
			}
		}
	};

	@Override
	public void loadRecords(boolean isRequestMore, ListPagingState query) {
		request = ApiService.getInstance(context).requestComments(paramId, type, query, loadCallback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);

		helper.bindActivityHeader(this);
		helper.setTitle("");
		helper.setBackButton(this);

		listView = (ListView) findViewById(R.id.list);
		adapter = new CommentAdapter(context);
		listView.setAdapter(adapter);

		Intent i = getIntent();
		type = i.getStringExtra("type");
		// paramId is -1 when the intent has no param extra.
		paramId = i.getIntExtra("param", -1);

		// The extras are read before the ListLoader is created, so paramId and type are already
		// set for any loadRecords call it makes.
		pager = new ListLoader(listView, this);
	}

	private ListLoader pager;

	private class CommentAdapter extends BaseListAdapter<CommentModel.Comment> {

		public CommentAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CommentViewHolder holder = null;
			if (view == null) {
				holder = new CommentViewHolder();
				view = inflater.inflate(R.layout.item_comment, null);
				holder.avatar = (ImageView) view.findViewById(R.id.ivUser);
				holder.nicknameView = (TextView) view
						.findViewById(R.id.tvNickname);
				holder.contentView = (TextView) view
						.findViewById(R.id.tvComment);
				view.setTag(holder);
			} else {
				holder = (CommentViewHolder) view.getTag();
			}

			// Rows are reused through the tag holder, and only the nickname and the comment text
			// are bound.
			CommentModel.Comment item = getItemAt(position);
			holder.nicknameView.setText(item.nickname);
			holder.contentView.setText(item.comment);
			return view;
		}

		class CommentViewHolder {
			ImageView avatar;
			TextView nicknameView;
			TextView contentView;
		}
	}

}
