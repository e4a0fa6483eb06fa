/*
 * Stand-in for the band maker's firmware server, which can't be had. It takes the app's
 * "fwupdaterequest" (form fields method and params, params being the Base64 of the request's
 * JSON), checks the uid and password against the accounts it is given (else retCode 2001), and
 * answers from a folder of firmware files, <folder>/<platform>/<devicemodel>/<version>.hex,
 * whether a version newer than the request's deviceversion exists, with that version and its
 * download address; it serves those files under /fw/.
 * Run: java stubs/host/standin/FirmwareServer.java <port> <firmware folder> <uid:password>...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServer {
    private final HttpServer server;
    private final File folder;
    private final Map<String, String> accounts;

    public FirmwareServer(int port, File folder, Map<String, String> accounts) throws IOException {
        this.folder = folder;
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/fwupdaterequest", this::answer);
        server.createContext("/fw/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String request = new String(Base64.getDecoder().decode(form.getOrDefault("params", "")), StandardCharsets.UTF_8);
        String answer;
        if (!String.valueOf(accounts.get(field(request, "uid"))).equals(field(request, "password"))) {
            answer = "{\"retCode\":2001}";
        } else {
            String path = field(request, "platform") + "/" + field(request, "devicemodel");
            int version = Integer.parseInt(field(request, "deviceversion"));
            int newest = -1;
            String[] files = new File(folder, path).list();
            for (String name : files == null ? new String[0] : files) {
                if (name.matches("\\d+\\.hex")) {
                    newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
                }
            }
            String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/fw/" + path + "/" + newest + ".hex";
            answer = newest > version
                    ? "{\"retCode\":0,\"data\":{\"needupdate\":1,\"deviceversion\":" + newest + ",\"fw\":\"" + address + "\"}}"
                    : "{\"retCode\":0,\"data\":{\"needupdate\":0,\"deviceversion\":" + version + "}}";
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** A string or number field of a flat JSON object, as text; null when it is missing. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/fw/".length()));
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        FirmwareServer server = new FirmwareServer(Integer.parseInt(args[0]), new File(args[1]), accounts);
        System.out.println("Firmware server on http://localhost:" + server.port() + "/ serving " + args[1]);
    }
}
