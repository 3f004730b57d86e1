/*
 * Settings of simulation: the alphabet (through sequence type), how many sites generate simulates,
 * the model, and a seeded Random that makes draws repeatable.
 */
package conifer.evol;

import fig.basic.Option;

import java.util.Random;

import ma.SequenceType;

public class EvolutionaryOptions {
  @Option public SequenceType sequenceType = SequenceType.RNA;
  @Option public int nSites = 100;
  @Option public EvolutionaryModel model = EvolutionaryModel.SIMPLE_SUBSTITUTION;
  /** Draws the simulated characters */
  @Option public Random rand = new Random(1);
}
