/*
 * Plugs into java.net's ResponseCache so that URLConnection reads earlier downloads from disk and
 * stores new ones there. put hands out a CacheRequest whose stream writes the file, and get
 * answers with that file once it exists; entries carry no headers and have no expiry or size
 * limit.
 */
package com.jallalin.yaxi.api.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Keeps downloaded images as files in the given cache dir, one file per URL.
 */
public class ImageResponseCache extends ResponseCache {

    private final File cacheDir;

    public ImageResponseCache(String cacheDir) {
        this.cacheDir = new File(cacheDir);
    }

    /**
     * The file name is the decimal String.hashCode of the full URI string, e.g. a negative hash
     * gives a name starting with "-".
     */
    private File fileOf(URI uri) {
        return new File(cacheDir, String.valueOf(uri.toString().hashCode()));
    }

    @Override
    public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
        final File file = fileOf(uri);
        // Returning null tells URLConnection to fetch from the network.
        if (!file.exists()) {
            return null;
        }
        return new CacheResponse() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return null;
            }

            @Override
            public InputStream getBody() throws IOException {
                return new FileInputStream(file);
            }
        };
    }

    @Override
    public CacheRequest put(URI uri, URLConnection conn) {
        final File file = fileOf(uri);
        return new CacheRequest() {
            @Override
            public OutputStream getBody() throws IOException {
                // The directory is created on the first write, so a missing cache dir only affects
                // writes.
                cacheDir.mkdirs();
                return new FileOutputStream(file);
            }

            @Override
            public void abort() {
                // Deleting the partial file keeps get from serving an aborted download later.
                file.delete();
            }
        };
    }
}
