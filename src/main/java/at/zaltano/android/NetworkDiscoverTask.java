/*
 * Looks for installations on the local network. It sends one UDP discovery datagram to the given
 * address on port 55999 and collects replies on the same socket for a little over ten seconds.
 * Each reply from an IP not yet known is stored in the activity's settings, saved at once, and
 * reported through publishProgress, so the listener hears of each find on the UI thread.
 * onPostExecute then reports whether anything new was found.
 */
package at.zaltano.android;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class NetworkDiscoverTask extends AsyncTask<String, Boolean, Boolean> {

	private NetworkDiscoverTaskListener listener; 
	private LoginActivity activity;
	
	public  NetworkDiscoverTask(LoginActivity activity, NetworkDiscoverTaskListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	protected Boolean doInBackground(String... addresses) {
		DatagramSocket socket = null;
		try {
			byte[] message = new String("NAVPRO_DISCOVER").getBytes();
			InetAddress address = InetAddress.getByName(addresses[0]);
			socket = new DatagramSocket();
			// Broadcast must be enabled on the socket before it may send to a broadcast address.
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(message, message.length, address, 55999));
			
			long start = System.currentTimeMillis();
			int count = 0;
			String result;
			// Each receive waits at most 3 s, so the loop keeps checking the time even when
			// nothing arrives.
			socket.setSoTimeout(3000);
			// Collect responses for about ten seconds
			do {
				byte[] buffer = new byte[15000];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					
				}
				
				// After a timeout the packet holds only the fresh zeroed buffer, which fails the
				// prefix test, so the loop simply goes on.
				result = (new String(packet.getData())).trim();
				if (result.startsWith("NAVPRO_RESPONSE")) {
					String ip = packet.getAddress().getHostAddress();
					// Replies look like NAVPRO_RESPONSE#language#name, with the name optional. For
					// example, NAVPRO_RESPONSE#en#Kitchen gives the name made of the ip, a
					// newline, then Kitchen.
					String[] parts = result.split("#");
					String language = parts[1];
					String name = (parts.length > 2) ? parts[2] : "";
					if (!name.equals(""))
						name = ip + "\n" + name;
					else
						name = ip;
					
					Boolean exists = false;
					// Duplicates are found by IP only, so a second reply from a known device adds
					// nothing.
					for (int i = 0; i < activity.settings.localInstallations.length(); i++) {
						if (activity.settings.localInstallations.getJSONObject(i).getString("ip").equals(ip)) {
							exists = true;
						}
					}
					
					if (!exists) {
						JSONObject installation = new JSONObject();
						installation.put("ip", ip);
						installation.put("name", name);
						installation.put("language", language);
						activity.settings.localInstallations.put(installation);
						activity.settings.save();
						count++;
						publishProgress(true);
					}
				}
			}
			while ((System.currentTimeMillis() - start) / 1000 <= 10);
			
			// Returns true only if at least one new installation was added; errors and empty runs
			// give false.
			if (count > 0)
				return true;
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
		finally {
			if (socket != null)
				socket.close();
		}
		
		return false;
	}
	
	@Override
	protected void onProgressUpdate(Boolean... progress) {
		listener.onNetworkDiscovered(progress[0]);
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		listener.onNetworkDiscovered(result);
    }
}
