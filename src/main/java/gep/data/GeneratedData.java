/*
 * Supplies simulated time series. The first call builds a random target model from
 * trueParamRandom, saves it to the execution directory and reuses it for every later series. Each
 * next call draws nDataPtPerSeries points from that model with dataRandom and pairs the generated
 * states with evenly spaced times. Observation labels are obs0 through obs(obsSize-1).
 */
package gep.data;

import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import gep.comparisons.TargetModel;
import gep.pmcmc.Generator;
import gep.timeseries.Measurements;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.util.CollUtils;
import nuts.util.Indexer;

public class GeneratedData implements DataSource {
  @Option public Random dataRandom = new Random(1);
  @Option public Random trueParamRandom = new Random(1);  //true model is same for all data of one simulated run
  @Option public double samplingDelta = 1.0;
  @Option public int nDataPtPerSeries = 10;
  @Option public int nStates = 10;
  @Option public int obsSize = 4;
  @Option public double transitionDensity = .2;
  @Option public double smallRate = .01;
  @Option public double largeSmallRateDiff = .5;

  /**
   * Stays null until model() first runs, which happens on the first next call.
   */
  private TargetModel _model = null;

  private TargetModel model() {
    if (_model != null)
      return _model;
    _model = TargetModel.randomTargetType1(trueParamRandom, nStates, obsSize, transitionDensity, smallRate, largeSmallRateDiff);
    _model.save(new File(Execution.getFile("model")));
    return _model;
  }

  @Override
  public Measurements next(Indexer<String> hiddenStateIndexer) {
    // Only the second list of the generated pair is kept, and the hidden state indexer argument is
    // never consulted.
    Pair<List<Integer>,List<Integer>> generated = Generator.generate(dataRandom, model(), nDataPtPerSeries, samplingDelta);
    List<Integer> states = generated.getSecond();
    
    double currentTime = 0;
    List<Double> times = CollUtils.list();
    // Times step by samplingDelta from zero. For example, 3 states with delta 1.0 give times 0.0,
    // 1.0 and 2.0.
    for (int currentSqIdx = 0; currentSqIdx < states.size(); currentSqIdx++, currentTime += samplingDelta) 
      times.add(currentTime);
    return new Measurements(times, states);
  }

  private Set<String> _possibleObs = null;
  
  @Override
  public Set<String> possibleObservations() {
    if (_possibleObs != null)
      return _possibleObs;
    // Built once and cached. With obsSize 4 it holds obs0, obs1, obs2 and obs3.
    _possibleObs = CollUtils.set();
    for (int i = 0; i < obsSize; i++) {
      _possibleObs.add("obs"+i);
    }
    return _possibleObs;
  }
}
