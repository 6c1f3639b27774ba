/*
 * Service that polls installation values every ten seconds and broadcasts them to the activities.
 * onStart posts fetchUpdate on a handler, which starts a network thread and then reschedules
 * itself. That thread fetches JSON and broadcasts it under the update or offline action. When the
 * installation is not online it stops the service, and onDestroy then removes the pending poll.
 */
package at.zaltano.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.json.JSONObject;

public class BackgroundValues extends Service implements Constants {
    public static final String BROADCAST_ACTION = "at.zaltano.android.updatevalues";
    public static final String BROADCAST_ACTION_OFFLINE = "at.zaltano.android.offline";
    private static final String TAG = "IDM-BG";
    /**
     * Both statics are read on every fetch to build the request URL, so they must be set before
     * the service starts.
     */
    public static int installation;
    public static String token;
    private final Handler handler = new Handler();
    private Runnable fetchUpdate = new Runnable() {
        @Override
        public void run() {
            new Thread(BackgroundValues.this.fetchUpdateThread).start();
            // Reposts itself after 10000 ms, so a poll starts every ten seconds no matter how long
            // the fetch thread takes.
            BackgroundValues.this.handler.postDelayed(this, 10000L);
        }
    };
    private Runnable fetchUpdateThread = new Runnable() {
        @Override
        public void run() {
            BackgroundValues.this.fetchUpdate();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        new Thread("BackgroundValues(" + startId + ")") {
            @Override
            public void run() {
                BackgroundValues.this._onStart(intent, startId);
            }
        }.start();
    }

    public void _onStart(Intent intent, int startId) {
        // Removing before posting keeps a single polling chain even when the service is started
        // repeatedly.
        this.handler.removeCallbacks(this.fetchUpdate);
        this.handler.post(this.fetchUpdate);
    }

    private void fetchUpdate() {
        String url = apiurl + "installation/values?installation=" + installation + "&token=" + token;
        boolean offline = false;
        String values = null;
        String urlData = Utils.getUrlData(url, "get", null);
        Intent intent = new Intent(BROADCAST_ACTION);
        try {
            // A null or non-JSON response, or one without online, throws here, so nothing is
            // broadcast and polling continues. An online value other than 1 switches to the
            // offline action and leads to stopSelf.
            if (new JSONObject(urlData).getInt("online") != 1) {
                offline = true;
                intent = new Intent(BROADCAST_ACTION_OFFLINE);
            }
            values = urlData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (values != null) {
            intent.putExtra("values", values);
            sendBroadcast(intent);
        }
        if (offline) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacks(this.fetchUpdate);
        super.onDestroy();
    }
}
