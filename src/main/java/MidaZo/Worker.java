/*
 * Program entry. It reads the job server host and port from the ini file and connects a
 * GearmanWorkerImpl through SelectorClearingConnection. It then registers the four function
 * classes and blocks in work(), taking jobs until the process stops.
 */
package MidaZo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.PropertyResourceBundle;

import org.apache.log4j.Logger;
import org.gearman.worker.GearmanWorker;
import org.gearman.worker.GearmanWorkerImpl;

/**
 * The start: registers the jobs boot, shutdown, status and somePing on the job server named in
 * the settings, and works them until it is stopped. Run it in target/classes, two levels below
 * the settings' folder.
 */
public class Worker {
	
	static final Logger logger = Logger.getLogger(Worker.class);
	
	/**
	 * A relative path, resolved against the working directory, not against the class location.
	 */
	static final String INI_FILE = "../../application/configs/application.ini";
	
	public static void main(String[] args) throws IOException {
		// A missing key makes getString throw MissingResourceException, and a missing file makes
		// this constructor throw an IOException.
		PropertyResourceBundle iniFile = new PropertyResourceBundle(new FileInputStream(INI_FILE));
		String host = iniFile.getString("gearman.server.host");
		int port = Integer.parseInt(iniFile.getString("gearman.server.port"));
		
		GearmanWorker worker = new GearmanWorkerImpl();
		worker.addServer(new SelectorClearingConnection(host, port));
		worker.registerFunction(BootWorker.class);
		worker.registerFunction(ShutdownWorker.class);
		worker.registerFunction(StatusWorker.class);
		worker.registerFunction(SomePingWorker.class);
		logger.info("Worker of " + host + ":" + port + " started");
		worker.work();
	}
	
}
