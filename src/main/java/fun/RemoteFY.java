/*
 * Deals cards from a shuffled deck described in a file so that several players can draw from the
 * same sequence. run prints usage and a seed check, then loops over prompts of the form
 * [y|n|x][count]. Each prompt draws that many cards and either shows or masks each one. When the
 * deck runs out, a freshly shuffled copy is appended; rand is shared, so each copy comes in a new
 * order.
 */
package fun;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.tui.Utils;
import nuts.util.CollUtils;

public class RemoteFY implements Runnable {
	@Option public Random rand = new Random(1);
	@Option(required=true) public String deckSpec; 
	public static void main(String[] args) {
		IO.run(args, new RemoteFY());
	}
	public List<String> loadCards() {
		List<String> cards = CollUtils.list();
		// Only lines containing '*' count: "3*ace" adds three ace cards, and other lines are
		// skipped.
		for(String line : IO.i(deckSpec)) {
			if(line.contains("*")) {
				String [] fields = line.split("[*]");
				int multi = Integer.parseInt(fields[0]);
				for(int i = 0; i < multi; i++) {
					cards.add(fields[1]);
				}
			}
		}
		Collections.shuffle(cards, rand);
		return cards;
	}
	@Override public void run() {
		LogInfo.logs("Vive les robots!!!");
		LogInfo.logs("Usage: At each prompt, enter command of the form [y|n|x][#cards]\n\twhere [y|n] controls whether the card is seen to you or not,\n\tenter x to exit\n\tand [#cards] is the number of cards\n\t\te.g. 'y5' to see 5 cards");
		// Drawn before the first shuffle, so players with the same seed see the same number and
		// then the same deck.
		LogInfo.logs("Check this random number is the same as your friend: "+rand.nextLong());
		Deque<String> dequeue = new LinkedList<String>(loadCards());
		int turn = 0;
		while(true) {
			LogInfo.logs("Turn "+turn+", "+dequeue.size()+" cards left");
		    Pair<Boolean,Integer> cmd = getCmd();
		    if(cmd == null) break;
			for(int i = 0; i < cmd.getSecond(); i++) {
		    	String card = getCard(dequeue);
		    	LogInfo.logs("Current card: "+(cmd.getFirst() ? card : "????"));
		    }
		    turn++;
		}
	}
	private String getCard(Deque<String> dequeue) {
		if(dequeue.isEmpty()) { 
			LogInfo.logs("Adding one extra shuffled deck... ");
			dequeue.addAll(loadCards());
		}
        return dequeue.poll();
	}
	private Pair<Boolean,Integer> getCmd() {
		while(true) {
	        try {
	    		String result = Utils.prompt("[y|n|x][#cards]");
	    		// Empty input or a bad count throws and re-prompts; any first character other than
	    		// x or y hides the cards.
	    		if(result.charAt(0) == 'x') { return null; }
	    		boolean bool = result.charAt(0) == 'y';
	    		int n = Integer.parseInt(result.substring(1));
	    		return Pair.makePair(bool, n);
	        } catch(Exception e) {
	        	LogInfo.warning("Error: "+e+"\nRetry...");
	        }
		}
	}
}
