/*
 * Runs one chess game screen: it builds the board layout, picks an engine from the intent extras
 * and attaches it to the board. The engine is a networked AiEngine2 for online play, an AiEngine
 * built from a puzzle's JSON, or an AiEngine for a new or resumed local game. The board reports
 * back through ChessListener and the public methods here, which update the turn markers, status
 * text, progress bar and menu. The difficulty is kept as a float "level" preference, and
 * (int)(level - 0.5) is used as an index into the levels_time array. onResume takes the wake lock
 * and starts music, and onPause gives both up.
 */
package com.lantarel.chinesechess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.lantarel.adapter.ItemAdapter;
import com.lantarel.adapter.MessageAdapter;
import com.lantarel.classes.GameSave;
import com.lantarel.classes.Item;
import com.lantarel.classes.Message;
import com.lantarel.classes.SocketMessage;
import com.csgroup.chinesechess.R;
import com.daltavel.chess.AiEngine;
import com.daltavel.chess.AiEngine2;
import com.daltavel.chess.ChessLayout;
import com.daltavel.chess.ChessListener;
import com.daltavel.chess.Engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.GameUtils;
import unnamed.JsonHelper;

/**
 * Activity that owns the board view and the active engine, and serves as the callback target for
 * both.
 */
public class PlayActivity extends BaseAcitivity implements ChessListener {
    private ChessLayout gameLayout = null;
    public SharedPreferences preferences = null;
    /**
     * Set from the "isNet" extra; it chooses the networked engine and is the only case where the
     * chat menu item can be shown.
     */
    private boolean isNetPlay = false;
    /**
     * Mode number from the "chess_mode" extra; it is passed to every engine and controls autosave
     * and the menu items.
     */
    public int chessMode = 0;
    /**
     * Engine for local and puzzle games; it stays null in net play, which turns off the AI-only
     * branches in resetUI and onCreateOptionsMenu.
     */
    public AiEngine aiEngine = null;

    /**
     * Networked engine, set only when isNetPlay is true; chat sending and onDestroy rely on it.
     */
    private AiEngine2 netengine = null;
    /**
     * Autosave flag read from the "auto_save_board" preference; onCreate forces it off for some
     * modes.
     */
    boolean isSaveLastGame = true;
    /**
     * Saved game restored by the last newGame call, or null when the game was started fresh.
     */
    private GameSave gameSave = null;

    // wake lock making.
    private PowerManager.WakeLock wl;

    private TextView tvBlackStatus;
    private TextView tvRedStatus;

    private ImageView ivRedTurn;
    private ImageView ivBlackTurn;

    private TextView tvopp;
    private TextView tvyou;

    /**
     * Inflates the play layout and wires the board and status views, so it must run before
     * anything uses gameLayout; a null name falls back to the activity title. The title is wrapped
     * in a white HTML font tag.
     */
    private void init(String name) {
        if (name == null) {
            name = getTitle().toString();
        }
        setContentView(R.layout.play_form);
        initToolbar();
        String s = "<font color=\"#ffffff\">" + name + "</font>";
        actionBar.setTitle(Html.fromHtml(s));
        actionBar.setDisplayHomeAsUpEnabled(true);

        gameLayout = this.findViewById(R.id.mainLayout);
        gameLayout.setParent(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sound and vibration switches come from the shared preferences and default to on.
        gameLayout.setEnableSound(preferences.getBoolean("playsound", true));
        gameLayout.setEnableVibrate(preferences.getBoolean("vibrate_win", true));
        gameLayout.setChessListener(this);

        ivRedTurn = findViewById(R.id.iv_opp);
        ivBlackTurn = findViewById(R.id.iv_you);

        tvopp = findViewById(R.id.tv_opp);
        tvyou = findViewById(R.id.tv_you);

        tvBlackStatus = findViewById(R.id.tv_black_status);
        tvRedStatus = findViewById(R.id.tv_red_status);

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/GoodDog.otf");
        tvopp.setTypeface(type);
        tvyou.setTypeface(type);


        tvBlackStatus.setTypeface(type);
        tvRedStatus.setTypeface(type);

        initAds();
    }

    /**
     * Shows a dialog listing the difficulty levels and marks the current one as selected. With a
     * stored level of 2.5, (int)(2.5 - 0.5) gives 2, so the third row is marked.
     */
    private void newGameMenuHuongTQ() {
        String[] levels = getResources().getStringArray(R.array.levels_time);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_pick_level);
        builder.setIcon(R.drawable.ic_launcher);
        float level = preferences.getFloat("level", 0.5F);
        ListView lv = new ListView(getBaseContext());
        lv.setCacheColorHint(Color.parseColor("#00000000"));
        lv.setBackgroundColor(Color.WHITE);
        int i = 0;
        List<Item> itemList = new ArrayList<>();
        for (String s : levels) {
            // Each row carries the "pieceSet" preference string, defaulting to "0", along with the
            // level label.
            Item item = new Item(pref.getString("pieceSet", "0") + "", s);
            if (i == (int) (level - 0.5F)) {
                item.setSelected(true);
            }
            itemList.add(item);
            i++;
        }
        ItemAdapter itemAdapter = new ItemAdapter(getBaseContext(), itemList);
        itemAdapter.setPieceSet("piece_set");
        lv.setAdapter(itemAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping position p turns it back into a level of p + 0.5, so row 0 gives 0.5.
                // Passing reset true makes newGame start fresh instead of loading a saved board.
                newGame(position + 0.5F, true);

                // alert is the shared dialog field that showChat also uses.
                alert.dismiss();
            }
        });

        builder.setView(lv);

        builder.setPositiveButton(R.string.button_cancel, null);

        alert = builder.create();
        alert.show();
    }

    /**
     * Swaps in the iv_state background and starts it; that drawable must be an AnimationDrawable
     * or the cast fails.
     */
    private void setActiveAnimation(ImageView iv) {
        if (iv == null)
            return;

        iv.setBackgroundResource(R.drawable.iv_state);

        AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
        frameAnimation.start();
    }

    /**
     * Asks for a rematch by clicking the board's own btn_again button, then tells the user to wait
     * for the opponent.
     */
    public void askRenew() {
        gameLayout.findViewById(R.id.btn_again).performClick();
        Toast.makeText(getBaseContext(), "Please waiting competitor ready", Toast.LENGTH_LONG).show();
    }

    public void finishGame() {
        gameLayout.repaintBoard();
    }

    public GameSave getGameSave() {
        return gameSave;
    }

    /**
     * Starts a local game at the given level and saves that level as the preference. For example,
     * level 1.5 writes 1.5 and puts levels[1] in the title. Mode 2 always builds a fresh engine
     * with the five-argument constructor. Other modes resume the saved game for chessMode when
     * autosave is on and reset is false; otherwise they start fresh.
     */
    public void newGame(float level, boolean reset) {
        gameSave = null;
        String[] levels = getResources().getStringArray(R.array.levels_time);
        // commit writes the value synchronously, so the next read of "level" sees it.
        preferences.edit().putFloat("level", level).commit();
        String s = "<font color=\"#ffffff\">" + levels[(int) (level - 0.5)] + "</font>";
        actionBar.setTitle(Html.fromHtml(s));
        gameLayout.statusCleared = false;
        aiEngine = null;
        if (chessMode == 2) {
            aiEngine = new AiEngine(0, level, chessMode, 0, PlayActivity.this);
        } else {
            if (isSaveLastGame && !reset) {
                gameSave = GameUtils.loadGame(this, chessMode);
                aiEngine = new AiEngine(level, this, gameSave);
            } else {
                aiEngine = new AiEngine(0, level, chessMode, PlayActivity.this);
            }
        }
        // The board only starts using the new engine once it is attached here.
        gameLayout.attachEngine(aiEngine);
    }

    /**
     * Sets up the window, reads the intent extras, then creates exactly one engine path: net,
     * puzzle or local.
     */
    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before init calls setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is only created here; onResume acquires it and onPause releases it.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "");

        // Intent for play net or two player
        Intent intent = getIntent();
        isNetPlay = intent.getBooleanExtra("isNet", false);
        chessMode = intent.getIntExtra("chess_mode", 0);
        String puzzleData = intent.getStringExtra("puzzle_game");

        System.out.println(chessMode + "");

        isSaveLastGame = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save_board", true);

        // In the modes GameUtils.isModeOneOrEleven accepts, autosave stays off whatever the
        // preference says.
        if (GameUtils.isModeOneOrEleven(chessMode))
            // the board is never auto-saved in these modes
            isSaveLastGame = false;

        // For net play the title is the "play_name" preference (default "Online"), and the network
        // engine is started before it is attached to the board.
        if (isNetPlay) {
            int playerType = intent.getIntExtra("playerType", SocketMessage.OWNER);
            String roomID = intent.getStringExtra("device");
            init(PreferenceManager.getDefaultSharedPreferences(this).getString("play_name",
                    "Online"));
            netengine = new AiEngine2("Player 1", 0, chessMode, playerType, this, roomID);
            netengine.start();
            gameLayout.attachEngine(netengine);
        } else {
            if (puzzleData != null) {
                init(null);
                // The puzzle extra is JSON parsed into a GameSave, which then seeds the engine.
                GameSave save = new JsonHelper().fromJson(puzzleData, GameSave.class);
                startPuzzleGame(save);
            } else {
                init(null);
                // reset is false, so a saved board for this mode is resumed when autosave is on.
                newGame(preferences.getFloat("level", 0.5F), false);
            }
        }
    }

    /**
     * Rebuilds the whole layout under a two-player title, then attaches the given engine; if
     * attach is true, the board waits for an opponent.
     */
    public void onCreateEngine(Engine engine, boolean attach) {
        init("Player 1 vs Player 2");
        gameLayout.attachEngine(engine);
        if (attach) {
            gameLayout.waitForOpponent();
        }
    }

    /**
     * Sets menu visibility from the game type. Chat shows only in net play and never in modes 1 or
     * 11. In an AI game, play, undo and new are hidden once statusCleared is true. Undo is hidden
     * in the isModeOneOrEleven modes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_main, menu);
        if (!isNetPlay) {
            menu.findItem(R.id.menu_ms).setVisible(false);
        }
        if (chessMode == 1 || chessMode == 11) {
            menu.findItem(R.id.menu_undo).setVisible(false);
            menu.findItem(R.id.menu_ms).setVisible(false);
        }
        if (aiEngine != null && !aiEngine.isHumanvsHuman()) {
            menu.findItem(R.id.menu_play).setVisible(!gameLayout.statusCleared);
            menu.findItem(R.id.menu_undo).setVisible(!gameLayout.statusCleared);
            menu.findItem(R.id.menu_new).setVisible(!gameLayout.statusCleared);
        }
        if (GameUtils.isModeOneOrEleven(chessMode)) {
            menu.findItem(R.id.menu_undo).setVisible(false);
        }
        // The action-bar placement is set even when the item is hidden.
        menu.findItem(R.id.menu_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menu_ms).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * When autosave is on, the board's end menu is shown before teardown, just as the save menu
     * item shows it. In net play the engine disconnects and the board is repainted.
     */
    @Override
    public void onDestroy() {
        if (isSaveLastGame && gameLayout != null) {
            gameLayout.showEndMenu();
        }
        if (gameLayout != null && gameLayout.mediaPlayer != null) {
            if (gameLayout.mediaPlayer.isPlaying()) {
                gameLayout.mediaPlayer.stop();
            }
        }
        if (isNetPlay) {
            netengine.disconnect();
            finishGame();
        }
        super.onDestroy();
    }

    /**
     * showInterx runs before undo, new, save and play. Undo is forwarded by clicking the board's
     * btn_undo button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.menu_undo:
                showInterx();
                gameLayout.findViewById(R.id.btn_undo).performClick();
                break;

            case R.id.menu_new:
                showInterx();
                // In net play a new game is a rematch request; in local play it opens the level
                // picker.
                if (isNetPlay) {
                    gameLayout.findViewById(R.id.btn_again).performClick();
                    Toast.makeText(getBaseContext(), "Please waiting competitor ready",
                            Toast.LENGTH_LONG).show();
                } else {
                    newGameMenuHuongTQ();
                }
                break;

            case R.id.menu_setting:
                Intent intent = new Intent(this, ChessPreferences.class);
                startActivity(intent);
                break;
            case R.id.menu_ms:
                showChat();
                break;
            case R.id.menu_save:
                showInterx();
                gameLayout.showEndMenu();
                break;

            // Marks the status as cleared and rebuilds the menu so play, undo and new disappear
            // for an AI game. It then refreshes the engine and shows the progress bar.
            case R.id.menu_play:
                showInterx();
                gameLayout.statusCleared = true;
                invalidateOptionsMenu();
                gameLayout.refreshEngine();
                pb.setVisibility(View.VISIBLE);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Releases the wake lock taken in onResume and stops any music that is playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        wl.release();

        if (gameLayout != null && gameLayout.mediaPlayer != null) {
            if (gameLayout.mediaPlayer.isPlaying()) {
                gameLayout.mediaPlayer.stop();
            }
        }

    }

    /**
     * Acquires the wake lock and starts the background track, which the true argument passes to
     * playMusic.
     */
    @Override
    public void onResume() {
        super.onResume();
        wl.acquire();
        if (gameLayout != null)
            gameLayout.playMusic(R.raw.background, true);

    }

    /**
     * A loss repaints the board and closes the screen; a win is left to the board.
     */
    @Override
    public void onReturn(boolean win) {
        if (!win) {
            finishGame();
            finish();
        }
    }

    /**
     * Clears both status lines. For a local engine it then shows the turn message, formatted with
     * the red player's name, on the black status line.
     */
    public void resetUI() {
        tvBlackStatus.setText("");
        tvRedStatus.setText("");
        if (aiEngine != null) {
            tvBlackStatus.setText(String.format(getString(R.string.ms_player_turn),
                    getString(R.string.player_red)));
        }
    }

    /**
     * When ask is false the game finishes at once. Otherwise a dialog appears: its positive button
     * finishes the game and its negative button only closes it.
     */
    public void returnMain(boolean ask) {

        if (!ask) {
            finishGame();
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        //set message for alert dialog
        dialogBuilder.setMessage("");
        dialogBuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finishGame();
            }
        });

        dialogBuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //create alert dialog
        AlertDialog alertDialogObject = dialogBuilder.create();

        //show alert dialog
        alertDialogObject.show();
    }

    /**
     * The side to move gets the animated marker and the other side gets the static ic_rc_ds image.
     * Player names are refreshed only when the engine is an AiEngine. Except in human-versus-human
     * games, the progress bar shows on red's turn and hides on black's, and the menu is rebuilt.
     */
    public void setShowProgress(boolean red, Engine engine) {

        if (ivBlackTurn == null || ivRedTurn == null) {
            return;
        }

        if (red) {
            setActiveAnimation(ivRedTurn);
            ivBlackTurn.setBackgroundResource(R.drawable.ic_rc_ds);
        } else {
            setActiveAnimation(ivBlackTurn);
            ivRedTurn.setBackgroundResource(R.drawable.ic_rc_ds);
        }

        if (engine != null && (engine instanceof AiEngine)) {
            tvopp.setText(((AiEngine) engine).getOpponentName());
            tvyou.setText(((AiEngine) engine).getPlayerName());
        }

        if (engine.isHumanvsHuman()) {
            return;
        }

        if (red) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    public void setTextBlackStatus(String text) {
        tvBlackStatus.setText(text);
    }

    public void setTextRedStatus(String text) {
        tvRedStatus.setText(text);
    }

    /**
     * A single dialog slot shared by the level picker and the chat room.
     */
    public AlertDialog alert;

    /**
     * Opens the chat room, closing any dialog still in the shared slot first. The adapter is
     * created once over chatms, so the history survives across openings. Send ignores blank
     * trimmed input with a toast. Otherwise it clears the field, sends the text through netengine
     * and appends it to chatms, stamped with the current time in milliseconds.
     */
    public void showChat() {
        if (alert != null) {
            if (alert.isShowing()) {
                alert.dismiss();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Chat Room");
        builder.setIcon(R.drawable.ic_launcher);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chatView = inflater.inflate(R.layout.chatrom, null, false);
        final ListView listms = chatView.findViewById(R.id.listView1);
        listms.setStackFromBottom(true);
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(this, chatms);
        }
        listms.setAdapter(messageAdapter);
        final EditText editText = chatView.findViewById(R.id.editText1);
        Button btnSend = chatView.findViewById(R.id.button1);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString().trim();
                if (text.equals("")) {
                    GameUtils.showToast(getBaseContext(),
                            getBaseContext().getString(R.string.ms_txt_pls_input));
                    return;
                }
                editText.setText("");
                netengine.sendMessage(text);
                Message ms = new Message();
                ms.setMsg(text);
                ms.setTime(new Date().getTime() + "");
                ms.setIsincoming(true);
                chatms.add(ms);
                messageAdapter.notifyDataSetChanged();
                // Keeps the list scrolled to the newest message after each send.
                listms.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                listms.setStackFromBottom(true);
            }
        });

        builder.setView(chatView);
        builder.setNegativeButton("Close", null);
        alert = builder.create();
        alert.show();
    }

    public TextView tv = null;
    /**
     * Chat history for the life of the activity, shared with messageAdapter.
     */
    public List<Message> chatms = new ArrayList<>();
    public MessageAdapter messageAdapter = null;

    /**
     * Starts a puzzle from a GameSave, using its HTML name as the title and its own level for the
     * engine, which replaces any current aiEngine.
     */
    public void startPuzzleGame(GameSave save) {
        String nameString = save.getName(this);
        actionBar.setTitle(Html.fromHtml(nameString));
        gameLayout.statusCleared = false;
        aiEngine = new AiEngine(save.getLevel(), this, save);
        gameLayout.attachEngine(aiEngine);
    }

}
