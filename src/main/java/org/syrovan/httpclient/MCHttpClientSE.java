/*
 * Connects to a camera over HTTP with HttpURLConnection, then reads single images, multipart frame
 * streams or the replies to control commands. open() builds the photo or video URL, sends a GET
 * with timeouts and an optional Basic Authorization header, and records the Content-Type and
 * Content-Length in currentHttpResponse. getResponse() then reads a body, or for a multipart
 * stream one part's headers and body, pushes a copy through the httpBuffers queue and polls it
 * back. readOneLine, readHeaders and readBinary share bufferBlock and bufferUsed, so bytes read
 * past a part's blank header line become the start of its body. sendCommand() is a self-contained
 * GET that reads, logs and closes.
 */
package org.syrovan.httpclient;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.config.ControlEnum;
import org.syrovan.exception.MCHttpException;
import org.syrovan.queue.FastNonBlockingQueue;
import org.syrovan.queue.IQueue;
import org.syrovan.queue.StandardLinkedBlockingQueue;
import org.syrovan.utils.GarbageUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.StringsUtils;

public class MCHttpClientSE extends AHttpClient implements Closeable, IHttpClient {

    private static final String  TAG = MCHttpClientSE.class.getSimpleName();
    /**
     * offer() waits at most this many milliseconds for a free queue slot before giving up.
     */
    private static final int     MILLIS_TO_WAIT_ON_WRITE = 1;
    /**
     * The queue holds at most two responses, whichever implementation the constructor picks.
     */
    private static final int     BUFFER_CAPACITY = 2;
    private static final int     MAX_CONNEXIONS = 4;
    private static final int     FRAME_MAX_LENGTH = 200000;
    /**
     * Capacity of bufferBlock, so a header line longer than this, with no CR or LF, can never be
     * found by readOneLine.
     */
    private static final int     LEN_BUFFER = 4096;
    private static final int     LEN_LINE = 1024;
    private InputStream          httpInputStream   = null;
    private BufferedInputStream  httpBufferedStream = null;
    /**
     * Holds stream bytes that have been read but not consumed, packed from index 0; bufferUsed
     * counts them and bufferLength is the array size.
     */
    private byte[]               bufferBlock = null;
    private int                  bufferLength = 0;
    private int                  bufferUsed = 0;
    /**
     * Lines read by the latest readHeaders call, the blank terminator included.
     */
    private ArrayList<String>    headers = null;
    /**
     * Working response that open, readHeaders and readBinary update in place; offer() queues a new
     * object built from its current values.
     */
    private MCHttpResponse       currentHttpResponse;
    private boolean              multiPart = false;
    /**
     * Lets the first multipart getResponse queue the stream-level response from open() instead of
     * reading a part.
     */
    private boolean              firstResponse = true ;
    private HttpURLConnection    httpURLConnection = null;
    private IQueue<MCHttpResponse> httpBuffers;

    public MCHttpClientSE(Context context, Camera camera) {
    	super(context, camera);

    	httpInputStream = null;
    	httpBufferedStream = null;
    	bufferBlock = null;
    	bufferLength = 0;
    	bufferUsed = 0;
    	headers = null;
    	multiPart = false;
    	firstResponse = true;

        // The configuration flag chooses between the fast non-blocking queue and the linked
        // blocking queue; both are used through IQueue with the same capacity.
        if (Config.getInstanceUseFastQueue()) {
            httpBuffers = new FastNonBlockingQueue<>(MCHttpResponse.class, BUFFER_CAPACITY);
        } else {
            httpBuffers = new StandardLinkedBlockingQueue<>(BUFFER_CAPACITY);
        }

        // Starts with a null type, zero length and null binary; open() sets type and length before
        // any response is read.
        currentHttpResponse = new MCHttpResponse();
        currentHttpResponse.setContentType(null);
        currentHttpResponse.setContentLength(0);
        currentHttpResponse.setBinary(null);
    }

    /**
     * Put in the Buffer
     * @return true if ok
     * @throws MCHttpException
     */
    private boolean offer() throws MCHttpException {
        // Builds a separate response object from the current length, type and binary, so later
        // setters on currentHttpResponse do not change the queued object.
        boolean bOffered = false ;

        MCHttpResponse lResponse = new MCHttpResponse(currentHttpResponse.getContentLength(),
        											  currentHttpResponse.getContentType(),
        											  currentHttpResponse.getBinary());				

        try {
        	// Returns false when the queue stays full for the 1 ms wait or the thread is
        	// interrupted; getResponse does not check this result.
        	bOffered = httpBuffers.offer(lResponse, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException eint) {
        	Logger.debug(TAG, "InterruptedException :"+eint) ;
        	bOffered = false ;
        }

        return bOffered ;
    }

    /**
     * Poll from the Buffer
     * @return the response
     * @throws MCHttpException if no response is available
     */
    private MCHttpResponse poll() throws MCHttpException {
        MCHttpResponse lResponse = null ;

        try {
        	// Waits up to the configured socket timeout; a timeout or an interrupt leaves null,
        	// which is turned into an MCHttpException below.
        	lResponse = httpBuffers.poll(Config.getInstanceSocketTimeOutMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException eint) {
        	Logger.debug(TAG, "InterruptedException :"+eint) ;
        	lResponse = null ;
        }

        if (lResponse == null) {
        	throw new MCHttpException(StringsUtils.getString(context, R.string.noresponse));
        }

        return lResponse ;
    }
    
    /**
     * the HttpAuthenticator for authentication
     * @param username
     * @param password
     */
    public void installAuthenticator(String username, String password) {
    	// Installs nothing unless both username and password are non-null and non-empty; otherwise
    	// it sets the process-wide default Authenticator used by java.net connections.
    	if (username != null && !"".equals(username) &&
    		password != null && !"".equals(password)) {
	        Logger.debug(TAG, "installAuthenticator");
	    	Authenticator.setDefault(new HttpAuthenticator(username, password));
    	}
    }



    /**
     * BasicAuthenticationHeader set Authorization string
     * @param username
     * @param password
     */
    public void setBasicAuthenticationHeader(String username, String password) {
    	if (username != null && !"".equals(username) &&
    		password != null && !"".equals(password)) {
	        Logger.debug(TAG, "setBasicAuthenticationHeader on httpURLConnection");
	
	    	// The credentials are joined as user:password and Base64-encoded without line
	    	// wrapping, so the header value has no newline; for example "a:b" becomes "Basic
	    	// YTpi".
	    	String words = (username + ":" + password);
	    	String encodedUserPassword = Base64.encodeToString(words.getBytes(), Base64.NO_WRAP);
	    	// Needs httpURLConnection to be opened and not yet connected, because request
	    	// properties cannot be set after connect; open and sendCommand call this between
	    	// openConnection and connect.
	    	httpURLConnection.setRequestProperty("Authorization", "Basic " + encodedUserPassword);

	        Logger.debug(TAG, "Authorization : '" + httpURLConnection.getRequestProperty("Authorization")+ "'");
    	}
    }

    /** Just Traces */
    private void initConnexion() {
    	// Logs the timeout settings only while no connection is held.
    	if (httpURLConnection == null) {
	        Logger.debug(TAG, "initConnexion : SocketTimeout="	 + Config.getInstanceSocketTimeOutMillis()
	        	+ " - ConnectTimeout="			 + Config.getInstanceConnectTimeOutMillis()
	        	+ " - ConnectionRequestTimeout=" + Config.getInstanceConnexionRequestTimeOutMillis()	);
    	}
    }

    @Override
    public void open(boolean bVideo, boolean bInternet, boolean bInit) throws MCHttpException  {
    	Logger.debug(TAG, "start");
    	String  url = null ;
    	String  initUrl = null ;
    	int     iWidth = -1 ;
    	int     iHeight = -1 ;

    	initConnexion();

    	if (bVideo) {
    		initUrl = camera.getVideoInitUrl(bInternet);
    		url		= camera.getVideoUrl(bInternet);
    		iWidth  = camera.getVideoWidth() ;
    		iHeight = camera.getVideoHeight() ;
    	} else {
    		initUrl = camera.getPhotoInitUrl(bInternet);
    		url 	= camera.getPhotoUrl(bInternet);
    		iWidth  = camera.getPhotoWidth() ;
    		iHeight = camera.getPhotoHeight() ;
    	}

        // With bInit the init URL replaces the photo or video URL for this request.
        if (bInit) {
        	url = initUrl ;
        }

        String sURLBefore = url;
        // The URL from the camera settings goes through the base class's rectifyUrl before it is
        // parsed.
        String sURLAfter  = rectifyUrl(sURLBefore);

        URL URL=null ;
        try {
        	url = sURLAfter;
			URL = new URL(url);
		} catch (MalformedURLException eurl) {
			Logger.debug(TAG, "MalformedURLException :"+eurl) ;
			closeAnyway() ;
        	throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+eurl.getMessage());
		}
        
		try {
			// openConnection does not yet contact the server, so the auth header and timeouts set
			// below still apply to this request.
			httpURLConnection = (HttpURLConnection)URL.openConnection();
        } catch (IOException eio) {
        	Logger.debug(TAG, "IOException :"+eio) ;
        	closeAnyway() ;
        	throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+eio.getMessage());
        }
		
        // Manage Authentication
        if (this.parsedUsername != null &&
        	this.parsedPassword != null	) {
			Logger.debug(TAG, "Setting Authentication :"+this.parsedUsername) ;
        	setBasicAuthenticationHeader(this.parsedUsername, this.parsedPassword);
        }
        
        // The connect timeout and the read timeout come from separate settings; the socket timeout
        // setting is used only when polling the queue.
        httpURLConnection.setConnectTimeout(Config.getInstanceConnectTimeOutMillis());
        httpURLConnection.setReadTimeout(Config.getInstanceConnexionRequestTimeOutMillis());
        
        Logger.debug(TAG, "Sending http request : "+url);
        try {
        	httpURLConnection.setRequestMethod("GET");
        	httpURLConnection.setDoInput(true);
        	
        	// Request
        	httpURLConnection.connect();
        	
        	// Any status other than 200 is turned into an MCHttpException carrying the code.
        	if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                httpInputStream = httpURLConnection.getInputStream();
        	} else {
        		Logger.debug(TAG, "Response Code is not correct :"+httpURLConnection.getResponseCode()) ;
        		throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+httpURLConnection.getResponseCode());            		
        	}
        } catch (IOException eio) {
        	Logger.debug(TAG, "IOException :"+eio) ;
        	closeAnyway() ;
        	throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+eio.getMessage());
        }        
        
        // The http Buffer
        httpBufferedStream = new BufferedInputStream(httpInputStream);
        
        // content-type
		String sKey	  = "Content-Type" ;
		String sValue = httpURLConnection.getHeaderField(sKey);
		// A missing Content-Type becomes an empty string, so the lower-case check below never
		// meets null.
		if (sValue==null) {
			sValue = "" ;
		}
		
		currentHttpResponse.setContentType(sValue);
    	Logger.debug(TAG, sKey+" : "+sValue) ;
        // Case-insensitive substring test, so a type such as multipart/x-mixed-replace with a
        // boundary parameter switches to part-by-part reading.
        if (currentHttpResponse.getContentType().toLowerCase().indexOf("multipart")>=0) {
        	multiPart = true ;
        }

        // content-length
		sKey   = "Content-Length" ;
		sValue = httpURLConnection.getHeaderField(sKey);
		// A missing Content-Length counts as 0; a document response with 0 fails in getResponse,
		// while multipart parts take their length from the part headers. A non-numeric value makes
		// parseInt throw NumberFormatException.
		if (sValue==null) {
			sValue = "0" ;
		}
		currentHttpResponse.setContentLength(Integer.parseInt(sValue));		
    }

    @Override
    public void sendCommand(boolean bVideo, boolean bInternet, ControlEnum control, ControlEnum startOrStop) throws MCHttpException  {
        String sURLBefore = null ;
        String sURLAfter  = null ;
    	URL    url 		  = null ;

    	// Build URL
    	sURLBefore = camera.getControlUrl(bInternet, control, startOrStop) ;
    	// Is there is an Url
    	if (sURLBefore==null ||
    		"".equals(sURLBefore)) {
        	Logger.debug(TAG, "sendCommand url null or empty") ;
    		return ;
    	}

    	Logger.trace(TAG, "URL Before : '"+sURLBefore+"'") ;
        sURLAfter  = rectifyUrl(sURLBefore);
    	Logger.trace(TAG, "URL After : '" +sURLAfter +"'") ;

		try {
			url = new URL(sURLAfter);
		} catch (MalformedURLException eurl) {
			Logger.debug(TAG, "MalformedURLException :"+eurl) ;
			closeAnyway();
			throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+eurl.getMessage());
		}

    	// Init Connection
    	initConnexion();

		try {
			httpURLConnection = (HttpURLConnection)url.openConnection();
        } catch (IOException eio) {
        	Logger.debug(TAG, "IOException :"+eio) ;
        	closeAnyway() ;
        	throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+eio.getMessage());
        } 

        // Manage Authentication
        if (this.parsedUsername != null &&
        	this.parsedPassword != null	) {
			Logger.debug(TAG, "Setting Authentication :"+this.parsedUsername) ;
        	setBasicAuthenticationHeader(this.parsedUsername, this.parsedPassword);
        }

        httpURLConnection.setConnectTimeout(Config.getInstanceConnectTimeOutMillis());
        httpURLConnection.setReadTimeout(Config.getInstanceConnexionRequestTimeOutMillis());
        // Caching is turned off so every command GET reaches the camera.
        httpURLConnection.setUseCaches(false);
        
        Logger.debug(TAG, "Sending http request : "+url);
        try {
        	httpURLConnection.setRequestMethod("GET");
        	httpURLConnection.setDoInput(true);

        	// Request
        	httpURLConnection.connect();
        	
        	// Every response header key and value is written to the debug log before the status is
        	// checked.
        	Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        	Set<String> headerFieldsSet = headerFields.keySet();
        	Iterator<String> headerFieldsIter = headerFieldsSet.iterator();

        	while (headerFieldsIter.hasNext()) {
        		String headerFieldKey = headerFieldsIter.next();
        		List<String> headerFieldValue = 
        			        headerFields.get(headerFieldKey);

        		Logger.debug(TAG, "Key : " + headerFieldKey);
        		for (String value : headerFieldValue) {
        			Logger.debug(TAG, "Value : " + value);
        		}
        	}
        	
        	// Only status 200 continues; other codes throw before the body is read.
        	if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        		Logger.debug(TAG, "Response Code is not correct :"+httpURLConnection.getResponseCode()) ;
        		throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+httpURLConnection.getResponseCode());            		
        	}
        	                
            // Get the httpInputStream
            httpInputStream = httpURLConnection.getInputStream();
        } catch (IOException eio) {
        	Logger.debug(TAG, "IOException :"+eio) ;
        	closeAnyway();
        	throw new MCHttpException(StringsUtils.getString(context, R.string.error) + " : "+eio.getMessage());
        }      
        
        // The http Buffer
        httpBufferedStream = new BufferedInputStream(httpInputStream);
        
        // Manage headers 
        // content-type
		String sKey	  = "Content-Type" ;
		String sValue = httpURLConnection.getHeaderField(sKey) ;
		if (sValue==null) {
			sValue = "" ;
		}
        currentHttpResponse.setContentType(sValue);
        if (currentHttpResponse.getContentType().toLowerCase().indexOf("multipart")>=0) {
        	multiPart = true ;
        }

        // content-length
		sKey = "Content-Length" ;
		sValue = httpURLConnection.getHeaderField(sKey) ;
		if (sValue==null) {
			sValue = "0" ;
		}
        currentHttpResponse.setContentLength(Integer.parseInt(sValue));

        // Recup Available data
        httpBufferedStream = new BufferedInputStream(httpInputStream);
        // Reads exactly Content-Length bytes, starting with any bytes left in bufferBlock by
        // earlier reads; with no Content-Length header the length is 0 and an empty array is
        // returned.
        byte[] result = readBinary();
        
        // Trace 
        String sResult = (new String(result))
						.replaceAll("\r", "<cr>")
						.replaceAll("\n", "<lf>");
        Logger.debug(TAG, "Result : '"+sResult+"'") ;

        // Close  
        closeAnyway() ;
    }

    /** Close the socket */
    private void closeAnyway() {
        // Any exception from close() is only logged, so the error paths that call this can still
        // throw their own MCHttpException.
        try {
			Logger.debug(TAG, "Close Request : closeAnyway") ;
            close();
        } catch (Exception elocal) {
        	Logger.debug(TAG, "Close Request failed Exception :", elocal) ;
        }
    }

    /**
     * Compress the local Buffer 
     * @param iNbrBytes
     */
    private void removeByteInBuffer(int iNbrBytes) {
		// Removes bytes from the front by shifting the rest down; for example bufferUsed 10 and
		// iNbrBytes 4 move bytes 4..9 to 0..5 and leave bufferUsed 6. A zero count or an empty
		// buffer does nothing, and asking for more than bufferUsed throws RuntimeException.
		if (iNbrBytes > 0  &&
			bufferUsed> 0 && 
			bufferBlock != null	) {

	    	if (bufferUsed > iNbrBytes) {
	        	for (int i = 0; i < bufferUsed-iNbrBytes; i++) {
	        		bufferBlock[i] = bufferBlock[i+iNbrBytes] ;
	        	}
	        	bufferUsed -= iNbrBytes ;
	    	} else if (bufferUsed == iNbrBytes) {
	    		bufferUsed = 0 ;
	    	} else {
	    		throw new RuntimeException("Error: Try to Remove to much bytes") ;
	    	}
	    }
    }

    /**
     * copy from the local Buffer into dest 
     * @param dest
     */
    private void copyFromBuffer(byte[] dest){

		// Copies min(dest.length, bufferUsed) bytes from the front, then removes them; with dest
		// of 3 and bufferUsed 10, three bytes are copied and seven stay buffered. Any part of dest
		// beyond bufferUsed is left untouched.
		for(int i = 0; i<dest.length && i<bufferUsed; i++) {
			if (i < bufferBlock.length) {
				dest[i] = bufferBlock[i] ;
			} else  {
				break ;
			}
		}

		removeByteInBuffer(Math.min(dest.length, bufferUsed)) ;
    }

    /**
     * Read a block of ~4096 Bytes
     * @return count of bytes read
     * @throws MCHttpException
     */
    private int readInBuffer() throws MCHttpException {    	
    	int n = 0 ;

    	if (httpBufferedStream == null) {
    		throw new MCHttpException(StringsUtils.getString(context, R.string.httpbufferedstreamisnull));
    	}
    	
    	// The buffer is created lazily on first use; readBinary does the same check.
    	if (bufferBlock == null) {
    		bufferBlock = new byte[LEN_BUFFER];
    		bufferLength = LEN_BUFFER ;
    		bufferUsed = 0 ;
    	}

    	// A full buffer returns 0 without reading, so the caller can only work with what is
    	// already buffered.
    	if (bufferUsed >= bufferLength) {
    		n = 0 ;
    	} else {
	    	// Read in the stream
	        try {
	        	// Appends after the used bytes and may block until data arrives or the read
	        	// timeout ends; at end of stream read returns -1, which is passed back with
	        	// bufferUsed unchanged.
	        	n = httpBufferedStream.read(bufferBlock, bufferUsed, bufferLength - bufferUsed) ;
		    	if (n > 0) {
		    		bufferUsed += n ;
		    	}
	        } catch (IOException eio) {
				Logger.debug(TAG, "IOException :"+eio) ;
	        	throw new MCHttpException(StringsUtils.getString(context, R.string.ioexception), eio);
	        }
    	}

        return n ;
    }
 
    /**
     * Search CR LF in the local Buffer
     * @return -1 if not found
     */
    private int searchCRLF(){
    	// Returns the index of the first CR or the first LF, whichever comes first, within the
    	// used part of the buffer.
    	for (int i = 0; i < bufferUsed; i++) {
	        if (bufferBlock[i] == 0x0D ||
	            bufferBlock[i] == 0x0A	)   {
	            return i ;
	        }        	
        }
    	return -1 ;
    }

    /**
     * Remove the CR/LF
     * @param aBytes
     * @return String removed CRLF
     */
    private String removeCRLF(byte[] aBytes) {
		// Removes every CR and LF, not only trailing ones, after decoding with the platform
		// default charset.
		return (new String(aBytes))
				.replaceAll("\r", "")				
        		.replaceAll("\n", "");    	
    }

    /**
     * Read one line from the local Buffer, line ending included
     * @return line, or null if no complete line is available
     * @throws MCHttpException
     */
    public byte[] readOneLine() throws MCHttpException  {
    	// Each call reads into the buffer at most once; a line not yet complete after that read
    	// returns null and its bytes stay buffered.
    	int iBytesRead = readInBuffer() ;

    	if (iBytesRead < 0) {
        	Logger.debug(TAG, "readOneLine nothing in buffer :"+iBytesRead) ;
			return null ;
    	}

    	int iStartCRLF = searchCRLF();
    	if (iStartCRLF < 0) {
        	Logger.debug(TAG, "readOneLine no CR/LF:"+iStartCRLF+"/"+bufferUsed) ;
			return null ;
    	}
    	
    	// If we have '\r\n'
    	if (bufferBlock[iStartCRLF] == '\r' &&
    		iStartCRLF + 1 < bufferUsed	&&
			bufferBlock[iStartCRLF+1] == '\n') {
    		iStartCRLF ++ ;  
		}

    	byte[] line = new byte[iStartCRLF+1];
    	copyFromBuffer(line);

        return line ;
    }

    /**
     * Read headers, ends with a empty line
     * @return count of headers
     * @throws MCHttpException
     */
    public int readHeaders() throws MCHttpException {

    	// Reset Default Headers
        currentHttpResponse.setContentType("");
        currentHttpResponse.setContentLength(0);

    	// Init
    	int i = 0;
    	boolean bContinue = true;
    	headers = new ArrayList<String>();
    	
    	// Read headers, ends with a empty line
    	while (bContinue) {
        	byte[] bLine = readOneLine();
        	if (bLine == null) {
        		// Any incomplete line aborts with -1, which getResponse treats as a missing header
        		// block.
        		return -1 ;
        	}
			String sLine = removeCRLF(bLine);
			
			// Debug
			traceLine("Header", sLine);

	        // Manage the Most revelant headers
	        if (sLine != null) {
	        	// Splits at the first colon only, so "Content-Type: image/jpeg" gives key
	        	// Content-Type and value image/jpeg, while any later colons stay in the value.
	        	String[] sValues = sLine.split(":", 2) ;
	        	if (sValues!=null) {
		        	if (sValues.length == 1) {
		        		String sKey = sValues[0] ;
		        		if (sKey != null) {
		        			sKey = sKey.trim();
		        		}	        		
		        	} else if (sValues.length == 2) {
		        		String sKey   = sValues[0] ;
		        		String sValue = sValues[1] ;
		        		if (sKey != null &&
		        			sValue != null) {
			        		sKey   = sKey.trim() ;
		        			sValue = sValue.trim() ;
			        		
				        	// Header names are compared case-insensitively; a non-numeric
				        	// Content-Length value makes parseInt throw NumberFormatException.
				        	if ("Content-Type".toLowerCase().equals(sKey.toLowerCase())) {
				        		currentHttpResponse.setContentType(sValue) ;
				        	} else if ("Content-Length".toLowerCase().equals(sKey.toLowerCase())) {
				        		currentHttpResponse.setContentLength(Integer.parseInt(sValue)) ;
			                }
			        	}
		        	}
	        	}
	        } 

		    headers.add(sLine);
		    
		    
	        // Next header
	        i++;
        
	        // End of headers
	        if (sLine.length() == 0 && i > 1) {
	        	bContinue = false;
	        }
        }
        
        return i;
    }

    /**
     *  Read Binary Buffer
     *  @return binary
     *  @throws MCHttpException
     */
    public byte[] readBinary() throws MCHttpException {    	

    	int iCountReadTotal = 0 ;
    	int iCountRead      = 0 ;
    	int iNbrBytesRemaining = 0 ;
    	
    	if (httpBufferedStream == null) {
    		throw new MCHttpException(StringsUtils.getString(context, R.string.httpbufferedstreamisnull));
    	}
    	
    	if (bufferBlock == null) {
    		bufferBlock  = new byte[LEN_BUFFER] ;
    		bufferLength = LEN_BUFFER ;
    		bufferUsed   = 0 ;		
    	}

    	// set binary dest
        currentHttpResponse.setBinary(new byte[currentHttpResponse.getContentLength()]);

        // Dans le bufferBlock. on a peut etre deja une partie du  jpg
    	iCountRead = bufferUsed ;
    	iCountReadTotal += iCountRead ;
    	// For Content-Length 5000 and bufferUsed 1200, 1200 bytes are copied and 3800 remain to be
    	// read at offset 1200. If more than 5000 bytes are buffered, only 5000 are copied, the
    	// rest stay for the next part's headers, and the loop is skipped.
    	iNbrBytesRemaining = currentHttpResponse.getContentLength() - bufferUsed ;
    	
    	// Copy from bufferBlock into currentHttpResponse.getBinary() currentHttpResponse.getContentLength()
    	copyFromBuffer(currentHttpResponse.getBinary()) ;

    	while (iNbrBytesRemaining > 0) {
    		// Read in the stream
	        try {
	        	// Later bytes go straight from the stream into the binary array, bypassing
	        	// bufferBlock.
	        	iCountRead = httpBufferedStream.read(currentHttpResponse.getBinary(), iCountReadTotal, iNbrBytesRemaining) ;
	        	// End of stream or a zero-byte read throws an unchecked RuntimeException, not an
	        	// MCHttpException.
	        	if (iCountRead <= 0) {
	        		throw new RuntimeException ("Error: Socket read returns zero less :"+iCountRead) ;
	        	}
		    	iCountReadTotal += iCountRead ;
		    	iNbrBytesRemaining -= iCountRead ;
	        } catch (IOException eio) {
				Logger.debug(TAG, "IOException :"+eio) ;
			    Logger.debug(TAG,"remaining :"+iNbrBytesRemaining+" - bufferUsed: "+bufferUsed) ;
		    	// An IOException ends the loop, and the array is returned with the unread tail
		    	// left as zeros.
		    	iNbrBytesRemaining = -1 ;
	        }
    	}
    	
        return currentHttpResponse.getBinary();
    }

	@Override
	public void close() throws IOException {
		Logger.debug(TAG, "Close") ;
		// Disconnecting releases the connection, and nulling it lets initConnexion log again on
		// the next request.
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
			httpURLConnection=null;
		}

		GarbageUtils.invokeGarbageCollector();
	}

	/**
	 * Read the next response, pass it through the buffer and poll it back
	 * @return the response
	 * @throws MCHttpException 
	 */
	private MCHttpResponse getResponse() throws MCHttpException {
        // The first call on a multipart stream queues the state recorded by open(), whose type is
        // the stream's multipart type, without reading a part. Every later call reads one part's
        // headers and body. Whether or not offer succeeds, poll then takes the oldest queued
        // response, waiting up to the socket timeout.
        if (multiPart) {
        	if (firstResponse) {
	        	Logger.debug(TAG, "Multipart : First Time") ;
	        	// Initial Buffer
	            offer();
	            firstResponse = false ;		            
        	} else {
        		Logger.trace(TAG, "Multipart : After the First Time") ;
        		int iHeaders = readHeaders();
				if (iHeaders < 1) {
					throw new MCHttpException(StringsUtils.getString(context, R.string.noheaders));				
				}
				// The length checked here is the one taken from the part headers by readHeaders.
				if (currentHttpResponse.getContentLength() <= 0) {
					throw new MCHttpException(StringsUtils.getString(context, R.string.contentlengthiszero));				
				}

				// Read the binary
				currentHttpResponse.setBinary(readBinary());

				// Offer the response
				offer() ;	

        	}    	
        } else {
        	Logger.debug(TAG, "For document just read binary") ;
			// For a plain document the length comes from the HTTP Content-Length header recorded
			// by open().
			if (currentHttpResponse.getContentLength() <= 0) {
				throw new MCHttpException(StringsUtils.getString(context, R.string.contentlengthiszero));				
			}

			// Read the binary
			currentHttpResponse.setBinary(readBinary());

			// Offer the response
			offer() ;	
		}

        // Poll the response
        MCHttpResponse response = poll() ;
        
        return response ;
	}

	@Override
	public MCHttpResponse getResponse(String sTypeExpected) throws MCHttpException {
        MCHttpResponse response = getResponse() ;
        if (response == null) {
        	throw new MCHttpException(StringsUtils.getString(context, R.string.responseisnull));
        }
        if (response.getContentType() == null) {
        	throw new MCHttpException(StringsUtils.getString(context, R.string.contenttypeisnull));
        }
        
        // Nous attendions un document et Nous avions un multipart
        if (sTypeExpected.toLowerCase().indexOf("multipart")< 0) {
	        if (response.getContentType().toLowerCase().indexOf("multipart")>= 0) {
	        	Logger.debug(TAG, "getResponse : But we have 'multipart'") ;
	        	response = getResponse() ;
	        	if (response == null) {
	        		throw new MCHttpException(StringsUtils.getString(context, R.string.responseisnull));
	        	} else if (response.getContentType() == null) {
	        		throw new MCHttpException(StringsUtils.getString(context, R.string.contenttypeisnull));
	        	}
	        }
        }

    	// The content type is lower-cased but sTypeExpected is not, so an expected type written
    	// with upper-case letters never matches.
    	if (response.getContentType().toLowerCase().indexOf(sTypeExpected)< 0) {
        	throw new MCHttpException(StringsUtils.getString(context, R.string.contenttypeisnot) + " "+sTypeExpected);
        }

        return response ;
    }

	// Trace
	public void traceLine(String sTag, String sLine) {
	}

	/**
	 * Supplies the stored credentials when the server issues an authentication challenge after
	 * installAuthenticator has set this as the default.
	 */
	private class HttpAuthenticator extends Authenticator {
		private String  username;
		private String  password;
		
		public HttpAuthenticator (String username, String password)  {
			super();
			this.username = username;
			this.password = password;
		}
		
        /**
		 * Called when challenge issued by Web Server during HTTP connection
		 * make the calling back to assign new username and password to 
		 * PasswordAuthentication class instance
		 */
		@Override
    	protected PasswordAuthentication getPasswordAuthentication() {
			Logger.debug(TAG, "HttpAuthenticator getPasswordAuthentication") ;
			// Clears the default before answering, so these credentials are handed out once; a
			// later challenge finds no default authenticator.
			Authenticator.setDefault(null);
			return(new PasswordAuthentication(this.username, this.password.toCharArray()));
		}
	}
}
