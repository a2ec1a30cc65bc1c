/*
 * Sets up one loader start inside the test JVM. The constructor points user.home at a temporary
 * folder and starts a local HTTP server that serves the config properties under /manager/config/
 * and the plug-in jar at every other path. Its fields set the jar's content type, its status, a
 * cut-short length and a held body. start runs a launcher's main on a thread of its own. window,
 * texts and press reach the JavaFX windows through fx, and params, launched and awaitEnd read the
 * outcome from the test plug-in's PARAMS future and from that thread's end.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.callaren.projects.map.client.loader.api.ManagerAppService;
import com.callaren.projects.map.client.manager.ManagerAppPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * One start of the loader in this JVM (Application.launch runs once per JVM): a temporary home,
 * a served config and plug-in jar, and the loader's windows found and answered by their texts.
 */
class LoaderRun {

	final Path home;
	final Properties config = new Properties();
	/**
	 * Counted on each request, so tests can assert whether the loader fetched the config or the
	 * jar, and how often.
	 */
	final AtomicInteger configRequests = new AtomicInteger();
	final AtomicInteger jarRequests = new AtomicInteger();
	String jarType = "application/java-archive";
	int jarStatus = 200;
	boolean jarCutShort;
	/** The jar's body waits for this. */
	CompletableFuture<Void> jarHeld = CompletableFuture.completedFuture(null);
	/**
	 * Built in the constructor as a registered plug-in jar; tests may replace it before start,
	 * since the handler reads the field on each request.
	 */
	byte[] jar;
	final String base;
	/**
	 * Set by start and joined by awaitEnd, so awaitEnd before start would fail with a
	 * NullPointerException.
	 */
	private Thread main;

	LoaderRun() throws Exception {
		this(0);
	}

	/**
	 * Port 0 lets the system pick a free port; a fixed port, as in the IDE start, lets a plug-in
	 * URL that names that port reach this server.
	 */
	LoaderRun(int port) throws Exception {
		home = Files.createTempDirectory("home");
		// The loader's conf, log and cache are expected under this folder; the property stays set
		// for whatever runs later in the JVM.
		System.setProperty("user.home", home.toString());
		jar = pluginJar(true);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// HttpServer picks the context with the longest matching path prefix, so config requests
		// land here and everything else goes to the "/" context.
		server.createContext("/manager/config/", exchange -> {
			configRequests.incrementAndGet();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The properties are written out afresh on every request, so entries changed after
			// construction but before start are the ones served.
			config.store(bout, null);
			exchange.sendResponseHeaders(200, bout.size());
			exchange.getResponseBody().write(bout.toByteArray());
			exchange.close();
		});
		server.createContext("/", exchange -> {
			jarRequests.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", jarType);
			if (jarCutShort) {
				// sent chunked, so the jar ends before the Content-Length it names
				exchange.getResponseHeaders().add("Content-Length", String.valueOf(2 * jar.length));
			}
			// The headers go out before the body waits on jarHeld, so the loader sees the reply
			// begin while the body is held back.
			exchange.sendResponseHeaders(jarStatus, jarCutShort ? 0 : jar.length);
			// Blocks the server thread that handles this exchange until the future is completed.
			jarHeld.join();
			exchange.getResponseBody().write(jar);
			exchange.close();
		});
		server.start();
		// Read back from the bound address because port 0 only gets its real number once bound.
		String root = "http://127.0.0.1:" + server.getAddress().getPort();
		base = root + "/manager/config";
		// Default config: a supported current version 4.2-ci with plug-in version 1.0 at
		// /GISApplet.jar; tests edit these entries before start.
		config.put("supported", "true");
		config.put("mostRecentVersion", "4.2-ci");
		config.put("pluginVersion", "1.0");
		config.put("pluginUrl", root + "/GISApplet.jar");
		config.put("baseUrl", "https://base.test/");
		config.put("phpWs", "https://php.test/");
		config.put("localWs", "https://local.test/");
	}

	/**
	 * Builds an in-memory jar holding the test ManagerAppPlugin class file, read from the test
	 * classpath. When registered is true it also adds the META-INF/services entry that names the
	 * class as a ManagerAppService provider for ServiceLoader; with false the class is there but
	 * no provider is declared.
	 */
	static byte[] pluginJar(boolean registered) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bout)) {
			String name = ManagerAppPlugin.class.getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(name));
			out.write(ManagerAppPlugin.class.getResourceAsStream("/" + name).readAllBytes());
			if (registered) {
				out.putNextEntry(new JarEntry("META-INF/services/" + ManagerAppService.class.getName()));
				out.write(ManagerAppPlugin.class.getName().getBytes());
			}
		}
		return bout.toByteArray();
	}

	/** Writes ~/mapchart-manager-ci.conf, pointing the installed start at the served config. */
	void conf(String... lines) throws Exception {
		List<String> all = new ArrayList<>(List.of(lines));
		// The config URL always goes last, after the caller's lines.
		all.add("managerConfigURL=" + base);
		Files.write(home.resolve("mapchart-manager-ci.conf"), all);
	}

	Path cache() {
		return home.resolve("mapChart Manager (CI)").resolve("cache");
	}

	Path log() {
		return home.resolve("mapchart-manager-ci.log");
	}

	/** The installed start. */
	void start() {
		start(() -> {
			ManagerLauncher.main(new String[0]);
			return null;
		});
	}

	/**
	 * Any exception from the launcher is wrapped and rethrown on that thread, which only ends that
	 * thread, so the test learns of it through its later checks.
	 */
	void start(Callable<?> launcher) {
		main = new Thread(() -> {
			try {
				launcher.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.start();
	}

	Map<String, String> params() throws Exception {
		// PARAMS is static and completes once, so after any run in this JVM has launched the
		// plug-in it stays done; this waits at most 30 seconds and then throws TimeoutException.
		return ManagerAppPlugin.PARAMS.get(30, TimeUnit.SECONDS);
	}

	boolean launched() {
		return ManagerAppPlugin.PARAMS.isDone();
	}

	void awaitEnd() throws Exception {
		// A join with a timeout returns without error, so isAlive decides whether the run counts
		// as ended.
		main.join(30000);
		assertFalse(main.isAlive(), "the program did not end");
	}

	/** Answers the error dialog with Close and gives its texts. */
	String failure() throws Exception {
		Stage error = window("Unable to start the application.");
		String texts = texts(error);
		press(error, "Close");
		awaitEnd();
		assertFalse(launched());
		return texts;
	}

	/** The showing window with a control that holds the text. */
	Stage window(String text) throws Exception {
		// Polls every 100 ms for up to 30 seconds; Platform.runLater throws IllegalStateException
		// until the loader has started the toolkit, and the catch lets the loop retry.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				Stage stage = fx(() -> {
					for (Window window : Window.getWindows()) {
						if (window instanceof Stage && window.isShowing() && !find(window.getScene().getRoot(), text).isEmpty()) {
							return (Stage) window;
						}
					}
					return null;
				});
				if (stage != null) {
					return stage;
				}
			} catch (IllegalStateException e) {
				// toolkit not started yet
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + text);
	}

	/** All texts of the window. */
	String texts(Stage stage) throws Exception {
		// Every string contains the empty string, so this lists the text of every label, button
		// and text input in the tree, one per line.
		return fx(() -> String.join("\n", find(stage.getScene().getRoot(), "")));
	}

	void press(Stage stage, String button) throws Exception {
		fx(() -> {
			// lookup gives null when no button has exactly this text, and the NullPointerException
			// then comes back through fx.
			lookup(stage.getScene().getRoot(), button).fire();
			return null;
		});
	}

	/**
	 * Runs the call on the FX thread and hands its result or exception back through the future;
	 * get wraps a thrown exception in ExecutionException and gives up after 30 seconds with
	 * TimeoutException.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Walks the tree depth first and matches by substring; Labeled covers labels and buttons, and
	 * TextInputControl covers fields and areas.
	 */
	private static List<String> find(Node node, String text) {
		List<String> found = new ArrayList<>();
		String own = node instanceof Labeled ? ((Labeled) node).getText()
				: node instanceof TextInputControl ? ((TextInputControl) node).getText() : null;
		if (own != null && own.contains(text)) {
			found.add(own);
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				found.addAll(find(child, text));
			}
		}
		return found;
	}

	/**
	 * Unlike find, this needs the button text to be exactly equal and returns the first ButtonBase
	 * found depth first.
	 */
	private static ButtonBase lookup(Node node, String text) {
		if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText())) {
			return (ButtonBase) node;
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				ButtonBase found = lookup(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
