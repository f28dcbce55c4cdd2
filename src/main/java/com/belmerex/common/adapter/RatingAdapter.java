/*
 * Shows reviews with name, time, avatar and comment, and switches a review between full and
 * shortened text when its row is tapped. Shortening keeps the first MAX_LENGTH + 1 characters and
 * appends ELLIPSIS, and the tap handler tells the two states apart by the length of the text on
 * screen. Row views are recycled through a holder kept in the row's tag.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.ImageLoader;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

/**
 * 评价适配器
 *
 */
public class RatingAdapter extends BaseAdapter {
	Context context;
	List<Map<String, Object>> data;
	/**
	 * With a five-character ELLIPSIS, a shortened comment is 61 + 5 = 66 characters long, which
	 * the tap test relies on.
	 */
	private static final int MAX_LENGTH = 60;
	private static final String ELLIPSIS = ".....";
	public RatingAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		RatingViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new RatingViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_rating, null);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.item_rating_name);
			viewHolder.timeView = (TextView) convertView
					.findViewById(R.id.item_rating_time);
			viewHolder.avatarView = (ImageView)convertView
					.findViewById(R.id.comment_iv_head);
			viewHolder.commentView = (TextView) convertView
					.findViewById(R.id.item_rating_comment);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RatingViewHolder) convertView.getTag();
		}

		Map<String, Object> rating = data.get(position);
		// The full comment is kept final so the listener can restore or shorten it at tap time; a
		// missing value throws NullPointerException.
		final String comment = rating.get("comment").toString();

		viewHolder.nameView.setText(rating.get("name").toString());
		viewHolder.timeView.setText(rating.get("time").toString());
		// Each bind shows the full comment with up to 10 lines, so a recycled row always starts
		// unshortened.
		viewHolder.commentView.setText(comment);
		viewHolder.commentView.setMaxLines(10);
		ImageLoader avatarLoader = new ImageLoader(context);
		avatarLoader.loadImage(viewHolder.avatarView,""+ rating.get("userimg").toString());

		final RatingViewHolder holder = viewHolder;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Text of at most 66 characters (length minus 6 at most 60) counts as shortened
				// and is expanded. A 100-character comment shown in full gives 94, so it is
				// shortened to 66 characters and 3 lines; the next tap gives 60 and expands it. A
				// comment of 66 characters or fewer always takes the expanding branch, and
				// ellipsize returns it unchanged.
				if(holder.commentView.getText().length()-6 <= MAX_LENGTH){
						holder.commentView.setText(ellipsize(comment, false));
						holder.commentView.setMaxLines(10);
						// adjust height
						if (getCount() == 3 && comment.length() > MAX_LENGTH) {
							int total = 0;

							for (int i = 0; i < getCount(); i++) {
								parent.measure(0, 0);
								total += parent.getMeasuredHeight() + holder.commentView.getText().length()/20 * DensityUtil.spToPx(context, 2f) ;
							}

							ViewGroup.LayoutParams params = parent
									.getLayoutParams();
							params.height = total;
							parent.setLayoutParams(params);
						}
					} else {
						holder.commentView.setText(ellipsize(comment, true));
						holder.commentView.setMaxLines(3);
					}
			
			}
		});
		return convertView;
	}

	/**
	 * Null comes back as null. Text is cut only when asked and longer than 60 characters: a
	 * 100-character comment becomes its first 61 characters followed by ".....".
	 */
	private CharSequence ellipsize(CharSequence charSequence, boolean ellipsize) {
		if (charSequence == null) {
			return charSequence;
		}
		if (charSequence.length() > MAX_LENGTH && ellipsize) {
			return new SpannableStringBuilder(charSequence, 0, MAX_LENGTH + 1)
					.append(ELLIPSIS);
		} else {
			return charSequence;
		}
	}

	private class RatingViewHolder {
		TextView nameView;
		TextView timeView;
		TextView commentView;
		ImageView avatarView;
	}
}
