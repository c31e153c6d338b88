package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the TV, a device that is not rebuilt here. It plays the TV's side of what the app
 * expects, on 127.0.0.1 only: it answers SSDP M-SEARCH for the DIAL service on UDP port 1900,
 * serves its device description (dd.xml, with the Application-URL header) over HTTP, answers the
 * app probes with 200 for the app names it is told are installed (404 for others), and on a POST
 * to an installed app decrypts the body (AES/CBC/PKCS5Padding, zero IV, the shared key), prints
 * the JSON it got and answers 201.
 *
 * Run: java stubs/tv/TvStandIn.java [--name N] [--port P] [--key K] [--uuid U] [--apps A,B]
 */
public final class TvStandIn {

    private static final String DIAL_ST = "urn:dial-multiscreen-org:service:dial:1";

    private final String name;
    private final String uuid;
    private final byte[] key;
    private final List<String> installedApps;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private volatile int postStatus = 201;

    private TvStandIn(String name, String uuid, String key, int port, List<String> installedApps) throws IOException {
        this.name = name;
        this.uuid = uuid;
        this.key = key.getBytes(StandardCharsets.UTF_8);
        this.installedApps = installedApps;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(loopback, 1900));
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/dd.xml", this::description);
        http.createContext("/apps/", this::app);
        http.start();
        Thread listener = new Thread(this::answerSearches, "ssdp");
        listener.setDaemon(true);
        listener.start();
    }

    /** Starts a TV that has the given apps installed. Port 0 takes a free one. */
    public static TvStandIn start(String name, String uuid, String key, int port, String... installedApps)
            throws IOException {
        return new TvStandIn(name, uuid, key, port, Arrays.asList(installedApps));
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ssdp.receive(in);
                String request = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !request.contains(DIAL_ST)) {
                    continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "LOCATION: " + base() + "/dd.xml\r\n"
                        + "ST: " + DIAL_ST + "\r\n"
                        + "USN: uuid:" + uuid + "::" + DIAL_ST + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("TV: SSDP " + e);
            }
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<friendlyName>" + name + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                + "<modelName>TV-1</modelName><UDN>uuid:" + uuid + "</UDN></device></root>";
        exchange.getResponseHeaders().set("Application-URL", base() + "/apps/");
        respond(exchange, 200, xml);
    }

    private void app(HttpExchange exchange) throws IOException {
        String app = exchange.getRequestURI().getPath().substring("/apps/".length());
        if (!installedApps.contains(app)) {
            respond(exchange, 404, "");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String json;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
                json = new String(cipher.doFinal(readAll(exchange.getRequestBody())), StandardCharsets.UTF_8);
            } catch (Exception e) {
                respond(exchange, 400, "");
                return;
            }
            received.add(json);
            System.out.println("TV " + name + " got: " + json);
            respond(exchange, postStatus, "");
        } else {
            // A DIAL server normally answers a GET on an app with an XML application description,
            // but here the reply is a bare 200 with no body.
            respond(exchange, 200, "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** The JSON of each notification received so far, decrypted. */
    public List<String> received() {
        return new ArrayList<String>(received);
    }

    /** The status the TV answers a POST with from now on. */
    public void answerPostsWith(int status) {
        postStatus = status;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String name = "Living room TV";
        String uuid = UUID.randomUUID().toString();
        String key = "YOUR_AES_KEY_16B";
        int port = 8008;
        String apps = "NotifyBraviaRel";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--uuid": uuid = args[i + 1]; break;
                case "--key": key = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--apps": apps = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        TvStandIn tv = start(name, uuid, key, port, apps.split(","));
        System.out.println("TV " + name + " (uuid " + uuid + ") on " + tv.base() + ", SSDP on 127.0.0.1:1900, apps " + apps);
    }
}
