/*
 * Runs the FreshUpdate Cordova plug-in inside a Robolectric-built MainActivity against an update
 * server that runs as a separate Java process and serves versions from a temporary releases
 * folder. Each test publishes version folders with publish, builds the app with start, and takes
 * the plug-in from the web view's plugin manager. It then calls the plug-in's actions through exec
 * and blocks on a Callback queue for the answers. quiet polls every thread's stack until no
 * FreshUpdate.run frame is left, so assertions and teardown don't overlap an update that is still
 * running.
 */
package com.elnomex.freshupdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each job of the plug-in, started by the example Cordova app, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class FreshUpdateTest {
  /** The port that the example app's www/settings.config names. */
  private static final int PORT = 8765;

  /**
   * A new folder for each test; its root is handed to the server, and each subfolder is one
   * published version.
   */
  @Rule public TemporaryFolder releases = new TemporaryFolder();
  /**
   * Stays null in tests that never call serve, which is why stopServer checks it.
   */
  private Process server;

  /** Keeps what the plug-in answers, NO_RESULT aside. */
  static class Callback extends CallbackContext {
    final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    Callback() { super("test", null); }

    @Override public void sendPluginResult(PluginResult result) {
      // NO_RESULT answers are dropped, so next() only ever returns a real answer.
      if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
        results.add(result);
      }
    }

    String next() throws InterruptedException {
      // The plug-in answers on another thread, so this waits up to 60 s; a timeout gives null and
      // fails with "no answer".
      PluginResult result = results.poll(60, TimeUnit.SECONDS);
      assertNotNull("no answer", result);
      return result.getStrMessage();
    }
  }

  /** Starts the stand-in as a user does, on this test's releases folder. */
  private void serve() throws Exception {
    // Launches the server source file with the test's own JVM, using a path relative to the
    // working directory, so the tests must run from the project root; inheritIO puts the server's
    // output in the test log.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
        String.valueOf(PORT), releases.getRoot().getPath()).inheritIO().start();
    // A successful connect means the server is listening; it retries every 100 ms and rethrows the
    // last IOException after 301 attempts, about 30 s.
    for (int i = 0; ; i++) {
      try (Socket socket = new Socket("127.0.0.1", PORT)) {
        return;
      } catch (IOException e) {
        if (i == 300) throw e;
        Thread.sleep(100);
      }
    }
  }

  /** Waits until no update thread runs. */
  private static void quiet() throws InterruptedException {
    // Gives up after 1200 rounds of 50 ms (about 60 s) and returns without failing, even if an
    // update thread is still running.
    for (int i = 0; i < 1200 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .anyMatch(f -> f.getClassName().equals(FreshUpdate.class.getName()) && f.getMethodName().equals("run")); i++) {
      Thread.sleep(50);
    }
  }

  @After
  public void stopServer() throws Exception {
    // Lets a running update finish before its server disappears.
    quiet();
    if (server != null) {
      server.destroy();
      // Waiting for exit frees port 8765 before the next test's serve binds it again.
      server.waitFor();
    }
  }

  /**
   * pathsAndTexts alternates a relative path and its content, e.g. ("www/index.html", "A page")
   * writes <releases>/<version>/www/index.html; an odd count throws at i + 1.
   */
  private void publish(String version, String metaData, String... pathsAndTexts) throws IOException {
    File dir = new File(releases.getRoot(), version);
    for (int i = 0; i < pathsAndTexts.length; i += 2) {
      File file = new File(dir, pathsAndTexts[i]);
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), pathsAndTexts[i + 1]);
    }
    // With null, no meta_data file is written, and the server then reports "{}" as the metadata.
    if (metaData != null) {
      Files.writeString(new File(dir, "meta_data").toPath(), metaData);
    }
  }

  private static MainActivity start() {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the main-looper tasks queued during setup so the first page load has been issued.
    shadowOf(Looper.getMainLooper()).idle();
    return app;
  }

  private static FreshUpdate plugin(MainActivity app) {
    return (FreshUpdate) app.webView().getPluginManager().getPlugin("FreshUpdate");
  }

  private static Callback exec(FreshUpdate plugin, String action, String... args) throws Exception {
    Callback callback = new Callback();
    assertTrue(plugin.execute(action, new JSONArray(args), callback));
    return callback;
  }

  private static String call(FreshUpdate plugin, String action) throws Exception {
    return exec(plugin, action).next();
  }

  /** check_updates, answered by UPDATE_SUCCESS. */
  private static String update(FreshUpdate plugin) throws Exception {
    // The listener is registered before check_updates so the event can't fire unheard.
    Callback success = exec(plugin, "register_fu_event", "UPDATE_SUCCESS");
    exec(plugin, "check_updates", "appid");
    return success.next();
  }

  private static String lastUrl(MainActivity app) {
    // Pending loads are queued on the main looper and only reach the WebView once it idles.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf((WebView) app.webView().getView()).getLastLoadedUrl();
  }

  private static String md5(String text) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  private static File vaultEntry(MainActivity app, String text) throws Exception {
    String md5 = md5(text);
    // Vault entries sit under a folder named by the first two hex digits of their MD5, e.g. an MD5
    // starting "3f" lies in vault/3f/.
    return new File(app.getDir("vault", 0), md5.substring(0, 2) + "/" + md5);
  }

  @Test
  public void startUpSendsTheBundledPageToTheFreshOne() throws Exception {
    serve();
    MainActivity app = start();
    FreshUpdate plugin = plugin(app);
    // Reports the bundled index as started; the plug-in is expected to reload it with appid,
    // fu_version=null (nothing deployed yet), the app version and ftue=1.
    app.webView().postMessage("onPageStarted", FreshUpdate.INDEX_URL);
    String url = lastUrl(app);
    assertTrue(url, url.matches(
        "file:///android_asset/www/index\\.html\\?appid=[0-9a-f]{32}&fu_version=null&version=1\\.2\\.3&ftue=1"));
    // Only the index URL is taken over; for other pages the plug-in returns null from
    // shouldAllowNavigation, leaving the decision to Cordova.
    assertTrue(plugin.onOverrideUrlLoading(FreshUpdate.INDEX_URL));
    assertFalse(plugin.onOverrideUrlLoading("file:///android_asset/www/page.html"));
    assertEquals(Boolean.FALSE, plugin.shouldAllowNavigation(FreshUpdate.INDEX_URL));
    assertNull(plugin.shouldAllowNavigation("file:///android_asset/www/page.html"));
  }

  @Test
  public void checkUpdatesDeploysTheNewestVersionAndDropsTheOneBeforeThePrevious() throws Exception {
    serve();
    MainActivity app = start();
    FreshUpdate plugin = plugin(app);
    // Lets the start-up check finish first, otherwise it could deploy A before update() registers
    // its listener.
    quiet();
    publish("A", "{\"n\":1}", "www/index.html", "A page", "www/a.js", "only in A", "www/shared.js", "in all");
    assertEquals("{\"n\":1}", update(plugin));
    File index = new File(app.getDir("A", 0), "www/index.html");
    // Deployed files are symbolic links that still read back as the published text.
    assertTrue(Files.isSymbolicLink(index.toPath()));
    assertEquals("A page", Files.readString(index.toPath()));
    exec(plugin, "reload_app");
    String url = lastUrl(app);
    assertTrue(url, url.startsWith(app.getDir("A", 0).toURI() + "www/index.html?appid="));
    assertTrue(url.contains("&fu_version=A&"));
    assertEquals("A", call(plugin, "get_fu_version"));

    publish("B", null, "www/index.html", "B page", "www/shared.js", "in all");
    // B has no meta_data, so the event carries "{}".
    assertEquals("{}", update(plugin));
    exec(plugin, "reload_app");
    assertEquals("B", call(plugin, "get_fu_version"));
    // a link left in C's folder whose target is gone is replaced
    File stale = new File(app.getDir("C", 0), "www/index.html");
    stale.getParentFile().mkdirs();
    Files.createSymbolicLink(stale.toPath(), new File(releases.getRoot(), "gone").toPath());
    publish("C", null, "www/index.html", "C page", "www/shared.js", "in all");
    update(plugin);
    assertEquals("C page", Files.readString(stale.toPath()));
    // Once C is deployed, A is two versions back: its file is gone from the vault while the file
    // shared by all versions stays.
    assertFalse(vaultEntry(app, "only in A").exists());
    assertTrue(vaultEntry(app, "in all").exists());
  }

  @Test
  public void aFailedCheckFiresUpdateFailedAndIsRetried() throws Exception {
    MainActivity app = start();
    FreshUpdate plugin = plugin(app);
    // the check that start-up began finds no server
    exec(plugin, "register_fu_event", "UPDATE_FAILED").next();
    Callback success = exec(plugin, "register_fu_event", "UPDATE_SUCCESS");
    serve();
    assertEquals("{}", success.next());
    quiet();

    // a manifest path that leaves the version's folder is refused
    publish("Z", null, "www/index.html", "Z page");
    File manifest = new File(app.getDir("vault", 0), "Z.manifest");
    // A manifest already in the vault for Z names a path that climbs out of Z's folder; the check
    // must fail and write nothing outside it.
    Files.writeString(manifest.toPath(), md5("Z page") + " ../escaped.html\n");
    Callback failed = exec(plugin, "register_fu_event", "UPDATE_FAILED");
    success = exec(plugin, "register_fu_event", "UPDATE_SUCCESS");
    exec(plugin, "check_updates", "appid");
    failed.next();
    assertFalse(new File(app.getDir("Z", 0).getParentFile(), "escaped.html").exists());
    // With the bad manifest removed, the retried check can succeed, which success.next() waits
    // for.
    manifest.delete();
    success.next();
  }

  @Test
  @Config(qualifiers = "tr")
  public void infoActionsAnswerAndANewStartReadsTheFreshSettings() throws Exception {
    serve();
    MainActivity app = start();
    FreshUpdate plugin = plugin(app);
    String appid = call(plugin, "get_appid");
    assertTrue(appid.matches("[0-9a-f]{32}"));
    // The appid is 32 hex digits and stays the same across calls.
    assertEquals(appid, call(plugin, "get_appid"));
    assertEquals("1.2.3", call(plugin, "get_app_version"));
    assertEquals("{ \"appid\" : \"" + appid + "\", \"fu_version\" : \"null\" }", call(plugin, "get_init_info"));
    // Comes from the bundled www/settings.config while no version is deployed.
    assertEquals("http://app.example/", call(plugin, "get_app_url"));
    quiet();
    // A ships its own settings.config, and a new start is expected to read the deployed copy.
    publish("A", null, "www/index.html", "A page", "www/settings.config", "freshapp_url: http://fresh.example/");
    update(plugin);

    plugin = plugin(start());
    assertEquals("http://fresh.example/", call(plugin, "get_app_url"));
    assertEquals(appid, call(plugin, "get_appid"));
    assertEquals("A", call(plugin, "get_fu_version"));
    // a version whose files are gone is forgotten
    new FreshUtils().removeRecursively(new File(releases.getRoot(), "A").getPath());
    new File(app.getDir("A", 0), "www/index.html").delete();
    plugin = plugin(start());
    assertNull(call(plugin, "get_fu_version"));
    assertEquals("http://app.example/", call(plugin, "get_app_url"));
  }

  @Test
  public void settingsKeepAValueWithAColonAndSkipALineWithNone() {
    FreshSettings settings = new FreshSettings(new BufferedReader(new StringReader(
        "no colon here\nfreshapp_url: http://host:8080/app\n")));
    assertEquals("http://host:8080/app", settings.getFreshAppUrl());
    assertNull(settings.getData("no colon here"));
  }
}
