package com.daltavel.chess;

import android.content.Context;

import com.csgroup.chinesechess.R;
import com.lantarel.classes.ChessLose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The xiangqi rules and the record of one game. Points are those of GameUtils.padBoard: a 16x16
 * board with point (x, y) at 51 + y * 16 + x, row 0 on black's side; red pieces 8..14, black
 * 16..22, type = piece & 7 (0 king, 1 advisor, 2 elephant, 3 horse, 4 chariot, 5 cannon, 6 pawn).
 * A move is packed as from | to << 8.
 * <p>
 * What subclasses use: the fields {@link #board}, {@link #hidden} (face-down pieces, modes 1 and
 * 11), {@link #player} (side to move), {@link #direction}, {@link #chessMode}, {@link #state},
 * {@link #listener}, {@link #context} (for texts); {@link #newGame(int)} (opening position,
 * shuffled in the hidden-piece modes) and {@link #setPosition(byte[], int)} set up a game;
 * {@link #isLegal(int, int)} checks a move of the side to move by the rules;
 * {@link #applyMove(int, int, int, int)} makes such a move by coordinates (for a move from
 * elsewhere), {@link #doMove(int, int)} makes an already checked one; both update captures, last
 * move and state and tell the listener. {@link #undoPly()} takes one ply back, {@link #endGame(int)}
 * ends the game (give up, draw) and tells the listener. {@link #onLocalMove(int, int)} runs after the
 * local player's move made through {@link #move(int, int, int, int)}. For a search:
 * {@link #legalMoves(int, int[])}, {@link #makeMove(int)}, {@link #unmakeMove(int, int)},
 * {@link #inCheck(int)}.
 */
public abstract class Engine
{
	public static final int RED = 0, BLACK = 1;
	public static final int PLAYING = 0, CHECK = 2, RED_WON = 3, BLACK_WON = 4, DRAW = 5;

	/** Opening position on the padded board. */
	protected static final byte[] START = new byte[256];
	private static final int[] ORTHO = {-16, 16, -1, 1};
	private static final int[] DIAG = {-17, -15, 15, 17};
	private static final int[] ELEPHANT = {-34, -30, 30, 34};
	private static final int[] HORSE = {-33, -31, -18, -14, 14, 18, 31, 33};
	private static final int[] HORSE_LEG = {-16, -16, -1, 1, -1, 1, 16, 16};

	static
	{
		int[] back = {4, 3, 2, 1, 0, 1, 2, 3, 4};
		for (int x = 0; x < 9; x++)
		{
			START[square(x, 0)] = (byte)(16 + back[x]);
			START[square(x, 9)] = (byte)(8 + back[x]);
			if (x % 2 == 0)
			{
				START[square(x, 3)] = 22;
				START[square(x, 6)] = 14;
			}
		}
		START[square(1, 2)] = START[square(7, 2)] = 21;
		START[square(1, 7)] = START[square(7, 7)] = 13;
	}

	protected final byte[] board = new byte[256];
	protected final boolean[] hidden = new boolean[256];
	protected final int[] kingSq = new int[2];
	/** Captured pieces, counted by piece code. */
	protected final int[] dead = new int[24];
	/** Each ply made: {from, to, undo info of makeMove}. */
	protected final ArrayList<int[]> history = new ArrayList<>();
	protected int player = RED;
	protected int direction = RED;
	protected int chessMode = 0;
	protected int state = PLAYING;
	protected MoveInfo lastMove = null;
	protected IEngineEventListener listener = null;
	protected Context context;

	protected Engine(Context context)
	{
		this.context = context;
	}

	public static int square(int x, int y)
	{
		return 51 + y * 16 + x;
	}

	public static int squareX(int sq)
	{
		return (sq & 15) - 3;
	}

	public static int squareY(int sq)
	{
		return (sq >> 4) - 3;
	}

	protected static boolean inBoard(int sq)
	{
		int x = squareX(sq), y = squareY(sq);
		return sq > 0 && sq < 256 && x >= 0 && x < 9 && y >= 0 && y < 10;
	}

	public static byte getChessmanType(byte piece)
	{
		return (byte)(piece & 7);
	}

	public static int getChessmanColor(byte piece)
	{
		return piece < 16 ? RED : BLACK;
	}

	/** The colour of the piece on the point, -1 for an empty point. */
	public byte getChessmanColor(int x, int y)
	{
		byte p = board[square(x, y)];
		return (byte)(p == 0 ? -1 : getChessmanColor(p));
	}

	public int getPlayer()
	{
		return player;
	}

	public int getDirection()
	{
		return direction;
	}

	public int getChessMode()
	{
		return chessMode;
	}

	public boolean isMystery()
	{
		return chessMode == 1 || chessMode == 11;
	}

	public boolean isHumanvsHuman()
	{
		return chessMode == 10 || chessMode == 11;
	}

	public int getState()
	{
		return state;
	}

	public boolean isGameOver()
	{
		return state >= RED_WON;
	}

	public MoveInfo getLastMove()
	{
		return lastMove;
	}

	public void setEventListener(IEngineEventListener listener)
	{
		this.listener = listener;
	}

	/** The board as 90 points, row-major from black's side. */
	public byte[] getBoard()
	{
		byte[] b = new byte[90];
		syncBoard(b);
		return b;
	}

	public void syncBoard(byte[] b)
	{
		for (int i = 0; i < 90; i++)
		{
			b[i] = board[square(i % 9, i / 9)];
		}
	}

	public ArrayList<ChessLose> getBlackLose()
	{
		return loses(16);
	}

	public ArrayList<ChessLose> getRedLose()
	{
		return loses(8);
	}

	private ArrayList<ChessLose> loses(int base)
	{
		ArrayList<ChessLose> list = new ArrayList<>();
		for (int t = 1; t < 7; t++)
		{
			if (dead[base + t] > 0)
			{
				list.add(new ChessLose(base + t, dead[base + t]));
			}
		}
		return list;
	}

	/** Recomputes the state and tells the listener whose turn it is, or the result. */
	public void updateCurrentState()
	{
		if (!isGameOver())
		{
			updateState();
		}
		notifyState();
	}

	/** Stops whatever the engine runs in the background; nothing by default. */
	public void dispose()
	{
	}

	/** Whether the local player may move now: both sides between humans, else its own side. */
	protected boolean isLocalTurn()
	{
		return isHumanvsHuman() || player == direction;
	}

	/** Whether the local player may make this move now, by the rules. */
	public boolean checkMove(int fromX, int fromY, int toX, int toY)
	{
		if (isGameOver() || !isLocalTurn() || fromX < 0 || fromX > 8 || toX < 0 || toX > 8
				|| fromY < 0 || fromY > 9 || toY < 0 || toY > 9)
		{
			return false;
		}
		return isLegal(square(fromX, fromY), square(toX, toY));
	}

	/** Makes the local player's move; false for an illegal move or when it is not its turn. */
	public boolean move(int fromX, int fromY, int toX, int toY)
	{
		if (!checkMove(fromX, fromY, toX, toY))
		{
			return false;
		}
		doMove(square(fromX, fromY), square(toX, toY));
		onLocalMove(square(fromX, fromY), square(toX, toY));
		return true;
	}

	/** Called after the local player's move has been made. */
	protected void onLocalMove(int from, int to)
	{
	}

	/** Makes a move of the side to move, checked by the rules (a move that arrives from elsewhere). */
	protected boolean applyMove(int fromX, int fromY, int toX, int toY)
	{
		int from = square(fromX, fromY), to = square(toX, toY);
		if (isGameOver() || !inBoard(from) || !inBoard(to) || !isLegal(from, to))
		{
			return false;
		}
		doMove(from, to);
		return true;
	}

	/** Whether the side to move may move from one point to the other. */
	public boolean isLegal(int from, int to)
	{
		if (board[from] == 0 || getChessmanColor(board[from]) != player || !canReach(from, to))
		{
			return false;
		}
		int undo = makeMove(from | to << 8);
		boolean ok = !inCheck(player);
		unmakeMove(from | to << 8, undo);
		return ok;
	}

	/**
	 * Makes a move already checked, records it, updates captures, last move and state, and tells
	 * the listener (onMove flag, then the turn message or the result). Returns the onMove flag.
	 */
	protected int doMove(int from, int to)
	{
		int captured = board[to];
		history.add(new int[] {from, to, makeMove(from | to << 8)});
		if (captured != 0)
		{
			dead[captured]++;
		}
		lastMove = new MoveInfo(squareX(from), squareY(from), squareX(to), squareY(to));
		player ^= 1;
		updateState();
		int flag = state != PLAYING ? state : (captured != 0 ? 1 : 0);
		if (listener != null)
		{
			listener.onMove(flag);
		}
		notifyState();
		return flag;
	}

	/** Takes the last ply back; false when there is none. */
	protected boolean undoPly()
	{
		if (history.isEmpty())
		{
			return false;
		}
		int[] h = history.remove(history.size() - 1);
		unmakeMove(h[0] | h[1] << 8, h[2]);
		if ((h[2] & 255) != 0)
		{
			dead[h[2] & 255]--;
		}
		player ^= 1;
		int[] p = history.isEmpty() ? null : history.get(history.size() - 1);
		lastMove = p == null ? null : new MoveInfo(squareX(p[0]), squareY(p[0]), squareX(p[1]), squareY(p[1]));
		updateState();
		return true;
	}

	/** Ends the game with RED_WON, BLACK_WON or DRAW and tells the listener. */
	protected void endGame(int result)
	{
		state = result;
		if (listener != null)
		{
			listener.onMove(result);
		}
		notifyState();
	}

	/** Tells the listener how an undo request ended, after showing the position when it was taken. */
	protected void endUndo(boolean ok)
	{
		if (ok)
		{
			notifyState();
		}
		if (listener != null)
		{
			listener.onEndUndo(ok);
		}
	}

	/** Tells the listener the turn (type 0) or, once over, the result (type 2) and the end. */
	protected void notifyState()
	{
		if (listener == null)
		{
			return;
		}
		if (isGameOver())
		{
			listener.onGameMessage(resultText(), 2);
			listener.onGameOver();
		}
		else
		{
			listener.onGameMessage(turnText(), 0);
		}
	}

	protected String text(int resId)
	{
		return context == null ? "" : context.getString(resId);
	}

	protected String turnText()
	{
		return String.format(text(R.string.ms_player_turn), text(player == RED ? R.string.player_red : R.string.lb_black_first));
	}

	protected String resultText()
	{
		return text(state == RED_WON ? R.string.ms_red_win : state == BLACK_WON ? R.string.ms_black_win : R.string.ms_draw);
	}

	/** Sets the opening position, with the side to move; shuffled face down in modes 1 and 11. */
	protected void newGame(int firstPlayer)
	{
		byte[] b = new byte[90];
		for (int i = 0; i < 90; i++)
		{
			b[i] = START[square(i % 9, i / 9)];
		}
		setPosition(b, firstPlayer);
		if (isMystery())
		{
			for (int side = 0; side < 2; side++)
			{
				ArrayList<Integer> points = new ArrayList<>();
				ArrayList<Byte> pieces = new ArrayList<>();
				for (int sq = 0; sq < 256; sq++)
				{
					if (START[sq] != 0 && (START[sq] & 7) != 0 && getChessmanColor(START[sq]) == side)
					{
						points.add(sq);
						pieces.add(START[sq]);
					}
				}
				Collections.shuffle(pieces);
				for (int i = 0; i < points.size(); i++)
				{
					board[points.get(i)] = pieces.get(i);
					hidden[points.get(i)] = true;
				}
			}
		}
	}

	/** Sets a position of 90 points and the side to move; clears the record and the captures. */
	protected void setPosition(byte[] b, int firstPlayer)
	{
		Arrays.fill(board, (byte)0);
		Arrays.fill(hidden, false);
		Arrays.fill(dead, 0);
		kingSq[0] = kingSq[1] = 0;
		for (int i = 0; i < 90; i++)
		{
			int sq = square(i % 9, i / 9);
			board[sq] = b[i];
			if (b[i] != 0 && (b[i] & 7) == 0)
			{
				kingSq[getChessmanColor(b[i])] = sq;
			}
		}
		history.clear();
		lastMove = null;
		player = firstPlayer;
		state = PLAYING;
		updateState();
	}

	/** Sets the state from the position: no legal move loses, else check or playing. */
	protected void updateState()
	{
		if (legalMoves(player, new int[200]) == 0)
		{
			state = player == RED ? BLACK_WON : RED_WON;
		}
		else
		{
			state = inCheck(player) ? CHECK : PLAYING;
		}
	}

	/** The type the piece moves as: a face-down piece moves as the piece of its starting point. */
	protected int typeAt(int sq)
	{
		return (hidden[sq] ? START[sq] : board[sq]) & 7;
	}

	private static boolean inPalace(int sq, int color)
	{
		int x = squareX(sq), y = squareY(sq);
		return x >= 3 && x <= 5 && (color == RED ? y >= 7 : y <= 2);
	}

	private static boolean ownHalf(int sq, int color)
	{
		return color == RED ? squareY(sq) >= 5 : squareY(sq) <= 4;
	}

	/** Pieces strictly between two points of one row or column, -1 when they share neither. */
	private int between(int a, int b)
	{
		int step;
		if ((a >> 4) == (b >> 4))
		{
			step = a < b ? 1 : -1;
		}
		else if ((a & 15) == (b & 15))
		{
			step = a < b ? 16 : -16;
		}
		else
		{
			return -1;
		}
		int n = 0;
		for (int s = a + step; s != b; s += step)
		{
			if (board[s] != 0)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * Whether the piece on from may go to to by its way of moving; the safety of its own king is
	 * not checked. An advisor or elephant that was face down is not held to its palace or half.
	 */
	protected boolean canReach(int from, int to)
	{
		int p = board[from];
		if (p == 0 || from == to || !inBoard(to) || (board[to] != 0 && getChessmanColor(board[to]) == getChessmanColor((byte)p)))
		{
			return false;
		}
		int c = getChessmanColor((byte)p), d = to - from;
		boolean free = isMystery() && !hidden[from];
		switch (typeAt(from))
		{
			case 0:
				return (d == 1 || d == -1 || d == 16 || d == -16) && inPalace(to, c);
			case 1:
				return (d == 15 || d == -15 || d == 17 || d == -17) && (free || inPalace(to, c));
			case 2:
				return (d == 30 || d == -30 || d == 34 || d == -34) && board[from + d / 2] == 0 && (free || ownHalf(to, c));
			case 3:
				for (int i = 0; i < 8; i++)
				{
					if (d == HORSE[i])
					{
						return board[from + HORSE_LEG[i]] == 0;
					}
				}
				return false;
			case 4:
				return between(from, to) == 0;
			case 5:
				return between(from, to) == (board[to] == 0 ? 0 : 1);
			default:
				return d == (c == RED ? -16 : 16) || ((d == 1 || d == -1) && !ownHalf(from, c));
		}
	}

	/** Whether the side's king is attacked, or faces the other king on an open file. */
	public boolean inCheck(int side)
	{
		int k = kingSq[side], o = kingSq[1 - side];
		if (k == 0)
		{
			return false;
		}
		if (o != 0 && (k & 15) == (o & 15) && between(k, o) == 0)
		{
			return true;
		}
		for (int y = 0; y < 10; y++)
		{
			for (int sq = square(0, y); sq < square(9, y); sq++)
			{
				if (board[sq] != 0 && getChessmanColor(board[sq]) != side && canReach(sq, k))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Puts the side's moves by piece movement (own king's safety unchecked); returns how many. */
	protected int pseudoMoves(int side, int[] out)
	{
		int n = 0;
		for (int y = 0; y < 10; y++)
		{
			for (int from = square(0, y); from < square(9, y); from++)
			{
				if (board[from] == 0 || getChessmanColor(board[from]) != side)
				{
					continue;
				}
				int t = typeAt(from);
				if (t == 4 || t == 5)
				{
					for (int d : ORTHO)
					{
						int s = from + d;
						for (; inBoard(s) && board[s] == 0; s += d)
						{
							out[n++] = from | s << 8;
						}
						if (t == 5 && inBoard(s))
						{
							for (s += d; inBoard(s) && board[s] == 0; s += d);
						}
						if (inBoard(s) && getChessmanColor(board[s]) != side)
						{
							out[n++] = from | s << 8;
						}
					}
					continue;
				}
				int[] ds = t == 0 || t == 6 ? ORTHO : t == 1 ? DIAG : t == 2 ? ELEPHANT : HORSE;
				for (int d : ds)
				{
					if (canReach(from, from + d))
					{
						out[n++] = from | (from + d) << 8;
					}
				}
			}
		}
		return n;
	}

	/** Puts the side's legal moves into out (200 is room enough); returns how many. */
	public int legalMoves(int side, int[] out)
	{
		int[] all = new int[200];
		int n = pseudoMoves(side, all), m = 0;
		for (int i = 0; i < n; i++)
		{
			int undo = makeMove(all[i]);
			if (!inCheck(side))
			{
				out[m++] = all[i];
			}
			unmakeMove(all[i], undo);
		}
		return m;
	}

	/** Moves on the board only; returns what unmakeMove needs. */
	protected int makeMove(int mv)
	{
		int from = mv & 255, to = mv >> 8;
		int undo = (board[to] & 255) | (hidden[to] ? 256 : 0) | (hidden[from] ? 512 : 0);
		if (board[to] != 0 && (board[to] & 7) == 0 && !hidden[to])
		{
			kingSq[getChessmanColor(board[to])] = 0;
		}
		board[to] = board[from];
		board[from] = 0;
		hidden[to] = hidden[from] = false;
		if ((board[to] & 7) == 0)
		{
			kingSq[getChessmanColor(board[to])] = to;
		}
		return undo;
	}

	protected void unmakeMove(int mv, int undo)
	{
		int from = mv & 255, to = mv >> 8;
		board[from] = board[to];
		board[to] = (byte)(undo & 255);
		hidden[to] = (undo & 256) != 0;
		hidden[from] = (undo & 512) != 0;
		if ((board[from] & 7) == 0)
		{
			kingSq[getChessmanColor(board[from])] = from;
		}
		if (board[to] != 0 && (board[to] & 7) == 0)
		{
			kingSq[getChessmanColor(board[to])] = to;
		}
	}

	/** Copies another engine's position (for a search on its own copy). */
	protected void copyPosition(Engine e)
	{
		System.arraycopy(e.board, 0, board, 0, 256);
		System.arraycopy(e.hidden, 0, hidden, 0, 256);
		kingSq[0] = e.kingSq[0];
		kingSq[1] = e.kingSq[1];
		player = e.player;
		direction = e.direction;
		chessMode = e.chessMode;
		state = e.state;
	}
}
