// Stand-in of the IP-lookup service that the plug-in asks for a player's country: GET /json/<ip> answers
// {"status":"success","countryCode":"…"} from a file of CIDR blocks, one "block country" a line, else {"status":"fail"}.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public final class IpLookup {
    private IpLookup() {
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port, Path ranges) throws IOException {
        List<String[]> blocks = Files.readAllLines(ranges).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).map(line -> line.trim().split("\\s+")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/json/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/json/".length());
            String answer = blocks.stream().filter(block -> contains(block[0], ip)).findFirst()
                    .map(block -> "{\"status\":\"success\",\"countryCode\":\"" + block[1] + "\"}").orElse("{\"status\":\"fail\"}");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static boolean contains(String cidr, String ip) {
        try {
            String[] parts = cidr.split("/");
            byte[] block = InetAddress.getByName(parts[0]).getAddress();
            byte[] address = InetAddress.getByName(ip).getAddress();
            if (block.length != address.length) return false;
            for (int bit = 0; bit < Integer.parseInt(parts[1]); bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((block[bit / 8] & mask) != (address[bit / 8] & mask)) return false;
            }
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Arguments: the port, 8092 if not given, and the ranges file, stubs/ip-ranges.txt if not given. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/ip-ranges.txt"));
        System.out.println("IP-lookup stand-in: ip_lookup.url http://localhost:" + port + "/json/");
    }
}
