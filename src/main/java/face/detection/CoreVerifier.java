/*
 * Initializes or tears down the native face engine synchronously and reports success only when the
 * engine's status code maps to 1; loading is true only while the engine call runs.
 */
package face.detection;

import android.content.Context;

import callback.InitCallback;

import codes.InitStatus;

import errors.InitError;

public class CoreVerifier {
    public static boolean loading = false;

    public static void verify(Context context, InitCallback handler) {
        loading = true;
        DetectorResponse result = SessionManager.initEngine(AssetReader.readAssetBytes(context, "Regula/faceSdkResource.dat"));
        loading = false;

        // A null response means the engine gave nothing back and is reported as a missing core;
        // any status other than 1 is reported as an internal error.
        if (result == null) {
            handler.onInitCompleted(false, new InitError(InitStatus.MISSING_CORE));
            return;
        }

        int status = FaceStatus.fromCode(result.code);
        boolean success = (status == 1);

        handler.onInitCompleted(
                success,
                success ? null : new InitError(InitStatus.INTERNAL_CORE_ERROR)
        );
    }

    public static boolean deinitialize() {
        loading = true;
        DetectorResponse result = SessionManager.deinitEngine();
        loading = false;

        if (result == null)
            return false;

        int status = FaceStatus.fromCode(result.code);
        return (status == 1);
    }
}
