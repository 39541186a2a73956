package com.daltavel.chess;

/** Requests of the board's buttons and dialogs; each answer comes back through IEngineEventListener. */
public interface IEngine
{
	void beginRenew();

	void beginUndo();

	void beginDraw();

	void giveUp();

	void responseAskRenew(boolean accepted);

	void responseAskUndo(boolean accepted);

	void responseAskDraw(boolean accepted);

	/** Sends the names through onSyncPlayerInfo. */
	void syncPlayerInfo();

	/** The device (or the other side) moves if it is its turn. */
	void beginResponse();
}
