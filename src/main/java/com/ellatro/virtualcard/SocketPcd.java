package com.ellatro.virtualcard;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Internal private class for exclusive use within package.
 **/
public final class SocketPcd {
	ServerSocket serverSocket = null;
	Socket socket = null;

	/** Close the sockets; fails if neither socket is set */
	final public void close() throws IOException {
		// Throws only when neither socket is set.
		if (serverSocket==null && socket==null) throw(new IOException());
		// Errors are ignored so that one failing close does not stop the other.
		try {
			if (serverSocket!=null) serverSocket.close();
			if (socket!=null) socket.close();
		} catch (IOException ie) {}
		try {
			// Runs again because a throw from serverSocket.close skips the socket close above.
			if (socket!=null) socket.close();
		} catch (IOException ie) {}
	}
}
