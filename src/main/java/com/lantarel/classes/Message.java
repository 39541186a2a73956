/*
 * Bean for one chat line: its text, a time string and whether the line is incoming.
 */
package com.lantarel.classes;

/** A chat line of an online game. */
public class Message {
	private String msg;
	private String time;
	/**
	 * False until set, so a new message counts as not incoming.
	 */
	private boolean isincoming;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isIsincoming() {
		return isincoming;
	}

	public void setIsincoming(boolean isincoming) {
		this.isincoming = isincoming;
	}
}
