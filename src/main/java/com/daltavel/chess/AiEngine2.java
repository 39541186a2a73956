package com.daltavel.chess;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.csgroup.chinesechess.R;
import com.lantarel.chinesechess.PlayActivity;
import com.lantarel.classes.Message;
import com.lantarel.classes.SocketMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import unnamed.GameUtils;
import unnamed.JsonHelper;

/**
 * An online game in a room of the room server: the owner plays direction (red), the partner the
 * other side; the rules are Engine's. Each message is a SocketMessage whose mesasge is a player's
 * URL-encoded name (its first message; the owner's names the room in the room list) or a command:
 * "!move fx fy tx ty", "!chat TEXT", "!ask draw|undo|renew", "!answer draw|undo|renew 1|0",
 * "!giveup", "!bye". The server sends offline = true when the other player's connection is gone.
 * Socket events are handled on the main thread.
 */
public class AiEngine2 extends Engine implements IEngine
{
	private final PlayActivity activity;
	private final String name;
	private final String roomID;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private WebSocketClient socket;
	private String opponent = "";
	private boolean ready = false, opened = false, closing = false, left = false;
	private ReadyCallback readyCallback;

	public AiEngine2(String name, int direction, int mode, int playerType, PlayActivity activity, String roomID)
	{
		super(activity);
		String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("play_name", "");
		this.name = stored.isEmpty() ? name : stored;
		this.activity = activity;
		this.roomID = roomID;
		this.direction = playerType == SocketMessage.OWNER ? direction : 1 - direction;
		this.chessMode = mode;
		newGame(RED);
	}

	/** Joins the room; once connected, this side waits until the other player is there. */
	public void start()
	{
		try
		{
			socket = new WebSocketClient(new URI(String.format(GameUtils.wsChatUrl, roomID)))
			{
				@Override
				public void onOpen(ServerHandshake handshake)
				{
					post("open", null);
				}

				@Override
				public void onMessage(String text)
				{
					post("message", text);
				}

				@Override
				public void onClose(int code, String reason, boolean remote)
				{
					post("close", null);
				}

				@Override
				public void onError(Exception e)
				{
					e.printStackTrace();
				}
			};
			socket.connect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			post("close", null);
		}
	}

	private void post(final String event, final String text)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (event.equals("open"))
				{
					opened = true;
					send(encode(name));
					activity.onCreateEngine(AiEngine2.this, true);
				}
				else if (event.equals("message"))
				{
					receive(text);
				}
				else if (!closing)
				{
					closed();
				}
			}
		});
	}

	/** Leaves the room; the other player is told. */
	public void disconnect()
	{
		if (socket != null && !closing)
		{
			send("!bye");
			closing = true;
			socket.close();
		}
	}

	public void sendMessage(String text)
	{
		send("!chat " + encode(text));
	}

	public boolean isReady()
	{
		return ready;
	}

	/** Stops waiting for the other player: leaves the room and the game. */
	public void cancelWait()
	{
		disconnect();
		activity.finish();
	}

	public void setReadyCallback(ReadyCallback callback)
	{
		readyCallback = callback;
		if (ready && callback != null)
		{
			callback.onReady(true);
		}
	}

	private void send(String text)
	{
		if (socket == null || !socket.isOpen())
		{
			return;
		}
		SocketMessage m = new SocketMessage();
		m.setRoomID(roomID);
		m.setChessMode(chessMode);
		m.setMesasge(text);
		socket.send(new JsonHelper().toJson(m));
	}

	private void receive(String text)
	{
		SocketMessage m;
		try
		{
			m = new JsonHelper().fromJson(text, SocketMessage.class);
		}
		catch (Exception e)
		{
			return;
		}
		if (m == null)
		{
			return;
		}
		if (m.isOffline())
		{
			opponentLeft();
			return;
		}
		String s = m.getMesasge() == null ? "" : m.getMesasge();
		if (!s.startsWith("!"))
		{
			if (!ready)
			{
				ready = true;
				opponent = decode(s);
				if (direction == RED)
				{
					send(encode(name));
				}
				syncPlayerInfo();
				if (readyCallback != null)
				{
					readyCallback.onReady(true);
				}
			}
			return;
		}
		String[] a = s.substring(1).split(" ");
		String what = a.length > 1 ? a[1] : "";
		if (a[0].equals("move") && a.length == 5 && player != direction)
		{
			if (applyMove(toInt(a[1]), toInt(a[2]), toInt(a[3]), toInt(a[4])) && listener != null)
			{
				listener.onSyncGame();
			}
		}
		else if (a[0].equals("chat"))
		{
			Message ms = new Message();
			ms.setMsg(decode(what));
			ms.setTime(new Date().getTime() + "");
			ms.setIsincoming(false);
			activity.chatms.add(ms);
			if (activity.messageAdapter != null)
			{
				activity.messageAdapter.notifyDataSetChanged();
			}
			Toast.makeText(activity, opponent + ": " + ms.getMsg(), Toast.LENGTH_SHORT).show();
		}
		else if (a[0].equals("ask") && listener != null)
		{
			if (what.equals("draw"))
			{
				listener.onAskDraw();
			}
			else if (what.equals("undo"))
			{
				listener.onAskUndo();
			}
			else if (what.equals("renew"))
			{
				listener.onAskRenew();
			}
		}
		else if (a[0].equals("answer") && a.length == 3)
		{
			boolean ok = a[2].equals("1");
			if (what.equals("draw"))
			{
				endDraw(ok);
			}
			else if (what.equals("undo"))
			{
				endUndo(ok && undo(direction));
			}
			else if (what.equals("renew"))
			{
				endRenew(ok);
			}
		}
		else if (a[0].equals("giveup") && !isGameOver())
		{
			endGame(direction == RED ? RED_WON : BLACK_WON);
		}
		else if (a[0].equals("bye"))
		{
			opponentLeft();
		}
	}

	private void closed()
	{
		if (ready)
		{
			opponentLeft();
			return;
		}
		if (listener != null)
		{
			listener.onGameMessage(text(R.string.ms_server_donw), 1);
		}
		if (opened && readyCallback != null)
		{
			readyCallback.onReady(false);
		}
	}

	/** The other player has gone: an unfinished game is won, and the player is told. */
	private void opponentLeft()
	{
		if (left || !ready)
		{
			return;
		}
		left = true;
		if (!isGameOver())
		{
			endGame(direction == RED ? RED_WON : BLACK_WON);
		}
		Toast.makeText(activity, opponent + " left", Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean checkMove(int fromX, int fromY, int toX, int toY)
	{
		return ready && !left && super.checkMove(fromX, fromY, toX, toY);
	}

	@Override
	protected void onLocalMove(int from, int to)
	{
		send("!move " + squareX(from) + " " + squareY(from) + " " + squareX(to) + " " + squareY(to));
	}

	/** Online the result reads as won or lost, which the board words for an online game. */
	@Override
	protected String resultText()
	{
		if (state == DRAW)
		{
			return super.resultText();
		}
		return text((state == RED_WON) == (direction == RED) ? R.string.ms_txt_win : R.string.ms_txt_lost);
	}

	@Override
	public void dispose()
	{
		disconnect();
	}

	@Override
	public void syncPlayerInfo()
	{
		if (listener != null)
		{
			listener.onSyncPlayerInfo(name, opponent, 0);
		}
	}

	@Override
	public void beginResponse()
	{
	}

	@Override
	public void beginRenew()
	{
		if (ready && !left)
		{
			send("!ask renew");
		}
		else if (listener != null)
		{
			listener.onEndRenew(false);
		}
	}

	@Override
	public void responseAskRenew(boolean accepted)
	{
		send("!answer renew " + (accepted ? 1 : 0));
		endRenew(accepted);
	}

	private void endRenew(boolean ok)
	{
		if (ok)
		{
			newGame(RED);
			notifyState();
		}
		if (listener != null)
		{
			listener.onEndRenew(ok);
		}
	}

	/** Asks to take back this side's last move (and the other side's answer to it, if made). */
	@Override
	public void beginUndo()
	{
		if (ready && !left && !isGameOver() && !isMystery() && history.size() >= (player == direction ? 2 : 1))
		{
			send("!ask undo");
		}
		else
		{
			endUndo(false);
		}
	}

	@Override
	public void responseAskUndo(boolean accepted)
	{
		boolean ok = accepted && !isGameOver() && undo(1 - direction);
		send("!answer undo " + (ok ? 1 : 0));
		if (ok)
		{
			notifyState();
		}
	}

	/** Takes plies back until the side is to move again. */
	private boolean undo(int side)
	{
		if (!undoPly())
		{
			return false;
		}
		if (player != side)
		{
			undoPly();
		}
		return true;
	}

	@Override
	public void beginDraw()
	{
		if (ready && !left && !isGameOver())
		{
			send("!ask draw");
		}
		else if (listener != null)
		{
			listener.onEndDraw(false);
		}
	}

	@Override
	public void responseAskDraw(boolean accepted)
	{
		send("!answer draw " + (accepted ? 1 : 0));
		if (accepted && !isGameOver())
		{
			endGame(DRAW);
		}
	}

	private void endDraw(boolean ok)
	{
		if (ok && !isGameOver())
		{
			endGame(DRAW);
		}
		if (listener != null)
		{
			listener.onEndDraw(ok);
		}
	}

	/** This side loses; the other player is told. */
	@Override
	public void giveUp()
	{
		if (!isGameOver())
		{
			send("!giveup");
			endGame(direction == RED ? BLACK_WON : RED_WON);
		}
	}

	private static int toInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}
}
