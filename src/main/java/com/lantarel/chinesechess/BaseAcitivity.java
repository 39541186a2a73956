/*
 * Base activity that screens extend to set up a toolbar as the support action bar, place banner
 * and interstitial ads, and reapply the app locale when the toolbar is built and on every resume.
 * Its methods look up views by id, so subclasses must call initToolbar and initAds only after
 * setContentView has inflated a layout holding R.id.toolbar, R.id.my_progress and R.id.llforad.
 * The public fields keep those views so subclasses can use them afterwards.
 */
package com.lantarel.chinesechess;

import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import anti.ad.limit.activity.BaseActivity;
import anti.ad.limit.b;

import com.csgroup.chinesechess.R;

import unnamed.GameUtils;

public class BaseAcitivity extends BaseActivity {
	
	public Toolbar toolbar;
	public ActionBar actionBar;
	public ProgressBar pb;
	public FrameLayout llforad;

	public void initToolbar() {
        applyLocale();

		// init toolbar
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		actionBar = getSupportActionBar();
        pb = findViewById(R.id.my_progress);


        // The menu screen keeps the launcher icon in the bar, and every other screen shows an up
        // arrow instead.
        if (actionBar != null) {
            if (!(this instanceof MenuActivity)){
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
            }
            else {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(R.drawable.ic_launcher);
            }
        }
	}


	/**
	 * Both checks run independently, so when c() and d() both return true, two banners are
	 * requested into llforad, one for each ad unit string.
	 */
	public void displayBannerAds() {
        b adLimit = new b(this);
        if (adLimit.c()) {
            displayBannerAds(MenuActivity.mIsPremium, llforad, getString(R.string.ad_unit_home));
        }
        if (adLimit.d()) {
            displayBannerAds(MenuActivity.mIsPremium, llforad, getString(R.string.chinese_chess_applovin_ads_app_home));
        }
	}

    public void initAds() {
        llforad = findViewById(R.id.llforad);
        displayBannerAds();
    }

    private void loadinterads() {
        b adLimit = new b(this);
        if (adLimit.c()) {
            loadInters(MenuActivity.mIsPremium, getString(R.string.ad_unit_inter));
        }
        if (adLimit.d()) {
            loadInters(MenuActivity.mIsPremium, getString(R.string.chinese_chess_applovin_ads_app_inter));
        }
    }

    public void showInterx() {
        b adLimit = new b(this);
        if (adLimit.c()) {
            showInterAds(MenuActivity.mIsPremium, getString(R.string.ad_unit_inter));
        }
        if (adLimit.d()) {
            showInterAds(MenuActivity.mIsPremium, getString(R.string.chinese_chess_applovin_ads_app_inter));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLocale();
    }

    public void applyLocale() {
		GameUtils.applyLocale(this);
	}

}
