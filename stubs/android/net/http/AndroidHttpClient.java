/*
 * Stand-in for the platform's legacy android.net.http.AndroidHttpClient (org.apache.http.legacy),
 * which the Android jar used here no longer holds. NetworkManager only creates one; nothing sends
 * through it, so it does no HTTP.
 */
package android.net.http;

public final class AndroidHttpClient {
    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient();
    }

    public void close() {
    }
}
