package com.daltavel.chess;

/** Tells whether the online opponent is ready. */
public interface ReadyCallback
{
	void onReady(boolean ready);
}
