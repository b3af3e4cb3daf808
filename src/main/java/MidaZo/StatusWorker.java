/*
 * Answers the "status" job, whose payload is an event name. It looks the name up in two shared
 * maps of started events and turns the live thread's finished flags and clients into a JSON
 * snapshot. An unknown name gives an object with only "err". The maps are static
 * ConcurrentHashMaps because jobs put and read entries on different threads. Nothing here removes
 * entries, so ended events stay queryable.
 */
package MidaZo;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StatusWorker extends AbstractGearmanFunction {
	/**
	 * The logger.
	 */
	static final Logger logger = Logger.getLogger(StatusWorker.class);
	
	/**
	 * The running and ended events, keyed by event name.
	 */
	public static final Map<String, Shutdown> SHUTDOWNTHREADS = new ConcurrentHashMap<String, Shutdown>();
	public static final Map<String, Boot> BOOTTHREADS = new ConcurrentHashMap<String, Boot>();
	
	/* (non-Javadoc)
	 * @see org.gearman.worker.GearmanFunction#getName()
	 */
	public String getName() {
		return "status";
	}
	
	/* (non-Javadoc)
	 * @see org.gearman.worker.GearmanFunction#executeFunction()
	 */
	@SuppressWarnings("unchecked")
	public GearmanJobResult executeFunction() {
		// The payload is the plain event name.
		String event = ByteUtils.fromUTF8Bytes((byte[]) this.data);
		JSONObject res;
		// Shutdowns are checked first. If a shutdown and a boot share a name, for example "ev1" in
		// both maps, only the shutdown is reported.
		Shutdown shutdown = SHUTDOWNTHREADS.get(event);
		Boot boot = BOOTTHREADS.get(event);
		if (shutdown != null) {
			// Each getter is a separate read of a running thread, so the flags and client states
			// may come from slightly different moments.
			res = status(shutdown.getEventName(), shutdown.isFinished(), shutdown.isFinishedWithErrors(), shutdown.getClients());
		} else if (boot != null) {
			res = status(boot.getEventName(), boot.isFinished(), boot.isFinishedWithErrors(), boot.getClients());
		} else {
			logger.error("Status of unknown event " + event);
			res = new JSONObject();
			// The error is still returned as a succeeded job, so callers have to test for the
			// "err" key.
			res.put("err", "Unknown event " + event);
		}
		return new GearmanJobResultImpl(jobHandle, true, res.toString().getBytes(), new byte[0], new byte[0], 0, 0);
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject status(String eventName, boolean finished, boolean finishedWithErrors, Vector<Client> clients) {
		JSONObject status = new JSONObject();
		status.put("eventName", eventName);
		status.put("finished", finished);
		status.put("finishedWithErrors", finishedWithErrors);
		JSONArray clientList = new JSONArray();
		for (Client client : clients) {
			JSONObject clientObj = new JSONObject();
			clientObj.put("id", client.getId());
			clientObj.put("ip", client.getIp());
			// name() gives the enum constant's text, for example "BOOT_SUCCESS". The mac is left
			// out of the reply.
			clientObj.put("state", client.getState().name());
			clientObj.put("message", client.getMessage());
			clientList.add(clientObj);
		}
		status.put("clients", clientList);
		return status;
	}
	
}
