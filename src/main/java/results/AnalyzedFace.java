package results;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;
import java.util.Map;

/**
 * One face of an analysed image: its region, the attribute values asked for, the quality checks
 * and the cropped image, each present when the request asked for it.
 */
public class AnalyzedFace {
    /**
     * AnalysisResultParser gives a null roi when "roi" is absent, empty attributes and checks
     * rather than null, and a null crop without one. The map and list are stored as given, not
     * copied.
     */
    private final Rect roi;
    private final Map<String, Double> attributes;
    private final List<QualityCheck> checks;
    private final Bitmap crop;

    public AnalyzedFace(Rect roi, Map<String, Double> attributes, List<QualityCheck> checks, Bitmap crop) {
        this.roi = roi;
        this.attributes = attributes;
        this.checks = checks;
        this.crop = crop;
    }

    public Rect getRoi() {
        return roi;
    }

    public Map<String, Double> getAttributes() {
        return attributes;
    }

    public List<QualityCheck> getChecks() {
        return checks;
    }

    public Bitmap getCrop() {
        return crop;
    }
}
