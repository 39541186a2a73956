/*
 * Main menu screen of the chess app: it styles the menu buttons, routes button and toolbar actions
 * to other screens, and manages a single in-app premium purchase that decides whether the ad
 * banner is shown. onCreate applies the saved locale, builds the layout and then initPurchaseNew,
 * whose billing callbacks funnel into updateUIFrom and updateUI. The static mIsPremium flag is
 * shared by the billing callbacks, the options menu and the ad area. Game-type dialogs turn the
 * chosen row into an integer chess_mode extra for PlayActivity, and a wake lock is acquired in
 * onResume and released in onPause.
 */
package com.lantarel.chinesechess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import anti.ad.limit.b;

import com.lantarel.adapter.ItemAdapter;
import com.lantarel.classes.Item;
import com.csgroup.chinesechess.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.BillingConnector;
import unnamed.BillingError;
import unnamed.BillingListener;
import unnamed.BillingResponse;
import unnamed.GameUtils;
import unnamed.ProductDetails;
import unnamed.Purchase;
import unnamed.PurchaseInfo;

/**
 * Menu screen built on BaseAcitivity, which supplies the toolbar, locale helpers and the llforad
 * ad container used here.
 */
public class MenuActivity extends BaseAcitivity {

    /**
     * Product id passed to the billing connector and compared, ignoring case, with the SKU of each
     * returned purchase.
     */
    String SKU_PREMIUM = "premium";

    String tag = "billingConnector";
    /**
     * Static, so it outlives recreate() after a language change; the shown code only ever sets it
     * to true.
     */
    static boolean mIsPremium;
    /**
     * Time in milliseconds of the last back press, used for the two-press exit.
     */
    private long back_pressed;
    /**
     * The dialog most recently shown by selectTypeGame or selectChessMode; its row click handlers
     * dismiss it through this field.
     */
    private AlertDialog alert;

    /**
     * Stays null until initPurchaseNew runs from onCreate, so buyUltimate only works after
     * onCreate.
     */
    BillingConnector billingConnector = null;

    /**
     * Created in onCreate but held only between onResume and onPause.
     */
    private PowerManager.WakeLock wl;

    /**
     * Rasterizes a drawable resource at the drawable's intrinsic width and height onto a new
     * bitmap.
     */
    private Bitmap loadBmp(int resId, int width, int height) {
        Drawable chesspieceDrawable = ContextCompat.getDrawable(
                ChessApplication.getAppContext(), resId);

        // Below Lollipop the drawable is wrapped and mutated so drawing it does not change state
        // shared with other uses of the same resource.
        chesspieceDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? DrawableCompat.wrap(chesspieceDrawable).mutate() : chesspieceDrawable;

        int chpieceIWidth = chesspieceDrawable.getIntrinsicWidth();
        int chpieceIHeight = chesspieceDrawable.getIntrinsicHeight();

        // ARGB_8888 keeps the alpha channel, so transparent areas stay transparent when the bitmap
        // is written as PNG.
        Bitmap chesspieceBitmap = Bitmap.createBitmap(
                chesspieceDrawable.getIntrinsicWidth(), chesspieceDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas chesspieceCanvas = new Canvas(chesspieceBitmap);

        chesspieceDrawable.setBounds(0, 0, chpieceIWidth, chpieceIHeight);
        chesspieceDrawable.draw(chesspieceCanvas);
        return chesspieceBitmap;
    }

    // Renders the piece drawables and saves them as PNG files on external storage.
    private void convertSVGToPNG() {

        // Fixed order of 14 images; che, ma and pao each fill two slots (0/1, 2/3, 4/5), and the
        // rest are one image each.
        Bitmap bitmaps[] = new Bitmap[14];
        bitmaps[0] = loadBmp(R.drawable.che, 145, 145);
        bitmaps[1] = loadBmp(R.drawable.che, 145, 145);
        bitmaps[2] = loadBmp(R.drawable.ma, 145, 145);
        bitmaps[3] = loadBmp(R.drawable.ma, 145, 145);
        bitmaps[4] = loadBmp(R.drawable.pao, 145, 145);
        bitmaps[5] = loadBmp(R.drawable.pao, 145, 145);
        bitmaps[6] = loadBmp(R.drawable.bing, 145, 145);
        bitmaps[7] = loadBmp(R.drawable.zu, 145, 145);
        bitmaps[8] = loadBmp(R.drawable.shuai, 145, 145);
        bitmaps[9] = loadBmp(R.drawable.jiang, 145, 145);
        bitmaps[10] = loadBmp(R.drawable.r_shi, 145, 145);
        bitmaps[11] = loadBmp(R.drawable.b_shi, 145, 145);
        bitmaps[12] = loadBmp(R.drawable.r_xiang, 145, 145);
        bitmaps[13] = loadBmp(R.drawable.b_xiang, 145, 145);

        int i = 0;
        // The condition tests i while the header advances k, and i is increased at the end of the
        // body, so both stay equal: bitmaps[3] is written to 3.png, ending with 13.png.
        for (int k = 0; i < 14; k++) {
            Bitmap bitmap = bitmaps[i];

            // Files go to an img folder under a directory named after the app string on external
            // storage.
            String path = Environment.getExternalStorageDirectory() + "/"
                    + getString(R.string.app_name) + "/img/" + k + ".png";
            File file = new File(path);
            // Creates the folder on first use; a failure here shows up as an exception when the
            // stream is opened below.
            file.getParentFile().mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(
                        file);
                // PNG is lossless, so the quality value 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90,
                        out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    /**
     * Builds and registers the billing connector for the premium product; must run after llforad
     * is set, since the callbacks end in updateUI.
     */
    private void initPurchaseNew() {
        List<String> skuList = new ArrayList<String>();
        skuList.add(SKU_PREMIUM);

        // One in-app SKU and no subscriptions; with auto refresh enabled, existing purchases are
        // reported back through onPurchasesRestored.
        billingConnector =
                new BillingConnector(this, getString(R.string.chinese_chess_base_64)).setVerifier(null)
                        .setSkus(skuList).setSubscriptionSkus(null)
                        .enableAutoRefresh().enablePendingPurchases().enableAutoAcknowledge().build();
        billingConnector.setListener(new BillingListener() {
            @Override
            public void onBillingError(@NonNull BillingConnector connector, @NonNull BillingError error) {
                // An already-owned error is skipped; any other error refreshes the ad area with no
                // purchases, leaving mIsPremium as it was.
                if (error.getResponseCode() != BillingResponse.ITEM_ALREADY_OWNED) {
                    updateUIFrom(null);
                }
            }

            @Override
            public void onProductsPurchased(@NonNull List<Purchase> purchases) {
                // New purchases and restored purchases both go through updateUIFrom, so either one
                // can unlock premium.
                updateUIFrom(purchases);
            }

            // Acknowledgement, consumption and product details need no UI change here.
            @Override
            public void onPurchaseAcknowledged(@NonNull final Purchase purchase) {
            }

            @Override
            public void onPurchaseConsumed(@NonNull Purchase purchase) {

            }

            @Override
            public void onProductsFetched(@NonNull final List<ProductDetails> details) {
            }

            @Override
            public void onPurchasesRestored(@NonNull PurchaseInfo info, @NonNull List<Purchase> purchases, boolean areActive) {
                updateUIFrom(purchases);
            }
        });
    }

    /**
     * Premium hides the ad container; otherwise the container is shown and a banner is requested.
     */
    private void updateUI() {
        if (MenuActivity.mIsPremium) {
            llforad.setVisibility(View.GONE);
        } else {
            b.b().e(this, false);
            llforad.setVisibility(View.VISIBLE);
            displayBannerAds();
        }
    }

    /**
     * Sets premium if any purchase's SKU matches, for example a list holding one premium purchase
     * sets the flag and hides the banner. Null or empty lists change nothing, and the flag is
     * never cleared here, so updateUI always runs with the current value.
     */
    private void updateUIFrom(List<Purchase> purchaseList) {
        if (purchaseList != null && !purchaseList.isEmpty()) {

            for (Purchase purchase : purchaseList) {
                String sku = purchase.getSku();
                if (sku.equalsIgnoreCase(SKU_PREMIUM)) {
                    mIsPremium = true;
                }
            }
        }
        updateUI();
    }

    /**
     * Starts the purchase flow for the premium SKU through the connector built in initPurchaseNew.
     */
    public void buyUltimate() {
        billingConnector.purchase(this, SKU_PREMIUM);
    }

    /**
     * Uses the counter first_sugesst. On the first call (0) it stores 1 and shows nothing. While
     * it is 1 the dialog appears on every call. Cancel stores 5, which suppresses the dialog for
     * good, and OK leaves the counter unchanged.
     */
    public void suggestBuy(final Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        int cout = sharedPreferences.getInt("first_sugesst", 0);
        System.out.println("xxx cout" + cout);
        if (cout < 1) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putInt("first_sugesst", cout + 1).commit();
            return;
        }
        if (cout == 5) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Hate Advertising ?")
                .setMessage(
                        "You hate advertising and want using unlimted "
                                + "Chess application, you can buy ultimate version.")
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                buyUltimate();
                            }
                        })
                .setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                PreferenceManager
                                        .getDefaultSharedPreferences(activity)
                                        .edit().putInt("first_sugesst", 5)
                                        .commit();
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Does nothing when the code matches the saved locale. Otherwise it saves the code, applies it
     * and recreates the screen so views are rebuilt with the new language.
     */
    private void changeLanguage(String code) {
        String currentLocale = GameUtils.getSavedLocale(this);
        if (currentLocale.equals(code)) {
            return;
        }
        GameUtils.saveLocalePreference(this, code);
        applyLocale();
        recreateAcvitiy();
    }

    @Override
    public void onBackPressed() {
        // Exits only if the previous press was under 2000 ms ago. The timestamp is updated on
        // every press: presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms show the
        // toast twice.
        if (this.back_pressed + 2000L > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Press back again to exit",
                    Toast.LENGTH_SHORT).show();
        }
        this.back_pressed = System.currentTimeMillis();
    }

    /**
     * Dispatches by view id: the two play buttons open the game-type dialog with their type
     * string, the flag buttons switch language, and the others start their screens.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.StartButtonPreferences) {
            startActivity(new Intent(this, ChessPreferences.class));
        } else if (v.getId() == R.id.StartButtonPlay2) {
            selectTypeGame("co_up");
        } else if (v.getId() == R.id.StartButtonPlay) {
            selectTypeGame("co_thuong");
        } else if (v.getId() == R.id.CreatePuzzleButton) {
            startActivity(new Intent(this, CreatePuzzleActivity.class));
        } else if (v.getId() == R.id.PuzzleButton) {
            startActivity(new Intent(this, ListPuzzleActivity.class));
        } else if (v.getId() == R.id.StartButtonICS) {
            startActivity(new Intent(this, ListRoomActivity.class));
        } else if (v.getId() == R.id.vnButton) {
            changeLanguage("vi");
        } else if (v.getId() == R.id.usButton) {
            changeLanguage("en");
        }
    }

    @Override
    @SuppressLint("InvalidWakeLockTag")
    public void onCreate(Bundle savedInstanceState) {

        // Locale is applied before super.onCreate and before the layout is inflated, so the menu
        // text uses the saved language.
        applyLocale();

        super.onCreate(savedInstanceState);

        // The window flag keeps the screen on; the wake lock created next is not acquired until
        // onResume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(
                Context.POWER_SERVICE);
        this.wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

        // Puzzle data is prepared through GameUtils before the menu appears.
        GameUtils.extractPuzzlesIfEmpty(this);

        setContentView(R.layout.activity_menu);

        initToolbar();

        // The title is wrapped in a white font tag and parsed with Html.fromHtml to colour the
        // toolbar text.
        String title = "<font color=\"#ffffff\">" + getTitle() + "</font>";
        actionBar.setTitle(Html.fromHtml(title));

        // One Typeface is loaded from assets and shared by all six menu buttons.
        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonts/GoodDog.otf");
        Button btn1 = findViewById(R.id.StartButtonPlay);
        btn1.setTypeface(typeface);

        Button btn2 = findViewById(R.id.StartButtonPlay2);
        btn2.setTypeface(typeface);
        Button ics = findViewById(R.id.StartButtonICS);
        ics.setTypeface(typeface);
        Button pre = findViewById(R.id.StartButtonPreferences);
        pre.setTypeface(typeface);
        Button puzzle = findViewById(R.id.PuzzleButton);
        puzzle.setTypeface(typeface);

        Button createPuzzle = findViewById(R.id.CreatePuzzleButton);
        createPuzzle.setTypeface(typeface);

        // Must be assigned before initPurchaseNew, because billing callbacks can call updateUI,
        // which uses llforad.
        llforad = findViewById(R.id.llforad);

        initPurchaseNew();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_start, menu);

        // The buy entry follows mIsPremium as it stands when the menu is inflated.
        if (mIsPremium) {
            menu.findItem(R.id.menu_buy).setVisible(false);
        } else {
            menu.findItem(R.id.menu_buy).setVisible(true);
        }

        menu.findItem(R.id.menu_information).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_more).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // A background task downloads puzzles using this activity as context; super.onDestroy runs
        // without waiting for it.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                GameUtils.downloadPuzzles(MenuActivity.this);
                return null;
            }
        }.execute();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // This is a separate if, so a settings selection also runs through the else-if chain below
        // without matching it.
        if (menuItem.getItemId() == R.id.menu_setting) {
            startActivity(new Intent(this, ChessPreferences.class));
        }
        if (menuItem.getItemId() == R.id.menu_share) {
            // Plain-text share whose message includes a store listing URL built from this package
            // name.
            Intent intent = new Intent();
            String appName = getString(R.string.app_name);
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", "I recommend " + appName
                    + ". Visit the links from your android device. " + appName
                    + " ( https://play.google.com/store/apps/details?id=" + getPackageName() + " )");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "Share via"));
        } else if (menuItem.getItemId() == R.id.menu_rate) {
            Toast.makeText(this, "Please rate me, Thank you very much !",
                    Toast.LENGTH_SHORT).show();
            String packageName = getPackageName();
            // Tries the market scheme first and falls back to the web store page when no app
            // handles it.
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri
                        .parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent("android.intent.action.VIEW", Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + packageName)));
            }
        } else if (menuItem.getItemId() == R.id.menu_buy) {
            buyUltimate();
        } else if (menuItem.getItemId() == R.id.menu_contact) {
            // Package info is used only to put the version code into the mail subject.
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"developer@mail.example"});
            emailIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    "Contact From " + getString(R.string.app_name) + " - "
                            + getPackageName() + " - "
                            + packageInfo.versionCode);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            // The chooser throws ActivityNotFoundException when nothing can send mail; that case
            // shows a toast instead.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(this, "There are no email clients installed.",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (menuItem.getItemId() == R.id.menu_information) {
            startActivity(new Intent("android.intent.action.VIEW", Uri
                    .parse("https://developer.example/")));
        }
        // Every branch falls through to the superclass and returns its result.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released here to pair with the acquire in onResume, so the lock is held only while the
        // screen is in the foreground.
        this.wl.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.wl.acquire();
    }

    /**
     * From Honeycomb on the activity is recreated in place; older versions start a new
     * MenuActivity with a fade and finish this one.
     */
    public void recreateAcvitiy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.recreate();
        } else {
            startActivity(new Intent(this, MenuActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    /**
     * Shows a two-row dialog (play against the device or against a friend); each row's icon key is
     * "s" plus the saved pieceSet preference, defaulting to "0".
     */
    private void selectTypeGame(String typeGame) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(GameUtils.getLocalizedString(R.string.select_type_game, this));

        builder.setIcon(R.drawable.ic_launcher);
        ListView listView = new ListView(getBaseContext());
        // Transparent cache colour hint over a white background, so scrolling does not show a dark
        // cache colour.
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setBackgroundColor(Color.WHITE);
        List<Item> items = new ArrayList<Item>();
        int defPiece = 0;
        String pieceSetName = sp.getString("pieceSet", defPiece + "");
        items.add(new Item("s" + pieceSetName, GameUtils.getLocalizedString(R.string.play_with_android, this)));
        items.add(new Item("s" + pieceSetName, GameUtils.getLocalizedString(R.string.play_with_friend, this)));
        ItemAdapter adapter = new ItemAdapter(getBaseContext(), items);
        adapter.setPieceSet("piece_set");
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                // First entry plays against the device, second against a friend.
                int chessMode;
                // co_thuong maps rows to modes 0 and 10, and any other type to 1 and 11; for
                // example, co_up with the second row gives 11.
                if (typeGame.equals("co_thuong")) {
                    chessMode = position == 0 ? 0 : 10;
                } else {
                    chessMode = position == 0 ? 1 : 11;
                }

                Intent intent = new Intent(MenuActivity.this,
                        PlayActivity.class);
                intent.putExtra("chess_mode", chessMode);
                startActivity(intent);
                // alert is set to this dialog before it is shown, so it is the dialog being
                // dismissed here.
                alert.dismiss();
            }
        });
        builder.setView(listView);
        this.alert = builder.create();
        this.alert.show();
    }

    /**
     * Three-row dialog whose row position (0 normal, 1 hide, 2 puzzle) is passed straight through
     * as chess_mode; what happens next depends on which button opened it.
     */
    private void selectChessMode(final View sourceView) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lb_play_type));
        builder.setIcon(R.drawable.ic_launcher);
        ListView listView = new ListView(getBaseContext());
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setBackgroundColor(Color.WHITE);
        List<Item> items = new ArrayList<Item>();
        String pieceSet = prefs.getString("pieceSet", 0 + "");
        items.add(new Item("s" + pieceSet, getString(R.string.lb_chess_normal)));
        items.add(new Item("s" + pieceSet, getString(R.string.lb_chess_hide)));
        items.add(new Item("s" + pieceSet, getString(R.string.lb_chess_puzzle)));
        ItemAdapter adapter = new ItemAdapter(getBaseContext(), items);
        adapter.setPieceSet("piece_set");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // The dialog is dismissed first, so it is closed whichever branch below runs.
                alert.dismiss();

                if (sourceView.getId() == R.id.StartButtonPlay) {
                    Intent intent = new Intent(MenuActivity.this,
                            PlayActivity.class);
                    intent.putExtra("chess_mode", position
                    );
                    startActivity(intent);
                }
                if (sourceView.getId() == R.id.StartButtonPlay2) {
                    Intent intent = new Intent(MenuActivity.this,
                            PlayActivity.class);
                    // Only the StartButtonPlay2 path sets isNet, to false.
                    intent.putExtra("isNet", false);
                    intent.putExtra("chess_mode",
                            position);
                    startActivity(intent);
                }
                if (sourceView.getId() == R.id.StartButtonICS) {
                    // The StartButtonICS path starts no game and only shows a server-down message.
                    Toast.makeText(getBaseContext(), getString(R.string.ms_server_donw),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setView(listView);
        this.alert = builder.create();
        this.alert.show();
    }
}
