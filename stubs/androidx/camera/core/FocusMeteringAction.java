// Stand-in for CameraX (androidx.camera), which no registry here serves, over no camera device:
// the scene is the picture that the system property "camera.image" names, read for each frame.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    public static final int FLAG_AWB = 4;

    private final List<MeteringPoint> points;

    FocusMeteringAction(List<MeteringPoint> points) {
        this.points = points;
    }

    public static final class Builder {
        private final List<MeteringPoint> points = new ArrayList<>();

        public Builder(MeteringPoint point) {
            this(point, FLAG_AF | FLAG_AE | FLAG_AWB);
        }

        /**
         * The flags are ignored, unlike in CameraX, which meters the point only for the chosen
         * modes.
         */
        public Builder(MeteringPoint point, int flags) {
            points.add(point);
        }

        public Builder addPoint(MeteringPoint point) {
            points.add(point);
            return this;
        }

        /**
         * A no-op here, where CameraX would stop the action from cancelling itself.
         */
        public Builder disableAutoCancel() {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(points);
        }
    }
}
