/*
 * Used by both the worker and the test client, so that polling the job server socket reports
 * readiness only when new data has come.
 */
package MidaZo;

import org.gearman.common.GearmanNIOJobServerConnection;

/**
 * gearman-java's GearmanNIOJobServerConnection.canRead() calls selectNow() on its own selector but
 * never clears that selector's selected-key set. Since Java 11 a key left in that set keeps its
 * ready bits, so canRead() stays true and the session loops forever reading 0 bytes: a client's
 * submit() never returns and a worker never grabs a job. This connection clears the set first.
 */
public class SelectorClearingConnection extends GearmanNIOJobServerConnection {
	
	public SelectorClearingConnection(String host, int port) {
		super(host, port);
	}
	
	@Override
	public boolean canRead() {
		// selectedKeys() throws ClosedSelectorException on a closed selector, so a closed one is
		// passed straight to the parent's check.
		if (getSelector().isOpen()) {
			getSelector().selectedKeys().clear();
		}
		return super.canRead();
	}
	
}
