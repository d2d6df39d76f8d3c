package com.meltavik.lingoalcoach;

import com.adobe.mobile.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's application class as Robolectric runs it (it takes Test + the manifest's class by
 * name): before anything in the app reads Adobe's settings, they point the analytics server at a
 * server on this machine, once per sandbox, which keeps each hit it receives.
 */
public class TestPolyApplication extends PolyApplication {
    /** Each hit that reached the analytics server, as its decoded name=value pairs. */
    static final List<Set<String>> hits = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @Override
    public void onCreate() {
        synchronized (TestPolyApplication.class) {
            if (server == null) {
                androidLikeHttp();
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                server.createContext("/", exchange -> {
                    try (InputStream in = exchange.getRequestBody()) {
                        Set<String> pairs = new HashSet<>();
                        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&"))
                            pairs.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
                        hits.add(pairs);
                    }
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                });
                server.start();
                // Robolectric sends no connectivity broadcast, which the library's reachability
                // check waits for; the first settings that the library is given stay its own.
                Config.overrideConfigStream(new ByteArrayInputStream(("{\"reachabilityChecksEnabled\":false,"
                        + "\"analytics\":{\"rsids\":\"testrsid\",\"server\":\"127.0.0.1:"
                        + server.getAddress().getPort() + "\",\"ssl\":false}}").getBytes(StandardCharsets.UTF_8)));
            }
        }
        super.onCreate();
    }

    /** Whether a hit holding all these pairs reached the analytics server. */
    static boolean received(String... pairs) {
        for (Set<String> hit : hits)
            if (hit.containsAll(Arrays.asList(pairs)))
                return true;
        return false;
    }

    /**
     * Android's HttpURLConnection lets a POST write its body without setDoOutput(true), as Adobe's
     * library does; the JDK's, which runs here, refuses. Once per JVM, http: connections are the
     * JDK's own with doOutput on, so that the library's hits are sent as on a device.
     */
    private static void androidLikeHttp() {
        final URL jdkHttp;
        try {
            jdkHttp = new URL("http://127.0.0.1/");   // made before the factory: keeps the JDK's handler
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    URL url = new URL(jdkHttp, u.toExternalForm());
                    URLConnection c = p == null ? url.openConnection() : url.openConnection(p);
                    c.setDoOutput(true);
                    return c;
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Error alreadySet) {
            // an earlier sandbox of this JVM set it: it serves this one too
        }
    }
}
