/*
 * Holds a checkout's server response and message, both set once in the constructor.
 */
package unnamed;

/**
 * The outcome of an Adyen checkout: the server response ("" on failure) and its message.
 */
public class AdyenResultEvent {

    public String response;
    public String message;

    public AdyenResultEvent(String response, String message) {
        this.response = response;
        this.message = message;
    }
}
