/*
 * Shows the server's list of rooms, lets the user join one or open a new one in a chosen chess
 * mode, and asks once for a player name stored in shared preferences. RoomFetchTask runs on each
 * resume, on pull to refresh and on the refresh menu item. It fetches the list over HTTP off the
 * main thread, then on the main thread drops this device's own entry, pads the rows and replaces
 * both the list field and the adapter. Both the join path and the new-room path end in startPlay,
 * which builds the PlayActivity intent.
 */
package com.lantarel.chinesechess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lantarel.adapter.ItemAdapter;
import com.lantarel.adapter.SocketMessageAdapter;
import com.lantarel.classes.Item;
import com.lantarel.classes.SocketMessage;
import com.csgroup.chinesechess.R;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.GameUtils;
import unnamed.JsonHelper;

public class ListRoomActivity extends BaseAcitivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "chess:wakeup");

        setContentView(R.layout.activity_list_room);
        // Shown only when a finished fetch produces no rows, and hidden while a fetch is running.
        tv = findViewById(R.id.tv_no_rom);
        tv.setTextColor(GameUtils.highlightColor);

        GameUtils.relaxStrictMode();

        // Shows a dialog that cannot be cancelled, and only when no player name has been stored
        // yet.
        inputName();

        String html = "<font color=\"#ffffff\">" + getTitle() + "</font>";
        getSupportActionBar().setTitle(Html.fromHtml(html));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv = findViewById(R.id.listView1);

        // Starts with the empty list; the first completed fetch swaps in a new adapter.
        SocketMessageAdapter socketMessageAdapter = new SocketMessageAdapter(this, list);
        lv.setAdapter(socketMessageAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the field list, which RoomFetchTask replaces together with the adapter, so
                // i matches the rows currently shown. The offline padding rows have no room to join.
                SocketMessage socketMessage = list.get(i);
                if (socketMessage.isOffline()) return;
                // Joins as PARTNER, passing the room's id and chess mode, both taken from the
                // server entry.
                startPlay(SocketMessage.PARTNER, socketMessage.getRoomID(), socketMessage.getChessMode());
            }
        });

        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a fresh task; its onPreExecute shows the spinner and its
                // onPostExecute clears it.
                new RoomFetchTask().execute();
            }
        });

        initAds();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_room, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_new) {
            selectChessMode();
        }
        if (menuItem.getItemId() == R.id.menu_rf) {
            new RoomFetchTask().execute();
        }

        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        wl.release();
    }

    public void onResume() {
        super.onResume();
        wl.acquire();

        // Runs on every resume, including the first one after onCreate, so the list loads without
        // user action.
        new RoomFetchTask().execute();
    }

    /**
     * The tapped row index becomes the chess mode: row 0 gives mode 0 and row 1 gives mode 1,
     * which startPlay opens as a local game.
     */
    private void selectChessMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lb_play_type));
        builder.setIcon(R.drawable.ic_launcher);

        ListView listView = new ListView(getBaseContext());
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setBackgroundColor(Color.WHITE);

        List<Item> list = new ArrayList<Item>();
        // Both rows use the same icon key, "s" followed by the pieceSet preference, for example
        // "s0" when that preference is unset.
        list.add(new Item("s" + prefs.getString("pieceSet", "0"), getString(R.string.lb_chess_normal)));
        list.add(new Item("s" + prefs.getString("pieceSet", "0"), getString(R.string.lb_chess_hide)));

        ItemAdapter itemAdapter = new ItemAdapter(getBaseContext(), list);
        itemAdapter.setPieceSet("piece_set");
        listView.setAdapter(itemAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                alert.dismiss();
                // A new room uses this device's Android id as its room id, which is why the fetch
                // drops the entry under that key.
                startPlay(SocketMessage.OWNER, GameUtils.getAndroidId(getBaseContext()), i);
            }
        });

        builder.setView(listView);
        alert = builder.create();
        alert.show();
    }

    /**
     * chessMode 1 starts PlayActivity with isNet false and no player type or room. Any other mode
     * starts a network game and passes the player type and the room id as "device".
     */
    public void startPlay(int playerType, String roomID, int chessMode) {
        if (chessMode == 1) {
            Intent intent = new Intent(this, PlayActivity.class);
            intent.putExtra("isNet", false);
            intent.putExtra("chess_mode", chessMode);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PlayActivity.class);
            intent.putExtra("isNet", true);
            intent.putExtra("playerType", playerType);
            intent.putExtra("chess_mode", chessMode);
            intent.putExtra("device", roomID);
            startActivity(intent);
        }
    }

    /**
     * Returns at once when a name is already stored; the empty if branch lets the empty-name case
     * fall through to the dialog.
     */
    private void inputName() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String currentPlayerName = prefs.getString("play_name", "");
        if (currentPlayerName.equals(""))
            ;
        else
            return;

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Player Name");
        alert.setCancelable(false);

        alert.setIcon(R.drawable.ic_launcher);

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Please input your name");
        alert.setView(input);

        // Empty or whitespace-only input reopens the dialog by calling this method again, so the
        // user cannot get past it without a name. The trimmed name is written with commit, which
        // saves it synchronously.
        alert.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String tmpName = input.getText().toString().trim();
                if (tmpName.equals("")) {
                    inputName();
                } else {
                    prefs.edit().putString("play_name", tmpName).commit();
                }
            }
        });

        // The alert field is shared with selectChessMode and holds whichever dialog was created
        // last.
        this.alert = alert.create();
        this.alert.show();
    }

    private SwipeRefreshLayout swipeContainer;
    private ListView lv;
    private List<SocketMessage> list = new ArrayList<SocketMessage>();
    private PowerManager.WakeLock wl;

    private TextView tv;

    private AlertDialog alert;

    private class RoomFetchTask extends AsyncTask<String, String, Response> {
        @Override
        protected Response doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(GameUtils.roomListUrl)
                    .build();

            try {
                // Any exception, including a failed connection, returns null, and onPostExecute
                // reports that as a connection error.
                return client.newCall(request).execute();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);

            // Clears the spinner before either early return, so it never stays spinning after a
            // failure.
            swipeContainer.setRefreshing(false);

            if (response == null) {
                Toast.makeText(getBaseContext(), "Can't connect server", Toast.LENGTH_SHORT).show();
                return;
            }

            String body = "";
            try {
                // If reading fails, body stays empty and still goes to the parser. A null map or a
                // parse exception then ends in the parser-error toast.
                body = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

            HashMap<String, SocketMessage> socketMessageHashMap = null;
            try {
                // Expects a JSON object that maps device ids to room entries. For example, two
                // keys, one of them this device's id, leave one real row.
                socketMessageHashMap = new JsonHelper().fromJson(body, new TypeToken<HashMap<String, SocketMessage>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (socketMessageHashMap == null) {
                Toast.makeText(getBaseContext(), "Data parser error", Toast.LENGTH_SHORT).show();
                return;
            }

            // Assigns a new list to the field instead of clearing it; the row click listener reads
            // this field, so it stays aligned with the adapter set below.
            list = new ArrayList<SocketMessage>();
            for (Map.Entry<String, SocketMessage> entry : socketMessageHashMap.entrySet()) {
                if (GameUtils.getAndroidId(getBaseContext()).equals(entry.getKey())) {
                    // skip
                } else {
                    list.add(entry.getValue());
                }
            }

            // Pad the list with a random number of offline rows, shown as offline and not joinable
            Random random = new Random();
            // nextInt(100) gives 0 to 99 extra offline rows. With 3 real rooms and a draw of 42,
            // the list holds 45 rows.
            int randomNumber = random.nextInt(100);

            for (int i = 0; i < randomNumber; i++) {
                SocketMessage socketMessageFake = new SocketMessage();
                socketMessageFake.setOffline(true);
                list.add(socketMessageFake);
            }

            // The list can be empty only when there are no other rooms and the draw is 0.
            if (list.size() != 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
            }

            SocketMessageAdapter socketMessageAdapter = new SocketMessageAdapter(ListRoomActivity.this, list);
            lv.setAdapter(socketMessageAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread before doInBackground starts, so it is safe to
            // touch views here.
            swipeContainer.setRefreshing(true);

            tv.setVisibility(View.GONE);
        }
    }
}
