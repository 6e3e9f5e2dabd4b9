/*
 * Sends form-encoded HTTP or HTTPS POST requests and wraps what comes back in a response object.
 * sendPost builds a UTF-8 URL-encoded body from an optional map and opens a connection whose type
 * depends on the URL prefix. It writes the body, reads the status, and reads the body from the
 * input stream on 200 or from the error stream otherwise. The status and bytes go into a Response,
 * whose ResponseData holders give back copies as text or as bytes. The connection is always
 * disconnected before the Response is returned.
 */
package com.ellerix.background.notification.request;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class RequestUtility {
    private final String TAG = "Request";
    private final boolean ENABLE_LOG = true;
    /**
     * Reads the stream to its end in 4 KB chunks and returns an empty array when the stream has no
     * bytes or is null, as the error stream is for a code below 400 or an error without a body;
     * the stream is not closed here.
     */
    private byte[] streamtoByte(InputStream stream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        if (stream == null) {
            return byteBuffer.toByteArray();
        }
        int bufferSize = 1024*4;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = stream.read(buffer,0,bufferSize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    /** URL-encodes a form key or value in UTF-8. */
    private String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    /**
     * Posts with no parameters, so the body is empty.
     */
    public RequestUtility.Response sendPost(String url) {
        return sendPost(url,null);
    }
    public RequestUtility.Response sendPost(String url, HashMap<String, String> parameter) {
        // The prefix test is case-sensitive. Both branches below run the same steps and differ
        // only in the connection's static type.
        boolean ssl = false;
        if (url.startsWith("https://")) {
            ssl =true;
        }
        // Pairs are joined as key=value with "&" between them in the HashMap's iteration order,
        // which is unspecified, each URL-encoded in UTF-8; {"a":"1","b":"2"} gives
        // "a=1&b=2" or "b=2&a=1". A null map sends an empty body.
        StringBuilder param = new StringBuilder();
        if (parameter != null) {
            boolean first = true;
            for (String key:parameter.keySet()) {
                if (first == false) {
                    param.append("&");
                }
                param.append(encode(key));
                param.append("=");
                param.append(encode(String.valueOf(parameter.get(key))));
                first = false;
            }
        }
        // After URL encoding the body is plain ASCII, so its UTF-8 bytes equal its characters one
        // for one.
        byte[] parameterData = param.toString().getBytes(StandardCharsets.UTF_8);
        if (ENABLE_LOG ) {
            // Values may hold signatures and tokens, so only the names are logged.
            Log.i(TAG, "Parameter: "+(parameter != null ? parameter.keySet() : "none"));
        }
        HttpsURLConnection httpsConn = null;
        HttpURLConnection httpConn = null;
        // The code stays -1, and result and error stay null, when an IOException ends the request
        // before a status is read.
        RequestUtility.Response response = new RequestUtility.Response();
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it lands in the
            // outer catch.
            URL requestUrl = new URL(url);
            if ( ssl ) {
                httpsConn =(HttpsURLConnection)requestUrl.openConnection();

            }
            else {
                httpConn =(HttpURLConnection)requestUrl.openConnection();
            }
            if ( ssl ) {
                // setDoOutput and setRequestMethod must run before getOutputStream, because that
                // call connects and fixes the method.
                httpsConn.setDoOutput(true);
                httpsConn.setRequestMethod("POST");
                DataOutputStream outPutPost;
                // A failed write is only printed, and the code still goes on to ask for the
                // response code.
                try {
                    outPutPost = new DataOutputStream(httpsConn.getOutputStream());
                    outPutPost.write(parameterData);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                // getResponseCode sends the request if needed and blocks until the status line
                // arrives.
                int responseCode = httpsConn.getResponseCode();
                byte[] data = null;
                boolean ok = false;
                // Only exactly 200 counts as success. A 204 is read from getErrorStream, which
                // gives null below 400, so the Response gets code 204 and an error of zero bytes.
                if ( responseCode == HttpsURLConnection.HTTP_OK ) {
                    ok = true;
                    data = streamtoByte(httpsConn.getInputStream());
                }
                else {
                    data = streamtoByte(httpsConn.getErrorStream());
                }
                response.setCode(responseCode);
                if (ok) {
                    response.setResult(data);
                }
                else {
                    response.setError(data);
                }
            }
            else {
                // Same sequence as the HTTPS branch above.
                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("POST");
                DataOutputStream outPutPost;
                try {
                    outPutPost = new DataOutputStream(httpConn.getOutputStream());
                    outPutPost.write(parameterData);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The plain-HTTP branch compares against the constant HttpsURLConnection inherits,
                // which has the same value.
                int responseCode = httpConn.getResponseCode();
                byte[] data = null;
                boolean ok = false;
                if ( responseCode == HttpsURLConnection.HTTP_OK ) {
                    ok = true;
                    data = streamtoByte(httpConn.getInputStream());
                }
                else {
                    data = streamtoByte(httpConn.getErrorStream());
                }
                response.setCode(responseCode);
                if (ok) {
                    response.setResult(data);
                }
                else {
                    response.setError(data);
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            // Only one of the two references is ever non-null, and disconnecting it releases the
            // socket on success and on failure.
            if ( httpsConn != null ) {
                httpsConn.disconnect();
            }
            if ( httpConn != null ) {
                httpConn.disconnect();
            }
        }
        return response;
    }
    /**
     * This is an inner, non-static class, so creating one needs an enclosing RequestUtility
     * instance, as Response's setters supply.
     */
    public class ResponseData {
        private byte[] result;
        public ResponseData(byte[] r) {
            // The array is copied, so later changes to the caller's array don't show here. A null
            // argument throws a NullPointerException.
            result=r.clone();
        }
        public String getText() {
            return getText(StandardCharsets.UTF_8);
        }
        public String getText(Charset charset) {
            if ( result==null ) {
                return null;
            }
            // Decodes the whole array with the given charset; the no-argument form uses UTF-8.
            return new String(result,charset);
        }
        public byte[] getByte() {
            if ( result==null ) {
                return null;
            }
            // Returns a fresh copy each call, so callers can't alter the stored bytes.
            return result.clone();
        }
    }
    /**
     * Only one of result and error is set per request: result on 200, error otherwise.
     */
    public class Response {
        private int code = -1;
        private ResponseData result = null;
        private ResponseData error = null;
        public void setCode(int code) {
            this.code = code;
        }
        public int getCode() {
            return this.code;
        }
        public void setResult(byte[] result) {
            this.result = new ResponseData(result);
        }
        public ResponseData getResult() {
            return this.result;
        }
        public void setError(byte[] error) {
            this.error =  new ResponseData(error);
        }
        public ResponseData getError() {
            return this.error;
        }
    }
}
