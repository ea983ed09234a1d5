/*
 * Receives the outcome of an OAID request: the id, or the error.
 */
package d.e.a.a;

public interface OaidListener {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception exception);
}
