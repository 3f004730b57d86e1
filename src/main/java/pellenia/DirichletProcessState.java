package pellenia;

import fig.basic.Pair;

import goblin.Taxon;

import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;

public class DirichletProcessState {
	private CognateTree tree;
	private List<CognateTable> tables;
	private List<Integer> customerList;

	public DirichletProcessState(CognateTree tree) {
		this.tree = tree;
		tables = CollUtils.list();
		customerList = CollUtils.list();
		initCustomerList();
	}
	
	public void initCustomerList() {
		for(int i = 0; i < PhyloCognateInference.languageIndexer.size(); i++)
			customerList.add(i);
	}

	public DirichletProcessState(DirichletProcessState oldState) {
		this.tree = oldState.tree;
		tables = CollUtils.list();
		for(CognateTable table : oldState.tables)
			tables.add(table);
		customerList = CollUtils.list();
		for(int i = 0; i < oldState.customerList.size(); i++)
			customerList.add(oldState.customerList.get(i));
	}
	
	public int numIterationsLeft() {
		return customerList.size();
	}
	
	public List<Pair<DirichletProcessState, Double>> generateParticles(Random rand, String gloss) {
		List<Pair<DirichletProcessState, Double>> particles = CollUtils.list();
		//terminate
		if(numIterationsLeft() == 0)
			throw new RuntimeException("No iterations left as all customers are seated.");
		// otherwise sample customer to seat from customerList
		// get the customer node from the tree
		// resampling may keep this state several times, so the customer leaves a copy of it
		DirichletProcessState remaining = new DirichletProcessState(this);
		int sampled = rand.nextInt(customerList.size());
		int index = remaining.customerList.remove(sampled);
		Taxon customerTaxon = PhyloCognateInference.languageIndexer.getObject(index);
		CognateTreeNode customer = tree.getNode(customerTaxon);
		// iterate over all table hopping particles
		for(int tableIndex = 0; tableIndex < tables.size(); tableIndex++) {
			particles.add(addCustomer(tableIndex, customer, remaining));
		}
		// add the particle that opens a new cognate table
		particles.add(createTable(customer, gloss, remaining));
		return particles;
	}
	
	public double computeWeight() {
		double weight = 0.0;
		// sum of the log likelihoods of all tables
		for(int i = 0; i < tables.size(); i++) {
			weight += tables.get(i).getLogLik();
		}
		
		return weight;
	}
	
	public static Pair<DirichletProcessState, Double> createTable(CognateTreeNode customer, String gloss, 
			DirichletProcessState curr) {
		// create new state with new table particle 
		DirichletProcessState newState = new DirichletProcessState(curr);
		CognateTable newTable = new CognateTable(customer, gloss, curr.tree);
		double logLik = newTable.getLogLik();
		newState.tables.add(newTable);
		
		return new Pair<DirichletProcessState, Double>(newState, logLik);
	}

	public static Pair<DirichletProcessState, Double> addCustomer(int tableIndex, CognateTreeNode customer, DirichletProcessState curr) {
		// create a new state with a new particle
		DirichletProcessState newState = new DirichletProcessState(curr);
		
		// get table from the copied state corresponding to tableIndex
		CognateTable oldTable = newState.tables.get(tableIndex);
		double oldLogLik = oldTable.getLogLik();

		// seating yields a new table, the old one is kept unchanged
		CognateTable newTable = oldTable.seat(customer);
		double newLogLik = newTable.getLogLik();
		//changing similarity score with adding customer
		newState.tables.set(tableIndex, newTable);
		double newWeight = (newLogLik - oldLogLik);
		return new Pair<DirichletProcessState, Double>(newState, newWeight);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(tables.size() + " cognate set(s)\n");
		for(CognateTable table : tables) {
			sb.append(table.toString()+"\n");
		}
		return sb.toString();
	}
}
