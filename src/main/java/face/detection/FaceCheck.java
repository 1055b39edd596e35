/*
 * Wraps one liveness result built from a status response and frames, and derives from it the pass
 * verdict and the one or two user messages to show. getMessageIds returns string ids that
 * ResultFragment.applyState renders, and applyState shows a null list the same way as the
 * two-message case.
 */
package face.detection;

import android.graphics.Bitmap;

import status.ErrorMessages;
import status.LivenessError;
import status.LivenessOutcome;

import errors.ServerException;

import res.StringIds;

import results.LivenessResult;

public class FaceCheck {
    private final LivenessResult result;

    public FaceCheck(String imageId, String sessionId, StatusResponse status, Bitmap[] bitmaps) {
        LivenessResult.Builder builder = new LivenessResult.Builder()
                .setValues(imageId, sessionId, status.getStatus(), status.getError(), bitmaps);
        result = builder.build();
    }

    /**
     * Returns null when there is no failure or the failure carries no server exception. UNDEFINED
     * and the image-count, match, device, geometry and view errors give both messages; quality
     * errors give only the low-quality message; face-appearance errors give only the face-issue
     * message. Unlisted values fall to the default null.
     */
    public int[] getMessageIds() {
        LivenessResult result = getResult();
        if (result.getFailure() == null)
            return null;

        ServerException exception = result.getFailure().getServerException();
        if (exception == null)
            return null;

        ErrorMessages serverError = exception.getErrorMessages();
        if (serverError == ErrorMessages.UNDEFINED) {
            return new int[]{StringIds.lowQualityMessage, StringIds.faceIssueMessage};
        }

        switch (serverError) {
            case TRACK_BREAK:
            case LOW_QUALITY:
                return new int[]{StringIds.lowQualityMessage};
            case FACE_OVER_EMOTIONAL:
            case SUNGLASSES_DETECTED:
            case HIGH_ASYMMETRY:
            case CLOSED_EYES_DETECTED:
            case SMALL_AGE:
            case HEADDRESS_DETECTED:
            case OCCLUSION_DETECTED:
            case MEDICINE_MASK_DETECTED:
            case FOREHEAD_GLASSES_DETECTED:
            case MOUTH_OPENED:
            case ART_MASK_DETECTED:
                return new int[]{StringIds.faceIssueMessage};
            case IMAGES_COUNT_LIMIT_EXCEEDED:
            case NOT_MATCHED:
            case ELECTRONIC_DEVICE_DETECTED:
            case WRONG_OF:
            case WRONG_GEO:
            case WRONG_VIEW:
                return new int[]{StringIds.lowQualityMessage, StringIds.faceIssueMessage};
            default:
                return null;
        }
    }

    /**
     * && binds tighter than ||, so this is a PASSED outcome, or a failure whose error is
     * API_CALL_FAILED or NO_LICENSE. StatusResponse.parse reports an empty or unparsable status
     * body as API_CALL_FAILED, which is one of the errors accepted here.
     */
    public boolean isPassed() {
        return result.getOutcome() == LivenessOutcome.PASSED
                || result.getFailure() != null && (result.getFailure().getError() == LivenessError.API_CALL_FAILED
                || result.getFailure().getError() == LivenessError.NO_LICENSE);
    }

    public LivenessResult getResult() {
        return result;
    }
}
