/*
 * Finger-drawing canvas that keeps strokes as Path objects, each mapped to the colour it was drawn
 * with. Every onDraw fills the background colour, draws any decoded saved image, then draws each
 * committed path and the stroke in progress. Touch down starts a path, moves add smoothed
 * segments, and lifting the finger records the colour and commits the path. The eraser paints with
 * the background fill colour at the eraser width. Pen size, eraser size and pen colour are read
 * from settings when the view is constructed.
 */
package com.dorbevik.callnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.dorbevik.callnotes.utilities.GeneralUtils;
import com.dorbevik.callnotes.utilities.SettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DoodleView extends View {

    /**
     * Minimum movement in pixels along either axis before a move adds a segment; smaller moves add
     * nothing but still mark the doodle as changed.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private ArrayList<Path> paths = new ArrayList<>();
    /**
     * Paths removed by undo; emptied each time a new stroke starts.
     */
    private ArrayList<Path> undonePaths = new ArrayList<>();
    /**
     * Colour of each committed path, keyed by the Path object itself. onDraw unboxes the entry for
     * every path, so each path in paths needs one.
     */
    Map<Path, Integer> colorsMap = new HashMap<>();
    /**
     * Set on every touch move; the window reads it in wasUpdated and clears it in saveAll.
     */
    boolean isDoodleUpdated = false;
    Context context;
    /**
     * Decoded saved doodle, drawn under the strokes; null when nothing was stored or after clear.
     */
    Bitmap backgroundBitmap = null;
    private float mX, mY;
    float strokeSize = 3f, eraserSize = 8f;
    int strokeColor = Color.parseColor("#333333");
    int backgroundFillColor = Color.parseColor("#EEEEEE");
    int currentColor = strokeColor;
    private Paint paintLine;
    private Path mPath;
    private Bitmap bitmap;
    private Canvas myCanvas;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each setting is parsed as an int, and an empty value gives a default of 3 dp, 8 dp or
        // #333333. PEN_COLOR holds a packed colour int written as decimal text.
        strokeSize = SettingsUtils.GetValue(context, "PEN_SIZE").equals("") ? 3f : Integer.parseInt(SettingsUtils.GetValue(context, "PEN_SIZE"));
        eraserSize = SettingsUtils.GetValue(context, "ERASER_SIZE").equals("") ? 8f : Integer.parseInt(SettingsUtils.GetValue(context, "ERASER_SIZE"));
        strokeColor = SettingsUtils.GetValue(context, "PEN_COLOR").equals("") ? Color.parseColor("#333333") : Integer.parseInt(SettingsUtils.GetValue(context, "PEN_COLOR"));
        currentColor = strokeColor;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);
        this.context = context;

        paintLine = new Paint();

        paintLine.setAntiAlias(true);
        paintLine.setDither(true);
        paintLine.setColor(currentColor);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeWidth(GeneralUtils.GetPixelFromDP(strokeSize, context));
        paintLine.setStrokeCap(Paint.Cap.ROUND);

        // Starts at 320 by 320; onSizeChanged replaces it with a bitmap matching the view's size.
        bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        myCanvas = new Canvas(bitmap);
        mPath = new Path();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        myCanvas = new Canvas(bitmap);
    }

    /**
     * paintLine is shared between all drawing steps. The fill style and colour used for the
     * background are switched back to stroke style, and the current colour and width are set
     * before the live stroke; touch_up later draws with this same paint state.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        paintLine.setColor(backgroundFillColor);

        paintLine.setStyle(Paint.Style.FILL);

        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paintLine);

        paintLine.setStyle(Paint.Style.STROKE);

        if (backgroundBitmap != null) {
            paintLine.setColor(strokeColor);
            canvas.drawBitmap(backgroundBitmap, 0, 0, paintLine);
        }

        // Draw saved strokes on screen
        for (Path p : paths) {

            // Width is chosen by colour: a path in the background colour is an eraser stroke. With
            // the defaults, an erase path is drawn 8 dp wide and a pen path 3 dp wide.
            int color = colorsMap.get(p);

            if (color == backgroundFillColor)
                paintLine.setStrokeWidth(GeneralUtils.GetPixelFromDP(eraserSize, context));
            else {
                paintLine.setStrokeWidth(GeneralUtils.GetPixelFromDP(strokeSize, context));
            }

            paintLine.setColor(color);

            canvas.drawPath(p, paintLine);

        }

        paintLine.setColor(currentColor);
        if (currentColor == backgroundFillColor)
            paintLine.setStrokeWidth(GeneralUtils.GetPixelFromDP(eraserSize, context));
        else
            paintLine.setStrokeWidth(GeneralUtils.GetPixelFromDP(strokeSize, context));

        // Draw current stroke
        canvas.drawPath(mPath, paintLine);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The colour is stored before touch_up replaces mPath, so the map entry belongs to
                // the path being committed.
                colorsMap.put(mPath, currentColor);
                touch_up();
                invalidate();
                break;
        }
        // Returning true claims the whole gesture, so the MOVE and UP events keep arriving.
        return true;
    }

    /**
     * A new stroke drops the undo history and reuses mPath after resetting it.
     */
    private void touch_start(float x, float y) {
        undonePaths.clear();
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves toward the midpoint of the last accepted point and the new one, with the last
            // point as control, which smooths the line.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
        isDoodleUpdated = true;
    }

    private void touch_up() {
        // Ends at the last accepted point, which can be up to the tolerance away from where the
        // finger lifted.
        mPath.lineTo(mX, mY);
        // Commit the path to our offscreen
        myCanvas.drawPath(mPath, paintLine);
        // Kill this so we don't double draw
        paths.add(mPath);
        mPath = new Path();
    }

    /**
     * Moves the newest committed path to undonePaths and removes its colour entry; does nothing
     * when no path exists. The saved background image is not a path, so undo never removes it.
     */
    public void onClickUndo() {
        if (paths.size() > 0) {
            undonePaths
                    .add(paths.remove(paths.size() - 1));
            colorsMap.remove(undonePaths.get(undonePaths.size() - 1));
            postInvalidate();
        }
    }

    /**
     * Removes the background image and all strokes. With a zero width or height, createBitmap
     * throws; the exception is caught after the paths have already been cleared.
     */
    public void onClickClear() {
        try {
            backgroundBitmap = null;
            mPath.reset();
            paths.clear();
            colorsMap.clear();
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            myCanvas = new Canvas(bitmap);
            postInvalidate();
        } catch (Exception ignored) {
        }
    }

    /**
     * Expects the Base64 JPEG made by the window's getBitmapString. An empty string keeps the
     * current background, and bytes BitmapFactory cannot decode set it to null.
     */
    public void setBitmapString(String bitmapString) {
        // Do not try to decode empty string
        if (!bitmapString.trim().equals("")) {
            byte[] byteArray = Base64.decode(bitmapString, Base64.DEFAULT);
            backgroundBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        postInvalidate();
    }

    /**
     * Erasing only switches the drawing colour to the background colour; isEraserOn and onDraw
     * both rely on that equality.
     */
    public void startEraser() {
        currentColor = backgroundFillColor;
    }

    public void stopEraser() {
        currentColor = strokeColor;
    }

    public boolean isEraserOn() {
        return currentColor == backgroundFillColor;
    }

}
