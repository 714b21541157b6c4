package com.elmetra.qws.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.view.list.SwipeDragCallback;
import com.elmetra.submarine.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车辆特征照片: one cell per picture (the first one is the big cover cell) and a last "add" cell,
 * which carries a tag. Pictures can be reordered by dragging. Each picture keeps the path or URL it
 * is shown from and the text sent to the server for it: a kept picture's URL or a new picture's
 * Base64 image.
 */
public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.PictureHolder>
		implements SwipeDragCallback.SwipeListener, View.OnClickListener {
	private static final int VIEW_TYPE_PICTURE = 0;
	private static final int VIEW_TYPE_ADD = 1;

	private Context context;
	private RecyclerView recyclerView;
	private List<Picture> items = new ArrayList<Picture>();
	private AdapterView.OnItemClickListener onItemClickListener;

	public FeatureAdapter(Context context, RecyclerView recyclerView) {
		this.context = context;
		this.recyclerView = recyclerView;
	}

	public List<Picture> getItems() {
		return items;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/**
	 * Pictures from the server: shown from their URLs and sent back as the same URLs.
	 */
	public void setPictures(String[] pictures) {
		items.clear();
		if (pictures != null) {
			for (String url : pictures) {
				items.add(new Picture(url, url));
			}
		}
		notifyDataSetChanged();
	}

	public void setPicturePaths(ArrayList<String> paths) {
		items.clear();
		addImagePaths(paths);
	}

	/**
	 * URLs are kept as they are; files on the phone are sent as Base64 images.
	 */
	public void addImagePaths(ArrayList<String> paths) {
		if (paths != null) {
			for (String path : paths) {
				if (path.startsWith("http")) {
					items.add(new Picture(path, path));
				} else {
					Bitmap bitmap = BitmapUtil.decodeSampledFile(path, 1242, 480);
					if (bitmap != null) {
						items.add(new Picture(path, BitmapUtil.toBase64(bitmap)));
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	public void addPicture(String path, String base64) {
		items.add(new Picture(path, base64));
		notifyDataSetChanged();
	}

	public void replacePicture(int position, String path, String base64) {
		if (position >= 0 && position < items.size()) {
			items.set(position, new Picture(path, base64));
			notifyDataSetChanged();
		}
	}

	public void deleteAt(int position) {
		if (position >= 0 && position < items.size()) {
			items.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * What is sent to the server, in the order shown.
	 */
	public String[] getPictures() {
		String[] pictures = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			pictures[i] = items.get(i).data;
		}
		return pictures;
	}

	@Override
	public int getItemCount() {
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == items.size() ? VIEW_TYPE_ADD : VIEW_TYPE_PICTURE;
	}

	@Override
	public PictureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_img, parent, false);
		view.setOnClickListener(this);
		return new PictureHolder(view);
	}

	@Override
	public void onBindViewHolder(PictureHolder holder, int position) {
		ImageView imageView = holder.imageView;
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		// The cover cell spans the whole row and is twice as high as the others.
		lp.height = DensityUtil.getInstance(context).dp2px(position == 0 ? 160 : 80);
		imageView.setLayoutParams(lp);
		if (position == items.size()) {
			imageView.setTag(true);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(R.drawable.ic_pic_add);
		} else {
			imageView.setTag(null);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String path = items.get(position).path;
			if (path.startsWith("/")) {
				path = Uri.fromFile(new File(path)).toString();
			}
			ImageLoader.getInstance().loadWithErrorAndPlaceholder(context, path, R.drawable.ic_not_image2,
					R.drawable.ic_not_image2, imageView);
		}
	}

	@Override
	public void onClick(View v) {
		int position = recyclerView.getChildAdapterPosition(v);
		if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
			onItemClickListener.onItemClick(null, v, position, v.getId());
		}
	}

	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		// The add cell stays last.
		if (fromPosition >= items.size() || toPosition >= items.size()) {
			return;
		}
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {
				Collections.swap(items, i, i + 1);
			}
		} else {
			for (int i = fromPosition; i > toPosition; i--) {
				Collections.swap(items, i, i - 1);
			}
		}
		notifyItemMoved(fromPosition, toPosition);
		// The cover cell has another size, so both ends are drawn again.
		notifyItemChanged(fromPosition);
		notifyItemChanged(toPosition);
	}

	@Override
	public void onItemSwiped(int position) {
		deleteAt(position);
	}

	public static class Picture {
		final String path;
		final String data;

		Picture(String path, String data) {
			this.path = path;
			this.data = data;
		}
	}

	static class PictureHolder extends RecyclerView.ViewHolder {
		ImageView imageView;

		PictureHolder(View view) {
			super(view);
			imageView = (ImageView) view.findViewById(R.id.iv);
		}
	}
}
