/*
 * Walks a folder tree on an SMB share depth first and returns one PhotoItem per nextPhoto call.
 * hasMore reads the credentials and folder from shared preferences, lists that folder into a fresh
 * DirectoryFrame, and reports whether the listing has entries. nextPhoto then advances through the
 * frames, pushing the parent onto frameStack when it enters a subfolder and popping it when a
 * folder is used up. JPEG files are decoded from the SMB stream; with the video setting on, 3gp,
 * mp4 and webm files go to the decoder as URLs on the shared HttpProxyServer.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

class SmbMediaProvider implements PhotoSource
{
	Context context;
	private ExifBitmapDecoder bitmapDecoder;
	
	public SmbMediaProvider(Context context)
	{
		this.context = context;
		bitmapDecoder = new ExifBitmapDecoder();
		// proxyServer is static, so only the first provider starts a server and later ones reuse
		// it.
		if(proxyServer == null)
		{
			proxyServer = new HttpProxyServer(this);
			proxyServer.startServer();
		}
	}
	
	//SMB Browser & Auth
	private String username, password, domain;
	private String baseUrl;
	private boolean shuffleOrder, videoOnly;
	private String serverPath;
	private int errorCount;
	
	//Recursion Break Directories
	private ArrayList frameStack = new ArrayList();

	public static int indexOfNth(String str, char ch, int n) {
	    int index = str.indexOf(ch, 0);

	    while(n-- > 0 && index != -1)  {
	        index = str.indexOf(ch, index+1);
	    }

	    return index;
	}
	
	/**
	 * Null before a successful hasMore, after close, or after nextPhoto finds no network.
	 */
	private DirectoryFrame currentFrame;
	private BitmapFactory.Options decodeOptions = null;

	//For HTTP range-based streaming
	private static HttpProxyServer proxyServer;
	
	private void closeQuietly(Closeable stream)
	{
		if(stream != null)
		{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only a connected Wi-Fi or Ethernet network counts, so mobile data alone gives false; a
	 * network type the device lacks returns null info and is skipped.
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(info != null)
        	available |= info.isConnected();
        info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if(info != null)
        	available |= info.isConnected();
        return available;
    }

	@Override
	public PhotoItem nextPhoto(int width, int height)
	{
		// Without a frame or a network the walk is dropped, so nextPhoto keeps returning null
		// until hasMore runs again.
		if(currentFrame == null || !isNetworkAvailable())
		{
			currentFrame = null;
			frameStack.clear();
			return null;
		}
		while(true)
		{
			int currentIndex = currentFrame.index;
			// The index advances before the entry is examined, so each continue below moves on to
			// the next entry instead of retrying this one.
			currentFrame.index++;
			// A used-up folder resumes its parent at the parent's saved index; with no parent
			// left, the walk is over.
			if(currentIndex >= currentFrame.files.length)
			{
				if(frameStack.size() == 0)
					return null;
				currentFrame = (DirectoryFrame) frameStack.remove(frameStack.size() - 1);
				continue;
			}
			
			try
			{
				currentFrame.files[currentIndex].setConnectTimeout(3000);
				currentFrame.files[currentIndex].setReadTimeout(5000);
				if(currentFrame.files[currentIndex].isDirectory())
				{
					// frameStack holds at most 256 parents; folders below that depth are skipped
					// without being listed.
					if(frameStack.size() < 256) //enter the subdirectory if depth does not exceed 256
					{
						SmbFile[] subFiles = currentFrame.files[currentIndex].listFiles();
						if(subFiles == null || subFiles.length == 0)
						{
							Log.d("SmbMediaProvider","Empty directory");
							continue;
						}
						// Arrays.asList is backed by subFiles, so shuffling the list reorders the
						// array that becomes the new frame.
						if(shuffleOrder)
						{
							List<SmbFile> frameArray = Arrays.asList(subFiles);
							Collections.shuffle(frameArray);
						}
						frameStack.add(currentFrame);
						currentFrame = new DirectoryFrame(this);
						currentFrame.index = 0;
						currentFrame.files = subFiles;
					}
					continue;
				}
				if(!currentFrame.files[currentIndex].isFile())
					continue;
			}
			catch (Exception e1)
			{
				// An SMB error is counted and only that entry is skipped, so one unreadable entry
				// does not end the walk.
				errorCount++;
				continue;
			}
			
			//else it is a file, verify if it is an image file
			String filename = currentFrame.files[currentIndex].getName();
			// This is the text after the last dot; a name with no dot yields the whole name, which
			// matches no extension.
			String filenameExtension = filename.substring(filename.lastIndexOf(".") + 1);
			Bitmap bitmap = null;
			if(filenameExtension.equalsIgnoreCase("jpg") || filenameExtension.equalsIgnoreCase("jpeg"))
			{
				BufferedInputStream filein = null;
				try
				{
					filein = new BufferedInputStream(currentFrame.files[currentIndex].getInputStream(), 16384);
					bitmap = bitmapDecoder.decodeFromStreamScaled(filein, width, height);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e("SmbMediaProvider","Decode file failed: " + currentFrame.files[currentIndex].getName());
				}
				finally
				{
					closeQuietly(filein);
				}
				// A failed or null decode falls through to the next entry.
				if(bitmap != null)
				{
					PhotoItem photo = new PhotoItem();
					photo.bitmap = bitmap;
					photo.isVideo = false;
					photo.uri = null;
					photo.width = bitmap.getWidth();
					photo.height = bitmap.getHeight();
					return photo;
				}
			}
			else if(videoOnly && (filenameExtension.equalsIgnoreCase("3gp") || filenameExtension.equalsIgnoreCase("mp4") || filenameExtension.equalsIgnoreCase("webm")))
			{
				// Videos are handled only with the video setting on; JPEGs are decoded above
				// whether it is on or off.
				String smbPath = currentFrame.files[currentIndex].getPath();
				int slashIndex = indexOfNth(smbPath, '/', 2);
				if(slashIndex > 0) //strip the scheme and the server part
				{
					smbPath = smbPath.substring(slashIndex + 1);
					try
					{
						smbPath = URLEncoder.encode(smbPath, "UTF-8");
					}
					catch(Exception e)
					{
						continue;
					}
					// The proxy on this device serves this URL from the share, so the decoder
					// reads the video over HTTP.
					String videoUri = "http://127.0.0.1:" + proxyServer.getPort() + "/" + smbPath;
					bitmap = bitmapDecoder.decodeFromPath(videoUri, width, height);
					if(bitmap != null)
					{
						PhotoItem photo = new PhotoItem();
						photo.bitmap = bitmap;
						photo.isVideo = true;
						photo.uri = Uri.parse(videoUri);
						photo.width = bitmap.getWidth();
						photo.height = bitmap.getHeight();
						return photo;
					}
				}
				
			}
		}
	}

	@Override
	public void open()
	{
		synchronized(this)
		{
			if(decodeOptions != null)
				decodeOptions.requestCancelDecode();
		}
	}

	@Override
	public boolean hasMore()
	{
		// Settings are reread on every call, so changed settings take effect when the walk
		// restarts.
		if(!isNetworkAvailable())
			return false;

		errorCount = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		//NTLM auth for SmbFile
		username = prefs.getString("pref_smb_username", "");
		password = prefs.getString("pref_smb_password", "");
		domain = prefs.getString("pref_smb_domain", "");
		//Server path
		serverPath = prefs.getString("pref_smb_serverpath", "");
		videoOnly = prefs.getBoolean("pref_smb_video_file", false);
		//image file order
		String orderValue = prefs.getString("pref_smb_ordering","0");
		int netOptionIndex = 0;
		try {
			netOptionIndex = Integer.parseInt(orderValue);
		} catch (NumberFormatException e)
		{
			
		}
		// An ordering of "1" shuffles each listing; "0", any other number or a non-numeric value
		// keeps the server's order.
		switch(netOptionIndex)
		{
		case 0:
		default:
			shuffleOrder = false;
			break;
		case 1:
			shuffleOrder = true;
			break;
		}
		//Server base address
		baseUrl = "smb://";
		
		// Empty settings are passed to NtlmPasswordAuthentication as null.
		if(domain.isEmpty())
			domain = null;
		if(username.isEmpty())
			username = null;
		if(password.isEmpty())
			password = null;
		NtlmPasswordAuthentication auth;
		try
		{
			auth = new NtlmPasswordAuthentication(domain, username, password);
		} catch (Exception e)
		{
			e.printStackTrace();
			currentFrame = null;
			return false;
		}
		
		serverPath = serverPath.replace("\\","/");
		serverPath = serverPath.trim();
		//Make sure that the path does not start with a '/' or it won't work
		serverPath = serverPath.replaceAll("^/*", "");
		String serverSubPaths[] = serverPath.split("/");
		SmbFile baseFile = null;
		try
		{
			for(String subPath: serverSubPaths)
			{
				baseUrl += subPath;
				baseUrl += "/";
			}
			baseFile = new SmbFile(baseUrl, auth);
			baseFile.setConnectTimeout(3000);
			baseFile.setReadTimeout(5000);
			currentFrame = new DirectoryFrame(this);
			currentFrame.index = 0;
			currentFrame.files = baseFile.listFiles();
			if(shuffleOrder)
			{
				List<SmbFile> frameArray = Arrays.asList(currentFrame.files);
				Collections.shuffle(frameArray);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			currentFrame = null;
			return false;
		}
		// An empty or null listing leaves no frame, so nextPhoto returns null.
		if(currentFrame.files == null || currentFrame.files.length == 0)
		{
			currentFrame = null;
			return false;
		}

		return true;
	}

	@Override
	public void close()
	{
		// Drops the walk; hasMore must succeed again before nextPhoto yields anything.
		errorCount = 0;
		currentFrame = null;
		frameStack.clear();
	}
}
