/*
 * Drives PlayActivity under Robolectric the way a user would: play builds the activity from a mode
 * and an optional position, tap and move turn board points into touch events on the ChessView, and
 * idle drains the main looper so posted callbacks have run before each check. waitDevice polls
 * until the engine's side to move comes back, since the device answers on another thread. The
 * tests then read the AiEngine's board, history and state, the view's private fields through
 * reflection, and dialogs and toasts through Robolectric shadows.
 */
package com.daltavel.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.csgroup.chinesechess.R;
import com.lantarel.chinesechess.CreatePuzzleActivity;
import com.lantarel.chinesechess.PlayActivity;
import com.lantarel.classes.GameSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import unnamed.GameUtils;
import unnamed.JsonHelper;

/** Games on the board by touch, against the device and between two players. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Runs the tasks queued on the main looper, so callbacks posted there by the engine or the
     * views have happened before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts PlayActivity in a mode, from the opening or from a position given as x, y, piece triples. */
    static ActivityController<PlayActivity> play(int mode, int... xyp) {
        // The mode goes in as the chess_mode extra; with no triples no puzzle_game extra is sent
        // and the activity picks its own starting board.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("chess_mode", mode);
        if (xyp.length > 0) {
            int[] b = new int[90];
            // Each triple writes piece p at index y*9+x of a 90-point board; the triple 4, 0, 16
            // sets b[4] = 16, and unset points stay 0.
            for (int i = 0; i < xyp.length; i += 3) b[xyp[i + 1] * 9 + xyp[i]] = xyp[i + 2];
            // The 90-point board is padded to the stored layout and wrapped in a GameSave with
            // direction 0 and player 0, then sent as JSON.
            intent.putExtra("puzzle_game", new JsonHelper().toJson(new GameSave(0, GameUtils.padBoard(b), mode, 0)));
        }
        // setup takes the activity through creation, start, resume and visibility before idle lets
        // its posted work run.
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        idle();
        return c;
    }

    static ChessView view(PlayActivity a) {
        return a.findViewById(R.id.chess_board);
    }

    /** Taps board point (x, y); one spare row of captured pieces is drawn above the board. */
    static void tap(PlayActivity a, int x, int y) {
        ChessView v = view(a);
        // The view is drawn once into an offscreen bitmap of its own size before each touch, so
        // the touch lands on the geometry of a drawn board.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // Points lie one ninth of the width apart, starting half a cell plus 2 pixels in, and y is
        // shifted one cell down for the spare row; with width 900 the cell is 100 and off 52, so
        // point (4, 7) is touched at (452, 852).
        int cell = v.getWidth() / 9, off = cell / 2 + 2;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, off + cell * x, off + cell * (y + 1), 0));
        idle();
    }

    static void move(PlayActivity a, int fx, int fy, int tx, int ty) {
        // The first tap selects the piece at the source point and the second moves it; a second
        // tap on an illegal point leaves the board as it was.
        tap(a, fx, fy);
        tap(a, tx, ty);
    }

    static void waitDevice(PlayActivity a) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, about ten seconds, idling the looper each time
        // so the engine's reply can land, until the side to move equals the engine's direction.
        for (int i = 0; i < 2000 && a.aiEngine.getPlayer() != a.aiEngine.getDirection(); i++) {
            Thread.sleep(5);
            idle();
        }
        // Fails when the wait ran out without the turn coming back to player 0.
        assertEquals("the device answered", 0, a.aiEngine.getPlayer());
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class; the tests read the view's
        // validMoves and hiddenPieces this way.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int lost(Engine e, int piece) {
        // Returns how many of that piece the getBlackLose list counts, or 0 when the list has no
        // entry for it.
        for (com.lantarel.classes.ChessLose l : e.getBlackLose()) if (l.getChessMan() == piece) return l.getDead();
        return 0;
    }

    static void okLatestDialog() {
        // Accepts what the most recent AlertDialog asks, standing in for the other player's
        // answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deviceAnswersTouchMovesAtLowAndHigherLevel() throws Exception {
        PlayActivity a = play(0).get();
        AiEngine e = a.aiEngine;
        // The piece from (1, 7) must stand on (4, 7) at once, before the device has answered.
        move(a, 1, 7, 4, 7);
        assertEquals(13, e.getBoard()[7 * 9 + 4]);
        waitDevice(a);
        // One move by the player and one reply by the device.
        assertEquals(2, e.history.size());
        MoveInfo m = view(a).getLastMove();
        // The view's last move ends on a piece of color 1, so it is the device's reply and not the
        // player's move.
        assertEquals("the board shows the device's move", 1, Engine.getChessmanColor(e.getBoard()[m.toY * 9 + m.toX]));

        // A new game at level 2.5; the engine is read from the activity again afterwards so the
        // next checks see the current game.
        a.newGame(2.5f, true);
        idle();
        e = a.aiEngine;
        move(a, 7, 9, 6, 7);
        waitDevice(a);
        assertEquals(2, e.history.size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void backRowTouchedThroughTheWindowOnASmallScreen() {
        PlayActivity a = play(0).get();
        ChessView v = view(a);
        // Unlike tap, the touch goes to the activity in window coordinates, so the view's window
        // offset is added to the same point mapping.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int cell = v.getWidth() / 9, off = cell / 2 + 2;
        // Selects the back-row piece at (1, 9) and moves it to (2, 7).
        for (int[] p : new int[][] {{1, 9}, {2, 7}}) {
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + off + cell * p[0], at[1] + off + cell * (p[1] + 1), 0));
            idle();
        }
        assertEquals("the red horse moved", 11, a.aiEngine.getBoard()[7 * 9 + 2]);
    }

    /** Both boards size their 12 rows (10 and the spare rows) from the side that bounds them. */
    @Test
    public void boardsMeasureTheirRowsFromTheBoundingSide() {
        // One PlayActivity board and one CreatePuzzleActivity board get the same two measurements.
        android.view.View[] boards = {view(play(0).get()),
                Robolectric.buildActivity(CreatePuzzleActivity.class).setup().get().findViewById(R.id.chess_board)};
        for (android.view.View v : boards) {
            // An exact width of 900 with a height of at most 2000 must give 900 by 1203: twelve
            // rows of 100-pixel cells plus 3 pixels.
            v.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
            assertEquals(900, v.getMeasuredWidth());
            assertEquals(1203, v.getMeasuredHeight());
            // With the width too large and the height fixed at 1203, the height bounds the board
            // and the width comes out at 903.
            v.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1203, MeasureSpec.EXACTLY));
            assertEquals(903, v.getMeasuredWidth());
        }
    }

    @Test
    public void mateAndStalemateEndTheGame() {
        // chariot to the back row mates: the file of the red king guards column 3
        PlayActivity a = play(0, 4, 0, 16, 0, 1, 12, 8, 5, 12, 3, 9, 8).get();
        // The chariot goes from (8, 5) to (8, 0), checking the black king on (4, 0) along row 0
        // while the chariot on (0, 1) holds row 1.
        move(a, 8, 5, 8, 0);
        // State 3 goes with the red-win message and game-over title of the dialog checked below.
        assertEquals(3, a.aiEngine.getState());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.ms_red_win), shadowOf(d).getMessage().toString());
        assertEquals(a.getString(R.string.title_game_over), shadowOf(d).getTitle().toString());

        // black not in check but without a move loses as well
        a = play(0, 4, 0, 16, 5, 5, 12, 0, 5, 12, 3, 9, 8).get();
        AiEngine e = a.aiEngine;
        // After the chariot from (0, 5) reaches (0, 1) the black king on (4, 0) is not in check,
        // yet (4, 1) is held along row 1, (5, 0) by the chariot on column 5 and (3, 0) by the red
        // king's file, so black has no move and the result is again state 3.
        move(a, 0, 5, 0, 1);
        assertFalse(e.inCheck(1));
        assertEquals(3, e.getState());
        assertTrue(e.isGameOver());
    }

    @Test
    public void rulesOfEachPiece() throws Exception {
        // Mode 10 starts from the opening with red to move, which the black-on-red's-turn check
        // relies on.
        AiEngine e = play(10).get().aiEngine;
        // From (1, 9) towards (3, 8) the leg point (2, 9) is occupied, while the move to (2, 7)
        // passes the free point (1, 8).
        assertFalse("horse leg blocked", e.checkMove(1, 9, 3, 8));
        assertTrue(e.checkMove(1, 9, 2, 7));
        assertTrue(e.checkMove(0, 9, 0, 7));
        assertFalse("chariot onto own pawn", e.checkMove(0, 9, 0, 6));
        assertFalse("chariot through a piece", e.checkMove(0, 9, 0, 5));
        assertTrue(e.checkMove(1, 7, 1, 3));
        assertTrue("cannon captures over a screen", e.checkMove(1, 7, 1, 0));
        assertFalse("cannon captures without a screen", e.checkMove(1, 7, 1, 2));
        assertFalse(e.checkMove(1, 7, 7, 7));
        assertTrue(e.checkMove(3, 9, 4, 8));
        assertFalse("advisor out of the palace", e.checkMove(3, 9, 2, 8));
        assertTrue(e.checkMove(4, 9, 4, 8));
        assertTrue(e.checkMove(0, 6, 0, 5));
        assertFalse("pawn sideways before the river", e.checkMove(0, 6, 1, 6));
        assertTrue(e.checkMove(2, 9, 4, 7));
        assertFalse("black on red's turn", e.checkMove(0, 0, 0, 1));

        // red king 4,9, black king 5,0, black chariot 4,1 pins the red chariot 4,5
        PlayActivity a = play(10, 4, 9, 8, 5, 0, 16, 4, 1, 20, 4, 5, 12, 2, 5, 10, 3, 6, 14, 6, 3, 14).get();
        e = a.aiEngine;
        assertTrue(e.checkMove(2, 5, 0, 7));
        // The eye between (2, 5) and (4, 7) is (3, 6), where the pawn stands.
        assertFalse("elephant eye blocked", e.checkMove(2, 5, 4, 7));
        assertFalse("elephant over the river", e.checkMove(2, 5, 0, 3));
        assertFalse(e.checkMove(3, 6, 2, 6));
        assertTrue(e.checkMove(3, 6, 3, 5));
        assertTrue("pawn sideways after the river", e.checkMove(6, 3, 5, 3));
        assertTrue(e.checkMove(6, 3, 6, 2));
        assertFalse("pawn back", e.checkMove(6, 3, 6, 4));
        // The king on (5, 9) would share column 5 with the black king on (5, 0) with nothing
        // between them.
        assertFalse("kings facing", e.checkMove(4, 9, 5, 9));
        assertTrue(e.checkMove(4, 9, 3, 9));
        // The selected chariot lists rows 4 to 1 above, ending on the capture at (4, 1), and rows
        // 6 to 8 below, stopping before its own king: seven targets.
        tap(a, 4, 5);
        assertEquals("pinned chariot: only its file is shown", 7, ((List<?>) field(view(a), "validMoves")).size());
        // Leaving column 4 would open the file between the black chariot and the red king, so the
        // tap is refused and red is still to move.
        tap(a, 3, 5);
        assertEquals("moving into check refused", 12, e.getBoard()[5 * 9 + 4]);
        assertEquals(0, e.getPlayer());
        // The count is read before the capture; lost returns 0 when black has lost none of that
        // piece yet.
        int lost = lost(e, 20);
        move(a, 4, 5, 4, 1);
        // Index 9 + 4 is point (4, 1), where the black chariot stood.
        assertEquals(12, e.getBoard()[9 + 4]);
        assertEquals("capture counted", lost + 1, lost(e, 20));
    }

    @Test
    public void undoDrawAndGiveUpAgainstTheDevice() throws Exception {
        PlayActivity a = play(0).get();
        AiEngine e = a.aiEngine;
        // The board before any move, compared after undo.
        byte[] start = e.getBoard();
        move(a, 7, 7, 4, 7);
        waitDevice(a);
        // Against the device undo takes back both the player's move and the reply: the board is
        // back at the start, red is to move and no last move is shown.
        a.findViewById(R.id.btn_undo).performClick();
        idle();
        assertArrayEquals(start, e.getBoard());
        assertEquals(0, e.getPlayer());
        assertNull(view(a).getLastMove());
        move(a, 1, 9, 2, 7);
        assertEquals(11, e.getBoard()[7 * 9 + 2]);
        waitDevice(a);
        // With material even the device refuses and the draw toast is shown.
        a.findViewById(R.id.btn_draw).performClick();
        idle();
        assertEquals("even: the draw is refused", a.getString(R.string.toast_draw), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_giveup).performClick();
        idle();
        assertEquals("giving up loses", 4, e.getState());

        // A lone black king against two chariots: the device accepts the draw at once and the
        // state becomes 5.
        PlayActivity b = play(0, 4, 0, 16, 0, 1, 12, 8, 5, 12, 3, 9, 8).get();
        b.findViewById(R.id.btn_draw).performClick();
        idle();
        assertEquals("far behind, the device agrees", 5, b.aiEngine.getState());
    }

    @Test
    public void twoPlayersAskEachOtherForUndoAndDraw() throws Exception {
        PlayActivity a = play(10).get();
        AiEngine e = a.aiEngine;
        move(a, 1, 7, 4, 7);
        // Black's move is also made by touch, since in mode 10 no device reply comes.
        move(a, 7, 0, 6, 2);
        assertEquals(19, e.getBoard()[2 * 9 + 6]);
        // Waiting and draining the looper shows that no reply was queued: history still holds only
        // the two touched moves.
        Thread.sleep(100);
        idle();
        assertEquals("no device move", 2, e.history.size());
        // In a two-player game undo asks the opponent through a dialog; accepting removes only the
        // last move and gives the turn back to player 1.
        a.findViewById(R.id.btn_undo).performClick();
        idle();
        okLatestDialog();
        assertEquals(1, e.history.size());
        assertEquals(1, e.getPlayer());
        a.findViewById(R.id.btn_draw).performClick();
        idle();
        okLatestDialog();
        assertEquals(5, e.getState());
    }

    @Test
    public void hiddenPiecesMoveByTheirPointAndShowAfterwards() throws Exception {
        PlayActivity a = play(11).get();
        AiEngine e = a.aiEngine;
        // A newly built AiEngine supplies the unshuffled opening that mode 11's board is compared
        // with.
        byte[] b = e.getBoard(), opening = new AiEngine(0, 0.5f, 0, a).getBoard();
        assertNotEquals("shuffled", Arrays.toString(opening), Arrays.toString(b));
        // For each side the pieces now on that side's opening points, sorted, must equal its
        // opening pieces sorted: the shuffle only permutes a side's pieces among its own points.
        for (int side = 0; side < 2; side++) {
            byte[] mine = new byte[90], start = new byte[90];
            for (int i = 0; i < 90; i++) {
                if (opening[i] != 0 && Engine.getChessmanColor(opening[i]) == side) {
                    mine[i] = b[i];
                    start[i] = opening[i];
                }
            }
            Arrays.sort(mine);
            Arrays.sort(start);
            assertArrayEquals("each side over its own points", start, mine);
        }
        // Point (4, 9), index 85, still holds 8, the red king in the other tests, so the king
        // keeps its point.
        assertEquals(8, b[85]);
        // The view keeps its hidden flags by y*9+x, while the engine's hidden array is indexed
        // through Engine.square.
        boolean[] hidden = (boolean[]) field(view(a), "hiddenPieces");
        assertTrue(hidden[81]);
        // A hidden piece moves as the piece of its point: from (1, 9) it moves like a horse,
        // whatever it is.
        assertFalse("moves as the horse of its point", e.checkMove(1, 9, 1, 8));
        assertTrue(e.checkMove(1, 9, 2, 7));
        move(a, 0, 9, 0, 7);
        // The piece from index 81, point (0, 9), now stands at index 63, point (0, 7), and is
        // shown in both the view and the engine.
        assertEquals(b[81], e.getBoard()[63]);
        assertFalse("shown once moved", hidden[63]);
        assertFalse(e.hidden[Engine.square(0, 7)]);
        move(a, 0, 0, 0, 1);
        assertFalse(hidden[9]);
        // Once shown the piece follows its own kind, taken here from its low three bits, so each
        // check expects true only for the kinds whose moves reach that point.
        int t = b[81] & 7;
        assertEquals("now moves as itself", t == 4 || t == 5, e.checkMove(0, 7, 0, 8));
        assertEquals(t == 2, e.checkMove(0, 7, 2, 5));

        // Mode 1 plays against the device; its reply must land on a piece of color 1 that is
        // shown.
        PlayActivity d = play(1).get();
        hidden = (boolean[]) field(view(d), "hiddenPieces");
        move(d, 8, 9, 8, 8);
        waitDevice(d);
        MoveInfo m = d.aiEngine.getLastMove();
        assertEquals(1, Engine.getChessmanColor(d.aiEngine.getBoard()[m.toY * 9 + m.toX]));
        assertFalse("the device's piece is shown", hidden[m.toY * 9 + m.toX]);
    }

    @Test
    public void leftGameResumesWithItsLastMove() throws Exception {
        ActivityController<PlayActivity> c = play(0);
        PlayActivity a = c.get();
        move(a, 1, 7, 4, 7);
        waitDevice(a);
        byte[] board = a.aiEngine.getBoard();
        MoveInfo last = a.aiEngine.getLastMove();
        // The return button finishes the activity, and the controller then runs it down to
        // destroy.
        a.findViewById(R.id.btn_return).performClick();
        assertTrue("Back leaves the game", a.isFinishing());
        c.pause().stop().destroy();

        // A fresh activity in mode 0 gets back the left board and its last move instead of a new
        // opening.
        PlayActivity b = play(0).get();
        assertArrayEquals(board, b.aiEngine.getBoard());
        MoveInfo shown = view(b).getLastMove();
        assertArrayEquals(new int[] {last.fromX, last.fromY, last.toX, last.toY},
                new int[] {shown.fromX, shown.fromY, shown.toX, shown.toY});
        move(b, 0, 9, 0, 8);
        waitDevice(b);
        // History holds only this move and its reply, not the two moves played before leaving.
        assertEquals(2, b.aiEngine.history.size());
    }
}
