/*
 * Runs one HTTP request on a background thread and returns the response body as a string, or the
 * absolute path of the file the body was saved to. execute takes four strings in order: URL,
 * method, a JSON object of request headers, and a request body that is sent only when non-empty.
 * The output file and redirect setting are read inside doInBackground, so they must be set before
 * execute. The status code and message are kept for the caller to read after the task ends.
 */
package com.velvevan.velvevan;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class AsyncHttp extends AsyncTask<String, Integer, String> {
    private int mStatusCode = 0;
    private String mStatusMsg = "";
    /**
     * Caller-supplied tag returned by getHandle; the request itself never reads it.
     */
    private String mHandle = "";
    private File outputFile = null;
    private boolean redirection = true;

    @Override
    protected String doInBackground(String... params) {
        String sUrl = params[0];
        String method = params[1];
        String jsnHeaders = params[2];
        String data = params[3];
        InputStream in = null;
        OutputStream fileOut = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(sUrl).openConnection();
            if(!redirection) urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod(method);
            Map<String,Object> headers = MyJson.jsonToMap(new JSONObject(jsnHeaders));
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                String name = header.getKey();
                String value = header.getValue().toString();
                // Headers whose value string is empty are not sent.
                if(!value.isEmpty()) urlConnection.setRequestProperty(name, value);
            }
            if(!data.isEmpty()) {
                urlConnection.setDoOutput(true);
                // length in bytes of the default charset the writer below uses
                urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(data);
                out.close();
            }
            mStatusCode = urlConnection.getResponseCode();
            mStatusMsg = urlConnection.getResponseMessage();
            // Only 200 and 3xx responses are read; a 3xx shows up when redirects are not followed,
            // for example after setRedirection(false). Any other status, including other 2xx
            // codes, returns null with the code still recorded.
            if(mStatusCode == HttpURLConnection.HTTP_OK || mStatusCode >= 300 && mStatusCode < 400) {
                in = new BufferedInputStream(urlConnection.getInputStream());
                String result = "";
                byte[] contents = new byte[1024];
                int bytesRead;
                if(outputFile == null) {
                    // Collected whole, so a character split across two reads decodes intact.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    while ((bytesRead = in.read(contents)) > 0)
                        body.write(contents, 0, bytesRead);
                    // Decoded with the platform default charset, whatever charset the response
                    // declares.
                    result = body.toString();
                } else {
                    // Parent directories are created first. The mkdirs result is not checked, so a
                    // failure surfaces as an exception from FileOutputStream, which is caught
                    // below.
                    outputFile.getParentFile().mkdirs();
                    fileOut = new FileOutputStream(outputFile);
                    while ((bytesRead = in.read(contents)) > 0)
                        fileOut.write(contents, 0, bytesRead);
                    fileOut.close();
                    result = outputFile.getAbsolutePath();
                }
                in.close();
                return result;
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(in != null) try { in.close(); } catch (IOException e) { e.printStackTrace(); }
            if(fileOut != null) try { fileOut.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return null;
    }

    // Getters
    public int getStatusCode() { return mStatusCode; }
    public String getStatusMsg() { return mStatusMsg; }

    public void setHandle(String handle) { mHandle = handle; }
    public String getHandle() { return mHandle; }

    public void setOutputFile(File outputFile) { this.outputFile = outputFile; }
    public void setRedirection(boolean redirection) { this.redirection = redirection; }
}
