// Stand-in for the outside servers BrataTor calls (elevation, declination, map tiles, update
// check), for running the program here without internet. It is not part of the program: it
// answers on 127.0.0.1 and the program reaches it through stubs/hosts and a trust store holding
// the stand-in's self-signed certificate (see stubs/run.sh and the README).
// Every answer is worked out from the request. Elevation and declination are plain made-up
// functions of the coordinates: no terrain data and no geomagnetic field model (not IGRF).
//
// Run: java stubs/OutsideServers.java [httpsPort=443] [httpPort=80]
//      keystore from -Dstub.keystore (default stubs/server.p12), password -Dstub.password (changeit)
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class OutsideServers {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        char[] pass = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", OutsideServers::handle);
            s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println("Outside-server stand-in on 127.0.0.1: https " + httpsPort + ", http " + httpPort);
    }

    /** Dispatches on the Host header, since every stood-in host name resolves to this server. */
    static void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
        try {
            if (host.equals("api.opentopodata.org") && path.startsWith("/v1/")) {
                send(ex, 200, "application/json", elevation(path.substring(4), q.get("locations")));
            } else if (host.equals("geomag.bgs.ac.uk") && path.startsWith("/web_service/GMModels/")) {
                send(ex, 200, "application/json", declination(q));
            } else if (host.equals("www.cavesoftware.example") && path.equals("/version")) {
                send(ex, 200, "text/plain", version(q.get("version")));
            } else if (host.equals("www.cavesoftware.example") && path.startsWith("/download/")) {
                send(ex, 200, "application/octet-stream", ("Stand-in download " + path
                        + "\nThis is not a real installer; it only shows that the download works.\n").getBytes(StandardCharsets.UTF_8));
            } else if (tileHost(host) && path.matches(".*/\\d+/\\d+/\\d+\\.(png|jfif)")) {
                String[] p = path.substring(0, path.lastIndexOf('.')).split("/");
                int n = p.length, a = Integer.parseInt(p[n - 3]), b = Integer.parseInt(p[n - 2]), c = Integer.parseInt(p[n - 1]);
                boolean esri = host.equals("server.arcgisonline.com"); // Esri orders {z}/{y}/{x}, the others {z}/{x}/{y}
                send(ex, 200, esri ? "image/jpeg" : "image/png", tile(host, a, esri ? c : b, esri ? b : c, esri, q.containsKey("apikey")));
            } else {
                send(ex, 404, "text/plain", ("No stand-in for " + host + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", ("Bad request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean tileHost(String h) {
        return Set.of("tile.top-o-map.de", "c.tile-cyclosm.openstreetmap.fr", "c.tile.thunderforest.com",
                "server.arcgisonline.com").contains(h);
    }

    /** Opentopodata shape: one "elevation" line per location, "locations=lat,lon|lat,lon". */
    static byte[] elevation(String dataset, String locations) {
        StringBuilder sb = new StringBuilder("{\n  \"results\": [\n");
        String[] locs = Objects.requireNonNull(locations, "locations missing").split("\\|");
        for (int i = 0; i < locs.length; i++) {
            String[] ll = locs[i].split(",");
            double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
            // Made-up smooth surface, not terrain: 0..~2000 m, different at every point.
            double h = Math.max(0, 800 + 600 * Math.sin(Math.toRadians(lat * 7)) * Math.cos(Math.toRadians(lon * 5))
                    + 300 * Math.sin(Math.toRadians((lat + lon) * 40)));
            sb.append(String.format(Locale.ROOT, "    {\n      \"dataset\": \"%s\",\n      \"elevation\": %.1f,\n"
                    + "      \"location\": {\n        \"lat\": %s,\n        \"lng\": %s\n      }\n    }%s\n",
                    dataset, h, lat, lon, i < locs.length - 1 ? "," : ""));
        }
        return sb.append("  ],\n  \"status\": \"OK\"\n}\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * BGS shape as the program reads it: a line with "declination", one line, then a line
     * ending in "value": N (no trailing comma); first for the field value in degrees, second for
     * the secular variation in arcmin per year. Values are a plain formula of the coordinates.
     */
    static byte[] declination(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        double alt = Double.parseDouble(q.getOrDefault("altitude", "0"));
        LocalDate date = LocalDate.parse(q.get("date"));
        double years = date.getYear() + (date.getDayOfYear() - 1) / 365.25 - 2025.0;
        double change = 6.0 * Math.cos(Math.toRadians(lon)) + 2.0 * Math.sin(Math.toRadians(lat)); // arcmin/y
        double decl = lon / 6.0 - (lat - 45.0) / 10.0 + change * years / 60.0;                   // degrees
        String s = String.format(Locale.ROOT, """
                {
                  "geomagnetic-field-model-result": {
                    "model": "stand-in (no field model)",
                    "date": {
                      "value": "%s"
                    },
                    "coordinates": {
                      "latitude": %s,
                      "longitude": %s,
                      "altitude": %s
                    },
                    "field-value": {
                      "declination": {
                        "units": "deg (east)",
                        "value": %.3f
                      }
                    },
                    "secular-variation": {
                      "declination": {
                        "units": "arcmin/y",
                        "value": %.2f
                      }
                    }
                  }
                }
                """, date, lat, lon, alt, decl, change);
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** "Version=" one patch level above the sent version, "Download=" host/path without scheme. */
    static byte[] version(String sent) {
        String[] p = Objects.requireNonNull(sent, "version missing").split("\\.");
        int last = Integer.parseInt(p[p.length - 1].replaceAll("\\D.*", "")) + 1;
        p[p.length - 1] = String.valueOf(last);
        String v = String.join(".", p);
        return ("Version=" + v + "\nDownload=www.cavesoftware.example/download/BrataTor_" + v + "_setup.exe\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A 256x256 tile coloured from z/x/y, with a border and the text "z/x/y". */
    static byte[] tile(String host, int z, int x, int y, boolean jpeg, boolean key) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float hue = ((x * 37 + y * 61 + z * 13) % 360) / 360f;
        g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.5f));
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        String text = z + "/" + x + "/" + y;
        g.drawString(text, (256 - g.getFontMetrics().stringWidth(text)) / 2, 130);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString("stand-in: " + host + (key ? " (key)" : ""), 6, 250);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, jpeg ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
