package times;

import fig.basic.Pair;

import java.util.Random;

public interface State {
	public double getLogDensity(); // can be unnormalized
	public Pair<State, Double> propose(Random rand); // returns new state and accept prob
}
