package skynet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Skynet status service, which cannot be had here. It answers a GET carrying id
 * and date parameters with the first line of the status file FOLDER/ID.DATE, or -1 when there is
 * none yet; an empty file gives an empty reply. It listens on the loopback address only.
 * Usage: java -cp husky.jar skynet.StatusServer PORT FOLDER (port 0 picks a free one).
 */
public class StatusServer {

	private final HttpServer server;

	private final File folder;

	public StatusServer(int port, File folder) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String id = params.get("id");
		String date = params.get("date");
		int code = 200;
		String reply;
		if (!"GET".equals(exchange.getRequestMethod()) || id == null || date == null) {
			code = 400;
			reply = "GET with id and date wanted";
		} else {
			// Only the last part of ID.DATE is used, so no request reaches outside the folder.
			File file = new File(folder, new File(id + "." + date).getName());
			reply = "-1";
			if (file.isFile()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					String line = reader.readLine();
					reply = line == null ? "" : line;
				}
			}
		}
		byte[] body = (reply.isEmpty() ? "" : reply + "\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: StatusServer PORT FOLDER");
			System.exit(255);
		}
		StatusServer server = new StatusServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on 127.0.0.1:" + server.getPort() + ", status files in " + args[1]);
	}
}
