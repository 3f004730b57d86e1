package slice;

import java.util.List;

import slice.stickrep.DPMSample;
import slice.stickrep.Location;

/**
 * Interface defining how to process a sample. 
 *
 * @param <L>: Location's type.
 * @param <D>: Data's type.
 */
public interface SampleProcessor<L extends Location<D>, D> {

	void processStickSample(int index, double stickSample);

	void processLocationSample(int index, L locationSample);

	void processIndicatorSample(int index, int indicatorSample);

	void processAuxiliarySliceSample(int index, double auxSample);

	void setSample(DPMSample<L, D> sample);

	void setAuxiliarySlice(List<Double> auxSlices);

}
