/*
 * Shows search results for one keyword under two tabs, backed by FragmentTeam and FragmentShop,
 * and both fragments get the keyword in their arguments. The team fragment is added on create. The
 * shop fragment is added the first time its tab is tapped, and later taps only hide one fragment
 * and show the other. updateTabs disables the tab already showing, so a tap can only come from the
 * other tab.
 */
package com.belmerex.module.purchase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.belmerex.module.BaseActivity;
import com.valtarel.belmerex.R;

public class SearchResult extends BaseActivity {

    private ImageView backView;
    private TextView titleView;
    private TextView teamTab;
    private TextView shopTab;
    private String keyword;
    private Fragment teamFragment;
    private Fragment shopFragment;
    /**
     * Records which tab is current and is passed to updateTabs on each change.
     */
    private boolean showTeam = true;
    /**
     * True until the first switchFragment call, which adds its fragment without hiding anything
     * because no fragment has been added yet.
     */
    private boolean firstShow = true;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(this, "搜索结果");
    };

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "搜索结果");
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is not handed on, so no old fragments come back beside the ones initData adds.
        super.onCreate(null);
        setContentView(R.layout.activity_search_result);

        titleView = (TextView) findViewById(R.id.search_result_title);
        teamTab = (TextView) findViewById(R.id.search_resulp_teamtxt);
        shopTab = (TextView) findViewById(R.id.search_resulp_shoptxt);

        // 初始化界面数据
        initData();

        // 初始化监听器
        initListeners();
    }

    /**
     * Left empty so the views' prior state is not restored either; the fragments are rebuilt by
     * initData on each create.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // 不恢复保存的状态
    }

    private void initData() {
        Intent intent = getIntent();
        keyword = intent.getStringExtra("keyword");
        titleView.setText(keyword);

        // 创建对应fragment
        teamFragment = new FragmentTeam();
        shopFragment = new FragmentShop();

        // Both fragments share this one Bundle as their arguments.
        Bundle bundle = new Bundle();
        bundle.putString("keyword", keyword);
        teamFragment.setArguments(bundle);
        shopFragment.setArguments(bundle);
        // On this first call firstShow is true and the team fragment is not yet added, so it is
        // only added.
        switchFragment(shopFragment, teamFragment);
        // The deals tab is disabled from the start, so tapping it cannot hide the shops fragment
        // before it is added (it would then be added hidden).
        updateTabs(showTeam);
    }

    private void initListeners() {
        findViewById(R.id.search_result_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        teamTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeam = true;
                updateTabs(showTeam);
                switchFragment(shopFragment, teamFragment);
            }
        });

        shopTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeam = false;
                updateTabs(showTeam);
                switchFragment(teamFragment, shopFragment);
            }
        });

    }

    /**
     * Handles three cases. The first call adds the target alone. A later call for a fragment not
     * yet added hides the current one and adds the target. Otherwise both fragments exist, and the
     * current one is hidden while the target is shown. Traced: create adds team, a shop tab tap
     * hides team and adds shop, and a later team tab tap hides shop and shows team.
     */
    private void switchFragment(Fragment from, Fragment to) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!to.isAdded()) {
            if (firstShow) {
                firstShow = false;
                ft.add(R.id.search_result_frame, to).commit();
            } else {
                ft.hide(from)
                        .add(R.id.search_result_frame, to).commit();
            }
        } else {
            ft.hide(from).show(to).commit();
        }
    }

    /**
     * The parameter shadows the field of the same name. The current tab gets red text and its
     * selected background, and the other tab gets white text and its unselected background.
     */
    private void updateTabs(boolean showTeam) {
        if (showTeam) {
            teamTab.setTextColor(getResources().getColor(R.color.red_buy));
            teamTab.setBackgroundResource(R.drawable.search_resulp_team);
            shopTab.setEnabled(true);
            teamTab.setEnabled(false);

            shopTab.setTextColor(getResources().getColor(R.color.white));
            shopTab.setBackgroundResource(R.drawable.search_resulp_shopno);
        } else {
            teamTab.setTextColor(getResources().getColor(R.color.white));
            teamTab.setBackgroundResource(R.drawable.search_resulp_teamno);
            teamTab.setEnabled(true);
            shopTab.setEnabled(false);

            shopTab.setTextColor(getResources().getColor(R.color.red_buy));
            shopTab.setBackgroundResource(R.drawable.search_resulp_shop);
        }
    }

}
