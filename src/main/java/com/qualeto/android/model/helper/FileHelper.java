/*
 * Stores JSON-mapped objects and plain strings as files under one app storage directory, with an
 * optional private subfolder, and adds helpers for external storage, image cache files and copying
 * a connection's body to a file. Reads try the shared folder first and fall back to the private
 * subfolder. When the typed reads find nothing they substitute an empty JSON array or object
 * before mapping. Writes serialize through JacksonMapper and hold a file lock while the bytes go
 * out. The base directory is cached in a static field on first use.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.os.Environment;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

@Singleton
public class FileHelper {

    private static Logger logger = new Logger(FileHelper.class);

    /**
     * Static and shared by every instance; set once by getStorageDirectory and never reset, so the
     * first Context that resolves it fixes the folder for the process.
     */
    private static File base;
    private Context context;
    /**
     * Subfolder name relative to the storage directory; while it is null, every private path
     * resolves to the same file as the shared one.
     */
    private String privateCachePath;
    private JacksonMapper jacksonMapper;

    @Inject
    public FileHelper(Context context, JacksonMapper jacksonMapper) {
        this.context = context;
        this.jacksonMapper = jacksonMapper;
    }

    public void setPrivateCachePath(String privateCachePath) {
        this.privateCachePath = privateCachePath;
    }

    /**
     * Any IOException, including a file missing from both folders, is logged and replaced by an
     * empty default chosen from the target type, so callers get an empty node instead of an I/O
     * error; bad JSON still surfaces as JacksonException.
     */
    private JsonNode read(String fileName, Type type) throws JacksonException {
        String json;
        try {
            json = readAsString(fileName);
        } catch (IOException e) {
            logger.d(e.getMessage());
            json = getDefaultJson(type);
        }
        return jacksonMapper.createNode(json);
    }

    public String readAsString(String fileName, boolean privateCache) throws IOException {
        File file = getCacheFile(fileName, privateCache);
        return FileUtils.readFileToString(file, "UTF-8");
    }

    /**
     * Only FileNotFoundException triggers the private-folder fallback, and other I/O errors
     * propagate. With no private path set both files are equal, so the first exception is rethrown
     * instead of reading the same missing file twice.
     */
    private String readAsString(String fileName) throws IOException {
        String json;
        File cacheFile = getCacheFile(fileName, false);
        try {
            json = FileUtils.readFileToString(cacheFile, "UTF-8");
        } catch (FileNotFoundException e) {
            File privateCacheFile = getCacheFile(fileName, true);
            if (privateCacheFile.equals(cacheFile)) {
                throw e;
            }
            logger.d("Read " + fileName + " from user private folder.");
            json = FileUtils.readFileToString(privateCacheFile, "UTF-8");
        }
        return json;
    }

    /**
     * Both node variants parse the whole file with the fallback above, then pass nodeName to the
     * mapper along with the target type.
     */
    public <V> V read(String fileName, TypeReference<V> type, String nodeName) throws JacksonException {
        JsonNode jsonNode = read(fileName, type.getType());
        return jacksonMapper.fromJson(jsonNode, type, nodeName);
    }

    public <V> V read(String fileName, Class<V> type, String nodeName) throws JacksonException {
        JsonNode jsonNode = read(fileName, (Type) type);
        return jacksonMapper.fromJson(jsonNode, type, nodeName);
    }

    /**
     * Maps the whole string straight to the type with no node step; a missing file yields the
     * empty default as in the private read.
     */
    public <V> V read(String fileName, Class<V> type) throws JacksonException {
        String json;
        try {
            json = readAsString(fileName);
        } catch (IOException e) {
            logger.d(e.getMessage());
            json = getDefaultJson(type);
        }
        return jacksonMapper.fromJson(json, type);
    }

    public <V> V read(String fileName, TypeReference<V> type) throws JacksonException {
        String json;
        try {
            json = readAsString(fileName);
        } catch (IOException e) {
            logger.d(e.getMessage());
            json = getDefaultJson(type.getType());
        }
        return jacksonMapper.fromJson(json, type);
    }

    /**
     * A TypeReference for List<Foo> is parameterized and its raw type List is not a Map, so it
     * gets "[]". Map<String, Foo> or a plain Class gets "{}", and so does an array Class, since a
     * Class is not a ParameterizedType.
     */
    private String getDefaultJson(Type type) {
        String json;
        if (type instanceof ParameterizedType
                && !Map.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            json = "[]";
        } else {
            json = "{}";
        }
        return json;
    }

    /**
     * Looks at the external storage root; when storage is not mounted or the file is absent there,
     * it reads from app storage instead, with that read's private-folder fallback.
     */
    public String readFromExternalStorage(String fileName) throws IOException {
        String json;
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        if (!isExtStorageAvailable() || !file.exists()) {
            logger.w("Pull back to read " + fileName + " from application storage.");
            json = readAsString(fileName);
        } else {
            json = FileUtils.readFileToString(file, "UTF-8");
        }
        return json;
    }

    public boolean isExtStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without mounted external storage the data goes to the shared app folder, not the private
     * one.
     */
    public void writeToExternalStorage(String data, String fileName) throws IOException {
        if (isExtStorageAvailable()) {
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            FileUtils.writeStringToFile(file, data, "UTF-8");
        } else {
            logger.w("Pull back to save " + fileName + " into application storage.");
            write(data, fileName, false);
        }
    }

    /**
     * Writes fileName.tmp in the private folder and then renames it onto the final name, so the
     * target is replaced only after the full content is written. Returns false when data is null,
     * serializes to an empty string, or the rename fails.
     */
    public boolean safeWrite(Object data, String fileName) throws IOException {
        File writeFile = write(data, fileName + ".tmp", true);
        if (writeFile == null) {
            return false;
        }
        File toFile = getCacheFile(fileName, true);
        return writeFile.renameTo(toFile);
    }

    public File write(Object data, String fileName) throws IOException {
        return write(data, fileName, true);
    }

    public File write(Object data, String fileName, boolean privateCache) throws IOException {
        // Null data returns null without touching the disk.
        return data == null ? null : write(jacksonMapper.toJson(data), fileName, privateCache);
    }

    public File write(String json, String fileName, boolean privateCache) throws IOException {
        File file;
        // StringUtils.isEmpty treats null and "" alike: no file is created and null is returned.
        if (StringUtils.isEmpty(json)) {
            file = null;
        } else {
            file = getCacheFile(fileName, privateCache);
            FileOutputStream output;
            try {
                output = FileUtils.openOutputStream(file);
            } catch (IOException e) {
                File parent = file.getParentFile();
                if (parent != null && parent.exists()) {
                    output = FileUtils.openOutputStream(file);
                } else {
                    throw e;
                }
            }
            FileLock lock = null;
            try {
                // openOutputStream has already created missing parent folders and truncated any
                // existing file. The exclusive lock is released in finally before the stream
                // closes, so it is freed even when the write fails.
                lock = output.getChannel().lock();
                output.write(json.getBytes("UTF-8"));
            } finally {
                if (lock != null) {
                    lock.release();
                }
                output.close();
            }
        }
        return file;
    }

    public boolean delete(String fileName, boolean privateCache) {
        // deleteQuietly reports failure or absence as false instead of throwing.
        return FileUtils.deleteQuietly(getCacheFile(fileName, privateCache));
    }

    public boolean exists(String fileName) {
        // Checks only the shared folder, not the private subfolder.
        File file = getCacheFile(fileName, false);
        return file.exists();
    }

    /**
     * Example: with privateCachePath "u1", getCacheFile("a.json", true) gives base/u1/a.json, and
     * with false it gives base/a.json.
     */
    public File getCacheFile(String fileName, boolean privateCache) {
        File folder = getStorageDirectory(context);
        if (privateCache && privateCachePath != null) {
            folder = new File(folder, privateCachePath);
        }
        return new File(folder, fileName);
    }

    public Date getFileLastModifiedTime(String fileName, boolean privateCache) {
        File file = getCacheFile(fileName, privateCache);
        // Null when the file does not exist.
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    /**
     * Prefers the app's external files directory and falls back to the internal cache directory
     * when that is null; the first result is kept for all later calls.
     */
    public static File getStorageDirectory(Context context) {
        if (base != null) {
            return base;
        }
        base = context.getExternalFilesDir(null);
        if (base == null) {
            logger.d("External storage havs not currently been mounted.");
            base = context.getCacheDir();
        }
        return base;
    }

    public static File getOutputMediaDirectory() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "appmedia");
        // If the folder neither exists nor can be created, the external storage root itself is
        // returned.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            logger.d("failed to create 'appmedia' directory, return sdcard root directory");
            mediaStorageDir = Environment.getExternalStorageDirectory();
        }
        return mediaStorageDir;
    }

    /**
     * Example: filePath("a", "x") gives "a/120", since "x".hashCode() is 120; a negative hash puts
     * a minus sign in the name.
     */
    public static String filePath(String parent, String identity) {
        return parent + '/' + identity.hashCode();
    }

    public static File getImageCacheFile(Context context, String url) {
        return AQUtility.getCacheFile(getImageCacheFolder(context), url);
    }

    public static File getImageCacheFolder(Context context) {
        return AQUtility.getCacheDir(context, AQuery.CACHE_DEFAULT);
    }

    /**
     * Timeouts are set before getInputStream, which opens the connection. out is closed inside the
     * try so a close error propagates, and closeQuietly in finally covers the failure path; both
     * streams are closed on every exit.
     */
    public static void copyToFile(URLConnection httpURLConnection, File file, int connectionTimeoutInMillis, int readTimeoutInMillis) throws IOException {
        httpURLConnection.setConnectTimeout(connectionTimeoutInMillis);
        httpURLConnection.setReadTimeout(readTimeoutInMillis);
        InputStream in = httpURLConnection.getInputStream();
        try {
            OutputStream out = FileUtils.openOutputStream(file);
            try {
                IOUtils.copy(in, out);
                out.close();
            } finally {
                IOUtils.closeQuietly(out);
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

}
