package com.daltavel.chess;

/** A move by points: columns 0..8 and rows 0..9, row 0 on black's side. */
public class MoveInfo
{
	public int fromX;
	public int fromY;
	public int toX;
	public int toY;

	public MoveInfo(int fromX, int fromY, int toX, int toY)
	{
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}
}
