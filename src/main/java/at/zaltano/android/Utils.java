/*
 * Static helpers shared by the app: a per-URL in-memory cache with expiry, blocking HTTP GET and
 * POST through the Apache client, stream-to-string and stream copy routines, and a push token
 * upload through ANXHTTPRequest. The cache map and the context are static, so every caller shares
 * them. The context must be set before clearCache is used.
 */
package at.zaltano.android;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class Utils implements Constants
{	
	public static Context context;
	private static Map<String, Cache> cacheMap = new HashMap<String, Cache>(); 

	// Returns cached data younger than five minutes, otherwise drops the entry
	public static Object checkCache(String url)
	{
		// Both sides are compared in whole seconds, so CACHE_LIFETIME is counted in seconds; an
		// expired entry is removed on lookup and null is returned.
		long timeNow = (Calendar.getInstance().getTimeInMillis()) / 1000;
		Cache cache = cacheMap.get(url);
		
		if (cache != null)
			if (timeNow - cache.date.getTimeInMillis() / 1000 < CACHE_LIFETIME)
				return cache.data;
			else
				cacheMap.remove(url);
		
		return null;
	}

	public static void clearCache()
	{
		// A WebView is created only to clear the shared WebView cache, with disk files included
		// because of the true argument.
		WebView wv = new WebView(context);
		wv.clearCache(true);
		wv.invalidate();
		cacheMap.clear();
	}
	
	public static boolean isNumeric(String str)
	{
		try
		{
			// Only whole numbers in int range count; decimals, overflow and null all give false.
			Integer.parseInt(str);
			return true;
		}
		catch(NumberFormatException nfe) {}
		return false;
	}

	public static String getUrlData(String url, String method, List<NameValuePair> params)
	{	
		String data = url;
		
		try
		{
			URI newUrl = new URI(data);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take up to 10 seconds and each socket read up to 15.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000); 
	        
	        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	        HttpResponse response = null;
	        
 			// Any method other than "post" is sent as GET, and params are ignored.
 			if (method.equals("post")) {
 				HttpPost requestPost = new HttpPost(newUrl);
 	 			requestPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
 				requestPost.setHeader("User-Agent", "HeatControl App (Android)");
 				response = client.execute(requestPost);
 			} else {
 				HttpGet requestGet = new HttpGet(newUrl);
 				requestGet.setHeader("User-Agent", "HeatControl App (Android)");
 				response = client.execute(requestGet);
 			}
			
			// Only status 200 returns a body; any other status throws into the catch, so the
			// caller gets null, the same as for a network error.
			switch (response.getStatusLine().getStatusCode())
			{
				case HttpStatus.SC_OK:
					HttpEntity entity = response.getEntity();
					data = generateString(entity.getContent());	
					break;
				default:
					throw new Exception();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			data = null;
		}
		
		return data;
	}
	
	public static String generateString(InputStream stream)
	{
	    InputStreamReader reader = new InputStreamReader(stream);
	    BufferedReader buffer = new BufferedReader(reader);
	    StringBuilder sb = new StringBuilder();
	 
	    try
	    {
	        String cur;
	        while ((cur = buffer.readLine()) != null) {
	            // Each line gets a newline appended, so the result ends with one and CRLF line
	            // endings become plain newlines.
	            sb.append(cur + "\n");
	        }
	         stream.close();
	    }
	    catch (Exception err)
	    {
	        // A read error returns null instead of partial text.
	        return null;
	    }

	    String result = sb.toString();

	    return result;
	}
	
	public static interface PushTokenListener {
		public void onFinished();
	}
	
	public static void copyStream(InputStream is, OutputStream os) {
	    final int buffer_size = 1024;
	    try
	    {
	        byte[] bytes = new byte[buffer_size];
	        // Copies in 1024-byte chunks until read returns -1; errors end the copy silently, and
	        // neither stream is closed here.
	        for (;;)
	        {
	          int count = is.read(bytes, 0, buffer_size);
	          if (count == -1)
	              break;
	          os.write(bytes, 0, count);
	        }
	    }
	    catch (Exception ex) {}
	}
	
	public static void sendPushTokenToServer(final String username, String token, final PushTokenListener listener) {
		log(username);
    	ANXHTTPRequest push_request = new ANXHTTPRequest();
    	push_request.setUrl(apiurl + "user/pushtoken", false);
  		push_request.addPostValue("username", username);
  		push_request.addPostValue("token", token);
  		push_request.addPostValue("os", "Android");
  		push_request.setListener(new ANXHTTPRequestListener() {
	  		@Override
			public void onANXHTTPRequestFinished(String response, int statusCode) {
	  			log("request push token finished " + statusCode + " " + response);
	  			// The listener is called on success and failure alike, so the caller continues
	  			// either way.
	  			listener.onFinished();
			}
			
			@Override
			public void onANXHTTPRequestFailed(int statusCode) {
	  			log("request push token failed " + statusCode);
				listener.onFinished();
			}
	  	});
    	push_request.start();
	}
	
	private static void log(Object msg) {
		// All messages go to the info log under one tag.
		Log.i("HeatControl", msg.toString());
	}
}
