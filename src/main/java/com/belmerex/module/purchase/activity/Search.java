/*
 * Shows a search box and up to nine suggested keywords for the current city. onCreate shows
 * loading and starts a background thread that fetches the keywords into keywordData and then posts
 * an empty message. The handler runs on the main thread, hides loading and fills the keyword
 * views. A tapped keyword and a typed search both open SearchResult with the text in the "keyword"
 * extra.
 */
package com.belmerex.module.purchase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belmerex.BelmeRexApplication;
import com.belmerex.common.util.AddressApi;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseActivity {

    private Button searchButton;
    private EditText searchInput;
    private TextView keywordView1;
    private TextView keywordView2;
    private TextView keywordView3;
    private TextView keywordView4;
    private TextView keywordView5;
    private TextView keywordView6;
    private TextView keywordView7;
    private TextView keywordView8;
    private TextView keywordView9;
    /**
     * Holds the nine views in screen order; entry i of the reply's keyword list goes to the view
     * at index i.
     */
    private List<TextView> keywordViews;
    private AddressApi searchApi;
    /**
     * Written by the fetch thread before it posts the message, and read only in the handler after
     * that message arrives.
     */
    private JSONObject keywordData;
    
    /**
     * Created in a field initializer, so the handler is bound to the thread that builds the
     * activity and its messages are handled there, which lets it update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Loading is hidden first, so it goes away even when the reply is null or cannot
                // be parsed.
                hideLoading();

                // A null reply leaves all nine views with their layout text and no click
                // listeners.
                if (keywordData != null) {
                    JSONArray array = keywordData.getJSONObject("data")
                            .getJSONArray("keywordlist");
                    // Only nine views exist, so keywords past the ninth are not shown.
                    for (int i = 0; i < array.length() && i < keywordViews.size(); i++) {
                        final TextView keywordView = keywordViews.get(i);
                        JSONObject object = array.getJSONObject(i);
                        // keyword is final so each listener keeps the text of its own row.
                        final String keyword = object.getString("keyword");
                        keywordView.setText(keyword);
                        keywordView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Search.this, SearchResult.class);
                                intent.putExtra("keyword", keyword);
                                startActivity(intent);
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                // A parse failure stops the loop; views already filled keep their keyword and the
                // rest stay unchanged.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "搜索");
    };

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "搜索");
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchButton = (Button) findViewById(R.id.search_btn);
        searchInput = (EditText) findViewById(R.id.search_edt);
        keywordView1 = (TextView) findViewById(R.id.search_txt1);
        keywordView2 = (TextView) findViewById(R.id.search_txt2);
        keywordView3 = (TextView) findViewById(R.id.search_txt3);
        keywordView4 = (TextView) findViewById(R.id.search_txt4);
        keywordView5 = (TextView) findViewById(R.id.search_txt5);
        keywordView6 = (TextView) findViewById(R.id.search_txt6);
        keywordView7 = (TextView) findViewById(R.id.search_txt7);
        keywordView8 = (TextView) findViewById(R.id.search_txt8);
        keywordView9 = (TextView) findViewById(R.id.search_txt9);

        keywordViews = new ArrayList<>();
        keywordViews.add(keywordView1);
        keywordViews.add(keywordView2);
        keywordViews.add(keywordView3);
        keywordViews.add(keywordView4);
        keywordViews.add(keywordView5);
        keywordViews.add(keywordView6);
        keywordViews.add(keywordView7);
        keywordViews.add(keywordView8);
        keywordViews.add(keywordView9);

        findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shown before the fetch starts; only the handler hides it.
        showLoading(null);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so a box holding only spaces counts as empty.
                String keyword = searchInput.getText().toString().trim();
                if (keyword.length() == 0) {
                    Toast.makeText(Search.this, "请输入要搜索的关键字", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Search.this, SearchResult.class);
                    intent.putExtra("keyword", keyword);
                    startActivity(intent);
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                searchApi = new AddressApi();
                // The network call runs here, off the main thread, with the city id held by the
                // application object.
                keywordData = searchApi.getKeywords(BelmeRexApplication.cityId);
                handler.sendMessage(handler.obtainMessage());
            }
        }).start();
    }
}
