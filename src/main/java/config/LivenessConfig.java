/*
 * Extends the shared settings with liveness steps, an attempt limit, an output name, a location
 * flag and a fragment class. These are written after the base fields and read back in exactly that
 * order. Steps travel as their enum names and the fragment class as its name, which readClass
 * resolves again on the receiving side. The builder sets the fields of one instance.
 */
package config;

import android.os.Parcel;

import model.LivenessStep;

/**
 * Liveness settings: steps to skip, attempts allowed, the output name and the result screen.
 */
public class LivenessConfig extends BaseConfiguration {
    public static final Creator<LivenessConfig> CREATOR = new Creator<LivenessConfig>() {
        @Override
        public LivenessConfig createFromParcel(Parcel in) {
            return new LivenessConfig(in);
        }

        @Override
        public LivenessConfig[] newArray(int size) {
            return new LivenessConfig[size];
        }
    };

    /**
     * Starts as an empty array rather than null, so writeToParcel can loop over it without a
     * check.
     */
    private LivenessStep[] steps = new LivenessStep[0];
    private int maxRetries;
    private String outputName;
    private boolean locationEnabled;
    private Class<?> fragmentClass;

    private LivenessConfig() {
    }

    private LivenessConfig(Parcel in) {
        super(in);
        String[] stepNames = in.createStringArray();
        steps = new LivenessStep[stepNames.length];
        for (int i = 0; i < stepNames.length; i++) {
            // valueOf turns each written name back into its constant; it throws for a name that
            // LivenessStep does not declare.
            steps[i] = LivenessStep.valueOf(stepNames[i]);
        }
        maxRetries = in.readInt();
        outputName = in.readString();
        locationEnabled = in.readInt() != 0;
        // A class that cannot be loaded here reads back as null, the same as when no class was
        // set.
        fragmentClass = readClass(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        String[] stepNames = new String[steps.length];
        for (int i = 0; i < steps.length; i++) {
            // Steps are written as enum names so the parcel constructor can restore them with
            // valueOf.
            stepNames[i] = steps[i].name();
        }
        dest.writeStringArray(stepNames);
        dest.writeInt(maxRetries);
        dest.writeString(outputName);
        dest.writeInt(locationEnabled ? 1 : 0);
        // Uses the same format as the base class's class field: the class name, or null when none
        // is set.
        dest.writeString(fragmentClass == null ? null : fragmentClass.getName());
    }

    public LivenessStep[] getSteps() {
        return steps;
    }

    /**
     * Zero or less allows any number of attempts.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * The session's name; null lets the face service name it.
     */
    public String getOutputName() {
        return outputName;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * A ui.CaptureFragment subclass with a public no-argument constructor, or null for the default.
     */
    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public static class Builder {
        private final LivenessConfig config = new LivenessConfig();

        public Builder setFeatureEnabled(boolean enabled) {
            config.featureEnabled = enabled;
            return this;
        }

        public Builder setSteps(LivenessStep... steps) {
            // The array is stored as passed, not copied; calling with no arguments gives an empty
            // array.
            config.steps = steps;
            return this;
        }

        public Builder setMaxRetries(int maxRetries) {
            config.maxRetries = maxRetries;
            return this;
        }

        public Builder setOutputName(String outputName) {
            config.outputName = outputName;
            return this;
        }

        public Builder setLocationEnabled(boolean locationEnabled) {
            config.locationEnabled = locationEnabled;
            return this;
        }

        public Builder setFragmentClass(Class<?> fragmentClass) {
            config.fragmentClass = fragmentClass;
            return this;
        }

        public LivenessConfig build() {
            // Returns the same instance each time, so later setter calls also change configs
            // already returned.
            return config;
        }
    }
}
