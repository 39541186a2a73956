/*
 * Checks MenuActivity under Robolectric: start builds and idles a menu, in reads a string under a
 * chosen language through a configuration context, and text reads a button label. The tests cover
 * switching between Vietnamese and English words, the choice carrying into a newly started menu,
 * the intents and fallbacks of the toolbar actions, and the ad row that stays when a purchase ends
 * unpaid.
 */
package com.lantarel.chinesechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.csgroup.chinesechess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.GameUtils;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Idles the main looper after setup so work the menu posts at start has run before the checks.
     */
    private static ActivityController<MenuActivity> start() {
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /**
     * Copies the current configuration, sets the locale and reads the string through a new
     * context, leaving the app's own configuration unchanged.
     */
    private static String in(String language, int id, Context context) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(new Locale(language));
        return context.createConfigurationContext(conf).getString(id);
    }

    private static String text(MenuActivity menu, int id) {
        return ((Button) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void languageButtonsSwitchTheMenuWords() {
        ActivityController<MenuActivity> menu = start();
        Context app = menu.get().getApplicationContext();
        String viPlay = in("vi", R.string.start_play, app);
        String enPlay = in("en", R.string.start_play, app);
        // The two translations must differ, or the label checks could not tell the languages
        // apart.
        assertNotEquals(viPlay, enPlay);
        assertEquals(viPlay, text(menu.get(), R.id.StartButtonPlay));

        // The US button saves en, relabels the buttons in place and retitles the toolbar's setting
        // item.
        menu.get().findViewById(R.id.usButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", GameUtils.getSavedLocale(app));
        assertEquals(enPlay, text(menu.get(), R.id.StartButtonPlay));
        assertEquals(in("en", R.string.menu_setting, app),
                menu.get().toolbar.getMenu().findItem(R.id.menu_setting).getTitle().toString());

        // A menu started afterwards reads the saved locale and opens in English; its VN button
        // then saves vi back.
        ActivityController<MenuActivity> next = start();
        assertEquals(enPlay, text(next.get(), R.id.StartButtonPlay));
        next.get().findViewById(R.id.vnButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vi", GameUtils.getSavedLocale(app));
        assertEquals(viPlay, text(next.get(), R.id.StartButtonPlay));
    }

    @Test
    public void menuActionsStartTheirIntents() {
        MenuActivity menu = start().get();
        ShadowActivity screen = shadowOf(menu);
        String market = "market://details?id=" + menu.getPackageName();
        String web = "http://play.google.com/store/apps/details?id=" + menu.getPackageName();

        // More opens a popup list rather than starting anything; its titles are read from the
        // adapter in order.
        menu.toolbar.getMenu().performIdentifierAction(R.id.menu_more, 0); // More opens its list
        shadowOf(Looper.getMainLooper()).idle();
        ListView more = (ListView) shadowOf(menu.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < more.getAdapter().getCount(); i++) titles.add(((MenuItem) more.getAdapter().getItem(i)).getTitle().toString());
        assertEquals(Arrays.asList(menu.getString(R.string.menu_share), menu.getString(R.string.menu_rate), menu.getString(R.string.menu_contact),
                menu.getString(R.string.menu_setting), menu.getString(R.string.menu_buy)), titles);
        // The first item, share, starts a chooser wrapping an ACTION_SEND intent.
        more.performItemClick(null, 0, 0);
        Intent share = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Until checkActivities is turned on, Robolectric records started intents without looking
        // for a handler, so rate opens the market link and contact a chooser around a
        // message/rfc822 intent.
        screen.clickMenuItem(R.id.menu_rate);
        assertEquals(market, screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.menu_contact);
        Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        screen.clickMenuItem(R.id.menu_information);
        assertEquals(Intent.ACTION_VIEW, screen.getNextStartedActivity().getAction());
        screen.clickMenuItem(R.id.menu_setting);
        assertEquals(ChessPreferences.class.getName(),
                screen.getNextStartedActivity().getComponent().getClassName());

        // A device with a browser but no market and no mail app.
        shadowOf(menu.getApplication()).checkActivities(true);
        // Only the store's web page resolves, to a fake browser, so the market link and mail
        // intents find no handler.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With the market link unresolved, rate falls back to the store's web page.
        screen.clickMenuItem(R.id.menu_rate);
        assertEquals(web, screen.getNextStartedActivity().getDataString());
        // With no mail handler, contact shows a toast instead of starting anything.
        screen.clickMenuItem(R.id.menu_contact);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseAnsweredUnpaidKeepsTheAds() {
        MenuActivity menu = start().get();
        // Once the buy flow is answered on the looper, the premium flag stays false, so the ad
        // row, its banner and the buy item all stay visible.
        shadowOf(menu).clickMenuItem(R.id.menu_buy);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MenuActivity.mIsPremium);
        assertEquals(View.VISIBLE, menu.llforad.getVisibility());
        TextView banner = (TextView) menu.llforad.getChildAt(0);
        assertTrue(banner.isShown());
        assertTrue(banner.getText().toString().startsWith("Ad "));
        assertTrue(menu.toolbar.getMenu().findItem(R.id.menu_buy).isVisible());
    }
}
