/*
 * Shows a list of service cities beside a letter index, with a floating letter hint that the index
 * shows, hides and updates. Tapping a city stores it as the selected city in AppStorage and closes
 * the screen. The city is also returned as an OK result, but only when its name differs from the
 * city passed in the intent's "param" extra.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.model.ServiceCityModel;
import com.elmetra.qws.model.ServiceCityModel.CityModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.view.LetterView;
import com.elmetra.submarine.R;

import java.util.List;

public class CityActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,LetterView.LetterListener{

private ListView cityList;
  
  private HeaderBar titleHelper = new HeaderBar();
  private LetterView letterView;
  private TextView letterHint;
  /**
   * City received from the caller, compared by its city name in onItemClick.
   */
  private ServiceCityModel.CityModel selectedCity;
  private CityAdapter adapter;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_city);
    titleHelper.bindActivityHeader(this);
    titleHelper.setBackButton(this);
    
    letterView = (LetterView) findViewById(R.id.letterView);
    letterHint = (TextView) findViewById(R.id.tvLetter);
    cityList = (ListView)findViewById(R.id.list);
    
    letterView.setOnLetterListener(this);
    
    // Built without an initial item list.
    adapter = new CityAdapter(context);
    cityList.setAdapter(adapter);
    cityList.setOnItemClickListener(this);
    
    selectedCity = (CityModel) getIntent().getSerializableExtra("param");
  }
 

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    CityModel city = adapter.getItemAt(position);
    // The choice is stored even when it equals the current city. In that case no result is set, so
    // the caller receives Android's default cancelled result.
    AppStorage.getInstance(context).setSelectedCity(city);
    if(!city.city.equals(selectedCity.city)) {
      Intent i = new Intent();
      i.putExtra("param", city);
      setResult(RESULT_OK, i);
    }
    onBackPressed();
  }
  
  private class CityAdapter extends BaseListAdapter<CityModel>{

    public CityAdapter(Context context,List<CityModel> objects) {
      super(context, objects);
   
    }
    public CityAdapter(Context context) {
      super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row when one is given; each row is the inflated item_text view, used
      // directly as a TextView.
      if(convertView == null) {
        convertView = inflater.inflate(R.layout.item_text, null);
      }
      TextView tv = (TextView) convertView;
      CityModel city = this.getItemAt(position);
      tv.setText(city.city);
      return convertView;
    }
  }
  
  @Override
  public void updateLetterHint(int position, String letter) {
    letterHint.setText(letter);
  }

  @Override
  public void showLetterHint() {
    letterHint.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideLetterHint() {
    // GONE takes the hint out of the layout until the index shows it again.
    letterHint.setVisibility(View.GONE);
  }
}
