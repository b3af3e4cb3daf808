package MidaZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.util.ByteUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs through the real worker, as the front end calls them: the worker started by
 * Worker.main on gearmand, and the stand-in of stubs/ over the simulated machines in $MACHINES
 * (both started by stubs/start).
 */
public class WorkerTest {
	
	private static GearmanClient client;
	/**
	 * Increments per call to give unique job ids test0, test1 and so on across all tests.
	 */
	private static int jobCount = 0;
	
	@BeforeClass
	public static void startWorker() throws Exception {
		// A daemon thread lets the JVM exit although work() never returns. A failure wrapped in
		// RuntimeException ends only this thread, and the first call then times out.
		Thread worker = new Thread(() -> {
			try {
				Worker.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.setDaemon(true);
		worker.start();
		client = new GearmanClientImpl();
		// The client uses the same connection class; without it submit() could fail to return.
		client.addJobServer(new SelectorClearingConnection("127.0.0.1", 4730));
		// Once the worker answers, its own connection is there before any test counts them.
		call("status", "");
	}
	
	/** The connections that gearmand holds, as its admin command "workers" lists them. */
	private static int connections() throws Exception {
		// Uses the job server's text admin protocol: one line per connection, ended by a line
		// holding only ".". If the server closes early, readLine returns null and equals throws.
		try (Socket socket = new Socket("127.0.0.1", 4730)) {
			socket.getOutputStream().write("workers\n".getBytes());
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			int count = 0;
			while (!reader.readLine().equals(".")) {
				count++;
			}
			return count;
		}
	}
	
	/** Checks that no more connections remain than before a job, once gearmand has seen them closed. */
	private static void assertConnectionsClosed(int before) throws Exception {
		// Waits at most 20 × 100 ms = 2 s for the server to drop closed connections before the
		// final exact check.
		for (int i = 0; i < 20 && connections() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals("connections to gearmand", before, connections());
	}
	
	/**
	 * Writes a simulated machine that boots into Debian 12, as stubs/machine reads it, and returns
	 * it as a client of an event. up is true, false, or anything else to have the machine's ping
	 * reply be no JSON.
	 */
	private static String machine(int id, String ip, Object up, String os, String user, String ps) throws Exception {
		String machines = System.getenv("MACHINES");
		assertNotNull("MACHINES names the stand-in's folder of machines", machines);
		// For example, id 21 gives mac "02:00:00:00:00:21", which is written to the file and
		// returned in the JSON alike.
		String mac = "02:00:00:00:00:" + id;
		// The file is named by the IP and holds key=value lines, and each run overwrites it.
		Files.writeString(new File(machines, ip).toPath(), "mac=" + mac + "\nup=" + up + "\nos=" + os + "\nbootos=Debian 12"
				+ "\nuser=" + user + "\nps=" + ps + "\n");
		// Returns the same id/ip/mac object shape that the Client constructor reads.
		return "{\"id\":" + id + ",\"ip\":\"" + ip + "\",\"mac\":\"" + mac + "\"}";
	}
	
	private static String call(String function, String payload) throws Exception {
		GearmanJob job = GearmanJobImpl.createJob(function, payload.getBytes(), "test" + (jobCount++));
		client.submit(job);
		// job.get throws a timeout if no result comes within 20 s.
		return ByteUtils.fromUTF8Bytes(job.get(20, TimeUnit.SECONDS).getResults());
	}
	
	/** Polls status, as the front end does, until the event has finished. */
	private static JSONArray finishedClients(String event) throws Exception {
		// Polls up to 300 times, 100 ms apart, about 30 s plus the time of each call, before
		// failing.
		for (int i = 0; i < 300; i++) {
			JSONObject status = (JSONObject) JSONValue.parse(call("status", event));
			assertEquals(event, status.get("eventName"));
			// An unknown event's reply has no eventName, so the assertion above fails before these
			// casts.
			if ((Boolean) status.get("finished") || (Boolean) status.get("finishedWithErrors")) {
				return (JSONArray) status.get("clients");
			}
			Thread.sleep(100);
		}
		throw new AssertionError(event + " did not finish");
	}
	
	private static void assertClient(JSONArray clients, int index, String ip, String state, String message) {
		JSONObject client = (JSONObject) clients.get(index);
		assertEquals(ip, client.get("ip"));
		// The IP is the assertion message, so a failure names the machine.
		assertEquals(ip, state, client.get("state"));
		assertEquals(ip, message, client.get("message"));
	}
	
	@Test
	public void shutdownEndsEachClientWhereItsMachineSendsIt() throws Exception {
		// Counted before the job, so connections left by earlier tests do not count against this
		// one.
		int connections = connections();
		String clients = machine(11, "127.0.2.1", false, "Debian 12", "", "") + ","
				+ machine(12, "127.0.2.2", true, "Debian 12", "", "sshd cron") + ","
				+ machine(13, "127.0.2.3", true, "Debian 12", "anna", "sshd soffice") + ","
				+ "{\"id\":14,\"ip\":\"127.0.2.9\",\"mac\":\"02:00:00:00:00:14\"}" + ","
				+ machine(15, "127.0.2.5", "maybe", "Debian 12", "", "");
		assertEquals("Shutdown started", call("shutdown", "{\"eventName\":\"shutdownTest\",\"clients\":[" + clients + "]}"));
		
		JSONArray status = finishedClients("shutdownTest");
		String started = "The shutdown process of the client has been started.";
		assertClient(status, 0, "127.0.2.1", "SHUTDOWN_SUCCESS", started);
		assertClient(status, 1, "127.0.2.2", "SHUTDOWN_SUCCESS", started);
		// Worker registers no ping or os function, so these calls reach whatever other worker
		// serves them and read the machine's state after the event.
		assertEquals("{\"alive\":false}", call("ping", "127.0.2.2"));
		assertClient(status, 2, "127.0.2.3", "SHUTDOWN_ERROR", "The user has been working.");
		assertEquals("{\"alive\":true}", call("ping", "127.0.2.3"));
		// A machine that the commanding server does not know fails at the first ping.
		assertClient(status, 3, "127.0.2.9", "SHUTDOWN_ERROR", "Sending the ping message has been failed.");
		// A reply that is no JSON fails its client, and the event still ends.
		assertClient(status, 4, "127.0.2.5", "SHUTDOWN_ERROR", "The check of the client has been failed.");
		assertConnectionsClosed(connections);
	}
	
	@Test
	public void bootEndsEachClientWhereItsMachineSendsIt() throws Exception {
		int connections = connections();
		String clients = machine(21, "127.0.3.1", false, "Windows 10", "", "") + ","
				+ machine(22, "127.0.3.2", true, "Debian 12", "anna", "sshd soffice") + ","
				+ machine(23, "127.0.3.3", true, "Windows 10", "", "sshd cron") + ","
				+ machine(24, "127.0.3.4", true, "Windows 10", "anna", "sshd gimp") + ","
				+ machine(25, "127.0.3.5", "maybe", "Debian 12", "", "");
		// The bootOS matches the bootos line written into every machine file.
		assertEquals("Boot started", call("boot", "{\"eventName\":\"bootTest\",\"bootOS\":\"Debian 12\",\"clients\":[" + clients + "]}"));
		
		JSONArray status = finishedClients("bootTest");
		String started = "The boot process of the client has been started.";
		// Woken by wake on LAN.
		assertClient(status, 0, "127.0.3.1", "BOOT_SUCCESS", started);
		assertEquals("{\"alive\":true}", call("ping", "127.0.3.1"));
		// Already on the boot OS: left running, though a blacklisted process runs.
		assertClient(status, 1, "127.0.3.2", "BOOT_SUCCESS", started);
		// On another OS with nobody working: restarted into the boot OS.
		assertClient(status, 2, "127.0.3.3", "BOOT_SUCCESS", started);
		// Shows that the restart changed the machine's OS.
		assertEquals("{\"Description\":\"Debian 12\"}", call("os", "127.0.3.3"));
		// On another OS, running a blacklisted process: left alone.
		assertClient(status, 3, "127.0.3.4", "BOOT_ERROR", "The user has been working.");
		assertEquals("{\"Description\":\"Windows 10\"}", call("os", "127.0.3.4"));
		// A reply that is no JSON fails its client, and the event still ends.
		assertClient(status, 4, "127.0.3.5", "BOOT_ERROR", "The check of the client has been failed.");
		assertConnectionsClosed(connections);
	}
	
	@Test
	public void statusOfAnUnknownEventIsAnError() throws Exception {
		JSONObject status = (JSONObject) JSONValue.parse(call("status", "noSuchEvent"));
		// Only the key is checked, not its text.
		assertTrue(status.containsKey("err"));
	}
	
	@Test
	public void somePingJoinsThePingsOfTheMachines() throws Exception {
		// The files are written before counting, since writing them opens no server connection.
		machine(31, "127.0.4.1", true, "Debian 12", "", "");
		machine(32, "127.0.4.2", false, "Debian 12", "", "");
		int connections = connections();
		String res = call("somePing", "[\"127.0.4.1\",\"127.0.4.2\"]");
		// Compared as sets split on "; ", since the order of the joined replies is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("{\"alive\":true}", "{\"alive\":false}")),
				new HashSet<String>(Arrays.asList(res.split("; "))));
		assertConnectionsClosed(connections);
	}
	
}
