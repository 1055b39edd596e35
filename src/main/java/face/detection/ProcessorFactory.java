/*
 * Creates face, results and config request tasks from params objects that carry the factory URL
 * and the current ResponseListener. Listeners arrive wrapped in weak references but are unwrapped
 * when set, so the factory then holds the listener objects directly.
 */
package face.detection;

import java.lang.ref.WeakReference;
import java.util.Objects;

import listeners.ResponseListener;

/**
 * Builds request tasks that share one service URL; a listener set before creation is attached to each new
 * task.
 */
public class ProcessorFactory extends AbstractRequestFactory {
    private final String url;
    private ResponseListener listener;

    ProcessorFactory(String url) {
        this.url = url;
    }

    @Override
    FaceTask createFaceRequest() {
        DetectionResponseParser.RequestConfig faceParams = new DetectionResponseParser.RequestConfig(url);
        // A null listener leaves the params listener unset rather than overwriting it.
        if (Objects.nonNull(listener)) {
            faceParams.listener = listener;
        }
        return new DetectionResponseParser(faceParams);
    }

    @Override
    ResultsTask createResultsRequest() {
        ResultsRequest.ResultsParams resultsParams = new ResultsRequest.ResultsParams(url);
        if (Objects.nonNull(listener)) {
            resultsParams.listener = listener;
        }
        return new ResultsRequest(resultsParams);
    }

    @Override
    ConfigTask createConfigRequest() {
        ConfigRequest.ConfigParams configParams = new ConfigRequest.ConfigParams(url);
        if (Objects.nonNull(listener)) {
            configParams.listener = listener;
        }
        return new ConfigRequest(configParams);
    }

    public void setProcessorListener(WeakReference<ProcessorListener> weakProcessorListener) {
        // A reference that was already cleared stores null.
        this.processorListener = weakProcessorListener.get();
    }

    public void setListener(WeakReference<ResponseListener> weakListener) {
        // A null reference keeps the current listener, while a cleared one sets it to null.
        if (Objects.nonNull(weakListener)) {
            this.listener = weakListener.get();
        }
    }

    public void clearListeners() {
        // The ResponseListener field is not cleared here, so tasks created afterwards still
        // receive it.
        this.processorListener = null;
        this.factoryListener = null;
    }
}
