/*
 * Creates request handlers as ProcessorFactory instances typed as the Callbacks interface. It also
 * groups the callback interfaces by what they deliver: a ProcessResult, a captured FaceImageData,
 * a ProcessResultHolder or a finished FaceCheck.
 */
package face.detection;

import java.lang.ref.WeakReference;

import listeners.ResponseListener;

import results.ProcessResult;

import results.ProcessResultHolder;

public final class RequestFactory {
    /**
     * The response listener is passed on still wrapped in its WeakReference.
     */
    public static Callbacks createRequest(String url, WeakReference<ResponseListener> listener) {
        ProcessorFactory factory = new ProcessorFactory(url);
        factory.setListener(listener);
        return factory;
    }

    /**
     * captureCallback is read once, here: the handler keeps the callback it points to now, or null
     * if it was already cleared, rather than the weak reference. The reference itself must not be
     * null.
     */
    public static Callbacks createRequestWithListener(String url, WeakReference<ResponseListener> listener, WeakReference<Callbacks.CaptureCallback> captureCallback) {
        ProcessorFactory factory = new ProcessorFactory(url);
        factory.setListener(listener);
        factory.captureCallback = captureCallback.get();
        return factory;
    }

    public interface Callbacks {
        interface ResultCallback {
            void onResult(ProcessResult result);
        }

        interface CaptureCallback {
            void onResult(FaceImageData result);
        }

        interface FaceCallback {
            void onResult(ProcessResultHolder holder);
        }

        interface SessionCallback {
            void onResult(FaceCheck faceCheck);
        }
    }
}
