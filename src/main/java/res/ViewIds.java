/*
 * Gives the capture layouts' view ids constant names for code outside the resource package.
 * Several names are aliases of one id: cameraPanel equals cameraContainer, and container,
 * fragmentContainer and resultContainer are all the same id. A lookup through any alias therefore
 * finds the same view.
 */
package res;

import app.camera.R;

/**
 * View ids of the capture screens. The result container also hosts the liveness fragment, and
 * the camera panel is the camera container.
 */
public final class ViewIds {
    public static final int cameraContainer = R.id.cameraContainer;
    public static final int cameraPanel = R.id.cameraContainer;
    public static final int uiContainer = R.id.uiContainer;
    public static final int resultContainer = R.id.resultContainer;
    /**
     * Both aliases resolve to resultContainer, so views or fragments placed through either name
     * share one container with the result content.
     */
    public static final int container = R.id.resultContainer;
    public static final int fragmentContainer = R.id.resultContainer;
    public static final int faceAreaView = R.id.faceAreaView;
    public static final int animationView = R.id.animationView;
    public static final int sectorView = R.id.sectorView;
    public static final int backgroundView = R.id.backgroundView;
    /**
     * hintText, hintView and hint are three distinct ids, unlike the aliases above.
     */
    public static final int hintText = R.id.hintText;
    public static final int helpView = R.id.helpView;
    public static final int errorView = R.id.errorView;
    public static final int closeButton = R.id.closeButton;
    public static final int startPanel = R.id.startPanel;
    public static final int hintView = R.id.hintView;
    public static final int videoView = R.id.videoView;
    public static final int animationImage = R.id.animationImage;
    public static final int goButton = R.id.goButton;
    public static final int backButton = R.id.backButton;
    public static final int menuButton = R.id.menuButton;
    public static final int progress = R.id.progress;
    public static final int header = R.id.header;
    public static final int preview = R.id.preview;
    public static final int hint = R.id.hint;
    public static final int footer = R.id.footer;
    public static final int retry = R.id.retry;
    public static final int close = R.id.close;
    public static final int statusIcon = R.id.statusIcon;
    public static final int statusText = R.id.statusText;
    public static final int secondaryIcon = R.id.secondaryIcon;
    public static final int secondaryText = R.id.secondaryText;
}
