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
import com.elmetra.qws.adapter.base.BaseListAdapter;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.http.CommentQuery;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.location.CommentModel;
import com.elmetra.qws.utils.ActivityHelper;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.ListPager;
import com.elmetra.submarine.R;

public class CommentListActivity extends BaseFragmentActivity implements
		View.OnClickListener, ListPager.PageListener {

	private ListView listView;
	private String type;
	private int paramId;

	private ActivityHelper helper = new ActivityHelper();

	private CommentAdapter adapter = null;

	private HttpListener loadCallback = new HttpListener() {
		public void onPrepare() {
			helper.showLoading();
		}

		public void onResult(String result) {
			helper.hideLoading();
			ResultV2 response = new ResultV2(result);
			if (response.isSuccess(context)) {
				pager.handleResponse(context, response);
				CommentModel comments = JsonUtils.fromJson(response.getData(),
						CommentModel.class);
				adapter.addData(comments.comments);
			}
		}
	};

	@Override
	public void onPageRequest(boolean isRequestMore, CommentQuery query) {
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

		helper.attach(this);
		helper.setTitle("");
		helper.bindBack(this);

		listView = (ListView) findViewById(R.id.list);
		adapter = new CommentAdapter(context);
		listView.setAdapter(adapter);

		Intent i = getIntent();
		type = i.getStringExtra("type");
		paramId = i.getIntExtra("param", -1);

		pager = new ListPager(listView, this);
	}

	private ListPager pager;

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
