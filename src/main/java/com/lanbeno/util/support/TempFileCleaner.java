/*
 * Keeps a list of files that could not be deleted: it is read from a serialized file in the system
 * temp directory at class load, and the whole file is rewritten after every delete attempt. Each
 * call to deleteOrRecord retries every pending file, not only the one given. Small helpers also
 * read a stream fully, write bytes to a file, and build a temp-file name tied to a class's load
 * location.
 */
package com.lanbeno.util.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;

//  Note that deleting files may fail; files that remain are recorded and retried later

public class TempFileCleaner {
    /**
     * Must be declared before the static block, because field initializers run in text order and
     * loadPendingDeletes reads this file.
     */
    private static final File deleteListFile = tempFileFor(TempFileCleaner.class, ".deletefiles");
    private static ArrayList /* of File */pendingDeletes;
    
    // load previous files, or start a fresh index if failed
    static {
        try {
            loadPendingDeletes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadPendingDeletes() {
        // A missing or unreadable list file starts an empty list.
        if (!deleteListFile.exists() || !deleteListFile.canRead()) {
            pendingDeletes = new ArrayList();
            return;
        }
        ObjectInputStream oin = null;
        FileInputStream fin = null;
        try{
            fin = new FileInputStream(deleteListFile);
            oin = new ObjectInputStream(fin) {
                // Only ArrayList and File classes may be deserialized; any other class throws
                // InvalidClassException, which the catch below turns into an empty list.
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!ArrayList.class.getName().equals(name) && !File.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in delete list");
                    }
                    return super.resolveClass(desc);
                }
            };
            pendingDeletes = (ArrayList) oin.readObject();
        } catch (Exception e) {
            pendingDeletes = new ArrayList();
        }finally{
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed directly only when the wrapper was never built.
            if (oin != null) {
                try {
                    oin.close();
                } catch (Exception e) {
                }
            } else if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    private TempFileCleaner() {
    }

    /**
     * A null stream gives an empty array. Otherwise the stream is read to its end, whatever
     * available() reports. The given stream is closed through the wrapper.
     */
    public static byte[] readAllBytes(InputStream in) throws Exception {
        if (in == null)
            return new byte[0];
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        BufferedInputStream bin = null;
        try {
            bin = new BufferedInputStream(in);
            int len = 0;
            while ((len = bin.read(buffer, 0, buffer.length)) != -1) {
                data.write(buffer, 0, len);
            }
        } finally {
            if (bin != null) {
                bin.close();
                bin = null;
            }
        }
        return data.toByteArray();
    }

    /**
     * Replaces any existing file contents; the stream is closed even when the write fails.
     */
    public static void writeBytes(byte[] data, File out) throws java.io.IOException {
        FileOutputStream fout= null;
        try{
            fout = new FileOutputStream(out);
            fout.write(data);
            fout.flush();
        }finally{
            if (fout != null) {
                fout.close();
            }
        }
    }

    public static void deleteFileAt(String file) {
        File f = new File(file);
        // A path that does not exist returns at once, without retrying or saving the pending list.
        if (f.exists()) {
            deleteOrRecord(f);
        }
    }

    public static void deleteOrRecord(File f) {
        // The boolean from delete is not used; the exists check that follows decides whether the
        // file is recorded.
        f.delete();
        if (f.exists()) {
            pendingDeletes.add(f);
        }
        flushPendingDeletes();
    }

    private static void flushPendingDeletes() {
        // attempt delete all the pending odd ones
        for (int i = pendingDeletes.size() - 1; i >= 0; i--) {
            File f = (File) pendingDeletes.get(i);
            f.delete();
            if (!f.exists()) {
                pendingDeletes.remove(i);
            }
        }

        // index the ones still remaining
        ObjectOutputStream o = null;
        try {
            // Rewrites the whole list every time, even when it is empty. A failed write is only
            // printed, and the in-memory list still keeps the entries.
            o = new ObjectOutputStream(new FileOutputStream(deleteListFile));
            o.writeObject(pendingDeletes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (o != null) {
                try {
                    o.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
    public static File tempFileFor(Class type, String extension) {
        URL url = type.getResource(simpleClassName(type) + ".class");
        int uid = 0;
        if (url != null) {
            // Hashes the class file's resource path, so copies loaded from different locations get
            // different file names; uid stays 0 when the resource is not found.
            uid = url.getPath().hashCode();
        }
        return new File(System.getProperty("java.io.tmpdir"), simpleClassName(type) + uid + extension);
    }


    private static String simpleClassName(Class type) {
        String name = type.getName();
        // For "com.lanbeno.util.support.TempFileCleaner" this gives the index after the last dot
        // and so "TempFileCleaner"; a name with no dot gives -1 + 1 = 0, which keeps the whole
        // name.
        int idx = name.lastIndexOf('.') + 1;
        if (idx == -1) {
            idx = 0;
        }
        return name.substring(idx);
    }

}
