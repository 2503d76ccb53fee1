package backend;

/**
 * Ends a request with an error status and a JSON body {key: message}; the key is "error" unless
 * the app reads another one (REGISTER reads "errors").
 */
public final class Fail extends RuntimeException {

    final int status;
    final String key;

    public Fail(int status, String message) {
        this(status, "error", message);
    }

    public Fail(int status, String key, String message) {
        super(message);
        this.status = status;
        this.key = key;
    }
}
