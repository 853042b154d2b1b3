/*
 * Runs a relay on the loopback port that forwards each client connection to the camera host and
 * port taken from a URL, editing RTSP text on the way. A listener thread accepts clients. For each
 * one, a connect thread opens the remote socket and starts one pump thread per direction. Requests
 * are recognised by their method keyword, their local URLs are rewritten to the remote host, and
 * their method, URI and CSeq are parsed. A 401 answer to a request without Authorization is
 * answered by resending that request with a Digest header; other RTSP responses get Content-Base,
 * Content-Length and URL rewriting, and DESCRIBE answers can lose their audio sections. Parsed
 * values live in instance fields shared by all threads, so the response thread reads what the
 * request thread last stored.
 */
package org.syrovan.proxy;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.syrovan.config.Camera;
import org.syrovan.config.CameraModel;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

/**
 * Construction starts listening at once; closeServer stops new clients from being accepted.
 */
public class RTSPProxy {
    private static final String TAG = RTSPProxy.class.getSimpleName();

    public static final int TIMEOUT = 0;
    /**
     * Count of non-positive reads in one direction before a session's streams and sockets are
     * closed; at 1, the first end-of-stream read closes them. The counters are fields of the proxy
     * instance, not of a session, and the shown code never resets them.
     */
    public static final int MAX_ERRORS = 1;
    /**
     * Both flags are true, so every RTSP text response goes through parseMessage,
     * replaceContentBase and buildResponse.
     */
    public static final boolean ADD_AUTHENTICATION = true;
    public static final boolean REPLACE_CONTENT_BASE = true;

    /**
     * Header prefixes are compared case-insensitively by lowercasing both sides before startsWith.
     */
    public static final String RTP_INFO = "RTP-Info:";
    public static final String CONTENT_BASE = "Content-Base:";
    public static final String WWW_AUTHENTICATE = "WWW-Authenticate:";
    /**
     * Method keywords are matched case-sensitively with startsWith against the start of a read
     * chunk.
     */
    public static final String OPTIONS_KEYWORD = "OPTIONS";
    public static final String ANNOUNCE_KEYWORD = "ANNOUNCE";
    public static final String GET_PARAMETER_KEYWORD = "GET_PARAMETER";
    public static final String SET_PARAMETER_KEYWORD = "SET_PARAMETER";
    public static final String REDIRECT_KEYWORD = "REDIRECT";
    public static final String DESCRIBE_KEYWORD = "DESCRIBE";
    public static final String SETUP_KEYWORD = "SETUP";
    public static final String PLAY_KEYWORD = "PLAY";
    public static final String PAUSE_KEYWORD = "PAUSE";
    public static final String TEARDOWN_KEYWORD = "TEARDOWN";

    public static final String CSEQ = "CSeq:";
    public static final String CONTENT_LENGTH = "Content-Length:";
    /**
     * SDP line prefixes: m= lines open a media section and a=control: names that section's track.
     */
    public static final String M_AUDIO = "m=audio";
    public static final String M_VIDEO = "m=video";
    public static final String A_CONTROL = "a=control:";
    /**
     * Parsers first turn CR into LF, so CRLF, bare CR and bare LF endings all split into lines.
     */
    public static final String CR = "\r";
    public static final String LF = "\n";
    public static final String CR_LF = "\r\n";
    public static final String CR_LF_2 = "\r\n\r\n";
    public static final String LF_LF = "\n\n";

    /**
     * Kind of request last seen by isRtspRequest. UNKNOWN marks any chunk that did not start with
     * a known method keyword.
     */
    public enum RtspRequest {
      OPTIONS,
      ANNOUNCE,
      GET_PARAMETER,
      SET_PARAMETER,
      REDIRECT,
      DESCRIBE,
      SETUP,
      PLAY,
      PAUSE,
      TEARDOWN,
      UNKNOWN
    };

    /**
     * Most recently accepted client; each connect thread receives its own reference at
     * construction.
     */
    private Socket socketLocal;
    /**
     * Set by the listener thread and closed by closeServer.
     */
    ServerSocket serverSocketAccept;

    private Camera camera;
    private CameraModel cameraModel;
    /**
     * Taken from the URL in the constructor and used for every outgoing connection and URL
     * rewrite.
     */
    private String remoteHost;
    private int remotePort;
    private String url;

    /**
     * False unless a camera model is present and enables audio; when false, DESCRIBE answers lose
     * their audio sections.
     */
    private Boolean enableAudio;

    public static final Integer SERVERPORT = 6000;

    /**
     * Incremented by the pump threads on non-positive reads and compared with MAX_ERRORS.
     */
    private int local2RemoteErrors;
    private int remote2LocalErrors;

    /**
     * Last request text written by the request thread. The response thread checks it for
     * Authorization and resends it after a 401, so it must be set before the first response
     * arrives.
     */
    private String currentRequest;
    private String currentResponse;

    /**
     * Control values from the a=control lines of the latest SDP, kept until a later SDP overwrites
     * them.
     */
    private String audioTrackID;
    private String videoTrackID;

    /**
     * Scratch lists filled by parseMessage, edited by replaceContentBase or removeAudio, and
     * joined by buildResponse; each entry ends in CRLF.
     */
    private ArrayList<String> headerLines;
    private ArrayList<String> bodyLines;
    /**
     * Only summed in parseMessage; the Content-Length that buildResponse writes comes from
     * computeLength.
     */
    private int bodyLength;

    private RtspRequest lastRtspRequest;

    // Request
    private String requestMethod;
    /**
     * Credentials come from the camera; realm and nonce come from a WWW-Authenticate challenge.
     */
    private String requestUsername;
    private String requestPassword;
    private String requestRealm;
    private String requestNonce;
    /**
     * URI and method come from the latest parsed request; CSeq is overwritten by both parseRequest
     * and parseResponse.
     */
    private String requestUri;
    private String requestCSeq;

    /**
     * Reads the camera's settings and credentials, resolves the remote endpoint from url, then
     * starts the listener thread. It returns before the server socket is bound.
     */
    public RTSPProxy(Camera camera, String url) {
        Logger.debug(TAG, "RTSPProxy Constructor");

        this.camera = camera;
        this.cameraModel = camera.getCameraModel();

        this.enableAudio = false;
        if (this.cameraModel != null) {
            enableAudio = this.cameraModel.getEnableAudio();
        }

        this.serverSocketAccept = null;
        this.currentRequest = null;
        this.currentResponse = null;
        this.socketLocal = null;
        this.local2RemoteErrors = 0;
        this.remote2LocalErrors = 0;

        this.audioTrackID = "";
        this.videoTrackID = "";

        this.headerLines = new ArrayList<String>();
        this.bodyLines = new ArrayList<String>();
        this.bodyLength = 0;

        lastRtspRequest = RtspRequest.UNKNOWN;

        requestMethod = "";
        requestUsername = "";
        requestPassword = "";
        requestRealm = "";
        requestNonce = "";
        requestUri = "";
        requestCSeq = "";

        // Replace the empty defaults so digestMD5 can sign with the camera's account.
        this.requestUsername = this.camera.getUsername();
        this.requestPassword = this.camera.getPassword();

        // Get host and port from url
        Uri uri = Uri.parse(url);
        this.remoteHost = uri.getHost();
        this.remotePort = uri.getPort();
        if (this.remotePort < 0 ) {
            // Default Port depending on scheme
            if (url.startsWith("rtsp://")) {
                this.remotePort = 554;
            } else if (url.startsWith("http://")) {
                this.remotePort = 80;
            }
        }
        Logger.debug(TAG, "Host :" + this.remoteHost + ":" + this.remotePort);

        // Listen for local clients
        Thread tListen = new Thread(new RTSPProxyListenThread());
        tListen.start();
    }

    // Logger
    public void trace(String header, String string) {
      Logger.debug(TAG, header);
      String[] segments = string.split(LF);
      for (String segment : segments) {
          String mySegment = segment.replaceAll(CR,"");
          Logger.debug(TAG, header + " : '" + mySegment + "'");
      }
    }

    public void dump() {
    }

    /**
     * RTSPProxyListenThread class
     *    - handles incoming connection from Local
     */
    class RTSPProxyListenThread implements Runnable {
        private final String TAG = RTSPProxyListenThread.class.getSimpleName();

        public RTSPProxyListenThread() {
        }

        @Override
        public void run() {
            Logger.debug(TAG, "RTSPProxyListenThread run");

            try {
                serverSocketAccept = new ServerSocket();
                serverSocketAccept.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SERVERPORT));

                while (true) {
                    // Accept LOCAL
                    socketLocal = serverSocketAccept.accept();
                    if (socketLocal != null) {
                        Logger.debug(TAG, "Accept succeeded");

                        // CONNECT
                        Thread tConnect = new Thread(new RTSPProxyConnectThread(socketLocal));
                        tConnect.start();

                    } else {
                        String error = "socket is null :" + socketLocal;
                        Logger.debug(TAG, error);
                        throw new RuntimeException(error);
                    }
                }
            } catch (IOException e) {
                Logger.debug(TAG, "IOException : " + e);
            }
        }
    };


    /**
     * RTSPProxyConnectThread class
     *    - handles connection to Remote
     */
    class RTSPProxyConnectThread implements Runnable {
        private final String TAG = RTSPProxyListenThread.class.getSimpleName();
        Socket socketLocal;

        public RTSPProxyConnectThread(Socket socketLocal) {
            this.socketLocal = socketLocal;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "RTSPProxyConnectThread run");

            try {
                Socket socketRemote = new Socket();
                socketRemote.connect(new InetSocketAddress(remoteHost, remotePort));

                Logger.debug(TAG, "Connect succeeded to " + remoteHost + ":" + remotePort);

                // Forward Local to Remote
                Thread tL2R = new Thread(new RTSPProxyL2RThread(socketLocal, socketRemote));
                tL2R.start();

                // Forward Remote to Local
                Thread tR2L = new Thread(new RTSPProxyR2LThread(socketLocal, socketRemote));
                tR2L.start();

            } catch (IOException e) {
                Logger.debug(TAG, "IOException : " + e);
                closeSocket(socketLocal);
            }
        }
    };


    /**
     * RTSPProxyL2RThread class
     *    - forward request from Local to Remote
     */
    class RTSPProxyL2RThread implements Runnable {
        private final String TAG = RTSPProxyL2RThread.class.getSimpleName();
        Socket socketLocal;
        Socket socketRemote;

        public RTSPProxyL2RThread(Socket socketLocal, Socket socketRemote) {
            this.socketLocal = socketLocal;
            this.socketRemote = socketRemote;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "RTSPProxyL2RThread run");

            try {
                // this session's own streams
                InputStream inputStreamLocal = socketLocal.getInputStream();
                OutputStream outputStreamLocal = socketLocal.getOutputStream();
                InputStream inputStreamRemote = socketRemote.getInputStream();
                OutputStream outputStreamRemote = socketRemote.getOutputStream();
                while (true) {
                    // Forward Local to Remote
                    byte[] dataRead = new byte[128 * 1024];
                    int read = inputStreamLocal.read(dataRead, 0, dataRead.length);
                    if (read > 0) {
                        Logger.debug(TAG, "Read from Local : " + read);
                  
                        // Copy to exact length so the String holds only the bytes read; decoding
                        // uses the platform default charset.
                        byte[] dataToSend = new byte[read];
                        for (int i = 0; i < read; i++) {
                            dataToSend[i] = dataRead[i];
                        }

                        currentRequest = new String(dataToSend);
                        // Besides testing the chunk, this sets lastRtspRequest, which the response
                        // thread uses to spot DESCRIBE answers.
                        if (isRtspRequest(currentRequest)) {
                          trace("Local Before", currentRequest);
                          Logger.debug(TAG, "Local Before - lastRtspRequest : " + lastRtspRequest);
                          currentRequest = currentRequest.replaceAll("rtsp\\:\\/\\/localhost\\:" + SERVERPORT, "rtsp://" + remoteHost + ":" + remotePort);

                          // Read Request
                          parseRequest(currentRequest);
                          Logger.debug(TAG, "requestMethod : '" + requestMethod + "'");
                          Logger.debug(TAG, "requestUri : '" + requestUri + "'");
                          Logger.debug(TAG, "requestCSeq : '" + requestCSeq + "'");

                          trace("Local After", currentRequest);
                          outputStreamRemote.write(currentRequest.getBytes());
                          outputStreamRemote.flush();
                        } else {
                          // Forward Data
                          outputStreamRemote.write(dataRead, 0, read);
                          outputStreamRemote.flush();
                        }
                    } else {
                        Logger.debug(TAG, "Read from Local : " + read);
                        local2RemoteErrors++;

                        // Close after maxErrors errors
                        if (local2RemoteErrors >= MAX_ERRORS) {
                            closeStream(inputStreamLocal);
                            closeStream(outputStreamLocal);
                            closeStream(inputStreamRemote);
                            closeStream(outputStreamRemote);
                            closeSocket(socketLocal);
                            closeSocket(socketRemote);
                            break;
                        }

                        // Sleep a little
                        Utils.sleep(100);
                    }
                }
            } catch (IOException e) {
                Logger.debug(TAG, "IOException : " + e);
                closeSocket(socketLocal);
                closeSocket(socketRemote);
            }
        }
    };

    /**
     * RTSPProxyR2LThread class
     *    - forward response from Remote to Local
     */
    class RTSPProxyR2LThread implements Runnable {
        private final String TAG = RTSPProxyL2RThread.class.getSimpleName();
        Socket socketLocal;
        Socket socketRemote;

        public RTSPProxyR2LThread(Socket socketLocal, Socket socketRemote) {
            this.socketLocal = socketLocal;
            this.socketRemote = socketRemote;
        }

        @Override
        public void run() {
            Logger.debug(TAG, "RTSPProxyR2LThread run");

            try {
                // this session's own streams
                InputStream inputStreamLocal = socketLocal.getInputStream();
                OutputStream outputStreamLocal = socketLocal.getOutputStream();
                InputStream inputStreamRemote = socketRemote.getInputStream();
                OutputStream outputStreamRemote = socketRemote.getOutputStream();
                while (true) {
                    // Forward Remote to Local
                    byte[] dataRead = new byte[128 * 1024];
                    int read = inputStreamRemote.read(dataRead, 0, dataRead.length);
                    if (read > 0) {
                        Logger.debug(TAG, "Read from Remote : " + read);
                  
                        byte[] dataToSend = new byte[read];
                        for (int i = 0; i < read; i++) {
                            dataToSend[i] = dataRead[i];
                        }

                        currentResponse = new String(dataToSend);
                        // Intercepts only responses starting with RTSP/1.0 401 whose triggering
                        // request had no Authorization header; such a 401 is not passed to the
                        // client, which instead gets the answer to the resent request.
                        if (isUnauthorized(currentResponse) && !currentRequest.contains("Authorization:")) {
                          trace("Remote Before", currentResponse);

                          // Parse Response
                          parseResponse(currentResponse);
                          Logger.debug(TAG, "requestRealm : '" + requestRealm + "'");
                          Logger.debug(TAG, "requestNonce : '" + requestNonce + "'");
                          Logger.debug(TAG, "requestCSeq : '" + requestCSeq + "'");

                          // Add Authentication Header
                          String authentication = digestMD5();
                          Logger.debug(TAG, "Authentication : " + authentication);

                          // Resend last request with the Authorization header
                          String requestWithAuthentication = currentRequest;
                          int cseq = Integer.parseInt(requestCSeq);
                          String oldCSeq = String.format(CSEQ + " %d", cseq);
                          String newCSeq = String.format(CSEQ + " %d", cseq + 1);
                          // Turns the blank line ending the headers into the Authorization line
                          // plus a blank line. For example, ...CSeq: 3\r\n\r\n becomes ...CSeq:
                          // 3\r\nAuthorization: Digest ...\r\n\r\n. A request without CRLFCRLF is
                          // resent unchanged.
                          requestWithAuthentication = requestWithAuthentication.replace(CR_LF_2, CR_LF + authentication + CR_LF_2);

                          // Sent Data
                          OutputStream os = socketRemote.getOutputStream();
                          trace("Remote After (with Auth)", requestWithAuthentication);
                          os.write(requestWithAuthentication.getBytes());
                          os.flush();
                          // a second 401 to this request is the camera's refusal: it goes to the client
                          currentRequest = requestWithAuthentication;
                        } else if (isTextResponse(currentResponse)) {
                          trace("Remote Before", currentResponse);

                          // Parse Response
                          parseResponse(currentResponse);
                          Logger.debug(TAG, "audioTrackID : '" + audioTrackID + "'");
                          Logger.debug(TAG, "videoTrackID : '" + videoTrackID + "'");
                          Logger.debug(TAG, "REPLACE_CONTENT_BASE : " + lastRtspRequest);
                          if ((ADD_AUTHENTICATION) ||
                              (REPLACE_CONTENT_BASE)) {
                            // Parse Message
                            parseMessage(currentResponse);

                            // Replace Content-Base
                            if (REPLACE_CONTENT_BASE) {
                              replaceContentBase();
                            }

                            // Rebuilt with Content-Length recomputed from the body lines.
                            currentResponse = buildResponse();

                            // Rewrite remote URLs to the local proxy
                            currentResponse = currentResponse.replaceAll("rtsp\\:\\/\\/" + remoteHost + "\\:" + remotePort, "rtsp://localhost:" + SERVERPORT);

                            // REMOVE AUDIO
                            if (!enableAudio) {
                                Logger.debug(TAG, "REMOVE_AUDIO : " + lastRtspRequest);
                                // Only the DESCRIBE answer carries the SDP, and lastRtspRequest
                                // holds the most recent request the client sent.
                                if (lastRtspRequest.equals(RtspRequest.DESCRIBE)) {
                                    Logger.debug(TAG, "REMOVE_AUDIO DESCRIBE");

                                    // Parse Message
                                    parseMessage(currentResponse);

                                    // Drops the audio media sections, and buildResponse then
                                    // recomputes Content-Length for the shorter body.
                                    removeAudio();
                                    currentResponse = buildResponse();
                                }
                            }
                          }

                          trace("Remote After", currentResponse);
                          outputStreamLocal.write(currentResponse.getBytes());
                          outputStreamLocal.flush();
                        } else {
                          // Forward Data
                          outputStreamLocal.write(dataRead, 0, read);
                          outputStreamLocal.flush();
                        }
                    } else {
                        // A read of -1 means the camera closed its side.
                        Logger.debug(TAG, "Read from Remote : " + read);
                        remote2LocalErrors++;

                        // Close after maxErrors errors
                        if (remote2LocalErrors >= MAX_ERRORS) {
                            closeStream(inputStreamLocal);
                            closeStream(outputStreamLocal);
                            closeStream(inputStreamRemote);
                            closeStream(outputStreamRemote);
                            closeSocket(socketLocal);
                            closeSocket(socketRemote);
                            break;
                        }

                        // Sleep a little
                        Utils.sleep(100);
                    }
                }
            } catch (IOException e) {
                Logger.debug(TAG, "IOException : " + e);
                closeSocket(socketLocal);
                closeSocket(socketRemote);
            }
        }
    };

   // Split Response Authenticate
   public void parseAuthenticate(String response) {
     String [] tokens = response.split(":", 2);

     if (tokens.length == 2) {
       tokens = tokens[1].trim().split(" ", 2);
     }

     if (tokens.length == 2) {
       tokens = tokens[1].trim().split(",");
       for (String token : tokens) {
         String [] values = token.trim().split("=", 2);
         if (values.length == 2) {
           String key = values[0].replaceAll(" ","");
           if ("realm".equals(key)) {
             this.requestRealm = values[1].replaceAll("\"","");
           } else if ("nonce".equals(key)) {
             this.requestNonce = values[1].replaceAll("\"","");
           }
         }
       }
     }
   }

   // Parse Request
   public void parseRequest(String request) {
     request = request.replaceAll(CR, LF);
     request = request.replaceAll(LF_LF, LF);
     String [] requests = request.split(LF);
     int lineNb = 0;
     for (String line : requests) {
       if (lineNb == 0) {
         String [] tokens = line.split(" ");
         if (tokens.length >= 2) {
           this.requestMethod = tokens[0];
           this.requestUri = tokens[1];
         }
       } else if (line.toLowerCase().startsWith(CSEQ.toLowerCase())) {
         String [] tokens = line.split(":",2);
         if (tokens.length == 2) {
           this.requestCSeq = tokens[1].trim();
         }
       }
       lineNb++;
     }
   }

   // Parse Response to get AudioTrackID and VideoTrackID
   public void parseResponse(String response) {
     response = response.replaceAll(CR, LF);
     response = response.replaceAll(LF_LF, LF);
     String [] responses = response.split(LF);
     Boolean foundAudio = false;
     Boolean foundVideo = false;
     for (String line : responses) {
       if (line.toLowerCase().startsWith(CSEQ.toLowerCase())) {
         String [] tokens = line.split(":", 2);
         if (tokens.length == 2) {
           this.requestCSeq = tokens[1].trim();
         }
       } else if (line.toLowerCase().startsWith(WWW_AUTHENTICATE.toLowerCase())) {
         parseAuthenticate(line);
       } else if (line.toLowerCase().startsWith(M_AUDIO.toLowerCase())) {
         foundAudio = true;
         foundVideo = false;
       } else if (line.toLowerCase().startsWith(M_VIDEO.toLowerCase())) {
         foundAudio = false;
         foundVideo = true;
       } else if (line.toLowerCase().startsWith(A_CONTROL.toLowerCase())) {
         String [] tokens = line.split(":", 2);
         if (tokens.length == 2) {
            if (foundAudio) {
              this.audioTrackID = tokens[1].trim();
            }
            if (foundVideo) {
              this.videoTrackID = tokens[1].trim();
            }
         }
       }
     }
   }

    /**
     * Every line loses its CR and gains CRLF. The first empty line switches from header to body,
     * and any later empty lines are dropped rather than kept in the body.
     */
    public void parseMessage(String response) {
        // Init
        headerLines = new ArrayList<String>();
        bodyLines = new ArrayList<String>();

        // get split of header and body
        String [] parts = response.split(LF);
        Boolean isHeader = true;
        for (String part : parts) {
          String newLine = part.replaceAll(CR,"");
          if ("".equals(newLine)) {
            isHeader = false;
          } else if (isHeader) {
            headerLines.add(newLine + CR_LF);
          } else {
            String bodyLine = newLine + CR_LF;
            bodyLines.add(bodyLine);
            bodyLength += bodyLine.length();
          }
        }
    }

    /**
     * Sums the encoded byte length of each body line, CRLF included. For example, a body of
     * v=0\r\n and o=- 0 0\r\n gives 5 + 9 = 14.
     */
    public int computeLength() {
      int length = 0;
      for (String line : bodyLines) {
        length += line.getBytes().length;
      }
      return length;
    }

    /**
     * Skips lines from each m=audio line until the next m=video line; lines before the first m=
     * line are kept. For example, v=0, m=video, a=control:1, m=audio, a=control:2 keeps the first
     * three lines. Any other media section after an audio one is dropped as well.
     */
    public void removeAudio() {
        ArrayList<String> newBodyLines = new ArrayList<String>();
        Boolean removing = false;
        for (String line : bodyLines) {
            if (line.toLowerCase().startsWith(M_AUDIO.toLowerCase())) {
                removing = true;
            } else if (line.toLowerCase().startsWith(M_VIDEO.toLowerCase())) {
                removing = false;
            }
            if (! removing) {
              newBodyLines.add(line);
            }
        }

        this.bodyLines = newBodyLines;
    }

    public void adjustRTPInfoRemoveAudio() {
        ArrayList<String> newHeaderLines = new ArrayList<String>();
        for (String line : headerLines) {
            String newLine = line;
            if (line.toLowerCase().startsWith(RTP_INFO.toLowerCase())) {
                String [] fields = line.split(":",2);
                if (fields.length == 2) {
                    String [] params = fields[1].split(",");
                    newLine = RTP_INFO + " ";
                    int i = 0;
                    for (String p : params) {
                       if (! p.contains(audioTrackID)) {
                           if (i > 0) {
                             newLine += ",";
                           }
                           newLine += p.trim();
                       }
                       i++;
                    }
                }
            }
            newHeaderLines.add(newLine);
        }

        headerLines = newHeaderLines;
    }

    public void adjustRTPInfoRemoveRtsp() {
        ArrayList<String> newHeaderLines = new ArrayList<String>();
        for (String line : headerLines) {
            String newLine = line;
            if (line.toLowerCase().startsWith(RTP_INFO.toLowerCase())) {
                newLine = newLine.replaceAll("rtsp\\:\\/\\/", "");
            }
            newHeaderLines.add(newLine);
        }

        headerLines = newHeaderLines;
    }

    /**
     * Uses requestUri, the camera URI after the request rewrite, with a slash added. A response
     * without a Content-Base header is left unchanged.
     */
    public void replaceContentBase() {
        ArrayList<String> newHeaderLines = new ArrayList<String>();
        for (String line : headerLines) {
            String newLine = line;
            if (line.toLowerCase().startsWith(CONTENT_BASE.toLowerCase())) {
                newLine = CONTENT_BASE +  " " + requestUri + "/" + CR_LF;
            }
            newHeaderLines.add(newLine);
        }

        headerLines = newHeaderLines;
    }

    /**
     * Joins header lines, a blank CRLF line and body lines. An existing Content-Length line is
     * replaced with no space after the colon, for example Content-Length:14; none is added if the
     * header is absent.
     */
    public String buildResponse() {
       StringBuffer response = new StringBuffer();
       int contentLength = computeLength();
       for (String line : headerLines) {
           String newLine = line;
           if (line.toLowerCase().startsWith(CONTENT_LENGTH.toLowerCase())) {
              newLine = CONTENT_LENGTH + contentLength + CR_LF;
           }
           response.append(newLine);
       }
       response.append(CR_LF);
       for (String line : bodyLines) {
           response.append(line);
       }
       return response.toString();
    }

    /**
     * Sets lastRtspRequest as a side effect, to the matched method or to UNKNOWN. It is called
     * from the request thread only.
     */
    public boolean isRtspRequest(String data) {
        if (data != null) {
            if (data.startsWith(OPTIONS_KEYWORD)) {
              lastRtspRequest = RtspRequest.OPTIONS;
              return true;
            } else if (data.startsWith(ANNOUNCE_KEYWORD)) {
              lastRtspRequest = RtspRequest.ANNOUNCE;
              return true;
            } else if (data.startsWith(GET_PARAMETER_KEYWORD)) {
              lastRtspRequest = RtspRequest.GET_PARAMETER;
              return true;
            } else if (data.startsWith(SET_PARAMETER_KEYWORD)) {
              lastRtspRequest = RtspRequest.SET_PARAMETER;
              return true;
            } else if (data.startsWith(REDIRECT_KEYWORD)) {
              lastRtspRequest = RtspRequest.REDIRECT;
              return true;
            } else if (data.startsWith(DESCRIBE_KEYWORD)) {
                lastRtspRequest = RtspRequest.DESCRIBE;
                return true;
            } else if (data.startsWith(SETUP_KEYWORD)) {
                lastRtspRequest = RtspRequest.SETUP;
                return true;
            } else if (data.startsWith(PLAY_KEYWORD)) {
                lastRtspRequest = RtspRequest.PLAY;
                return true;
            } else if (data.startsWith(PAUSE_KEYWORD)) {
                lastRtspRequest = RtspRequest.PAUSE;
                return true;
            } else if (data.startsWith(TEARDOWN_KEYWORD)) {
                lastRtspRequest = RtspRequest.TEARDOWN;
                return true;
            }
        }

        lastRtspRequest = RtspRequest.UNKNOWN;
        return false;
    }

    /**
     * Only the status-line prefix is checked, so any other start is treated as binary data and
     * forwarded raw.
     */
    public boolean isTextResponse(String data) {
        if ((data != null) && (data.startsWith("RTSP/1.0"))) {
            return true;
        }

        return false;
    }

    /**
     * Requires the exact text RTSP/1.0 401 at the very start of the chunk.
     */
    public boolean isUnauthorized(String data) {
        if ((data != null) && (data.startsWith("RTSP/1.0 401"))) {
            return true;
        }

        return false;
    }

    /**
     * Hashes username, realm and password, then combines that hash with nonce, method and URI into
     * the response value. The header has no qop, cnonce or nc fields. It returns null if MD5 is
     * unavailable.
     */
    public String digestMD5() {
        try {
          // Hash #1
          String hash1 = DigestMD5.digestCalcHashOne(requestUsername, requestRealm, requestPassword);
          String hash2 = DigestMD5.digestCalcResponse(hash1, requestNonce, requestMethod, requestUri);
          String auth = "Authorization: " +
              "Digest " +
              "username=\"" + requestUsername + "\", " +
              "realm=\"" + requestRealm + "\", " +
              "nonce=\"" + requestNonce + "\", " +
              "uri=\"" + requestUri + "\", " +
              "response=\"" + hash2 + "\"";
          return auth;
        } catch (NoSuchAlgorithmException e) {
          Logger.debug(TAG, "IOException : " + e);
          return null;
        }
    }

    /**
     * Errors on close are swallowed so the sequence of closes after it still runs.
     */
    public void closeStream(InputStream is) {
        Logger.debug(TAG, "closeStream");

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // Continue
            }
        }
    }

    public void closeStream(OutputStream os) {
        Logger.debug(TAG, "closeStream");

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // Continue
            }
        }
    }

    /**
     * Errors on close are swallowed so cleanup of the other socket still happens.
     */
    public void closeSocket(Socket socket) {
        Logger.debug(TAG, "closeSocket");

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Continue
            }
        }
    }

    /**
     * Closing the server socket makes the blocking accept throw, which ends the listener thread;
     * sessions already running keep their own sockets.
     */
    public void closeServer() {
        Logger.debug(TAG, "Close Server");

        try {
            if (serverSocketAccept != null) {
                serverSocketAccept.close();
            }
        } catch (IOException e) {
            // Continue
        }
    }
};
