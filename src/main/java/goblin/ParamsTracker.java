package goblin;

import java.io.Serializable;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.PhonemeModel;

/**
 * Interface that links users of the param with its construction
 * 
 */
public interface ParamsTracker extends Serializable {

	public PhonemeModel getRootPhonemeModel();

	// In case we want to handle mixtures of transducers per language this would
	// not work for now
	public EditParam getEditParam(final Taxon lang);

	public Encodings getEncodings();

}
