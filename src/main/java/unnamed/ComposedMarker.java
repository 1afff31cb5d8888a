/*
 * Combines the NodeCallback and Listener contracts into one type, adding no members.
 */
package unnamed;

public interface ComposedMarker extends NodeCallback, Listener {
}
