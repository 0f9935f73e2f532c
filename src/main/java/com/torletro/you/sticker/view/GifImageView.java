/*
 * Plays an animated GIF by decoding its bytes into an android.graphics.Movie and drawing the frame
 * for the elapsed time on each redraw. A setGifImage call loads the movie, resets playback and
 * requests layout. onMeasure then fits the view to the measure spec and stores the horizontal and
 * vertical scale factors that onDraw applies to the canvas. While not paused, every draw schedules
 * another, so the animation runs as a continuous redraw loop.
 */
package com.torletro.you.sticker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * A view that can show an animated gif image.
 */
public class GifImageView extends View {
    private Movie movie = null;
    private int movieWidth;
    private int movieHeight;
    /**
     * Uptime in ms of the first drawn frame; 0 means playback has not started, and onDraw will set
     * it.
     */
    private long startTime;

    /**
     * Set in onMeasure and applied to the canvas in onDraw; the two can differ, which stretches
     * the image.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    /**
     * When true, onDraw shows the first frame and stops scheduling redraws.
     */
    private boolean paused = false;

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Movie frames are drawn through a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    //Caution : Only Using setGifImage method , code work properly .
    public void setGifImage(InputStream stream) {
        // Reads the whole stream into memory without closing it; if decoding fails, movie is null
        // and only the white background is drawn.
        byte[] array = this.readStream(stream);
        this.movie = Movie.decodeByteArray(array, 0, array.length);
        // Zero restarts the animation from its first frame on the next draw.
        this.startTime = 0;
        this.paused = false;

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Layout is redone because the new movie's size drives onMeasure.
        this.requestLayout();
    }

    public void setGifImage(ByteArrayOutputStream byteArrayOutputStream) {
        this.movie = Movie.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
        this.startTime = 0;
        this.paused = false;

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.requestLayout();
    }

    public void setGifImage(File gifFile) {
        // A null or empty path does nothing; if the file cannot be opened, the error is printed
        // and the current movie stays.
        if (null != gifFile && 0 != gifFile.toString().length()) {
            FileInputStream inputStream;

            try {
                inputStream = new FileInputStream(gifFile.toString());
                setGifImage(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int desiredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (null != this.movie) {
            this.movieWidth = this.movie.width();
            this.movieHeight = this.movie.height();
        }

        // Determine Width.
        if (widthMode == MeasureSpec.EXACTLY) {
            // set the width to the exactly size.
            desiredWidth = widthSize;
            // Determine the amount to scale
            if (null != this.movie) {
                // e.g. a 100 px wide movie in an exact 300 px width gives scaleX 3.
                this.scaleX = (float) desiredWidth / this.movieWidth;
            }
        } else if (widthMode == MeasureSpec.AT_MOST) {
            desiredWidth = widthSize;
            // The width shrinks to the limit but never grows: a 400 px movie with at most 300 px
            // gives 300 and scaleX 0.75, while a 200 px movie keeps 200 and scale 1.
            if (null != this.movie) {
                // Check max the available size.
                desiredWidth = this.movieWidth > widthSize ? widthSize: this.movieWidth;
                // Determine the amount to scale
                this.scaleX = (float) desiredWidth / this.movieWidth;
            }
        } else {
            // Default to the movie width.
            desiredWidth = this.movieWidth;
            // Unbounded width uses the natural size; with no movie loaded, movieWidth is still 0
            // or the previous movie's width.
            this.scaleX = 1;
        }

        // Determine Height.
        if (heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = heightSize;
            // Determine the amount to scale
            if (null != this.movie) {
                // Exact height scales independently of scaleX, so the aspect ratio holds only if
                // both exact sizes match it.
                this.scaleY = (float) desiredHeight / this.movieHeight;
            }
        } else if (heightMode == MeasureSpec.AT_MOST) {
            desiredHeight = heightSize;
            if (null != this.movie) {
                desiredHeight = heightSize > this.movieHeight ? this.movieHeight : heightSize;
                this.scaleY = (float) desiredHeight / this.movieHeight;

                // With room to spare, height follows the width scale to keep the aspect ratio,
                // capped by the space: a 100x80 movie at scaleX 3 under at most 200 px gets height
                // min(200, 240) = 200 and scaleY min(3, 2.5) = 2.5.
                if (heightSize > this.movieHeight) {
                    if (this.scaleX != 1) {
                        desiredHeight = Math.min(heightSize, Math.round(this.movieHeight * this.scaleX));
                        this.scaleY = Math.min(this.scaleX, (float) heightSize / this.movieHeight);

                    } else {
                        desiredHeight = this.movieHeight;
                        this.scaleY = (float) desiredHeight / this.movieHeight;
                    }
                }
            }
        } else {
            // Unbounded height follows scaleX so the aspect ratio is kept, e.g. scaleX 0.75 on an
            // 80 px movie gives 60 px.
            if (this.scaleX != 1) {
                desiredHeight = Math.round(this.movieHeight * this.scaleX);
                this.scaleY = this.scaleX;
            } else {
                desiredHeight = this.movieHeight;
                this.scaleY = 1;
            }
        }

        this.setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (null != this.movie) {
            if (!this.paused) {
                long now = SystemClock.uptimeMillis();

                // The first draw after loading anchors the clock.
                if (this.startTime == 0)
                    this.startTime = now;
                // Elapsed time wraps at the movie length to loop, e.g. with duration 1000 ms and
                // 2350 ms elapsed the frame time is 350.
                int duration = this.movie.duration();
                // a single-frame gif has no duration
                int relTime = duration > 0 ? (int) ((now - this.startTime) % duration) : 0;
                this.movie.setTime(relTime);
            } else {
                this.movie.setTime(0);
            }

            // Scaling is wrapped in save/restore so it affects only the movie, not later drawing
            // on this canvas.
            canvas.save();
            canvas.scale(this.scaleX, this.scaleY);
            this.movie.draw(canvas, 0, 0);
            canvas.restore();

            if (!this.paused) {
                // Asks for the next frame: on API 16 and up postInvalidateOnAnimation times it to
                // the next animation frame, and older versions redraw via invalidate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    this.postInvalidateOnAnimation();
                else
                    this.invalidate();
            }
        }
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1; an IOException ends the copy, and
     * the bytes read so far are returned.
     */
    private byte[] readStream(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        int len;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(buffer.length);

        try {
            while ((len = inputStream.read(buffer)) >= 0) {
                byteStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteStream.toByteArray();
    }

}
