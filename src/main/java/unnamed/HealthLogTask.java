/*
 * Sends one log entry to a MeasurementClient's service: execute requires the service to be
 * non-null through Checks.notNull, then calls logHealthData with level 5, the message and the
 * wrapped value.
 */
package unnamed;

public final class HealthLogTask extends ClientTask {
    public final MeasurementClient client;
    public final String message;
    public final Object value;
    
    @Override
    public final void execute() {

        Checks.notNull(MeasurementClient.serviceOf(client)).logHealthData(5, message, RemoteObjects.wrap(value), RemoteObjects.wrap(null), RemoteObjects.wrap(null));
    
    }

    public HealthLogTask(MeasurementClient client, boolean flag, int level, String message, Object value, Object extra1, Object extra2) {
        super(client, false);
        this.client = client;
        this.message = message;
        this.value = value;
    }
}
