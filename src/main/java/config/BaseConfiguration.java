package config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings shared by the capture screens; they travel to the screen as the "configuration"
 * intent extra. The optional features are help, its text animation, the torch button and the
 * camera switch.
 */
public abstract class BaseConfiguration implements Parcelable {
    int cameraId = -1;
    boolean featureEnabled;
    Class<?> uiFragmentClass;

    BaseConfiguration() {
    }

    /**
     * Reads in the order writeToParcel writes: camera id, flag, class name; subclasses read their
     * own fields afterwards.
     */
    BaseConfiguration(Parcel in) {
        cameraId = in.readInt();
        // Booleans are sent as ints, and non-zero is true.
        featureEnabled = in.readInt() != 0;
        uiFragmentClass = readClass(in);
    }

    /**
     * Reads a class written by name; a class that cannot be loaded reads as null.
     */
    static Class<?> readClass(Parcel in) {
        String name = in.readString();
        try {
            return name == null ? null : Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cameraId);
        dest.writeInt(featureEnabled ? 1 : 0);
        // Written by name, or null when no class is set, in the form readClass reads.
        dest.writeString(uiFragmentClass == null ? null : uiFragmentClass.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * -1 picks the first front camera.
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * A ui.FaceUiView subclass with a public no-argument constructor, or null for the default UI.
     */
    public Class<?> getUiFragmentClass() {
        return uiFragmentClass;
    }

    /**
     * All four feature getters read the same flag, so these features are on or off together.
     */
    public boolean isHelpEnabled() {
        return featureEnabled;
    }

    public boolean isHelpTextAnimationEnabled() {
        return featureEnabled;
    }

    public boolean isTorchButtonEnabled() {
        return featureEnabled;
    }

    public boolean isCameraSwitchEnabled() {
        return featureEnabled;
    }
}
