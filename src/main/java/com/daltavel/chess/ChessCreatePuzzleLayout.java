/*
 * Hosts the puzzle board view and turns engine events into sounds, vibrations, toasts and dialogs.
 * The owning activity calls setParent and then attachEngine, which finds the board child,
 * registers this layout as the engine's event listener, loads the shared sound pool once and
 * builds the reusable game-over dialogs. Button clicks go to the engine as begin requests, and the
 * matching onEnd callbacks report the outcome and resync the board. Most engine callbacks post
 * their UI work to this view so that dialogs and toasts are touched on the UI thread.
 */
package com.daltavel.chess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lantarel.chinesechess.ChessApplication;
import com.lantarel.chinesechess.CreatePuzzleActivity;
import com.csgroup.chinesechess.R;

@SuppressLint("NewApi")
public class ChessCreatePuzzleLayout extends RelativeLayout implements View.OnClickListener, IEngineEventListener {
	private Engine engine				= null;
	private ChessCreatePuzzleView board 				= null;

	private ChessListener chessListener		= null;

	private AlertDialog resultDialog		= null;
	private AlertDialog blackWinDialog	= null;
	private AlertDialog redWinDialog	= null;

	public Toast toast						= null;
	private Context context					= null;

	/**
	 * Set when a renew, undo or draw request goes to the engine and cleared by the matching onEnd
	 * callback; while it is set, onClick ignores every button, including return.
	 */
	private boolean actionPending			= false;

	public MediaPlayer mediaPlayer			= null;
	private boolean enableSound				= true;
	private boolean nightMode				= false;

	private Vibrator vibrator				= null;

	public int lastSoundId					= 0;

	private CreatePuzzleActivity activity			= null;

	/**
	 * Shared by every instance and created only on the first attachEngine, so the samples load
	 * once; soundIds maps each raw resource id to the sample id the pool returned for it.
	 */
	static private SoundPool soundPool		= null;
	static private SparseIntArray soundIds	= null;

	public ChessCreatePuzzleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// One toast is reused for every text message; callers cancel it before setting new text so
		// a new message replaces the one showing.
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	public CreatePuzzleActivity getActivityParent() {
		return activity;
	}

	public ChessCreatePuzzleView getChessView() {
		return board;
	}

	public boolean getEnableSound() {
		return enableSound;
	}

	public boolean getNightMode() {
		return nightMode;
	}

	public void redrawBoard() {
		board.stopEngine();
	}

	@SuppressWarnings("deprecation")
	public void playSoundOrVibrate(int soundId, int offsetSec) {
		// With sound off, only capture, check, win and loss map to a vibration, longer for each in
		// turn (60, 120 and 200 ms); move, select and draw give no feedback at all.
		if (!enableSound) {
			if (soundId == R.raw.captured) {
				try {
					vibrator.vibrate(60);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (soundId == R.raw.check) {
				try {
					vibrator.vibrate(120);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (soundId == R.raw.loss || soundId == R.raw.win) {
				try {
					vibrator.vibrate(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Playback volume follows the ringer stream as a fraction of its maximum: ringer 5 of
			// 7 gives 5f / 7 ≈ 0.71 on both channels, and a silent ringer gives 0. The cast
			// requires the context to be an Activity.
			AudioManager mgr = (AudioManager)((Activity)context).getSystemService(Context.AUDIO_SERVICE);
			int streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_RING); 
			int streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_RING); 
			float volume = (float) streamVolumeCurrent / streamVolumeMax;

			// Looks up the pool sample for the raw resource and plays it at priority 1, with no
			// loop and at normal rate.
			soundPool.play(soundIds.get(soundId), volume, volume, 1, 0, 1f);
		}
	}

	/**
	 * Requires setParent to have been called first, since building the dialogs calls
	 * activity.getString, and requires the inflated layout to contain the chess_board view.
	 */
	public void attachEngine(Engine engine) {
		this.engine 		= engine;
		engine.setEventListener(this);

		vibrator = (Vibrator)((Activity)context).getSystemService(Context.VIBRATOR_SERVICE);

		/* set board and pieces */
		board				= findViewById(R.id.chess_board);
		board.setChessMode(engine.isMystery());
		// Applies any night mode chosen through setNightMode before the board existed.
		board.setNightMode(nightMode);
		board.setChessLayout(this);

		if (soundPool == null) {
			soundIds = new SparseIntArray();
			// Up to 10 samples can play at once, on the system stream.
			soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);

			soundIds.put(R.raw.move, soundPool.load(context, R.raw.move, 1));
			soundIds.put(R.raw.captured, soundPool.load(context, R.raw.captured, 1));
			soundIds.put(R.raw.check, soundPool.load(context, R.raw.check, 1));
			soundIds.put(R.raw.win, soundPool.load(context, R.raw.win, 1));
			soundIds.put(R.raw.loss, soundPool.load(context, R.raw.loss, 1));
			soundIds.put(R.raw.draw, soundPool.load(context, R.raw.draw, 1));
			soundIds.put(R.raw.select, soundPool.load(context, R.raw.select, 1));
		}

		// The result dialogs are built once and reused by later attachEngine calls; the plain
		// result dialog takes its message when shown.
		if (resultDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setPositiveButton(activity.getString(R.string.button_ok), null);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(activity.getString(R.string.title_game_over));
			resultDialog = builder.create();
			blackWinDialog = builder.setMessage(activity.getString(R.string.ms_black_win)).create();
			redWinDialog = builder.setMessage(activity.getString(R.string.ms_red_win)).create();
		}

		board.setEngine(engine);
	}

	/**
	 * Assumes the attached engine is an AiEngine2. Cancelling the progress dialog stops the wait
	 * and finishes the game; the engine's ready callback posts to the board to dismiss the dialog,
	 * and finishes the game when ready is false.
	 */
	public void waitForOpponent() {
		final ProgressDialog waitDialog = ProgressDialog.show(context, null, "Waiting opponent ...", true, true,
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((AiEngine2)engine).cancelWait();
				((CreatePuzzleActivity)context).finishGame();
			}
		});

		((AiEngine2)engine).setReadyCallback(new ReadyCallback() {
			@Override
			public void onReady(final boolean ready) {
				board.post(new Runnable() {
					@Override
					public void run() {
						waitDialog.dismiss();
						if (!ready) {
							((CreatePuzzleActivity)context).finishGame();
						}
					}
				});
			}
		});
	}

	@Override
	public void onAskDraw() {
		// Asks the user on the UI thread whether to accept the opponent's draw request; only
		// acceptance resyncs the board, while refusal just answers the engine.
		post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.app_name));
				builder.setMessage("The Opponent request a draw, are you ok ?");
		    	builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			((IEngine)engine).responseAskDraw(true);
		    			board.syncBoard();
		    		}
		    	});
		    	builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			((IEngine)engine).responseAskDraw(false);
		    		}
		    	});
		
		    	builder.create().show();
			}
		});
	}

	@Override
	public void onAskRenew() {
		// Same confirm flow as onAskDraw, for a new-game request; acceptance answers the engine
		// and then resyncs the board.
		post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.app_name));
				builder.setMessage("Are you sure new game ?");
		    	builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			((IEngine)engine).responseAskRenew(true);
		    			board.syncBoard();
		    		}
		    	});
		    	builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			((IEngine)engine).responseAskRenew(false);
		    		}
		    	});
		
		    	builder.create().show();
			}
		});
	}

	@Override
	public void onAskUndo() {
		// Same confirm flow for an undo request; only the positive answer resyncs the board.
		post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.app_name));
				builder.setMessage("Are you sure undo ?");
		    	builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			((IEngine)engine).responseAskUndo(true);
		    			board.syncBoard();
		    		}
		    	});
		    	builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			((IEngine)engine).responseAskUndo(false);
		    		}
		    	});
		
		    	builder.create().show();
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (actionPending) {
			return;
		}

		// Renew and undo can be requested at any time; draw and give-up are ignored once the board
		// reports the game finished.
		if (view.getId() == R.id.btn_again) {
			actionPending = true;
			((IEngine)engine).beginRenew();
		} else if (view.getId() == R.id.btn_undo) {
			actionPending = true;
			((IEngine)engine).beginUndo();
		} else if (view.getId() == R.id.btn_draw) {
			if (board.isFinished()) return;

			actionPending = true;
			((IEngine)engine).beginDraw();
		} else if (view.getId() == R.id.btn_giveup) {
			if (board.isFinished()) return;

			((IEngine)engine).giveUp();
			// Giving up leaves actionPending clear and stops the board at once, without waiting
			// for an engine callback.
			board.stop();
		} else if (view.getId() == R.id.btn_return) {
			if (chessListener != null) {
				chessListener.onReturn(true);
			}
		}
	}

	@Override
	public void onEndDraw(final boolean accepted) {
		// Cleared on the calling thread before the UI work is posted, so the buttons accept input
		// again as soon as the engine answers.
		actionPending = false;

		post(new Runnable() {
			public void run() {
				// An accepted draw resyncs the board and then stops it; a refused one only shows
				// the draw toast.
				if (accepted) {
					board.syncBoard();
					board.stop();
				} else {
					toast.cancel();

					toast.setText(activity.getString(R.string.toast_draw));
					toast.show();
				}
			}
		});
	}

	@Override
	public void onEndRenew(final boolean accepted) {
		actionPending = false;

		post(new Runnable() {
			public void run() {
				if (accepted) {
					board.syncBoard();
					// An accepted renew resyncs the board and starts a new game on it.
					board.startGame();
				} else {
					toast.cancel();

					toast.setText(activity.getString(R.string.toast_renew));
					toast.show();
				}
			}
		});
	}

	@Override
	public void onEndResponse(final boolean accepted) {
		// Only an accepted response triggers a resync; a refusal posts nothing.
		if (accepted) {
			post(new Runnable() {
				public void run() {
					board.syncBoard();
				}
			});
		}
	}

	@Override
	public void onEndUndo(final boolean accepted) {
		actionPending = false;

		post(new Runnable() {
			public void run() {
				if (accepted) {
					board.syncBoard();
				} else {
					toast.cancel();

					toast.setText(activity.getString(R.string.toast_undo));
					toast.show();
				}
			}
		});
	}

	@Override
	public void onGameMessage(final String message, final int type) {
		post(new Runnable() {
			@Override
			public void run() {
				// A blank message is dropped only for type 0; types 2 and 3 still open their
				// dialog with blank text, and types other than 1, 2 and 3 display nothing.
				if (message == null || message.trim().equals("")) {
					if (type == 0) return;
				}

				if (type == 1) {
					toast.cancel();

					toast.setText(message);
					toast.show();
				} else if (type == 2) {
					// states 4 and 3 only get their own dialogs for AiEngine games
					if (engine.getState() == Engine.BLACK_WON && engine instanceof AiEngine) {
						blackWinDialog.cancel();
						blackWinDialog.show();
					} else if (engine.getState() == Engine.RED_WON && engine instanceof AiEngine) {
						redWinDialog.cancel();
						redWinDialog.show();
					} else {
						// Cancelling first closes the reused dialog if it is still open, so show
						// presents the new text.
						resultDialog.cancel();
						String text = message;
						// For AiEngine2 games every occurrence of the ms_txt_win and ms_txt_lost
						// strings in the message is replaced by the ms_txt_win_ol and
						// ms_txt_lost_ol strings.
						if (engine instanceof AiEngine2) {
							text = text.replace(context.getString(R.string.ms_txt_win), context.getString(R.string.ms_txt_win_ol));
							text = text.replace(context.getString(R.string.ms_txt_lost), context.getString(R.string.ms_txt_lost_ol));
						}
						resultDialog.setMessage(text);

						if (engine instanceof AiEngine2) {
							// The listener stays on the reused dialog once set, so later result
							// dialogs also call onReturn(true) when closed until type 3 replaces
							// it.
							resultDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (chessListener != null) {
										chessListener.onReturn(true);
									}
								}
							});
						}
						resultDialog.show();
					}
				} else if (type == 3) {
					// Type 3 shows the message in the result dialog and reports onReturn(false)
					// when the user dismisses it.
					resultDialog.cancel();
					resultDialog.setMessage(message);
					resultDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (chessListener != null) {
								chessListener.onReturn(false);
							}
						}
					});
					resultDialog.show();
				}
			}
		});
	}

	@Override
	public void onGameOver() {
		// Called directly, not posted, unlike the other callbacks.
		board.stop();
	}

	@Override
	public void onMove(int moveType) {
		// Only the low four bits select the sound, so higher bits are ignored: 0x21 & 0xF = 1
		// plays the capture sound.
		switch (moveType & 0xF) {
		case 0: // move
			playSoundOrVibrate(R.raw.move, 0);
			break;
		case 1: // capture
			playSoundOrVibrate(R.raw.captured, 0);
			break;
		case 2: // check
			playSoundOrVibrate(R.raw.check, 0);
			break;
		case 3:
			// Outcome 3 plays the win sound when the engine's direction is RED and the loss sound
			// otherwise; outcome 4 mirrors this for BLACK.
			if (engine.getDirection() == Engine.RED) {
				playSoundOrVibrate(R.raw.win, 0);
			} else {
				playSoundOrVibrate(R.raw.loss, 0);
			}
			break;
		case 4:
			if (engine.getDirection() == Engine.BLACK) {
				playSoundOrVibrate(R.raw.win, 0);
			} else {
				playSoundOrVibrate(R.raw.loss, 0);
			}
			break;
		case 5: // draw
			playSoundOrVibrate(R.raw.draw, 0);
			break;
		}
	}

	@Override
	public void onSyncGame() {
		post(new Runnable() {
			public void run() {
				board.syncBoard();
			}
		});
	}

	@Override
	public void onSyncPlayerInfo(String me, String opponent, int firstDirection) {
		String.format("%1$s .VS. %2$s %3$s", me, opponent, (firstDirection == 0) ? "You" : "Android\ufffd");

		post(new Runnable() {
			public void run() {
			}
		});
	}

	public void setChessListener(ChessListener listener) {
		chessListener = listener;
	}

	public void setEnableSound(boolean enable) {
		enableSound = enable;
		// Persists the choice as the string "true" or "false" under the Sound setting.
		ChessApplication.setSetting("Sound", Boolean.valueOf(enable).toString());
	}

	public void setNightMode(boolean enabled) {
		nightMode = enabled;

		// The board exists only after attachEngine; until then the value is only stored, and
		// attachEngine applies it.
		if (board != null) {
			board.setNightMode(enabled);
		}
	}

	public void setParent(CreatePuzzleActivity activity) {
		this.activity = activity;
	}
}
