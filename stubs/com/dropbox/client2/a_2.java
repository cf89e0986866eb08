// Stand-in for the Dropbox storage server (the SDK's API class, obfuscated name): the app folder is
// the folder "dropbox" in the app's files on this machine. Uploads copy into it, metadata lists it,
// getFile copies out of it.
package com.dropbox.client2;

import android.app.ActivityThread;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class a_2<S extends com.dropbox.client2.android.a> {
    private final S session;

    public a_2(S session) {
        this.session = session;
    }

    /** getSession. */
    public S a() {
        return session;
    }

    /** The app folder. */
    public static File folder() {
        File dir = new File(ActivityThread.currentApplication().getFilesDir(), "dropbox");
        dir.mkdirs();
        return dir;
    }

    private File fileOf(String path) throws com.dropbox.client2.a.a {
        if (!session.h()) {
            throw new com.dropbox.client2.a.i("not linked");
        }
        return new File(folder(), path);
    }

    /** Entry: a file or the folder. */
    public static class d {
        public boolean d;
        public List<d> n;
        public String g;

        /** fileName. */
        public String a() {
            return new File(g).getName();
        }
    }

    /** Upload request. */
    public interface f {
        /** abort. */
        void a();

        /** upload. */
        d b() throws com.dropbox.client2.a.a;
    }

    /** metadata(path, fileLimit, hash, list, rev): the folder with its files. */
    public d a(String path, int fileLimit, String hash, boolean list, String rev)
            throws com.dropbox.client2.a.a {
        File dir = fileOf(path);
        d root = new d();
        root.d = true;
        root.g = path;
        root.n = new ArrayList<>();
        File[] files = dir.listFiles();
        if (list && files != null) {
            for (File file : files) {
                if (root.n.size() < fileLimit) {
                    d entry = new d();
                    entry.g = "/" + file.getName();
                    root.n.add(entry);
                }
            }
        }
        return root;
    }

    /** putFileOverwriteRequest. */
    public f a(final String path, final InputStream in, final long length, final b_2 listener)
            throws com.dropbox.client2.a.a {
        final File target = fileOf(path);
        return new f() {
            private volatile boolean aborted;

            @Override
            public void a() {
                aborted = true;
            }

            @Override
            public d b() throws com.dropbox.client2.a.a {
                File part = new File(target.getPath() + ".part");
                try (InputStream src = in; OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    long last = 0;
                    int n;
                    while ((n = src.read(buf)) > 0) {
                        if (aborted) {
                            throw new com.dropbox.client2.a.f("canceled");
                        }
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (listener != null && (now - last >= listener.a() || done == length)) {
                            listener.a(done, length);
                            last = now;
                        }
                    }
                } catch (IOException e) {
                    part.delete();
                    throw new com.dropbox.client2.a.c(e.getMessage());
                } catch (com.dropbox.client2.a.f e) {
                    part.delete();
                    throw e;
                }
                if (aborted) {
                    part.delete();
                    throw new com.dropbox.client2.a.f("canceled");
                }
                part.renameTo(target);
                d entry = new d();
                entry.g = "/" + target.getName();
                return entry;
            }
        };
    }

    /** getFile(path, rev, out, listener). */
    public d a(String path, String rev, OutputStream out, b_2 listener) throws com.dropbox.client2.a.a {
        File file = fileOf(path);
        if (!file.isFile()) {
            throw new com.dropbox.client2.a.h(404, "File not found: " + path);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new com.dropbox.client2.a.c(e.getMessage());
        }
        d entry = new d();
        entry.g = path;
        return entry;
    }
}
