/*
 * Handles the Gearman "shutdown" function. executeFunction decodes the UTF-8 JSON payload, takes
 * its eventName and clients, reads host, port, timing and process whitelist and blacklist settings
 * from the ini file, and builds a Shutdown from them. The Shutdown is stored in
 * StatusWorker.SHUTDOWNTHREADS under the event name and then started. The job result reports only
 * that the shutdown was started. The static helpers getClients, getList and getIniFile turn the
 * raw payload and settings into the values that Shutdown takes.
 */
package MidaZo;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ShutdownWorker extends AbstractGearmanFunction{
        /**
         * The logger.
         */
        static final Logger logger = Logger.getLogger(ShutdownWorker.class);
        private ResourceBundle iniFile;

        /* (non-Javadoc)
         * @see org.gearman.worker.GearmanFunction#getName()
         */
        public String getName(){
                return "shutdown";
        }
        
        /* (non-Javadoc)
         * @see org.gearman.worker.GearmanFunction#executeFunction()
         */
        @SuppressWarnings("unchecked")
		public GearmanJobResult executeFunction(){
    	// The ini file is read again on every job, so edits to it take effect with the next
    	// shutdown request.
    	iniFile = getIniFile(Worker.INI_FILE);

        String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
        JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
        String event = jsonObject.get("eventName").toString();
        JSONArray jsonArray = (JSONArray) jsonObject.get("clients");
        Vector<Client> clients = getClients(jsonArray,"The shutdown process of the client has been started.");
    	
    	String gearmanServerHost = iniFile.getString("gearman.server.host");
    	int gearmanServerPort = Integer.parseInt(iniFile.getString("gearman.server.port"));
    	long waitTime = Long.parseLong(iniFile.getString("gearman.worker.waitTime"));
    	int updateRate = Integer.parseInt(iniFile.getString("gearman.worker.updateRate"));
    	// Both lists are comma-separated values; see getList for how empty entries and spaces are
    	// treated.
    	Vector<String> psWhitelist = getList(iniFile.getString("gearman.worker.ps.whitelist"));
    	Vector<String> psBlacklist = getList(iniFile.getString("gearman.worker.ps.blacklist"));
    	
    	Shutdown shutdown = new Shutdown(event,clients,updateRate,waitTime,psWhitelist,psBlacklist,gearmanServerHost,gearmanServerPort);
    	// The run is stored under its event name before it starts, so a lookup by that name can
    	// already find it once it is running.
    	StatusWorker.SHUTDOWNTHREADS.put(event, shutdown);
    	shutdown.start();
    	logger.info("Shutdown of "+event+" started");
    	// The reply text is fixed and says nothing about how the shutdown ends.
    	String res = "Shutdown started";
		
        byte[] warnings = new byte[0];
        byte[] exceptions = new byte[0];
        int numerator = 0;
        int denominator = 0;
        GearmanJobResult gjr = new GearmanJobResultImpl(jobHandle, 
                         true, 
                         res.getBytes(), 
                         warnings, 
                         exceptions, 
                         numerator, 
                         denominator);
        return gjr;
    }
	
    /**
     * The clients of an event's payload, each starting with the given message.
     */
    static Vector<Client> getClients(JSONArray jsonArray, String message){
        // Clients keep the array's order. An element that is not a JSON object makes the cast
        // throw ClassCastException.
        Vector<Client> clients = new Vector<Client>();
        for (Object clientObj : jsonArray){
        	JSONObject clientJsonObj = (JSONObject) clientObj;
    		Client client = new Client(clientJsonObj,message);
    		clients.add(client);
    	}
        return clients;
    }
    
    /**
     * StringTokenizer drops empty tokens but does not trim. For example, "ps, sshd,,x" yields
     * "ps", " sshd" and "x", and an empty string yields an empty list.
     */
    static Vector<String> getList(String commaSeparated){
    	StringTokenizer tokenizer = new StringTokenizer(commaSeparated,",");
    	Vector<String> list = new Vector<String>();
    	while (tokenizer.hasMoreTokens()){
    		list.add(tokenizer.nextToken());
    	}
    	return list;
    }
    
    /**
     * The stream is closed by try-with-resources. Any exception while opening or parsing is
     * logged, and null is returned instead of an exception being thrown.
     */
    static PropertyResourceBundle getIniFile( String file ){
        try (FileInputStream in = new FileInputStream(file)){
            return new PropertyResourceBundle( in );
        } catch (Exception e){
        	logger.error(e.toString());
            return null;
        }
    }
    
}
