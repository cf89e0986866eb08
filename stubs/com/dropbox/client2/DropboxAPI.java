// Stand-in for the Dropbox storage server (the SDK's API class): the app folder is
// the folder "dropbox" in the app's files on this machine. Uploads copy into it, metadata lists it,
// getFile copies out of it.
package com.dropbox.client2;

import android.app.ActivityThread;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<S extends AndroidAuthSession> {
    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /** The app folder. */
    public static File folder() {
        File dir = new File(ActivityThread.currentApplication().getFilesDir(), "dropbox");
        dir.mkdirs();
        return dir;
    }

    private File fileOf(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException("not linked");
        }
        return new File(folder(), path);
    }

    /** A file or the folder. */
    public static class Entry {
        public boolean isDir;
        public List<Entry> contents;
        public String path;

        public String fileName() {
            return new File(path).getName();
        }
    }

    public interface UploadRequest {
        void abort();

        Entry upload() throws DropboxException;
    }

    /** The folder with its files. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        // The hash and rev arguments are ignored, and the root is marked a folder even when the
        // path names a file, unlike the SDK, which reports a file as one.
        File dir = fileOf(path);
        Entry root = new Entry();
        root.isDir = true;
        root.path = path;
        root.contents = new ArrayList<>();
        File[] files = dir.listFiles();
        if (list && files != null) {
            for (File file : files) {
                if (root.contents.size() < fileLimit) {
                    Entry entry = new Entry();
                    // Listed entries keep isDir false even for subfolders, where the SDK sets it
                    // for folders.
                    entry.path = "/" + file.getName();
                    root.contents.add(entry);
                }
            }
        }
        return root;
    }

    public UploadRequest putFileOverwriteRequest(final String path, final InputStream in, final long length,
            final ProgressListener listener)
            throws DropboxException {
        final File target = fileOf(path);
        return new UploadRequest() {
            private volatile boolean aborted;

            @Override
            public void abort() {
                aborted = true;
            }

            @Override
            public Entry upload() throws DropboxException {
                File part = new File(target.getPath() + ".part");
                try (InputStream src = in; OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    long last = 0;
                    int n;
                    while ((n = src.read(buf)) > 0) {
                        if (aborted) {
                            throw new DropboxPartialFileException("canceled");
                        }
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (listener != null && (now - last >= listener.progressInterval() || done == length)) {
                            listener.onProgress(done, length);
                            last = now;
                        }
                    }
                } catch (IOException e) {
                    part.delete();
                    throw new DropboxIOException(e.getMessage());
                } catch (DropboxPartialFileException e) {
                    part.delete();
                    throw e;
                }
                if (aborted) {
                    part.delete();
                    throw new DropboxPartialFileException("canceled");
                }
                part.renameTo(target);
                Entry entry = new Entry();
                entry.path = "/" + target.getName();
                return entry;
            }
        };
    }

    /**
     * The rev argument is ignored and the listener is never called, while the SDK fetches the
     * given revision and reports progress.
     */
    public Entry getFile(String path, String rev, OutputStream out, ProgressListener listener) throws DropboxException {
        File file = fileOf(path);
        if (!file.isFile()) {
            throw new DropboxServerException(404, "File not found: " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new DropboxIOException(e.getMessage());
        }
        Entry entry = new Entry();
        entry.path = path;
        return entry;
    }
}
