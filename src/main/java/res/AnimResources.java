/*
 * Exposes the fade-in animation resource id to code outside the resource package.
 */
package res;

import app.camera.R;

public final class AnimResources {
    public static final int fadeIn = R.anim.fade_in;
}
