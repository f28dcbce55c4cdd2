/*
 * Shows the overall rating and comment list for one item, identified by the "teamid" extra.
 * onCreate shows a loading indicator and calls loadComments. loadComments asks
 * BelmerexApi.getFeedbackList, and its callback fills the count, score and rating bar. It then
 * builds one map per feedback entry for RatingAdapter, or shows the empty view when there are
 * none. State 2 shows the server's error message.
 */
package com.belmerex.module.purchase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.adapter.RatingAdapter;
import com.belmerex.common.util.Callback;
import com.belmerex.common.util.PriceFormatter;
import com.belmerex.common.util.BelmerexApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rating extends BaseActivity {
    private RatingBar ratingBar;
    private TextView scoreView;
    private TextView countView;
    private ImageView backView;
    private Intent intent;
    private int teamId ;
    private JSONObject response;
    private ListView commentList;

    private String totalCount;
    private String totalScore;

    private TextView emptyView;

    /**
     * Rows for RatingAdapter with the keys name, time, score, comment and userimg; the list is
     * only appended to and never cleared, and loadComments runs once, from onCreate.
     */
    private List<Map<String,Object>> comments = new ArrayList<Map<String, Object>>();

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "评价列表");
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onPageStart(this, "评价列表");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        scoreView = (TextView) findViewById(R.id.rating_sore);
        countView = (TextView) findViewById(R.id.rating_num);
        backView = (ImageView) findViewById(R.id.rating_back);
        commentList = (ListView) findViewById(R.id.rating_comment_list);
        emptyView = (TextView) findViewById(R.id.rating_comment_null);

        intent = getIntent();
        // Default 0 is passed to the API unchanged when the extra is missing.
        teamId = intent.getIntExtra("teamid",0);
        // The loading indicator is hidden in the callback, also when the response is not valid JSON.
        showLoading(null);
        loadComments(teamId);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Rating.this.finish();
            }
        });

    }

    /**
     * 加载评论列表
     */
    private void loadComments(int teamId) {

        BelmerexApi belmerexApi = new BelmerexApi();
        belmerexApi.getFeedbackList(BelmeRexApplication.username,teamId,new Callback() {
            @Override
            public void onResult(String json) {
                try {
                    response = new JSONObject(json);
                    hideLoading();
                    int state = response.getInt("state");
                    // State 1 fills the screen and state 2 shows err.msg; any other state hides
                    // the loading indicator and shows nothing.
                    if (state == 1){
                        JSONObject data = response.getJSONObject("data");
                        totalCount = data.getString("totalcount");
                        totalScore = data.getString("totalscore");

                        countView.setText(""+totalCount+"");
                        scoreView.setText(PriceFormatter.format(totalScore));
                        // totalscore must be numeric text, because it is parsed as a float for the
                        // bar; for example, "4.5" fills four and a half stars while the text goes
                        // through PriceFormatter.
                        ratingBar.setRating(Float.valueOf(totalScore));

                        JSONArray feedbacklist = data.getJSONArray("feedbacklist");
                        // An empty feedback list swaps the list for the empty-message view, so
                        // only one of the two is visible.
                        if(feedbacklist.length()==0){
                            emptyView.setVisibility(View.VISIBLE);
                            commentList.setVisibility(View.GONE);
                        }else{
                            commentList.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            for (int i = 0; i < feedbacklist.length(); i++) {
                                Map<String ,Object> map = new HashMap<>();
                                JSONObject feedBack = feedbacklist.getJSONObject(i);
                                map.put("name",feedBack.getString("username"));
                                map.put("time",feedBack.getString("createtime"));
                                map.put("score",feedBack.getString("score"));
                                map.put("comment",feedBack.getString("comment"));
                                // userimg is optional and defaults to an empty string, while the
                                // other four fields are required. If one is missing, JSONException
                                // jumps to the catch, which shows "加载失败" and never sets the
                                // adapter.
                                map.put("userimg",feedBack.optString("userimg",""));
                                comments.add(map);
                            }
                            //绑定适配器
                            commentList.setAdapter(new RatingAdapter(Rating.this, comments));
                        }
                    }else if(state == 2){
                        Toast.makeText(Rating.this,response.getJSONObject("err").getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideLoading();
                    Toast.makeText(Rating.this, "加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
