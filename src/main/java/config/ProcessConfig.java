package config;

/**
 * Face matching settings; the defaults are all there are.
 */
public class ProcessConfig {
    /**
     * Only the builder creates instances, and it has nothing to set.
     */
    private ProcessConfig() {
    }

    public static class Builder {
        public ProcessConfig build() {
            return new ProcessConfig();
        }
    }
}
