package com.lantarel.chinesechess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.csgroup.chinesechess.R;
import com.daltavel.chess.ChessCreatePuzzleView;
import com.lantarel.classes.GameSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** A puzzle is made on the create screen, saved, listed, played, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** Taps a point of the create board: screen row 0 is the black palette, 1..10 the board, 11 the red one. */
    static void tap(View board, int col, int row) {
        // a frame is drawn first, as on screen: the view takes its cell size in onDraw
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        int cell = board.getWidth() / 9, margin = cell / 2 + 2;
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, margin + cell * col, margin + cell * row, 0));
        idle();
    }

    static int row(ListPuzzleActivity list, String name) {
        for (int i = 0; i < list.adapter.getCount(); i++)
            if (name.equals(((GameSave) list.adapter.getItem(i)).getName(list))) return i;
        return -1;
    }

    /** Opens a row's popup menu (androidx, found as the newest window) and picks the item; false when it is not offered. */
    static boolean popup(ListPuzzleActivity list, int row, int itemId) {
        ListView lv = list.findViewById(R.id.listView1);
        lv.setSelection(row);
        idle();
        lv.performItemClick(lv.getChildAt(row - lv.getFirstVisiblePosition()), row, row);
        idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = listIn(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                idle();
                return true;
            }
        }
        return false;
    }

    /** Clicks the second choice of the radio group that holds the view with this id. */
    static void pickSecond(AlertDialog dialog, int id) {
        ((ViewGroup) dialog.findViewById(id).getParent()).getChildAt(1).performClick();
    }

    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void createSaveListEditPlayDelete() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle();
        menu.findViewById(R.id.CreatePuzzleButton).performClick();
        CreatePuzzleActivity create = next(menu, CreatePuzzleActivity.class);
        ChessCreatePuzzleView board = create.findViewById(R.id.chess_board);

        shadowOf(create).clickMenuItem(R.id.menu_save);
        assertNull("an empty board is not saved", create.alert);

        tap(board, 7, 11); tap(board, 3, 10); // red king to column 3, row 9
        shadowOf(create).clickMenuItem(R.id.menu_refresh); // reset, after the confirmation
        create.alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, board.getBoard()[9 * 9 + 3]);
        tap(board, 3, 10);
        tap(board, 7, 0); tap(board, 4, 1);   // black king to column 4, row 0
        tap(board, 3, 11); tap(board, 0, 6);  // red chariot to column 0, row 5
        byte[] placed = board.getBoard();
        assertEquals(8, placed[9 * 9 + 3]);
        assertEquals(16, placed[4]);
        assertEquals(12, placed[5 * 9]);

        tap(board, 0, 6); // a placed piece: delete it, after the confirmation
        create.alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, placed[5 * 9]);
        tap(board, 0, 6);
        assertEquals(12, placed[5 * 9]);
        byte[] position = placed.clone();

        shadowOf(create).clickMenuItem(R.id.menu_save);
        ((EditText) create.alert.findViewById(R.id.etname)).setText("My puzzle");
        pickSecond(create.alert, R.id.redTurn); // against the device, black moves first
        create.alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(create.isFinishing());

        menu.findViewById(R.id.PuzzleButton).performClick();
        ActivityController<ListPuzzleActivity> listScreen = start(menu, ListPuzzleActivity.class);
        ListPuzzleActivity list = listScreen.get();
        int mine = row(list, "My puzzle");
        GameSave saved = (GameSave) list.adapter.getItem(mine);
        assertEquals(0, saved.getChessMode());
        assertEquals(1, saved.getPlayer());
        int count = list.adapter.getCount();
        assertTrue("the bundled puzzles are listed too", count > 1);
        assertFalse("a bundled puzzle cannot be deleted", popup(list, mine == 0 ? 1 : 0, R.id.mn_delete));

        // Edit: the saved position comes back untouched (the device does not move on it);
        // saving again overwrites the same file
        assertTrue(popup(list, mine, R.id.mn_edit));
        CreatePuzzleActivity edit = next(list, CreatePuzzleActivity.class);
        ChessCreatePuzzleView editBoard = edit.findViewById(R.id.chess_board);
        Thread.sleep(700); // longer than a search at level 0.5
        idle();
        assertArrayEquals(position, editBoard.getBoard());
        tap(editBoard, 1, 0); tap(editBoard, 0, 10); // a black pawn to column 0, row 9
        position[81] = 22;
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals("My puzzle", ((EditText) edit.alert.findViewById(R.id.etname)).getText().toString());
        edit.alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        listScreen.pause().resume();
        assertEquals(count, list.adapter.getCount());
        mine = row(list, "My puzzle");
        String file = ((GameSave) list.adapter.getItem(mine)).getFilePath();
        assertEquals(saved.getFilePath(), file);

        // Play: two players, black to move
        assertTrue(popup(list, mine, R.id.mn_play));
        AlertDialog play = ShadowAlertDialog.getLatestAlertDialog();
        pickSecond(play, R.id.rbHumanAndroid); // a friend
        pickSecond(play, R.id.redTurn);        // black moves first
        play.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        PlayActivity game = next(list, PlayActivity.class);
        assertArrayEquals(position, game.aiEngine.getBoard());
        assertEquals(1, game.aiEngine.getPlayer());
        assertTrue(game.aiEngine.isHumanvsHuman());
        shadowOf(game).clickMenuItem(R.id.menu_new); // the level list opens
        assertTrue(game.alert.isShowing());

        // Delete: confirm; the row and the file go
        assertTrue(popup(list, mine, R.id.mn_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, row(list, "My puzzle"));
        assertEquals(count - 1, list.adapter.getCount());
        assertFalse(new File(file).exists());
    }
}
