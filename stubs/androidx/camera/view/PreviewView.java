// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** Shows the camera's current frame filling the view (centre crop). */
public class PreviewView extends View {
    private Bitmap frame;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return newFrame -> post(() -> {
            frame = newFrame;
            invalidate();
        });
    }

    /**
     * Points are fractions of the whole view's size and ignore the centre crop, where CameraX's
     * PreviewView maps them through the frame it shows.
     */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight()) {
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) return;
        float scale = Math.max(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - frame.getWidth() * scale) / 2, (getHeight() - frame.getHeight() * scale) / 2);
        canvas.drawBitmap(frame, matrix, null);
    }
}
