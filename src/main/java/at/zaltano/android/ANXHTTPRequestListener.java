/*
 * Callbacks a request makes on the main thread, carrying its tag.
 */
package at.zaltano.android;

public interface ANXHTTPRequestListener {
    void onANXHTTPRequestFailed(int tag);

    void onANXHTTPRequestFinished(String response, int tag);
}
