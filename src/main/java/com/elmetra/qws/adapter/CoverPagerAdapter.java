/*
 * Feeds a pager with one image page per entry of a path list, loading each through the shared
 * image loader; setData and its two aliases swap the list and refresh, and removeItem drops one
 * page. The list is held by reference both ways, so changes made through getData or to a list
 * passed in show up only after notifyDataSetChanged.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmetra.qws.adapter2.RefreshablePagerAdapter;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.submarine.R;

import java.util.ArrayList;

/**
 * Pager of big pictures, one page per image path or URL; pages can be removed.
 */
public class CoverPagerAdapter extends RefreshablePagerAdapter {
	private ArrayList<String> paths = new ArrayList<String>();
	private Context context;

	public CoverPagerAdapter(Context context) {
		this.context = context;
	}

	public void setData(ArrayList<String> paths) {
		// Null becomes an empty list, so getCount and removeItem never meet null.
		this.paths = paths == null ? new ArrayList<String>() : paths;
		notifyDataSetChanged();
	}

	public void setItems(ArrayList<String> paths) {
		setData(paths);
	}

	public void setImages(ArrayList<String> paths) {
		setData(paths);
	}

	public ArrayList<String> getData() {
		return paths;
	}

	public ArrayList<String> getItems() {
		return paths;
	}

	public void removeItem(int position) {
		// Out-of-range positions are ignored: with 3 paths, removeItem(3) changes nothing.
		if (position >= 0 && position < paths.size()) {
			paths.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Not attached here because container.addView below does it.
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_img, container, false);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.iv);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageLoader.getInstance().loadInto(context, paths.get(position), imageView);
		container.addView(itemView);
		// The page view itself is the key object; destroyItem removes it and isViewFromObject
		// matches it by identity.
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
