package com.lantarel.chinesechess;

import static com.lantarel.chinesechess.OnlineGameTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.csgroup.chinesechess.R;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import server.RoomServer;
import unnamed.GameUtils;

/** The menu's ICS button opens the room list, which shows the server stand-in's rooms. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRoomListTest {
    private RoomServer server;

    @Before
    public void startServer() throws Exception {
        server = new RoomServer("127.0.0.1", 0, 0, null);
        GameUtils.roomListUrl = "http://127.0.0.1:" + server.httpPort() + RoomServer.ROOMS + "?action=getroom";
        GameUtils.wsChatUrl = "ws://127.0.0.1:" + server.wsPort() + RoomServer.CHAT + "%s";
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    /** An owner waiting in a room, as the app's first message makes it. */
    private void openRoom(String id, String name) throws Exception {
        WebSocketClient c = new WebSocketClient(new URI(String.format(GameUtils.wsChatUrl, id))) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception e) {}
        };
        assertTrue(c.connectBlocking());
        c.send("{\"roomID\":\"" + id + "\",\"chessMode\":0,\"mesasge\":\"" + name + "\"}");
        while (!server.roomList().contains(id)) Thread.sleep(10);
    }

    /** The titles of the listed rooms that are online (the list also pads itself with offline ones). */
    private static Set<String> titles(ListView lv) {
        Set<String> s = new HashSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (!((SocketMessage) lv.getAdapter().getItem(i)).isOffline())
                s.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_title)).getText().toString());
        return s;
    }

    @Test
    public void roomsListedRefreshedJoinedAndFailuresTold() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "me");
        openRoom("room-a", "Nam");
        openRoom("me", "Myself"); // this device's own room is left out

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.StartButtonICS).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ListRoomActivity.class.getName(), next.getComponent().getClassName());
        ListRoomActivity rooms = Robolectric.buildActivity(ListRoomActivity.class, next).setup().get();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog(); // the name, asked once
        ((EditText) shadowOf(prompt).getView()).setText("Lan");
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lan", PreferenceManager.getDefaultSharedPreferences(rooms).getString("play_name", ""));

        final ListView lv = rooms.findViewById(R.id.listView1);
        await(() -> titles(lv).equals(new HashSet<>(Arrays.asList("Nam"))));

        openRoom("room-b", "Hoa+Mai");
        shadowOf(rooms).clickMenuItem(R.id.menu_rf);
        await(() -> titles(lv).equals(new HashSet<>(Arrays.asList("Nam", "Hoa Mai"))));

        openRoom("room-c", "Minh");
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(rooms.findViewById(R.id.swipeContainer))).onRefresh();
        await(() -> titles(lv).size() == 3);

        SocketMessage first = (SocketMessage) lv.getAdapter().getItem(0);
        shadowOf(lv).performItemClick(0);
        Intent play = shadowOf(rooms).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("isNet", false));
        assertEquals(SocketMessage.PARTNER, play.getIntExtra("playerType", -1));
        assertEquals(first.getRoomID(), play.getStringExtra("device"));

        Robolectric.buildActivity(ListRoomActivity.class, next).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt); // no second prompt

        shadowOf(rooms).clickMenuItem(R.id.menu_new); // a new room, normal mode: this device owns it
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
        Intent own = shadowOf(rooms).getNextStartedActivity();
        assertEquals(SocketMessage.OWNER, own.getIntExtra("playerType", -1));
        assertEquals("me", own.getStringExtra("device"));

        GameUtils.roomListUrl = "http://127.0.0.1:" + server.httpPort() + RoomServer.PUZZLE; // answers 404
        shadowOf(rooms).clickMenuItem(R.id.menu_rf);
        await(() -> "Data parser error".equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        server = null;
        shadowOf(rooms).clickMenuItem(R.id.menu_rf);
        await(() -> "Can't connect server".equals(ShadowToast.getTextOfLatestToast()));
    }
}
