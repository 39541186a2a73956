package com.daltavel.chess;

/** What an engine tells the board's layout; it may call from any thread. */
public interface IEngineEventListener
{
	void onAskDraw();

	void onAskRenew();

	void onAskUndo();

	void onEndDraw(boolean accepted);

	void onEndRenew(boolean accepted);

	void onEndResponse(boolean accepted);

	void onEndUndo(boolean accepted);

	/** Type 0 status, 1 toast, 2 game-over dialog, 3 new-game dialog. */
	void onGameMessage(String message, int type);

	void onGameOver();

	/** Flag: 0 move, 1 capture, 2 check, 3 red won, 4 black won, 5 draw. */
	void onMove(int flag);

	void onSyncGame();

	void onSyncPlayerInfo(String player, String opponent, int type);
}
