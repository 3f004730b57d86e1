/*
 * Implements every sample-processor callback as a no-op, so a sampler can run without recording or
 * printing anything.
 */
package slice.processor;

import java.util.List;

import slice.SampleProcessor;
import slice.stickrep.DPMSample;
import slice.stickrep.Location;

/**
 * Processor that does nothing.
 */
public class TrivialProcessor<L extends Location<D>, D> implements SampleProcessor<L, D> {

	public void processStickSample(int index, double stickSample) {
	}

	public void processLocationSample(int index, L locationSample) {
	}

	public void processIndicatorSample(int index, int indicatorSample) {
	}

	public void processAuxiliarySliceSample(int index, double auxSample) {
	}

	/**
	 * The sample is not kept, so no later call can read it.
	 */
	public void setSample(DPMSample<L, D> sample) {
	}

	public void setAuxiliarySlice(List<Double> auxSlices) {
	}
}
