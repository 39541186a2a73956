package com.daltavel.chess;

/** The activity that hosts a board. */
public interface ChessListener
{
	void onReturn(boolean win);

	void onCreateEngine(Engine engine, boolean attach);
}
