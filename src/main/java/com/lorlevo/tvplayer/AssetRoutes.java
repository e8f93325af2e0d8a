/*
 * Serves files bundled in the app's assets for request paths, using a JSON route map. The
 * constructor reads player-assets.json once, checks every entry and stores the result as a
 * read-only table. intercept then looks up an exact path and streams the named asset with no-cache
 * and nosniff headers. If the map file is missing, the table is empty and intercept returns null
 * for every path.
 */
package com.lorlevo.tvplayer;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetRoutes {
    private final AssetManager assets;
    private final Map<String, Route> routes;

    AssetRoutes(AssetManager assets) throws IOException {
        this.assets = assets;
        Map<String, Route> loaded = new HashMap<>();
        InputStream raw;
        try {
            raw = assets.open("player-assets.json");
        } catch (FileNotFoundException e) {
            this.routes = Collections.emptyMap();
            return;
        }
        try {
            // The map text is limited to 64 KiB by readUtf8, and more than 160 routes are rejected
            // before any entry is read.
            JSONObject spec = new JSONObject(readUtf8(raw, 64 * 1024));
            if (spec.length() > 160) throw new IOException("Too many bundled routes");
            Iterator<String> keys = spec.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                JSONObject item = spec.getJSONObject(path);
                String asset = item.getString("asset");
                String mime = item.getString("mime");
                // An explicit JSON null means no encoding, as for binary assets; a missing key
                // defaults to UTF-8.
                String encoding = item.isNull("encoding") ? null : item.optString("encoding", "UTF-8");
                // Only plain absolute paths, relative asset names without traversal,
                // simple MIME types and UTF-8 (or no) encoding are accepted.
                if (!path.startsWith("/") || path.length() > 1024 || path.indexOf('?') >= 0
                        || path.indexOf('#') >= 0 || !asset.matches("[A-Za-z0-9_./-]{1,240}")
                        || asset.startsWith("/") || asset.contains("..")
                        || !mime.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")
                        || (encoding != null && !"UTF-8".equalsIgnoreCase(encoding)))
                    throw new IOException("Invalid bundled route");
                loaded.put(path, new Route(asset, mime, encoding));
            }
        } catch (JSONException e) {
            // Any JSON error, including a missing asset or mime key, is rethrown as an
            // IOException. No partial table survives, because routes is only assigned after the
            // loop.
            throw new IOException("Invalid player asset map", e);
        } finally {
            raw.close();
        }
        this.routes = Collections.unmodifiableMap(loaded);
    }

    WebResourceResponse intercept(String path) {
        Route route = routes.get(path);
        // Matching is exact, so a path that carries a query or fragment never matches, since keys
        // cannot contain one.
        if (route == null) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        headers.put("X-Content-Type-Options", "nosniff");
        try {
            // The opened asset stream is handed to the response. A failure to open it yields a 503
            // with no body instead of an exception.
            return new WebResourceResponse(route.mime, route.encoding, 200, "OK", headers,
                    assets.open(route.asset));
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Bundled player unavailable",
                    headers, null);
        }
    }

    static String readUtf8(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The limit is checked before writing. With maxBytes 65536 and 65000 bytes already
            // held, a 4096-byte read fails (69096 > 65536). The input is not closed here.
            if (output.size() + read > maxBytes) throw new IOException("Asset is too large");
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    /**
     * Holds one validated route; encoding is null for content sent without a charset.
     */
    private static final class Route {
        final String asset;
        final String mime;
        final String encoding;

        Route(String asset, String mime, String encoding) {
            this.asset = asset;
            this.mime = mime;
            this.encoding = encoding;
        }
    }
}
