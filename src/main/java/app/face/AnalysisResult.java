/*
 * Mutable holder for one analysis outcome: detected face attributes, per-criterion check ratings,
 * an overall validity flag and crop info. Each field is set and read through plain accessors.
 */
package app.face;

import java.util.List;

import face.model.Attribute;

/**
 * Interpreted result of face analysis.
 */
public class AnalysisResult {

    /**
     * Detected face attributes.
     */
    private List<Attribute> faces;

    /**
     * Ratings for specified checking criteria.
     */
    private List<Criterion> checks;

    /**
     * Validity.
     */
    private Boolean valid;

    /**
     * Crop result info.
     */
    private CropResult cropResult;

    /**
     * Every field starts out null until a setter fills it.
     */
    public AnalysisResult() {
    }

    public List<Attribute> getFaces() {
        return faces;
    }

    public List<Criterion> getChecks() {
        return checks;
    }

    /**
     * The Boolean is boxed, so null means validity was never set, which differs from false.
     */
    public Boolean getValid() {
        return valid;
    }

    public CropResult getCropResult() {
        return cropResult;
    }

    /**
     * Stores the list reference as given, so later changes to the caller's list show through
     * getFaces.
     */
    public void setFaces(List<Attribute> faces) {
        this.faces = faces;
    }

    public void setChecks(List<Criterion> checks) {
        this.checks = checks;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setCropResult(CropResult cropResult) {
        this.cropResult = cropResult;
    }
}
