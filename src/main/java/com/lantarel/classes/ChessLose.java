package com.lantarel.classes;

/** A captured piece and how many of it are lost. */
public class ChessLose {
	private Integer chessMan;
	private int dead;

	public ChessLose(Integer chessMan, int dead) {
		this.chessMan = chessMan;
		this.dead = dead;
	}

	public Integer getChessMan() {
		return chessMan;
	}

	public int getDead() {
		return dead;
	}

	public void setDead(int dead) {
		this.dead = dead;
	}
}
