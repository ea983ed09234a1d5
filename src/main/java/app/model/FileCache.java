/*
 * Static helpers for plain file operations and for the app's directory layout. Directory paths
 * come from the activity held by ActivityTracker, from external storage, or from a property read
 * through the native bridge. Most directory getters pass their path through ensureDir, which
 * creates the directory and a .nomedia marker before returning the same path. cacheRoot and
 * prefetchReady are static state shared by all callers: cacheRoot is worked out once, and
 * prefetchReady stays true once it has been set.
 */
package app.model;

import android.app.Activity;
import android.os.Environment;

import app.upload.ActivityTracker;
import app.webapp.WebAppSettings;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

/**
 * <p>
 * Simple utility for reading/writing files, checking existence, contents & etc. File operations
 * </p>
 */
public final class FileCache {

    /**
     * Set to true the first time getFilesDir resolves a non-null files directory.
     */
    public static boolean dirLogged;

    /** Base dir name */
    public static String BASE_DIR_NAME = "galvera";

    /** Global app cache directory */
    public static String cacheRoot;

    /**
     * Set by ensurePrefetchDir once the prefetch directory is present, and read through
     * isPrefetchReady.
     */
    public static boolean prefetchReady = false;


    public static File newFile(String path) {
		return new File(path);
	}
    
    /**
     * Refuses to overwrite: an existing target throws IOException. Otherwise the result of
     * File.renameTo is returned, which is false when the rename does not happen, for example when
     * the source is missing.
     */
    public static boolean renameFile(String oldPath, String newPath) throws IOException {
        final File f1 = new File(oldPath);
        final File f2 = new File(newPath);
        if(f2.exists()) {
            throw new IOException("file exists");
        }
        return f1.renameTo(f2);
    }
    /**
     * A missing file is ignored, and the result of delete is not reported.
     */
    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteFileByPath(String path) {
        deleteFile(newFile(path));
    }
    
    /**
     * Removes the contents depth-first, then the directory itself, so each directory is empty by
     * the time delete runs.
     */
    public static void deleteDirectory(File directory) {
        if (directory.exists() && directory.isDirectory()) {
            final File[] files = directory.listFiles();
            
            for (File file : files){
                if (file.isDirectory()){
                    deleteDirectory(file);
                }
                else {
                    deleteFile(file);
                }
            }
        }
        // This also runs when the path is not a directory, so a plain file passed in is deleted as
        // well.
        directory.delete();
    }

    public static void deleteDirectoryByPath(String path) {
        deleteDirectory(newFile(path));
    }

	/**
	 * Computed once and cached, so later calls return the same path even if the current activity
	 * changes. The package part comes from the current activity first, then from the native bridge
	 * property. A fixed name is used instead for standalone apps or when neither source gives a
	 * name.
	 */
	public static String getCacheRoot() {
		if (cacheRoot == null) {
			String packageName = "";
                final Activity activity = ActivityTracker.getCurrentActivity();
                if (activity != null) {
    				packageName = "/" + activity.getComponentName().getPackageName();
    			}
                else {
                    final String currentPackageName = GalveraNativeBridge.getProperty("package_name", "");
                    if (currentPackageName.length() > 0) {
                        packageName = "/" + currentPackageName;
                    }
                }
                if (WebAppSettings.isStandaloneApp() || packageName == null || packageName.length() == 0) {
                    packageName = "/com.galvera.everyplayapp";
                }
                final String galveraDir = getExternalCacheDir();
                // For example, <external storage>/.GalveraCache/<package>.
                cacheRoot = galveraDir + packageName;
                // Creates the root and its .nomedia marker before the path is cached.
                ensureDir(cacheRoot);
		}
		return cacheRoot;
	}

	public static boolean isPrefetchReady() {
		return prefetchReady;
	}

	public static boolean exists(String path) {
        return newFile(path).exists();
    }

	/**
	 * File.lastModified returns 0 for a missing file, so a missing path gives the epoch instead of
	 * null.
	 */
	public static Date getLastModified(String path) {
        final File f = new File(path);
        return new Date(f.lastModified());
    }
	
	/**
	 * -1 marks a missing file, while 0 means an existing empty file.
	 */
	public static long getFileSize(String path) {
        final File f = newFile(path);
        long size = -1;
        if (f.exists()) {
        	size = f.length();
        }
        return size;
    }

	/**
	 * Returns true only when this call created the directory. False covers both an existing
	 * directory and a failed mkdirs, which is why ensurePrefetchDir checks isDirectory as well.
	 */
	public static boolean createDirectory(String path) {
        final File f = newFile(path);
        if (!f.exists()) {
            return f.mkdirs();
        }
        return false;
    }

	/**
	 * With readLines true, a newline follows every line, including the last; with false, lines are
	 * joined with nothing between them, so a file holding "a" and "b" gives "ab". Returns null for
	 * a missing or unreadable file or a read error, and "" for an empty file.
	 */
	public static String readFile(String path, boolean readLines) {
        final File file = newFile(path);
        final StringBuilder builder = new StringBuilder();

        if (file.exists() && file.canRead()) {

            BufferedReader reader = null;
            String line = null;
            try {
                reader = new BufferedReader(new FileReader(file));

                while ( ( line = reader.readLine() ) != null ) {
                    builder.append(line);
                    if (readLines) {
                        builder.append('\n');
                    }
                }
            }
            catch (final Exception e) {
                return null;
            }
            finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) { }
            }

            return builder.toString();
        }
        else {
            return null;
        }
    }

	public static boolean writeFile(String path, String contents) {
        final File file = newFile(path);
        // Replaces any existing content, and the bytes use the platform default charset. The
        // stream is closed whether or not the write succeeds.
        try (final FileOutputStream fos = new FileOutputStream(file)) {
        	fos.write(contents.getBytes());
	        fos.flush();
	        fos.close();
        }
        catch (final Exception e) {
        	return false;
        }
        
        return true;
    }
	
	/**
	 * Returns null when the stream cannot be opened, for example when the parent directory is
	 * missing. The caller owns the stream and must close it.
	 */
	public static FileOutputStream openOutputStream(String path) {
		final File file = new File(path);
		try {
			return new FileOutputStream(file);
        }
        catch (final Exception e) { }
		return null;
	}
	
	public static String ensurePrefetchDir() {
        if (!prefetchReady) {
            final String prefetchPath = getPrefetchDir();
            final boolean created = createDirectory(prefetchPath);
            // Set once the directory is there, made by this call or an earlier run. ensureDir
            // below runs either way.
            prefetchReady = created || newFile(prefetchPath).isDirectory();
        }
        final String prefetchDir = getPrefetchDir();
        // getPrefetchDir is called again so this line works the same whether or not the block
        // above ran.
        return ensureDir(prefetchDir);
    }

    /**
     * Only builds the path; creating the directory is left to ensurePrefetchDir.
     */
    public static String getPrefetchDir() {
        final String filesDir = getFilesDir();
        return filesDir + "/prefetch";
    }

    /** Creates the directory if needed and puts a .nomedia file in it */
    public static String ensureDir(String newCacheRoot) {
		// A false result for an already existing directory is ignored. The marker is written only
		// when it is absent, and the input path is returned so getters can return the call
		// directly.
		createDirectory(newCacheRoot);
        final File noMedia = newFile(newCacheRoot + "/.nomedia");
        if (!noMedia.exists()) {
            writeFile(newCacheRoot + "/.nomedia", "");
        }
        return newCacheRoot;
    }
    
	/**
	 * Resolves the app's internal files directory and appends BASE_DIR_NAME without creating it;
	 * getDataDir is the variant that creates it.
	 */
	public static String getFilesDir() {
		String galveraDir = null;
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getFilesDir() != null) {
            galveraDir = activity.getApplicationContext().getFilesDir().getPath();
        }

		if (!dirLogged && galveraDir != null) {
		    dirLogged = true;
		}
		return galveraDir + "/" + BASE_DIR_NAME;
	}

    public static String getDataDir() {
		final String dataDir = getFilesDir();
		return ensureDir(dataDir);
	}

	/**
	 * Each call checks the directory and its marker on disk again, and so does every getter built
	 * on this one.
	 */
	public static String getExternalCacheDir() {
		final String externalDir = Environment.getExternalStorageDirectory().toString() + "/.GalveraCache";
		return ensureDir(externalDir);
	}
	
	public static String getSessionsDir() {
		String cacheDir = null;
        final Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getExternalCacheDir() != null) {
            cacheDir = activity.getApplicationContext().getExternalCacheDir().getPath();
        }
        
		// Sessions live under the app's own external cache dir, not under the .GalveraCache
		// root.
		final String sessionsDir = cacheDir + "/sessions";
		return ensureDir(sessionsDir);
	}

	/**
	 * The directory is split by the native bridge's architecture property, for example <external
	 * cache root>/driver/unknown when that property is absent.
	 */
	public static String getDriverDir() {
		String architecture = GalveraNativeBridge.getProperty("ndkArch", "unknown");
		
		final String driverDir = getExternalCacheDir() + "/driver/" + architecture;
		return ensureDir(driverDir);
	}

    /**
     * Analytics data lives under the internal files directory, not under the external cache root.
     */
    public static String getAnalyticsDir() {
        final String galveraDir = getFilesDir(); 
        return ensureDir(galveraDir + "/analytics");
    }

	/**
	 * Images live under the external cache root, next to the driver directory.
	 */
	public static String getImagesDir() {
		final String imageCacheDir = getExternalCacheDir() + "/images";
		return ensureDir(imageCacheDir);
	}
}
