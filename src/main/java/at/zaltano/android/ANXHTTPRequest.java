/*
 * Runs one HTTP call on its own thread and reports the result on the main thread. Callers set the
 * listener, any GET values, the URL and any POST values, then call start(). run() passes url, type
 * and post to Utils.getUrlData and stores the text in response. It then signals the main-looper
 * handler, which calls the listener and also reports to the owning ANXHTTPRequestQueue, if there
 * is one.
 */
package at.zaltano.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ANXHTTPRequest extends Thread implements Constants {
    /**
     * Shared by every request, and setUrl appends it as the token parameter, so it must be set
     * before URLs are built.
     */
    public static String token;
    private ANXHTTPRequestListener listener;
    private String response;
    private String url;
    private ArrayList<NameValuePair> getValues = new ArrayList<>();
    private ANXHTTPRequestQueue queue = null;
    private int tag = 0;
    /**
     * Bound to the main looper, so listener and queue callbacks run on the UI thread. Message SC_OK
     * means success and any other value means failure. The listener must be set before start(),
     * because both paths call it without a null check.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == HttpStatus.SC_OK) {
                ANXHTTPRequest.this.listener.onANXHTTPRequestFinished(ANXHTTPRequest.this.response, ANXHTTPRequest.this.tag);
                if (ANXHTTPRequest.this.queue != null) {
                    ANXHTTPRequest.this.queue.onRequestFinished();
                    return;
                }
                return;
            }
            ANXHTTPRequest.this.listener.onANXHTTPRequestFailed(ANXHTTPRequest.this.tag);
            if (ANXHTTPRequest.this.queue != null) {
                ANXHTTPRequest.this.queue.onRequestFailed();
            }
        }
    };
    private String type = "get";
    private List<NameValuePair> post = new ArrayList<>();

    @Override
    public void run() {
        this.response = Utils.getUrlData(this.url, this.type, this.post);
        // A null result is the only failure signal; any non-null text counts as success.
        if (this.response == null) {
            this.handler.sendEmptyMessage(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } else {
            this.handler.sendEmptyMessage(HttpStatus.SC_OK);
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void addPostValue(String name, String value) {
        // Adding any POST value switches the method from get to post.
        this.type = "post";
        this.post.add(new BasicNameValuePair(name, value));
    }

    public void addGetValue(String name, String value) {
        this.getValues.add(new BasicNameValuePair(name, value));
    }

    public void setUrl(String url) {
        setUrl(url, true);
    }

    /**
     * Builds the final URL once. With getValues a=1 and b=2 and withToken false the result is
     * url?a=1&b=2. With withToken true it is url?token=T&a=1&b=2. GET values added after this call
     * are not included.
     */
    public void setUrl(String url, Boolean withToken) {
        String query;
        this.url = url;
        if (withToken) {
            query = "?token=" + token;
        } else {
            query = "";
        }
        for (NameValuePair value : this.getValues) {
            if (query.equals("")) {
                query = query + "?";
            } else {
                query = query + "&";
            }
            query = query + value.getName() + "=" + value.getValue();
        }
        this.url += query;
    }

    public void setQueue(ANXHTTPRequestQueue queue) {
        this.queue = queue;
    }

    public ANXHTTPRequestQueue getQueue() {
        return this.queue;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setListener(ANXHTTPRequestListener listener) {
        this.listener = listener;
    }
}
