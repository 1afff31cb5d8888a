/*
 * Receives event callbacks and queues each one on the service's worker thread as a LogEventTask.
 * When the origin is empty it reports an error instead.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

public final class AnalyticsEventListener implements EventCallback {
    public final AnalyticsService service;

    @Override
    public final void onEvent(String origin, String name, Bundle param) {
        if (TextUtils.isEmpty(origin)) {
            // The measurement may be null, and then the empty origin passes silently.
            if (AnalyticsService.getMeasurement(service) != null) {
                AnalyticsService.getMeasurement(service).getLogger().error().log("AppId not known when logging event", "_err");
            }
        } else {
            // The task always uses the fixed name "_err" with the caller's bundle; the name
            // argument is not forwarded.
            service.getScheduler().runOnWorker(new LogEventTask(this, origin, "_err", param));
        }
    }

    public AnalyticsEventListener(AnalyticsService service) {
        super();
        this.service = service;
    }
}
