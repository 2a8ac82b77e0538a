/*
 * Stand-in for the vendor's web services, which can't be had here:
 * licence activation (urllicensecheck) and trial (urltrialcheck), error reports (urlerror),
 * the current-version check (urlcurrentversion) and file downloads (camera profiles, urldownloadcameras,
 * urldownloadcalibrations, other files).
 * Licence activation and trial always refuse: activation answers -1 remaining activations, the trial answers
 * a start at 1970 (long expired, not extendable).
 *
 * Run: java stubs/src/main/java/stubs/VendorServer.java --port 8089 --files DIR --reports DIR --current 1.0.0 --minimum 0.9.0
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {

    /** starts the stand-in on 127.0.0.1; port 0 takes a free port (see getAddress().getPort()) */
    public static HttpServer start(int port, File files, File reports, String current, String minimum) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/licensecheck", ex -> answer(ex, 200, "-1"));
        server.createContext("/trialcheck", ex -> answer(ex, 200, "0;0"));
        server.createContext("/versioncheck", ex -> answer(ex, 200, versionState(query(ex).get("v"), current, minimum)));
        server.createContext("/errorreport", ex -> {
            String error = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("error");
            if (error == null) {
                answer(ex, 400, "no error field");
                return;
            }
            reports.mkdirs();
            Files.writeString(new File(reports, "report-" + System.nanoTime() + ".txt").toPath(), error);
            answer(ex, 200, "OK");
        });
        server.createContext("/files/", ex -> {
            Path root = files.toPath().toAbsolutePath().normalize();
            Path file = root.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                answer(ex, 404, "not found");
                return;
            }
            byte[] data = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        });
        server.start();
        return server;
    }

    /** VALID for current or newer, EXPIRED below minimum, else DEPRECATED; empty for no version */
    static String versionState(String v, String current, String minimum) {
        if (v == null || v.isBlank()) {
            return "";
        }
        if (compare(v, current) >= 0) {
            return "VALID";
        }
        if (compare(v, minimum) < 0) {
            return "EXPIRED Version " + v + " is no longer supported, please update to " + current + ".";
        }
        return "DEPRECATED Version " + current + " is available.";
    }

    static int compare(String a, String b) {
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(number(pa, i), number(pb, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return parse(q == null ? "" : q);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> m = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(opts.getOrDefault("--port", "8089"));
        HttpServer server = start(port, new File(opts.getOrDefault("--files", "files")),
                new File(opts.getOrDefault("--reports", "reports")),
                opts.getOrDefault("--current", "1.0.0"), opts.getOrDefault("--minimum", "0.9.0"));
        System.out.println("VendorServer on http://localhost:" + server.getAddress().getPort() + "/");
    }
}
