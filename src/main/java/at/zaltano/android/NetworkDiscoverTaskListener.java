/*
 * Callback for NetworkDiscoverTask, called with true for each newly found installation and again
 * with the overall result.
 */
package at.zaltano.android;

public interface NetworkDiscoverTaskListener {
	public void onNetworkDiscovered(Boolean success);
}
