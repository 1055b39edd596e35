/*
 * Exposes the raw liveness video resource id under a constant name.
 */
package res;

import app.camera.R;

public final class RawResources {
    public static final int livenessVideo = R.raw.liveness_video;
}
