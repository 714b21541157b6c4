/*
 * A search overlay over a store list. A single-line EditText placed in the header bar filters the
 * stored search history as the user types. Pressing the search action or tapping a history row
 * submits a keyword. Submitting hands it to the hosting StoreListActivity, hides the keyboard and
 * removes this fragment through shouldBlockBack. allItems holds the history loaded once at view
 * creation; filteredItems is the list the adapter shows, rebuilt in place on every text change.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.StoreListActivity;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 搜索页面.
 */
public class StoreSearchFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {

	private HeaderBar viewHelper = new HeaderBar();
	private EditText searchEdit;
	private ListView resultList;
	private BaseAdapter adapter;
	private List<String> allItems;
	private List<String> filteredItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_store_search, null);
		viewHelper.bindFragmentHeader(this, root);
		viewHelper.setBackButton(activity);
		searchEdit = new EditText(activity);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setSingleLine();
		// The field is two thirds of the screen width; for example, a 720 px screen gives 480 px.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DensityUtil.getInstance(activity).getScreenWidth() * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
		searchEdit.setLayoutParams(lp);
		viewHelper.setCustomHeader(searchEdit);

		searchEdit.addTextChangedListener(this);
		searchEdit.setOnEditorActionListener(this);
		resultList = (ListView) root.findViewById(R.id.list);

		allItems = ThemeStorage.getInstance(activity).getSearchHistory();
		// A separate copy, so filtering can clear and refill it without touching allItems.
		filteredItems = new ArrayList<>(allItems);

		// The adapter keeps a reference to filteredItems. filterItems must therefore change that
		// same list rather than assign a new one, and notifyDataSetChanged must follow it.
		adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, filteredItems);
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(this);
		return root;
	}

	@Override
	public boolean shouldBlockBack() {
		// Removes this fragment from its manager and returns true, which also consumes the back
		// press. submitKeyword reuses it to close the overlay.
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.remove(this);
		tx.commit();
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.e("beforeTextChanged", "beforeTextChanged");
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.e("onTextChanged", "onTextChanged");
	}

	@Override
	public void afterTextChanged(Editable s) {
		Log.e("afterTextChanged", "afterTextChanged");
		filterItems(s.toString());
		adapter.notifyDataSetChanged();
	}

	/**
	 * A case-sensitive substring match against each history entry, keeping history order, and
	 * empty text restores the full list. Example: with history "coffee" and "tea shop", the text
	 * "shop" leaves only "tea shop".
	 */
	public void filterItems(String filterText) {
		filteredItems.clear();
		if (TextUtils.isEmpty(filterText)) {
			filteredItems.addAll(allItems);
		} else {
			for (String str : allItems) {
				if (str.contains(filterText)) {
					filteredItems.add(str);
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware Enter sends both a down and an up event. Only the down event, or a null event
		// from a soft keyboard, gets past this check, so a keyword is submitted once.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		// KEYCODE_UNKNOWN has the value 0, so this also accepts actionId 0, which is the IME_NULL
		// value a hardware Enter key delivers.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == KeyEvent.KEYCODE_UNKNOWN) {
			String word = v.getText().toString().trim();
			// Blank input after trimming shows a toast and neither saves history nor submits.
			if (TextUtils.isEmpty(word)) {
				AppUtil.makeGeneralToast(activity, "请输入关键字！");
				return false;
			}
			// A failure to save history is only printed; the search still goes ahead.
			try {
				ThemeStorage.getInstance(activity).addSearchHistory(word);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			submitKeyword(word);
		}
		// Returns false on every path, so the editor's own action handling still runs.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes filteredItems, the list on screen, not allItems. A tapped entry is
		// not added to the history again.
		String keyword = filteredItems.get(position);
		submitKeyword(keyword);
	}

	private void submitKeyword(String keyword) {
		((StoreListActivity) activity).searchByKeyword(keyword);
		AppUtil.hideKeyboard(activity);
		shouldBlockBack();
	}

	@Override
	public String getTitle() {
		return "StoreSearchFragment";
	}
}
