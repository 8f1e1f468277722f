// Stand-in for a phone's screen: a Robolectric shadow of SurfaceView whose surface is a Bitmap of
// the view's size. Its holder hands out a Canvas on that Bitmap, keeps the last posted frame, and
// calls the holder's callbacks when the surface is created and sized (create) or destroyed (destroy).
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The surface is created, then sized to the view, as a phone does once the view is laid out. */
    public void create() {
        holder.surface = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
        }
    }

    public void destroy() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        holder.surface = null;
    }

    /** The last frame posted, or null before the first. */
    public Bitmap frame() {
        return holder.frame;
    }

    static class Holder extends FakeSurfaceHolder {
        volatile Bitmap surface;
        volatile Bitmap frame;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Bitmap bitmap = surface;
            return bitmap == null ? null : new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            Bitmap bitmap = surface;
            if (bitmap != null) {
                frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
    }
}
