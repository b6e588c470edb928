/*
 * Stand-in for GitHub, which can't be reached here (see README): a small HTTP server on
 * 127.0.0.1 that serves GET /<owner>/<repo>/zipball/master for the git repositories at
 * <root>/<owner>/<repo>, named by git describe as GitHub names its zipballs.
 *
 * Start: java -cp stubs/target/classes stubs.githubServer <port> <root>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class githubServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // "/owner/repo/zipball/master" splits into "", owner, repo, "zipball", "master".
            String[] path = exchange.getRequestURI().getPath().split("/");
            byte[] body = null;
            // Only a GET for the literal ref master is served, and the zip comes back in this
            // response; GitHub takes any branch, tag or commit in that place and answers with a
            // redirect to its codeload host instead.
            if (exchange.getRequestMethod().equals("GET") && path.length == 5 && path[3].equals("zipball") && path[4].equals("master")) {
                File repo = new File(root, path[1] + File.separator + path[2]);
                String name = path[1] + "-" + path[2];
                byte[] describe = new File(repo, ".git").exists() ? git(repo, "describe", "--tags", "--long", "--always") : null;
                if (describe != null) {
                    name += "-" + new String(describe).trim();
                    body = git(repo, "archive", "--format=zip", "--prefix=" + name + "/", "HEAD");
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name + ".zip");
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * What the git command prints, or null when it fails.
     */
    private static byte[] git(File repo, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("git", "-C", repo.getPath()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
            return process.waitFor() == 0 ? out.toByteArray() : null;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
