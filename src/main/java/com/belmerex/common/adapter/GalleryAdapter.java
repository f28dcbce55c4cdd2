/*
 * Supplies one full-size ImageView per image URL to a Gallery, loading each picture through Glide
 * with request options shared by all rows. It also updates a counter TextView owned by the caller
 * with the position being rendered. convertView is ignored, so every getView call builds a new
 * ImageView.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valtarel.belmerex.R;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<String> imageUrls;
	/**
	 * Captured once in the constructor, so the counter's total does not follow later changes to
	 * imageUrls, while getCount reads the current size.
	 */
	private int imageCount;
	private TextView counterView;
	private RequestOptions glideOptions;

	public GalleryAdapter(Context context, ArrayList<String> imageUrls, TextView counterView) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.counterView = counterView;
		imageCount = imageUrls.size();

		// Glide参数设置
		glideOptions = new RequestOptions()
		.o()
		.placeholder(R.drawable.loading)
		.error(R.drawable.loadings_fff_round)
		.diskCacheStrategy(DiskCacheStrategy.a) // 磁盘缓存策略
		.priority(Priority.NORMAL); // 加载优先级
	}

	public int getCount() {
		return imageUrls.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int index, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The loading drawable shows at once, before Glide applies its placeholder and then the
		// requested image.
		imageView.setImageResource(R.drawable.loading);

		// Glide加载图片
		Glide.with(context)
		.load(imageUrls.get(index))
		.apply(glideOptions)
		.into(imageView);

		// Shows a 1-based position: index 0 with 5 URLs gives "1/5". The text reflects whichever
		// index getView rendered most recently.
		counterView.setText((index + 1) + "/" + imageCount);
		return imageView;
	}
}
