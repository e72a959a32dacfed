// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

public abstract class UseCase {
    /** The camera this use case is bound to, or null. */
    Camera camera;
}
