// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

public final class FocusMeteringResult {
    private final boolean focusSuccessful;

    FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
