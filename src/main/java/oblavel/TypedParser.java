/*
 * Loads a weighted grammar from a file where each line holds a score and a rule such as "X0 -> a
 * X1 b". It finds the best-scoring derivation of a token list, prints that derivation, and samples
 * random sentences. parse calls recurse, a memoized top-down search keyed by (token span, type).
 * recurse tries rules with zero, one or two nonterminals, each nonterminal covering a contiguous
 * span, and multiplies the rule score by the children's scores. derivationString reads the maps
 * filled by parse, so it must follow a parse of the same sentence.
 */
package oblavel;

import fig.basic.Pair;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nuts.io.IO;
import nuts.util.Counter;
import nuts.util.EasyFormat;
import nuts.util.MathUtils;

public class TypedParser
{	
	private Map<TypedRule, Double> ruleScores;
	/**
	 * Largest left-hand type read; recurse tries every child type from 0 up to this value.
	 */
	private int maxNonTermIndex = 0;

	
	public static TypedParser loadParser(String path) throws NumberFormatException, IOException
	{
		TypedParser parser = new TypedParser();
		parser.ruleScores = new HashMap<TypedRule, Double>();
		for(String line: IO.i(path))
		{
			String[] tokens = line.split("\\t");
			
			// Each line must be exactly "score<TAB>rule"; if the same rule appears twice, the
			// later line's score replaces the earlier one.
			if(tokens.length != 2)
				throw new RuntimeException();
			
			double score = Double.parseDouble(tokens[0]);
			TypedRule rule = TypedRule.parse(tokens[1]);
			
			if(parser.maxNonTermIndex < rule.type)
				parser.maxNonTermIndex = rule.type;
			
			parser.ruleScores.put(rule, score);
		}
		
		return parser;
	}
	
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		for(TypedRule rule: ruleScores.keySet())
		{
			builder.append(EasyFormat.fmt(ruleScores.get(rule)));
			builder.append("\t");
			builder.append(rule.toString());
			builder.append("\n");
		}
		
		return builder.toString();	
	}
	
	
	// cell of the DP matrix
	private Map<Pair<List<String>, Integer>, Double> bestScores; 
	/**
	 * Best applied rule for each cell, kept next to bestScores so derivationString can rebuild the
	 * winning tree.
	 */
	private Map<Pair<List<String>, Integer>, AppliedRule> bestRules;
	// cells entered and cells finished in the current pass; whether a pass read an unfinished cell and whether a score rose
	private Set<Pair<List<String>, Integer>> entered, finished;
	private boolean cycle, rose;
	
	
	public double parse(List<String> sentence)
	{
		bestScores = new HashMap<Pair<List<String>, Integer>, Double>();
		bestRules = new HashMap<Pair<List<String>, Integer>, AppliedRule>();
		// a unary cycle reads a cell before it is final, so passes repeat until no score rises
		do
		{
			entered = new HashSet<Pair<List<String>, Integer>>();
			finished = new HashSet<Pair<List<String>, Integer>>();
			cycle = rose = false;
			recurse(sentence, 0);
		}
		while(cycle && rose);
		
		return bestScores.get(Pair.makePair(sentence, 0));
	}
	
	
	/**
	 * Builds "(Xtype : items : score)" recursively. The first nonterminal expands over seq[l,m)
	 * and the second over seq[p,q). For example, X0 -> a X1 b with l=1, m=2 expands X1 over the
	 * single token b's predecessor slot, seq.subList(1,2). Sublists match stored keys because list
	 * equality compares contents.
	 */
	public StringBuilder derivationString(List seq, int type) 
	{
		StringBuilder builder = new StringBuilder();
		AppliedRule bestRule = bestRules.get(Pair.makePair(seq, type)); 

		List<Object> listRep = bestRule.rule.getListRep(); 
		double score = bestScores.get(Pair.makePair(seq, type)).doubleValue();
		
		builder.append("(X" + bestRule.rule.type + " : ");
		int nonTermIndex = 0;
		for(Object item:listRep)
		{
			if(item instanceof String) builder.append(item);
			else
			{
				if(nonTermIndex==0)
					builder.append(derivationString(seq.subList(bestRule.l, bestRule.m), (Integer) item));
				else if(nonTermIndex==1)
					builder.append(derivationString(seq.subList(bestRule.p, bestRule.q), (Integer) item));
				else
					throw new RuntimeException();
				
				nonTermIndex++;
			}
			
			builder.append(" ");
		}
		
		builder.append(": " + EasyFormat.fmt(score) + ")");

		return builder;
	}
	
	
	private double recurse(List<String> seq, int rootType)
	{
		Pair<List<String>, Integer> cell = Pair.makePair(seq, rootType);
		// Seeing a cell again in the same pass is either a memo hit, when it is finished, or a
		// unary loop back into a cell still being computed. The loop case is flagged so parse runs
		// another pass. In that case the score from the previous pass is returned, or 0 on the
		// first pass.
		if(!entered.add(cell))
		{
			// an unfinished cell gives its score of the previous pass
			cycle |= !finished.contains(cell);
			return bestScores.containsKey(cell) ? bestScores.get(cell).doubleValue() : 0;
		}

		// start with the production made only of terminals
		AppliedRule argMax = new AppliedRule(rule(rootType, seq));
		double max = score(argMax.rule);
		
		
		
		// productions X_1 -> X_1
		for(int l=0;l<seq.size();l++) for(int m = l+1;m<=seq.size();m++)
		{
			for(int childType = 0; childType <= maxNonTermIndex; childType++)
			{
				TypedRule rule = rule(rootType, childType, seq, l, m);
				
				double current = score(rule);
				// Children are only searched when the rule exists, which keeps the search to spans
				// the grammar can use.
				if(current > 0)
					current *= recurse(seq.subList(l, m), childType);

				if(current > max) 
				{
					max = current;
					argMax = new AppliedRule(rule, l, m);
				}
			}
		}
		
		
		
		// productions X_1->X_1X_2
		for(int l=0;l<seq.size()-1;l++) for(int m = l+1;m<=seq.size()-1;m++)
		{
			for(int p=m;p<seq.size();p++) for(int q = p+1;q<=seq.size();q++)
			{	
				for(int childType0 = 0; childType0 <= maxNonTermIndex; childType0++)
				for(int childType1 = 0; childType1 <= maxNonTermIndex; childType1++)
				{
					TypedRule rule = rule(rootType, childType0, childType1, seq, l, m, p, q);
					
					double current = score(rule);
					if(current > 0)
						current *= recurse(seq.subList(l, m), childType0);
					
					if(current > 0)
						current *= recurse(seq.subList(p, q), childType1);
					
					if(current > max)
					{
						max = current;
						argMax = new AppliedRule(rule, l, m, p, q);
					}
				}
			}
		}
		
		// A score counts as risen when the cell is recorded for the first time or when it strictly
		// beats the previous pass.
		rose |= !bestScores.containsKey(cell) || max > bestScores.get(cell);
		bestScores.put(cell, max);
		bestRules.put(cell, argMax);
		finished.add(cell);

		
		
		return max;
	}

	
	
	private double score(TypedRule key)
	{
		if(!ruleScores.containsKey(key))
			return 0;
		else return ruleScores.get(key);
	}
	
	
	
	/**
	 * The rule key is the whole token list as terminals under rootType.
	 */
	private TypedRule rule(int rootType, List seq)
	{
		return new TypedRule(seq, rootType);
	}
	
	
	
	/**
	 * Tokens outside [l,m) are kept and the span collapses to one Integer. For example, [a,b,c]
	 * with l=1, m=2 and childType 4 gives [a,4,c].
	 */
	private TypedRule rule(int rootType, int childType, List seq, int l, int m)
	{
		// x1x2 ->x1, l=1, m=2, childType residing in index 1
		assert(l<m && l>=0 && m <= seq.size());

		List<Object> key = new ArrayList<Object>();
		for(int i=0;i<seq.size();i++)
		{
			if(i>=l && i<m)
			{
				if(i==l) key.add(childType);
			}
			else
			{
				key.add(seq.get(i));
			}
		}
		
		return new TypedRule(key, rootType);
	}
	
	
	
	/**
	 * Tracing the example: i=0 keeps a, i=1 adds childType0, i=2 keeps c, i=3 adds childType1, and
	 * i=4 is dropped. With types 7 and 8 the key is [a,7,c,8].
	 */
	private TypedRule rule(int rootType, int childType0, int childType1, List seq, int l, int m, int p, int q)
	{
		// x1x2x3x4x5 and l=1, m=2, p=3, q=5
		// so childType0 goes to index 1, and childType1 goes to index 3
		assert(0<=l && l<m && m<=p && p<q && q<=seq.size());
		
		List<Object> key = new ArrayList<Object>();
		for(int i=0;i<seq.size();i++)
		{
			if(i>=l && (i<m || i>=p) && i<q)
			{
				if(i==l) key.add(childType0);
				else if(i==p) key.add(childType1);
			}
			else
			{
				key.add(seq.get(i));
			}
		}
			
		return new TypedRule(key, rootType);			
	}
	
	

	/**
	 * A chosen rule together with the spans its nonterminals cover; -1 marks a span that is not
	 * used.
	 */
	public static class AppliedRule
	{
		private TypedRule rule;
		
		private AppliedRule(TypedRule rule)
		{
			this.rule = rule;
		}
		
		private AppliedRule(TypedRule rule, int l, int m)
		{
			this.rule = rule;
			this.l = l;
			this.m = m;
		}
		
		private AppliedRule(TypedRule rule, int l, int m, int p, int q)
		{
			this.rule = rule;
			this.l = l;
			this.m = m;
			this.p = p;
			this.q = q;
		}	

		private int l = -1;
		private int m = -1;
		private int p = -1;
		private int q = -1;
	}
	
	
	
	/**
	 * Draws 100000 sentences from type 0 and prints their normalized frequencies through
	 * Counter.toString(30).
	 */
	public static void main(String[] args) throws NumberFormatException, IOException
	{
		TypedParser parser = TypedParser.loadParser("test/astroGrammarOldFmt");
		Random rand = new Random();
		
		List<List<String>> test = new ArrayList<List<String>>();
		for(int i=0;i<100000;i++)
			test.add(parser.sample(0, rand).getFirst());
		
		Counter<List<String>> counter = new Counter<List<String>>();
		counter.incrementAll(test, 1);
		counter.normalize();
		
		System.out.println(counter.toString(30));
	}
	
	
	/**
	 * Chooses among the rules whose left side is rootType, using their scores as multinomial
	 * weights. It throws when MathUtils.isProb rejects those scores. Each nonterminal is expanded
	 * by a recursive draw. The returned score is the product of every chosen rule's score.
	 */
	public Pair<List<String>, Double> sample(int rootType, Random rand)
	{
		// stochastic grammar, now I set Pr(a->rhs | a) = s(a,rhs)
		List<TypedRule> listOfRules = null;
		{
			listOfRules = new ArrayList<TypedRule>();
			
			for(TypedRule rule:ruleScores.keySet())
				if(rule.type == rootType) listOfRules.add(rule);
		}
		
		double[] prs = new double[listOfRules.size()];
		for(int i=0;i<prs.length;i++) prs[i] = ruleScores.get(listOfRules.get(i));
		if(!MathUtils.isProb(prs)) throw new RuntimeException();
		
		TypedRule sample = listOfRules.get(SampleUtils.sampleMultinomial(rand,prs));
		double score = ruleScores.get(sample);
		
		List<String> result = new ArrayList<String>();
		for(Object item:sample.getListRep())
		{
			if(item instanceof String)
				result.add((String)item); 
			else
			{
				int type = (Integer) item; // type of this item
				Pair<List<String>, Double> recursion = sample(type, rand);
				
				result.addAll(recursion.getFirst());
				score *= recursion.getSecond();
			}
		}
		
		return new Pair<List<String>, Double>(result, score);
	}
	
	
	
	/**
	 * A rule: type is the left-hand nonterminal, and productions mixes String terminals with
	 * Integer nonterminal types. The constructor copies the list, so a caller's later edits do not
	 * change a rule used as a map key.
	 */
	public static class TypedRule
	{
		private final int type;
		private final List<Object> productions;
		public static final char nonTermPrefix = 'X';
		
	
		public TypedRule(List<Object> productions, int type)
		{
			this.type = type;
			
			this.productions = new ArrayList<Object>();
			for(Object prod:productions)
			{
				this.productions.add(prod);
			}
		}
		
		
		public int getType() { return type; }
		
		
		public int getNumberOfNonTerminals()
		{
			int numbNT = 0;
			for(Object ruleToken:productions)
				if(ruleToken instanceof Integer) numbNT++;
			
			return numbNT;
		}
		
		
		public List<Object> getListRep() { return Collections.unmodifiableList(productions); }
		
		
		/**
		 * For example, "X3 -> a X1 b" yields type 3 and [a,1,b]. The first character of the left
		 * side is dropped whatever it is. Any right-side token starting with 'X' must continue
		 * with an integer, or parseInt throws.
		 */
		public static TypedRule parse(String description)
		{
			// first split into 2
			String[] separateArrow = description.split("\\s*[-][>]\\s*");			
			int type = Integer.parseInt(separateArrow[0].substring(1, separateArrow[0].length()));
			
			String[] tokens = separateArrow[1].split("\\s+");
			List<Object> rule = new ArrayList<Object>();
			
			if(tokens.length == 0)
				throw new RuntimeException();
			
			for(String token:tokens)
			{
				if(token.charAt(0) == nonTermPrefix)
					rule.add(Integer.parseInt(token.substring(1, token.length())));
				else
					rule.add(token);
			}
			
			return new TypedRule(rule, type);
		}
		
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			
			builder.append(nonTermPrefix + "" + type + " -> ");
			for(int i=0;i<productions.size();i++)
			{
				Object item = productions.get(i);
				
				if(item instanceof Integer)
					builder.append(nonTermPrefix + "" + item);
				else
					builder.append(item);
				
				if(i!=productions.size()-1) builder.append(" ");
			}
			
			return builder.toString();
		}
		
		
	    @Override
	    public boolean equals(Object o)
	    {
	        if (this == o) return true;
	        if (o == null) return false;
	        if (!(o instanceof TypedRule)) return false;
	        final TypedRule other = (TypedRule) o;
	        if (this.productions != null ? !this.productions.equals(other.productions) : other.productions != null) return false;
	        if (!(this.type == other.type)) return false;
	        return true;
	    }

	    
	    @Override
	    public int hashCode()
	    {
	        int hashCode = this.productions != null ? this.productions.hashCode() : 0;
	        // Combines content hash and type, matching equals, so rules built from equal token
	        // lists hit the same map entry.
	        hashCode = 29 * hashCode + this.type;
	        return hashCode;
	    }
	}
}
