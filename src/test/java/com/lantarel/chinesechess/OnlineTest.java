/*
 * Runs the online screens against a local RoomServer that is started before each test, with the
 * static GameUtils room-list and chat URLs pointed at the ports it reports. The first test joins
 * an owner and a partner to "room-1" and plays moves by simulated taps. It also exchanges chat,
 * answers undo, draw and new-game requests through the other side's dialog, gives up and leaves.
 * The second test opens rooms with bare WebSocket clients and checks how ListRoomActivity lists,
 * refreshes and joins them and which toasts report failures. Socket work finishes off the main
 * thread, so results are polled with await, which idles the main looper between checks.
 */
package com.lantarel.chinesechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.csgroup.chinesechess.R;
import com.daltavel.chess.AiEngine2;
import com.daltavel.chess.ChessView;
import com.daltavel.chess.Engine;
import com.lantarel.classes.SocketMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import server.RoomServer;
import unnamed.GameUtils;

/**
 * With the server stand-in: two players meet in a room, play, chat, ask for a draw, give up, leave;
 * the room list shows its rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Created fresh for each test; the second test stops it itself and sets it to null, which
     * tells stopServer there is nothing left to stop.
     */
    private RoomServer server;

    @Before
    public void startServer() throws Exception {
        // The URLs below are built from httpPort and wsPort after construction, so the ports are
        // read back from the running server rather than fixed in advance.
        server = new RoomServer("127.0.0.1", 0, 0, null);
        GameUtils.roomListUrl = "http://127.0.0.1:" + server.httpPort() + RoomServer.ROOMS + "?action=getroom";
        // The trailing %s is filled with a room id through String.format, as openRoom does, giving
        // one chat socket address per room.
        GameUtils.wsChatUrl = "ws://127.0.0.1:" + server.wsPort() + RoomServer.CHAT + "%s";
    }

    @After
    public void stopServer() throws Exception {
        // Null only after roomsListedRefreshedJoinedAndFailuresTold has already stopped the
        // server, so stop is not called twice.
        if (server != null) server.stop();
    }

    /**
     * Polls for up to 10 s, 20 ms apart, and idles the main looper before each check so callbacks
     * posted from socket threads have run. Once the deadline passes, the next false check fails
     * with "timed out".
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static ActivityController<PlayActivity> join(String name, int type) {
        // The player name must be in default preferences before the activity starts; the owner's
        // "Nam" then shows up in the server's room list. The commit is synchronous.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("play_name", name).commit();
        // Both sides use the same device id "room-1", so the owner creates that room and the
        // partner joins it; only playerType differs.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("isNet", true)
                .putExtra("playerType", type).putExtra("chess_mode", 0).putExtra("device", "room-1");
        return Robolectric.buildActivity(PlayActivity.class, i).setup();
    }

    private static AiEngine2 engine(PlayActivity a) throws Exception {
        // netengine is private, so it is read by reflection each time; its direction, board,
        // player and state are what the assertions compare.
        Field f = PlayActivity.class.getDeclaredField("netengine");
        f.setAccessible(true);
        return (AiEngine2) f.get(a);
    }

    /** Taps the board point (x, y), row 0 on black's side, as a finger would. */
    private static void tap(PlayActivity a, int x, int y) {
        // A frame is drawn first, as on screen, before the touch is sent.
        ChessView v = a.findViewById(R.id.chess_board);
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // Board columns are a ninth of the view width, and y is shifted one cell down to map board
        // row 0. Example: width 900 gives cell 100 and off 52, so tap(a, 1, 0) lands at (152,
        // 152). Only ACTION_DOWN is sent.
        int cell = v.getWidth() / 9, off = cell / 2 + 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, off + x * cell, off + (y + 1) * cell, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chat(PlayActivity a, String text) {
        // Opens the chat dialog into a.alert, fills its text box and presses send; the dialog
        // stays open afterwards.
        a.showChat();
        ((EditText) a.alert.findViewById(R.id.editText1)).setText(text);
        a.alert.findViewById(R.id.button1).performClick();
    }

    /** Presses a board button and answers the request dialog it opens on the other side. */
    private static void askAndAnswer(PlayActivity asker, int button, int answer) throws Exception {
        // The dialog showing before the click is remembered, so the await below waits for a newly
        // opened request dialog and not an older one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        asker.findViewById(button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // BUTTON_POSITIVE accepts the request and BUTTON_NEGATIVE refuses it, as the calls below
        // use them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoPlayersMeetPlayChatAndOneGivesUp() throws Exception {
        final PlayActivity owner = join("Nam", SocketMessage.OWNER).get();
        // The room is listed only once the server has the owner's first message, so this wait also
        // proves the owner has connected.
        await(() -> server.roomList().contains("\"room-1\"") && server.roomList().contains("Nam"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // waiting for an opponent
        ActivityController<PlayActivity> partnerController = join("Lan", SocketMessage.PARTNER);
        final PlayActivity partner = partnerController.get();
        await(() -> engine(owner).isReady() && engine(partner).isReady());
        // When the partner joins, the room is full and drops out of the list, which becomes the
        // empty JSON object.
        assertEquals("{}", server.roomList());
        assertEquals(Engine.RED, engine(owner).getDirection());
        assertEquals(Engine.BLACK, engine(partner).getDirection());

        // The partner taps first while it is red's turn, so its piece at index 1 (row 0, column 1)
        // must not move.
        tap(partner, 1, 0);
        tap(partner, 2, 2); // red moves first: refused
        assertEquals(19, engine(partner).getBoard()[1]);
        tap(owner, 1, 7);
        tap(owner, 4, 7); // red cannon to the centre
        // The owner's move arrives over the socket; index 7 * 9 + 4 = 67 is row 7, column 4 on the
        // partner's board.
        await(() -> engine(partner).getBoard()[7 * 9 + 4] == 13);
        tap(partner, 1, 0);
        tap(partner, 2, 2); // black horse
        // Waits for both the partner's piece at 2 * 9 + 2 = 20 and the turn passing back to red on
        // the owner's side.
        await(() -> engine(owner).getBoard()[2 * 9 + 2] == 19 && engine(owner).getPlayer() == Engine.RED);

        chat(partner, "hello");
        // chatms also holds the messages a side sent itself: the owner has 1 after receiving
        // "hello", and the partner has 2 after its own "hello" and the reply.
        await(() -> owner.chatms.size() == 1);
        assertEquals("hello", owner.chatms.get(0).getMsg());
        chat(owner, "chào bạn");
        await(() -> partner.chatms.size() == 2);
        assertEquals("chào bạn", partner.chatms.get(1).getMsg());

        // The owner's chat dialog, left open by chat, is closed before the request buttons are
        // used.
        owner.alert.dismiss();
        // The partner accepts the undo, which takes back both moves: the pieces return to 7 * 9 +
        // 1 = 64 and to 1 on both boards.
        askAndAnswer(owner, R.id.btn_undo, DialogInterface.BUTTON_POSITIVE); // both moves go back
        await(() -> engine(owner).getBoard()[7 * 9 + 1] == 13 && engine(owner).getBoard()[1] == 19);
        assertEquals(13, engine(partner).getBoard()[7 * 9 + 1]);
        assertEquals(19, engine(partner).getBoard()[1]);

        // The owner refuses the draw; the partner is told by the toast_draw toast and the owner's
        // game stays PLAYING.
        askAndAnswer(partner, R.id.btn_draw, DialogInterface.BUTTON_NEGATIVE);
        await(() -> partner.getString(R.string.toast_draw).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Engine.PLAYING, engine(owner).getState());

        partner.findViewById(R.id.btn_giveup).performClick();
        // Giving up sets black's own state to RED_WON at once, without waiting; the owner learns
        // of it over the socket.
        assertEquals(Engine.RED_WON, engine(partner).getState());
        await(() -> engine(owner).getState() == Engine.RED_WON);
        // After the new game is accepted, red moves first again, so the owner can repeat the
        // cannon move.
        askAndAnswer(partner, R.id.btn_again, DialogInterface.BUTTON_POSITIVE); // the owner accepts a new game
        tap(owner, 1, 7);
        tap(owner, 4, 7); // and plays it
        await(() -> engine(partner).getBoard()[7 * 9 + 4] == 13);

        // Destroying the partner's activity ends its connection; the owner is told by a toast
        // carrying the partner's name.
        partnerController.pause().stop().destroy();
        await(() -> "Lan left".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An owner waiting in a room, as the app's first message makes it. */
    private void openRoom(String id, String name) throws Exception {
        // A bare client with empty handlers takes the owner's place; the room id goes into the
        // chat URL through its %s.
        WebSocketClient c = new WebSocketClient(new URI(String.format(GameUtils.wsChatUrl, id))) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        // connectBlocking returns only after the handshake, so the send below goes over an open
        // socket.
        assertTrue(c.connectBlocking());
        // The owner's name travels under the key "mesasge", and the listing later shows it as the
        // room's title. The loop after the send has no timeout of its own.
        c.send("{\"roomID\":\"" + id + "\",\"chessMode\":0,\"mesasge\":\"" + name + "\"}");
        while (!server.roomList().contains(id)) Thread.sleep(10);
    }

    /** The titles of the listed rooms that are online (the list also pads itself with offline ones). */
    private static Set<String> titles(ListView lv) {
        // Only rows whose SocketMessage is not offline count; each title is read from the tv_title
        // view the adapter builds for that row.
        Set<String> s = new HashSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (!((SocketMessage) lv.getAdapter().getItem(i)).isOffline())
                s.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_title)).getText().toString());
        return s;
    }

    @Test
    public void roomsListedRefreshedJoinedAndFailuresTold() throws Exception {
        // ANDROID_ID is set to "me" so that room "me" belongs to this device; the listing then
        // leaves it out, and a new room gets this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "me");
        openRoom("room-a", "Nam");
        openRoom("me", "Myself"); // this device's own room is left out

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The menu's online button opens the room list; the intent is reused below to start the
        // screen a second time.
        menu.findViewById(R.id.StartButtonICS).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ListRoomActivity.class.getName(), next.getComponent().getClassName());
        ListRoomActivity rooms = Robolectric.buildActivity(ListRoomActivity.class, next).setup().get();

        // With no name stored yet, the room list asks for one; the negative button is the one that
        // saves it under play_name.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog(); // the name, asked once
        ((EditText) shadowOf(prompt).getView()).setText("Lan");
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lan", PreferenceManager.getDefaultSharedPreferences(rooms).getString("play_name", ""));

        final ListView lv = rooms.findViewById(R.id.listView1);
        // Only "Nam" is listed, since the room opened as "Myself" carries this device's id.
        await(() -> titles(lv).equals(new HashSet<>(Arrays.asList("Nam"))));

        // After a menu refresh, "Hoa+Mai" is shown as "Hoa Mai", so a plus in the name is turned
        // into a space.
        openRoom("room-b", "Hoa+Mai");
        shadowOf(rooms).clickMenuItem(R.id.menu_rf);
        await(() -> titles(lv).equals(new HashSet<>(Arrays.asList("Nam", "Hoa Mai"))));

        openRoom("room-c", "Minh 100%"); // a bare percent sign is shown as it is
        // The pull-to-refresh gesture is replaced by calling the layout's private mListener
        // directly, which runs the same refresh.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(rooms.findViewById(R.id.swipeContainer))).onRefresh();
        await(() -> titles(lv).contains("Minh 100%"));

        // Padding rows are added only when needed, so the check is conditional; an offline row
        // shows room_offline and starting nothing when clicked.
        int last = lv.getAdapter().getCount() - 1; // the padding rows come last and are not rooms to join
        if (((SocketMessage) lv.getAdapter().getItem(last)).isOffline()) {
            assertEquals(rooms.getString(R.string.room_offline), ((TextView) lv.getAdapter().getView(last, null, lv).findViewById(R.id.tv_title)).getText().toString());
            shadowOf(lv).performItemClick(last);
            assertNull(shadowOf(rooms).getNextStartedActivity());
        }

        SocketMessage first = (SocketMessage) lv.getAdapter().getItem(0);
        // Clicking a listed room joins it as PARTNER, using the clicked room's id as the device
        // extra.
        shadowOf(lv).performItemClick(0);
        Intent play = shadowOf(rooms).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("isNet", false));
        assertEquals(SocketMessage.PARTNER, play.getIntExtra("playerType", -1));
        assertEquals(first.getRoomID(), play.getStringExtra("device"));

        // A second start with the same intent must not prompt again, because the name is now
        // stored; the latest dialog stays the first prompt.
        Robolectric.buildActivity(ListRoomActivity.class, next).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt); // no second prompt

        shadowOf(rooms).clickMenuItem(R.id.menu_new); // a new room, normal mode: this device owns it
        // Row 0 of the mode list is normal mode; the new room is owned by this device and named by
        // its ANDROID_ID "me".
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
        Intent own = shadowOf(rooms).getNextStartedActivity();
        assertEquals(SocketMessage.OWNER, own.getIntExtra("playerType", -1));
        assertEquals("me", own.getStringExtra("device"));

        // A reply that does not parse as a room list is reported as "Data parser error".
        GameUtils.roomListUrl = "http://127.0.0.1:" + server.httpPort() + RoomServer.PUZZLE; // answers 404
        shadowOf(rooms).clickMenuItem(R.id.menu_rf);
        await(() -> "Data parser error".equals(ShadowToast.getTextOfLatestToast()));

        // With the server gone, the request fails to connect; the field is nulled so stopServer
        // skips it.
        server.stop();
        server = null;
        shadowOf(rooms).clickMenuItem(R.id.menu_rf);
        await(() -> "Can't connect server".equals(ShadowToast.getTextOfLatestToast()));
    }
}
