/*
 * Builds the starting model for the EM pipeline and writes three serialized outputs into the
 * execution directory: an initial ParamsTracker, a generating ParamsTracker and a ParamUpdater.
 * Encodings come first, either a default set or one derived from every word of the corpus named by
 * the optional PrepareEMData. The insertion/deletion/substitution rule list is then built from
 * those encodings. Both trackers are made by createParam, differing only in their weights and spec
 * directory, and both use that rule list and a PhonemeModel that is uniform or backed by an ICSI
 * language model.
 */
package goblin;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.lang.StringUtils;

import pepper.Corpus;
import pepper.Edit;
import pepper.Encodings;
import pepper.ICSILanguageModel;
import pepper.editmodel.EditParam;
import pepper.editmodel.MainOptions;
import pepper.editmodel.OldMain;
import pepper.editmodel.ParamUpdater;
import pepper.editmodel.PhonemeModel;
import pepper.editmodel.TreeSampler;
import pepper.editmodel.Utils;

/**
 * Initialize the speciatoin tree set up with initInitParam (which may or may
 * not be the generation trees)
 * 
 * Also initialize param updater with prior param
 * 
 */
public class PrepareInitParam implements Runnable {
	/**
	 * Only IN_DEL_SUB is accepted; any other value makes prepareRules and createParam throw.
	 */
	@Option(gloss = "Type of rules to create")
	public MainOptions.RuleType ruleType = MainOptions.RuleType.IN_DEL_SUB;

	// Init param for EM
	@Option(gloss = "Initialization for rules x->x")
	public double initSelfSub = 90; // self substitution x->x
	@Option(gloss = "Initialization for rules x->y")
	public double initSub = 8;
	@Option(gloss = "Initialization for rule x->")
	public double initDel = 1;
	@Option(gloss = "Initialization for rules x->y x or x->y x")
	public double initFis = 1;
	/**
	 * The empty default means no directory, so createParam builds the initial params from the
	 * init* weights.
	 */
	@Option(gloss = "location of the init parameteters directory with [lang].params (if null, uses init* everywhere)")
	public String initParamSpecPath = "";
	/**
	 * When null or empty, createParam uses one shared EditParam for all taxa. Otherwise only the
	 * listed taxa get an entry, and asking ParamsTrackerMap.getEditParam for any other taxon
	 * throws.
	 */
	@Option
	// absences mean they get the init params.
	public ArrayList<String> langs = null;

	// Generating param
	@Option(gloss = "Generating param for rules x->x")
	public double genSelfSub = 90; // self substitution x->x
	@Option(gloss = "Generating param for rules x->y")
	public double genSub = 8;
	@Option(gloss = "Generating param for rules x->")
	public double genDel = 1;
	@Option(gloss = "Generating param for rules x->y x or x->y x")
	public double genFis = 1;
	@Option(gloss = "location of the generating parameteters directory with [lang].params (if null, uses init* everywhere)")
	public String genParamSpecPath = null;

	/**
	 * Passed as the weight to EditParam.mix, between the uniform param and each parsed
	 * per-language param.
	 */
	@Option
	public double mixSpecPathParamsWithUniform = 1e-4;

	/**
	 * Load language model. If null uses a uniform character distribution
	 */
	@Option(gloss = "Path to a 'Doug' formatted ICSI LM. If null uses uniform")
	public String icsiLMPath = null;

	/*
	 * OUTPUT
	 */
	public static final String initParamTrackerOutput = "initParamTracker.seri";
	public static final String genParamTrackerOutput = "genParamTracker.seri";
	public static final String paramUpdaterOutput = "paramUpdater.seri"; 

	/*
	 * Temporary data
	 */
	private Encodings enc;
	private List<Edit> rules; // All the possible kind of rules

	// For EM
	private final ParamUpdater.ParamUpdaterOptions puOptions;
	private ParamUpdater paramUpdater;
	private ParamsTracker initParamsTracker;
	private ParamsTracker genParamsTracker;

	// For reading the corpus, if corpus specified should initialize through
	// data, if not generate for the languages in the corpus
	private PrepareEMData pemd;

	private String corpusPath() {
		return pemd.wordsPath;
	}

	private String topo() {
		return DataPrepUtils.optionallyLoad(pemd.topo);
	}

	/**
	 * Without a PrepareEMData, or when its words path is null or the generate marker, no corpus is
	 * read and default encodings are used.
	 */
	private boolean isCorpusPathDefined() {
		return pemd == null ? false : pemd.isCorpusPathDefined();
	}

	public PrepareInitParam(final ParamUpdater.ParamUpdaterOptions puOpt) {
		puOptions = puOpt;
	}

	public PrepareInitParam(final ParamUpdater.ParamUpdaterOptions puOpt,
			final PrepareEMData pemd) {
		this.puOptions = puOpt;
		this.pemd = pemd;
	}

	public void run() {
		try {
			LogInfo.logs("Getting encoding..");
			if (!isCorpusPathDefined()) {
				// No data
				enc = Encodings.getEncoding(Encodings.encodingsType);
			} else {
				// There is a corpus
				enc = OldMain.createEncodings(Corpus.parse(corpusPath())
						.allWords());
			}

			// The order matters: rules and both createParam calls read enc, and createParam and
			// createParamUpdater both read rules.
			prepareRules();
			initParamsTracker = createParam(initDel, initSelfSub, initSub,
					initFis, initParamSpecPath);
			genParamsTracker = createParam(genDel, genSelfSub, genSub, genFis,
					genParamSpecPath);
			createParamUpdater();

			saveData();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void saveData() throws IOException {
		LogInfo.logs("Saving data..");
		ParamsTrackers.saveParamsTracker(initParamsTracker,
				getInitParamTrackersOutPath());
		ParamsTrackers.saveParamsTracker(genParamsTracker,
				getGenParamTrackersOutPath());
		Utils.saveParamUpdater(paramUpdater, getParamUpdaterOutPath());
	}

	public static String getInitParamTrackersOutPath() {
		return Utils.safeGetExecFilePath(initParamTrackerOutput);
	}

	public static String getGenParamTrackersOutPath() {
		return Utils.safeGetExecFilePath(genParamTrackerOutput);
	}

	public static String getParamUpdaterOutPath() {
		return Utils.safeGetExecFilePath(paramUpdaterOutput);
	}

	private void createParamUpdater() {
		paramUpdater = new ParamUpdater.ParamUpdaterBuilder(puOptions, enc,
				rules).createParamUpdater();
	}

	private void prepareRules() {
		LogInfo.logs("Preparing rules..");
		if (ruleType == MainOptions.RuleType.IN_DEL_SUB) {
			rules = OldMain.inDelSubRules(enc);
		} else {
			throw new RuntimeException();
		}
	}

	private ParamsTracker createParam(double init_del, double init_selfSub,
			double init_sub, double init_fis, String paramFilesDirPath)
			throws NumberFormatException, IOException {
		// The substitution and fission weights are divided by these counts before being passed to
		// initEditParam. With 30 phonemes, nSub is 29 and nFis is 59, so initSub 8 becomes about
		// 0.276 and initFis 1 becomes about 0.017.
		double nSub = enc.getNumberOfPhonemes() - 1;
		double nFis = enc.getNumberOfPhonemes() * 2 - 1;
		if (ruleType != MainOptions.RuleType.IN_DEL_SUB) {
			throw new RuntimeException();
		}
		LogInfo.logs("Creating init param..");
		// Every generated rule is kept, so the sparse structure equals the full rule set; an empty
		// rule list is rejected below.
		Set<Edit> sparseStructure = new HashSet<Edit>();
		sparseStructure.addAll(rules);

		PhonemeModel phonemeModel = createPhonemeModel();
		if (sparseStructure.size() == 0) {
			throw new RuntimeException();
		}
		// Initial param
		if (StrUtils.isEmpty(paramFilesDirPath)) {
			if (langs == null || langs.isEmpty()) {
				// Homogeneous params
				return new ParamsTrackers.HomoParamsTracker(TreeSampler.initEditParam(enc,
						sparseStructure, init_del, init_selfSub, init_sub
								/ nSub, init_fis / nFis, false)
						.removeTransitionsToBoundary(), phonemeModel);
			} else {
				// Custom init params for each lang
				Map<Taxon, EditParam> editParams = new HashMap<Taxon, EditParam>();
				for (String langName : langs) {
					Taxon lang = new Taxon(langName);
					// Each language gets its own EditParam object, but all are built from the same
					// weights, so they start out identical.
					EditParam cParam = TreeSampler.initEditParam(enc,
							sparseStructure, init_del, init_selfSub, init_sub
									/ nSub, init_fis / nFis, false)
							.removeTransitionsToBoundary();
					editParams.put(lang, cParam);
				}
				return new ParamsTrackers.ParamsTrackerMap(editParams, phonemeModel);
			}
		} else {
			// A spec directory takes precedence over langs and over the weight arguments, which
			// this branch does not use.
			return parseParamsTracker(phonemeModel, paramFilesDirPath,
					mixSpecPathParamsWithUniform);
		}
	}

	private ParamsTracker parseParamsTracker(final PhonemeModel phonemeModel,
			String paramSpecPath, double uniMix) throws NumberFormatException,
			IOException {
		Map<Taxon, EditParam> editParams = new HashMap<Taxon, EditParam>();
		File paramsDir = new File(paramSpecPath);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches(".*[.]params");
			}
		};
		EditParam uni = EditParam.uniform(enc);
		// Only names ending in .params are taken, and the greedy group keeps everything before
		// that suffix, so LangA.params maps to taxon LangA and a.b.params to a.b. If the path is
		// not a readable directory, File.list returns null and the loop throws
		// NullPointerException.
		for (String fileName : paramsDir.list(filter)) {
			String langName = StringUtils.selectRegex("(.*)[.]params",
					fileName).get(0);
			Taxon lang = new Taxon(langName);
			String cFile = new File(paramsDir, fileName).getPath();
			EditParam cParam = EditParam.parseEditParam(enc, cFile);
			// Mix with uniform
			cParam = EditParam.mix(uni, cParam, uniMix);
			editParams.put(lang, cParam);
		}
		// A directory with no matching files yields an empty map, which ParamsTrackerMap cannot
		// take an encodings value from.
		return new ParamsTrackers.ParamsTrackerMap(editParams, phonemeModel);
	}

	private PhonemeModel createPhonemeModel() {
		// Without a language model path, the PhonemeModel is built from the encodings alone, which
		// the option gloss describes as uniform.
		if (StrUtils.isEmpty(icsiLMPath)) {
			return new PhonemeModel(enc);
		} else {
			ICSILanguageModel icsiLM = new ICSILanguageModel(icsiLMPath);
			return new PhonemeModel(enc, icsiLM);
		}
	}

	public static void main(String[] args) {
		ParamUpdater.ParamUpdaterOptions puOptions = new ParamUpdater.ParamUpdaterOptions();
		// The ParamUpdaterOptions instance and the Encodings class are passed to Execution.run
		// under the names puOptions and encodings, alongside this object.
		Execution.run(args, new PrepareInitParam(puOptions), "encodings",
				Encodings.class, "puOptions", puOptions);
	}

}
