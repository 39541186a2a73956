/*
 * Puzzle editor where the user places pieces on an empty or previously saved board and saves the
 * position as a GameSave. onCreate reads an optional GameSave passed as JSON in the "puzzle_game"
 * extra and inflates the layout through init. newGame then builds an AiEngine over that GameSave
 * and attaches it to the ChessCreatePuzzleLayout. The options menu can reset the board or open a
 * save dialog that asks for a name, opponent type and side to move, and then stores the puzzle
 * through GameUtils.savePuzzle. A screen wake lock is held between onResume and onPause.
 */
package com.lantarel.chinesechess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.lantarel.adapter.ItemAdapter;
import com.lantarel.adapter.MessageAdapter;
import com.lantarel.classes.GameSave;
import com.lantarel.classes.Item;
import com.lantarel.classes.Message;
import com.csgroup.chinesechess.R;
import com.daltavel.chess.AiEngine;
import com.daltavel.chess.ChessCreatePuzzleLayout;
import com.daltavel.chess.ChessListener;
import com.daltavel.chess.Engine;

import java.util.ArrayList;
import java.util.List;

import unnamed.GameUtils;
import unnamed.JsonHelper;

public class CreatePuzzleActivity extends BaseAcitivity implements ChessListener {
	private PowerManager.WakeLock wl;


	private ChessCreatePuzzleLayout gameLayout = null;
	GameSave gameSave=null;
	public AiEngine aiEngine = null;
	public TextView tv = null;

	public List<Message> chatms = new ArrayList<Message>();
	public MessageAdapter messageAdapter = null;

	public AlertDialog alert;

	@SuppressWarnings("deprecation")
	@SuppressLint("InvalidWakeLockTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is set, and init below calls
		// setContentView, so this call must stay ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		String puzzle = getIntent().getStringExtra("puzzle_game");
		if(puzzle!=null){
			gameSave = new JsonHelper().fromJson(puzzle, GameSave.class);
		}

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The lock is created once here and acquired in onResume, which the lifecycle runs after
		// onCreate, so wl is set before its first use.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "");

        // init must run before newGame because it assigns gameLayout, which newGame attaches the
        // engine to. When no extra was passed, gameSave is still null at this point, so the action
        // bar keeps its default title.
        init(null);
        newGame(0.5f, false);

		initAds();
	}

	public void newGame(final float time, boolean hostingNetGame) {

		// This zeroed 16 x 16 board is used only when no GameSave came from the intent, and it
		// gives a new GameSave with every cell empty.
		final int Chesscontent[] = new int[16 * 16];
		for (int i = 0; i < 16 * 16; i++) {
			Chesscontent[i] = 0;
		}

		if(gameSave == null)
			gameSave= new GameSave(0, Chesscontent, 0, 0);

		aiEngine = new AiEngine(time, CreatePuzzleActivity.this,
		gameSave);

		gameLayout.attachEngine(aiEngine);
	}

	public void onCreateEngine(final Engine engine, boolean hostingNetGame) {
		// init calls setContentView again, so the whole layout and gameLayout are replaced before
		// the given engine is attached.
		init("Player 1 vs Player 2");
		gameLayout.attachEngine(engine);

		if (hostingNetGame)
			gameLayout.waitForOpponent();
	}

	private void init(String title) {
        // The layout must contain the toolbar, because actionBar is used below without a null
        // check. It must also contain a ChessCreatePuzzleLayout with id mainLayout.
        setContentView(R.layout.create_puzzle_form);

		// Init toolbar
		initToolbar();

		// Set actionbar title
		if(gameSave != null){
			actionBar.setTitle(gameSave.getName(this));
		}
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		gameLayout = findViewById(R.id.mainLayout);
		gameLayout.setParent(this);
		gameLayout.setChessListener(this);
	}

	@Override
	public void onDestroy() {
		// gameLayout or its media player may not exist yet, so both are checked before playback is
		// stopped.
		if(gameLayout != null && gameLayout.mediaPlayer != null && gameLayout.mediaPlayer.isPlaying()){
			gameLayout.mediaPlayer.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Each release pairs with the acquire in onResume, which keeps the lock's count balanced
		// across pause and resume.
		wl.release();

		if(gameLayout != null && gameLayout.mediaPlayer != null && gameLayout.mediaPlayer.isPlaying()){
			gameLayout.mediaPlayer.stop();
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		wl.acquire();
	}

    /**
     * Reports whether any of the first 90 board cells is nonzero. For an empty board it returns
     * false, so savePuzzle and resetBoard return without showing a dialog. The array must hold at
     * least 90 entries.
     */
    private boolean isHaveData(byte[] piece){
        for (int i=0; i<90; i++){
            if (piece[i] != 0)
                return true;
        }
        return false;
    }

	// Option menu - begin ---------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu_create_puzzle, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An interstitial is offered before each of the refresh and save actions, and the event is
        // passed on to super afterwards.
        if (itemId == R.id.menu_refresh) {
            showInterx();
            resetBoard();
        } else if (itemId == R.id.menu_save) {
            showInterx();
            savePuzzle();
        } else if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void savePuzzle(){
        if (!isHaveData(gameLayout.getChessView().getBoard()))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);

        View view = getLayoutInflater().inflate( R.layout.popup_save_puzzle, null );
        view.findViewById(R.id.ll_play).setVisibility(View.GONE);

        builder.setView(view);

        final EditText nameInput = view.findViewById(R.id.etname);

        // The name is prefilled only for a GameSave already marked editable, which saveDataPuzzle
        // sets on every save.
        if (gameSave.isCanEdit()) {
            nameInput.setText(gameSave.getName(this));
        }

        final RadioButton humanAndroidButton = view.findViewById(R.id.rbHumanAndroid);

        final RadioButton redTurnButton = view.findViewById(R.id.redTurn);

        builder.setNeutralButton(R.string.button_cancel, null);

        // Save writes the puzzle and closes the editor, while the positive button saves and then
        // opens the play dialog with this screen still open. Both read the radio buttons at click
        // time, not when the dialog was built.
        builder.setNegativeButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                saveDataPuzzle(nameInput, humanAndroidButton, redTurnButton);
                finish();
            }
        });

        builder.setPositiveButton(getString(R.string.lb_save_play),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveDataPuzzle(nameInput, humanAndroidButton, redTurnButton);
                        GameUtils.showPlayPuzzleDialog(CreatePuzzleActivity.this, gameSave, true);
                    }
                });

        alert = builder.create();
        alert.show();
    }

	private void saveDataPuzzle(EditText nameInput, RadioButton rbComputer, RadioButton rbRed){
		// Copies the 90 cells from the view's byte board into an int array, widening each value,
		// before GameUtils.padBoard turns it into the board that GameSave stores.
		int tempBoard[] = new int[90];
		for (int i = 0; i < 90; i++) {
			tempBoard[i] = gameLayout.getChessView().getBoard()[i];
		}
		gameSave.setCanEdit(true);
		gameSave.setName(nameInput.getText().toString());		
		gameSave.setDirection(0);
		gameSave.setBoard(GameUtils.padBoard(tempBoard));
		// An unchecked human-vs-Android button stores chess mode 10 and a checked one stores 0. An
		// unchecked red-turn button stores player 1 and a checked one stores 0. Direction is reset
		// to 0 on every save.
		gameSave.setChessMode((!rbComputer.isChecked()?10:0));
		gameSave.setPlayer((!rbRed.isChecked()?1:0));
		
		// gameSave is updated in place, so a second save passes the same object carrying the
		// newest name, board and settings.
		GameUtils.savePuzzle(this, this.gameSave);
	}

	private void resetBoard() {
		if (!isHaveData(gameLayout.getChessView().getBoard()))
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.ms_reset_boar_puzzle));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gameLayout.getChessView().clearBoard();

			}
		});

		builder.setNegativeButton(R.string.button_cancel, null);
		alert = builder.create();
		alert.show();
	}

	/**
	 * position is final so the OK handler can clear that cell once the user confirms; cancel
	 * leaves the board unchanged.
	 */
	public void deletePiece(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.ms_delete_piece);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gameLayout.getChessView().clearPiece(position);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, null);
		alert = builder.create();
		alert.show();

	}

	public void finishGame() {
			
		gameLayout.redrawBoard();
	}

	@Override
	public void onReturn(boolean back) {

		// Only a false back value redraws the board and closes the screen; a true value does
		// nothing here.
		if (!back) {
			finishGame();
			finish();
		}
		
	}

	public void returnMain(boolean back) {
		if (!back) {
			finishGame();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("");
		builder
				.setPositiveButton("",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
									finishGame();
								
							}
						});

		builder.setNegativeButton("",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
							
					}
				});

		builder.create().show();

		
	}

	public void askRenew() {
		// Clicks the layout's btn_again button in code as if the user had pressed it, then asks
		// the user to wait.
		gameLayout.findViewById(R.id.btn_again).performClick();
		Toast.makeText(getBaseContext(), "Please waiting competitor ready",
				Toast.LENGTH_LONG).show();
	}

	private void gotoPlayGame(GameSave gSave) {
		Intent intent = new Intent(this, PlayActivity.class);
		intent.putExtra("puzzle_game", new JsonHelper().toJson(gSave));
		startActivity(intent);
		finish();
	}

	private void newGameMenuHuongTQ() {

		final String[] levels = getResources().getStringArray(R.array.levels_time);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_pick_level);
		builder.setIcon(R.drawable.ic_launcher);

		ListView modeList = new ListView(getBaseContext());
		modeList.setCacheColorHint(Color.parseColor("#00000000"));
		modeList.setBackgroundColor(Color.WHITE);

		List<Item> itemGame = new ArrayList<Item>();

		int i = 0;
		for (String s : levels) {
			Item item = new Item("" + prefs.getString("pieceSet", "0"), s);
			if (i == 0)
				item.setSelected(true);
			itemGame.add(item);
			i++;
		}
		ItemAdapter adapter = new ItemAdapter(getBaseContext(), itemGame);

		adapter.setPieceSet("piece_set");

		modeList.setAdapter(adapter);

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				alert.dismiss();
			}
		});

		builder.setView(modeList);

		builder.setPositiveButton(R.string.button_cancel, null);

		alert = builder.create();
		alert.show();

	}

}
