/*
 * Collects ratings, a comment and an average cost for a place passed in the intent's "param"
 * extra, with the place's name as the title. The "type" extra decides which sections are hidden.
 * The comment button checks that each still-visible text field is filled and shows a toast for the
 * first empty one. A response handler sets an OK result and closes the screen on success, and
 * shows loading while a request runs.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.Result2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.location.PlaceNearbyModel.Place;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class CommentActivity extends BaseFragmentActivity implements View.OnClickListener{

  private HeaderBar titleHelper = new HeaderBar();
  
  private View layoutOverall; //总体评价
  private RatingBar overallRating;
  private View layoutSecurity; // 安全评价
  private RatingBar securityRating;
  private EditText commentEdit;
  private EditText avgCostEdit;
  private View layoutAvgCost;
  
  private Place place;
  private String type;
  
  /**
   * Loading shown in onPrepare is hidden on every reply; only a successful reply sets RESULT_OK
   * and leaves the screen.
   */
  private HttpListener commentCallback = new HttpListener() {
    @Override
    public void onResult(String result) {
      hideLoading2();
    	  Result2 r = new Result2(result);
    	  if(r.checkSuccess(context))
    	  {
        setResult(RESULT_OK);
        onBackPressed();
      }
    }
    
    @Override
    public void onPrepare() {
      showLoading2();
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comment);
    
    place = (Place) getIntent().getSerializableExtra("param");
    type = getIntent().getStringExtra("type");
    
    titleHelper.bindActivityHeader(this);
    titleHelper.setTitle(place.name);
    titleHelper.setBackButton(this);
    
    layoutOverall = findViewById(R.id.layoutOverallEvaluation);
    overallRating = (RatingBar) findViewById(R.id.rbarOverallEvaluation);
    layoutSecurity = findViewById(R.id.layoutSecurityEvaluation);
    securityRating = (RatingBar) findViewById(R.id.rbarSecurityEvaluation);
    commentEdit = (EditText) findViewById(R.id.etComment);
    avgCostEdit = (EditText)findViewById(R.id.etAvgcost);
    layoutAvgCost = findViewById(R.id.layoutAvgcost);
    
    findViewById(R.id.btnComment).setOnClickListener(this);
    findViewById(R.id.btnCancel).setOnClickListener(this);
    
    applySectionVisibility(type, place);
  }
  
  /**
   * Types "1" to "4" each hide a different mix of sections, and any other value, including a
   * missing extra, leaves all sections visible. Example: type "3" hides the comment box and the
   * overall section, leaving the security rating and the average cost.
   */
  private void applySectionVisibility(String type,Place place) {
	  if("1".equals(type)) {
		  layoutSecurity.setVisibility(View.GONE);
		  layoutAvgCost.setVisibility(View.GONE);
	  } else if("2".equals(type)) {
		  layoutSecurity.setVisibility(View.GONE);
	  } else if("3".equals(type)) {
		  commentEdit.setVisibility(View.GONE);
		  layoutOverall.setVisibility(View.GONE);
	  } else if("4".equals(type)) {
		  layoutOverall.setVisibility(View.GONE);
		  layoutAvgCost.setVisibility(View.GONE);
	  }
  }
 
  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if(id == R.id.btnComment) {
    	// Hidden fields are skipped, so a type that hid the comment box does not require comment
    	// text.
    	if (commentEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(commentEdit.getText().toString())) {
    		AppUtil.makeGeneralToast(this, "评论内容不能为空！");
    		return;
    	}
    	if (avgCostEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(avgCostEdit.getText().toString())) {
    		AppUtil.makeGeneralToast(context, "人均不能为空！");
    		return;
    	}
    } else if(id == R.id.btnCancel) {
      onBackPressed();
    }
  }
  
  /**
   * Reads the overall bar when the bar itself reports VISIBLE, otherwise the security bar.
   */
  private float getRating() {
	  if (overallRating.getVisibility() == View.VISIBLE) {
		  return overallRating.getRating();
	  }
	  return securityRating.getRating();
  }
  
  /**
   * Empty text gives 0. Any other text is parsed as a float, so non-numeric input makes
   * Float.parseFloat throw NumberFormatException.
   */
  private float getAvgCost() {
	  String cost = avgCostEdit.getText().toString();
	  if (TextUtils.isEmpty(cost)) {
		  return 0;
	  }
	  return Float.parseFloat(cost);
  }
}
