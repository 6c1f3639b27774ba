/*
 * Callbacks a queue makes once every request has answered.
 */
package at.zaltano.android;

public interface ANXHTTPRequestQueueListener {
    void onANXHTTPRequestQueueFailed();

    void onANXHTTPRequestQueueFinished();
}
