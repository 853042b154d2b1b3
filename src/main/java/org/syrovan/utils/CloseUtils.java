package org.syrovan.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.syrovan.camera.IMjpegInputStream;
import org.syrovan.httpclient.IHttpClient;

public class CloseUtils {
    private static final String TAG = CloseUtils.class.getSimpleName();

    /**
     * Closes the stream catching the exceptions.
     * @param stream OutputStream
     */
    public static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the stream catching the exceptions.
     * @param stream FileOutputStream
     */
    public static void close(FileOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the stream catching the exceptions.
     * @param stream FileInputStream
     */
    public static void close(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the writer catching the exceptions.
     * @param writer OutputStreamWriter
     */
    public static void close(OutputStreamWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the reader catching the exceptions.
     * @param reader InputStreamReader
     */
    public static void close(InputStreamReader reader) {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the writer catching the exceptions.
     * @param writer BufferedWriter
     */
    public static void close(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the reader catching the exceptions.
     * @param reader BufferedReader
     */
    public static void close(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the stream catching the exceptions.
     * @param reader InputStream
     */
    public static void close(InputStream reader) {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the stream catching the exceptions.
     * @param reader BufferedInputStream
     */
    public static void close(BufferedInputStream reader) {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the http client catching the IO exceptions.
     * @param httpClient IHttpClient
     */
    public static void close(IHttpClient httpClient) {
        if (httpClient != null) {
            try {
                httpClient.close();
            }
            catch (IOException ex) {
                Logger.debug(CloseUtils.TAG,"Exception "+ex);
            }
        }
    }

    /**
     * Closes the stream catching the IO exceptions.
     * @param httpInputStream IMjpegInputStream
     */
    public static void close(IMjpegInputStream httpInputStream) {
        if (httpInputStream != null) {
            try {
                httpInputStream.close();
            }
            catch (IOException ex) {
                Logger.debug(CloseUtils.TAG, "Exception " + ex);
            }
        }
    }
}
