/*
 * Lists the saved puzzles sorted by file path, and for a tapped row opens a popup to play, edit or
 * delete that puzzle. onResume rebuilds the list and adapter through initList, so changes made in
 * CreatePuzzleActivity appear on return. initList relies on lv, which onCreate sets, so onCreate
 * has to run first. A full wake lock is acquired in each onResume and released in the matching
 * onPause.
 */
package com.lantarel.chinesechess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.lantarel.adapter.GameSaveAdapter;
import com.lantarel.classes.GameSave;
import com.csgroup.chinesechess.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.GameUtils;
import unnamed.JsonHelper;

public class ListPuzzleActivity extends BaseAcitivity {
    private ListView lv;
    private PowerManager.WakeLock wl;
    /**
     * Replaced on each initList call, and it is the same list given to the adapter, so row
     * positions from the ListView index straight into it.
     */
    private ArrayList<GameSave> list = new ArrayList<>();
    GameSaveAdapter adapter = null;

    /**
     * Captures both the save and its position when the popup opens; the delete callback later
     * removes by that captured position.
     */
    private void gotoPlayGame(final int position, View view) {
        final GameSave save = list.get(position);

        PopupMenu popupMenu = new PopupMenu(this, view);

        popupMenu.setGravity(Gravity.RIGHT);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.mn_play) {
                    GameUtils.showPlayPuzzleDialog(ListPuzzleActivity.this, save, false);
                }
                if (menuItem.getItemId() == R.id.mn_edit) {
                    Intent intent = new Intent(ListPuzzleActivity.this, CreatePuzzleActivity.class);
                    intent.putExtra("puzzle_game", new JsonHelper().toJson(save));
                    startActivity(intent);
                }
                if (menuItem.getItemId() == R.id.mn_delete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListPuzzleActivity.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(GameUtils.getLocalizedString(R.string.ms_reset_boar_puzzle, ListPuzzleActivity.this));
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The row is removed only when deleteSave reports success, and the
                            // adapter is then told to redraw the shorter list.
                            if (GameUtils.deleteSave(save)) {
                                list.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.create().show();
                }
                // Returning false reports the click as not consumed, even though each matching
                // branch has already acted.
                return false;
            }
        });

        popupMenu.inflate(R.menu.popup_menu);
        // Saves that cannot be edited keep only the play item, because edit and delete are hidden.
        if (save.isCanEdit() == false) {
            popupMenu.getMenu().findItem(R.id.mn_edit).setVisible(false);
            popupMenu.getMenu().findItem(R.id.mn_delete).setVisible(false);
        }

        popupMenu.show();
    }

    private void initList() {
        list = GameUtils.listPuzzleSaves(this);
        // The comparison is a plain string comparison of file paths, so "p10" sorts before "p2".
        Collections.sort(list, new Comparator<GameSave>() {
            public int compare(GameSave a, GameSave b) {
                return (a.getFilePath().compareTo(b.getFilePath()));
            }
        });

        adapter = new GameSaveAdapter(this, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                gotoPlayGame(position, view);
            }
        });
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNjfdhotDimScreen");

        setContentView(R.layout.activity_list_puzzle);
        initToolbar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        lv = findViewById(R.id.listView1);

        initAds();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_puzzle, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Opens the puzzle editor with no "puzzle_game" extra, unlike the popup's edit item, which
        // passes the save as JSON.
        if (menuItem.getItemId() == R.id.menu_new) {
            Intent intent = new Intent(this, CreatePuzzleActivity.class);
            startActivity(intent);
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

        // Reloads the saves on every resume, so puzzles created or deleted elsewhere show up
        // without a manual refresh.
        initList();

        wl.acquire();
    }
}
