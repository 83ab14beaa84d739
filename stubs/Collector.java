// Stand-in for the collector the library sends sessions to; not part of the library.
// Run from the project's root with `java stubs/Collector.java`: it listens on localhost at the port of
// PostMessageUrl in the shipped config, prints each body posted to it on one line and answers 200.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Collector {

    public static void main(String[] args) throws Exception {
        String config = Files.readString(Path.of("src/main/resources/TealeafLayoutConfig.json"));
        Matcher url = Pattern.compile("\"PostMessageUrl\"\\s*:\\s*\"http://localhost:(\\d+)").matcher(config);
        if (!url.find()) {
            throw new IllegalStateException("no PostMessageUrl on localhost in the shipped config");
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(url.group(1))), 0);
        server.createContext("/", exchange -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("collector listening on localhost:" + url.group(1));
    }
}
