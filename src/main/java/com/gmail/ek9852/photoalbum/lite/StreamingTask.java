/*
 * Serves one proxied HTTP request on its own thread. The listener calls parseRequest first, which
 * reads the request, accepts only GET, URL-decodes the path and records any Range start. run then
 * rebuilds the SMB credentials and the configured folder from shared preferences, refuses paths
 * outside that folder, and copies the file to the socket after a 200 or 206 header. Copying stops
 * at end of file, when the socket closes, or when the server's running flag goes false; the
 * streams and the socket are closed at the end.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

class StreamingTask extends Thread {
    final HttpProxyServer server;
    Socket socket;
    String requestPath;
    long rangeStart = -1;

    public StreamingTask(HttpProxyServer server, Socket socket) {
        super();
        this.server = server;
        this.socket = socket;
    }

    /**
     * The text returned is whatever had arrived by then; nothing waits for the blank line that
     * ends the headers.
     */
    private String readRequestText(InputStream input) throws IOException {
        int readCount;
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        // Block for the first byte, then take only what is already available
        output.write(input.read());
        // Each read is capped at the 4096-byte buffer and at the bytes still counted as available;
        // a read of zero or less while bytes were reported is treated as a broken stream.
        for (int available = input.available(); available > 0; available -= readCount) {
            readCount = input.read(buffer, 0, Math.min(buffer.length, available));
            if (readCount <= 0) {
                throw new IOException("Unexpected end of stream");
            }
            output.write(buffer, 0, readCount);
        }
        return new String(output.toByteArray());
    }

    /**
     * Returns true only when the path starts with every non-empty folder segment after the server,
     * compared ignoring case, and has no "." or ".." segment. With {"host","share","pics"},
     * "share/pics/a.mp4" passes, "share/other/a.mp4" fails at "other", and "share" alone fails
     * because "pics" is never matched.
     */
    private static boolean isWithinBase(String[] serverSubPaths, String path) {
        // The first entry is the server; the remaining ones name the configured folder
        int baseIndex = 1;
        // Both '/' and '\' split segments, and empty segments from doubled or leading separators
        // are ignored.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
            // Empty base segments, as in "share//pics", are skipped so they never need a match.
            while (baseIndex < serverSubPaths.length && serverSubPaths[baseIndex].isEmpty()) {
                baseIndex++;
            }
            if (baseIndex < serverSubPaths.length) {
                if (!segment.equalsIgnoreCase(serverSubPaths[baseIndex])) {
                    return false;
                }
                baseIndex++;
            }
        }
        while (baseIndex < serverSubPaths.length && serverSubPaths[baseIndex].isEmpty()) {
            baseIndex++;
        }
        return baseIndex >= serverSubPaths.length;
    }

    public boolean parseRequest() {
        // Get the request URL
        String request;
        try {
            InputStream input = socket.getInputStream();
            request = readRequestText(input);
        } catch (IOException e) {
            Log.e("SmbMediaProvider","Error reading HTTP request header from stream:", e);
            return false;
        }

        // Assert a well-formed HTTP GET method
        String[] lines = request.split("\n");
        String firstLine = lines[0];        // request line
        if (!firstLine.startsWith("GET ")) {
            Log.e("SmbMediaProvider", "Only GET is supported");
            return false;
        }

        // Parse the request URL, dropping the leading '/'
        int pos1 = 4;
        int pos2 = firstLine.indexOf(' ', pos1);
        String url;
        if (pos2 != -1) {
            url = firstLine.substring(pos1 + 1, pos2);
        } else {
            url = firstLine.substring(pos1);
        }
        try
        {
        	requestPath = URLDecoder.decode(url,"UTF-8");
        }
        catch(Exception e)
        {
        	return false;
        }

        // Look for the Range header
        for (int i = 1; i < lines.length; i++) {
            // Header names are matched with exact case and spacing.
            String header = lines[i];
            // Only the start offset is used: "bytes=100-199" gives 100, and the reply still runs
            // to the end of the file. A suffix range ("bytes=-500") has no start and is ignored,
            // so the whole file is sent.
            if (header.startsWith("Range: bytes=")) {
                header = header.substring(13);
                int pos = header.indexOf('-');
                // Extract the start offset
                if (pos > 0) {
                    header = header.substring(0, pos);
                }
                if (pos != 0) rangeStart = Long.parseLong(header);
            }
        }
        return true;
    }

    @Override
    public void run() {
        // Settings are reread here rather than taken from the provider, so the stream uses the
        // current folder and credentials.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(server.provider.context);

        SmbFile jcifs_baseFile;
        long totalLength;
        InputStream input = null;
        OutputStream output = null;
        //NTLM auth for SmbFile
        String username = prefs.getString("pref_smb_username", "");
        String password = prefs.getString("pref_smb_password", "");
        String domain = prefs.getString("pref_smb_domain", "");
        //Server path
        String serverPath = prefs.getString("pref_smb_serverpath", null);
        // Any failure in this block, including a missing path setting, closes the socket without
        // sending a reply.
        try
        {
			if(domain.isEmpty())
				domain = null;
			if(username.isEmpty())
				username = null;
			if(password.isEmpty())
				password = null;
			
			NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, username, password);
			serverPath = serverPath.replace("\\","/");
			//and trim whitespace
			serverPath = serverPath.trim();
			//Make sure that the path does not start with a '/' or it won't work
			serverPath = serverPath.replaceAll("^/*", "");
			String[] serverSubPaths = serverPath.split("/");
			// The check runs on the decoded path, so ".." segments sent encoded are caught too.
			if (!isWithinBase(serverSubPaths, requestPath)) {
				throw new IOException("Requested path is outside the configured folder");
			}
			String baseUrl = "smb://";
			baseUrl += serverSubPaths[0];
			baseUrl += "/";
			baseUrl += requestPath;
			jcifs_baseFile = new SmbFile(baseUrl, auth);

            // Open the jcifs_baseFile and get its total length
            jcifs_baseFile.setConnectTimeout(3000);
            jcifs_baseFile.setReadTimeout(5000);
            totalLength = jcifs_baseFile.length();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException e1) {
            }
            return;
        }

        // Build the response header
        String response;
        // With no Range header the whole file is sent with 200, and rangeStart becomes 0 so the
        // length and skip below cover the whole file. A start of 100 on a 1000-byte file gives
        // "bytes 100-999/1000" with Content-Length 900.
        if (rangeStart == -1) {
            response = "HTTP/1.1 200 OK\r\n";
            rangeStart = 0;
        } else  {
            response = "HTTP/1.1 206 Partial Content\r\n" +
                    "Content-Range: bytes " + rangeStart + "-" + (totalLength-1) + "/" + totalLength + "\r\n";
        }
        int lastIndex = requestPath.lastIndexOf(".");
        // The MIME subtype is the lower-cased extension, so "clip.MP4" gives video/mp4 and "a.3gp"
        // gives video/3gp.
        response += "Content-Type: video/" + requestPath.substring(lastIndex+1).toLowerCase() + "\r\n";
        response += "Content-Length: " + (totalLength-rangeStart) + "\r\n";
        // Each connection carries one response and is then closed.
        response += "Connection: close\r\n";
        response += "\r\n";

        try
        {
            output = socket.getOutputStream();
            output.write(response.getBytes());
            input = jcifs_baseFile.getInputStream();
            // Skipping moves the SMB stream to the requested start before copying begins.
            if(rangeStart > 0)
            	input.skip(rangeStart);

            // Start streaming content.
            byte[] buffer = new byte[65536];
            int readBytes;
            // Checking server.running lets a stopped proxy end streams that are still copying.
            while (server.running && !socket.isClosed()) {
                readBytes = input.read(buffer, 0, buffer.length);
                if (readBytes == -1) {
                    break;
                }
                output.write(buffer, 0, readBytes);
                // Each chunk of up to 64 KB is flushed as soon as it is written.
                output.flush();
            }
        } catch (SocketException socketException) {
            // Don't do anything.
            Log.e("SmbMediaProvider","SocketException() thrown, proxy client has probably closed. This can exit harmlessly");
        } catch (Exception e) {
            Log.e("SmbMediaProvider","Exception thrown from streaming task:");
            Log.e("SmbMediaProvider", e.getClass().getName() + " : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Cleanup
        try {
            // Each close has its own try, so a failure closing one stream still lets the other
            // stream and the socket close.
            if(input != null)
            	input.close();
        } catch (IOException e)
        {
        	e.printStackTrace();
        }
        try {
        	if(output != null)
        		output.close();
        } catch (IOException e)
        {
        	e.printStackTrace();
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("SmbMediaProvider","IOException while cleaning up streaming task:");
            Log.e("SmbMediaProvider", e.getClass().getName() + " : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
