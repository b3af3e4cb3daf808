/*
 * Drives a set of client machines toward power-off on a thread of its own, advancing each client
 * by at most one step per timed pass. Each client carries a state. A pass reads that state and
 * either submits a Gearman job keyed by the client's id in the matching map, or polls that job and
 * moves the client on from its JSON reply. The normal path is ping, who, ps against a process
 * blacklist, the shutdown command, then repeated pings until the client stops answering or
 * waitTime runs out; a client that is already down at the first ping ends as a success. Any
 * failure puts the client in SHUTDOWN_ERROR and sets the shared error flag. Once every client is
 * finished, the loop closes the Gearman client and publishes finished, which the getters read from
 * other threads.
 */
package MidaZo;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobStatus;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.util.ByteUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * All the work happens inside run(), so an instance is started once and the two finished getters
 * are polled until one of them turns true.
 */
public class Shutdown extends Thread {
	
	// Loggers
	final static Logger logger = Logger.getLogger(Shutdown.class);
	
	private String eventName;
	private Vector<Client> clients;
	private final int updateRate; // updates per second
	/**
	 * Held in milliseconds after construction, although it is passed in as seconds.
	 */
	private long waitTime;
	private Vector<String> psBlacklist;
	
	private final GearmanJobServerConnection gearmanConnection;
	/**
	 * Its only job server is gearmanConnection, so every job submitted below goes to that one
	 * server.
	 */
	private GearmanClient gearmanClient;
	
	/**
	 * Each map holds, per client id, the job still in flight for one stage; the entry is removed
	 * when that stage resolves.
	 */
	private HashMap<Integer,GearmanJob> pingJobs;
	private HashMap<Integer,GearmanJob> whoJobs;
	private HashMap<Integer,GearmanJob> doShutdownJobs;
	private HashMap<Integer,GearmanJob> pingShutdownJobs;
	private HashMap<Integer,GearmanJob> psJobs;
	/**
	 * Holds the millisecond time of the first ping after the shutdown command, which is the base
	 * of that client's wait deadline.
	 */
	private HashMap<Integer,Long> pingShutdownTime;
	
	// Read by status on another thread.
	private volatile Boolean finished;
	/**
	 * Never cleared, so a single failed client marks the whole event as failed.
	 */
	private volatile Boolean error;
	
	// Constructor
	public Shutdown(String eventName, Vector<Client> clients, int updateRate, long waitTime, Vector<String> psWhitelist, 
			Vector<String> psBlacklist, String gearmanServerAddress, int gearmanServerPort) {
		
		this.eventName = eventName;
		// The Vector is stored by reference, and the worker mutates the states of the clients in
		// it.
		this.clients = clients;
		this.updateRate = updateRate;
		// Example: a waitTime of 60 seconds is stored as 60,000 ms, which matches the Date
		// millisecond timestamps it is added to.
		this.waitTime = waitTime * 1000; // conversion of seconds to milliseconds
		this.psBlacklist = psBlacklist;
		
		this.gearmanConnection =  new SelectorClearingConnection(gearmanServerAddress, gearmanServerPort);
		this.gearmanClient = new GearmanClientImpl();
		this.gearmanClient.addJobServer(this.gearmanConnection);
		
		this.pingJobs = new HashMap<Integer,GearmanJob>();
		this.whoJobs = new HashMap<Integer,GearmanJob>();
		this.doShutdownJobs = new HashMap<Integer,GearmanJob>();
		this.pingShutdownJobs = new HashMap<Integer,GearmanJob>();
		this.psJobs = new HashMap<Integer,GearmanJob>();
		this.pingShutdownTime = new HashMap<Integer,Long>();
		
		this.finished = false;
		this.error = false;
		
	}
	
	// Run
	@Override
	public void run() {
		
		this.workerLoop();
		
	}
	
	// Worker Loop
	private void workerLoop() {
		
		// define update period based on the updateRate
		// 1000000000 = 1 second in nano seconds
		long updatePeriod = 1000000000L / this.updateRate;
		// The division above requires updateRate to be above zero.
		Boolean run = true;
		
		while (run) {
			try {
				
				// get actual time
				long beginTime = System.nanoTime();
				
				// call the update function
				run = update();
	
				// calculate the time it took for update
				long timeTaken = System.nanoTime() - beginTime;
				
				// Calculate time it should sleep to reach the designed updatePeriod
				long timeLeft = (updatePeriod - timeTaken) / 1000000L;
				
				// It may happen, that the update takes too long for the selected updateRate
				// if that happens, sleep for the minimum of 10 milliseconds.
				if (timeLeft < 10) {
					// Example: updateRate 4 gives an updatePeriod of 250,000,000 ns. An update
					// taking 30 ms leaves timeLeft at 220 ms; one taking 245 ms leaves 5 ms, which
					// is raised here to 10.
					timeLeft = 10;
				}
				
				Thread.sleep(timeLeft);
								
			} catch (Exception e) {
				// An exception leaves run unchanged and skips the sleep, so the next pass starts
				// at once.
				logger.error(e.toString());
			}
		}
		
		// The connection is needed no more once every client has finished.
		gearmanClient.shutdown();
		// Written after the last write to error and after the Gearman client is closed, so a
		// thread that reads finished as true also sees the final error value.
		finished = true;
		if(error) {
			logger.error("Shutdown of " + eventName + " failed");
		} else {
			logger.info("Shutdown of " + eventName + " finished");
		}
		
	}
	
	// Update
	private Boolean update() throws Exception {
		
		// For all the clients check if there is something to do. A check that throws, as on a
		// reply that is no JSON, fails its client, so the event still ends.
		for (Client client : this.clients) try {
					
			// The CHECK_ states only poll and never block, so a slow client does not hold up the
			// others within a pass.
			switch (client.getState()) {
				case CLIENT_UNKNOWN:
					this.ping(client);
					break;
				case CHECK_PING_PROGRESS:
					this.checkPingProgress(client);
					break;
				case CHECK_WHO_PROGRESS:
					this.checkWhoProgress(client);
					break;
				case CHECK_SHUTDOWN_PROGRESS:
					this.checkShutdownProgress(client);
					break;
				case CHECK_PING_SHUTDOWN_PROGRESS:
					this.checkPingShutdownProgress(client);
					break;
				case CHECK_PS_PROGRESS:
					this.checkPsProgress(client);
					break;
				case CLIENT_IS_ALIVE:
					this.who(client);
					break;
				case SHUTDOWN_CLIENT:
					this.doShutdown(client);
					break;
				case SHUTDOWN_COMMAND_SENT:
					Date date = new Date();
					Long timestamp = date.getTime();
					// Recorded only here and not on PING_SHUTDOWN_AGAIN, so the deadline counts
					// from the first ping after the command, not from each retry.
					this.pingShutdownTime.put(client.getId(), timestamp);
					this.pingShutdown(client);
					break;
				case PING_SHUTDOWN_AGAIN:
					this.pingShutdown(client);
					break;
				case SHUTDOWN_SUCCESS:
					// A client moved to SHUTDOWN_SUCCESS or SHUTDOWN_ERROR during a check is only
					// finished on the next pass. The isFinished guard keeps the log line and
					// finish() to once per client.
					if (!client.isFinished()) {
						logger.info(client.getIp() + " Shutdown finished");
						client.finish();
					}
					break;
				case SHUTDOWN_ERROR:
					if (!client.isFinished()) {
						logger.error(client.getIp() + " Shutdown failed");
						client.finish();
						error = true;
					}
					break;
				case USER_IS_LOGGED_IN:
					this.ps(client);
					break;
				// The client takes one pass here to reach SHUTDOWN_ERROR and another to be
				// finished.
				case USER_IS_WORKING:
					logger.error(client.getIp() + " User has been working");
					client.setError("The user has been working.");
					client.setState(ClientState.SHUTDOWN_ERROR);
					break;
				default:
					break;
			}
			
		} catch (Exception e) {
			logger.error(client.getIp() + " " + e.toString());
			client.setError("The check of the client has been failed.");
			client.setState(ClientState.SHUTDOWN_ERROR);
		}
		
		// An empty client list has nothing left to do.
		boolean allFinished = true;
		// If all clients have finished, the update loop can finish
		for (Client client : this.clients) {
			// The loop ends only when every client is finished.
			if (!client.isFinished()) {
				allFinished = false;
				break;
			}
		}
		if (allFinished) {
			return false;
		}
		
		return true;		
	}
	
	private void ping(Client client) {
		// Submission does not wait. The payload is the client IP, and the result is read by
		// checkPingProgress on later passes.
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
		this.gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_PROGRESS);
		this.pingJobs.put(client.getId(), job);
		logger.info("ping " + client.getIp());
	}
	
	private void checkPingProgress(Client client) throws Exception, IOException {
		
		GearmanJob pingJob = this.pingJobs.get(client.getId());
		if (pingJob != null) {
			// Check if the result of the PING command has arrived
			GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(pingJob);
			// The reply is read only once the server no longer reports the job as known and the
			// job is done. Otherwise nothing changes and the next pass polls again.
			if (!jobStatus.isKnown() && pingJob.isDone()) {
				GearmanJobResult pingJobRes = pingJob.get();
				String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
				// An empty reply leaves both the state and the map entry as they are, so the same
				// finished job is read again on the next pass.
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						// A missing "alive" key throws here, and update catches it and fails the
						// client. A value other than "true" or "false" changes nothing.
						String alive = resultObj.get("alive").toString();
						if (alive.equals("true")) {
							logger.info(client.getIp() + " alive");
							client.setState(ClientState.CLIENT_IS_ALIVE);
							this.pingJobs.remove(client.getId());
						} else if (alive.equals("false")) {
							logger.info(client.getIp() + " not alive");
							// A client that is already down counts as shut down, and no further
							// job is sent for it.
							client.setState(ClientState.SHUTDOWN_SUCCESS);
							this.pingJobs.remove(client.getId());
						}
					} else {
						logger.error(client.getIp() + " Cannot send the ping message.");
						client.setError("Sending the ping message has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR);
						this.pingJobs.remove(client.getId());
					}
				}
			}
		}
		
		
	}
	
	private void who(Client client) {
		
		GearmanJob job = GearmanJobImpl.createJob("who", client.getIp().getBytes(), "who" + client.getId());
		this.gearmanClient.submit(job);
		client.setState(ClientState.CHECK_WHO_PROGRESS);
		this.whoJobs.put(client.getId(), job);
		logger.info("who " + client.getIp());	
	}
	
	private void checkWhoProgress(Client client) throws Exception, IOException {
		
		GearmanJob whoJob = this.whoJobs.get(client.getId());
		if (whoJob != null) {
			// Check if the result of the WHO command has arrived
			GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(whoJob);
			if (!jobStatus.isKnown() && whoJob.isDone()) {
				GearmanJobResult whoJobRes = whoJob.get();
				String result = ByteUtils.fromUTF8Bytes(whoJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						String rawoutput = resultObj.get("rawoutput").toString();
						// Only the first space-separated token of rawoutput is taken as the user,
						// and an empty rawoutput leaves user empty.
						StringTokenizer tokenizer = new StringTokenizer(rawoutput, " ");
						String user = "";
						if (tokenizer.hasMoreTokens()) {
							user = tokenizer.nextToken();
						}
						// Both branches set USER_IS_LOGGED_IN, so the ps check follows every who
						// reply that has no "err"; only the log line differs.
						if (user.isEmpty()) {
							logger.info(client.getIp() + " no user is logged in -CHECK PS-");
							client.setState(ClientState.USER_IS_LOGGED_IN);
							this.whoJobs.remove(client.getId());
						} else {
							logger.info(client.getIp() + " a user is logged in");
							client.setState(ClientState.USER_IS_LOGGED_IN);
							this.whoJobs.remove(client.getId());
						}
					} else {
						logger.error(client.getIp() + " Cannot check if a user is logged in.");
						client.setError("The check if a user is logged in has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR);
						this.whoJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	private void doShutdown(Client client) {
		
		// The job function is "doShutdown" and the payload is the client IP; checkShutdownProgress
		// reads the reply.
		GearmanJob job = GearmanJobImpl.createJob("doShutdown", client.getIp().getBytes(), "doShutdown" + client.getId());
		this.gearmanClient.submit(job);
		client.setState(ClientState.CHECK_SHUTDOWN_PROGRESS);
		this.doShutdownJobs.put(client.getId(), job);
		logger.info("doShutdown " + client.getIp());
	}
			
	private void checkShutdownProgress(Client client) throws Exception, IOException {
		
		GearmanJob doShutdownJob = this.doShutdownJobs.get(client.getId());
		if (doShutdownJob != null) {
			// Check if the result of the doShutdown command has arrived
			GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(doShutdownJob);
			if (!jobStatus.isKnown() && doShutdownJob.isDone()) {
				GearmanJobResult doShutdownJobRes = doShutdownJob.get();
				String result = ByteUtils.fromUTF8Bytes(doShutdownJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						logger.info(client.getIp() + " Shutdown command sent");
						// This only means the reply had no "err". That the machine actually went
						// down is confirmed afterwards by pingShutdown.
						client.setState(ClientState.SHUTDOWN_COMMAND_SENT);
						this.doShutdownJobs.remove(client.getId());
					} else {
						logger.error(client.getIp() + " Cannot send shutdown command");
						client.setError("Sending the shutdown command has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR);
						this.doShutdownJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	private void pingShutdown(Client client) {
		// Uses the same "ping" function and unique id as ping(), but the job is stored in
		// pingShutdownJobs. On PING_SHUTDOWN_AGAIN this put replaces the previous job for the
		// client.
		GearmanJob job = GearmanJobImpl.createJob("ping", client.getIp().getBytes(), "ping" + client.getId());
		this.gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_SHUTDOWN_PROGRESS);
		this.pingShutdownJobs.put(client.getId(), job);
		logger.info("ping " + client.getIp());
	}
	
	private void checkPingShutdownProgress(Client client) throws Exception, IOException {
		
		GearmanJob pingJobShutdown = this.pingShutdownJobs.get(client.getId());
		if (pingJobShutdown != null) {
			// Calculate until when the client may take to shut down
			Date currentDate = new Date();
			Long currentTimestamp = currentDate.getTime();
			// Example: with a 60,000 ms wait and a recorded time T, the deadline is T+60,000. At
			// T+60,000 the reply is still checked, and at T+60,001 the client fails.
			Long expectedTimestamp = this.pingShutdownTime.get(client.getId()) + this.waitTime;
			// As long as the wait time has not run out, check if the client is still alive or not
			if (expectedTimestamp >= currentTimestamp) {
				// Check if the result of the ping has arrived
				GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(pingJobShutdown);
				if (!jobStatus.isKnown() && pingJobShutdown.isDone()) {
					GearmanJobResult pingJobRes = pingJobShutdown.get();
					String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
					if (!result.isEmpty()) {
						JSONObject resultObj = (JSONObject) JSONValue.parse(result);
						if (!resultObj.containsKey("err")) {
							String alive = resultObj.get("alive").toString();
							// If the client is not alive anymore, the shutdown has been succesful
							if (alive.equals("false")) {
								logger.info(client.getIp() + " is not alive anymore");
								client.setState(ClientState.SHUTDOWN_SUCCESS);
								this.pingShutdownJobs.remove(client.getId());
							} else if (alive.equals("true")) {
								logger.info(client.getIp() + " is still alive after shutdown command");
								// The job stays in the map; on the next pass the
								// PING_SHUTDOWN_AGAIN case submits a new ping, which replaces it.
								client.setState(ClientState.PING_SHUTDOWN_AGAIN);
							}
						} else {
							logger.error(client.getIp() + " Cannot send the ping after shutdown message.");
							client.setError("Sending the ping after shutdown message has been failed.");
							client.setState(ClientState.SHUTDOWN_ERROR);
							this.pingShutdownJobs.remove(client.getId());
						}
					}
				}
			} else {
				logger.error(client.getIp() + " is alive after shutdown");
				client.setError("Client is still alive after shutdown.");
				client.setState(ClientState.SHUTDOWN_ERROR);
				this.pingShutdownJobs.remove(client.getId());
			}
		}
	}
	
	private void ps(Client client) {
		// The job function is "ps" and the payload is the client IP; checkPsProgress compares the
		// reply with psBlacklist.
		GearmanJob job = GearmanJobImpl.createJob("ps", client.getIp().getBytes(), "ps" + client.getId());
		this.gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PS_PROGRESS);
		this.psJobs.put(client.getId(), job);
		logger.info("ps " + client.getIp());
	}
	
	private void checkPsProgress(Client client) throws Exception, IOException {
		
		GearmanJob psJob = this.psJobs.get(client.getId());
		if (psJob != null) {
			// Check if the result of the PS command has arrived
			GearmanJobStatus jobStatus = this.gearmanClient.getJobStatus(psJob);
			if (!jobStatus.isKnown() && psJob.isDone()) {
				GearmanJobResult psJobRes = psJob.get();
				String result = ByteUtils.fromUTF8Bytes(psJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						// The array is only used as JSON text, so its element layout does not
						// matter here.
						JSONArray ps = (JSONArray) resultObj.get("ps");
						boolean blacklistFound = false;
						for (String blackEntry : this.psBlacklist) {
							// This is a substring search over the JSON text of the whole ps array.
							// An entry therefore also matches inside longer process names or other
							// fields, and an empty blacklist never matches.
							if(ps.toString().contains(blackEntry)) {
								blacklistFound = true;
							}
						}
						if (blacklistFound) {
							// A blacklist match stops the shutdown for this client; the
							// USER_IS_WORKING case then fails it.
							client.setState(ClientState.USER_IS_WORKING);
							this.psJobs.remove(client.getId());
							return;
						}
						logger.info(client.getIp() + " is not working");
						client.setState(ClientState.SHUTDOWN_CLIENT);
						this.psJobs.remove(client.getId());
						return;
					} else {
						logger.error(client.getIp() + " Cannot check if user is working.");
						client.setError("The check if a user is working has been failed.");
						client.setState(ClientState.SHUTDOWN_ERROR);
						this.psJobs.remove(client.getId());
					}
				}
			}
		}
		
	}
	
	// Getters
	public Boolean isFinished() {
		// True only for a run that ended with no failed client; both getters return false while
		// the loop is still running.
		if (this.finished && !this.error) {
			return true;
		} else {
			return false;
		}
	}
	
	public Boolean isFinishedWithErrors() {
		// True once the loop has ended and at least one client failed.
		if (this.finished && this.error) {
			return true;
		} else {
			return false;
		}
	}
	
	public Vector<Client> getClients() {
		// Returns the same Vector the worker thread iterates and whose client states it changes.
		return this.clients;
	}
	
	public String getEventName() {
		return this.eventName;
	}
	
}
