package com.lantarel.classes;

/**
 * A message of the room server, as JSON: the room, its chess mode and a text. The room list maps
 * each waiting room's ID to its owner's message.
 */
public class SocketMessage {
	public static final int OWNER = 0;
	public static final int PARTNER = 1;

	private String roomID;
	private int chessMode;
	private String mesasge = "";
	private boolean offline;

	public String getRoomID() {
		return roomID;
	}

	public void setRoomID(String roomID) {
		this.roomID = roomID;
	}

	public int getChessMode() {
		return chessMode;
	}

	public void setChessMode(int chessMode) {
		this.chessMode = chessMode;
	}

	public String getMesasge() {
		return mesasge;
	}

	public void setMesasge(String mesasge) {
		this.mesasge = mesasge;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}
}
