// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return imageCaptureError;
    }
}
