/*
 * Builds one gift-giving cycle through five names and prints a message per giver naming whom they
 * give to. The two paired names are shuffled within each pair and the pairs reordered with
 * SecureRandom. The cycle then runs from the unpaired name to pair A's first, pair B's first, pair
 * A's second, pair B's second and back to the unpaired name. As a result no one gives to their own
 * partner, and everyone gives and receives exactly once.
 */
package fun;

import fig.basic.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.util.CollUtils;

public class GenMatch {

	public static void main(String [] args) {
		Map<String, String> emails = CollUtils.map();
		emails.put("Tom", "tom@mail.example");
		emails.put("Mary-Ann", "maryann@mail.example");
		emails.put("Nora", "nora@mail.example");
		emails.put("Dan", "dan@mail.example");
		emails.put("Lena", "lena@mail.example");
		Random rand = new SecureRandom();
		List<Pair<String,String>> result = new ArrayList<Pair<String,String>>();
		List<List<String>> cs = new ArrayList<List<String>>(Arrays.asList(Arrays.asList("Tom", "Mary-Ann"), Arrays.asList("Nora", "Dan")));
		for(List<String> c : cs) {
			Collections.shuffle(c, rand);
		}
		Collections.shuffle(cs, rand);
		result.add(Pair.makePair("Lena", cs.get(0).get(0)));
		// next takes the previous pair's receiver as the new giver, so each call extends the chain
		// by one link.
		next(result, cs, cs.get(1).get(0));
		next(result, cs, cs.get(0).get(1));
		next(result, cs, cs.get(1).get(1));
		next(result, cs, "Lena");
		
		// done!! Note that the last receiver is the first giver by design
		for(Pair<String, String> p : result) {
			String emailRecient = p.getFirst();
			String presentReceiver = p.getSecond();
			System.out.println("To: "+emails.get(emailRecient));
			System.out.println("Subject: It's stocking time!");
			System.out.println("Hi "+emailRecient+",");
			System.out.println("I have the pleasure to let you know that you will be "+presentReceiver+"'s "+"santa this year :)");
			System.out.println("Merry Christmas in advance!");
			System.out.println("Sam");
			System.out.println();
			System.out.println();
		}
	}
	private static void next(List<Pair<String, String>> result, List<List<String>> cs, String dest) {
		String source = result.get(result.size()-1).getSecond();
		result.add(Pair.makePair(source, dest));
	}

}
