/*
 * Drives one boot event on its own thread. Each cycle walks every client through a state machine
 * whose steps submit Gearman jobs (ping, wol, os, who, ps, restart) and then poll those jobs until
 * a result arrives. A live client already on the wanted OS succeeds at once, and a dead one gets a
 * magic packet and is pinged until it answers or the wait time runs out. A live client on another
 * OS is checked for a user and for blacklisted processes, then restarted and pinged until it goes
 * down and again until it comes back. Each submit method stores its job in its own map keyed by
 * client id and sets a CHECK_ state, which the matching check method reads, so a submit must run
 * before its check. When every client is finished, the loop shuts the Gearman client down and only
 * then sets the finished flag that other threads read.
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
 * Extends Thread, so start() puts the loop on a new thread, while a direct call to run() would
 * block the caller until every client is done.
 */
public class Boot extends Thread {
	
	final static Logger logger = Logger.getLogger(Boot.class);

	private String eventName;
	/**
	 * The Vector passed in is kept and handed back by getClients as the same object, so a caller
	 * sees each client's state change as the loop makes it.
	 */
	private Vector<Client> clients;
	
	// OS to boot
	private String bootOS;
	
	// Updates per second
	private final int updateRate;
	
	// Blacklist for checking which softwares are used
	private long waitTime;
	/**
	 * Each entry is matched as a substring of the ps reply's JSON text; an empty list never finds
	 * a match, so every wrong-OS client goes on to a restart.
	 */
	private Vector<String> psBlacklist;
	
	// Gearman connection to server
	private final GearmanJobServerConnection gearmanConnection;
	/**
	 * Submits every job and answers the status queries of the check methods; it is shut down once
	 * the loop ends.
	 */
	private GearmanClient gearmanClient;
	/**
	 * Holds the pending first ping for each client id; an entry is removed once a usable answer or
	 * an err reply changes the client's state.
	 */
	private HashMap <Integer, GearmanJob> pingJobs;
	private HashMap <Integer, GearmanJob> wolJobs;
	private HashMap <Integer, GearmanJob> pingWoLJobs;
	private HashMap <Integer, GearmanJob> osJobs;
	private HashMap <Integer, GearmanJob> whoJobs;
	private HashMap <Integer, GearmanJob> psJobs;
	private HashMap <Integer, GearmanJob> restartJobs;
	private HashMap <Integer, GearmanJob> pingRestartShutdownJobs;
	private HashMap <Integer, GearmanJob> pingRestartBootJobs;
	/**
	 * Start times in ms of the post-WoL, shutdown and boot ping rounds; each is written when its
	 * round begins and read by the matching check to compute its deadline.
	 */
	private HashMap <Integer, Long> pingWolTime;
	private HashMap <Integer, Long> pingRestartShutdownTime;
	private HashMap <Integer, Long> pingRestartBootTime;
	
	// Event finished, read by status on another thread
	private volatile Boolean finished;
	
	// An error occured during event
	private volatile Boolean error;
	

	
	/**
	 * Connects the Gearman client to one job server here, so jobs can be submitted from the first
	 * cycle; no loop runs until the thread is started.
	 */
	public Boot(String eventName, Vector<Client> clients, String bootOS, int updateRate, long waitTime,
			Vector<String> psWhitelist, Vector<String> psBlacklist, String gearmanServerAddress, int gearmanServerPort) {
		this.eventName = eventName;
		this.clients = clients;
		this.bootOS = bootOS;
		// Date.getTime() works in ms, so the seconds given here are scaled to match, e.g. 90
		// becomes 90000.
		this.waitTime = waitTime*1000; // Convert to ms
		this.updateRate = updateRate;
		this.psBlacklist = psBlacklist;
		
		// Creating a TCP/IP gearman connection to the server
		this.gearmanConnection = new SelectorClearingConnection(gearmanServerAddress, gearmanServerPort);
		
		// Create gearman client and add server connection
		this.gearmanClient = new GearmanClientImpl();
		this.gearmanClient.addJobServer(this.gearmanConnection);
		
		this.pingJobs = new HashMap<Integer, GearmanJob>();
		this.pingWoLJobs = new HashMap<Integer, GearmanJob>();
		this.wolJobs = new HashMap<Integer, GearmanJob>();
		this.osJobs = new HashMap<Integer, GearmanJob>();
		this.whoJobs = new HashMap<Integer, GearmanJob>();
		this.psJobs = new HashMap<Integer, GearmanJob>();
		this.restartJobs = new HashMap<Integer, GearmanJob>();
		this.pingRestartShutdownJobs = new HashMap<Integer, GearmanJob>();
		this.pingRestartBootJobs = new HashMap<Integer, GearmanJob>();
		this.pingWolTime = new HashMap<Integer, Long>();
		this.pingRestartShutdownTime = new HashMap<Integer, Long>();
		this.pingRestartBootTime = new HashMap<Integer, Long>();
				
		// Both flags begin false, so isFinished and isFinishedWithErrors report false until the
		// loop has ended.
		this.finished = false;
		this.error = false;
	}
	
	@Override
	public void run() {
		workerLoop();
	}
	
	/**
	 * Calls update once per cycle, paced to updateRate cycles per second, until update returns
	 * false.
	 */
	private void workerLoop() {
		
		// Time of a cycle in ns
		long updatePeriod = (long)1000000000/this.updateRate;
		
		Boolean run = true;
		while (run) {
			
			try {
				
				// Save time of start cycle in nanoseconds.
				long beginTime = System.nanoTime();
				
				// Running event
				run = update();
				
				// Calculate time of update process
				long timeTaken = System.nanoTime() - beginTime;
				
				// Calculate needed wait time for updatePerSecond calls
				long timeLeft = (updatePeriod - timeTaken) / 1000000;
				
				// Wait at least 10 ms, even if update() took too long.
				if (timeLeft < 10) timeLeft = 10; 
				
				// Sleep until the update cycle is finished.
				Thread.sleep(timeLeft);
				
			}
			catch (Exception e) {
				// A failure here, such as an interrupted sleep, is only logged; run keeps its last
				// value, so the loop goes on unless update had already returned false.
				logger.error(e.toString());
			}
		}
		
		// The connection is needed no more once every client has finished.
		this.gearmanClient.shutdown();
		
		// Set only after shutdown, so a reader that sees finished as true knows the Gearman client
		// has already been shut down.
		this.finished = true;
		
		// error is set when any client is finished from BOOT_ERROR, so one failed client marks the
		// whole event as failed.
		if (this.error) {
			logger.error("Booting of " + this.eventName + " failed");
		} else {
			logger.info("Booting of " + this.eventName + " finished");
		}
	}
	
	/**
	 * Returns false only when every client is finished, or when there is none. A check that
	 * throws, as on a reply that is no JSON, fails its client, so the event still ends.
	 */
	private Boolean update() throws Exception {
		
		// Checking if the clients are already finished in last cycle
		// And checking the current state of the clients
		for (Client client: this.clients) try {
			
			// Each client moves at most one step per cycle: states that submit a job move to a
			// CHECK_ state, and a CHECK_ state keeps its place until its job has a usable result.
			switch (client.getState()) {
				case CLIENT_UNKNOWN:
					ping(client);
					break;
				case CHECK_PING_PROGRESS:
					checkPingProgress(client);
					break;
				case CHECK_WHO_PROGRESS:
					checkWhoProgress(client);
					break;
				case CHECK_WAKE_ON_LAN_PROGRESS:
					checkWakeOnLanProgress(client);
					break;
				case CHECK_CHECKOS_PROGRESS:
					checkCheckosProgress(client);
					break;
				case CHECK_PS_PROGRESS:
					checkPsProgress(client);
					break;
				case CHECK_PING_WOL_PROGRESS:
					checkPingWolProgress(client);
					break;
				case CHECK_RESTART_PROGRESS:
					checkRestartProgress(client);
					break;
				case CHECK_PING_RESTART_SHUTDOWN_PROGRESS:
					checkPingRestartShutdownProgress(client);
					break;
				case CHECK_PING_RESTART_BOOT_PROGRESS:
					checkPingRestartBootProgress(client);
					break;
				case CLIENT_IS_ALIVE:
					checkOS(client);
					break;
				// A blacklisted process was found; the client fails here and is finished on the
				// next cycle by the BOOT_ERROR case.
				case USER_IS_WORKING:
					logger.error(client.getIp() + " User has been working");
					client.setError("The user has been working.");
					client.setState(ClientState.BOOT_ERROR);
					break;
				case CLIENT_NOT_ALIVE:
					wakeOnLan(client);
					break;
				// The post-WoL round's start is recorded only here, not for PING_WOL_AGAIN, so the
				// deadline counts from the magic packet and not from each new ping.
				case MAGIC_PACKET_SENT:
					Date date = new Date();
					long timestamp = date.getTime();
					this.pingWolTime.put(client.getId(), timestamp);
					pingWakeOnLan(client);
					break;
				case PING_WOL_AGAIN:
					pingWakeOnLan(client);
					break;
				case WRONG_OS:
					who(client);
					break;
				case A_USER_IS_LOGGED_IN:
					ps(client);
					break;
				case RESTART_CLIENT:
					restart(client);
					break;
				// The shutdown wait starts once, after the restart command; the repeated pings of
				// PING_RESTART_SHUTDOWN_AGAIN keep this time.
				case RESTART_COMMAND_SENT:
					date = new Date();
					timestamp = date.getTime();
					this.pingRestartShutdownTime.put(client.getId(), timestamp);
					pingRestartShutdown(client);
					break;
				case PING_RESTART_SHUTDOWN_AGAIN:
					pingRestartShutdown(client);
					break;
				// The boot wait starts when the client is first seen down, so it gets a full
				// waitTime of its own, apart from the shutdown wait; with 90000 ms the two
				// together may take up to 180000 ms.
				case CLIENT_IS_DOWN:
					date = new Date();
					timestamp = date.getTime();
					this.pingRestartBootTime.put(client.getId(), timestamp);
					pingRestartBoot(client);
					break;
				case PING_RESTART_BOOT_AGAIN:
					pingRestartBoot(client);
					break;
				// The isFinished guard makes finish() and the log run once per client, though the
				// state stays BOOT_SUCCESS on every later cycle.
				case BOOT_SUCCESS:
					if (!client.isFinished()) {
						logger.info(client.getIp() + " Booting finished");
						client.finish();
					}	
					break;
				// Every failure path ends here, which sets the event's error flag; like success,
				// it is handled once per client.
				case BOOT_ERROR:
					if (!client.isFinished()) {
						logger.error(client.getIp() + " Booting failed");
						client.finish();
						this.error = true;
					}	
					break;
				// States not listed are left as they are.
				default:
					break;
			}
		} catch (Exception e) {
			logger.error(client.getIp() + " " + e.toString());
			client.setError("The check of the client has been failed.");
			client.setState(ClientState.BOOT_ERROR);
		}
		
		// Checking if all clients are finished
		boolean allFinished = true;
		// One unfinished client is enough to keep the loop running.
		for (Client client: this.clients) {
			if (!client.isFinished()) {
				allFinished = false;
				break;
			}
		}
		
		// Stop the event if all clients are finished
		if (allFinished)
			return false;
		
		
		return true;
	}
	
	/**
	 * Sends the IP as payload, tagged "ping" plus the client id, and parks the client in
	 * CHECK_PING_PROGRESS so later cycles poll this job.
	 */
	private void ping(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping",  client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_PROGRESS);
		this.pingJobs.put(client.getId(), job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Does nothing until the job is done; then alive true leads to the OS check, false leads to
	 * wake-on-LAN, and an err key leads to BOOT_ERROR.
	 */
	private void checkPingProgress(Client client) throws Exception, IOException {
		GearmanJob pingJob = this.pingJobs.get(client.getId());
		if (pingJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJob);
			// Both must hold: the server no longer lists the job and the local job is done, so
			// get() is called only on a finished job.
			if (jobStatus.isKnown() == false && pingJob.isDone()) {
				GearmanJobResult pingJobRes = pingJob.get();
				String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
				// An empty result leaves the state and the map entry as they are, so the job is
				// read again on the next cycle.
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						// The value is compared as text, so a JSON true and the string "true" are
						// handled alike.
						String alive = resultObj.get("alive").toString();
						if (alive.equals("true")) {
							logger.info(client.getIp() + " alive");
							client.setState(ClientState.CLIENT_IS_ALIVE);
							this.pingJobs.remove(client.getId());
						} else if (alive.equals("false")) {
							logger.info(client.getIp() + " not alive");
							client.setState(ClientState.CLIENT_NOT_ALIVE);
							this.pingJobs.remove(client.getId());
						}
					} else {
						logger.error(client.getIp() + " Cannot send the ping message.");
						client.setError("Sending the ping message has been failed.");
						client.setState(ClientState.BOOT_ERROR);
						this.pingJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Used for every ping after the magic packet; its own map keeps these jobs apart from first
	 * pings, so checkPingWolProgress only sees its own.
	 */
	private void pingWakeOnLan(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping",  client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_WOL_PROGRESS);
		this.pingWoLJobs.put(client.getId(), job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Alive means the wake-up worked and the client succeeds; not alive sends it to
	 * PING_WOL_AGAIN, which submits a new ping on the next cycle.
	 */
	private void checkPingWolProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobWoL = this.pingWoLJobs.get(client.getId());
		if (pingJobWoL != null) {
			
			// Checking for failed wake on lan
			Date currentDate = new Date();
			Long currentTimestamp = currentDate.getTime();
			// E.g. with waitTime 90000 and a packet recorded at t ms, replies are read up to
			// t+90000; from t+90001 on the client fails, even if a ping is still pending.
			Long expectedTimestamp = this.pingWolTime.get(client.getId()) + this.waitTime;
			
			if (expectedTimestamp >= currentTimestamp) {
						
				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobWoL);
				if (jobStatus.isKnown() == false && pingJobWoL.isDone()) {
					GearmanJobResult pingJobRes = pingJobWoL.get();
					String result = ByteUtils.fromUTF8Bytes(pingJobRes.getResults());
					if (!result.isEmpty()) {
						JSONObject resultObj = (JSONObject) JSONValue.parse(result);
						if (!resultObj.containsKey("err")) {
							String alive = resultObj.get("alive").toString();
							if (alive.equals("true")) {
								logger.info(client.getIp() + " is alive after WoL");
								client.setState(ClientState.BOOT_SUCCESS);
								this.pingWoLJobs.remove(client.getId());
							} else if (alive.equals("false")) {
								logger.info("ping again " + client.getIp());
								client.setState(ClientState.PING_WOL_AGAIN);
								this.pingWoLJobs.remove(client.getId());
							}
						} else {
							logger.error(client.getIp() + " Cannot send the ping after wake on LAN message.");
							client.setError("Sending the ping after wake on LAN message has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							this.pingWoLJobs.remove(client.getId());
						}
					}
				}
				
			} else { // Wake on Lan was not successfull
				
				logger.error(client.getIp() + " is not alive after WoL");
				client.setError("The wake on LAN has been failed.");
				client.setState(ClientState.BOOT_ERROR);
				this.pingWoLJobs.remove(client.getId());
				
			}
		}
	}
	
	/**
	 * Pings after the restart command to see the machine go down; here an alive answer means the
	 * shutdown has not happened yet.
	 */
	private void pingRestartShutdown(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping",  client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_RESTART_SHUTDOWN_PROGRESS);
		this.pingRestartShutdownJobs.put(client.getId(), job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * The reverse of the other ping checks: alive repeats the ping, not alive moves to
	 * CLIENT_IS_DOWN, and still answering after the deadline fails the shutdown.
	 */
	private void checkPingRestartShutdownProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobRestartShutdown = this.pingRestartShutdownJobs.get(client.getId());
		if (pingJobRestartShutdown != null) {
			
			// Checking for failed shutdown
			Date currentDate = new Date();
			Long currentTimestamp = currentDate.getTime();
			Long expectedTimestamp = this.pingRestartShutdownTime.get(client.getId()) + this.waitTime;
			
			if (expectedTimestamp >= currentTimestamp) {
						
				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobRestartShutdown);
				if (jobStatus.isKnown() == false && pingJobRestartShutdown.isDone()) {
					GearmanJobResult pingJobRestartRes = pingJobRestartShutdown.get();
					String result = ByteUtils.fromUTF8Bytes(pingJobRestartRes.getResults());
					if (!result.isEmpty()) {
						JSONObject resultObj = (JSONObject) JSONValue.parse(result);
						if (!resultObj.containsKey("err")) {
							String alive = resultObj.get("alive").toString();
							if (alive.equals("true")) {
								logger.info(client.getIp() + " is still alive");
								client.setState(ClientState.PING_RESTART_SHUTDOWN_AGAIN);
								this.pingRestartShutdownJobs.remove(client.getId());
							} else if (alive.equals("false")) {
								logger.info(client.getIp() + " is down");
								client.setState(ClientState.CLIENT_IS_DOWN);
								this.pingRestartShutdownJobs.remove(client.getId());
							}
						} else {
							logger.error(client.getIp() + " Cannot send the ping after restart message.");
							client.setError("Sending the ping after restart message has been failed.");
							client.setState(ClientState.BOOT_ERROR);
							this.pingRestartShutdownJobs.remove(client.getId());
						}
					}
				}
				
			} else { // Shutdown was not successfull
				
				logger.error(client.getIp() + " shutdown failed");
				client.setError("The shutdown has been failed.");
				client.setState(ClientState.BOOT_ERROR);
				this.pingRestartShutdownJobs.remove(client.getId());
				
			}
		}
	}
	
	/**
	 * Pings the client after it went down, until it answers again or the boot deadline passes.
	 */
	private void pingRestartBoot(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ping",  client.getIp().getBytes(), "ping" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PING_RESTART_BOOT_PROGRESS);
		this.pingRestartBootJobs.put(client.getId(), job);
		logger.info("ping " + client.getIp());
	}
	
	/**
	 * Alive after the reboot is success; not alive pings again until pingRestartBootTime plus
	 * waitTime has passed, after which the reboot counts as failed.
	 */
	private void checkPingRestartBootProgress(Client client) throws Exception, IOException {
		GearmanJob pingJobRestartBoot = this.pingRestartBootJobs.get(client.getId());
		if (pingJobRestartBoot != null) {
			
			// Checking for failed reboot
			Date currentDate = new Date();
			Long currentTimestamp = currentDate.getTime();
			Long expectedTimestamp = this.pingRestartBootTime.get(client.getId()) + this.waitTime;
			
			if (expectedTimestamp >= currentTimestamp) {

				GearmanJobStatus jobStatus = gearmanClient.getJobStatus(pingJobRestartBoot);
				if (jobStatus.isKnown() == false && pingJobRestartBoot.isDone()) {
					GearmanJobResult pingJobRestartRes = pingJobRestartBoot.get();
					String result = ByteUtils.fromUTF8Bytes(pingJobRestartRes.getResults());
					if (!result.isEmpty()) {
						JSONObject resultObj = (JSONObject) JSONValue.parse(result);
						if (!resultObj.containsKey("err")) {
							String alive = resultObj.get("alive").toString();
							if (alive.equals("true")) {
								logger.info(client.getIp() + " is alive after restart");
								client.setState(ClientState.BOOT_SUCCESS);
								pingRestartBootJobs.remove(client.getId());
							} else if (alive.equals("false")) {
								logger.info("ping again " + client.getIp());
								client.setState(ClientState.PING_RESTART_BOOT_AGAIN);
								pingRestartBootJobs.remove(client.getId());
							}
						} else {
							logger.error(client.getIp() + " Cannot send the ping after shutdown message.");
							client.setError("Sending the ping after shutdown message has been failed.");
							client.setState(ClientState.BOOT_ERROR);
						}
					}
				}

			} else { // Reboot was not successfull
				
				logger.error(client.getIp() + " is not alive after reboot");
				client.setError("The reboot has been failed.");
				client.setState(ClientState.BOOT_ERROR);
				pingRestartBootJobs.remove(client.getId());
				
			}
		}
	}
	
	/**
	 * Sends the MAC, not the IP, as payload, since a wake-on-LAN packet is addressed by hardware
	 * address.
	 */
	private void wakeOnLan(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("wol",  client.getMac().getBytes(), "wol" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_WAKE_ON_LAN_PROGRESS);
		this.wolJobs.put(client.getId(), job);
		logger.info("wake on lan " + client.getMac());
	}
	
	/**
	 * This reply is plain text, not JSON: only the exact string below counts as success, and any
	 * other text, including an empty one, fails the client.
	 */
	private void checkWakeOnLanProgress(Client client) throws Exception, IOException {
		GearmanJob wolJob = this.wolJobs.get(client.getId());
		if (wolJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(wolJob);
			if (jobStatus.isKnown() == false && wolJob.isDone()) {
				GearmanJobResult wolJobRes = wolJob.get();
				String result = ByteUtils.fromUTF8Bytes(wolJobRes.getResults());
				if (result.equals("Magic packet send.")) {
					logger.info(client.getMac() + " Magic packet sent.");
					client.setState(ClientState.MAGIC_PACKET_SENT);
					this.wolJobs.remove(client.getId());
				} else {
					logger.error(client.getIp() + " Cannot send magic packet.");
					client.setError("Sending the magic packet has been failed.");
					client.setState(ClientState.BOOT_ERROR);
					this.wolJobs.remove(client.getId());
				}
			}
		}
	}
	
	/**
	 * Asks a live client for its OS; the reply decides between success and the user and process
	 * checks that come before a restart.
	 */
	private void checkOS(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("os",  client.getIp().getBytes(), "os" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_CHECKOS_PROGRESS);
		this.osJobs.put(client.getId(), job);
		logger.info("check OS " + client.getIp());
	}
	
	/**
	 * Description is compared with bootOS by exact equality, so any difference in case or spacing
	 * counts as the wrong OS.
	 */
	private void checkCheckosProgress(Client client) throws Exception, IOException {
		GearmanJob osJob = this.osJobs.get(client.getId());
		if (osJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(osJob);
			if (jobStatus.isKnown() == false && osJob.isDone()) {
				GearmanJobResult osJobRes = osJob.get();
				String result = ByteUtils.fromUTF8Bytes(osJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						String description = resultObj.get("Description").toString();
						if (description.equals(this.bootOS)) {
							logger.info(client.getIp() + " right OS");
							client.setState(ClientState.BOOT_SUCCESS);
							this.osJobs.remove(client.getId());
						} else {
							logger.info(client.getIp() + " wrong OS");
							client.setState(ClientState.WRONG_OS);
							this.osJobs.remove(client.getId());
						}
					} else {
						logger.error(client.getIp() + " Cannot check os");
						client.setError("The check for correct operating system has been failed.");
						client.setState(ClientState.BOOT_ERROR);
						this.osJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Runs only for a client on the wrong OS, to learn whether someone is logged in.
	 */
	private void who(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("who",  client.getIp().getBytes(), "who" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_WHO_PROGRESS);
		this.whoJobs.put(client.getId(), job);
		logger.info("who " + client.getIp());
	}
	
	private void checkWhoProgress(Client client) throws Exception, IOException {
		GearmanJob whoJob = this.whoJobs.get(client.getId());
		if (whoJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(whoJob);
			if (jobStatus.isKnown() == false && whoJob.isDone()) {
				GearmanJobResult whoJobRes = whoJob.get();
				String result = ByteUtils.fromUTF8Bytes(whoJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						String rawoutput = resultObj.get("rawoutput").toString();
						// Only the first space-separated token of rawoutput is taken as the user
						// name; empty output leaves user as the empty string.
						StringTokenizer tokenizer = new StringTokenizer(rawoutput, " ");
						String user = "";
						if (tokenizer.hasMoreTokens())
							user = tokenizer.nextToken();
						// Both outcomes lead on to the process check; only the log line differs.
						if (user.isEmpty()) {
							logger.info(client.getIp() + " no user is logged in -CHECK PS-");
							client.setState(ClientState.A_USER_IS_LOGGED_IN);
							this.whoJobs.remove(client.getId());
						} else {
							logger.info(client.getIp() + " a user is logged in");
							client.setState(ClientState.A_USER_IS_LOGGED_IN);
							this.whoJobs.remove(client.getId());
						}
					} else {
						logger.error(client.getIp() + " Cannot check if a user is logged in.");
						client.setError("The check if a user is logged in has been failed.");
						client.setState(ClientState.BOOT_ERROR);
						this.whoJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Lists the client's processes so that a blacklisted program can stop the restart.
	 */
	private void ps(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("ps",  client.getIp().getBytes(), "ps" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_PS_PROGRESS);
		this.psJobs.put(client.getId(), job);
		logger.info("ps " + client.getIp());
	}
	
	private void checkPsProgress(Client client) throws Exception, IOException {
		GearmanJob psJob = this.psJobs.get(client.getId());
		if (psJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(psJob);
			if (jobStatus.isKnown() == false && psJob.isDone()) {
				GearmanJobResult psJobRes = psJob.get();
				String result = ByteUtils.fromUTF8Bytes(psJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						// ps must be a JSON array; any other type makes this cast throw, and the
						// client fails through the catch in update.
						JSONArray ps = (JSONArray) resultObj.get("ps");
						boolean blacklistFound = false;
						for (String blackEntry: this.psBlacklist) {
							// Matching is by substring of the whole array's JSON text, so an entry
							// "vi" also matches a process named "vim"; the loop goes on past the
							// first hit.
							if (ps.toString().contains(blackEntry))
								blacklistFound = true;
						}
						if (blacklistFound) {
							logger.info(client.getIp() + " is working");
							client.setState(ClientState.USER_IS_WORKING);
							this.psJobs.remove(client.getId());
						} else {
							client.setState(ClientState.RESTART_CLIENT);
							this.psJobs.remove(client.getId());
						}
					} else {
						logger.error(client.getIp() + " Cannot check if user is working.");
						client.setError("The check if a user is working has been failed.");
						client.setState(ClientState.BOOT_ERROR);
						this.psJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Sends the restart command; the machine is then followed by pings as it goes down and comes
	 * back up.
	 */
	private void restart(Client client) {
		GearmanJob job = GearmanJobImpl.createJob("restart",  client.getIp().getBytes(), "restart" + client.getId());
		gearmanClient.submit(job);
		client.setState(ClientState.CHECK_RESTART_PROGRESS);
		this.restartJobs.put(client.getId(), job);
		logger.info("restart " + client.getIp());
	}
	
	/**
	 * Any JSON reply without err counts as the command having been sent; no other field of it is
	 * read.
	 */
	private void checkRestartProgress(Client client) throws Exception, IOException {
		GearmanJob restartJob = this.restartJobs.get(client.getId());
		if (restartJob != null) {
			GearmanJobStatus jobStatus = gearmanClient.getJobStatus(restartJob);
			if (jobStatus.isKnown() == false && restartJob.isDone()) {
				GearmanJobResult restartJobRes = restartJob.get();
				String result = ByteUtils.fromUTF8Bytes(restartJobRes.getResults());
				if (!result.isEmpty()) {
					JSONObject resultObj = (JSONObject) JSONValue.parse(result);
					if (!resultObj.containsKey("err")) {
						logger.info(client.getIp() + " Restart command sent");
						client.setState(ClientState.RESTART_COMMAND_SENT);
						this.restartJobs.remove(client.getId());
					} else {
						logger.error(client.getIp() + " Cannot send restart command");
						client.setError("Sending the restart command has been failed.");
						client.setState(ClientState.BOOT_ERROR);
						this.restartJobs.remove(client.getId());
					}
				}
			}
		}
	}
	
	/**
	 * True only after the loop has ended with no client in error; false while it is still running.
	 */
	public Boolean isFinished() {
		if (this.finished && !error)
			return true;
		
		return false;
	}
	
	/**
	 * True only after the loop has ended with at least one client finished from BOOT_ERROR; while
	 * running, both this and isFinished return false.
	 */
	public Boolean isFinishedWithErrors() {
		if (this.finished && this.error)
			return true;
		
		return false;
	}
	
	public Vector<Client> getClients() {
		return clients;
	}
	
	public String getEventName() {
		return eventName;
	}

}
