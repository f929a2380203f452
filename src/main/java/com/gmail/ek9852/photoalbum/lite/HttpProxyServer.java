/*
 * Runs a loopback HTTP listener on a background thread and hands each incoming request to its own
 * StreamingTask thread. startServer binds the socket and records its port, then starts run, which
 * accepts connections in a loop while running is true. Each StreamingTask reads the provider and
 * running fields back through its server reference.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class HttpProxyServer implements Runnable {
    final SmbMediaProvider provider;
    private int port;
    private ServerSocket serverSocket;
    private Thread thread;
    volatile boolean running;

    public HttpProxyServer(SmbMediaProvider provider) {
        super();
        this.provider = provider;
    }

    public int getPort() {
        return port;
    }

    public void startServer() {
        try {
            serverSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
            // The 5-second timeout makes accept return regularly, so the loop can recheck running.
            serverSocket.setSoTimeout(5000);
            port = serverSocket.getLocalPort();
        } catch (UnknownHostException e) {
        	
        } catch (IOException e) {
            Log.e("SmbMediaProvider", "IOException initializing server", e);
            // No socket to accept on, so no thread is started.
            return;
        }

        thread = new Thread(this);
        thread.start();
    }


    @Override
    public void run() {
    	Looper.prepare();
        running = true;
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                if (socket == null) {
                    continue;
                }
                Log.d("SmbMediaProvider","client connected");
                StreamingTask task = new StreamingTask(this, socket);
                // Each parsed request streams on its own thread so this loop can keep accepting; a
                // request that fails to parse is closed here.
                if (task.parseRequest()) {
                    task.start();
                } else {
                    socket.close();
                }
            } catch (SocketTimeoutException e) {
                // Do nothing
            } catch (Exception e) {
                Log.e("SmbMediaProvider","Error connecting to client", e);
            }
        }
        Log.d("SmbMediaProvider", "Proxy interrupted. Shutting down.");
        try {
            serverSocket.close();
        } catch (Exception ignored)
        {
        	
        }
    }


}
