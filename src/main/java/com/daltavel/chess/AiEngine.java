package com.daltavel.chess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lantarel.classes.GameSave;

/**
 * A game on this device: against the device (modes 0, 1, 2) or between two players (10, 11).
 * The device plays the side opposite direction; it searches on a background thread, longer at
 * higher levels, and its move is made on the main thread and told through the listener.
 */
public class AiEngine extends Engine implements IEngine
{
	private final float level;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Raised to drop a search under way (undo, new game, dispose). */
	private volatile int generation = 0;
	private boolean thinking = false;

	public AiEngine(float level, Context context, GameSave save)
	{
		super(context);
		this.level = level;
		direction = save.getDirection();
		chessMode = save.getChessMode();
		int[] b = save.getBoard();
		if (b == null)
		{
			newGame(save.getPlayer());
		}
		else
		{
			byte[] p = new byte[90];
			for (int i = 0; i < 90; i++)
			{
				p[i] = (byte)b[square(i % 9, i / 9)];
			}
			setPosition(p, save.getPlayer());
			// pieces of the full set that are not on the board count as captured
			for (int sq = 0; sq < 256; sq++)
			{
				dead[START[sq]]++;
				dead[board[sq]]--;
			}
			for (int i = 0; i < 24; i++)
			{
				dead[i] = Math.max(dead[i], 0);
			}
			lastMove = save.getLastMove();
		}
	}

	public AiEngine(int direction, float level, int mode, Context context)
	{
		this(direction, level, mode, RED, context);
	}

	public AiEngine(int direction, float level, int mode, int player, Context context)
	{
		super(context);
		this.level = level;
		this.direction = direction;
		this.chessMode = mode;
		newGame(player);
	}

	public String getPlayerName()
	{
		return isHumanvsHuman() ? "Player 1" : "Player";
	}

	public String getOpponentName()
	{
		return isHumanvsHuman() ? "Player 2" : "Android";
	}

	/** The device moves for the side to move (then answers, if that leaves it the device's turn). */
	public void refresh()
	{
		if (isGameOver() || thinking)
		{
			if (listener != null)
			{
				listener.onSyncGame();
			}
			return;
		}
		think();
	}

	@Override
	public void dispose()
	{
		cancel();
	}

	@Override
	protected void onLocalMove(int from, int to)
	{
		beginResponse();
	}

	/** The device moves if it is its turn. */
	@Override
	public void beginResponse()
	{
		if (!isHumanvsHuman() && !isGameOver() && player != direction && !thinking)
		{
			think();
		}
	}

	@Override
	public void syncPlayerInfo()
	{
		if (listener != null)
		{
			listener.onSyncPlayerInfo(getPlayerName(), getOpponentName(), isLocalTurn() ? 0 : 1);
		}
	}

	@Override
	public void beginRenew()
	{
		responseAskRenew(true);
	}

	@Override
	public void responseAskRenew(boolean accepted)
	{
		if (accepted)
		{
			cancel();
			newGame(RED);
			notifyState();
		}
		if (listener != null)
		{
			listener.onEndRenew(accepted);
		}
	}

	/** Between two players the other one is asked; against the device the last pair goes back. */
	@Override
	public void beginUndo()
	{
		boolean ok = !isMystery() && !isGameOver() && !history.isEmpty();
		if (ok && isHumanvsHuman())
		{
			if (listener != null)
			{
				listener.onAskUndo();
			}
			return;
		}
		if (ok && thinking)
		{
			cancel();
			undoPly();
		}
		else if (ok && history.size() >= 2 && player == direction)
		{
			undoPly();
			undoPly();
		}
		else
		{
			ok = false;
		}
		endUndo(ok);
	}

	@Override
	public void responseAskUndo(boolean accepted)
	{
		endUndo(accepted && undoPly());
	}

	/** Between two players the other one is asked; the device agrees when it stands worse. */
	@Override
	public void beginDraw()
	{
		if (!isGameOver() && isHumanvsHuman())
		{
			if (listener != null)
			{
				listener.onAskDraw();
			}
			return;
		}
		responseAskDraw(!isGameOver() && new Search(this, generation).score(1 - direction) < -150);
	}

	@Override
	public void responseAskDraw(boolean accepted)
	{
		if (accepted)
		{
			cancel();
			endGame(DRAW);
		}
		if (listener != null)
		{
			listener.onEndDraw(accepted);
		}
	}

	/** The local player loses; between two players, the side to move. */
	@Override
	public void giveUp()
	{
		if (!isGameOver())
		{
			cancel();
			int loser = isHumanvsHuman() ? player : direction;
			endGame(loser == RED ? BLACK_WON : RED_WON);
		}
	}

	private void cancel()
	{
		generation++;
		thinking = false;
	}

	private void think()
	{
		thinking = true;
		final int gen = ++generation;
		final Search search = new Search(this, gen);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final int mv = search.best(level);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (gen != generation)
						{
							return;
						}
						thinking = false;
						if (mv != 0 && !isGameOver() && isLegal(mv & 255, mv >> 8))
						{
							doMove(mv & 255, mv >> 8);
							if (listener != null)
							{
								listener.onSyncGame();
								listener.onEndResponse(true);
							}
							beginResponse();
						}
					}
				});
			}
		}).start();
	}

	/** Alpha-beta search with quiescence on its own copy of the position. */
	private static class Search extends Engine
	{
		private static final int INF = 1000000, MATE = 100000;
		private static final int[] VALUE = {0, 200, 200, 400, 900, 450, 100};
		private final AiEngine owner;
		private final int gen;
		private final int[][] moves = new int[64][200];
		private long deadline;
		private int nodes = 0;
		private boolean stop = false;

		Search(AiEngine owner, int gen)
		{
			super(null);
			this.owner = owner;
			this.gen = gen;
			copyPosition(owner);
		}

		/** Iterative deepening: depth 2 at level 0.5 up to 11 at 9.5, within a time that grows too. */
		int best(float level)
		{
			deadline = System.currentTimeMillis() + 100 + (long)(level * 600);
			int[] root = new int[200];
			int n = legalMoves(player, root);
			if (n == 0)
			{
				return 0;
			}
			order(root, n);
			int best = root[0];
			for (int depth = 1; depth <= 2 + (int)level && !stop; depth++)
			{
				int alpha = -INF, found = -1;
				for (int i = 0; i < n; i++)
				{
					int u = makeMove(root[i]);
					player ^= 1;
					int s = -search(depth - 1, -INF, -alpha, 1);
					player ^= 1;
					unmakeMove(root[i], u);
					if (stop)
					{
						break;
					}
					if (s > alpha)
					{
						alpha = s;
						found = i;
					}
				}
				if (found >= 0 && !stop)
				{
					best = root[found];
					System.arraycopy(root, 0, root, 1, found);
					root[0] = best;
				}
				if (alpha > MATE - 100)
				{
					break;
				}
			}
			return best;
		}

		private boolean timeUp()
		{
			if ((++nodes & 1023) == 0 && (System.currentTimeMillis() > deadline || owner.generation != gen))
			{
				stop = true;
			}
			return stop;
		}

		private int search(int depth, int alpha, int beta, int ply)
		{
			if (depth <= 0)
			{
				return quiesce(alpha, beta, ply, 0);
			}
			if (timeUp())
			{
				return 0;
			}
			int[] list = moves[ply];
			int n = pseudoMoves(player, list), legal = 0;
			order(list, n);
			for (int i = 0; i < n; i++)
			{
				int u = makeMove(list[i]);
				if (!inCheck(player))
				{
					legal++;
					player ^= 1;
					int s = -search(depth - 1, -beta, -alpha, ply + 1);
					player ^= 1;
					if (s > alpha)
					{
						alpha = s;
					}
				}
				unmakeMove(list[i], u);
				if (alpha >= beta)
				{
					return alpha;
				}
			}
			// no legal move loses, in check or not
			return legal == 0 ? -MATE + ply : alpha;
		}

		private int quiesce(int alpha, int beta, int ply, int qd)
		{
			int stand = score(player);
			if (timeUp() || stand >= beta || qd >= 6)
			{
				return stand;
			}
			alpha = Math.max(alpha, stand);
			int[] list = moves[ply];
			int n = pseudoMoves(player, list), m = 0;
			for (int i = 0; i < n; i++)
			{
				if (board[list[i] >> 8] != 0)
				{
					list[m++] = list[i];
				}
			}
			order(list, m);
			for (int i = 0; i < m && alpha < beta; i++)
			{
				int u = makeMove(list[i]);
				if (!inCheck(player))
				{
					player ^= 1;
					alpha = Math.max(alpha, -quiesce(-beta, -alpha, ply + 1, qd + 1));
					player ^= 1;
				}
				unmakeMove(list[i], u);
			}
			return alpha;
		}

		/** Captures first, the most valuable victim by the least valuable attacker. */
		private void order(int[] list, int n)
		{
			int[] key = new int[n];
			for (int i = 0; i < n; i++)
			{
				int victim = board[list[i] >> 8];
				key[i] = victim == 0 ? 0 : 1000 + VALUE[victim & 7] - VALUE[typeAt(list[i] & 255)] / 10;
			}
			for (int i = 1; i < n; i++)
			{
				int k = key[i], mv = list[i], j = i - 1;
				for (; j >= 0 && key[j] < k; j--)
				{
					key[j + 1] = key[j];
					list[j + 1] = list[j];
				}
				key[j + 1] = k;
				list[j + 1] = mv;
			}
		}

		/** Material and position, for the side given. */
		int score(int side)
		{
			int s = 0;
			for (int y = 0; y < 10; y++)
			{
				for (int x = 0; x < 9; x++)
				{
					int p = board[square(x, y)];
					if (p == 0)
					{
						continue;
					}
					int c = getChessmanColor((byte)p), t = p & 7;
					int ahead = c == RED ? 9 - y : y, centre = 4 - Math.abs(x - 4), v = VALUE[t];
					if (t == 6 && ahead >= 5)
					{
						v += 80 + (ahead < 9 ? ahead * 10 : 0) + centre * 10;
					}
					else if (t == 3)
					{
						v += centre * 8 + Math.min(ahead, 6) * 6;
					}
					else if (t == 5 && x == 4)
					{
						v += 20;
					}
					else if (t == 4)
					{
						v += Math.min(ahead, 6) * 4;
					}
					s += c == side ? v : -v;
				}
			}
			return s;
		}
	}
}
