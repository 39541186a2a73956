/*
 * Builds a one-puzzle zip in memory and serves it from a local HttpServer at /cotuong/puzzle.zip.
 * After pointing GameUtils.puzzleUrl there, the test checks that destroying MenuActivity adds
 * exactly one puzzle named "Downloaded puzzle" to the list. AsyncTask work is sent to
 * Runnable::run, so the download runs inside the lifecycle calls rather than on a pool thread. The
 * finally block restores the static URL and stops the server even when an assertion fails.
 */
package com.lantarel.chinesechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantarel.classes.GameSave;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.GameUtils;
import unnamed.JsonHelper;

/** Leaving the menu downloads puzzle.zip from GameUtils.puzzleUrl; its new puzzles are listed. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleDownloadTest {
    @Test
    public void leavingTheMenuDownloadsNewPuzzles() throws Exception {
        // 90 cells are 10 rows of 9; index row * 9 + column, so 4 is row 0 column 4, 40 is row 4
        // column 4, and 85 is row 9 column 4.
        int[] board = new int[90];
        board[4] = 16;      // black king
        board[85] = 8;      // red king
        board[40] = 12;     // red chariot
        GameSave save = new GameSave(0, GameUtils.padBoard(board), 0, 0);
        save.setName("Downloaded puzzle");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry sits under puzzle/ inside the zip and holds the save as JSON in UTF-8.
            out.putNextEntry(new ZipEntry("puzzle/downloaded.txt"));
            out.write(new JsonHelper().toJson(save).getBytes("UTF-8"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cotuong/puzzle.zip", exchange -> {
            // The declared length is zip.size(), which matches exactly the bytes writeTo sends.
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        server.start();
        // puzzleUrl is static and shared by every test in the process, so it is kept here and put
        // back in finally.
        String address = GameUtils.puzzleUrl;
        try {
            GameUtils.puzzleUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/cotuong/puzzle.zip";
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

            ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The puzzles present before the download are counted, so the list can be checked for
            // exactly one more.
            int bundled = GameUtils.listPuzzleSaves(menu.get()).size();
            assertTrue(bundled > 0);

            // Taking the menu through pause, stop and destroy is what starts the download here.
            menu.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();

            ListPuzzleActivity list = Robolectric.buildActivity(ListPuzzleActivity.class).setup().get();
            assertEquals(bundled + 1, list.adapter.getCount());
            boolean listed = false;
            for (int i = 0; i < list.adapter.getCount(); i++)
                listed |= "Downloaded puzzle".equals(((GameSave) list.adapter.getItem(i)).getName(list));
            assertTrue(listed);
        } finally {
            GameUtils.puzzleUrl = address;
            server.stop(0);
        }
    }
}
