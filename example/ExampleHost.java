// The host's part, played for the example: loads the iTunes plug-in for this user the way the media
// server does, and serves its tree over HTTP on 127.0.0.1 (port from -Dport, default 8080).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvatro.calypso.CalypsoRequest;
import com.torvatro.calypso.Root;
import com.torvatro.calypso.TreeNode;
import com.torvatro.iTunes.iTunesFactory;
import com.torvatro.plugin.PluginRoot;
import com.torvatro.server.HTTPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Every request under PREFIX is answered here. The remainder of its path is resolved from the
 * server root by find, so the loaded share and everything below it can be reached.
 */
public class ExampleHost
{
    /**
     * This matches the "/TiVoConnect" that printAsItem writes into each item's Url, so the links
     * in a listing come back to this context.
     */
    private static final String PREFIX = "/TiVoConnect";

    public static void main(String[] args) throws IOException
    {
        // A null root means there is no library for the user, and the host exits with status 1
        // before any server is started.
        PluginRoot root = new iTunesFactory().makePluginForUser(System.getProperty("user.name"));
        if (root == null) {
            System.err.println("No iTunes library found.");
            System.exit(1);
        }
        int port = Integer.getInteger("port", 8080);
        // A backlog of 0 lets the system pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, ExampleHost::handle);
        server.start();
        // The share is stopped when the JVM exits, which takes it off the server root's items.
        Runtime.getRuntime().addShutdownHook(new Thread(root::stop));
        TreeNode share = (TreeNode) root;
        System.out.println("Sharing " + share.getName() + " at http://127.0.0.1:" + port + PREFIX
                           + share.getURLEncodedPath());
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try {
            // The context matches on PREFIX, so the raw path starts with it. Only the rest is
            // resolved, and a bare "/TiVoConnect" gives the root itself.
            TreeNode node = find(exchange.getRequestURI().getRawPath().substring(PREFIX.length()));
            if (node == null) {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (node.isContainer()) {
                StringWriter xml = new StringWriter();
                PrintWriter pw = new PrintWriter(xml);
                pw.print("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<TiVoContainer>\n");
                // Each child writes its own Item element into the listing.
                for (Iterator i = node.getItems().iterator(); i.hasNext();) {
                    ((TreeNode) i.next()).printAsItem(pw);
                }
                pw.print("</TiVoContainer>\n");
                pw.flush();
                // The bytes are encoded as ISO-8859-1 to agree with the encoding declared in the
                // XML header.
                send(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.ISO_8859_1));
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                // For HEAD, the item's headers are computed as for a play from position 0. Each is
                // a "Name: value" string, split at its first ": " only, so colons in the value
                // survive.
                for (String header : node.getHeadersForRequest(new CalypsoRequest(0))) {
                    String[] nameValue = header.split(": ", 2);
                    exchange.getResponseHeaders().add(nameValue[0], nameValue[1]);
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                // Every other method plays the item from the Seek position in the query.
                play(exchange, node.getResponse(new CalypsoRequest(seek(exchange.getRequestURI().getRawQuery()))));
            }
        } catch (Exception e) {
            System.err.println("ExampleHost: " + exchange.getRequestURI() + ": " + e);
            // getResponseCode stays -1 until headers are sent. After that, a failure can only be
            // logged and the exchange closed.
            if (exchange.getResponseCode() == -1) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            // Closing always runs, so each exchange ends even after a failure.
            exchange.close();
        }
    }

    /** The node at the path, each URL-decoded component matched by a child's hasPathComponent. */
    private static TreeNode find(String path) throws IOException
    {
        // Empty components, from the leading slash or doubled slashes, are skipped, so "" or "/"
        // resolves to the root.
        TreeNode node = Root.getRoot();
        for (String component : path.split("/")) {
            if (component.isEmpty()) {
                continue;
            }
            // URLDecoder also turns '+' into a space. getURLEncodedPath writes spaces as %20, so
            // both forms decode alike.
            String name = URLDecoder.decode(component, StandardCharsets.UTF_8);
            TreeNode match = null;
            if (node.isContainer()) {
                // The first child whose hasPathComponent accepts the name wins.
                for (Iterator i = node.getItems().iterator(); i.hasNext() && match == null;) {
                    TreeNode child = (TreeNode) i.next();
                    match = child.hasPathComponent(name) ? child : null;
                }
            }
            // When no child matches, or the current node is not a container, the path leads
            // nowhere and handle answers 404.
            if (match == null) {
                return null;
            }
            node = match;
        }
        return node;
    }

    /**
     * The first "Seek=" parameter of the raw query gives the position in ms, and 0 is used when
     * there is none. For example, "Seek=2500&x=1" gives 2500. A non-numeric value throws
     * NumberFormatException, which handle turns into a 500.
     */
    private static long seek(String query)
    {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("Seek=")) {
                    return Long.parseLong(parameter.substring(5));
                }
            }
        }
        return 0;
    }

    private static void play(HttpExchange exchange, HTTPResponse response) throws IOException
    {
        if (response.getContentType() != null) {
            // The response's own headers are copied after this. Since set replaces a value, a
            // Content-Type among them would win.
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        InputStream body = response.getInputStream();
        if (body == null) {
            // With no body, only the status and headers are sent.
            exchange.sendResponseHeaders(response.getReturnCode(), -1);
            return;
        }
        long length = response.getContentLength();
        // An unknown (negative) length becomes 0, which HttpServer sends as a chunked body.
        exchange.sendResponseHeaders(response.getReturnCode(), length >= 0 ? length : 0);
        // Both the item's stream and the exchange's body are closed even when the copy fails.
        try (body; OutputStream out = exchange.getResponseBody()) {
            body.transferTo(out);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HEAD gets the status and headers with no body. Other methods get the whole body at a
        // fixed length.
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
