/*
 * Binds team deal maps into team_item rows showing an image, titles, and prices with the market
 * price struck through. Each row also shows either a featured comment with the comment count or a
 * sold count. Callers add a page with addTeams, empty the list with clearTeams and drop a row with
 * removeTeam; these only change teamList, so notifyDataSetChanged must follow each call. getItem
 * returns the row's map, while getTeamId and getImageUrl read single fields by position.
 */
package com.belmerex.common.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmerex.common.util.ImageLoader;
import com.belmerex.common.util.PriceFormatter;
import com.valtarel.belmerex.R;

import java.util.List;
import java.util.Map;

/**
 * 团队适配器
 */
public class TeamAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> teamList;
	private boolean showImage = false; // 是否显示图片
	private ImageLoader imageLoader; // 图片装载器
	private LayoutInflater inflater;

	public TeamAdapter(Context context, List<Map<String, Object>> teamList) {
		this.context = context;
		this.teamList = teamList;
		imageLoader = new ImageLoader(this.context);
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public int getTeamId(int position) {
		Map<String, Object> item = teamList.get(position);
		return (Integer) item.get("teamId");
	}

	public void addTeams(List<Map<String, Object>> teams) {
		// Appends to teamList, which is the same list object the constructor received, so the
		// caller's list grows too.
		this.teamList.addAll(teams);
	}

	public String getImageUrl(int position) {
		Map<String, Object> item = teamList.get(position);
		return (String) item.get("image");
	}

	private class TeamHolder {
		ImageView imageView;
		TextView titleView;
		TextView productView;
		TextView teamPriceView;
		TextView marketPriceView;
		TextView nowNumberView;

		public TextView distanceView;

		RelativeLayout commentLayout;
		ImageView headImage;
		TextView commentNameView;
		TextView commentTimeView;
		TextView commentContentView;

		// 顶部标题
		TextView topProductView;
	}

	@Override
	public int getCount() {
		return teamList.size();
	}

	@Override
	public Object getItem(int position) {
		return teamList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void clearTeams() {
		teamList.clear();
	}

	public void removeTeam(int position){
		teamList.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TeamHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.team_item, null);
			holder = new TeamHolder();

			holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
			holder.topProductView = (TextView)convertView.findViewById(R.id.item_title_product_top);
			holder.productView = (TextView) convertView.findViewById(R.id.item_product);
			holder.teamPriceView = (TextView) convertView.findViewById(R.id.item_teamPrice);
			holder.marketPriceView = (TextView) convertView.findViewById(R.id.item_marketPrice);
			holder.nowNumberView = (TextView) convertView.findViewById(R.id.item_nowNumber);
			holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.team_comment_rl);
			holder.headImage = (ImageView) convertView.findViewById(R.id.comment_iv_head);
			holder.commentNameView = (TextView) convertView.findViewById(R.id.comment_tv_name);
			holder.commentTimeView = (TextView) convertView.findViewById(R.id.comment_tv_time);
			holder.commentContentView = (TextView) convertView.findViewById(R.id.comment_tv_connent);
			holder.distanceView = (TextView) convertView.findViewById(R.id.item_distence);
			// The distance text is cleared only when the row is first inflated; getView never
			// writes it afterwards.
			holder.distanceView.setText("");
			convertView.setTag(holder);
		} else {
			// 取出holder
			holder = (TeamHolder) convertView.getTag();
		}

		Map<String, Object> item = teamList.get(position);
		String imageUrl = (String) item.get("image");//图片路径
		// logo_bg is set first so that a reused row does not keep the previous team's picture
		// until imageLoader replaces it.
		holder.imageView.setImageResource(R.drawable.logo_bg);
		imageLoader.loadImage(holder.imageView, imageUrl);

		// A catatype of 1 or 4 shows "title" in both title views and "product" below them. Any
		// other value puts "partnertitle" on top and "title" below. A missing catatype throws on
		// unboxing.
		int catatype = (Integer) item.get("catatype");
		if(catatype == 1 || catatype == 4){
			holder.topProductView.setText((String)item.get("title"));

			holder.titleView.setText((String)item.get("title"));
			holder.productView.setText((String)item.get("product"));
		}else{
			holder.topProductView.setText((String) item.get("partnertitle"));

			holder.titleView.setText((String) item.get("partnertitle"));
			holder.productView.setText((String) item.get("title"));
		}
		// When "feedbackisnull" reads "1", the comment block is filled from the feedback fields
		// and the counter shows the comment count. Otherwise the block is hidden and the counter
		// shows nowNumber as a sold count. Each of feedbackimg, feedbackusername,
		// feedbackcreatetime and feedbackcontent must be non-null in the first branch, since
		// toString is called on each.
		if (item.get("feedbackisnull").toString().equals("1")) {
			holder.commentLayout.setVisibility(View.VISIBLE);
			ImageLoader avatarLoader = new ImageLoader(context);
			avatarLoader.loadImage(holder.headImage, ""+item.get("feedbackimg").toString());
			holder.commentNameView.setText(""+ item.get("feedbackusername").toString());
			holder.commentTimeView.setText(""+ item.get("feedbackcreatetime").toString());
			holder.commentContentView.setText(""+ item.get("feedbackcontent").toString());
			holder.nowNumberView.setText(item.get("feedbackcount")+"人评价");
		} else {
			holder.commentLayout.setVisibility(View.GONE);
			Integer nowNumber = (Integer) item.get("nowNumber");
			holder.nowNumberView.setText("已售"
					+ nowNumber);
		}

		// "teamPrice" and "marketPrice" must be strings. Each result from PriceFormatter is
		// inserted into the format_yuan_s string resource.
		String teamPrice = PriceFormatter.format((String) item.get("teamPrice"));
		holder.teamPriceView.setText(String.format(context.getResources().getString(R.string.format_yuan_s), teamPrice));
		
		String marketPrice = PriceFormatter.format((String) item.get("marketPrice"));
		holder.marketPriceView.setText(String.format(context.getResources().getString(R.string.format_yuan_s), marketPrice));
		
		// 中划线
		holder.marketPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		// setFlags replaces every paint flag with strike-through alone, so anti-aliasing has to be
		// turned back on after that call, not before it.
		holder.marketPriceView.getPaint().setAntiAlias(true);

		return convertView;
	}
}
