/*
 * Starts the app at LoadActivity and follows the activity it starts into MenuActivity, checking
 * that the load screen finishes, the menu shows the app name as its title in Vietnamese, its eight
 * buttons are shown and a puzzle folder with files exists under the files directory.
 */
package com.lantarel.chinesechess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.csgroup.chinesechess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void loadLeadsToMenuInVietnamese() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("the loading screen goes", load.isFinishing());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(menu.getString(R.string.app_name), menu.actionBar.getTitle().toString());
        // Vietnamese is expected with no language saved beforehand.
        assertEquals("vi", menu.getResources().getConfiguration().locale.getLanguage());
        int[] buttons = {R.id.StartButtonPlay, R.id.StartButtonPlay2, R.id.StartButtonICS,
                R.id.StartButtonPreferences, R.id.PuzzleButton, R.id.CreatePuzzleButton, R.id.vnButton, R.id.usButton};
        for (int id : buttons) {
            assertTrue(((Button) menu.findViewById(id)).isShown());
        }
        // The folder is the app name followed by /puzzle inside the files directory, and it must
        // hold at least one entry after start.
        File puzzles = new File(menu.getFilesDir(), menu.getString(R.string.app_name) + "/puzzle");
        assertTrue(puzzles.list().length > 0);
    }
}
