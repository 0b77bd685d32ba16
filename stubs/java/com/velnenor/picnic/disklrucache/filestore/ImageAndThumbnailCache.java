/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses.
 */
package com.velnenor.picnic.disklrucache.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Disk store of images and their thumbnails, one directory per cache key: the original file with
 * the time it was fetched and its life, and thumbnails named by their size. When the store grows
 * past its limit the least recently used images are removed.
 */
public class ImageAndThumbnailCache {

    private static final String ORIGINAL = "original";
    private static final String INFO = "info";
    private static final String THUMBNAIL_PREFIX = "t_";

    private final File mDir;
    private final long mMaxSize;
    private final int mMaxThumbnailsPerImage;
    private final boolean mOfflineMode;
    /** Thumbnail sizes per key, when the index is kept in memory; null otherwise. */
    private final Map<String, List<int[]>> mIndex;

    public ImageAndThumbnailCache(File dir, long maxSize, int maxThumbnailsPerImage,
            boolean memoryIndex, boolean offlineMode) {
        mDir = dir;
        mMaxSize = maxSize;
        mMaxThumbnailsPerImage = maxThumbnailsPerImage;
        mOfflineMode = offlineMode;
        mDir.mkdirs();
        mIndex = memoryIndex ? new HashMap<String, List<int[]>>() : null;
        if (mIndex != null) {
            File[] entries = mDir.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    mIndex.put(entry.getName(), readThumbnailSizes(entry));
                }
            }
        }
    }

    /**
     * In offline mode stored images are used whatever their age.
     */
    public boolean isOfflineMode() {
        return mOfflineMode;
    }

    private File entryDir(String key) {
        // Keys become file names; anything but safe characters is replaced.
        return new File(mDir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public synchronized boolean contains(String key) {
        if (mIndex != null) {
            return mIndex.containsKey(entryDir(key).getName());
        }
        return new File(entryDir(key), ORIGINAL).isFile();
    }

    /**
     * @return the stored original, or null
     */
    public synchronized File getOriginal(String key) {
        File file = new File(entryDir(key), ORIGINAL);
        if (!file.isFile()) {
            return null;
        }
        entryDir(key).setLastModified(System.currentTimeMillis());
        return file;
    }

    /**
     * @return the time until which the stored original may be used, or 0 if none is stored
     */
    public synchronized long getExpiryTime(String key) {
        File info = new File(entryDir(key), INFO);
        try {
            return Long.parseLong(new String(readAll(info), "UTF-8").trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores an original (which drops the old thumbnails of the key).
     */
    public synchronized void putOriginal(String key, byte[] data, long expiryTime)
            throws IOException {
        File dir = entryDir(key);
        deleteDir(dir);
        dir.mkdirs();
        write(new File(dir, ORIGINAL), data);
        write(new File(dir, INFO), Long.toString(expiryTime).getBytes("UTF-8"));
        if (mIndex != null) {
            mIndex.put(dir.getName(), new ArrayList<int[]>());
        }
        trim();
    }

    /**
     * @return the stored thumbnail of that size (give or take a pixel), or null
     */
    public synchronized File getThumbnail(String key, int width, int height) {
        for (int[] size : getThumbnailSizes(key)) {
            if (Math.abs(size[0] - width) <= 1 && Math.abs(size[1] - height) <= 1) {
                return new File(entryDir(key), THUMBNAIL_PREFIX + size[0] + "x" + size[1]);
            }
        }
        return null;
    }

    /**
     * Opens a thumbnail for writing; the key's original must be stored.
     */
    public synchronized OutputStream openThumbnail(String key, int width, int height)
            throws IOException {
        File dir = entryDir(key);
        if (!new File(dir, ORIGINAL).isFile()) {
            throw new IOException("No image for " + key);
        }
        List<int[]> sizes = getThumbnailSizes(key);
        if (mMaxThumbnailsPerImage > 0 && sizes.size() >= mMaxThumbnailsPerImage) {
            int[] oldest = sizes.remove(0);
            new File(dir, THUMBNAIL_PREFIX + oldest[0] + "x" + oldest[1]).delete();
        }
        sizes.add(new int[] {width, height});
        if (mIndex != null) {
            mIndex.put(dir.getName(), sizes);
        }
        return new FileOutputStream(new File(dir, THUMBNAIL_PREFIX + width + "x" + height));
    }

    /**
     * @return the thumbnail sizes ({width, height}) of the key, oldest first
     */
    public synchronized List<int[]> getThumbnailSizes(String key) {
        File dir = entryDir(key);
        if (mIndex != null) {
            List<int[]> sizes = mIndex.get(dir.getName());
            return sizes != null ? sizes : new ArrayList<int[]>();
        }
        return readThumbnailSizes(dir);
    }

    private static List<int[]> readThumbnailSizes(File dir) {
        List<int[]> sizes = new ArrayList<int[]>();
        File[] files = dir.listFiles();
        if (files == null) {
            return sizes;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(THUMBNAIL_PREFIX)) {
                String[] wh = name.substring(THUMBNAIL_PREFIX.length()).split("x");
                try {
                    sizes.add(new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])});
                } catch (RuntimeException e) {
                    // not a thumbnail of ours
                }
            }
        }
        return sizes;
    }

    /**
     * Removes every image.
     */
    public synchronized void clear() {
        File[] entries = mDir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                deleteDir(entry);
            }
        }
        if (mIndex != null) {
            mIndex.clear();
        }
    }

    private void trim() {
        File[] entries = mDir.listFiles();
        if (entries == null) {
            return;
        }
        List<File> list = new ArrayList<File>(Arrays.asList(entries));
        long total = 0;
        for (File entry : list) {
            total += size(entry);
        }
        if (total <= mMaxSize) {
            return;
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File entry : list) {
            if (total <= mMaxSize) {
                break;
            }
            total -= size(entry);
            deleteDir(entry);
            if (mIndex != null) {
                mIndex.remove(entry.getName());
            }
        }
    }

    private static long size(File entry) {
        long size = 0;
        File[] files = entry.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
