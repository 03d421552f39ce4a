/*
 * Animates rings that grow outward from the middle of the view, or from a point above its bottom
 * edge, and fade as they grow. Gaining window focus runs initWave, which measures the view, sets
 * up both paints, picks the center and the largest radius, and then starts a background thread.
 * Losing focus or detaching clears the running flag, so that thread leaves its loop. The thread
 * grows currentRadius and posts invalidations, and onDraw, on the UI thread, draws rings outward
 * from that radius. The color and alignment setters take effect only at the next initWave, but the
 * spacing is read on every frame.
 */
package cn.dalbenor.luggage_tag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;


public class CircleWaveView extends View implements Runnable{
    float viewWidth;
    float viewHeight;

    float centerX;
    float centerY;

    /**
     * Radius of the innermost ring, written by the animation thread and read by onDraw.
     */
    float currentRadius;
    float minRadius = 180;
    /**
     * initWave replaces this with half of the view's smaller side.
     */
    float maxRadius = 300;

    /**
     * running and thread are read by the animation thread, so both are volatile to make stop and
     * restart visible to it.
     */
    volatile boolean running = false;
    volatile Thread thread;
    Paint paint;
    Paint circlePaint;

    Context context;

    int waveColor = Color.argb(0xff,0x00,0xae,0xef);
    /**
     * Serves both as the gap between rings and as the stroke width of the band drawn behind each
     * ring.
     */
    int waveInterval = 300;

    boolean centerAlign = true;
    /**
     * Distance of the center above the bottom edge when centerAlign is false; at 0 the center sits
     * on the bottom edge.
     */
    float bottomOffset = 0;

    boolean showOuterWave = true;

    public CircleWaveView(Context context) {
       this(context, null, 0);
       this.context = context;
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CircleWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaints();
    }

    void initPaints(){
        paint = new Paint();
        circlePaint = new Paint();
    }

    void initWave(){
        viewWidth = getWidth();
        viewHeight = getHeight();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(waveColor);

        if(showOuterWave) {
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(waveInterval);
            circlePaint.setColor(waveColor);
        }
        centerX = viewWidth/2;
        if(centerAlign) {
            centerY = viewHeight / 2;
        }else {
            centerY = viewHeight-bottomOffset;
        }
        // Half the smaller side keeps the rings inside the view, so a 720x1280 view gets maxRadius
        // 360.
        if(viewWidth>=viewHeight) {
            maxRadius = viewHeight /2;
        }else {
            maxRadius = viewWidth /2;
        }
        // Every focus gain restarts the wave from the inner radius.
        currentRadius = minRadius;
        start();
    }

    /**
     * The running flag keeps repeated focus gains from starting a second animation thread, and a
     * thread that a restart replaced ends at its next step.
     */
    public void start(){
        if(!running){
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop(){
        running = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // After initWave on a view with zero width or height, maxRadius is 0 and nothing is drawn.
        if(maxRadius<=0){
            return;
        }

        float radius = currentRadius;
        float progress;

        int alpha;

        do {
            // Maps radius to 0 at minRadius and 1 at maxRadius, so alpha fades quadratically. With
            // min 180, max 360 and radius 270: progress 0.5, alpha 191. The loop ends once a ring
            // reaches maxRadius.
            progress = (radius-minRadius) / (maxRadius-minRadius);
            alpha = (int)((1-progress*progress)*255);

            if(alpha<=0){
                break;
            }

            // The band's stroke is waveInterval wide and is centered waveInterval/2 inside the
            // ring, so it fills the gap back toward the previous ring at half the ring's alpha;
            // 300/2 gives 150 by integer division.
            if(showOuterWave) {
                circlePaint.setAlpha(alpha / 2);
                canvas.drawCircle(centerX, centerY, radius - waveInterval / 2, circlePaint);
            }

            paint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, radius, paint);

            // With maxRadius 360 and currentRadius 200, the first ring gets alpha 251. The next
            // radius, 500, gives progress 1.78 and a negative alpha, so only one ring is drawn.
            radius += waveInterval;
        }while(true);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);

        if(focused){
            initWave();
        }else{
            stop();
        }
    }

    @Override
    public void run() {
        while (running && Thread.currentThread() == thread){
            // The radius grows 4 px per 50 ms tick, about 80 px a second, and wraps back to
            // minRadius once it passes maxRadius.
            currentRadius += 2 * 2;
            if(currentRadius>maxRadius){
                currentRadius = minRadius;
            }
            // postInvalidate is needed because this thread is not the UI thread; it schedules
            // onDraw there.
            postInvalidate();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCenterAlign(boolean centerAlign) {
        this.centerAlign = centerAlign;
    }

    public void setWaveInterval(int waveInterval) {
        this.waveInterval = waveInterval;
    }

    public void setWaveColor(int waveColor) {
        this.waveColor = waveColor;
    }
}
