/*
 * Runs a batch of requests in parallel and tells one listener when all of them have answered.
 * addRequest links each request back to this queue, and start() starts every thread. Each
 * request's main-thread callback raises the shared count, and any failure also sets fail.
 */
package at.zaltano.android;

import java.util.ArrayList;

public class ANXHTTPRequestQueue implements Constants {
    private int count;
    private ANXHTTPRequestQueueListener listener;
    private ArrayList<ANXHTTPRequest> queue = new ArrayList<>();
    private Boolean fail = false;

    public void start() {
        for (ANXHTTPRequest request : this.queue) {
            request.start();
        }
    }

    public void setListener(ANXHTTPRequestQueueListener listener) {
        this.listener = listener;
    }

    public void addRequest(ANXHTTPRequest request) {
        request.setQueue(this);
        this.queue.add(request);
    }

    public void onRequestFinished() {
        this.count++;
        // Fires once the count reaches the batch size. With three requests and one failure, the
        // third callback reports failed.
        if (this.count == this.queue.size()) {
            if (this.fail) {
                this.listener.onANXHTTPRequestQueueFailed();
            } else {
                this.listener.onANXHTTPRequestQueueFinished();
            }
        }
    }

    public void onRequestFailed() {
        this.fail = true;
        // counts the request and notifies the listener if it was the last one
        onRequestFinished();
    }
}
