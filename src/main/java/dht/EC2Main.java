/*
 * Command-line options shared by the node programs: this node's id and an optional bootstrap host.
 */
package dht;

import fig.basic.Option;

public class EC2Main {
	@Option(required = true)
	public int nodeId;
	@Option
	public String bootstrapIp = null;
}
