/*
 * Opens a TCP socket to the given host and port on a background AsyncTask as soon as the object is
 * built, then exchanges one JSON object per line with the server. Outgoing maps are serialized
 * into a single newline-terminated line and written by a separate AsyncTask. A Timer task polls
 * the socket once a second, parses each incoming line into a map and passes it to the delegate. A
 * second Timer is an inactivity watchdog: each parsed message restarts a 90-second countdown, and
 * when it fires the connection is closed and the delegate is told it failed. The state field gates
 * sendData, and close() tears down the streams, the socket and both timers.
 */
package com.evvetor.monsterkingdom.network;

import android.os.AsyncTask;

import com.evvetor.network.JsonUtils;
import com.evvetor.util.ZLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class ZConnection implements Serializable {
	public static final String TAG = "ZConnection";
    /**
     * Seconds, not milliseconds: resetTimeout multiplies by 1000, so 90 schedules the watchdog at
     * 90000 ms.
     */
    public static final int CONNECTION_TIMEOUT = 90;
    
    enum ZConnectionState {
        ZConnectionOpened(1),
        ZConnectionClosed(2);
        private final int id;
        ZConnectionState(int i) {
            this.id = i;
        }
        public int getValue() {
            return this.id;
        }
    }
    
    /**
     * None of these callbacks run on the UI thread: state changes and connect failures come from
     * the AsyncTask's background thread, data and disconnects from the polling Timer's thread, and
     * timeouts from the watchdog Timer's thread.
     */
    public interface ZConnectionDelegate {
        public void didChangeState(ZConnection connection, ZConnectionState state);
        public void didReceiveData(ZConnection connection, HashMap data);
        public void didFailWithError(ZConnection connection, Error error);
    }
    
	public String host;
	public int port;
	/**
	 * Only openStreams sets Opened; every failure and close path sets Closed.
	 */
	public ZConnectionState state = ZConnectionState.ZConnectionClosed;
	public ZConnectionDelegate delegate;
	
	protected Socket socket;
	protected BufferedReader socketInput;
	protected BufferedWriter socketOutput;
	
	protected ZConnectionAsyncTask task;
	protected ZConnectionSendDataTask dataTask;
	
	public ZConnection(String host, int port, ZConnectionDelegate delegate) {
		ZLog.e(this, String.format("Initialized ZConnection to %s:%d", host, port));
		this.host = host;
		this.port = port;
		this.delegate = delegate;
		// The delegate is assigned before the task starts because the background thread reports to
		// it.
		this.task = new ZConnectionAsyncTask();
		this.task.execute(null, null, null);
	}

	/**
	 * Data passed while the connection is not open is dropped without notice, and so is a map that
	 * fails to serialize, whose error is only printed.
	 */
	public void sendData(HashMap<String, Object> data) {
		if (this.state == ZConnectionState.ZConnectionOpened) {
			try {
				// The trailing newline marks the end of the message, since the peer is read here
				// one line at a time.
				String jsonString = String.format("%s\n", JsonUtils.getMapper().writeValueAsString(data));
				this.dataTask = new ZConnectionSendDataTask();
				this.dataTask.execute(jsonString, null, null);
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The null checks let this run before the streams exist, as happens on the connect failure
	 * path. If one close throws, the rest of the try is skipped, but the timers are still
	 * cancelled and the state still becomes Closed.
	 */
	public void close() {
		try {
			if (socketInput != null) {
				socketInput.close();
			}
			if (socketOutput != null) {
				socketOutput.close();
			}
			if (socket != null) {
				socket.close();
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (timeoutTimer != null) {
        	timeoutTimer.cancel();
        }
        if (inputTimer != null) {
        	inputTimer.cancel();
        }
        this.state = ZConnectionState.ZConnectionClosed;
	}

	protected void openStreams() {
		try {
			// This constructor blocks while connecting, which is why openStreams runs inside the
			// AsyncTask.
			socket = new Socket(this.host, this.port);
			socketInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			socketOutput = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			// State is set to Opened before the delegate hears of it, so a delegate that calls
			// sendData from didChangeState gets past the open check.
			this.state = ZConnectionState.ZConnectionOpened;
			this.delegate.didChangeState(this, this.state);
			
			// Poll the socket for incoming lines once a second
			inputTimer = new Timer();
			// The first poll runs one second after opening and then every second.
			inputTimer.schedule(readTask, 1000L, 1000L);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			this.state = ZConnectionState.ZConnectionClosed;
		} catch (IOException e) {
			e.printStackTrace();
			this.state = ZConnectionState.ZConnectionClosed;
		}
		if (this.state == ZConnectionState.ZConnectionClosed) {
			this.close();
			this.delegate.didFailWithError(this, new Error("Sorry, there was an error connecting to the arena server."));
		}
	}
	
	protected class ZConnectionAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			openStreams();
			if (isOpen()) resetTimeout(); // a connection that failed to open is closed and reported already
			return null;
		}
		
	}
	
	protected TimerTask readTask = new TimerTask() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// A socket that was never connected, or that reads end-of-stream, is closed and
			// reported as disconnected.
			if (socket.isConnected() && !ZConnection.this.closedByServer()) {
				try {
					// Drains every line already buffered in a single tick, so several messages
					// that arrive together are all handled in the same poll.
					while (socketInput.ready()) {
						ZLog.e(this, "ZConnection ready");
						String jsonString = socketInput.readLine();
						// Blank lines are skipped without resetting the timeout.
						if (jsonString.length() > 0) {
							HashMap<String, Object> data = JsonUtils.getMapper().readValue(jsonString, new TypeReference<HashMap<String, Object>>(){});
							if (data != null) {
								ZConnection.this.resetTimeout();
								ZConnection.this.delegate.didReceiveData(ZConnection.this, data);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				ZConnection.this.close();
				Error error = new Error("Connection disconnected.");
				ZConnection.this.delegate.didFailWithError(ZConnection.this, error);
			}
		}
	};
    
	// With nothing to read, a short read tells an open connection from one the server has closed
	protected boolean closedByServer() {
		try {
			if (!socketInput.ready()) {
				// The one-character mark lets reset() put back a character that the probe read
				// when data did arrive.
				socketInput.mark(1);
				// A 1 ms read timeout makes the probe return almost at once; a timeout means the
				// socket is open but silent, while -1 means the server closed it.
				socket.setSoTimeout(1);
				if (socketInput.read() == -1) {
					return true;
				}
				socketInput.reset();
			}
		} catch (SocketTimeoutException e) {
			// nothing sent yet
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Zero restores an unlimited read timeout, whatever path the probe took.
				socket.setSoTimeout(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public Timer timeoutTimer;
	public Timer inputTimer;
	
	/**
	 * A cancelled Timer can't schedule again, so each reset cancels the old one and builds a new
	 * Timer and task.
	 */
	public void resetTimeout() {
		if (this.timeoutTimer != null) {
			this.timeoutTimer.cancel();
			this.timeoutTimer.purge();
		}
		this.timeoutTimer = new Timer();
		TimerTask timeoutTask = new TimerTask() {
			@Override
			public void run() {
				ZConnection.this.close();
				Error error = new Error("Connection timed out.");
				ZConnection.this.delegate.didFailWithError(ZConnection.this, error);
			}
		};
		this.timeoutTimer.schedule(timeoutTask, 1000L * CONNECTION_TIMEOUT);
	}
	
	public boolean isOpen() {
		return this.state == ZConnectionState.ZConnectionOpened;
	}
	
	@SuppressWarnings("rawtypes")
	protected class ZConnectionSendDataTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The string arrives already serialized and newline-terminated; flush pushes it
				// out now instead of leaving it in the writer's buffer.
				ZConnection.this.socketOutput.write(params[0]);
				ZConnection.this.socketOutput.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
}
