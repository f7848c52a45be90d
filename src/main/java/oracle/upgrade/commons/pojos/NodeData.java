/*
 * Pairs a node number with a container name; both are fixed at construction.
 */
package oracle.upgrade.commons.pojos;

public class NodeData {
	private final int nodeNumber;
	private final String conName;
	
	public NodeData(int nodeNumber, String conName) {
		this.nodeNumber = nodeNumber;
		this.conName = conName;
	}

	
	public String getConName() {
		return conName;
	}


	public int getNodeNumber() {
		return nodeNumber;
	}
	
}
