package unnamed;

/**
 * Posted sticky by ServiceGateway after a sync has changed the local movements.
 */
public class SyncEvent {
}
