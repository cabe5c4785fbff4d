// Stand-in for the Dbox2 set-top box's web interface: a small HTTP server on a loopback port that
// answers the requests the plug-in sends, keeps the box's state and prints each request with the
// state after it. Start: java -cp target/classes host.BoxStandIn <port> <channels file> [user password]
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;

/**
 * One synchronized handler answers each request: when a user was given, a differing Authorization
 * header gives 401; otherwise path and raw query pick the action, so KEY_POWER and KEY_MUTE
 * toggle, volume keys step by 5 within 0 to 100, new timers get ids 1, 2, 3 and removing an
 * unknown id gives 404. Anything unmatched gives 404; main uses credentials only with four
 * arguments.
 */
public class BoxStandIn {
    private final HttpServer mServer;
    private final String mChannels;
    private final String mAuthorization;
    private String mChannel = "";
    private boolean mPower = true;
    private boolean mMute;
    private int mVolume = 50;
    private int mNextTimerId = 1;
    private final LinkedHashMap<Integer, String> mTimers = new LinkedHashMap<Integer, String>();

    public BoxStandIn(final int port, final String channelsFile, final String user, final String password)
            throws IOException {
        mChannels = new String(Files.readAllBytes(Paths.get(channelsFile)), StandardCharsets.UTF_8);
        mAuthorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized String state() {
        return "channel=" + mChannel + " power=" + (mPower ? "on" : "off") + " mute=" + (mMute ? "on" : "off")
                + " volume=" + mVolume + " timers=" + mTimers.values();
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String answer = "ok\n";
        if (mAuthorization != null && !mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (path.equals("/control/zapto")) {
            mChannel = query;
        } else if (path.equals("/control/exec") && query.endsWith("'KEY_POWER'")) {
            mPower = !mPower;
        } else if (path.equals("/control/exec") && query.endsWith("'KEY_MUTE'")) {
            mMute = !mMute;
        } else if (path.equals("/control/rcem") && query.equals("KEY_VOLUMEUP")) {
            mVolume = Math.min(100, mVolume + 5);
        } else if (path.equals("/control/rcem") && query.equals("KEY_VOLUMEDOWN")) {
            mVolume = Math.max(0, mVolume - 5);
        } else if (path.equals("/control/timer") && query.startsWith("action=new&")) {
            mTimers.put(mNextTimerId, mNextTimerId++ + " " + query.substring(11).replace('&', ' '));
        } else if (path.equals("/control/timer")) {
            answer = "";
            for (String timer : mTimers.values()) {
                answer += timer + "\n";
            }
        } else if (path.equals("/fb/timer.dbox2") && query.startsWith("action=remove&id=")) {
            status = mTimers.remove(Integer.valueOf(query.substring(17))) == null ? 404 : 200;
        } else if (path.equals("/control/channellist")) {
            answer = mChannels;
        } else {
            status = 404;
        }
        System.out.println(exchange.getRequestURI() + " -> " + status + " " + state());
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(final String[] args) throws IOException {
        BoxStandIn box = new BoxStandIn(Integer.parseInt(args[0]), args[1], args.length > 3 ? args[2] : null,
                args.length > 3 ? args[3] : null);
        System.out.println("Box stand-in on 127.0.0.1:" + box.getPort() + " " + box.state());
    }
}
