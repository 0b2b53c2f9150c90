package com.norlavik.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.norlavik.locator.CppAsyncResultOfNetworkStatus;
import com.norlavik.locator.CppMapOfStringsAndStrings;
import com.norlavik.locator.CppVectorOfStrings;
import com.norlavik.locator.HttpMethod;
import com.norlavik.locator.HttpRequest;
import com.norlavik.locator.HttpResponse;
import com.norlavik.locator.INetworkProvider;
import com.norlavik.locator.IProgressListener;
import com.norlavik.locator.NetworkStatus;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.CharStreams;
import com.google.common.io.CountingInputStream;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNetworkProvider extends INetworkProvider {

    /**
     * The anonymous subclass resolves to this enclosing class, so the logger name is the class
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    private Context context;
    private AtomicLong requestCounter;
    ConcurrentHashMap<Long, AsyncTask> runningTasks;
    private boolean offline = false;

    public HttpNetworkProvider(Context con) {
        super();
        context = con;
        requestCounter = new AtomicLong();
        runningTasks = new ConcurrentHashMap<Long, AsyncTask>();
    }


    @Override
    public long httpRequest(HttpRequest request, HttpResponse response, IProgressListener aWebOperationListener, CppAsyncResultOfNetworkStatus status) {
        // Handles start at 0 and are unique for the lifetime of this provider.
        long _handle = requestCounter.getAndIncrement();
        log.info("executing request: {}", request.getUrl());
        AsyncTask task = new RequestTask(request, response, aWebOperationListener, status);
        // The task is stored before it starts, so a cancelRequest made right after this method
        // returns can find it.
        runningTasks.put(_handle, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return _handle;
    }

    @Override
    public void cancelRequest(long aOperationHandle) {
        AsyncTask task = runningTasks.get(aOperationHandle);
        if (task != null) {
            // cancel(true) interrupts the worker thread. A blocking read then ends in
            // InterruptedIOException, and onCancelled also reports NETWORK_REQUEST_CANCELED.
            task.cancel(true);
            runningTasks.remove(aOperationHandle);
        } else {
            log.warn("Unknown request ID " + aOperationHandle);
        }
    }

    @Override
    public boolean checkInternetConnectivity() {
        //ignore if in offline mode
        if (offline) {
            return false;
        }

        boolean connectionState = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // offline.
            connectionState = networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            // Any failure while querying connectivity is treated as no connection.
            log.debug("Checking connectivity failed: ", e);
        }
        return connectionState;
    }

    /**
     * Enables/disables offline mode. When in offline mode all requests will fail with a NETWORK_NO_CONNECTION response.
     *
     * @param enable enables offline modus if true.
     */
    public void setOffline(boolean enable) {
        offline = enable;
    }

    private void configureConnection(HttpURLConnection urlConnection, HttpMethod method) throws ProtocolException {
        // A method other than the four yields "NO_METHOD", which setRequestMethod rejects with
        // ProtocolException.
        urlConnection.setRequestMethod(methodName(method));

        switch (method) {
            case HTTP_PUT:
            case HTTP_POST:
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                break;
            case HTTP_GET:
            case HTTP_HEAD:
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                break;
            default:
                throw new IllegalArgumentException("unknown method: " + method.toString());
        }
    }

    private String methodName(HttpMethod method) {
        switch (method) {
            case HTTP_PUT:
                return "PUT";
            case HTTP_POST:
                return "POST";
            case HTTP_GET:
                return "GET";
            case HTTP_HEAD:
                return "HEAD";
        }

        return "NO_METHOD";
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        // A trailing separator is appended so that a sibling folder sharing the prefix does not
        // match. For example "/data/dl2/a" must not count as inside "/data/dl".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }


    /**
     * AsyncTask for executing HTTP requests.
     */
    private class RequestTask extends AsyncTask<Object, Object, Object> {
        private final HttpRequest request;
        private final HttpResponse response;
        private final IProgressListener listener;
        private final CppAsyncResultOfNetworkStatus status;
        private HttpURLConnection connection;


        private RequestTask(HttpRequest request, HttpResponse response, IProgressListener aWebOperationListener, CppAsyncResultOfNetworkStatus status) {
            this.request = request;
            this.response = response;
            this.listener = aWebOperationListener;
            this.status = status;
            this.connection = null;
        }

        /**
         * This writes to the result object owned by the caller, which waits on it for the outcome.
         */
        private void reportStatus(NetworkStatus status) {
            this.status.set(status);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            runningTasks.values().remove(this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Offline mode is checked when the task runs, so requests queued before
            // setOffline(true) fail as well.
            if (offline) {
                reportStatus(NetworkStatus.NETWORK_NO_CONNECTION);
                return null;
            }

            performRequest(request, response, listener, status);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            status.set(NetworkStatus.NETWORK_REQUEST_CANCELED);
        }

        private void performRequest(HttpRequest request, HttpResponse response, IProgressListener listener, CppAsyncResultOfNetworkStatus status) {
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                configureConnection(connection, request.getMethod());

                // add headers
                //Get a pointer to the request's headers
                CppMapOfStringsAndStrings headers = request.getHeaders();
                CppVectorOfStrings headerKeys = request.getHeaderKeys();

                //Copy the headers to our HTTP request
                for (int i = 0; i < headerKeys.size(); i++) {
                    String key = headerKeys.get(i);
                    String value = headers.get(key);
                    connection.addRequestProperty(key, value);
                }

                // Since gzip is requested explicitly, the body may arrive compressed. It is
                // unpacked below only when Content-Encoding says gzip.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                Closer closer = Closer.create();
                try {
                    String requestFilePath = request.getUpload_file();

                    //if task was terminated
                    if (isCancelled()) {
                        reportStatus(NetworkStatus.NETWORK_REQUEST_CANCELED);
                        return;
                    }

                    //set body or set post file
                    try {
                        // A non-empty upload file path takes precedence, and the body string is
                        // ignored in that case.
                        if ((requestFilePath != null) && !(requestFilePath.equals(""))) { // set body by posting a file
                            File requestFile = new File(requestFilePath);
                            if (!requestFile.exists()) {
                                reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                                return;
                            }
                            //post file
                            BufferedOutputStream os = closer.register(new BufferedOutputStream(connection.getOutputStream()));
                            Files.copy(requestFile, os);
                        } else {
                            //set body normally
                            if (!request.getBody().isEmpty()) {
                                ByteSource rawBody = ByteSource.wrap(request.getBody().getBytes(Charsets.UTF_8));
                                BufferedOutputStream bos = closer.register(new BufferedOutputStream(connection.getOutputStream()));
                                rawBody.copyTo(bos);
                            }
                        }

                    } catch (ConnectException e) {
                        reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                        return;
                    } finally {
                        // The upload stream must be closed before getResponseCode below, which
                        // sends the request and reads the reply.
                        closer.close();
                    }

                    //if task was terminated
                    if (isCancelled()) {
                        reportStatus(NetworkStatus.NETWORK_REQUEST_CANCELED);
                        return;
                    }

                    //read response
                    int responseCode = connection.getResponseCode();
                    log.debug("Response code: {}", responseCode);
                    response.setCode(responseCode);

                    //save response headers
                    CppMapOfStringsAndStrings cppheaders = response.getHeaders();
                    Map<String, List<String>> map = connection.getHeaderFields();
                    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                        List<String> valueList = entry.getValue();
                        // getHeaderFields lists the status line under a null key, so that entry is
                        // skipped.
                        if (Strings.isNullOrEmpty(entry.getKey())) { // key is null or empty
                            continue; //skip iteration, ignore the keyless header
                        }
                        for (String value : valueList) {
                            cppheaders.set(entry.getKey(), value);
                        }
                    }

                    // Only 200, 201 and 202 count as success and have their body read. Every other
                    // code fails without reading the body.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_ACCEPTED:
                        case HttpURLConnection.HTTP_CREATED:
                            if (isCancelled()) {
                                reportStatus(NetworkStatus.NETWORK_REQUEST_CANCELED);
                                return;
                            }
                            // read download folder path.
                            String download_folder_path = request.getDownload_path();

                            // open the response stream, counting the bytes received
                            final InputStream in;
                            final Closer readClose = Closer.create();
                            File partial_file = null;
                            try {
                                InputStream raw_in = readClose.register(connection.getInputStream());
                                // Bytes are counted below the gzip layer, so progress counts bytes
                                // as received. This is the same unit as Content-Length, which is
                                // passed as the total.
                                CountingInputStream rawIn = readClose.register(new CountingInputStream(raw_in));
                                in = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ?
                                        readClose.register(new GZIPInputStream(rawIn)) :
                                        rawIn;

                                //check download folder.
                                if ((download_folder_path != null) && !(download_folder_path.equals(""))) { // download file to folder
                                    File download_folder = new File(download_folder_path);
                                    if (!download_folder.exists()) {
                                        if (!download_folder.mkdirs()) {
                                            reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                                            return;
                                        }
                                    }

                                    // get file name from Content-disposition field
                                    String content_disposition = connection.getHeaderField("Content-Disposition");
                                    // The file name is the text after the first "=" of
                                    // Content-Disposition, up to any next "=", taken as is. For
                                    // example "attachment; filename=map.bin" gives "map.bin".
                                    // Without the header or an "=", the current time in
                                    // milliseconds becomes the name.
                                    String file_name = (content_disposition != null) && content_disposition.contains("=") ? content_disposition.split("=")[1] : String.valueOf(System.currentTimeMillis());
                                    response.setDownload_file_name(file_name);

                                    // store file in download directory.
                                    File download_file = new File(download_folder_path + File.separator + file_name);
                                    // The name comes from the server, so a value such as "../x"
                                    // could resolve outside the folder. Comparing canonical paths
                                    // rejects such names before any file is created.
                                    if (!isInsideFolder(download_folder, download_file)) {
                                        log.error("File name {} points outside the download folder. Cannot save response.", file_name);
                                        reportStatus(NetworkStatus.NETWORK_RESPONSE_FAIL);
                                        return;
                                    }
                                    //check whether file can be created
                                    if (!download_file.createNewFile()) {
                                        log.error("File {} already exists. Cannot save response.", download_file.getAbsolutePath());
                                        reportStatus(NetworkStatus.NETWORK_RESPONSE_FAIL);
                                        return;
                                    }
                                    partial_file = download_file;

                                    //if task was terminated
                                    if (isCancelled()) {
                                        reportStatus(NetworkStatus.NETWORK_REQUEST_CANCELED);
                                        return;
                                    }

                                    //Open file for writing, read from HTTP stream and write to file
                                    int lengthOfFile = connection.getContentLength();
                                    // Registering the stream with readClose means the file is
                                    // closed on every return, including cancellation.
                                    FileOutputStream fileOutputStream = readClose.register(new FileOutputStream(download_file.getAbsolutePath()));
                                    byte data[] = new byte[4096];
                                    int count;
                                    while ((count = in.read(data)) != -1) {
                                        if (isCancelled()) {
                                            reportStatus(NetworkStatus.NETWORK_REQUEST_CANCELED);
                                            return;
                                        }

                                        // publishing the progress....
                                        if ((lengthOfFile > -1) && (listener != null)) {
                                            listener.onProgressUpdate(rawIn.getCount(), lengthOfFile);
                                        }
                                        fileOutputStream.write(data, 0, count);
                                    }
                                    partial_file = null;
                                } else {
                                    String resultAsStream = CharStreams.toString(readClose.register(new InputStreamReader(in)));
                                    response.setBody(resultAsStream);
                                }

                                reportStatus(NetworkStatus.NETWORK_OK);
                            } catch (InterruptedIOException e) { //IO-Exception due to interruption of threads
                                log.info("Download interrupted");
                                reportStatus(NetworkStatus.NETWORK_REQUEST_CANCELED);
                            } finally {
                                try {
                                    readClose.close();
                                } finally {
                                    if (partial_file != null) {
                                        partial_file.delete();
                                    }
                                }
                            }
                            return;

                        //unsupported responses
                        default:
                            reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                            return;
                    } //HTTP status code

                } finally {
                    closer.close();
                }

            } catch (FileNotFoundException e) {
                log.error("Error posting file at ", e);
                reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                return;
            } catch (ProtocolException e) {
                log.error("Error setting requestmethod: ", e);
                reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                return;
            } catch (MalformedURLException e) {
                log.error("Malformed URL: ", e);
                reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                return;
            } catch (UnknownHostException e) { // Host unknown because of no network connection
                log.warn("Could not execute request due to missing internet connection:");
                log.warn(e.getMessage());
                reportStatus(NetworkStatus.NETWORK_NO_CONNECTION);
                return;
            } catch (IOException e) { // other IO errors
                log.error("Error while reading/writing from/to stream: ", e);
                reportStatus(NetworkStatus.NETWORK_NO_CONNECTION);
                return;
            } catch (Throwable e) { // another uncaught error
                log.error("unknown error while reading/writing from/to stream: ", e);
                reportStatus(NetworkStatus.NETWORK_REQUEST_FAIL);
                return;
            } finally {
                // This runs on every exit path, including cancellation and early returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

    }
}
