// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

public final class ZoomState {
    private final float zoomRatio;
    private final float maxZoomRatio;

    ZoomState(float zoomRatio, float maxZoomRatio) {
        this.zoomRatio = zoomRatio;
        this.maxZoomRatio = maxZoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }

    public float getMaxZoomRatio() {
        return maxZoomRatio;
    }
}
