/*
 * Shows the details of a nearby place passed in the launching intent, with score, security score
 * and average cost shown according to a "type" extra, and hosts a list of comments. onCreate binds
 * the views, wires the click listeners, and creates the comment adapter and a PlaceLoader over the
 * list with this activity as its listener. It then reads the place and type and renders them
 * through showPlace. A click on the address hands the place to OptionActivity.startPosition, and a
 * click on the phone dials it. Publishing a comment opens CommentActivity for a result, and an OK
 * return reloads the list through the loader. Comment responses update the count text and the
 * adapter items.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.model.location.CommentModel;
import com.elmetra.qws.model.location.PlaceNearbyModel;
import com.elmetra.qws.net.PagingState;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.PlaceLoader;
import com.elmetra.submarine.R;

public class NearbyDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, PlaceLoader.Listener{

	/**
	 * Request code for CommentActivity; a RESULT_OK (-1) return with this code reloads the
	 * comments through listHelper.
	 */
	public static final int REQUEST_PUBLISH_COMMENT = 1;

	private PlaceNearbyModel.Place place;
	private String type;
	private HeaderBar titleBar = new HeaderBar();
	private PlaceLoader listHelper;
	private ImageView ivNearby;//图标
	private TextView nameView, distanceView;
	private TextView addressView, phoneView, commentCountView, avgCostView;
	private RatingBar scoreBar, securityScoreBar;

	private CommentAdapter commentAdapter;

	/**
	 * Passes every response to listHelper.handleResult before its own success check. On success it
	 * sets the total-count text and replaces the adapter items with the parsed comments; the title
	 * bar indicator runs from onPrepare to onResult.
	 */
	private HttpListener commentsCallback = new HttpListener() {
		@Override
		public void onResult(String result) {
			titleBar.hideLoadingIndicator();
			Result2 result2 = new Result2(result);
			listHelper.handleResult(context, result2);
			if (result2.checkSuccess(context)) {
				commentCountView.setText(getString(R.string.msg_comment, result2.getTotalCount()));
				CommentModel comments = JsonUtils.parseJsonObject(result2.getData(), CommentModel.class);
				commentAdapter.setItems(comments.comments);
			}
		}

		@Override
		public void onPrepare() {
			titleBar.showLoadingIndicator();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_detail);
		titleBar.bindActivityHeader(this);
		titleBar.setTitle("附近");
		titleBar.setBackButton(this);
		ivNearby = (ImageView) findViewById(R.id.ivNearby);
		nameView = (TextView) findViewById(R.id.tvName);
		distanceView = (TextView) findViewById(R.id.tvDistance);
		addressView = (TextView) findViewById(R.id.btnAddress);
		phoneView = (TextView) findViewById(R.id.btnPhone);
		commentCountView = (TextView) findViewById(R.id.btnComment);
		avgCostView = (TextView) findViewById(R.id.tvAvgcost);
		scoreBar = (RatingBar) findViewById(R.id.rbarScore);
		securityScoreBar = (RatingBar) findViewById(R.id.rbarSecurityScore);

		findViewById(R.id.btnComment).setOnClickListener(this);
		findViewById(R.id.btnPublishComment).setOnClickListener(this);
		findViewById(R.id.btnErrorCorrection).setOnClickListener(this);

		addressView.setOnClickListener(this);
		phoneView.setOnClickListener(this);
		commentCountView.setOnClickListener(this);
		((ScrollView)findViewById(R.id.scrollView)).smoothScrollTo(0, 0);

		ListView listView = (ListView) findViewById(R.id.list);
		commentAdapter = new CommentAdapter(context);
		listView.setAdapter(commentAdapter);
		listView.setOnItemClickListener(this);

		// This activity is the load listener, so refresh and paging requests run through
		// PlaceLoader.
		listHelper = new PlaceLoader(listView, this);

		// The place comes from the serializable "param" extra, and showPlace dereferences it at
		// once, so the extra is required.
		place = (PlaceNearbyModel.Place)getIntent().getSerializableExtra("param");
		type = getIntent().getStringExtra("type");
		showPlace(place);
	}

	private void showPlace(PlaceNearbyModel.Place p) {
		nameView.setText(p.name);
		distanceView.setText(p.toDistance());
		addressView.setText(p.address);
		// An empty or null phone number hides the phone view, leaving nothing to tap for dialing.
		if (TextUtils.isEmpty(p.phone_num)) {
			phoneView.setVisibility(View.GONE);
		}
		else {
			phoneView.setText(p.phone_num);
		}

		// "1" shows the score only, "2" the score plus average cost, "3" the average cost only,
		// and "4" the security score only; any other value leaves the layout's default visibility.
		if ("1".equals(type)) {
			scoreBar.setVisibility(View.VISIBLE);
			securityScoreBar.setVisibility(View.GONE);
			avgCostView.setVisibility(View.GONE);
			scoreBar.setRating(p.score);
		}
		else if ("2".equals(type)) {
			scoreBar.setVisibility(View.VISIBLE);
			securityScoreBar.setVisibility(View.GONE);
			avgCostView.setVisibility(View.VISIBLE);
			scoreBar.setRating(p.score);
			avgCostView.setText(p.toAvgcost());
		}
		else if ("3".equals(type)) {
			scoreBar.setVisibility(View.GONE);
			securityScoreBar.setVisibility(View.GONE);
			avgCostView.setVisibility(View.VISIBLE);
			avgCostView.setText(p.toAvgcost());
		}
		else if ("4".equals(type)) {
			scoreBar.setVisibility(View.GONE);
			securityScoreBar.setVisibility(View.VISIBLE);
			avgCostView.setVisibility(View.GONE);
			securityScoreBar.setRating(p.score);
		}
	}

	private void showComments() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (v.getId() == R.id.btnComment) {
			showComments();
		}
		else if (id == R.id.btnAddress) {
			// The place is passed under "param_location" for the position screen.
			Intent intent = new Intent();
			intent.putExtra("param_location", place);
			OptionActivity.startPosition(context, intent);
		}
		else if (id == R.id.btnPhone) {
			AppUtil.dialPhone(context, place.phone_num);
		}
		else if (id == R.id.btnPublishComment) {
			// The same type and place go to CommentActivity, so the comment screen matches this
			// place's kind.
			Intent intent = new Intent(context, CommentActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("param", place);
			startActivityForResult(intent, REQUEST_PUBLISH_COMMENT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; cancelling the comment screen leaves the list as it is.
		if (resultCode == -1 && requestCode == REQUEST_PUBLISH_COMMENT) {
			listHelper.reload();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showComments();
	}

	@Override
	public void onLoadRequested(boolean success, PagingState paging) {
	}

	/**
	 * Adapter over CommentModel.Comment items, which commentsCallback replaces through setItems.
	 */
	private class CommentAdapter extends BaseListAdapter<CommentModel.Comment> {

		public CommentAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			return convertView;
		}

		private class CommentViewHolder {
			ImageView iconView;
			TextView titleView;
			TextView subtitleView;
		}
	}
}
