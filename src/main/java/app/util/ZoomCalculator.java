package app.util;

import java.util.List;

import app.camera.CameraBaseFragment;

public final class ZoomCalculator {
    private ZoomCalculator() {
    }

    /**
     * Returns the zoom index whose ratio (in hundredths, as the camera lists them) is closest to
     * the requested factor, or 0 when the camera cannot zoom.
     */
    public static int calculate(CameraBaseFragment fragment, float zoomRequest) {
        List<Integer> ratios = fragment.getZoomRatios();
        // No zoom support, or no or an empty list of ratios, gives index 0.
        if (!fragment.isZoomSupported() || ratios == null || ratios.isEmpty()) {
            return 0;
        }
        // Example: ratios 100, 150, 200, 250 and a request of 1.8 give 180; 200 is 20 away, 150 is
        // 30 away, so index 2. On a tie the lower index wins.
        int wanted = Math.round(zoomRequest * 100);
        int best = 0;
        for (int i = 1; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - wanted) < Math.abs(ratios.get(best) - wanted)) {
                best = i;
            }
        }
        return best;
    }
}
