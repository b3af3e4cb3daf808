/*
 * Handles the "boot" job: it decodes the JSON payload, reads the job server address and the worker
 * settings from the ini file, and builds a Boot thread over the event's clients. The thread is put
 * into StatusWorker.BOOTTHREADS under the event name and then started, so the "status" job can
 * later report its progress by that name. The reply returns while the boot is still running.
 * Nothing is kept between jobs except the map entry and the iniFile field, which each job
 * overwrites.
 */
package MidaZo;

import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BootWorker extends AbstractGearmanFunction{
        /**
         * The logger.
         */
        static final Logger logger = Logger.getLogger(BootWorker.class);
        private ResourceBundle iniFile;

        /* (non-Javadoc)
         * @see org.gearman.worker.GearmanFunction#getName()
         */
        public String getName(){
                return "boot";
        }
        
        /* (non-Javadoc)
         * @see org.gearman.worker.GearmanFunction#executeFunction()
         */
		public GearmanJobResult executeFunction(){
    	// Read again on every job, as ShutdownWorker does.
    	iniFile = ShutdownWorker.getIniFile(Worker.INI_FILE);

        // The payload arrives as bytes and is decoded as UTF-8. If it is not JSON, parse returns
        // null and the first get below throws. A missing key makes get return null, so its
        // toString throws.
        String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
        // The payload is a JSON object with an "eventName", the "bootOS" and a "clients" array.
        JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
        String event = jsonObject.get("eventName").toString();
        String bootOS = jsonObject.get("bootOS").toString();
        // The message passed here is what status shows for each client until a failure replaces
        // it, as the test's successful clients show.
        Vector<Client> clients = ShutdownWorker.getClients((JSONArray) jsonObject.get("clients"), "The boot process of the client has been started.");
    	
    	String gearmanServerHost = iniFile.getString("gearman.server.host");
    	// The ini values are text, so a non-numeric port, wait time or update rate throws
    	// NumberFormatException and no Boot is created.
    	int gearmanServerPort = Integer.parseInt(iniFile.getString("gearman.server.port"));
    	long waitTime = Long.parseLong(iniFile.getString("gearman.worker.waitTime"));
    	int updateRate = Integer.parseInt(iniFile.getString("gearman.worker.updateRate"));
    	// Each list comes from a single ini string through getList, so both lists are re-read on
    	// every job.
    	Vector<String> psWhitelist = ShutdownWorker.getList(iniFile.getString("gearman.worker.ps.whitelist"));
    	Vector<String> psBlacklist = ShutdownWorker.getList(iniFile.getString("gearman.worker.ps.blacklist"));
    	
    	Boot boot = new Boot(event,clients,bootOS,updateRate,waitTime,psWhitelist,psBlacklist,gearmanServerHost,gearmanServerPort);
    	// Registered under the event name before starting, so a status lookup can find the thread
    	// as soon as it runs.
    	StatusWorker.BOOTTHREADS.put(event, boot);
    	// This put replaces any earlier entry for the same event name, so status then reports only
    	// the newest boot of that name.
    	boot.start();
    	logger.info("Boot of "+event+" started");
    	// The reply is sent at once and does not wait for the boot to finish.
    	String res = "Boot started";
		
        // The third argument is the reply the client reads back, "Boot started"; the job is always
        // marked as succeeded.
        return new GearmanJobResultImpl(jobHandle, true, res.getBytes(), new byte[0], new byte[0], 0, 0);
    }
    
}
