/*
 * Plain bean for one saved position: the constructor fixes the direction, board, mode and side to
 * move, and the optional name, level, edit flag, file path and last move are filled in afterwards
 * through setters.
 */
package com.lantarel.classes;

import android.content.Context;

import com.csgroup.chinesechess.R;
import com.daltavel.chess.MoveInfo;

/**
 * A saved game or puzzle, stored as JSON: the 256-point padded board, the side to move and the
 * mode it is played in.
 */
public class GameSave {
	private int direction;
	private int[] board;
	private int chessMode;
	private int player;
	/**
	 * A save that never calls setLevel keeps 0.5.
	 */
	private float level = 0.5f;
	private String name;
	private boolean canEdit;
	private String filePath;
	/**
	 * Null until setLastMove is called.
	 */
	private MoveInfo lastMove;

	/**
	 * The board array is kept as passed, so changes to the caller's array show through getBoard,
	 * and getBoard hands out that same array.
	 */
	public GameSave(int direction, int[] board, int chessMode, int player) {
		this.direction = direction;
		this.board = board;
		this.chessMode = chessMode;
		this.player = player;
	}

	/** The saved name, or the puzzle label when the save has none. */
	public String getName(Context context) {
		if (name == null || name.equals("")) {
			return context.getString(R.string.lb_chess_puzzle);
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int[] getBoard() {
		return board;
	}

	public void setBoard(int[] board) {
		this.board = board;
	}

	public int getChessMode() {
		return chessMode;
	}

	public void setChessMode(int chessMode) {
		this.chessMode = chessMode;
	}

	public int getPlayer() {
		return player;
	}

	public void setPlayer(int player) {
		this.player = player;
	}

	public float getLevel() {
		return level;
	}

	public void setLevel(float level) {
		this.level = level;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public MoveInfo getLastMove() {
		return lastMove;
	}

	public void setLastMove(MoveInfo lastMove) {
		this.lastMove = lastMove;
	}
}
