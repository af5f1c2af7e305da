package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Dropbox SDK's API client. The account's root is a local folder, the system
 * property "dropbox.standin.root" or "dropbox-standin" under the temp dir, and a link is an http URL
 * on this machine's loopback, served from that folder by a small server started on first use.
 * Every call on an unlinked session fails with DropboxException.
 */
public class DropboxAPI<S extends AndroidAuthSession> {
    private static HttpServer server;

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /** A request that writes the stream's bytes to the path when run. */
    public UploadRequest putFileOverwriteRequest(String path, InputStream stream, long length, ProgressListener listener) throws DropboxException {
        return new UploadRequest(file(path), stream, length, listener);
    }

    /** A link to the file at the path. */
    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        File target = file(path);
        if (!target.isFile()) {
            throw new DropboxException("Not found: " + path);
        }
        try {
            String relative = root().toURI().relativize(target.toURI()).getPath();
            // The ssl flag is ignored and the link is always plain http on loopback, where the SDK
            // gives an https link when ssl is set.
            return new DropboxLink(new URI("http", null, InetAddress.getLoopbackAddress().getHostAddress(), port(), "/" + relative, null, null).toASCIIString());
        } catch (Exception ex) {
            throw new DropboxException(ex);
        }
    }

    /** The entry for the path, with its children listed for a folder. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        // hash and rev are ignored, so the current state is always returned, where the SDK reads
        // the given revision when rev is set.
        File target = file(path);
        if (!target.exists()) {
            throw new DropboxException("Not found: " + path);
        }
        Entry entry = new Entry(target);
        File[] children = target.listFiles();
        if (list && children != null) {
            // Children past fileLimit are silently left out here; the SDK fails the call when a
            // folder holds more.
            for (int i = 0; i < children.length && i < fileLimit; i++) {
                entry.contents.add(new Entry(children[i]));
            }
        }
        return entry;
    }

    /** Deletes the file or folder at the path. */
    public void delete(String path) throws DropboxException {
        File target = file(path);
        if (!target.exists() || !delete(target)) {
            throw new DropboxException("Can't delete: " + path);
        }
    }

    private boolean delete(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return target.delete();
    }

    private File file(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("Unlinked session");
        }
        return new File(root(), path.startsWith("/") ? path.substring(1) : path);
    }

    private static File root() {
        File root = new File(System.getProperty("dropbox.standin.root",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
        root.mkdirs();
        return root;
    }

    private static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File target = new File(root(), exchange.getRequestURI().getPath());
                    if (target.isFile()) {
                        exchange.sendResponseHeaders(200, target.length());
                        OutputStream body = exchange.getResponseBody();
                        Files.copy(target.toPath(), body);
                        body.close();
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                    exchange.close();
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** A file or folder in the account; contents lists a folder's children. */
    public static class Entry {
        /**
         * Only path and contents are filled here; the SDK's Entry also carries fields such as
         * isDir, rev and size.
         */
        public List<Entry> contents = new ArrayList<Entry>();
        public String path;

        Entry(File file) {
            String relative = root().toURI().relativize(file.toURI()).getPath();
            this.path = "/" + (relative.endsWith("/") ? relative.substring(0, relative.length() - 1) : relative);
        }
    }

    /** An upload of a stream to a path. */
    public static class UploadRequest {
        private final File target;
        private final InputStream stream;
        private final long length;
        private final ProgressListener listener;

        UploadRequest(File target, InputStream stream, long length, ProgressListener listener) {
            this.target = target;
            this.stream = stream;
            this.length = length;
            this.listener = listener;
        }

        /** Writes the bytes and gives the new entry. */
        public Entry upload() throws DropboxException {
            try {
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                while (sent < length && (read = stream.read(buffer, 0, (int) Math.min(buffer.length, length - sent))) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // A null listener throws NullPointerException here, while the SDK takes null
                    // to mean no progress reports.
                    listener.onProgress(sent, length);
                }
                out.close();
                return new Entry(target);
            } catch (IOException ex) {
                throw new DropboxException(ex);
            }
        }
    }

    /** A link to a file. */
    public static class DropboxLink {
        public final String url;

        DropboxLink(String url) {
            this.url = url;
        }
    }
}
