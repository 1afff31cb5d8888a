/*
 * Wraps a single int in an object whose value is fixed at construction.
 */
package unnamed;

public class IntHolder {
    public final int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
