/*
 * Stand-in for the ad SDK's base activity (not the real ad SDK): the app's AppCompatActivity base,
 * which fills a banner slot with a plain placeholder and counts interstitials, unless premium.
 */
package anti.ad.limit.activity;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
	public int interShown;

	public void displayBannerAds(boolean premium, FrameLayout slot, String unitId) {
		if (premium || slot == null) {
			return;
		}
		slot.removeAllViews();
		TextView banner = new TextView(this);
		banner.setText("Ad " + unitId);
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
		banner.setMinHeight(100);
		slot.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void loadInters(boolean premium, String unitId) {
	}

	public void showInterAds(boolean premium, String unitId) {
		if (!premium) {
			interShown++;
		}
	}
}
