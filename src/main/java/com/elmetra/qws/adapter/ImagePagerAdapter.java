/*
 * Pages through images given as an array of URLs, inflating one item_img page per position and
 * loading it with ImageLoader, with ic_store as both placeholder and error image. Each image
 * stores its position as a tag and forwards clicks to an optional AdapterView.OnItemClickListener,
 * which receives a null parent and that position.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.elmetra.qws.adapter2.RefreshablePagerAdapter;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.submarine.R;

public class ImagePagerAdapter extends RefreshablePagerAdapter implements View.OnClickListener {
	private String[] imageUrls;
	private Context context;
	private AdapterView.OnItemClickListener itemClickListener;
	
	public ImagePagerAdapter(Context context) {
		this.context = context;
	}

	public void setImageUrls(String[] imageUrls) {
		this.imageUrls = imageUrls;
		this.notifyDataSetChanged();
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public String[] getImageUrls() {
		return imageUrls;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemView = inflater.inflate(R.layout.item_img, null);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.iv);
		container.addView(itemView);
		
		// onClick parses this tag back into the item position.
		imageView.setTag(position);
		imageView.setOnClickListener(this);
		
		String path = imageUrls[position];
		ImageLoader.getInstance().loadWithErrorAndPlaceholder(context, path, R.drawable.ic_store, R.drawable.ic_store, imageView);
		return itemView;
	}

	@Override
	public int getCount() {
		return (imageUrls == null) ? 0 : imageUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison matches pages.
		return view == object;
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null) {
			// The id argument carries the image view's id, not a row id.
			itemClickListener.onItemClick(null, v, Integer.parseInt(v.getTag().toString()), v.getId());
		}
	}
}
