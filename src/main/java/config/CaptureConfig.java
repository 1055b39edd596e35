/*
 * Adds the UI visibility flag to the shared settings. The flag is written after the base fields
 * and read back in the same order. The builder fills a single instance by setting its fields
 * directly.
 */
package config;

import android.os.Parcel;

/**
 * Face capture settings.
 */
public class CaptureConfig extends BaseConfiguration {
    /**
     * Android uses this creator to rebuild the config from the parcel on the receiving screen.
     */
    public static final Creator<CaptureConfig> CREATOR = new Creator<CaptureConfig>() {
        @Override
        public CaptureConfig createFromParcel(Parcel in) {
            return new CaptureConfig(in);
        }

        @Override
        public CaptureConfig[] newArray(int size) {
            return new CaptureConfig[size];
        }
    };

    private boolean uiVisible = true;

    private CaptureConfig() {
    }

    private CaptureConfig(Parcel in) {
        // The base fields must be read first, because writeToParcel writes them first.
        super(in);
        uiVisible = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(uiVisible ? 1 : 0);
    }

    /**
     * While false the capture UI is hidden; capture still runs.
     */
    public boolean isUiVisible() {
        return uiVisible;
    }

    public static class Builder {
        private final CaptureConfig config = new CaptureConfig();

        public Builder setFeatureEnabled(boolean enabled) {
            config.featureEnabled = enabled;
            return this;
        }

        public Builder setCameraId(int cameraId) {
            config.cameraId = cameraId;
            return this;
        }

        public Builder setUiFragmentClass(Class<?> uiFragmentClass) {
            config.uiFragmentClass = uiFragmentClass;
            return this;
        }

        public Builder setUiVisible(boolean uiVisible) {
            config.uiVisible = uiVisible;
            return this;
        }

        public CaptureConfig build() {
            // Returns the same instance on every call, so later setter calls on the builder also
            // change configs already built.
            return config;
        }
    }
}
