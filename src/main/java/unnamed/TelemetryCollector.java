/*
 * Singleton that samples motion and magnetic sensors for a session and uploads the readings as
 * JSON. init must run before start, because start uses the settings, handler and payload it
 * stores. start records the session id and config and starts each sensor collector allowed by both
 * settings and config. After the configured delay it adds the flagged collectors' data to the
 * payload and calls sendPayload, which wraps it and runs an UploadTask.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.android.paypal.com.magnessdk.c$h$d;
import lib.android.paypal.com.magnessdk.c$l;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TelemetryCollector extends BaseCollector {
  public static TelemetryCollector instance;
  public ContextHolder contextHolder;
  public Handler handler;
  public DataCollector collectorAc;
  public DataCollector collectorGy;
  public DataCollector collectorMg;
  public String sessionId = "";
  public CollectorSettings settings;
  public JSONObject config;
  public JSONArray payload;

  /**
   * Synchronized so concurrent first calls share one instance.
   */
  public static synchronized TelemetryCollector getInstance() {
    if (instance == null) {
      instance = new TelemetryCollector();
    }
    return instance;
  }

  public JSONObject start(final ContextHolder contextHolder, String sessionId, JSONObject config) {
    this.sessionId = sessionId;
    this.config = config;
    startCollector(96, contextHolder);
    startCollector(97, contextHolder);
    startCollector(102, contextHolder);
    // A single-thread scheduler runs the gather-and-send step once, after
    // settings.getDelaySeconds() seconds.
    final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
    service.schedule(
        new Runnable() {
          @Override
          public void run() {
            // A collector's data is added only if the collector was created and its config flag is
            // true; config here is the argument given to start.
            if (collectorAc != null && config.optBoolean(c$l.AC.toString(), false)) {
              payload.put(collectorAc.getData());
            }
            if (collectorGy != null && config.optBoolean(c$l.GY.toString(), false)) {
              payload.put(collectorGy.getData());
            }
            if (collectorMg != null && config.optBoolean(c$l.MG.toString(), false)) {
              payload.put(collectorMg.getData());
            }

            sendPayload();
          }
        },
        settings.getDelaySeconds(),
        TimeUnit.SECONDS);
    // shutdown refuses new tasks, but under the executor's default policy the already scheduled
    // delayed task still runs before the thread ends.
    service.shutdown();
    return null;
  }

  // 96, 97 and 102 select the accelerometer, gyroscope and magnetic field collectors.
  public void startCollector(int dataSource, ContextHolder contextHolder) {
    try {
      Context context = contextHolder.getContext();
      DataCollector collector;
      switch (dataSource) {
        case 96:
          // A source must be enabled in settings before its collector is created. The collector is
          // stored even when the config flag is off, but then it is not started.
          if (!this.settings.isEnabled(dataSource)) {
            return;
          } else {
            this.collectorAc = new DataCollector(context, this.handler, Sensor.TYPE_ACCELEROMETER);
            if (!this.config.optBoolean(c$l.AC.toString(), false)) {
              return;
            }
            collector = this.collectorAc;
          }
          break;
        case 97:
          if (!this.settings.isEnabled(dataSource)) {
            return;
          } else {
            this.collectorGy = new DataCollector(context, this.handler, Sensor.TYPE_GYROSCOPE);
            if (!this.config.optBoolean(c$l.GY.toString(), false)) {
              return;
            }
            collector = this.collectorGy;
          }
          break;
        case 102:
          if (!this.settings.isEnabled(dataSource)) {
            return;
          } else {
            this.collectorMg =
                new DataCollector(context, this.handler, Sensor.TYPE_MAGNETIC_FIELD);
            if (!this.config.optBoolean(c$l.MG.toString(), false)) {
              return;
            }
            collector = this.collectorMg;
          }
          break;
        // Any other source value does nothing.
        default:
          return;
      }

      collector.start();
    } catch (Exception e) {
      // Exceptions are logged at level 3 instead of propagating, so start still tries the
      // remaining sources.
      Logger2.log(TelemetryCollector.class, 3, e);
    }
  }

  public void init(CollectorSettings settings, Handler handler, ContextHolder contextHolder) {
    this.handler = handler;
    this.settings = settings;
    this.contextHolder = contextHolder;
    this.payload = new JSONArray();
  }

  public final void sendPayload() {
    try {
      // The result of isSecure chooses between the secure and plain payload builders and is also
      // passed to the UploadTask.
      boolean httpsTrust = isSecure("s");
      JSONObject jsonObject;
      if (httpsTrust) {
        jsonObject = BaseCollector.createSecurePayload(this.sessionId, this.payload, "s");
      } else {
        jsonObject = BaseCollector.createPayload(this.sessionId, this.payload, "s");
      }

      // A null payload object means nothing is uploaded.
      if (jsonObject != null) {
        (new UploadTask(
                    c$h$d.PRODUCTION_JSON_URL, jsonObject, httpsTrust, this.contextHolder, this.handler))
                .execute();
      }
    } catch (Exception e) {
      Logger2.log(TelemetryCollector.class, 3, e);
    }
  }

  @Override
  public JSONObject createJson() {
    // Always null; this collector builds its JSON in sendPayload instead.
    return null;
  }
}
