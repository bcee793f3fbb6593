/*
 * Any path gets a 200 reply with no body; the handler thread fills the queue that tests drain, and
 * a request without a query shows null in its place.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the SDK's server, on a free port of 127.0.0.1: prints each request it gets
 * (method, path, query, body), keeps it for the tests and answers 200.
 */
public class SdkServer {

	private HttpServer mServer;

	private BlockingQueue<String> mRequests = new LinkedBlockingQueue<String>();

	public SdkServer() throws IOException {

		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
						+ " " + exchange.getRequestURI().getRawQuery()
						+ " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("server got: " + request);
				mRequests.add(request);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	public String getUrl(){
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public BlockingQueue<String> getRequests(){
		return mRequests;
	}

	public void stop(){
		mServer.stop(0);
	}
}
