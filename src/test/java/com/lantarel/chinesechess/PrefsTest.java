/*
 * Sets preferences through the settings screen and checks that a two-player board and the puzzle
 * list use them. The test picks colour scheme row 2 and piece set row 1 and turns off five
 * switches. clickRow finds a preference's row in the settings list by identity and clicks it.
 * pickInDialog checks the picker's row count and icon, picks a row and expects the dialog closed.
 * Stored values are read from default shared preferences, and the board's and layout's private
 * fields are read by reflection.
 */
package com.lantarel.chinesechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.csgroup.chinesechess.R;
import com.daltavel.chess.ChessLayout;
import com.daltavel.chess.ChessView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    /**
     * Every key here is expected on before its row is clicked and off after, and each later turns
     * off one part of the board, layout or save behaviour.
     */
    private static final String[] SWITCHES = {"showLastMove", "show_chess_dead", "playsound",
            "vibrate_win", "auto_save_board"};

    /** Clicks the preference's row in the settings list, as a tap does. */
    private static void clickRow(ChessPreferences screen, String key) {
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, so the row index follows
            // whatever order the screen lists them in.
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no row holds the preference, which fails the test with its key.
        fail("no row " + key);
    }

    /** Picks the given row of the picker dialog that the last click opened. */
    private static void pickInDialog(int position, int expectedRows) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView rows = (ListView) shadowOf(dialog).getView();
        // The picker must show one row per entry of the string array the caller passes the length
        // of.
        assertEquals(expectedRows, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(position, null, rows);
        // Only the picked row's view is built and checked for an icon drawable.
        assertNotNull(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable());
        rows.performItemClick(rows.getChildAt(position), position, position);
        // A pick closes the dialog, so a still-showing dialog fails here.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickedColoursPiecesAndSwitchesReachTheBoard() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.StartButtonPreferences).performClick();
        ChessPreferences screen = Robolectric.buildActivity(ChessPreferences.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        String[] schemes = screen.getResources().getStringArray(R.array.colorschemes);
        clickRow(screen, "colorSchemeHandle");
        // Position 2 is stored as ColorScheme 3 (checked below), and the board then takes its
        // colours from the pieceset_3 array.
        pickInDialog(2, schemes.length);

        String[] sets = screen.getResources().getStringArray(R.array.pieceSetArray);
        clickRow(screen, "pieceSet");
        pickInDialog(1, sets.length);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        for (String key : SWITCHES) {
            // Before the click the switch reads true even with false as the default, so each
            // switch starts on.
            assertTrue(prefs.getBoolean(key, false));
            clickRow(screen, key);
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // The scheme is stored one above the picked position: 2 becomes 3.
        assertEquals(3, prefs.getInt("ColorScheme", 0));
        assertEquals(sets[1], prefs.getString("pieceSet", null));

        // A two-player game from the menu draws its board with them.
        menu.findViewById(R.id.StartButtonPlay).performClick();
        // The play menu offers two rows, and row 1 starts the two-player game checked here.
        pickInDialog(1, 2);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChessLayout layout = (ChessLayout) play.findViewById(R.id.mainLayout);
        ChessView board = layout.getChessView();
        String[] colors = play.getResources().getStringArray(R.array.pieceset_3);
        // Entry 0 of the scheme's array is the board colour and entry 1 the line colour, parsed as
        // Android colour strings.
        assertEquals(Color.parseColor(colors[0]), (int) ReflectionHelpers.getField(board, "boardColor"));
        assertEquals(Color.parseColor(colors[1]), (int) ReflectionHelpers.getField(board, "lineColor"));
        // The piece set is stored as a string and held by the view as the parsed int.
        assertEquals(Integer.parseInt(sets[1]), (int) ReflectionHelpers.getField(board, "pieceSet"));
        assertFalse((boolean) ReflectionHelpers.getField(board, "showDead"));
        assertFalse((boolean) ReflectionHelpers.getField(board, "showLastMove"));
        assertFalse((boolean) ReflectionHelpers.getField(layout, "enableSound"));
        assertFalse((boolean) ReflectionHelpers.getField(layout, "enableVibrate"));
        // Turning off auto_save_board is expected to leave isSaveLastGame false.
        assertFalse(play.isSaveLastGame);

        // The puzzle list shows the chosen set's icon.
        menu.findViewById(R.id.PuzzleButton).performClick();
        ListPuzzleActivity puzzles = Robolectric.buildActivity(ListPuzzleActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView rows = puzzles.findViewById(R.id.listView1);
        assertNotNull(((ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_icon)).getDrawable());
        // The puzzle adapter builds its icon path from "piece_set/s" and the chosen set's string
        // value.
        assertEquals("piece_set/s" + sets[1], ReflectionHelpers.getField(puzzles.adapter, "iconPath"));
    }
}
