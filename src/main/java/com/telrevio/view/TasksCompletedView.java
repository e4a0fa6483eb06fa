/*
 * Draws a progress ring whose state lives in plain fields: each setter stores one value and calls
 * invalidate, and onDraw reads them all on the next pass, so the setters may run in any order.
 * Progress is taken as a percentage, and the 10 dp strokes and 18 dp text are scaled by screen
 * density once, in the constructor.
 */
package com.telrevio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The update ring: a grey track, an arc for the progress in the ring colour (green once done),
 * and a text in its middle. The text is also the view's content description.
 */
public class TasksCompletedView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int mRingColor = Color.rgb(24, 180, 237);
    private boolean running = true;
    private int progress;
    private String progressText = "";

    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(10 * density);
        trackPaint.setColor(Color.LTGRAY);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(10 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressText(String text) {
        progressText = text;
        setContentDescription(text);
        invalidate();
    }

    /** False draws the ring in the done colour. */
    public void setCircleColor(boolean running) {
        this.running = running;
        invalidate();
    }

    public void setmRingColor(int color) {
        mRingColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the oval by a whole stroke width; a stroke is centred on its path, so the ring
        // stays inside the view with half a width to spare.
        float inset = trackPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, trackPaint);
        ringPaint.setColor(running ? mRingColor : Color.GREEN);
        // The sweep starts at -90 degrees, the top, and runs clockwise; 360f makes the division a
        // float, so progress 33 gives 118.8 degrees rather than a truncated value, and values
        // above 100 are not clamped.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, ringPaint);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progressText, getWidth() / 2f, y, textPaint);
    }
}
