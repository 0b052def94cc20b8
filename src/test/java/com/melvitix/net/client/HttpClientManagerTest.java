/*
 * Robolectric tests that drive the process-wide HttpClient against local JDK HttpServer or
 * HttpsServer instances on loopback. One covers JSON posts: parsing into a typed object, raw text,
 * error status and the stored session cookie. One covers cancelling calls by tag, both before the
 * response and during the body read. One covers trusting a self-signed certificate through
 * configureSsl. Callbacks write into shared arrays that the test polls through AppHost. The
 * client, the manager and the static session cookie are shared, so state set by one test stays for
 * later tests in the same process.
 */
package com.melvitix.net.client;

import com.melvitix.net.HttpClient;
import com.melvitix.net.callback.ResultCallback;
import com.melvitix.net.callback.StreamCallback;
import com.melvitix.payment.AppHost;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpClientManagerTest {

	/** A body the typed callback asks for. */
	public static class Trade {
		/**
		 * The field names equal the JSON keys in TRADE, and the assertions expect the typed
		 * callback to fill them from that body.
		 */
		String out_trade_no;
		long total_fee;
	}

	private static final String TRADE = "{\"out_trade_no\":\"T1\",\"total_fee\":1250}";
	/**
	 * The context argument is not used by getInstance; the returned singleton is shared by every
	 * test.
	 */
	private final HttpClient client = HttpClient.getInstance(RuntimeEnvironment.getApplication());
	/**
	 * A cached pool lets a handler block on the latch while other requests are still served.
	 * stop() shuts it down.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;

	@After
	public void stop() {
		// Stopping with a delay of 0 closes the server at once, so each test binds a fresh port.
		server.stop(0);
		pool.shutdownNow();
	}

	@Test
	public void postParsesTypedBodyPassesRawTextKeepsSessionAndReportsErrorStatus() throws Exception {
		// Port 0 lets the system pick a free port, and start() reads it back into base.
		start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), "http");
		server.createContext("/trade", exchange -> {
			// Two cookies are sent, and the final assertion expects only the JSESSIONID pair to be
			// kept, ending with ';'.
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "lang=zh; Path=/");
			reply(exchange, 200, TRADE);
		});
		// A 503 reply whose body the error callback is expected to carry as its message.
		server.createContext("/busy", exchange -> reply(exchange, 503, "服务器忙"));
		Object[] got = new Object[3];
		client.post(base + "/trade", 1, "{}", new ResultCallback<Trade>() {
			public void onError(Request request, Exception e) {
				got[0] = e;
			}

			public void onResponse(Trade response) {
				got[0] = response;
			}
		});
		client.post(base + "/trade", 2, "{}", into(got, 1));
		client.post(base + "/busy", 3, "{}", into(got, 2));
		// All three posts run concurrently, so the test waits until each slot is filled, bounded
		// by 10000.
		assertTrue(AppHost.runUntil(10000, () -> got[0] != null && got[1] != null && got[2] != null));
		assertEquals("T1", ((Trade) got[0]).out_trade_no);
		assertEquals(1250, ((Trade) got[0]).total_fee);
		assertEquals(TRADE, got[1]);
		// A non-success status reaches onError, with the response body as the exception message.
		assertEquals("error 服务器忙", got[2]);
		assertEquals("JSESSIONID=abc;", HttpClientManager.sessionCookie);
	}

	@Test
	public void cancelStopsOnlyTheDownloadsWithThatTag() throws Exception {
		start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), "http");
		// Holds both downloads on the server until after cancel(1005), so that call is cancelled
		// while still in flight. The handler waits at most 5 seconds.
		CountDownLatch release = new CountDownLatch(1);
		server.createContext("/app.apk", exchange -> {
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			reply(exchange, 200, "package");
		});
		String[] got = new String[2];
		// With null params the URL is used unchanged.
		client.request(base + "/app.apk", 1005, null, stream(got, 0));
		client.request(base + "/app.apk", 1006, null, stream(got, 1));
		client.cancel(1005);
		release.countDown();
		assertTrue(AppHost.runUntil(10000, () -> got[1] != null));
		// Gives any late callback for tag 1005 time to arrive before the null check.
		AppHost.run(300);
		// null means the cancelled call reached neither onResponse nor onError.
		assertNull(got[0]);
		assertEquals("package", got[1]);

		// Cancelled while its body is being read: what the connection has buffered is not handed on.
		client.request(base + "/app.apk", 1007, null, new StreamCallback() {
			public void onError(Request request, Exception e) {
			}

			public void onResponse(InputStream in) {
				try {
					// Reading one byte first makes sure the body is already streaming when the
					// cancel happens.
					in.read();
					client.cancel(1007);
					got[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					got[0] = "error " + e.getMessage();
				}
			}
		});
		assertTrue(AppHost.runUntil(10000, () -> got[0] != null));
		// The rest of the read is expected to fail with an IOException whose message is
		// "Canceled".
		assertEquals("error Canceled", got[0]);
	}

	@Test
	public void configureSslTrustsImportedCertificateAndRecordsIt() throws Exception {
		// nanoTime keeps the keystore name unique across runs.
		File store = new File(System.getProperty("java.io.tmpdir"), "local-" + System.nanoTime() + ".p12");
		// keytool builds an EC key pair with a self-signed certificate whose name and SAN are
		// localhost, so a hostname check against base passes once the certificate is trusted.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "local", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero exit code means the keystore was not written.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		// The file is no longer needed once the keystore is in memory.
		store.delete();
		X509Certificate certificate = (X509Certificate) keys.getCertificate("local");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The server only presents its own certificate, so only key managers are set; null takes
		// the defaults for the rest.
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		start(https, "https");
		server.createContext("/pay", exchange -> reply(exchange, 200, TRADE));

		String[] got = new String[2];
		client.post(base + "/pay", 1, "{}", into(got, 0));
		assertTrue(AppHost.runUntil(10000, () -> got[0] != null));
		// Before configureSsl, the self-signed certificate is not trusted and the post must end in
		// onError.
		assertTrue(got[0], got[0].startsWith("error"));

		HttpClientManager manager = HttpClientManager.getInstance();
		// Only the certificate stream is passed; the other three arguments are null.
		manager.configureSsl(new InputStream[] {new ByteArrayInputStream(certificate.getEncoded())}, null, null, null);
		client.post(base + "/pay", 2, "{}", into(got, 1));
		assertTrue(AppHost.runUntil(10000, () -> got[1] != null));
		assertEquals(TRADE, got[1]);
		StringBuilder sha1 = new StringBuilder();
		// SHA-1 over the DER encoding as uppercase two-digit hex, so byte 0x0a becomes "0A",
		// matching how the manager is expected to record it.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) sha1.append(String.format("%02X", b));
		// Reads the manager's private lists by name, so renaming those fields breaks this test.
		assertTrue(recorded(manager, "certificates").contains(certificate));
		assertTrue(recorded(manager, "certificateHashes").contains(sha1.toString()));
	}

	private void start(HttpServer server, String scheme) {
		this.server = server;
		server.setExecutor(pool);
		server.start();
		// base uses the name localhost rather than the IP address, so it matches the certificate's
		// SAN.
		base = scheme + "://localhost:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The exact length is sent as a fixed Content-Length. Closing the body stream completes
		// the exchange.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Puts the raw body, or "error " and the message, into got[i]. */
	private static ResultCallback<String> into(Object[] got, int i) {
		return new ResultCallback<String>() {
			public void onError(Request request, Exception e) {
				got[i] = "error " + e.getMessage();
			}

			public void onResponse(String response) {
				got[i] = response;
			}
		};
	}

	/**
	 * Reads the whole body into got[i] as UTF-8. A read failure is stored as "error " plus the
	 * message.
	 */
	private static StreamCallback stream(String[] got, int i) {
		return new StreamCallback() {
			public void onError(Request request, Exception e) {
				got[i] = "error " + e.getMessage();
			}

			public void onResponse(InputStream in) {
				try {
					got[i] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					got[i] = "error " + e.getMessage();
				}
			}
		};
	}

	private static List<?> recorded(HttpClientManager manager, String name) throws Exception {
		Field field = HttpClientManager.class.getDeclaredField(name);
		field.setAccessible(true);
		// The field value is cast to List without checking the element type; callers only test
		// membership.
		return (List<?>) field.get(manager);
	}
}
