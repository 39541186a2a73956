/*
 * Runs the app's launch path under Robolectric, then reports and renders the menu screen.
 * LoadActivity is set up first, and the intent it sends is replayed into a MenuActivity. Only
 * after the menu is visible and the main looper is idle does the test walk the view tree for text
 * and draw the decor view to a PNG.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantarel.chinesechess.ChessApplication;
import com.lantarel.chinesechess.LoadActivity;
import com.lantarel.chinesechess.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user does: the real ChessApplication, LoadActivity, then
 * the MenuActivity it opens; prints what the screen shows and saves it as target/menu.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChessApplication.class, qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric does not follow startActivity: the intent LoadActivity sends during setup is
        // only recorded, and getNextStartedActivity takes it off the shadow's list.
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent next = shadowOf(load).getNextStartedActivity();
        // visible() attaches the window so the decor view gets a size; without it the width or
        // height below could be zero, and createBitmap throws on zero.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = menu.getWindow().getDecorView();
        System.out.println("Screen: " + menu.getClass().getSimpleName() + ", title: " + menu.getSupportActionBar().getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/menu.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/menu.png");
    }

    /**
     * Walks depth-first, parent before children; isShown skips any text whose own or any
     * ancestor's visibility hides it.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
