/*
 * Fetches a URL on an AsyncTask worker thread and returns the body as text, with a disk cache
 * under the app's files directory that can be forced, used offline or used after a failed
 * download. doInBackground picks a path from the flags and connectivity, and connect does the HTTP
 * GET, following 301 redirects and turning HTTP error codes into listener failures. A fresh
 * download is saved as "<md5>.new" beside the served "<md5>" cache file. The caller then reports
 * how parsing went: fileParsedCorrectly promotes the .new file to be the cache, and the
 * fileDidNotParse and fileBackupDidNotParse variants deliver the old copy or a failure and delete
 * files. File names come from makeMd5 of the normalized URL, which shares one static digest.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.utilities.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Downloads a URL in the background, keeping a copy of the content on disk as a cache.
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Object, Integer, PS_HttpRetrieverV25.DownloadResult> {

    /**
     * Carries the text doInBackground produced and whether it was read from the disk cache rather
     * than the network; onPostExecute hands both to listener.finished when the text is non-empty.
     */
    public class DownloadResult {
        public DownloadResult(String result, boolean fromCache) {
            this._result = result;
            this._fromCache = fromCache;
        }

        public String _result;
        public boolean _fromCache;
    }

    /**
     * failed is called from the worker thread inside doInBackground and connect, and it does not
     * end the request: after NO_NETWORK_WITHCACHE or FAILEDDOWNLOAD_GIVINGCACHE, finished still
     * follows with fromCache true, and a failure that returns null is followed by cancelled.
     */
    public interface HttpRetrieverListenerV25 {
        void finished(String result, boolean fromCache);
        void failed(DownloaderException ex);
        void cancelled();
    }

    /**
     * Used as given for the HTTP request, but cache file names are hashed from
     * PS_HttpUtils.normalizeUrl of it, so every cache lookup here normalizes first.
     */
    protected String urlStr;
    /**
     * Subfolder of getFilesDir() holding the cache files; an empty string puts them directly in
     * the files directory.
     */
    private String saveFolderLocation;
    /**
     * When no network is available, serve the cached copy instead of failing outright.
     */
    private Boolean useCacheOffline = false;
    /**
     * When connect returns null while online, fall back to the cached copy.
     */
    private Boolean useCacheOnFailedDownload = false;
    /**
     * Skip the network entirely and answer only from the cache.
     */
    private Boolean forceUseCache = false;
    protected Context context;
    /**
     * When true, no cancelled callback is sent from onPostExecute or onCancelled; finished and
     * failed are unaffected.
     */
    protected boolean isAutoCancel = false;

    private Boolean showLogs = false;

    /**
     * Milliseconds, 16000 by default, applied to both the connect and the read timeout of each
     * connection.
     */
    protected int connectionTimeout = 1000 * 16;

    /**
     * Kept as a field so cancelDownload can disconnect the in-flight request from another thread;
     * each redirect hop replaces it.
     */
    private HttpURLConnection ucon = null;

    /**
     * When set, it is prefixed to a 301 Location header, for servers that send a relative path
     * there.
     */
    private String redirectBaseUrl = null;

    protected HttpRetrieverListenerV25 listener;

    public static final Charset ISOCHAR = Charset.forName("iso-8859-1");

    /**
     * Defaults: folder "feeds", cached copy used when offline, no forced cache, no fallback after
     * a failed download, 16 second timeout.
     */
    public PS_HttpRetrieverV25(Context context, String urlStr, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, "feeds", true, false, false, listener);
    }

    public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, saveFolderLocation, true, false, false, listener);
    }

    public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean useCacheOffline, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, saveFolderLocation, useCacheOffline, false, false, listener);
    }

    /**
     * Passes -1 so the timeout stays at its 16000 ms default.
     */
    public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean useCacheOffline, Boolean forceUseCache, Boolean useCacheOnFailedDownload, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, saveFolderLocation, useCacheOffline, forceUseCache, useCacheOnFailedDownload, -1, listener);
    }

    public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean useCacheOffline, Boolean forceUseCache, Boolean useCacheOnFailedDownload, int connectionTimeout, HttpRetrieverListenerV25 listener) {
        this.context = context;
        // Only spaces are escaped, e.g. "a b.xml" becomes "a%20b.xml"; any other character is left
        // as it is.
        this.urlStr = urlStr.replace(" ", "%20");
        this.saveFolderLocation = saveFolderLocation;
        this.useCacheOffline = useCacheOffline;
        this.forceUseCache = forceUseCache;
        // -1 is the "keep default" marker; any other value replaces it, and for HttpURLConnection
        // 0 means wait without limit.
        if(connectionTimeout != -1) {
            this.connectionTimeout = connectionTimeout;
        }
        this.useCacheOnFailedDownload = useCacheOnFailedDownload;
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(Object... objects) {
        try {
            if(forceUseCache && !isCancelled()) {
                // Reads only the promoted "<md5>" file, never the pending ".new" one.
                String cacheResult = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);

                if(cacheResult != null) {
                    return new DownloadResult(cacheResult, true);
                } else {
                    // No cached copy while forced to use the cache: fail with FILE_NOTFOUND, and
                    // cancelled follows in onPostExecute.
                    if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));
                    return null;
                }

            } else {
                if(showLogs) Log.d(getClass().getSimpleName(), "starting up");

                if(NetworkUtils.isConnected(context)) {
                    String content = null;
                    // A cancellation before connecting leaves content null, which is then handled
                    // like a failed download.
                    if(!isCancelled()) content = connect(urlStr, saveFolderLocation);
                    if(content != null) {
                        if(showLogs) Log.d(getClass().getSimpleName(), "returning downloaded content");
                        // Written as ".new" rather than over the served file, so content that
                        // later fails to parse cannot replace the last good copy;
                        // fileParsedCorrectly does the swap. If cancelled, the save is skipped but
                        // the content is still returned.
                        if(!isCancelled()) saveToDisk(context, content, makeMd5(PS_HttpUtils.normalizeUrl(urlStr)) + ".new", saveFolderLocation);
                        return new DownloadResult(content, false);
                    } else {
                        if(showLogs) Log.e(getClass().getSimpleName(), "content was null");
                        // connect has usually reported its own failure already, so this branch
                        // adds a second failed callback: FAILEDDOWNLOAD_GIVINGCACHE when a cached
                        // copy is served, FILE_NOTFOUND when none exists.
                        if(useCacheOnFailedDownload && !isCancelled()) {
                            String cacheResult = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);
                            if(cacheResult != null) {
                                if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.FAILEDDOWNLOAD_GIVINGCACHE));
                                return new DownloadResult(cacheResult, true);
                            } else {
                                if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND, null, 0));
                            }
                        } else if(!isCancelled()) {
                            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, null, 0));
                        }
                        return null;
                    }
                } else {
                    // Offline: with useCacheOffline the cached copy is served alongside a
                    // NO_NETWORK_WITHCACHE failure; otherwise NO_NETWORK_NOCACHE and null.
                    if(useCacheOffline && !isCancelled()) {
                        String cacheResult = getFromDisk(context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);
                        if(cacheResult != null) {
                            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_WITHCACHE));
                            return new DownloadResult(cacheResult, true);
                        } else {
                            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
                        }
                    } else {
                        if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
                    }
                }
            }
        } catch (Exception ex) {
            // Any unchecked error on these paths, such as a null hash from makeMd5, ends as an
            // EXCEPTION failure and a null result.
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0));
            ex.printStackTrace();
        }
        if(showLogs) Log.e(getClass().getSimpleName(), "complete Failure");
        return null;
    }

    /**
     * Returns the whole body as a String, or null after any failure or cancellation, having
     * reported failures to the listener itself.
     */
    private String connect(String urlStr, String folderLocation) {
        BufferedInputStream in = null;
        try {

            if(showLogs) Log.d(getClass().getSimpleName(), "connecting to URL: " + urlStr);

            URL url = new URL(urlStr);

            // Cancellation is checked before opening the connection and again before reading the
            // body, so a cancelled task does no further network work.
            if(isCancelled()) return null;

            ucon = (HttpURLConnection) url.openConnection();
            ucon.setReadTimeout(connectionTimeout);
            ucon.setConnectTimeout(connectionTimeout);
            ucon.setRequestMethod("GET");
            ucon.connect();

            int responseCode = ucon.getResponseCode();

            if(showLogs) Log.d(getClass().getSimpleName(), "response code: " + responseCode);

            // Only 301 is followed here. HttpURLConnection follows same-protocol redirects itself
            // by default, so a 301 that reaches this point is usually one that changes protocol.
            // Example: a base value with Location "/feed" requests base + "/feed". Each hop calls
            // connect again and returns its result directly.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                String newUrl = ucon.getHeaderField("Location");
                ucon.disconnect();
                if(redirectBaseUrl != null) {
                    return connect(redirectBaseUrl + newUrl.replace(" ", "%20"), saveFolderLocation);
                } else {
                    return connect(newUrl.replace(" ", "%20"), saveFolderLocation);
                }
            } else if (responseCode >= 400) {
                ucon.disconnect();
                DownloaderException ex = new DownloaderException(null, null, responseCode);
                switch(responseCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST : ex.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST); break;
                    case HttpURLConnection.HTTP_FORBIDDEN : ex.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN); break;
                    case HttpURLConnection.HTTP_NOT_FOUND : ex.setError(DownloaderException.ERROR.REQUEST_404); break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED : ex.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED); break;
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT : ex.setError(DownloaderException.ERROR.REQUEST_TIMEOUT); break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR : ex.setError(DownloaderException.ERROR.REQUEST_INTERNALSERVERERROR); break;
                    case HttpURLConnection.HTTP_UNAVAILABLE : ex.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE); break;
                    default : ex.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE); break;
                }
                if(listener != null) listener.failed(ex);
                return null;
            } else {
                if(isCancelled()) {
                    ucon.disconnect();
                    return null;
                }
                in = new BufferedInputStream(ucon.getInputStream());

                ByteArrayOutputStream responseData = new ByteArrayOutputStream();

                // Reads in 8 KB chunks into memory; the whole body is held until it is converted
                // to a String.
                byte[] contents = new byte[1024*8];

                int bytesRead;
                while((bytesRead = in.read(contents)) != -1) {
                    responseData.write(contents, 0, bytesRead);
                }
                in.close();
                ucon.disconnect();
                // Decodes with the platform default charset (UTF-8 on Android), whatever charset
                // the response declares.
                return new String(responseData.toByteArray());
            }
        } catch(SocketTimeoutException e) {
            Log.e(getClass().getSimpleName(), "Error - " + urlStr);
            e.printStackTrace();
            // Timeouts from connect or read, bounded by connectionTimeout, are reported as
            // REQUEST_TIMEOUT.
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT));
        } catch (MalformedURLException e) {
            Log.e(getClass().getSimpleName(), "Error - " + urlStr);
            e.printStackTrace();
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.MALFORMED_URL));
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "Error - " + urlStr);
            // cancelDownload disconnects the socket mid-read, which surfaces here as an
            // IOException, so it is only reported when the task was not cancelled.
            if(!isCancelled() && listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION));
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error - " + urlStr);
            e.printStackTrace();
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION));
        }
        // Runs after every caught failure so the socket is released; ucon can still hold a
        // connection opened by this call or an earlier one.
        if(ucon != null) {
            try{ ucon.disconnect(); } catch(Exception ex) { ex.printStackTrace(); }
        }
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        super.onPostExecute(result);
        try {
            if(result == null || isCancelled()) {
                if(listener != null && !isAutoCancel) listener.cancelled();
            } else {
                if(result._result.length() > 0) {
                    if(listener != null) listener.finished(result._result, result._fromCache);
                } else {
                    if(listener != null && !isAutoCancel) listener.cancelled();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if(listener != null && !isAutoCancel) listener.cancelled();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels the task and closes the current connection so a blocked read ends with an
     * IOException instead of waiting out the timeout. The disconnect is handed to AsyncTask's
     * default executor rather than run on the calling thread, and cancel(true) marks the task
     * cancelled and interrupts the worker so the isCancelled checks stop further steps.
     */
    public void cancelDownload() {
        try {
            if(ucon != null) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ucon.disconnect();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            cancel(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole file with the text encoded in the platform default charset. A failure is
     * reported to the listener, but the download itself is still returned to the caller.
     */
    private void saveToDisk(Context context, String feed, String file, String folderLocation) {
        // Same directory rule as every other method here: getFilesDir() plus "/folder" unless the
        // folder is empty.
        File newDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
        if(!newDir.exists()) {
            newDir.mkdirs();
        }
        File savedFile = new File(newDir, file);
        try {
            if(showLogs) Log.d(getClass().getSimpleName(), "Saving to: " + savedFile.getCanonicalPath());
            try (FileOutputStream fos = new FileOutputStream(savedFile)) {
                fos.write(feed.getBytes());
            }
        } catch (IOException e) {
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
            e.printStackTrace();
        } catch (Exception e) {
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
            e.printStackTrace();
        }
    }

    /**
     * Expects an already normalized URL and reads only the promoted "<md5>" file, so an unparsed
     * ".new" download is never served. Returns null with no callback when the file is missing;
     * callers choose which error to report. Creating the directory is a side effect even on a
     * miss.
     */
    private String getFromDisk(Context context, String url, String folderLocation) {
        try {
            File newDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
            if(!newDir.exists()) {
                newDir.mkdirs();
            }
            String hashedUrl = makeMd5(url);
            File cachedFile = new File(newDir, hashedUrl);
            if(cachedFile.exists()) {
                if(showLogs) Log.d(getClass().getSimpleName(), "Loading: " + cachedFile.getCanonicalPath());
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(cachedFile))) {
                    ByteArrayOutputStream responseData = new ByteArrayOutputStream();
                    byte[] contents = new byte[1024*8];
                    int bytesRead;
                    while((bytesRead = in.read(contents)) != -1) {
                        responseData.write(contents, 0, bytesRead);
                    }
                    responseData.flush();
                    responseData.close();
                    return new String(responseData.toByteArray());
                } catch (FileNotFoundException e) {
                    if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));
                    e.printStackTrace();
                } catch (IOException e) {
                    if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
                    e.printStackTrace();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Public entry point that normalizes the URL first, so callers get the same file name
     * doInBackground uses.
     */
    public String getFromDiskUsingUrl(Context context, String url, String folderLocation) {
        return getFromDisk(context, PS_HttpUtils.normalizeUrl(url), folderLocation);
    }

    /**
     * Called after the caller has parsed the downloaded content; skipSwap leaves both files
     * untouched. The old cache file is deleted before the rename so the ".new" file can take its
     * name.
     */
    public void fileParsedCorrectly(Context context, String url, String folderLocation, boolean skipSwap) {
        if(skipSwap) return;
        try {
            if(showLogs) Log.d(getClass().getSimpleName(), "informed of good parse - switching files over...");

            String hashedUrl = makeMd5(PS_HttpUtils.normalizeUrl(url));
            File fileDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
            if(fileDir.exists()) {
                File currentSavedFile = new File(fileDir, hashedUrl);
                if(currentSavedFile.exists()) {
                    currentSavedFile.delete();
                }

                File newlyDownloadedFile = new File(fileDir, hashedUrl + ".new");
                if(newlyDownloadedFile.exists()) {
                    if(newlyDownloadedFile.renameTo(currentSavedFile)) {
                        if(showLogs) Log.d(getClass().getSimpleName(), "switched newly downloaded to backup");
                    } else {
                        if(showLogs) Log.e(getClass().getSimpleName(), "could not swap newly downloaded file to backup!");
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For content that failed to parse: with getCache the last good copy is delivered through
     * finished(cache, true) on the calling thread, otherwise BADDOWNLOAD_NOCACHE is reported.
     */
    public void fileDidNotParse(Context context, String url, String folderLocation, boolean getCache) {
        try {
            if(showLogs) Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");
            File fileDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
            if(fileDir.exists()) {
                if(getCache) {
                    String cache = getFromDisk(context, PS_HttpUtils.normalizeUrl(url), folderLocation);
                    if (cache != null) {
                        if(listener != null) {
                            listener.finished(cache, true);
                        }
                    } else {
                        if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                    }
                } else {
                    if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                }
            } else {
                if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
            }

            // Runs whether or not the directory existed, so the rejected ".new" download is always
            // removed when present and the next fileParsedCorrectly cannot promote it.
            File newly = new File(fileDir, makeMd5(PS_HttpUtils.normalizeUrl(url)) + ".new");
            if(newly.exists())
            {
                if(showLogs) Log.d(getClass().getSimpleName(), "Bad file deleted");
                newly.delete();
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For when the cached copy itself failed to parse: always reports BADDOWNLOAD_NOCACHE, and
     * with clearFile deletes the served "<md5>" file so it is not offered again.
     */
    public void fileBackupDidNotParse(Context context, String url, String folderLocation, boolean clearFile) {
        try {
            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
            if(clearFile) {
                File fileDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
                if (fileDir.exists()) {
                    File f = new File(fileDir, makeMd5(PS_HttpUtils.normalizeUrl(url)));
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * clearNewlyDownloaded deletes the pending ".new" download.
     */
    public void fileDidNotParse(Context context, String url, String folderLocation, boolean clearCache, boolean getCache, boolean clearNewlyDownloaded) {
        // With clearCache false this follows the four-argument fileDidNotParse, guarded against a
        // null context. With clearCache true no cache is read: failure is reported, and only the
        // ".new" file is removed, and only when clearNewlyDownloaded is set; the "<md5>" file
        // stays.
        try {
            if(!clearCache) {
                if(showLogs) Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");
                if(context != null) {
                    File fileDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
                    if (fileDir.exists()) {
                        if (getCache) {
                            String cache = getFromDisk(context, PS_HttpUtils.normalizeUrl(url), folderLocation);
                            if (cache != null) {
                                if(listener != null) listener.finished(cache, true);
                            } else {
                                if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                            }
                        } else {
                            if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                        }
                    } else {
                        if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                    }

                    File newly = new File(fileDir, makeMd5(PS_HttpUtils.normalizeUrl(url)) + ".new");
                    if (newly.exists()) {
                        if(showLogs) Log.d(getClass().getSimpleName(), "Bad file deleted");
                        newly.delete();
                    }
                } else {
                    if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                }
            } else {
                if(listener != null) listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
                if(clearNewlyDownloaded) {
                    File fileDir = new File(context.getFilesDir() + (!folderLocation.equals("") ? "/" + folderLocation : ""));
                    if (fileDir.exists()) {
                        File f = new File(fileDir, makeMd5(PS_HttpUtils.normalizeUrl(url)) + ".new");
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created on first use and reused by every later call, with reset clearing earlier input.
     */
    public static MessageDigest md;
    /**
     * The digest is shared static state, so calls are synchronized: a task hashing on a pool thread
     * cannot mix its input with a call from the main thread.
     */
    public static synchronized String makeMd5(String url) {
        try {
            if(md == null) {
                md = MessageDigest.getInstance("MD5");
            } else {
                md.reset();
            }
            // URL bytes use the platform default charset, so the same URL always maps to the same
            // file name on a device.
            md.update(url.getBytes());
            byte[] md5 = md.digest();
            StringBuffer strBuff = new StringBuffer();
            for (byte b : md5) {
                // Each byte gives two lowercase hex digits, high nibble first: 0x3C gives 3 then
                // 12, which maps to '3' and 'a' + 2 = 'c', so "3c". The 16-byte digest yields a
                // 32-character name.
                int temp = b & 0xF0;
                temp >>>= 4;
                for (int j = 0; j < 2; j++) {
                    if (temp >= 0 && temp <= 9) temp += '0';
                    else temp += 'a' - 10;
                    strBuff.append((char) temp);
                    temp = b & 0x0F;
                }
            }
            return strBuff.toString();
        } catch(Exception ex) {
            ex.printStackTrace();
            // Returns null if the digest cannot be produced; callers build file names from the
            // result without checking it.
            return null;
        }
    }

    /**
     * Only affects redirects followed after it is set, so set it before execute.
     */
    public void setRedirectBaseUrl(String redirectBaseUrl) {
        this.redirectBaseUrl = redirectBaseUrl;
    }

    public void setShowLogs(Boolean showLogs) {
        this.showLogs = showLogs;
    }

    /**
     * Read when each connection is opened, so a change takes effect on the next connect call,
     * including redirect hops.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
}
