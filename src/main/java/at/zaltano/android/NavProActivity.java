package at.zaltano.android;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an installation's NavPro web interface: the portal address given under EXTRA_URL, or, for
 * a local installation, the device at the selected installation's ip.
 */
public class NavProActivity extends Base {

    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.navpro);
        super.onCreate(savedInstanceState);

        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            url = "http://" + settings.installation.optString("ip") + "/";
        }
        webview.loadUrl(url);
    }
}
