package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's servers (version check, package download, voice upload, sounds), which
 * can't be had here. It serves the files of one folder, with HEAD and single Range requests, and
 * stores the bytes POSTed to UPLOAD_PATH as a new file in that folder, answering where it is
 * served. It computes nothing of the game's. Optionally it sends at most a given number of bytes a
 * second on each answer, as a slow network would.
 *
 * Start: java stubs/gameserver/GameServer.java PORT FOLDER [BYTES_A_SECOND]
 */
public class GameServer {
	public static final String UPLOAD_PATH = "/tapfaster/uploadfile";

	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		start(Integer.parseInt(args[0]), folder, args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("serving " + folder.getAbsolutePath() + " on port " + args[0]);
	}

	public static HttpServer start(int port, File folder, int bytesPerSecond) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder, bytesPerSecond);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File folder, int bytesPerSecond)
			throws IOException, InterruptedException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && UPLOAD_PATH.equals(path)) {
			File upload = File.createTempFile("upload", ".dat", folder);
			Files.copy(exchange.getRequestBody(), upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
			String where = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + upload.getName();
			byte[] answer = ("{\"url\": \"" + where + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			return;
		}
		File file = new File(folder, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring("bytes=".length()).split("-", 2);
			start = Long.parseLong(ends[0]);
			if (!ends[1].isEmpty()) {
				end = Math.min(Long.parseLong(ends[1]), end);
			}
			if (start > end) {
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		long count = end - start + 1;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, count);
		// a tenth of the rate every tenth of a second
		byte[] buffer = new byte[bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : 8192];
		OutputStream out = exchange.getResponseBody();
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			while (count > 0) {
				int readNum = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				out.write(buffer, 0, readNum);
				out.flush();
				count -= readNum;
				if (bytesPerSecond > 0) {
					Thread.sleep(100);
				}
			}
		}
	}
}
