/*
 * Shows one group-buy deal, picked by the "teamId" intent extra, and lets the user buy, collect,
 * share, rate and open related pages from it. onCreate binds views, hides the scroll view behind a
 * loading state and requests the deal. The detail callback fills prices, score, titles and
 * countdown, wires the listeners that need the data, reshapes the layout by "catatype", reveals
 * the content and starts two more requests. Their responses reach detailHandler and
 * partnerHandler, which build the comment, recommendation and partner lists. teamData and
 * categoryType, set from the first response, are read later by click handlers.
 */
package com.belmerex.module.purchase.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belmerex.BelmeRexApplication;
import com.belmerex.config.ApiConfig;
import com.belmerex.common.adapter.LikeTeamAdapter;
import com.belmerex.common.adapter.OtherGoodsAdapter;
import com.belmerex.common.adapter.RatingAdapter;
import com.belmerex.common.util.DensityUtil;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.ToastUtil;
import com.belmerex.common.util.Logger;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.common.util.BelmerexPostApi;
import com.belmerex.common.view.MyScrollView;
import com.belmerex.module.BaseActivity;
import com.belmerex.module.personal.activity.Login;
import com.belmerex.module.personal.activity.MyOrder;
import com.belmerex.module.personal.activity.Register;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own MyScrollView.OnScrollListener so onScroll can reposition the fixed buy bar; it
 * is registered in setBuyListeners, so scrolling moves the bar only after a deal has loaded.
 */
public class Detail extends BaseActivity implements MyScrollView.OnScrollListener {

    private static final String TAG = "Detail";

    private RatingBar scoreRatingBar, scoreDetailRatingBar;
    private ImageView backImageView;
    private TextView commentCountText, viewAllCommentsText, safeText,
            scoreText, scoreDetailText, goodsDetailText;
    /**
     * collectImageView and uncollectImageView are toggled so that one of the pair is visible:
     * setCollectListeners picks the first one from the deal's "collection" flag, and each
     * successful add or cancel request swaps them.
     */
    private ImageView mainImageView, phoneImageView, collectImageView, shareImageView, uncollectImageView;
    private RelativeLayout mainImageBgLayout, branchLayout, moreGoodsLayout, scoreMoreLayout, scoreLayout;
    private LinearLayout goodsDetailLayout, branchView, seriesView, scoreContainer, otherGoodsLayout, recommendLayout;
    /**
     * mainLayout's top is the resting position of fixationLayout, the bar that onScroll moves, so
     * both must already be laid out when onScroll reads them.
     */
    private RelativeLayout mainLayout, fixationLayout;
    private MyScrollView scrollView;
    private TextView teamPriceText, fixTeamPriceText, marketPriceText, fixMarketPriceText,
            titleText, subtitleText, nowNumText, endTimeText,
            branchNameText, branchAddressText, branchDistanceText, moreBranchText,
            seriesText, graphicDetailText, recommendTitleText;
    private Button buyButton, fixBuyButton;
    private ListView commentListView;
    private ListView otherTeamListView;
    private ListView recommendListView;
    /**
     * Kept so that click handlers created later can still read the "teamImage" extra passed in by
     * the caller.
     */
    private Intent launchIntent;
    /**
     * Null until detailHandler fills the recommendation list; the recommendation click listener
     * reads ids from it, and there are no rows to click until that adapter is set.
     */
    private LikeTeamAdapter likeTeamAdapter;
    /**
     * Built in fillTeamInfo from the deal's title, id and image; until then a tap on the share
     * icon does nothing.
     */
    private ShareAction shareAction;

    /**
     * Sent as the "orderstate" extra when either collect icon is long-pressed, so MyOrder opens
     * with this value.
     */
    private final int collectOrderState = 520;
    /**
     * Prefix for the page opened by the graphic-detail entry: the URL is this string followed by
     * teamId, so teamId 42 gives the prefix with "42" appended.
     */
    private final String detailUrlPrefix = "http://wap.shop.example/deal/appdetails/";


    /**
     * Handler刷新UI
     **/
    Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Receives the JSON built in loadRecommendTeams. The no-argument Handler is bound to
            // the looper of the thread that created the activity, so the adapter and list-height
            // changes below run on that thread.
            JSONObject responseJson = (JSONObject) msg.obj;
            try {
                // Any state other than 1 leaves both the comment list and the recommendation list
                // untouched.
                if (responseJson.getInt("state") == 1) {
                    JSONObject data = responseJson.getJSONObject("data");

                    JSONArray recommendJsonArray = data.getJSONArray("liketeamlist");

                    // Comments are parsed before the recommendations, so a missing "feedbacks"
                    // object or a missing username, createtime, score or comment field throws here
                    // and the recommendation list is skipped too; only userimg falls back to an
                    // empty string.
                    JSONObject feedBacks = data.getJSONObject("feedbacks");
                    JSONArray commentsJsonArray = feedBacks.getJSONArray("feedbacklist");
                    List<Map<String, Object>> commentsList = new ArrayList<>();
                    Map<String, Object> map;
                    for (int i = 0; i < commentsJsonArray.length(); i++) {
                        map = new HashMap<>();
                        JSONObject json = commentsJsonArray.getJSONObject(i);
                        map.put("name", json.getString("username"));
                        map.put("time", json.getString("createtime"));
                        map.put("score", json.getString("score"));
                        map.put("comment", json.getString("comment"));
                        map.put("userimg", json.optString("userimg", ""));
                        commentsList.add(map);
                    }
                    commentListView.setAdapter(new RatingAdapter(Detail.this, commentsList));
                    // Resizes the comment list through ToastUtil.setListHeight with 5, while the
                    // more-goods button later calls it with 50 for the partner list.
                    ToastUtil.setListHeight(commentListView, 5);

                    // 发现-相关团购
                    List<Map<String, Object>> likeTeamList = new ArrayList<>();
                    // Each recommended deal becomes a map for LikeTeamAdapter. Both prices go
                    // through PriceFormatter and get the currency suffix appended, and teamadvert
                    // and isnew default to 0 when absent.
                    for (int i = 0; i < recommendJsonArray.length(); i++) {
                        Map<String, Object> likeTeamItem = new HashMap<>();
                        JSONObject likeTeam = recommendJsonArray.getJSONObject(i);
                        likeTeamItem.put("lteamId", likeTeam.getInt("lteamId"));
                        likeTeamItem.put("teamadvert", likeTeam.optInt("teamadvert", 0));
                        likeTeamItem.put("isnew", likeTeam.optInt("isnew", 0));
                        likeTeamItem.put("title", likeTeam.getString("ltitle"));
                        likeTeamItem.put("lteamprice", PriceFormatter.format(likeTeam.getString("lteamprice")) + "元");
                        likeTeamItem.put("lmarketprice", PriceFormatter.format(likeTeam.getString("lmarketprice")) + "元");
                        likeTeamItem.put("image", likeTeam.getString("limage"));
                        likeTeamList.add(likeTeamItem);
                    }
                    // Stored in the field because the recommendation click listener asks this
                    // adapter for the clicked row's id.
                    likeTeamAdapter = new LikeTeamAdapter(Detail.this, likeTeamList);
                    recommendListView.setAdapter(likeTeamAdapter);
                    ToastUtil.setListViewHeightBasedOnChildren(recommendListView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Receives the JSON from loadPartnerTeams, fills otherTeamListView and then reveals the
     * content; like detailHandler, it runs on the looper of the thread that created the activity.
     */
    Handler partnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject response = (JSONObject) msg.obj;
            try {
                if (response.getInt("state") == 1) {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray partnerTeamList = data.getJSONArray("partnerteamlist");
                    List<Map<String, Object>> otherGoodsList = new ArrayList<>();
                    // 循环取出每一个子商品的详细描述
                    Map<String, Object> otherGoodsItem;
                    for (int i = 0; i < partnerTeamList.length(); i++) {
                        otherGoodsItem = new HashMap<>();
                        JSONObject otherGoods = partnerTeamList.getJSONObject(i);
                        otherGoodsItem.put("title", otherGoods.getString("ptitle"));
                        // Unlike the recommendation prices, the partner price is stored as the raw
                        // double read from JSON, not as a PriceFormatter string.
                        otherGoodsItem.put("teamprice", otherGoods.getDouble("pteamprice"));
                        otherGoodsItem.put("teamId", otherGoods.getInt("pteamId"));
                        otherGoodsList.add(otherGoodsItem);
                    }
                    otherTeamListView.setAdapter(new OtherGoodsAdapter(Detail.this, otherGoodsList));
                    // An empty partner list hides the whole section rather than leaving an empty
                    // frame.
                    if (otherGoodsList.size() == 0) otherGoodsLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sits outside the try, so it runs even when state is not 1 or parsing fails. This
            // second showContent restarts the countdown tick and scrolls back to the top after the
            // detail callback has already done so.
            showContent();
        }
    };


    /**
     * endTime stays null until fillTeamInfo runs, and onResume uses that null to skip starting the
     * countdown before any deal has loaded.
     */
    private String teamTitle, teamPriceStr, marketPriceStr, endTime;
    private int categoryType, teamId;
    private double longitude, latitude;
    private Context context;
    private JSONObject responseJson;
    private JSONObject teamData;
    /**
     * Passed with endTime to ToastUtil.formatCountdown on each tick. Nothing in this class assigns
     * it after initialisation, so each tick passes 0, just as fillTeamInfo does.
     */
    private long endTimeMillis = 0;
    /**
     * Runs countdownTask on the thread that created the activity; showContent, onResume and
     * onPause start and cancel the tick through it.
     */
    private Handler countdownHandler = new Handler();
    /**
     * Redraws the remaining time once a second and reschedules itself. onPause removes the pending
     * tick and onResume starts it again once the deal has loaded.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Each tick reformats the text from endTime and then reposts itself one second later,
            // so the loop keeps going until removeCallbacks is called.
            endTimeText.setText(ToastUtil.formatCountdown(endTime, endTimeMillis));
            countdownHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews must run before initData, because initData's hideContent touches scrollView
        // and the request callback writes into the bound views. initListeners wires only listeners
        // that need no deal data; the rest are wired when the response arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        findViews();
        initData();
        initListeners();
    }

    /**
     * findViews
     */
    private void findViews() {
        scoreRatingBar = (RatingBar) findViewById(R.id.detail_rb_score);
        scoreDetailRatingBar = (RatingBar) findViewById(R.id.detail_rb_score_detail);
        backImageView = (ImageView) findViewById(R.id.detail_back);
        commentCountText = (TextView) findViewById(R.id.detail_tv_comment);
        viewAllCommentsText = (TextView) findViewById(R.id.detail_tv_comment1);
        safeText = (TextView) findViewById(R.id.detail_tv_safe);
        scoreText = (TextView) findViewById(R.id.detail_tv_score);
        scoreDetailText = (TextView) findViewById(R.id.detail_tv_score_detail);

        commentListView = (ListView) findViewById(R.id.detail_lv_comment);
        otherTeamListView = (ListView) findViewById(R.id.detail_lv_otherTeamList);
        recommendListView = (ListView) findViewById(R.id.detail_rl_recommendlv);
        recommendTitleText = (TextView) findViewById(R.id.detail_rl_recommendtv);

        goodsDetailText = (TextView) findViewById(R.id.detail_tv_goods_detail);
        mainImageBgLayout = (RelativeLayout) findViewById(R.id.detail_main_image_bg);
        goodsDetailLayout = (LinearLayout) findViewById(R.id.detail_li_goods_detail);
        moreGoodsLayout = (RelativeLayout) findViewById(R.id.detail_rl_more_goods);
        mainImageView = (ImageView) findViewById(R.id.detail_main_image);
        teamPriceText = (TextView) findViewById(R.id.detail_teamprice);
        // The fix* views belong to the fixed bar and get the same prices and buy handler as their
        // in-page counterparts.
        fixTeamPriceText = (TextView) findViewById(R.id.detail_fix_teamprice);
        marketPriceText = (TextView) findViewById(R.id.detail_marketprice);
        fixMarketPriceText = (TextView) findViewById(R.id.detail_fix_marketprice);
        buyButton = (Button) findViewById(R.id.detail_buy);
        fixBuyButton = (Button) findViewById(R.id.detail_fix_buy);
        titleText = (TextView) findViewById(R.id.detail_title);
        subtitleText = (TextView) findViewById(R.id.detail_title2);
        nowNumText = (TextView) findViewById(R.id.detail_nownum);
        endTimeText = (TextView) findViewById(R.id.detail_endtime);
        branchNameText = (TextView) findViewById(R.id.detail_branchname);
        branchAddressText = (TextView) findViewById(R.id.detail_branchaddress);
        branchDistanceText = (TextView) findViewById(R.id.detail_branchdistance);
        phoneImageView = (ImageView) findViewById(R.id.detail_branchphone);
        moreBranchText = (TextView) findViewById(R.id.detail_morebranch);
        seriesText = (TextView) findViewById(R.id.detail_series);
        branchLayout = (RelativeLayout) findViewById(R.id.detail_branch);
        branchView = (LinearLayout) findViewById(R.id.detail_branch_view);
        seriesView = (LinearLayout) findViewById(R.id.detail_series_view);
        otherGoodsLayout = (LinearLayout) findViewById(R.id.detail_ll_other_goods);
        scoreContainer = (LinearLayout) findViewById(R.id.detail_ll_score);
        recommendLayout = (LinearLayout) findViewById(R.id.detail_ll_recommend);
        fixationLayout = (RelativeLayout) findViewById(R.id.detail_rl_fixation);
        mainLayout = (RelativeLayout) findViewById(R.id.detail_rl);
        scoreLayout = (RelativeLayout) findViewById(R.id.detail_rl_score);
        scoreMoreLayout = (RelativeLayout) findViewById(R.id.detail_rl_score_more);
        scrollView = (MyScrollView) findViewById(R.id.detail_scrollview);
        // This entry opens the graphic detail page. It is wired for catatype 1, 2 and 4, and made
        // visible explicitly for 1 and 4.
        graphicDetailText = (TextView) findViewById(R.id.detail_send);
        collectImageView = (ImageView) findViewById(R.id.detail_collect);
        uncollectImageView = (ImageView) findViewById(R.id.detail_delectcollect);
        shareImageView = (ImageView) findViewById(R.id.detail_share);
    }

    /**
     * initData
     */
    private void initData() {
        context = this;
        // The scroll view stays hidden behind the loading state until the detail response arrives
        // and showContent runs.
        hideContent();

        launchIntent = getIntent();
        // A missing extra gives teamId 0, and that value is still sent with every request below.
        teamId = launchIntent.getIntExtra("teamId", 0);

        // The location is copied once from the application's static fields, so later changes there
        // do not reach this screen's requests.
        longitude = BelmeRexApplication.longitude;
        latitude = BelmeRexApplication.latitude;

        requestDetail();
    }

    private void requestDetail() {
        BelmerexApi belmerexApi = new BelmerexApi();
        // Sends the username, deal id and copied location to getTeamDetail; everything in this
        // screen that depends on the deal starts from this callback.
        belmerexApi.getTeamDetail(BelmeRexApplication.username, teamId, longitude, latitude, new Callback() {
            @Override
            public void onResult(String jsonString) {
                try {
                    responseJson = new JSONObject(jsonString);
                    // A state other than 1 returns early, so the loading state stays on screen and
                    // no data-dependent listener is wired.
                    if (responseJson == null || responseJson.getInt("state") != 1) {
                        return;
                    }
                    // teamData is read by every fill and listener method below. fillTeamInfo runs
                    // first because it sets categoryType, which fillCategoryInfo and the image and
                    // buy click handlers use.
                    teamData = responseJson.getJSONObject("data");
                    //填入基本信息
                    fillTeamInfo();
                    //加载主图
                    loadMainImage();

                    // Collect and buy listeners are attached only here, because both check
                    // teamData and the buy path reads its fields when clicked.
                    setCollectListeners();
                    setBuyListeners();

                    //填充类型相关信息
                    fillCategoryInfo();
                    // fillCategoryInfo throws JSONException when a category 2 deal lacks its
                    // branch or detail arrays. The catch below then skips showContent, the
                    // more-branch listener and both follow-up requests, and the loading state
                    // stays visible.
                    showContent();
                    //更多分店
                    setMoreBranchListener();
                    //与该商品相关的其他商品
                    loadPartnerTeams();
                    // The two follow-up requests are independent; their results arrive through
                    // partnerHandler and detailHandler in whatever order the responses come back.
                    loadRecommendTeams();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 设置各种监听
     */
    private void initListeners() {
        // 查看更多商品
        setMoreGoodsListener();
        // 二次发现
        setRecommendListener();
        // 设置评分监听
        setScoreListeners();
        // 分享监听
        setShareListener();
        //点击返回
        setBackListener();
    }

    private void setBackListener() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Detail.this.finish();
            }
        });
    }

    private void setShareListener() {
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareAction != null) {
                    shareAction.open();
                }
            }
        });
    }

    /**
     * 设置评分监听
     */
    private void setScoreListeners() {
        // Both the score row and the "more" row open Rating with the id under the lowercase key
        // "teamid", not the "teamId" key this screen reads for itself.
        scoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Detail.this, Rating.class);
                intent.putExtra("teamid", teamId);
                startActivity(intent);
            }
        });
        scoreMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Detail.this, Rating.class);
                intent.putExtra("teamid", teamId);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置发现监听
     */
    private void setRecommendListener() {
        recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Opens another Detail for the clicked recommendation and finishes this one, so
                // following recommendations replaces the screen instead of stacking copies. The
                // adapter returns the id as a string, which Integer.parseInt converts for the
                // "teamId" extra.
                Intent intent = new Intent(Detail.this, Detail.class);
                String teamId = likeTeamAdapter.getLikeTeamId(position);
                intent.putExtra("teamId", Integer.parseInt(teamId));
                startActivity(intent);
                Detail.this.finish();
            }
        });
    }

    /**
     * 查看图文详情监听
     */
    private void setGraphicListener() {
        graphicDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the graphic detail page with the URL built from detailUrlPrefix and
                // teamId, and forwards the caller's "teamImage" extra along with the id.
                Intent intent = new Intent(Detail.this, GraphicDetailsActivity.class);
                intent.putExtra("title", "图文详情");
                String url = detailUrlPrefix + teamId;
                intent.putExtra("bodyUrl", url);
                intent.putExtra("teamImage", launchIntent.getStringExtra("teamImage"));
                intent.putExtra("teamId", teamId);
                startActivity(intent);
            }
        });
    }

    /**
     * 查看更多商品监听
     */
    private void setMoreGoodsListener() {
        moreGoodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A list with more than 50 rows gets a short wait toast first. In every case the
                // list is then resized with 50 and the button hides itself, so it acts only once
                // per screen.
                int count = otherTeamListView.getCount();
                if (count > 50)
                    showShortToast("请稍后..");
                ToastUtil.setListHeight(otherTeamListView, 50);
                moreGoodsLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "本单详情");
        // The tick restarts here only once a deal has set endTime; before that, showContent starts
        // it when the data arrives.
        if (endTime != null) countdownHandler.postDelayed(countdownTask, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "本单详情");
        // Stops the tick while the screen is not in the foreground; onResume posts it again.
        countdownHandler.removeCallbacks(countdownTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so the share SDK can finish flows opened through shareAction.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置更多分店的监听
     */
    private void setMoreBranchListener() {
        // Opens DetailMoreBranch for this deal; it is wired only in the detail callback, after
        // fillCategoryInfo returns without throwing.
        moreBranchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Detail.this, DetailMoreBranch.class);
                intent.putExtra("teamId", teamId);
                startActivity(intent);
            }
        });
    }

    /**
     * 设置购买按钮的监听事件
     */
    private void setBuyListeners() {
        // Without teamData neither button gets a handler, since goToOrder reads teamData fields.
        if (teamData != null) {
            fixBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToOrder();
                }
            });
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToOrder();
                }
            });
            // 滑动监听
            findViewById(R.id.detail_ll_parent).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A layout pass puts fixationLayout back at its XML position, so each global
                    // layout re-applies the current scroll offset and keeps the bar where onScroll
                    // placed it.
                    onScroll(scrollView.getScrollY());
                }
            });
            // From here on, each scroll change calls onScroll with the new vertical offset.
            scrollView.setOnScrollListener(this);
        }
    }

    /**
     * 去下单购买
     */
    private void goToOrder() {
        // The first branch, taken when username is the empty-string literal, offers login or
        // registration in a dialog; the second opens the order screen directly.
        if (BelmeRexApplication.username == "") {
            // 未登录时弹出登录提示
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
            // The dialog is sized to wrap its content after show() by rewriting its window's
            // layout attributes.
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(view);
            // 设置点击外面可以取消
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);

            TextView loginText = (TextView) view.findViewById(R.id.dialog_login_text2);
            TextView registerText = (TextView) view.findViewById(R.id.dialog_login_text3);
            loginText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login receives from=1 plus the deal's category, id, image, titles, price and
                    // bulletin names. If a teamData field is missing, the JSONException stops
                    // adding extras at that point, but Login still starts and the dialog closes.
                    Intent intent = new Intent(Detail.this, Login.class);
                    intent.putExtra("from", 1);
                    intent.putExtra("catatype", categoryType);
                    intent.putExtra("teamid", teamId);
                    intent.putExtra("teamImage", launchIntent.getStringExtra("teamImage"));
                    try {
                        intent.putExtra("title", teamData.getString("partnertitle"));
                        intent.putExtra("title2", teamData.getString("title"));
                        intent.putExtra("teamPrice", teamData.getString("teamPrice"));
                        List<String> bulletList = new ArrayList<>();
                        JSONArray bulletinArray = teamData.getJSONArray("bulletin");
                        // haveTypeList and the bulletin list are added only when the deal has
                        // bulletin entries; each entry's name is read from its "buetin" key.
                        if (bulletinArray.length() == 0) {
                            // 不传
                        } else {
                            intent.putExtra("haveTypeList", true);
                            for (int i = 0; i < bulletinArray.length(); i++) {
                                JSONObject bulletinObject = bulletinArray.getJSONObject(i);
                                bulletList.add(bulletinObject.getString("buetin"));
                            }
                            intent.putStringArrayListExtra("bulletin", (ArrayList<String>) bulletList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    dialog.cancel();
                }
            });
            registerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The register path closes the dialog and opens Register without any deal
                    // extras.
                    dialog.cancel();
                    Intent registerIntent = new Intent(Detail.this, Register.class);
                    startActivity(registerIntent);
                }
            });
        } else {
            // These defaults stand when a field is missing: a JSONException leaves partnerTitle or
            // teamPrice empty and haveBulletList false, and the order screen still opens.
            String partnerTitle = "";
            String teamPrice = "";
            Boolean haveBulletList = false;
            List<String> bulletList = new ArrayList<>();
            try {
                partnerTitle = teamData.getString("partnertitle");
                teamPrice = teamData.getString("teamPrice");
                JSONArray bulletinArray = teamData.getJSONArray("bulletin");
                if (bulletinArray.length() != 0) {
                    haveBulletList = true;
                    for (int i = 0; i < bulletinArray.length(); i++) {
                        JSONObject bulletinObject = bulletinArray.getJSONObject(i);
                        bulletList.add(bulletinObject.getString("buetin"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent();
            // 跳转到已经登录的界面
            intent.putExtra("teamid", teamId);
            intent.putExtra("title", partnerTitle);
            intent.putExtra("teamprice", teamPrice);
            // Category 1 goes to ExpDeal, which also gets the haveTypeList flag and, when it is
            // true, the bulletin names. Every other category goes to Deal with only id, title and
            // price; the price key here is "teamprice", while Login gets "teamPrice".
            if (categoryType == 1) {
                intent.setClass(this, ExpDeal.class);
                // 是否传了类型名称列表
                intent.putExtra("haveTypeList", haveBulletList);
                if (haveBulletList)
                    intent.putStringArrayListExtra("bulletin", (ArrayList<String>) bulletList);
            } else {
                intent.setClass(this, Deal.class);
            }
            startActivity(intent);
        }
    }


    /**
     * 加载推荐的相关商品
     */
    private void loadRecommendTeams() {
        // The requested image size is 100dp converted to pixels, with a height of width / 2 * 3.
        // The integer division runs first, so a width of 300px gives 450 and 301px also gives 450.
        float imgWidthDP = 100.0F;
        int imgWidth = DensityUtil.dipToPx(this, imgWidthDP);
        int imgHeight = imgWidth / 2 * 3;
        BelmerexApi belmerexApi = new BelmerexApi();
        belmerexApi.getOtherTeamDetail(BelmeRexApplication.cityId, teamId, BelmeRexApplication.username, imgWidth, imgHeight, new Callback() {
            @Override
            public void onResult(String jsonString) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // Parsing happens in the callback, and the JSONObject then goes to
                    // detailHandler as msg.obj; a response that is not valid JSON never reaches
                    // the handler.
                    Message msg = detailHandler.obtainMessage(0, json);
                    detailHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加载与该商品相关的商品
     */
    protected void loadPartnerTeams() {
        BelmerexApi belmerexApi = new BelmerexApi();
        belmerexApi.getOtherTeamList(BelmeRexApplication.cityId, teamId, new Callback() {
            @Override
            public void onResult(String jsonString) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // Same hand-off as loadRecommendTeams, but to partnerHandler; if parsing fails
                    // here, partnerHandler's showContent call is not reached either.
                    Message msg = partnerHandler.obtainMessage(0, json);
                    partnerHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 填充基本信息
     */
    protected void fillTeamInfo() {
        if (teamData != null) {
            teamTitle = teamData.optString("title", "");
            // The share action is built as soon as the title is known, which is what makes the
            // share button respond.
            shareAction = ToastUtil.createShareAction(this, teamTitle, teamId,
                    teamData.optString("image", ""));
            // 得到类别
            categoryType = teamData.optInt("catatype", 0);
            // 设置得分
            scoreText.setText("" + teamData.optDouble("totalscore"));
            // optDouble is used here without a fallback, while the checks below read the score as
            // a string with "0" as the default.
            scoreDetailText.setText("" + teamData.optDouble("totalscore"));
            commentCountText.setText(teamData.optInt("totalcount", 0) + "人评价");
            viewAllCommentsText.setText("查看全部" + teamData.optInt("totalcount", 0) + "条评价");
            // 如果评分为0则不显示
            if (teamData.optString("totalscore", "0").equals("0")) {
                scoreContainer.setVisibility(View.GONE);
                scoreLayout.setVisibility(View.GONE);
            } else {
                scoreRatingBar.setRating(Float.parseFloat(teamData.optString("totalscore", "0")));
                scoreDetailRatingBar.setRating(Float.parseFloat(teamData.optString("totalscore", "0")));
            }
            // 设置价格
            teamPriceStr = PriceFormatter.format(teamData.optString("teamPrice", "0"));
            // Both price rows show the same formatted team price; a missing teamPrice or
            // marketPrice is formatted from "0".
            teamPriceText.setText(teamPriceStr);
            fixTeamPriceText.setText(teamPriceStr);
            marketPriceStr = PriceFormatter.format(teamData.optString("marketPrice", "0"));
            marketPriceText.setText(String.format(getResources().getString(R.string.format_yuan_s), marketPriceStr));
            // setFlags replaces every paint flag, so anti-aliasing is switched back on right after
            // the strike-through is set; the fixed-bar copy repeats the same two steps.
            marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
            marketPriceText.getPaint().setAntiAlias(true);// 抗锯齿
            fixMarketPriceText.setText(String.format(getResources().getString(R.string.format_yuan_s), marketPriceStr));
            fixMarketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
            fixMarketPriceText.getPaint().setAntiAlias(true);// 抗锯齿
            // 设置标题
            titleText.setText(teamData.optString("partnertitle", ""));
            subtitleText.setText(teamData.optString("title", ""));
            Logger.log("title2", teamData.optString("title", ""));
            // The participant count defaults to 0 when nowNumber is absent.
            nowNumText.setText(String.format(getResources().getString(R.string.format_ren), teamData.optInt("nowNumber", 0)));

            // 计算团购的剩余时间
            endTime = teamData.optString("endTime", "0");
            // The first countdown text is drawn here with 0 as the second argument; countdownTask
            // keeps it current once showContent posts it.
            endTimeText.setText(ToastUtil.formatCountdown(endTime, 0));
        }
    }

    /**
     * 根据得到的分类信息动态设置布局
     */
    protected void fillCategoryInfo() throws JSONException {
        if (teamData != null) {
            // 根据类型设置布局
            if (categoryType == 1) {
                // Category 1 hides recommendations, partner deals, score, branch, series and goods
                // description, and leaves the graphic detail entry as the route to further
                // information.
                recommendLayout.setVisibility(View.GONE);
                otherGoodsLayout.setVisibility(View.GONE);
                scoreContainer.setVisibility(View.GONE);
                scoreLayout.setVisibility(View.GONE);
                branchView.setVisibility(View.GONE);
                seriesView.setVisibility(View.GONE);
                graphicDetailText.setVisibility(View.VISIBLE);
                goodsDetailLayout.setVisibility(View.GONE);
                // 点击了查看商品详情的按钮
                setGraphicListener();
            } else if (categoryType == 4) {
                // Category 4 keeps partner deals and score but hides recommendations, branch,
                // series and goods description, and shows the graphic detail entry.
                recommendLayout.setVisibility(View.GONE);
                branchView.setVisibility(View.GONE);
                seriesView.setVisibility(View.GONE);
                goodsDetailLayout.setVisibility(View.GONE);
                graphicDetailText.setVisibility(View.VISIBLE);
                // 点击了查看商品详情的按钮
                setGraphicListener();
            } else if (categoryType == 2) {
                // Category 2 shows branch, series and goods description, names the recommendation
                // section from "classhot" with a fallback, and wires the graphic listener without
                // changing its visibility. Any other category leaves the layout as inflated and
                // wires no graphic listener.
                branchView.setVisibility(View.VISIBLE);
                seriesView.setVisibility(View.VISIBLE);
                goodsDetailLayout.setVisibility(View.VISIBLE);
                // 填充发现的名称
                recommendTitleText.setText("" + teamData.optString("classhot", "热门推荐"));
                // 点击了查看商品详情的按钮
                setGraphicListener();
                // 商圈
                JSONArray branchsArray = teamData.getJSONArray("branchs");
                // Only the first branch is shown, and it is kept in branchData for the branch and
                // phone listeners; an empty or missing "branchs" array throws and ends the method
                // before either is wired.
                branchData = branchsArray.getJSONObject(0);
                branchNameText.setText(branchData.getString("branchName"));
                branchAddressText.setText(branchData.getString("address"));
                branchDistanceText.setText(branchData.getString("distance"));
                //点击商圈，进入商圈页
                setBranchClickListener();
                //点击电话按钮，进入拨号
                setPhoneListener();
                //填充系列信息
                JSONArray detailInfo = teamData.getJSONArray("detailInfo");
                // The series and goods-description text both come from the "detailInfo" array;
                // fillSeriesInfo reads entry 0 and, when present, entry 1.
                fillSeriesInfo(detailInfo);
            }
        }
    }


    // 保存商圈
    private JSONObject branchData;

    /**
     * 显示主图
     */
    protected void loadMainImage() {
        if (teamData != null) {

            // 主图
            RequestOptions options = new RequestOptions()
                    .m()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loadings_round)
                    .diskCacheStrategy(DiskCacheStrategy.a)
                    .priority(Priority.NORMAL);
            // The main image loads from the deal's "image" URL, with a placeholder while loading
            // and a separate drawable on error.
            Glide.with(this).load(teamData.optString("image", ""))
                    .apply(options)
                    .into(mainImageView);
            // 设置图片点击事件
            mainImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery uses every "detailImage" url for categories other than 1 and
                    // only the main image for category 1. categoryType is read at click time, so
                    // it reflects the deal that has loaded.
                    ArrayList<String> imageUrls = new ArrayList<>();
                    if (categoryType != 1) {
                        try {
                            JSONArray imagesArray = teamData.getJSONArray("detailImage");
                            for (int i = 0; i < imagesArray.length(); i++) {
                                JSONObject imageObject = imagesArray.getJSONObject(i);
                                imageUrls.add(imageObject.getString("url"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            imageUrls.add(teamData.getString("image"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty list, including one left empty by a JSON error, shows a toast
                    // instead of opening DetailPhotos.
                    if (imageUrls.size() > 0) {
                        Intent intent = new Intent(Detail.this, DetailPhotos.class);
                        intent.putStringArrayListExtra("imageList", imageUrls);
                        startActivity(intent);
                    } else {
                        showShortToast("商家没有上传相册");
                    }
                }
            });
        }
    }

    /**
     * 设置商圈点击事件
     */
    protected void setBranchClickListener() {
        // Wired only when fillCategoryInfo has stored a branch, which happens only for category 2.
        if (branchData != null) {
            branchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Detail.this, ShopMsg.class);
                    try {
                        // ShopMsg gets the coordinates, address, name and phone; a missing field
                        // stops filling the rest, but the activity still starts.
                        intent.putExtra("shopLat", branchData.getDouble("lat"));
                        intent.putExtra("shopLng", branchData.getDouble("lng"));
                        intent.putExtra("shopAddr", branchData.getString("address"));
                        intent.putExtra("shopName", branchData.getString("branchName"));
                        intent.putExtra("shopPhone", branchData.getString("phone"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 设置电话的监听
     */
    protected void setPhoneListener() {
        phoneImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // branchData is read at click time; this listener is set only after
                // fillCategoryInfo has stored it.
                String phone = branchData.optString("phone", "");
                if (!phone.equals("")) {
                    // 获取第一个电话号码拨打
                    try {
                        // Only the part before the first slash is dialled, so "123/456" gives
                        // "tel:123". ACTION_DIAL opens the dialler with the number filled in and
                        // does not place the call, and any exception shows a toast.
                        Uri uri = Uri.parse("tel:" + phone.split("/")[0]);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        showShortToast("拨号失败");
                    }
                }

            }
        });
    }


    /**
     * 填充商品信息
     */
    protected void fillSeriesInfo(JSONArray detailInfo) throws JSONException {
        if (detailInfo != null) {
            // 设置系列信息
            JSONArray seriesDescArray = detailInfo.getJSONObject(0).getJSONArray("cataValue");
            StringBuilder seriesInfo = new StringBuilder();
            // Builds one bullet line per name/value pair, adding the newline and next bullet only
            // between lines: pairs A=1 and B=2 give "● A  :  1\n● B  :  2", and an empty array
            // leaves just "● ".
            seriesInfo.append("● ");
            for (int i = 0; i < seriesDescArray.length(); i++) {
                if (i < seriesDescArray.length() - 1) {
                    seriesInfo.append(seriesDescArray.getJSONObject(i).getString("name") + "  :  ");
                    seriesInfo.append(seriesDescArray.getJSONObject(i).getString("value") + "\n● ");
                } else {
                    seriesInfo.append(seriesDescArray.getJSONObject(i).getString("name") + "  :  ");
                    seriesInfo.append(seriesDescArray.getJSONObject(i).getString("value"));
                }
            }
            seriesText.setText(seriesInfo.toString());
            //大于一个的话才添加产品描述
            if (detailInfo.length() > 1) {
                // 设置商品描述
                JSONArray goodsDescArray = detailInfo.getJSONObject(1).getJSONArray("cataValue");
                StringBuilder goodsDescStrings = new StringBuilder();
                for (int i = 0; i < goodsDescArray.length(); i++) {
                    goodsDescStrings.append("<p>");
                    // 值的内容
                    String value = goodsDescArray.getJSONObject(i).getString("value").replaceAll("\n", "<br>● ");
                    // A value longer than 120 characters is cut at the first "<br>" at or after
                    // index 120, or at 120 if there is none, and ends with an ellipsis; a
                    // 200-character value with a "<br>" at 130 keeps its first 130 characters.
                    if (value.length() > 120) {
                        goodsDescStrings.append("<span><font color=\"#ffc600\"><b>" + goodsDescArray.getJSONObject(i).getString("name") + "  :</b> </font></span><br>");
                        goodsDescStrings.append("<font color=\"#666666\">● " + value.substring(0, value.indexOf("<br>", 120) != -1 ? value.indexOf("<br>", 120) : 120) + "……</font>");
                    } else {
                        goodsDescStrings.append("<span><font color=\"#ffc600\"><b>" + goodsDescArray.getJSONObject(i).getString("name") + "  : </b></font></span><br>");
                        goodsDescStrings.append("<font color=\"#666666\">● " + value + "</font>");
                    }
                    goodsDescStrings.append("</p>");
                }
                // The assembled HTML, one paragraph per entry with a bold coloured name line above
                // the value, is rendered through Html.fromHtml.
                goodsDetailText.setText(Html.fromHtml(goodsDescStrings.toString()));
            }
        }
    }

    /**
     * 设置收藏监听
     */
    private void setCollectListeners() {
        if (teamData != null) {
            // 查看是否已经收藏过
            int isCollected = teamData.optInt("collection", 0);
            // A "collection" value of 1 starts with the uncollect icon showing; any other value,
            // including a missing one, shows the collect icon.
            if (isCollected == 1) {
                uncollectImageView.setVisibility(View.VISIBLE);
                collectImageView.setVisibility(View.GONE);
            } else {
                uncollectImageView.setVisibility(View.GONE);
                collectImageView.setVisibility(View.VISIBLE);
            }
            // 长按收藏，进入我的订单页
            collectImageView.setOnLongClickListener(new View.OnLongClickListener() {
                // Long-pressing either icon opens MyOrder with collectOrderState instead of
                // toggling, and returning true keeps the long press from also firing the click.
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Detail.this, MyOrder.class);
                    intent.putExtra("orderstate", collectOrderState);
                    startActivity(intent);
                    return true;
                }
            });
            // 长按取消收藏，进入我的订单页
            uncollectImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Detail.this, MyOrder.class);
                    intent.putExtra("orderstate", collectOrderState);
                    startActivity(intent);
                    return true;
                }
            });
            // 添加收藏
            collectImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collect and uncollect requests are sent only if ApiConfig.isNetworkAvailable.
                    // Otherwise a tap does nothing.
                    if (ApiConfig.isNetworkAvailable) {
                        // A successful add swaps the icons; an issuccess other than 1 keeps them
                        // and shows a toast. issuccess is read with getInt, so a response without
                        // it throws and shows nothing, whereas the cancel path treats a missing
                        // value as 0.
                        new BelmerexPostApi().addCollect(BelmeRexApplication.username, teamId, new Callback() {
                            @Override
                            public void onResult(String jsonString) {
                                try {
                                    JSONObject responseJson = new JSONObject(jsonString);
                                    if (responseJson.optInt("state", 0) == 1) {
                                        JSONObject data = responseJson.getJSONObject("data");
                                        if (data.getInt("issuccess") == 1) {
                                            // 切换按钮视图
                                            collectImageView.setVisibility(View.GONE);
                                            uncollectImageView.setVisibility(View.VISIBLE);
                                            showShortToast("收藏成功！");
                                        } else {
                                            showShortToast("已经收藏过该项目！");
                                        }
                                    } else {
                                        // A state other than 1 shows the server's err.msg or a
                                        // fallback text; a response without an "err" object throws
                                        // into the catch, and no toast appears.
                                        String errorMessage = responseJson.getJSONObject("err").optString("msg", "未知错误");
                                        showShortToast("" + errorMessage);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            // 取消收藏
            uncollectImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ApiConfig.isNetworkAvailable) {
                        // Mirrors the add path: success swaps the icons back, and the same state
                        // and err.msg handling applies to failures.
                        new BelmerexPostApi().cancelCollect(BelmeRexApplication.username, teamId, new Callback() {
                            @Override
                            public void onResult(String jsonString) {
                                try {
                                    JSONObject responseJson = new JSONObject(jsonString);
                                    if (responseJson.optInt("state", 0) == 1) {
                                        JSONObject data = responseJson.getJSONObject("data");
                                        if (data.optInt("issuccess", 0) == 1) {
                                            // 切换按钮视图
                                            collectImageView.setVisibility(View.VISIBLE);
                                            uncollectImageView.setVisibility(View.GONE);
                                            showShortToast("取消收藏成功！");
                                        } else {
                                            showShortToast("已经取消收藏过该项目！");
                                        }
                                    } else {
                                        String errorMessage = responseJson.getJSONObject("err").optString("msg", "未知错误");
                                        showShortToast(errorMessage);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * showLoading and hideLoading come from BaseActivity; the scroll view stays hidden until
     * showContent reverses both steps.
     */
    private void hideContent() {
        showLoading(null);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * May run twice per load, once from the detail callback and once from partnerHandler. Removing
     * the pending tick before posting keeps a single countdown loop, and scrollTo(0, 0) returns to
     * the top after the lists change the content height.
     */
    private void showContent() {
        hideLoading();
        scrollView.setVisibility(View.VISIBLE);
        countdownHandler.removeCallbacks(countdownTask);
        countdownHandler.postDelayed(countdownTask, 1000);
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onScroll(int y) {
        // The bar rests at mainLayout's top until the scroll offset passes it, then takes the
        // offset itself as its top: with mainLayout at 600, y 200 places it at 600 and y 900 at
        // 900.
        int barTop = Math.max(y, mainLayout.getTop());
        // layout() moves the bar while keeping its current width and height. The next layout pass
        // undoes the move, which is why the global layout listener calls onScroll again.
        fixationLayout.layout(0, barTop, fixationLayout.getWidth(), barTop + fixationLayout.getHeight());
    }

}
