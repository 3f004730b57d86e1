/*
 * Counts every stick, location, indicator and auxiliary-slice notification as one update. On every
 * interval-th update it prints each stick's index, weight and location, then the indicator list.
 */
package slice.processor;

import java.util.List;

import slice.SampleProcessor;
import slice.stickrep.DPMSample;
import slice.stickrep.Location;

/**
 * Prints the current sample (stick weights, locations, indicators) every
 * interval updates.
 */
public class PrintSampleProcessor<L extends Location<D>, D> implements SampleProcessor<L, D> {

	private final int interval;
	private int nUpdates = 0;
	private DPMSample<L, D> sample;

	public PrintSampleProcessor(int interval) {
		this.interval = interval;
	}

	public void processStickSample(int index, double stickSample) {
		update();
	}

	public void processLocationSample(int index, L locationSample) {
		update();
	}

	public void processIndicatorSample(int index, int indicatorSample) {
		update();
	}

	public void processAuxiliarySliceSample(int index, double auxSample) {
		update();
	}

	public void setSample(DPMSample<L, D> sample) {
		this.sample = sample;
	}

	/**
	 * Auxiliary slices are ignored; only the sample is printed.
	 */
	public void setAuxiliarySlice(List<Double> auxSlices) {
	}

	private void update() {
		nUpdates++;
		// With interval 3, updates 3, 6 and 9 print. The sample from setSample must be in place
		// before the first update that prints.
		if (nUpdates % interval != 0) {
			return;
		}
		System.out.println("Update " + nUpdates);
		for (int k = 0; k < sample.getSticks().nSticks(); k++) {
			System.out.println(k + "\t" + sample.getSticks().retreiveW(k) + "\t" + sample.getLocationParams().get(k));
		}
		System.out.println("Indicators: " + sample.getIndicators());
	}
}
