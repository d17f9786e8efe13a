// A stand-in for the Cardinal 825 indicator, a device that cannot be had here.
// It is not part of the program: it lets the program's session be run on this machine.
//
//   java stubs/Indicator825.java [port] [imagePort] [webRoot]
//
// Listens on 127.0.0.1:port (default 1100), one client at a time. On connect it sends
// the login request "!", then an idle "Z" once a second. Each line read from standard
// input is sent as one framed command (STX, the line, ETX). Each CR-terminated message
// from the program is printed as it came. With an imagePort other than 0 it also serves
// webRoot/fnt/NAME and webRoot/img/PATH over HTTP on 127.0.0.1:imagePort.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Indicator825 {
	static final int STX = 2;
	static final int ETX = 3;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1100;
		int imagePort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		String webRoot = args.length > 2 ? args[2] : ".";

		if (imagePort != 0) {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), imagePort), 0);
			http.createContext("/fnt/", ex -> serve(ex, webRoot));
			http.createContext("/img/", ex -> serve(ex, webRoot));
			http.start();
			System.out.println("serving " + new File(webRoot).getAbsolutePath() + " on 127.0.0.1:" + imagePort);
		}

		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread stdin = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (IOException e) {
				System.out.println("stdin " + e);
			}
		});
		stdin.setDaemon(true);
		stdin.start();

		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		System.out.println("listening on 127.0.0.1:" + port);
		while (true) {
			Socket client = server.accept();
			System.out.println("client " + client.getRemoteSocketAddress());
			Thread reader = new Thread(() -> printMessages(client));
			reader.setDaemon(true);
			reader.start();
			try {
				OutputStream out = client.getOutputStream();
				send(out, "!");
				long idle = System.currentTimeMillis() + 1000;
				while (reader.isAlive()) {
					String line = lines.poll(100, TimeUnit.MILLISECONDS);
					if (line != null) {
						send(out, line);
					}
					if (System.currentTimeMillis() >= idle) {
						send(out, "Z");
						idle += 1000;
					}
				}
			} catch (IOException e) {
				System.out.println("send " + e);
			}
			client.close();
			System.out.println("client left");
		}
	}

	static void send(OutputStream out, String command) throws IOException {
		out.write(STX);
		out.write(command.getBytes("ISO-8859-1"));
		out.write(ETX);
		out.flush();
	}

	// prints each CR-terminated message from the program, one to a line
	static void printMessages(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder msg = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\r') {
					System.out.println(msg);
					msg.setLength(0);
				} else {
					msg.append((char) c);
				}
			}
		} catch (IOException e) {
			System.out.println("read " + e);
		}
	}

	static void serve(HttpExchange ex, String webRoot) throws IOException {
		File file = new File(webRoot, ex.getRequestURI().getPath());
		System.out.println("GET " + ex.getRequestURI().getPath() + (file.isFile() ? "" : " 404"));
		if (file.isFile()) {
			byte[] body = Files.readAllBytes(file.toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		ex.close();
	}
}
