/*
 * Draws a Chinese chess board of 9 columns by 10 rows between two piece palettes, black on the top
 * row and red on the bottom, and lets the user build a position by tapping. A tap on a palette
 * piece selects it, a later tap on an empty board square writes that piece code into the 90-byte
 * board array, and a tap on an occupied square passes its index to the parent activity's
 * deletePiece. Drawing and touch handling share the board array, the selection and the cell
 * geometry that onDraw computes, so touches are ignored until a first draw sets cellSize.
 * setChessLayout must come before drawing or touching, because settings and callbacks go through
 * the layout, and an engine must be set, because touches need it and so does every black piece
 * drawn.
 */
package com.daltavel.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.lantarel.chinesechess.ChessApplication;
import com.lantarel.classes.ChessLose;
import com.csgroup.chinesechess.R;

import java.util.ArrayList;

/**
 * Screen rows run from 0 to 11 at cellSize spacing from margin: row 0 is the black palette, rows 1
 * to 10 are the board and row 11 is the red palette, which the 12-row height in onMeasure leaves
 * room for.
 */
public class ChessCreatePuzzleView extends View {

	/**
	 * Set on the canvas in onDraw after the grid, so it smooths the selection box and piece
	 * bitmaps but not the grid lines.
	 */
	private static final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private Bitmap[] pieceBitmaps = null;
	private Bitmap blackPieceBitmap = null;
	private Bitmap redPieceBitmap = null;
	private final Paint linePaint = new Paint();
	private final Paint bgPaint = new Paint();
	private final Paint selectPaint = new Paint();
	private final Paint highlightPaint = new Paint();

	private Engine engine = null;

	/**
	 * Both are recomputed from the view width on every onDraw; until then they are 0.
	 */
	private int cellSize = 0;
	private int margin = 0;
	/**
	 * Number of palette rows above the board; board row r is drawn at screen row r + topRow.
	 */
	private int topRow = 1;
	/**
	 * Screen coordinates of the selected palette cell; selection is only ever set on row 0 or row
	 * 11.
	 */
	private int selCol = 0;
	private int selRow = 0;
	private boolean hasSelection = false;
	/**
	 * Row-major board, index col + 9 * row, with 0 meaning an empty square.
	 */
	private byte[] board = new byte[9 * 10];

	private ArrayList<ChessLose> blackPalette = new ArrayList<ChessLose>();
	private ArrayList<ChessLose> redPalette = new ArrayList<ChessLose>();

	/**
	 * A true entry makes getPieceBitmap return a blank bitmap for the piece on that square.
	 */
	private boolean[] disabledCells = new boolean[9 * 10];
	private MoveInfo lastMove = null;

	private boolean stopped = false;
	/**
	 * When true the background is a fixed dark gray instead of the scheme's boardColor.
	 */
	private boolean nightMode = true;
	private ChessCreatePuzzleLayout layout = null;

	private int boardColor = 0;
	private int lineColor = 0;
	private int redPieceResId = 0;
	private String leftText = "";
	private String rightText = "";
	private boolean showLastMove = true;
	private boolean showDead = true;

	private int prevCol = -1;
	private int prevRow = -1;

	private RectF rect = new RectF();

	public ChessCreatePuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Paints the background, then the grid, the position marks, the palace diagonals, the outline
	 * and the river text. The stroke style is set here first because the end of this method leaves
	 * linePaint in FILL style for the text.
	 */
	private void drawGrid(Canvas canvas) {
		if (nightMode) {
			canvas.drawColor(Color.argb(255, 50, 50, 50));
		} else {
			canvas.drawColor(boardColor);
		}
		linePaint.setColor(lineColor);
		linePaint.setStyle(Paint.Style.STROKE);

		int x0 = margin;
		int y0 = margin + cellSize * topRow;

		// ---------------------------vertical lines---------------------------------------------------------------------------------------------------
		for (int i = 0; i <= 8; ++i) {
			if (i == 0 || i == 8) {
				// Only the two edge columns run through the river, from board row 0 to row 9.
				canvas.drawLine(x0 + cellSize * i, y0, x0 + cellSize * i, margin + cellSize * (9 + topRow), linePaint);
			} else {
				// Inner columns are split into two segments, leaving the river between rows
				// topRow+4 and topRow+5 open.
				canvas.drawLine(x0 + cellSize * i, y0, x0 + cellSize * i, margin + cellSize * (topRow + 4), linePaint);
				canvas.drawLine(x0 + cellSize * i, margin + cellSize * (topRow + 5), x0 + cellSize * i, margin + cellSize * (topRow + 9), linePaint);
			}

			// ------------------Pawn and cannon position marks----------------------------------------------------
			if (i == 0) {
				// The loop index only makes each call happen once. Edge columns get marks on their
				// inward side only: flags 2 at column 0 and flags 1 at column 8.
				drawPawnMarks(canvas, 0, 3 + topRow, 2);
				drawPawnMarks(canvas, 0, 6 + topRow, 2);
				// Columns 1 and 7 on board rows 2 and 7 get marks on both sides.
				drawPawnMarks(canvas, 1, 2 + topRow, 3);
				drawPawnMarks(canvas, 1, 7 + topRow, 3);

			} else if (i == 6) {
				drawPawnMarks(canvas, 8, 3 + topRow, 1);
				drawPawnMarks(canvas, 8, 6 + topRow, 1);
				drawPawnMarks(canvas, 7, 2 + topRow, 3);
				drawPawnMarks(canvas, 7, 7 + topRow, 3);

			} else if (i == 1 || i == 3 || i == 5) {
				drawPawnMarks(canvas, i + 1, 3 + topRow, 3);
				drawPawnMarks(canvas, i + 1, 6 + topRow, 3);
			}
		}

		// ---------------------------horizontal lines---------------------------------------------------------------------------------------------------
		for (int i = 0; i <= 9; ++i) {
			// Ten horizontal lines, one per board row, spanning columns 0 to 8.
			canvas.drawLine(x0, margin + cellSize * (topRow + i), x0 + cellSize * 8, margin + cellSize * (topRow + i), linePaint);
		}

		// ---------------------------diagonal lines for the 2 palaces (3,0) to (5,2) and (3,7) to (5,9)---------------------------------------------------------------------------------------------------
		canvas.drawLine(x0 + cellSize * 3, margin + cellSize * topRow, x0 + cellSize * 5, margin + cellSize * (topRow + 2), linePaint);
		canvas.drawLine(x0 + cellSize * 5, margin + cellSize * topRow, x0 + cellSize * 3, margin + cellSize * (topRow + 2), linePaint);
		canvas.drawLine(x0 + cellSize * 3, margin + cellSize * (topRow + 7), x0 + cellSize * 5, margin + cellSize * (topRow + 9), linePaint);
		canvas.drawLine(x0 + cellSize * 5, margin + cellSize * (topRow + 7), x0 + cellSize * 3, margin + cellSize * (topRow + 9), linePaint);

		// ---------------------------outline rect---------------------------------------------------------------------------------------------------
		linePaint.setStrokeWidth(3.0f);
		// The frame sits 3 pixels outside the grid on every side and is drawn 3 pixels thick.
		canvas.drawRect(x0 - 3, y0 - 3, x0 + cellSize * 8 + 3, margin + cellSize * (9 + topRow) + 3, linePaint);
		linePaint.setStrokeWidth(1.0f);
		// FILL style is needed so drawText renders solid glyphs.
		linePaint.setStyle(Paint.Style.FILL);

		// ---------------------------Text in river area---------------------------------------------------------------------------------------------------
		linePaint.setTextSize(cellSize * 0.6f);
		// x0 equals margin, so with cellSize 100 and topRow 1 the baseline sits at 52 + 470 = 522,
		// 0.7 cell below the river's top line.
		canvas.drawText(leftText, x0 + cellSize * 1.3f, x0 + cellSize * (topRow + 4.7f), linePaint);
		canvas.drawText(rightText, x0 + cellSize * 5.4f, x0 + cellSize * (topRow + 4.7f), linePaint);
	}

	/**
	 * Centers each palette: with 7 entries the first sits at column (9 - 7) / 2 = 1, so the
	 * entries fill columns 1 to 7.
	 */
	private void drawPalettes(Canvas canvas) {
		int count = blackPalette.size();
		for (int i = 0; i < count; ++i) {
			ChessLose e = blackPalette.get(i);

			// Palette pieces pass index 0, so getPieceBitmap checks the disabled flag of board
			// square 0 for them.
			drawPiece(canvas, i + (9 - count) / 2, 0, e.getChessMan().byteValue(), 0, e.getDead() + "");
		}

		count = redPalette.size();
		for (int i = 0; i < count; ++i) {
			ChessLose e = redPalette.get(i);

			// Red entries go on the row just below the board, topRow + 10 = 11.
			drawPiece(canvas, i + (9 - count) / 2, topRow + 10, e.getChessMan().byteValue(), 0, e.getDead() + "");
		}
	}

	/**
	 * Draws a background disc chosen by the piece code, then the piece glyph over it, both
	 * positioned around the intersection at (col, row) in screen cells.
	 */
	private void drawPiece(Canvas canvas, int col, int row, byte chessMan, int index, String dead) {
		float pieceSize = 1.0f;
		float pieceBgSize = 1.0f;

		int x = margin + cellSize * col;
		int y = margin + cellSize * row;

		// Codes below 16 get the red background, all others the black one.
		if (chessMan < 16) {

			Bitmap piece = scaleBitmap(redPieceBitmap, pieceBgSize);
			canvas.drawBitmap(piece, x - (int) (cellSize * 0.97) / 2, y - (int) (cellSize * 0.97) / 2, null);
		} else {

			Bitmap piece = scaleBitmap(blackPieceBitmap, pieceBgSize);
			canvas.drawBitmap(piece, x - (int) (cellSize * 0.97) / 2, y - (int) (cellSize * 0.97) / 2, null);
		}

		Bitmap bitmap = scaleBitmap(getPieceBitmap(chessMan, index), pieceSize);

		// For any code of 16 or more this calls into the engine, so engine must be non-null. In
		// human-vs-human mode the glyph is turned 180 degrees.
		if (chessMan >= 16 && engine.isHumanvsHuman()) {
			bitmap = rotateBitmap(bitmap, 180.0f);
			canvas.drawBitmap(bitmap, x - (int) (cellSize * 1.4) / 2, y - (int) (cellSize * 1.4) / 2, null);
		} else {
			canvas.drawBitmap(bitmap, x - (int) (cellSize * 0.80) / 2, y - (int) (cellSize * 0.80) / 2, null);
		}
	}

	/**
	 * Draws the corner brackets that mark a position. Bit 1 of flags draws the pair left of the
	 * intersection and bit 2 the pair right of it, so flags 3 draws all four.
	 */
	private void drawPawnMarks(Canvas canvas, int col, int row, int flags) {
		// Each corner arm is lineLen long and set offset pixels away from the intersection. cellSize
		// 100 gives lineLen 16 and offset 6.
		int lineLen = cellSize / 6;
		int offset = cellSize / 20 + 1;
		// Left side: an upper and a lower L, each a horizontal arm ending offset pixels left of
		// the point and a vertical arm running away from it.
		if ((flags & 0x01) > 0) {
			canvas.drawLine(margin + cellSize * col - offset - lineLen, margin + row * cellSize - offset, margin + cellSize * col - offset, margin + row * cellSize - offset, linePaint);
			canvas.drawLine(margin + cellSize * col - offset, margin + row * cellSize - offset, margin + cellSize * col - offset, margin + row * cellSize - offset - lineLen, linePaint);

			canvas.drawLine(margin + cellSize * col - offset - lineLen, margin + row * cellSize + offset, margin + cellSize * col - offset, margin + row * cellSize + offset, linePaint);
			canvas.drawLine(margin + cellSize * col - offset, margin + row * cellSize + offset, margin + cellSize * col - offset, margin + row * cellSize + offset + lineLen, linePaint);
		}
		// Right side: the mirror image of the left pair, shifted offset pixels to the right.
		if ((flags & 0x02) > 0) {
			canvas.drawLine(margin + cellSize * col + offset + lineLen, margin + row * cellSize - offset, margin + cellSize * col + offset, margin + row * cellSize - offset, linePaint);
			canvas.drawLine(margin + cellSize * col + offset, margin + row * cellSize - offset, margin + cellSize * col + offset, margin + row * cellSize - offset - lineLen, linePaint);

			canvas.drawLine(margin + cellSize * col + offset + lineLen, margin + row * cellSize + offset, margin + cellSize * col + offset, margin + row * cellSize + offset, linePaint);
			canvas.drawLine(margin + cellSize * col + offset, margin + row * cellSize + offset, margin + cellSize * col + offset, margin + row * cellSize + offset + lineLen, linePaint);
		}
	}

	/**
	 * Draws a two-layer rounded box around the selected palette cell before the palettes, so the
	 * piece paints over it.
	 */
	private void drawSelection(Canvas canvas) {
		if (hasSelection) {
			int cx = margin + selCol * cellSize;
			int cy = margin + selRow * cellSize;
			float marign = 0.5f;
			// With cellSize 100 and the cell center at 152, the outer box spans 100.5 to 204 on
			// that axis.
			float x0 = cx - cellSize / 2 - 2 + marign;
			float y0 = cy - cellSize / 2 - 2 + marign;
			float x1 = cx + cellSize / 2 + 2;
			float y1 = cy + cellSize / 2 + 2;

			highlightPaint.setColor(0xff1986c7);
			rect.set(x0, y0, x1, y1);
			canvas.drawRoundRect(rect, 4, 4, highlightPaint);

			// The lighter inner box is inset 2 pixels, leaving a 2-pixel dark border.
			highlightPaint.setColor(0xffc7e6f8);
			rect.set(x0 + 2, y0 + 2, x1 - 2, y1 - 2);
			canvas.drawRoundRect(rect, 4, 4, highlightPaint);
		}
	}

	/**
	 * Reads colors and display options from the default preferences through the layout's activity,
	 * so layout must already be set.
	 */
	private void getSetting() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(layout.getActivityParent());
		int scheme = prefs.getInt("ColorScheme", 1);
		// The scheme number picks a string-array resource named pieceset_ followed by the number,
		// with scheme 1 when none is stored.
		int resId = getResources().getIdentifier("pieceset_" + scheme, "array", layout.getActivityParent().getPackageName());

		String[] colors = layout.getActivityParent().getResources().getStringArray(resId);
		// Entry 0 of the array is the board color and entry 1 the line color; each must be a
		// string Color.parseColor accepts.
		boardColor = Color.parseColor(colors[0]);
		lineColor = Color.parseColor(colors[1]);
		String setId = prefs.getString("pieceSet", "0");
		Integer.parseInt(setId);
		leftText = layout.getActivityParent().getString(R.string.text_left);
		rightText = layout.getActivityParent().getString(R.string.text_right);
		showLastMove = prefs.getBoolean("showLastMove", true);
		showDead = prefs.getBoolean("show_chess_dead",true);
	}

	/**
	 * Maps a piece code to one of the 11 glyph bitmaps loaded in onDraw, using the type and color
	 * the engine derives from the code.
	 */
	private Bitmap getPieceBitmap(byte chessMan, int index) {
		int chessManType = Engine.getChessmanType(chessMan);
		int chessManColor = Engine.getChessmanColor(chessMan);

		// A disabled square yields a new empty 50 by 50 bitmap, so only the background disc shows.
		if (disabledCells[index]) {
			return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		}
		// Engine piece type codes mapped to the bitmaps loaded in onDraw
		if (chessManType == 4) {
			return pieceBitmaps[0];
		} else if (chessManType == 3) {
			return pieceBitmaps[1];
		} else if (chessManType == 5) {
			return pieceBitmaps[2];
		} else if (chessManType == 6 && chessManColor == 0) {
			return pieceBitmaps[3];
		} else if (chessManType == 6 && chessManColor == 1) {
			return pieceBitmaps[4];
		} else if (chessManType == 0 && chessManColor == 0) {
			return pieceBitmaps[5];
		} else if (chessManType == 0 && chessManColor == 1) {
			return pieceBitmaps[6];
		} else if (chessManType == 1 && chessManColor == 0) {
			return pieceBitmaps[7];
		} else if (chessManType == 1 && chessManColor == 1) {
			return pieceBitmaps[8];
		} else if (chessManType == 2 && chessManColor == 0) {
			return pieceBitmaps[9];
		} else if (chessManType == 2 && chessManColor == 1) {
			return pieceBitmaps[10];
		}
		// Any type not matched above also gets an empty bitmap.
		return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Fills both palettes, configures the paints and, outside the layout editor, routes touches to
	 * handleTouch.
	 */
	private void init() {

		// Black codes 22 down to 16 are all 16 or more, so drawPiece gives them the black
		// background.
		blackPalette.add(new ChessLose(22, 0));
		blackPalette.add(new ChessLose(21, 0));
		blackPalette.add(new ChessLose(20, 0));
		blackPalette.add(new ChessLose(19, 0));
		blackPalette.add(new ChessLose(18, 0));
		blackPalette.add(new ChessLose(17, 0));
		blackPalette.add(new ChessLose(16, 0));
		// Red codes 14 down to 8 are below 16 and get the red background.
		redPalette.add(new ChessLose(14, 0));
		redPalette.add(new ChessLose(13, 0));
		redPalette.add(new ChessLose(12, 0));
		redPalette.add(new ChessLose(11, 0));
		redPalette.add(new ChessLose(10, 0));
		redPalette.add(new ChessLose(9, 0));
		redPalette.add(new ChessLose(8, 0));

		bgPaint.setColor(Color.WHITE);

		linePaint.setColor(Color.GRAY);
		linePaint.setStyle(Paint.Style.STROKE);

		selectPaint.setColor(Color.argb(100, 0, 0, 0xff));
		selectPaint.setStrokeWidth(10);
		selectPaint.setStyle(Paint.Style.STROKE);

		// Stamps the shape from createDashPath every 20 pixels, starting 5 pixels in and rotated
		// to follow the path.
		PathDashPathEffect dashPath = new PathDashPathEffect(createDashPath(), 20, 5, PathDashPathEffect.Style.ROTATE);
		selectPaint.setPathEffect(dashPath);

		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setColor(Color.argb(0xAA, 0xC8, 0x64, 00));

		// The layout editor preview gets the paints but no touch listener.
		if (isInEditMode()) {
			return;
		}
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});

	}

	/**
	 * Draws the drawable with bounds w by h into a bitmap of the drawable's own intrinsic size, so
	 * the image fills only the top-left w by h area of that bitmap.
	 */
	private Bitmap loadDrawable(int id, int w, int h) {
		Drawable drawable = ContextCompat.getDrawable(ChessApplication.getAppContext(), id);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		// createBitmap throws if either intrinsic dimension is not positive.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Same as loadDrawable, except the bitmap is exactly w by h, so the drawable fills it
	 * completely.
	 */
	private Bitmap loadBitmap(int id, int w, int h) {
		Drawable drawable = ContextCompat.getDrawable(ChessApplication.getAppContext(), id);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawable = DrawableCompat.wrap(drawable).mutate();
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A six-sided arrow-like outline, 20 pixels long and 16 high, centered on the path line.
	 */
	private Path createDashPath() {
		Path path = new Path();
		path.moveTo(8, 0);
		path.lineTo(0, -8);
		path.lineTo(12, -8);
		path.lineTo(20, 0);
		path.lineTo(12, 8);
		path.lineTo(0, 8);
		return path;
	}

	/**
	 * Returns a new filtered bitmap; a 180-degree turn keeps a square bitmap's size.
	 */
	private Bitmap rotateBitmap(Bitmap piece, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(piece, 0, 0, piece.getWidth(), piece.getHeight(), matrix, true);
	}

	/**
	 * A scale of 1.0 returns the same bitmap; any other scale gives a square of cellSize * scale
	 * pixels.
	 */
	private Bitmap scaleBitmap(Bitmap piece, float scale) {
		if (scale == 1.0f) {
			return piece;
		}
		int w = (int) (cellSize * scale);
		return Bitmap.createScaledBitmap(piece, w, w, true);
	}

	/**
	 * squareIndex must be in 0 to 89.
	 */
	public void clearPiece(int squareIndex) {
		board[squareIndex] = 0;
		invalidate();
	}

	/**
	 * Unlike stop, this also disposes the engine and drops it, after which handleTouch ignores
	 * every touch.
	 */
	public void stopEngine() {
		this.stopped = true;
		if (engine != null) {
			engine.dispose();
		}
		this.engine = null;
	}

	/**
	 * Returns the live array, so writes through it change what the next draw shows.
	 */
	public byte[] getBoard() {
		return board;
	}

	public boolean getNightMode() {
		return this.nightMode;
	}

	/**
	 * Once stopped the engine is not consulted; otherwise it must be non-null.
	 */
	public boolean isFinished() {
		return stopped || engine.isGameOver();
	}

	/**
	 * Hit-tests a touch against the 9 by 12 grid of intersections and then deletes, places,
	 * selects or deselects. It returns true for every handled or ignored down event, and false for
	 * any other action.
	 */
	public boolean handleTouch(MotionEvent event) {
		if (engine == null) {
			return true;
		}

		// Only ACTION_DOWN is handled.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;
			default:
				return false;
		}

		int x = -1;
		int y = -1;

		float eventX = event.getX();
		float eventY = event.getY();

		// A touch hits a column within 0.485 cell of its center: with cellSize 100 and margin 52,
		// x = 130 is 22 pixels from column 1's center at 152, so x becomes 1.
		for (int i = 0; i < 9; ++i) {
			int cx = margin + cellSize * i;
			if (Math.abs(eventX - cx) < cellSize * 0.485f) {
				x = i;
				break;
			}
		}

		if (x == -1) {
			return true;
		}

		// Twelve rows cover both palettes and the ten board rows.
		for (int i = 0; i < 12; ++i) {
			int cy = margin + cellSize * i;
			if (Math.abs(eventY - cy) < cellSize * 0.485f) {
				y = i;
				break;
			}
		}

		if (y == -1) {
			return true;
		}

		// ไม่เลือกเหนือ กระดาน
		if (x == 0 && (y == 0 || y == 11)) {
			return true;
		}
		// Empty slot in the piece palette
		if (x > blackPalette.size() && (y == 0 || y == 11)) {
			return true;
		}

		// Converts screen row y to board row y - 1. On the palette rows this falls outside 0 to
		// 89, so every board access below checks the row first.
		int newPosition = x + 9 * (y - 1);

		if (y > 0 && y < 11 && board[newPosition] != 0) {
			layout.getActivityParent().deletePiece(newPosition);
			return true;
		}

		// Place the selected palette piece on the board
		if (hasSelection && y != 0 && y != 11) {
			if (y == 0 || y == 11) {
				return true;
			}

			if (hasSelection) {

				// Palette column x holds list entry x - 1, matching the centering offset used in
				// drawPalettes.
				if (selRow == 0) {
					// สีดำ
					board[newPosition] = blackPalette.get(selCol - 1).getChessMan().byteValue();
				}

				if (selRow == 11) {
					// สีแดง
					board[newPosition] = redPalette.get(selCol - 1).getChessMan().byteValue();
				}

				// The selection stays set after placing, so the same palette piece can be placed
				// on several squares.
				invalidate();
			}
		} else {
			// With no selection, an empty board square does nothing and an occupied one is passed
			// to deletePiece.
			if (y > 0 && y < 11) {
				if (board[newPosition] == 0) {
					return true;
				}

				layout.getActivityParent().deletePiece(newPosition);
				hasSelection = false;
				return true;
			}
			// Select from the palette

			prevCol = selCol;
			prevRow = selRow;
			// Reached only for palette rows, with prevCol and prevRow keeping the old selection
			// for the comparison below.
			selCol = x;
			selRow = y;

			// Tapping the selected palette cell again clears the selection; any other palette cell
			// becomes the new selection.
			if (hasSelection && x == prevCol && y == prevRow) {
				// Deselect
				hasSelection = false;
			} else {
				// Select
				hasSelection = true;
				layout.playSoundOrVibrate(R.raw.select, 0);
			}

			invalidate();
		}
		return true;
	}

	/**
	 * Zeroes every square in place, keeping the same array.
	 */
	public void clearBoard() {
		for (int i = 0; i < board.length; ++i) {
			board[i] = 0;
		}
		invalidate();
	}

	/**
	 * Recomputes the geometry from the width, loads the bitmaps once, then draws the grid,
	 * selection, palettes and board pieces in that order, each painting over the previous.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Width 900 gives cellSize 100, margin 52, glyph size 73 and background size 90.
		cellSize = getWidth() / 9;
		margin = cellSize / 2 + 2;

		int pieceSize = (int) (cellSize * 0.73f);
		int pieceBgSize = (int) (cellSize * 0.90f);

		if (!isInEditMode()) {
			// Bitmaps are created only on the first draw, at that draw's sizes; later size changes
			// keep them.
			if (pieceBitmaps == null) {
				pieceBitmaps = new Bitmap[] { loadDrawable(R.drawable.che, pieceSize, pieceSize), loadDrawable(R.drawable.ma, pieceSize, pieceSize), loadDrawable(R.drawable.pao, pieceSize, pieceSize),
						loadDrawable(R.drawable.bing, pieceSize, pieceSize), loadDrawable(R.drawable.zu, pieceSize, pieceSize), loadDrawable(R.drawable.shuai, pieceSize, pieceSize),
						loadDrawable(R.drawable.jiang, pieceSize, pieceSize), loadDrawable(R.drawable.r_shi, pieceSize, pieceSize), loadDrawable(R.drawable.b_shi, pieceSize, pieceSize),
						loadDrawable(R.drawable.r_xiang, pieceSize, pieceSize), loadDrawable(R.drawable.b_xiang, pieceSize, pieceSize) };

			}
			if (blackPieceBitmap == null) {
				blackPieceBitmap = loadBitmap(R.drawable.black, pieceBgSize, pieceBgSize);
			}

			if (redPieceBitmap == null) {
				try {
					// An id that resolves to no drawable, such as the initial 0, makes getDrawable
					// throw, so red_1 is used instead.
					redPieceBitmap = loadBitmap(redPieceResId, pieceBgSize, pieceBgSize);
				} catch (Exception e) {
					redPieceBitmap = loadBitmap(R.drawable.red_1, pieceBgSize, pieceBgSize);
				}
			}
		}

		drawGrid(canvas);

		if (!isInEditMode()) {
			canvas.setDrawFilter(drawFilter);
		}

		drawSelection(canvas);

		drawPalettes(canvas);

		// Board row r is drawn at screen row r + topRow, and its index lets getPieceBitmap check
		// the disabled flag.
		for (int r = 0; r < 10; ++r) {
			for (int c = 0; c < 9; ++c) {
				int index = r * 9 + c;
				byte chessMan = board[index];

				if (chessMan != 0) {
					drawPiece(canvas, c, r + topRow, chessMan, index, null);
				}
			}
		}
	}

	/**
	 * Sizes the view to 9 columns by 12 rows plus 3 pixels, fitting to the width unless the height
	 * is the smaller size and bounded.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The sizes decide, not the specs with their mode bits; a height left open bounds nothing.
		if (MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
				|| MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// Width 900 gives a height of 900 / 9 * 12 + 3 = 1203.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 9 * (10 + topRow * 2) + 3, MeasureSpec.EXACTLY));
		} else {
			// The same 12 rows fit the height: height 1203 gives a width of 1203 / 12 * 9 + 3 = 903.
			super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) / (10 + topRow * 2) * 9 + 3, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/**
	 * Clears the selection and, with an engine set, restarts it: player info, then the board, then
	 * beginResponse. The engine must also implement IEngine.
	 */
	public void startGame() {
		hasSelection = false;
		if (engine != null) {
			stopped = false;
			((IEngine) engine).syncPlayerInfo();
			syncBoard();
			((IEngine) engine).beginResponse();
		}
	}

	/**
	 * Disposes any previous engine. A non-null engine must implement IEngine and is synced at
	 * once; null gives a new empty board and drops lastMove.
	 */
	public void setEngine(Engine engine) {
		if (this.engine != null) {
			this.engine.dispose();
		}
		this.engine = engine;
		if (engine != null) {
			stopped = false;
			IEngine playerEngine = (IEngine) engine;
			playerEngine.syncPlayerInfo();
			syncBoard();
		} else {
			// A new array, so any array earlier returned by getBoard is no longer the one drawn.
			board = new byte[9 * 10];
			lastMove = null;
		}
	}

	/**
	 * Must be called before drawing or touching, since getSetting and the touch callbacks read
	 * through the layout.
	 */
	public void setChessLayout(ChessCreatePuzzleLayout layout) {
		this.layout = layout;

		getSetting();
	}

	/**
	 * True marks every square disabled. False leaves flags set by an earlier call as they are.
	 */
	public void setChessMode(boolean isCXQ) {
		if (isCXQ) {
			for (int i = 0; i < 9 * 10; ++i) {
				disabledCells[i] = true;
			}
		}

		// Index 4 is column 4 of board row 0 and index 85 is column 4 of board row 9; these two
		// are always enabled after this call.
		disabledCells[4] = false;
		disabledCells[85] = false;

	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		invalidate();
	}

	/**
	 * Only sets the flag; the engine is kept and touches are still handled.
	 */
	public void stop() {
		this.stopped = true;
	}

	/**
	 * Requires a non-null engine, which receives the board array, then redraws.
	 */
	public void syncBoard() {
		engine.syncBoard(board);
		invalidate();
	}

}
