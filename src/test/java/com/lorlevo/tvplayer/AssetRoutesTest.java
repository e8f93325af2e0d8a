/*
 * Checks AssetRoutes against maps built in memory. withAssets zips name and content pairs under
 * assets/ into a temporary apk and adds it to an AssetManager, and routes puts the given JSON
 * first as player-assets.json so AssetRoutes reads it when constructed. The tests cover serving
 * and 503 answers, a missing map, refusal of the whole map for any bad entry or a 161st entry, and
 * the byte cap of readUtf8.
 */
package com.lorlevo.tvplayer;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class AssetRoutesTest {
  /** Adds files (name, content, name, content, ...) to a new or given AssetManager, as an apk. */
  static AssetManager withAssets(AssetManager manager, String... files) throws Exception {
    // Made reflectively when none is given; MainActivityTest passes the activity's own manager, so
    // the new apk sits beside the app's real assets.
    if (manager == null) manager = AssetManager.class.getConstructor().newInstance();
    Path apk = Files.createTempFile("assets", ".apk");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
      // files is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException at files[i +
      // 1].
      for (int i = 0; i < files.length; i += 2) {
        zip.putNextEntry(new ZipEntry("assets/" + files[i]));
        zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    // Runs only after the try block has closed the zip, so the apk's central directory is written
    // before the path is added.
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(manager, apk.toString());
    return manager;
  }

  private static AssetRoutes routes(String map, String... files) throws Exception {
    // The map takes the first two slots and the caller's pairs follow, e.g. ("{}", "a", "x")
    // becomes player-assets.json, {}, a, x.
    String[] all = new String[files.length + 2];
    all[0] = "player-assets.json";
    all[1] = map;
    System.arraycopy(files, 0, all, 2, files.length);
    return new AssetRoutes(withAssets(null, all));
  }

  @Test
  public void servesListedPathsAndGives503ForAnAssetThatCannotBeOpened() throws Exception {
    // The second entry names an asset the apk lacks, so its route exists but opening fails; its
    // lowercase utf-8 encoding is accepted, while ISO-8859-1 below is refused.
    AssetRoutes routes = routes("{\"/a.js\": {\"asset\": \"web/a.js\", \"mime\": \"text/javascript\"},"
        + " \"/gone.css\": {\"asset\": \"gone.css\", \"mime\": \"text/css\", \"encoding\": \"utf-8\"}}",
        "web/a.js", "run()");
    WebResourceResponse served = routes.intercept("/a.js");
    assertEquals(200, served.getStatusCode());
    assertEquals("text/javascript", served.getMimeType());
    assertNull(served.getEncoding());
    assertEquals("run()", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
    WebResourceResponse gone = routes.intercept("/gone.css");
    assertEquals(503, gone.getStatusCode());
    assertNull(gone.getData());
  }

  @Test
  public void withoutAMapNothingMatches() throws Exception {
    // The apk has assets but no player-assets.json, so construction succeeds and every path gives
    // null.
    assertNull(new AssetRoutes(withAssets(null, "other.json", "{}")).intercept("/"));
  }

  @Test
  public void refusesTheWholeMapForAnyInvalidEntry() throws Exception {
    String good = "\"/ok\": {\"asset\": \"ok.css\", \"mime\": \"text/css\"}, ";
    String[] entries = {
      "\"relative\": {\"asset\": \"a\", \"mime\": \"text/css\"}",
      "\"/a?b\": {\"asset\": \"a\", \"mime\": \"text/css\"}",
      "\"/a#b\": {\"asset\": \"a\", \"mime\": \"text/css\"}",
      "\"/" + "p".repeat(1024) + "\": {\"asset\": \"a\", \"mime\": \"text/css\"}",
      "\"/a\": {\"asset\": \"../secret\", \"mime\": \"text/css\"}",
      "\"/a\": {\"asset\": \"/abs\", \"mime\": \"text/css\"}",
      "\"/a\": {\"asset\": \"a b\", \"mime\": \"text/css\"}",
      "\"/a\": {\"asset\": \"a\", \"mime\": \"text/css; charset=x\"}",
      "\"/a\": {\"asset\": \"a\", \"mime\": \"text/css\", \"encoding\": \"ISO-8859-1\"}",
      "\"/a\": {\"mime\": \"text/css\"}",
      "\"/a\": \"a\"",
    };
    for (String entry : entries) {
      // Each bad entry follows a valid one, so the IOException shows that one bad entry refuses
      // the whole map rather than being skipped.
      assertThrows(entry, IOException.class, () -> routes("{" + good + entry + "}"));
    }
    // Keys "/0" to "/160" make 161 entries, one more than the map accepted below.
    String[] many = new String[161];
    for (int i = 0; i < many.length; i++) many[i] = "\"/" + i + "\": {\"asset\": \"a\", \"mime\": \"a/b\"}";
    assertThrows(IOException.class, () -> routes("{" + String.join(",", many) + "}"));
    String limit = "{" + String.join(",", java.util.Arrays.copyOf(many, 160)) + "}";
    // "/159" is the last of the 160 entries; it is served from asset a, added here with empty
    // content.
    assertEquals(200, routes(limit, "a", "").intercept("/159").getStatusCode());
  }

  @Test
  public void readUtf8StopsPastItsCapAndKeepsCharactersWhole() throws Exception {
    // 8001 bytes, read 4096 at a time, so the first read ends inside a two-byte character.
    String value = "a" + "é".repeat(4000);
    byte[] text = value.getBytes(StandardCharsets.UTF_8);
    // The cap is the most bytes allowed: 8001 bytes with a cap of 8001 decode whole, including the
    // é split across reads, while a cap of 8000 throws.
    assertEquals(value, AssetRoutes.readUtf8(new ByteArrayInputStream(text), 8001));
    assertThrows(IOException.class, () -> AssetRoutes.readUtf8(new ByteArrayInputStream(text), 8000));
  }
}
