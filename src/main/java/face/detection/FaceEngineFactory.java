/*
 * Returns a new FaceEngineImpl, which initializes the engine when it is constructed.
 */
package face.detection;

import android.content.Context;

public class FaceEngineFactory {
    public static FaceEngine create(Context context) {
        return new FaceEngineImpl(context);
    }
}
