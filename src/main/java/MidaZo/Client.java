/*
 * Holds one client machine, with a fixed identity (id, ip, mac) read from a JSON element and
 * mutable progress (state, message, finished). A running event thread updates the progress while a
 * status job reads it, so those fields are volatile.
 */
package MidaZo;

import org.json.simple.JSONObject;

/**
 * One client machine of an event, made from an element of the payload's "clients" array.
 */
public class Client {
	
	private final int id;
	private final String ip;
	private final String mac;
	// Read by status on another thread.
	private volatile ClientState state;
	// What status shows for the client; the reason of a failure replaces it.
	private volatile String message;
	private volatile boolean finished;
	
	public Client(JSONObject client, String message) {
		// The id goes through toString before parseInt, so both a JSON number and a numeric string
		// work. A missing key throws.
		this.id = Integer.parseInt(client.get("id").toString());
		this.ip = client.get("ip").toString();
		this.mac = client.get("mac").toString();
		// Every client starts as CLIENT_UNKNOWN until the event thread sets a state.
		this.state = ClientState.CLIENT_UNKNOWN;
		this.message = message;
		this.finished = false;
	}
	
	public int getId() {
		return id;
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getMac() {
		return mac;
	}
	
	public ClientState getState() {
		return state;
	}
	
	public void setState(ClientState state) {
		this.state = state;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Overwrites the starting message; there is no separate error field.
	 */
	public void setError(String error) {
		this.message = error;
	}
	
	/**
	 * Nothing here resets the flag once it is set.
	 */
	public void finish() {
		this.finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
}
