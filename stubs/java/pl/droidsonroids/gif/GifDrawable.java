// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose native decoder does not load on the JVM.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the first frame the platform decodes (or nothing) and ends its one loop LOOP_MS after it
 * is made, telling each listener on the main thread.
 */
public class GifDrawable extends Drawable {

    private static final long LOOP_MS = 1000;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private final Bitmap frame;
    private int loopCount;

    /**
     * Throws Resources.NotFoundException when the resource is missing.
     */
    public GifDrawable(Resources res, int id) throws IOException {
        try (InputStream stream = res.openRawResource(id)) {
            frame = BitmapFactory.decodeStream(stream);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (AnimationListener listener : listeners) {
                listener.onAnimationCompleted(0);
            }
        }, LOOP_MS);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return frame != null ? frame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return frame != null ? frame.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
