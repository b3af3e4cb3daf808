package MidaZo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.gearman.client.GearmanClient;
import org.gearman.client.GearmanClientImpl;
import org.gearman.client.GearmanJob;
import org.gearman.client.GearmanJobImpl;
import org.gearman.client.GearmanJobResult;
import org.gearman.client.GearmanJobResultImpl;
import org.gearman.client.GearmanJobStatus;
import org.gearman.common.GearmanJobServerConnection;
import org.gearman.util.ByteUtils;
import org.gearman.worker.AbstractGearmanFunction;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class SomePingWorker extends AbstractGearmanFunction{
        /**
         * The logger.
         */
        static final Logger logger = Logger.getLogger(SomePingWorker.class);
        
        /* (non-Javadoc)
         * @see org.gearman.worker.GearmanFunction#getName()
         */
        public String getName(){
                return "somePing";
        }
        
        /* (non-Javadoc)
         * @see org.gearman.worker.GearmanFunction#executeFunction()
         */
        public GearmanJobResult executeFunction(){
        	
        	// Uses a fixed local host and port, not the ini settings that ShutdownWorker reads.
        	GearmanJobServerConnection connection = new SelectorClearingConnection("127.0.0.1", 4730);
        	GearmanClient client = new GearmanClientImpl();
        	client.addJobServer(connection);

        	String data = ByteUtils.fromUTF8Bytes((byte[]) this.data);
        	// The payload must be a JSON array. Each element's toString is used as the address, so
        	// numeric elements are accepted too.
        	JSONArray jsonArray = (JSONArray) JSONValue.parse(data);
        	String res = "";
        	
        	List<GearmanJob> jobs = new ArrayList<GearmanJob>();
        	for (Object ipObj : jsonArray) {
        		String ip = ipObj.toString();
        		logger.info("Ping "+ip);
        		// No ID is given, so each job gets a random one. gearmand would join a job to
        		// another ping of the same ID, such as Boot's and Shutdown's "ping"+client id.
        		GearmanJob job = GearmanJobImpl.createJob("ping", ip.getBytes(),null);
        		client.submit(job);
        		jobs.add(job);
        	}
           
            Boolean exit = false;
            List<GearmanJob> remove = new ArrayList<GearmanJob>();
            // Passes repeat with no pause between them. An empty input array ends after one pass
            // with an empty result.
            while(!exit){
            	ListIterator<GearmanJob> it = jobs.listIterator();
            	while (it.hasNext()){
            		GearmanJob j = it.next();
            		try {
            			GearmanJobStatus jStatus = client.getJobStatus(j);
            			// A job is taken only when the server no longer reports it and the local
            			// job object says it is done, so get is reached only for jobs already
            			// marked done.
            			if( !jStatus.isKnown() && j.isDone() ) {
            				GearmanJobResult jobRes = j.get();
            				// Results are joined in completion order. Only the first one to finish
            				// gets no "; " prefix.
            				if (res.isEmpty()){
            					res = res+ByteUtils.fromUTF8Bytes(jobRes.getResults());
            				} else {
            					// For example, results "A up" and then "B down" give "A up; B
            					// down".
            					res = res+"; "+ByteUtils.fromUTF8Bytes(jobRes.getResults());
            				}
            				remove.add(j);
            			}
            		} catch (Exception e) {
            			logger.error(e.toString());
            			// A job whose status or result cannot be had is given up, so the loop ends.
            			remove.add(j);
            		}
            	}
            	// Removal waits until the pass ends, because removing from jobs while it is being
            	// iterated would throw ConcurrentModificationException.
            	ListIterator<GearmanJob> it2 = remove.listIterator();
            	while (it2.hasNext()){
            		jobs.remove(it2.next());
            	}
            	remove.clear();
            	if (jobs.isEmpty()){
            		exit = true;
            	}
            }
            // This client belongs to this call alone, so it is closed once every ping has been
            // collected or dropped.
            client.shutdown();
                        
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
        	
}
