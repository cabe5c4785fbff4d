// Stand-in for the EPG host program's utility API: reading from the network.
package util.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class IOUtilities {
    /**
     * opens the URL with the timeout and, where a user is given, HTTP basic authentication;
     * an error status throws. The flag is taken and not used by this stand-in.
     */
    public static InputStream getStream(final URL url, final boolean flag, final int timeout,
            final String user, final String password) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (user != null && user.length() > 0) {
            String pair = user + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        return connection.getInputStream();
    }
}
