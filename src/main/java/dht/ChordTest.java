/*
 * Parses the required N together with the inherited node options, then runs an empty body. Value
 * is an inner Serializable holder for one string.
 */
package dht;

import fig.basic.Option;

import java.io.Serializable;

import nuts.io.IO;

public class ChordTest extends EC2Main implements Runnable {
	@Option(required = true)
	public int N;
	
	public static void main(String[] args) {
		IO.run(args, new ChordTest());
	}

	@Override
	public void run() {	
	}
	
	public class Value implements Serializable {
		private static final long serialVersionUID = 1L;
		public String value;
	
		public Value(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
}
