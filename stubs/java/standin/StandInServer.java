package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Stand-in for the servers that raw cfg names: one HTTP server on 127.0.0.1 with the net card
 * service, the bind server, the order service and the business service at cfg's paths.
 * Run: java standin.StandInServer [port]; without a port it takes raw cfg's PORT.
 */
public class StandInServer {

	/** One service of the server: the request body in, the response body out. */
	public interface Service {
		byte[] handle(byte[] body) throws Exception;
	}

	private final HttpServer server;

	private StandInServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free port. */
	public static StandInServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		add(server, "/netupcard", new NetCardService());
		add(server, "/bind", new BindService());
		add(server, "/mpi", new OrderService());
		add(server, "/business", new BusinessService());
		server.start();
		return new StandInServer(server);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The base URL, such as http://127.0.0.1:18583 */
	public String url() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void add(HttpServer server, String path, final Service service) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					InputStream in = exchange.getRequestBody();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						body.write(buf, 0, n);
					}
					byte[] out = service.handle(body.toByteArray());
					exchange.sendResponseHeaders(200, out.length);
					OutputStream os = exchange.getResponseBody();
					os.write(out);
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						exchange.sendResponseHeaders(500, -1);
					} catch (Exception ignored) {
					}
				} finally {
					exchange.close();
				}
			}
		});
	}

	public static void main(String[] args) throws Exception {
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			String cfg = new String(Files.readAllBytes(Paths.get("src/main/res/raw/cfg")),
					StandardCharsets.UTF_8);
			port = new JSONObject(cfg).getInt("PORT");
		}
		StandInServer server = start(port);
		System.out.println("stand-in server on " + server.url());
	}
}
