/*
 * Connects a game engine to the board view, control buttons, dialogs, status texts, sounds and
 * vibration of one play screen. The layout registers itself as the engine's event listener and
 * turns each callback into feedback. Callbacks that touch views are posted to the UI thread. The
 * requestPending flag lets only one renew, undo or draw request run at a time, from the button tap
 * until the matching onEnd callback. Call setParent before attachEngine, and call attachEngine
 * before any event or click, because the views, dialogs and sound pool are wired there.
 */
package com.daltavel.chess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantarel.chinesechess.ChessApplication;
import com.lantarel.chinesechess.PlayActivity;
import com.csgroup.chinesechess.R;

import java.io.IOException;

import unnamed.GameUtils;

@SuppressLint("NewApi")
public class ChessLayout extends RelativeLayout implements View.OnClickListener, IEngineEventListener
{
	private Engine engine = null;
	private ChessView chessView = null;
	private ChessListener chessListener = null;
	private AlertDialog newGameDialog = null;
	private AlertDialog blackWinDialog = null;
	private AlertDialog redWinDialog = null;
	private TextView infoText = null;
	private TextView messageText = null;
	public Toast toast = null;
	
	private Context context = null;
	/**
	 * Set when a renew, undo or draw request starts, and cleared only by onEndRenew, onEndUndo and
	 * onEndDraw; while it is true, onClick ignores every button, including give-up and return.
	 */
	private boolean requestPending = false;
	public MediaPlayer mediaPlayer = null;
	
	private boolean enableSound = true;
	private boolean enableVibrate = true;
	private boolean nightMode = false;
	private Vibrator vibrator = null;
	/**
	 * Public flag that this class only ever sets to false, in onGameMessage, when the message is
	 * null or blank.
	 */
	public boolean statusCleared = false;
	public int counter = 0;
	private PlayActivity activity = null;
	
	/**
	 * Static, so every instance shares one pool; the first attachEngine call fills it, and later
	 * layouts reuse the same samples.
	 */
	private static SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id that soundPool.load returned for it; playEffect
	 * looks effects up here.
	 */
	private static SparseIntArray soundIds;
	
	public ChessLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// One Toast is reused for all short messages; each caller cancels it before setting new
		// text, so the new message replaces the visible one rather than queuing behind it.
		toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}
	
	public PlayActivity getActivityParent()
	{
		return activity;
	}
	
	public ChessView getChessView()
	{
		return chessView;
	}
	
	public boolean getEnableSound()
	{
		return enableSound;
	}
	
	public boolean getNightMode()
	{
		return nightMode;
	}
	
	public void refreshEngine()
	{
		// Only an AiEngine has anything to refresh; for other engines this method does nothing.
		if(engine instanceof AiEngine)
		{
			((AiEngine)engine).refresh();
		}
	}
	
	public void repaintBoard()
	{
		chessView.release();
	}
	
	/**
	 * Vibration depends on the effect and happens even when sound is off: captured 60 ms, check
	 * 120 ms, win or loss 200 ms, anything else none. Vibrator exceptions are caught and printed,
	 * so they never stop the sound step that follows.
	 */
	public void playEffect(int effect, int rate)
	{
	    if (effect == R.raw.captured) {
	        try {
	            if (enableVibrate) {
	                vibrator.vibrate(60);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    } else if (effect == R.raw.check) {
	        try {
	            if (enableVibrate) {
	                vibrator.vibrate(120);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    } else {
	        try {
	            if ((effect == R.raw.loss) || (effect == R.raw.win)) {
	                if (enableVibrate) {
	                    vibrator.vibrate(200);
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    if (!enableSound)
	        return;
	    AudioManager mgr = (AudioManager)((Activity)context).getSystemService(Context.AUDIO_SERVICE);
	    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_RING);
	    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_RING);
	    // Volume is the ring stream's current level over its maximum, e.g. 5 of 7 gives about 0.71
	    // on both channels; play uses priority 1, no loop and normal rate.
	    float volume = streamVolumeCurrent / streamVolumeMax;
	    soundPool.play(soundIds.get(effect), volume, volume, 1, 0, 1.0f);
	}
	
	
	/**
	 * If the music stream is muted, it is first raised to half its maximum using integer division,
	 * e.g. a maximum of 15 gives 7; the player itself is fixed at 0.5 per channel. Uses activity,
	 * so setParent must have been called.
	 */
	public void playMusic(int resId, boolean looping) {
        if (!enableSound)
            return;
        AudioManager am = (AudioManager)activity.
                getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume == 0) {
            volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        float fVolume = 0.5f;
        // The new player is kept in the public mediaPlayer field, replacing whatever reference was
        // stored there.
        mediaPlayer = MediaPlayer.create(activity, resId);
        mediaPlayer.setVolume(fVolume, fVolume);
        try {
            mediaPlayer.prepare();
    	} catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setLooping(looping);
        mediaPlayer.start();
    }
	
	
	
	public void showEndMenu()
	{
		// Saving happens only for an AiEngine; other engines make this a no-op.
		if(engine instanceof AiEngine)
		{
			GameUtils.saveGame(activity, (AiEngine)engine, chessView);
		}
	}
	
	@Override
	public void onAskDraw()
	{
		// The dialog is built inside post so it runs on the UI thread. OK answers true and redraws
		// the board; Cancel answers false and leaves the board as it is.
		post(new Runnable() {
			
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.app_name));
				builder.setMessage("The Opponent request a draw, are you ok ?");
				builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((IEngine)engine).responseAskDraw(true);
						chessView.refreshBoard();
					}
				});
				builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((IEngine)engine).responseAskDraw(false);
					}
				});
				builder.create().show();
			}
		});
	}
	
	@Override
	public void onAskRenew()
	{
		// Same pattern as onAskDraw: OK accepts the opponent's new-game request and redraws,
		// Cancel refuses.
		post(new Runnable() {
			
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.app_name));
				builder.setMessage("Are you sure new game ?");
				builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((IEngine)engine).responseAskRenew(true);
						chessView.refreshBoard();
					}
				});
				builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((IEngine)engine).responseAskRenew(false);
					}
				});
				builder.create().show();
			}
		});
	}
	
	@Override
	public void onAskUndo()
	{
		// Same pattern as onAskDraw, for the opponent's undo request.
		post(new Runnable() {
			
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(activity.getString(R.string.app_name));
				builder.setMessage("Are you sure undo ?");
				builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((IEngine)engine).responseAskUndo(true);
						chessView.refreshBoard();
					}
				});
				builder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((IEngine)engine).responseAskUndo(false);
					}
				});
				builder.create().show();
			}
		});
	}
	
	@Override
	public void onClick(View v)
	{
		if(requestPending)
		{
			return;
		}

		if(v.getId() == R.id.btn_again)
		{
            // The flag goes up before the request is sent, so further taps are dropped until
            // onEndRenew answers.
            requestPending = true;
            ((IEngine)engine).beginRenew();
		}
		else if(v.getId() == R.id.btn_undo)
		{
		    requestPending = true;
		    ((IEngine)engine).beginUndo();
		}
		else if(v.getId() == R.id.btn_draw)
		{
			// Draw and give-up are ignored once the board reports the game finished.
			if(chessView.isFinished())
			{
				return;
			}
			requestPending = true;
			((IEngine)engine).beginDraw();
		}
		else if(v.getId() == R.id.btn_giveup)
		{
			// Give-up needs no reply, so requestPending stays false and the board is finished at
			// once.
			if(chessView.isFinished())
			{
				return;
			}
			((IEngine)engine).giveUp();
			chessView.finishGame();
		}
		else if(v.getId() == R.id.btn_return)
		{
			// Passes false; an AiEngine2 end-of-game dialog passes true instead when it is
			// dismissed.
			if(chessListener != null)
			{
				chessListener.onReturn(false);
			}
		}
	}
	
	@Override
	public void onEndDraw(final boolean accepted)
	{
		// The flag is cleared on the calling thread before the UI work is posted. An accepted draw
		// finishes the board, and a refused draw shows a toast.
		requestPending = false;
		post(new Runnable() {
			
			@Override
			public void run()
			{
				if(accepted)
				{
					chessView.refreshBoard();
					chessView.finishGame();
				}
				else
				{
					toast.cancel();
					toast.setText(activity.getString(R.string.toast_draw));
					toast.show();
				}
			}
		});
	}
	
	@Override
	public void onEndRenew(final boolean accepted)
	{
		// An accepted renew redraws the board and resumes it, so a board finished earlier takes
		// input again.
		requestPending = false;
		post(new Runnable() {
			
			@Override
			public void run()
			{
				if(accepted)
				{
					chessView.refreshBoard();
					chessView.resumeGame();
				}
				else
				{
					toast.cancel();
					toast.setText(activity.getString(R.string.toast_renew));
					toast.show();
				}
			}
		});
	}
	
	@Override
	public void onEndResponse(final boolean accepted)
	{
		// Unlike the other onEnd callbacks, this one leaves requestPending alone and does nothing
		// when the answer is refused.
		if(accepted)
		{
			post(new Runnable() {
				
				@Override
				public void run()
				{
					chessView.refreshBoard();
				}
			});
		}
	}
	
	@Override
	public void onEndUndo(final boolean accepted)
	{
		requestPending = false;
		post(new Runnable() {
			
			@Override
			public void run()
			{
				if(accepted)
				{
					chessView.refreshBoard();
				}
				else
				{
					toast.cancel();
					toast.setText(activity.getString(R.string.toast_undo));
					toast.show();
				}
			}
		});
	}
	
	@Override
	public void onGameMessage(final String message, final int type)
	{
		// The type picks the extra feedback: 1 shows a toast, 2 handles game over, 3 shows a final
		// dialog that returns on dismiss, and any other value only updates the status texts.
		post(new Runnable()
		{
			@Override
			public void run()
			{
                // Only a non-empty message replaces the message line and the black status, so an
                // empty message keeps the previous text.
                if(message != null && !message.equals(""))
                {
                	messageText.setText(message);
                	activity.setTextBlackStatus(message);
                }
			    
			    // The red status shows the check text only for an AiEngine in the CHECK state;
			    // every other message clears it.
			    if(engine.getState() == Engine.CHECK && engine instanceof AiEngine)
			    {
			    	activity.setTextRedStatus(activity.getString(R.string.ms_check_mate));
			    }
			    else
			    {
			    	activity.setTextRedStatus("");
			    }
			    
				if (message == null || message.trim().equals(""))
				{
					statusCleared = false;
				}

				if (type == 1)
				{
					toast.cancel();
					toast.setText(message);
					toast.show();
				}
				else if (type == 2)
				{
					// The win dialogs are cancelled before being shown, so a dialog that is
					// already open is reset instead of stacked.
					if(engine.getState() == Engine.BLACK_WON && engine instanceof AiEngine)
					{
						activity.setTextBlackStatus(activity.getString(R.string.ms_black_win));
						blackWinDialog.cancel();
						blackWinDialog.show();
					}
					else if(engine.getState() == Engine.RED_WON && engine instanceof AiEngine)
					{
						activity.setTextBlackStatus(activity.getString(R.string.ms_red_win));
						redWinDialog.cancel();
						redWinDialog.show();
					}
					else
					{
						// For an AiEngine2, the win and lost phrases in the message are swapped
						// for their online variants, and dismissing the dialog returns with
						// onReturn(true). For other engines the dismiss listener stays as it was
						// last set.
						newGameDialog.cancel();
						String mymessage = message;
						if (engine instanceof AiEngine2) {
		                    mymessage = mymessage.replace(
		                            context.getString(R.string.ms_txt_win),
		                            context.getString(R.string.ms_txt_win_ol));
		                    mymessage = mymessage.replace(
		                            context.getString(R.string.ms_txt_lost),
		                            context.getString(R.string.ms_txt_lost_ol));
		                }
						newGameDialog.setMessage(mymessage);
						if (engine instanceof AiEngine2) {
		                    newGameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		                        @Override
		                        public void onDismiss(DialogInterface dialog) {
		                            if (chessListener != null) {
		                                chessListener.onReturn(true);
		                            }
		                        }
		                    });
		                }
						newGameDialog.show();
					}
				}
				else if (type == 3)
				{
					// Dismissing this dialog, by any button, returns with onReturn(false).
					newGameDialog.cancel();
					newGameDialog.setMessage(message);
					newGameDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							if (chessListener != null)
							{
								chessListener.onReturn(false);
							}
						}
					});
					newGameDialog.show();
				}
			}
		});
		
	}
	
	@Override
	public void onGameOver()
	{
		// Unlike most callbacks, this runs on the calling thread without post.
		chessView.finishGame();
	}
	
	@Override
	public void onMove(int state)
	{
		// Only the low four bits pick the effect: 0 move, 1 capture, 2 check, 5 draw, 3 and 4 the
		// end sounds; other values play nothing. For example, state 0x12 gives flag 2, so the
		// check sound plays with a 120 ms vibration.
		final int flag = state & 0x0F;
		switch (flag)
		{
			case 0:
			{
				playEffect(R.raw.move, 0);
				break;
			}
			case 1:
			{
				playEffect(R.raw.captured, 0);
				break;
			}
			case 2:
			{
				playEffect(R.raw.check, 0);
				break;
			}
			case 5:
			{
				playEffect(R.raw.draw, 0);
				break;
			}
			case 3:
			{
				// Flag 3 plays the win sound when the engine's direction is RED and the loss sound
				// otherwise; flag 4 does the same for BLACK.
				if (engine.getDirection() == Engine.RED){
                    playEffect(R.raw.win, 0);
                } else {
                    playEffect(R.raw.loss, 0);
                }
				break;
			}
			case 4:
			{
				if (engine.getDirection() == Engine.BLACK){
                    playEffect(R.raw.win, 0);
                } else {
                    playEffect(R.raw.loss, 0);
                }
				break;
			}
		}
	}
	
	@Override
	public void onSyncGame()
	{
		post(new Runnable() {
			
			@Override
			public void run()
			{
				chessView.refreshBoard();
			}
		});
	}
	
	@Override
	public void onSyncPlayerInfo(String player, String opponent, int type)
	{
	    // Type 0 gets the label "You" and any other type gets the second label; the text is
	    // formatted before posting, so the UI step only sets it.
	    final String info = String.format("%1$s .VS. %2$s %3$s", player,
	            opponent, (type == 0 ? "You" : "Android\ufffd"));
		post(new Runnable() {
			
			@Override
			public void run()
			{
				infoText.setText(info);
				
			}
		});
	}
	
	/**
	 * The layout's children must already exist for findViewById, and activity must already be set
	 * for the font and string lookups. Each dialog is built only while its field is null, so
	 * attaching a new engine reuses the existing dialogs.
	 */
	public void attachEngine(Engine engine)
	{
		this.engine = engine;
		engine.setEventListener(this);
		
		vibrator = (Vibrator)((Activity)context).getSystemService(Context.VIBRATOR_SERVICE);
		// The board receives its mode, night mode and back-link here, and setEngine at the end of
		// this method.
		chessView = findViewById(R.id.chess_board);
		chessView.setChessMode(engine.isMystery());
		chessView.setNightMode(nightMode);
		chessView.setChessLayout(this);
		infoText = findViewById(R.id.text_info);
		messageText = findViewById(R.id.text_msg);
		Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/GoodDog.otf");
		messageText.setTypeface(font);
		messageText.setText(activity.getString(R.string.you_vs_android));
		if(newGameDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setPositiveButton(activity.getString(R.string.button_cancel), null);
			// OK starts a new game at the stored level, which defaults to 0.5.
			builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				
				@Override			
				public void onClick(DialogInterface dialog, int which) 
				{
					activity.newGame(activity.preferences.getFloat("level", 0.5f), true);
				}
			});
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(activity.getString(R.string.app_name));
			newGameDialog = builder.create();
		}
		if (blackWinDialog == null) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					activity.newGame(activity.preferences.getFloat("level", 0.5f), true);
				}
			});
			builder.setNegativeButton(activity.getString(R.string.button_cancel), null);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(activity.getString(R.string.title_game_over));
			builder.setMessage(activity.getString(R.string.ms_black_win));
			blackWinDialog = builder.create();
		}
		if (redWinDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// next level, wrapping back to the lowest one past 10
					float newLevel = activity.preferences.getFloat("level", 0.5f) + 1;
					// A stored 9.5 gives 10.5, which is above 10 and becomes 0.5; a stored 9.0
					// gives 10.0, which is kept.
					if(newLevel > 10)
					{
						newLevel = 0.5f;
					}
					activity.newGame(newLevel, true);
				}
			});
			builder.setNegativeButton(activity.getString(R.string.button_cancel), null);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(activity.getString(R.string.title_game_over));
			builder.setMessage(activity.getString(R.string.ms_red_win));
			redWinDialog = builder.create();
		}
	
		 if (soundPool == null) {
	            soundIds = new SparseIntArray();
	            
	            // The pool allows up to 10 streams at once on the system stream. Each effect's
	            // sample id is saved under its raw resource id for playEffect.
	            soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
	            
	            soundIds.put(R.raw.move,
	                    soundPool.load(context, R.raw.move, 1));
	            soundIds.put(R.raw.captured,
	                    soundPool.load(context, R.raw.captured, 1));
	            soundIds.put(R.raw.check,
	                    soundPool.load(context, R.raw.check, 1));
	            soundIds.put(R.raw.win,
	                    soundPool.load(context, R.raw.win, 1));
	            soundIds.put(R.raw.loss,
	                    soundPool.load(context, R.raw.loss, 1));
	            soundIds.put(R.raw.draw,
	                    soundPool.load(context, R.raw.draw, 1));
	            soundIds.put(R.raw.select,
	                    soundPool.load(context, R.raw.select, 1));
	        }
		
		// All five buttons share this layout's onClick, which tells them apart by view id.
		findViewById(R.id.btn_again).setOnClickListener(this);
		findViewById(R.id.btn_undo).setOnClickListener(this);
		findViewById(R.id.btn_draw).setOnClickListener(this);
		findViewById(R.id.btn_giveup).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		
		chessView.setEngine(engine);
	}
	
	public void waitForOpponent()
	{
		// The engine is cast to AiEngine2, so call this only with that engine, and only after
		// attachEngine has set chessView. Cancelling the progress dialog stops the wait and
		// finishes the game.
		final ProgressDialog progress = ProgressDialog.show(context, null, "Waiting opponent ...", true, true, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				((AiEngine2)engine).cancelWait();
				((PlayActivity)context).finishGame();
			}
		});
		((AiEngine2)engine).setReadyCallback(new ReadyCallback() {
			
			@Override
			public void onReady(final boolean ready)
			{
				// The ready callback is posted through chessView so the dialog is dismissed on the
				// UI thread; a false result finishes the game.
				chessView.post(new Runnable() {
					
					@Override
					public void run()
					{
						progress.dismiss();
						if(!ready)
						{
							((PlayActivity)context).finishGame();
						}
					}
				});
			}
		});
	}
	
	public void setChessListener(ChessListener listener)
	{
		this.chessListener = listener;
	}
	
	/** Update setting */
	public void setEnableSound(boolean enableSound)
	{
		// The setting is saved as the string "true" or "false" under the key "Sound";
		// setEnableVibrate saves nothing.
		this.enableSound = enableSound;
		ChessApplication.setSetting("Sound", Boolean.valueOf(enableSound).toString());
	}
	
	public void setEnableVibrate(boolean enableVibrate)
	{
		this.enableVibrate = enableVibrate;
	}
	
	public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // Before attachEngine, chessView is null; attachEngine then applies the stored nightMode
        // to the board.
        if (chessView != null) {
            chessView.setNightMode(nightMode);
        }
    }
	
	public void setParent(PlayActivity activity)
	{
		// Dialogs, strings, music and attachEngine all read this activity, so set it before any of
		// them is used.
		this.activity = activity;
	}
}
