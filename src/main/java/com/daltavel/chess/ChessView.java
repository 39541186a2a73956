/*
 * Custom Android view that draws a 9-by-10 board, its pieces, rows of captured pieces, the
 * selected cell, markers for legal targets and a line for the last move, and turns screen taps
 * into selections and moves. All game data comes from an Engine. setEngine and refreshBoard copy
 * the engine's board, last move and capture lists into fields, and onDraw only paints those
 * copies. setChessLayout must run before setEngine, refreshBoard or any touch, because those read
 * settings and the host activity through the layout. boardState and hiddenPieces share one index,
 * rank * 9 + file, and every board rank is drawn shifted down by rowOffset cells.
 */
package com.daltavel.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.lantarel.chinesechess.ChessApplication;
import com.lantarel.classes.ChessLose;
import com.csgroup.chinesechess.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChessView extends View {
    private Bitmap[] pieceBitmaps;
    private Bitmap blindBitmapBlue;
    private Bitmap blindBitmapRed;
    private final Paint gridPaint;
    private final Paint textPaint;
    private final Paint lastMovePaint;
    private final Paint highlightPaint;
    private Engine engine;

    /**
     * Pixel width of one cell. onDraw sets it on every draw as the view width divided by 9.
     */
    private int cellSize;
    /**
     * Pixel margin to file 0 and to the top of row 0: half a cell plus 2, so pieces on the edge
     * lines still fit.
     */
    private int boardOffset;
    /**
     * Cell rows reserved above the board for the red capture row. It starts at 1, and getSetting
     * sets it to 0 when captured pieces are hidden. Black captures then use row rowOffset + 10
     * below the board.
     */
    private int rowOffset;

    /**
     * Selected cell in board coordinates (file 0..8, rank 0..9), without rowOffset. It is
     * meaningful only while hasSelection is true.
     */
    private int selectedX;
    private int selectedY;
    private boolean hasSelection;

    /**
     * One byte per cell, indexed rank * 9 + file. 0 means empty, and engine.syncBoard fills it.
     */
    private byte[] boardState;
    /**
     * Same indexing as boardState. A true entry draws that cell's piece face down.
     */
    private boolean[] hiddenPieces;
    private MoveInfo lastMove;
    private boolean finished;
    private boolean nightMode;
    private ChessLayout layout;
    private int boardColor;
    private int lineColor;
    private int pieceSet;
    private String leftText;
    private String rightText;
    private boolean showLastMove;
    private boolean showDead;
    /**
     * Captured-piece lists taken from the engine in refreshBoard. They are null before the first
     * refreshBoard, and drawDeadPieces reads them, so a draw that shows dead pieces needs a
     * refresh first.
     */
    private ArrayList<ChessLose> blackLose;
    private ArrayList<ChessLose> redLose;
    /**
     * Legal target cells for the selected piece, in board coordinates. handleTouch rebuilds the
     * list and drawValidMoves reads it.
     */
    private List<Point> validMoves;
    /**
     * Previous selection. It is -1 until the first selection, so a first tap can never count as
     * tapping the same cell again.
     */
    private int prevSelectedX;
    private int prevSelectedY;
    /**
     * Shared by rotateBitmap, which resets it on each call.
     */
    Matrix rotateMatrix;
    private RectF bounds;
    /**
     * Installed on the canvas in onDraw, so later drawing is anti-aliased and bitmaps are filtered
     * when scaled.
     */
    private static final PaintFlagsDrawFilter drawFilter=new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

    public ChessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pieceBitmaps = null;
        blindBitmapBlue = null;
        blindBitmapRed = null;
        gridPaint = new Paint();
        textPaint = new Paint();
        lastMovePaint = new Paint();
        highlightPaint = new Paint();
        engine = null;
        cellSize = 0;
        boardOffset = 0;
        rowOffset = 1;
        selectedX = selectedY = 0;
        hasSelection = false;
        boardState = new byte[90];
        hiddenPieces = new boolean[90];
        lastMove = null;
        finished = false;
        nightMode = false;
        layout = null;
        boardColor = lineColor = 0;
        pieceSet = 0;
        leftText = "";
        rightText = "";
        showLastMove = true;
        showDead = true;
        validMoves = new ArrayList<>();
        prevSelectedX = prevSelectedY = -1;
        rotateMatrix=new Matrix();
        bounds=new RectF();
        // Runs last because it configures the paints created above.
        init();
    }

    /**
     * Paints the background, the grid, the position marks, the two diagonal crosses, a thick
     * border and the two labels. Any board point (file f, rank r) sits at pixel x = boardOffset +
     * f * cellSize and y = boardOffset + (r + rowOffset) * cellSize.
     */
    private void drawBoard(Canvas canvas) {
        if(nightMode)
            canvas.drawColor(Color.argb(255, 50, 50, 50));
        else
            canvas.drawColor(boardColor);

        gridPaint.setColor(lineColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        int i;

        // Draw vertical lines of the board
        for (i = 0; i <= 8; i++) {
            if ((i == 0) || (i == 8)) {
                canvas.drawLine(boardOffset + i * cellSize, boardOffset + cellSize * rowOffset, boardOffset + i * cellSize,
                        boardOffset + cellSize * (rowOffset + 9), gridPaint);
            } else {
                canvas.drawLine(boardOffset + i * cellSize, boardOffset + cellSize * rowOffset, boardOffset + i * cellSize,
                        boardOffset + cellSize * (rowOffset + 4), gridPaint);
                canvas.drawLine(boardOffset + i * cellSize, boardOffset + (rowOffset + 5) * cellSize, boardOffset + i * cellSize,
                        boardOffset + cellSize * (rowOffset + 9), gridPaint);
            }

            // The loop index only drives where the marks go. Flag 1 draws the left ticks, flag 2
            // the right ticks and 3 both. i = 0 marks file 0 on ranks 3 and 6 with right ticks
            // only, plus file 1 on ranks 2 and 7. i = 6 marks file 8 on ranks 3 and 6 with left
            // ticks only, plus file 7. i = 1, 3 and 5 mark files 2, 4 and 6 on ranks 3 and 6.
            if (i == 0) {
                drawCornerMarks(canvas, i, rowOffset + 3, 2);
                drawCornerMarks(canvas, i, rowOffset + 6, 2);
                drawCornerMarks(canvas, i + 1, rowOffset + 2, 3);
                drawCornerMarks(canvas, i + 1, rowOffset + 7, 3);
            } else if (i == 6) {
                drawCornerMarks(canvas, i + 2, rowOffset + 3, 1);
                drawCornerMarks(canvas, i + 2, rowOffset + 6, 1);
                drawCornerMarks(canvas, i + 1, rowOffset + 2, 3);
                drawCornerMarks(canvas, i + 1, rowOffset + 7, 3);
            } else if ((i == 1) || (i == 3) || (i == 5)) {
                drawCornerMarks(canvas, i + 1, rowOffset + 3, 3);
                drawCornerMarks(canvas, i + 1, rowOffset + 6, 3);
            }
        }
        // Draw horizontal lines
        for (i = 0; i <= 9; i++) {
            // Ten full-width lines, ranks 0 to 9, including both edges of the central band.
            canvas.drawLine(boardOffset, boardOffset + (i + rowOffset) * cellSize, boardOffset + cellSize * 8,
                    boardOffset + (i + rowOffset) * cellSize, gridPaint);
        }
        // Draw diagonals
        canvas.drawLine(boardOffset + cellSize * 3, boardOffset + cellSize * rowOffset, boardOffset + cellSize * 5,
                boardOffset + cellSize * (rowOffset + 2), gridPaint);
        // The crosses cover files 3 to 5 on ranks 0 to 2 and on ranks 7 to 9.
        canvas.drawLine(boardOffset + cellSize * 5, boardOffset + cellSize * rowOffset, boardOffset + cellSize * 3,
                boardOffset + cellSize * (rowOffset + 2), gridPaint);
        canvas.drawLine(boardOffset + cellSize * 3, boardOffset + cellSize * (rowOffset + 7), boardOffset + cellSize * 5,
                boardOffset + cellSize * (rowOffset + 9), gridPaint);
        canvas.drawLine(boardOffset + cellSize * 5, boardOffset + cellSize * (rowOffset + 7), boardOffset + cellSize * 3,
                boardOffset + cellSize * (rowOffset + 9), gridPaint);

        // Draw border of the board
        gridPaint.setStrokeWidth(3);
        // The border sits 3 px outside the grid and is drawn with a 3 px stroke.
        canvas.drawRect(boardOffset - 3, boardOffset + cellSize * rowOffset - 3, boardOffset + cellSize * 8 + 3,
                boardOffset + cellSize * (rowOffset + 9) + 3, gridPaint);

        // Restore
        gridPaint.setStrokeWidth(1);
        // The paint switches to fill and text size for the labels, and stroke width goes back to 1
        // for the next draw.
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setTextSize(cellSize * 0.6f);
        // Baselines at rank 4.7 put both labels inside the band between ranks 4 and 5: the left
        // label starts at file 1.3 and the right at file 5.4.
        canvas.drawText(leftText, boardOffset + cellSize * 1.3f, boardOffset + cellSize * (rowOffset + 4.7f),
                gridPaint);
        canvas.drawText(rightText, boardOffset + cellSize * 5.4f, boardOffset + cellSize * (rowOffset + 4.7f),
                gridPaint);
    }

    /**
     * Draws each target as a ring: a dark disc of radius cellSize / 5, then a light disc 2 px
     * smaller on top. With cellSize 100 the radii are 20 and 18. It runs after the pieces, so the
     * markers sit on top of occupied targets.
     */
    private void drawValidMoves(Canvas canvas) {
        int i;
        int y;

        if (hasSelection) {
            for (Point p : validMoves) {
                i = p.x;
                y = p.y;

                // Only the rank needs rowOffset. The file is turned into a pixel value inline.
                y = boardOffset + cellSize * (y + rowOffset);

                highlightPaint.setColor(0xffb819c7);
                canvas.drawCircle(boardOffset + i * cellSize, y, cellSize / 5, highlightPaint);

                highlightPaint.setColor(0xfff8c7f2);
                canvas.drawCircle(boardOffset + i * cellSize, y, cellSize / 5 - 2, highlightPaint);
            }
        }
    }

    /**
     * Draws each captured-pieces list as a centred row. Black captures go below the board at row
     * rowOffset + 10, and red captures go at row 0. The first column is (9 - size) / 2: five
     * entries start at column 2 and fill columns 2 to 6. An entry with a dead count of 0 is
     * skipped but keeps its column.
     */
    private void drawDeadPieces(Canvas canvas) {
        int i;
        int blackLoseSize = blackLose.size();

        for (i = 0; i < blackLoseSize; i++) {
            ChessLose chessLose = blackLose.get(i);

            // Index -1 skips the hidden-piece lookup, and the count string makes drawPiece shrink
            // the piece and add a badge.
            if (chessLose.getDead() != 0)
                drawPiece(canvas, i + (9 - blackLoseSize) / 2, rowOffset + 10, chessLose.getChessMan().byteValue(), -1,
                        chessLose.getDead() + "");
        }

        int redLoseSize = redLose.size();

        for (i = 0; i < redLoseSize; i++) {
            ChessLose chessLose = redLose.get(i);

            if (chessLose.getDead() != 0)
                drawPiece(canvas, i + (9 - redLoseSize) / 2, 0, chessLose.getChessMan().byteValue(), -1,
                        chessLose.getDead() + "");
        }
    }

    /**
     * x and y are cell coordinates with rowOffset already added by the caller. index is the
     * boardState index, or -1 for captured pieces. A non-null textNumber marks a captured piece:
     * its back image is scaled to 0.85 of a cell, its face image to 0.70, and the badge text to
     * 0.3 of a cell. Otherwise the preloaded 0.9-cell bitmaps are used as they are.
     */
    private void drawPiece(Canvas c, int x, int y, byte piece, int index, String textNumber) {
        Bitmap pieceBitmap;
        int px = boardOffset + x * cellSize;
        int py = boardOffset + y * cellSize;

        float scaleFactor = 1.0f;
        float smallerScaleFactor = 1.0f;
        if (textNumber != null) {
            scaleFactor = 0.85f;
            smallerScaleFactor = 0.70f;

            textPaint.setTextSize(cellSize * 0.3f);
        }
        // Draw mystery pieces
        if (index != -1 && hiddenPieces[index]) {
            if (piece < 16) {
                pieceBitmap = scaleBitmap(blindBitmapRed, scaleFactor);

                // The offset of half of 0.9 cell centres a 0.9-cell bitmap on the intersection.
                c.drawBitmap(pieceBitmap, px - (int)(cellSize * 0.9) / 2, py - (int)(cellSize * 0.9)/ 2 , null);
            } else {
                pieceBitmap = scaleBitmap(blindBitmapBlue, scaleFactor);

                c.drawBitmap(pieceBitmap, px - (int)(cellSize * 0.9) / 2, py - (int)(cellSize * 0.9) / 2, null);
            }
        }
        // Draw piece
        pieceBitmap = scaleBitmap(getPieceBitmap(piece, index), smallerScaleFactor);
        // Pieces below 16 are always drawn upright. Pieces of 16 and above are drawn upright
        // against an engine and rotated 180 degrees in human-versus-human mode.
        if (piece < 16 || !engine.isHumanvsHuman()) {
            c.drawBitmap(pieceBitmap, px - (int)(cellSize * 0.9) / 2, py - (int)(cellSize * 0.9) / 2, null);

        }
        else {
            pieceBitmap=rotateBitmap(pieceBitmap,180);
            c.drawBitmap(pieceBitmap, px - (int)(cellSize * 0.9)/ 2, py - (int)(cellSize * 0.9) / 2, null);
        }

        // The count badge appears only when more than one piece of that kind was captured. It is a
        // light disc of radius cellSize / 6 + 4 under an orange disc of radius cellSize / 6 + 2,
        // with white text.
        if (textNumber != null && !textNumber.equals("1")) {
            textPaint.setColor(0xfff2f2f2);
            c.drawCircle(px + (int)(cellSize * 0.1)/ 2, (float) (py + cellSize * 0.3), cellSize / 6 + 4, textPaint);

            textPaint.setColor(0xffcc4c07);
            c.drawCircle(px + (int)(cellSize * 0.1)/ 2, (float) (py + cellSize * 0.3), cellSize / 6 + 2, textPaint);

            textPaint.setColor(0xffffffff);
            c.drawText(textNumber, px - (int)(cellSize * 0.1)/ 2 + 1, (float) (py + cellSize * 0.4), textPaint);
        }
    }

    /**
     * Draws L-shaped ticks in the corners around one intersection, set off from both lines by
     * margin. With cellSize 120, margin is 7 and each tick arm is 20 px. Bit 1 draws the
     * upper-left and lower-left ticks, and bit 2 draws the upper-right and lower-right ticks.
     */
    private void drawCornerMarks(Canvas c, int cellX, int cellY, int drawFlags) {
        int pixelX = boardOffset + cellX * cellSize;
        int pixelY = boardOffset + cellY * cellSize;
        int margin = 1 + (cellSize / 20);
        int lineLen = cellSize / 6;

        // Draw left cross

        if ((drawFlags & 1) > 0) {
            c.drawLine(pixelX - margin - lineLen, pixelY - margin, pixelX - margin, pixelY - margin, gridPaint);
            c.drawLine(pixelX - margin, pixelY - margin, pixelX - margin, pixelY - margin - lineLen, gridPaint);

            c.drawLine(pixelX - margin - lineLen, pixelY + margin, pixelX - margin, pixelY + margin, gridPaint);
            c.drawLine(pixelX - margin, pixelY + margin, pixelX - margin, pixelY + margin + lineLen, gridPaint);
        }

        // Draw right cross

        if ((drawFlags & 2) > 0) {
            c.drawLine(pixelX + margin + lineLen, pixelY - margin, pixelX + margin, pixelY - margin, gridPaint);
            c.drawLine(pixelX + margin, pixelY - margin, pixelX + margin, pixelY - margin - lineLen, gridPaint);

            c.drawLine(pixelX + margin + lineLen, pixelY + margin, pixelX + margin, pixelY + margin, gridPaint);
            c.drawLine(pixelX + margin, pixelY + margin, pixelX + margin, pixelY + margin + lineLen, gridPaint);
        }
    }

    /**
     * Draws a blue ring of radius cellSize / 2 + 4 filled with a light disc 2 px smaller. onDraw
     * calls this before the pieces, so the piece covers the centre and only a halo shows.
     */
    private void drawSelection(Canvas canvas) {
        if (hasSelection) {
            int px = boardOffset + selectedX * cellSize;
            int py = boardOffset + (selectedY + rowOffset) * cellSize;

            highlightPaint.setColor(0xff1986c7);
            canvas.drawCircle(px, py, cellSize / 2 +4, highlightPaint);

            highlightPaint.setColor(0xffc7e6f8);
            canvas.drawCircle(px, py, cellSize / 2 + 2, highlightPaint);
        }
    }

    /**
     * Maps the engine's type (0..6) and colour (0 or 1) to a slot in pieceBitmaps, which
     * loadPieceImages fills in the same order: each type takes two adjacent slots, colour 0 first.
     * For example, type 4 with colour 1 gives slot 1. A hidden cell, or any other type and colour
     * pair, gets a new transparent 50x50 bitmap.
     */
    private Bitmap getPieceBitmap(byte piece, int index) {
        byte type = Engine.getChessmanType(piece);
        int color = Engine.getChessmanColor(piece);

            if (index != -1) {
                if (hiddenPieces[index]) {
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                }
            }
        if (type == 4 && color == 0) return pieceBitmaps[0];
        if (type == 4 && color == 1) return pieceBitmaps[1];
        if (type == 3 && color == 0) return pieceBitmaps[2];
        if (type == 3 && color == 1) return pieceBitmaps[3];
        if (type == 5 && color == 0) return pieceBitmaps[4];
        if (type == 5 && color == 1) return pieceBitmaps[5];
        if (type == 6 && color == 0) return pieceBitmaps[6];
        if (type == 6 && color == 1) return pieceBitmaps[7];
        if (type == 0 && color == 0) return pieceBitmaps[8];
        if (type == 0 && color == 1) return pieceBitmaps[9];
        if (type == 1 && color == 0) return pieceBitmaps[10];
        if (type == 1 && color == 1) return pieceBitmaps[11];
        if (type == 2 && color == 0) return pieceBitmaps[12];
        if (type == 2 && color == 1) return pieceBitmaps[13];

        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
    }

    /**
     * Sets up the paints. Edit mode returns before the touch listener is attached, so a layout
     * preview never reaches handleTouch.
     */
    private void init() {
        textPaint.setColor(0xffffffff);

        gridPaint.setColor(0xff888888);
        gridPaint.setStyle(Paint.Style.STROKE);

        lastMovePaint.setColor(Color.argb(100, 0, 0, 255));
        lastMovePaint.setStrokeWidth(10);
        lastMovePaint.setStyle(Paint.Style.STROKE);
        // The path is stamped every 20 px along the last-move line with phase 5, and ROTATE turns
        // each stamp along the line's direction.
        Path p = createDashPath();
        PathDashPathEffect myPathEffect = new PathDashPathEffect(p, 20, 5, PathDashPathEffect.Style.ROTATE);
        lastMovePaint.setPathEffect(myPathEffect);

        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.argb(170, 200, 100, 0));

        if (this.isInEditMode())
            return;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }
        });
    }

    /**
     * Reads an asset through the application context, decodes it and rescales it to width by
     * height with filtering.
     */
    private Bitmap loadBitmap(String filename, int width, int height) {
        InputStream istr = null;
        Bitmap bitmap=null;

        AssetManager assetManager = ChessApplication.getAppContext().getAssets();
        try {
            istr = assetManager.open(filename);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        return bitmap;
    }

    /**
     * A pointed shape running from x 0 to x 20 and from y -8 to y 8. It is 20 px long, the same as
     * the stamp advance, so the stamps sit end to end.
     */
    private Path createDashPath() {
        Path p = new Path();
        p.moveTo(8, 0);
        p.lineTo(0, -8);
        p.lineTo(12, -8);
        p.lineTo(20, 0);
        p.lineTo(12, 8);
        p.lineTo(0, 8);

        return p;
    }
    /**
     * Returns a new rotated copy each call and leaves the source unchanged.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle)
    {
        rotateMatrix.reset();
        rotateMatrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotateMatrix, true);
    }
    /**
     * The size comes from cellSize, not from the source. With cellSize 100 and factor 0.7 the
     * result is 70x70. A factor of exactly 1.0 returns the source itself.
     */
    private Bitmap scaleBitmap(Bitmap source, float scaleFactor)
    {
        if (scaleFactor == 1.0f) return source;
        return Bitmap.createScaledBitmap(source, (int)(cellSize *scaleFactor), (int)(cellSize *scaleFactor), true);
    }

    /**
     * After this, handleTouch returns at once because engine is null.
     */
    public void release() {
        finished = true;

        if (engine != null)
            engine.dispose();
        engine = null;
    }

    public MoveInfo getLastMove() {
        return lastMove;
    }

    public boolean getNightMode() {
        return nightMode;
    }

    /**
     * Needs layout to be set. The ColorScheme number selects the string-array resource pieceset_N,
     * whose first two entries are parsed as the board and line colours. The pieceSet preference is
     * a string parsed to an int, and loadPieceImages uses it in the asset paths.
     */
    public void getSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(layout.getActivityParent());

        // get settings for board color and line color
        int gameBoardSetting = prefs.getInt("ColorScheme", 1);
        int resId = getResources().getIdentifier("pieceset_" + gameBoardSetting, "array",
                layout.getActivityParent().getPackageName());
        String[] colors = layout.getActivityParent().getResources().getStringArray(resId);
        boardColor = Color.parseColor(colors[0]);
        lineColor = Color.parseColor(colors[1]);

        // get setting for piece set
        String surfaceSetting = prefs.getString("pieceSet", "0");
        pieceSet = Integer.parseInt(surfaceSetting);

        leftText = layout.getActivityParent().getString(R.string.text_left);
        rightText = layout.getActivityParent().getString(R.string.text_right);

        showLastMove = prefs.getBoolean("showLastMove", true);
        showDead = prefs.getBoolean("show_chess_dead", true);

        // With captured pieces hidden, the spare rows above and below the board are dropped, and
        // onMeasure then sizes for 10 rows instead of 12.
        if (!showDead)
            rowOffset = 0;
    }

    /**
     * Reads engine directly, so it needs a non-null engine.
     */
    public boolean isFinished() {
        return engine.isGameOver() || finished;
    }

    /**
     * Loads the images only once, at 0.9 of the cellSize current at the first draw. Later changes
     * to size or pieceSet do not reload them. The array order must match the slots in
     * getPieceBitmap, and the two back images use the same size.
     */
    public void loadPieceImages() {
        if (pieceBitmaps == null) {
            int size = (int)(cellSize *0.9f);
            pieceBitmaps =new Bitmap[]{
            loadBitmap("image/piece_" + pieceSet + "/xe_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/xe_xanh.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/ma_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/ma_xanh.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/phao_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/phao_xanh.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/tot_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/tot_xanh.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/tuong_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/tuong_xanh.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/xi_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/xi_xanh.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/bo_do.png", size, size),
            loadBitmap("image/piece_" + pieceSet + "/bo_xanh.png", size, size),
        };

            blindBitmapBlue = loadBitmap("image/piece_" + pieceSet + "/blind_xanh.png", size, size);
            blindBitmapRed = loadBitmap("image/piece_" + pieceSet + "/blind_do.png", size, size);
        }
    }

    /**
    Handles a touch on the board: selects one of the player's pieces or moves the selected piece.
    **/
    public boolean handleTouch(MotionEvent event) {
        // The checks run in order: no engine consumes the tap, anything but ACTION_DOWN is not
        // consumed, a pending reply or an AI engine that is not ready shows a wait toast, and a
        // finished game consumes the tap.
        if (engine == null)
            return true;

        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;

        if(layout.statusCleared && !engine.isHumanvsHuman()) {
            layout.toast.cancel();
            layout.toast.setText(layout.getActivityParent().getString(R.string.ms_waiting));
            layout.toast.show();

            return false;
        }

        if (engine instanceof AiEngine2 && !((AiEngine2) engine).isReady()){
            layout.toast.cancel();
            layout.toast.setText(layout.getActivityParent().getString(R.string.ms_waiting));
            layout.toast.show();

            return false;
        }

        if (finished || engine.isGameOver())
            return true;

        float tx = event.getX();
        float ty = event.getY();
        int x = -1;
        int y = -1;

        // A tap counts for a file only within 0.485 cell of that file's line. With cellSize 100,
        // boardOffset is 52 and tx 250 lands 2 px from file 2. The 0.03-cell strip between
        // neighbouring zones matches nothing, and the tap is consumed with no effect.
        for (int i = 0; i < 9; i++) {
            if (Math.abs(tx - (boardOffset + i * cellSize)) < cellSize * 0.485f) {
                x = i;
                break;
            }
        }

        if (x == -1)
            return true;

        // Ranks are found the same way, shifted down by rowOffset.
        for (int i = 0; i < 10; i++) {
            if (Math.abs(ty - (boardOffset + (rowOffset + i) * cellSize)) < cellSize * 0.485f) {
                y = i;
                break;
            }
        }

        if (y == -1){
            return true;
        }

        byte color = engine.getChessmanColor(x, y);

        // Touched own chessman
        if (color == engine.getPlayer()) {
            prevSelectedX = selectedX;
            prevSelectedY = selectedY;
            selectedX = x;
            selectedY = y;

            if (hasSelection && x == prevSelectedX && y == prevSelectedY) {
                hasSelection = false;
            } else {
                hasSelection = true;

                layout.playEffect(R.raw.select, 0);
                if (layout.getActivityParent().getGameSave() != null) layout.getActivityParent().getGameSave().setLastMove(null);
            }
            // Calculate valid moves
            validMoves.clear();
            for (int ky = 0; ky < 10; ky++) {
                for (int kx = 0; kx < 9; kx++) {
                    if (engine.checkMove(x, y, kx, ky)) {
                        validMoves.add(new Point(kx, ky));
                    }
                }
            }
            invalidate();
        } else {
            // With a piece selected, tapping any other cell tries a move. Success raises
            // statusCleared, which refreshBoard lowers again at its end. An illegal move just
            // drops the selection. A tap with nothing selected does nothing.
            if (hasSelection) {
                boolean ret = engine.move(selectedX, selectedY, x, y);
                if (ret){ // valid move?
                    layout.statusCleared = true;
                    hasSelection = false;
                    refreshBoard();
                    return true;
                } else {
                    hasSelection = false;
                    invalidate();
                }
            }
        }
        return true;
    }

    /**
     * Casts engine to IEngine, so the engine must implement it. Mystery mode is applied again
     * before the board is refreshed.
     */
    public void resumeGame() {
        hasSelection = false;

        if (engine != null) {
            finished = false;
            setChessMode(engine.isMystery());
            ((IEngine) engine).syncPlayerInfo();
            refreshBoard();
            ((IEngine) engine).beginResponse();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        cellSize = getWidth() / 9;
        boardOffset = cellSize / 2 + 2;

        if (!isInEditMode())
            loadPieceImages();

        drawBoard(canvas);

        if (showDead)
            drawDeadPieces(canvas);

        int x, y;

        // The filter is set after the grid and the captured rows, so it applies from the selection
        // halo onward.
        if (!isInEditMode()) canvas.setDrawFilter(drawFilter);

        // Draw highlight
        drawSelection(canvas);

        // Draw last move line
        if (lastMove != null && showLastMove) {
            // Both ends of the move are in board coordinates, so rowOffset shifts the ranks like
            // the pieces.
            int sx = boardOffset + lastMove.fromX * cellSize;
            int sy = boardOffset + (lastMove.fromY + rowOffset) * cellSize;
            int ex = boardOffset + lastMove.toX * cellSize;
            int ey = boardOffset + (lastMove.toY + rowOffset) * cellSize;
            if (nightMode) {
                lastMovePaint.setColor(Color.argb(150, 180, 180, 180));
                canvas.drawLine(sx, sy, ex, ey, lastMovePaint);
            } else {
                lastMovePaint.setColor(0x80b819c7);

                canvas.drawLine(sx, sy, ex, ey, lastMovePaint);
            }
        }

        // Draw pieces
        for (y = 0; y < 10; y++) {
            for (x = 0; x < 9; x++) {
                byte piece = boardState[y * 9 + x];

                if (piece != 0) {
                    // The boardState index is passed on so drawPiece can check hiddenPieces for
                    // that cell.
                    drawPiece(canvas, x, y + rowOffset, piece, y * 9 + x, null);
                }
            }
        }

        // Draw valid moves
        drawValidMoves(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;

        // The sizes decide, not the specs with their mode bits; a height left open bounds nothing.
        if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // The rows are 10 board ranks plus twice rowOffset. A width of 900 gives 900 / 9 * 10
            // + 3 = 1003 with rowOffset 0, and 1203 with rowOffset 1. Integer division rounds the
            // cell size down first.
            height = width / 9 * (10 + rowOffset * 2) + 3;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
            // The same rows fit the height: a height of 1203 gives 1203 / 12 * 9 + 3 = 903.
            width = height / (10 + rowOffset * 2) * 9 + 3;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Disposes any previous engine, clears the selection and resets the host UI through layout,
     * which must already be set. For a new engine it syncs players, copies the board, starts the
     * engine's response and updates its state, in that order.
     */
    public void setEngine(Engine engine) {
        if (this.engine != null)
            this.engine.dispose();
        this.engine = engine;
        hasSelection = false;
        validMoves.clear();
        layout.getActivityParent().resetUI();
        if (engine != null) {
            finished = false;
            IEngine iEngine = (IEngine) engine;
            iEngine.syncPlayerInfo();
            refreshBoard();
            iEngine.beginResponse();
            engine.updateCurrentState();

        } else {
            // With no engine the board and last move are cleared, but hiddenPieces keeps its
            // values.
            boardState = new byte[90];
            lastMove = null;
        }
    }

    public void finishGame() {
        finished = true;
    }

    public void setChessLayout(ChessLayout layout) {
        this.layout = layout;
        getSetting();
    }

    /**
     * true hides all 90 cells and false changes nothing. Either way, cells 4 (file 4, rank 0) and
     * 85 (file 4, rank 9) are made visible.
     */
    public void setChessMode(boolean hiddenEnabled) {
        if (hiddenEnabled) for (int i = 0; i < 90; i++) hiddenPieces[i] = true;

        hiddenPieces[4] = false;
        hiddenPieces[85] = false;
    }

    public void setLastMove(MoveInfo lastMove) {
        this.lastMove = lastMove;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    /**
     * Copies the engine's board into boardState. The saved game's last move wins while no piece is
     * selected, and otherwise the engine's last move is used. Captured lists are refreshed too.
     * The progress indicator is on when the current player is not Engine.RED and off once the game
     * is over.
     */
    public void refreshBoard() {
        engine.syncBoard(boardState);

        if (layout.getActivityParent().getGameSave() != null &&
            layout.getActivityParent().getGameSave().getLastMove()!=null && !hasSelection) {

            this.lastMove = layout.getActivityParent().getGameSave().getLastMove();

        } else {
            lastMove = engine.getLastMove();
        }
        blackLose = engine.getBlackLose();
        redLose = engine.getRedLose();

        if (engine.isGameOver()) {
            layout.statusCleared = false;
            layout.getActivityParent().setShowProgress(false, engine);
        } else {
            boolean yourTurn = engine.getPlayer() != Engine.RED;
            layout.getActivityParent().setShowProgress(yourTurn, engine);
        }

        // In mystery mode, the start and end cells of the last move are revealed, so a moved or
        // taken piece shows its face from then on.
        if (lastMove != null && engine.isMystery()) {
            hiddenPieces[lastMove.fromY * 9 + lastMove.fromX] = false;

            try {
                hiddenPieces[lastMove.toY * 9 + lastMove.toX] = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The selection, targets and statusCleared are reset after every refresh, and the view and
        // options menu are redrawn.
        hasSelection = false;
        validMoves.clear();
        invalidate();
        layout.statusCleared = false;
        layout.getActivityParent().invalidateOptionsMenu();
    }
}
