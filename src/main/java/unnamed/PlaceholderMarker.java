/*
 * Declares an empty final class that implements Holder and adds no members of its own.
 */
package unnamed;

public final class PlaceholderMarker implements Holder {
}
