/*
 * Command-line entry point that picks a tool from a marker argument: ".data" runs data preparation
 * and ".param" runs parameter initialization. With no recognised marker, it runs this Runnable
 * through the execution framework, together with the EM, data, encoding and updater option
 * objects. run either prepares parameters and data in this process and hands their output paths to
 * EMMain, or points EMMain at serialized files in initExecDir. In both cases it then starts EM.
 */
package pepper.editmodel;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.OptionsParser;
import fig.basic.StrUtils;
import fig.exec.Execution;

import goblin.EMMain;
import goblin.PrepareEMData;
import goblin.PrepareInitParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nuts.math.RejectionSampler;

import pepper.Encodings;

public class Main implements Runnable {

	public static enum Application {
		OLD, NEW, DATA, PARAM, BIO;
		public boolean matches(String[] args) {
			if (args == null || args.length == 0)
				return false;
			List<String> list = Arrays.asList(args);
			return list.contains(appCode());
		}
		public String[] removeFromArgs(String[] args) {
			List<String> result = new ArrayList<>(Arrays.asList(args));
			// Removes every copy of the marker so the called tool does not see it as an option.
			result.removeAll(Collections.singleton(appCode()));
			return result.toArray(new String[result.size()]);
		}
		private String appCode(){
			// The marker is a dot plus the lowercase constant name, so DATA gives ".data".
			return "."+toString().toLowerCase();
		}
	}
	
	/**
	 * Markers are tested in the order NEW, DATA, OLD, PARAM, so when several are given the first
	 * of these wins.
	 */
	public static void main(String[] args) throws Exception {
		Execution.monitor = true;
		Execution.makeThunk = false;
		Execution.create = true;

		Execution.useStandardExecPoolDirStrategy = true;

		// select the application to run...
		if (Application.NEW.matches(args)) {
			throw new RuntimeException();
		} else if (Application.DATA.matches(args)) {
			PrepareEMData.main(Application.DATA.removeFromArgs(args));
		} else if (Application.OLD.matches(args)) {
			throw new RuntimeException();
		} else if (Application.PARAM.matches(args)) {
			PrepareInitParam.main(Application.PARAM.removeFromArgs(args));
		} else { // Testing
			new RejectionSampler<String>();
			EMMain emMain = new EMMain();
			
			ParamUpdater.ParamUpdaterOptions puOptions = new ParamUpdater.ParamUpdaterOptions();
			PrepareEMData pemd = new PrepareEMData();
			
			Execution.run(args, new Main(args, emMain), "em", emMain, "prepareEmData", pemd, "encodings", Encodings.class,
					"puOptions", puOptions, "prepInit", new PrepareInitParam(puOptions, pemd));
		}
	}

	@Option(gloss = "Where the initial data and param will be read from")
	public String initExecDir = null;
	
	private String[] args;
	private EMMain emMain;
	
	public Main(String[] args, EMMain emMain) {
		this.args = args;
		this.emMain = emMain;
	}

	@Override
	public void run() {
		LogInfo.logss("Invocation arguments: " + Arrays.toString(args));
		// start by doing first things: that is, preparing the data!
		if (StrUtils.isEmpty(initExecDir)) {
			// dataInit
			PrepareEMData pemd = new PrepareEMData();
			OptionsParser op2 = new OptionsParser("prepareEmData", pemd);
			op2.setDefaultDirFileName("options.map");
			// Unknown options are ignored because the same arguments also carry options meant for
			// the second parser below.
			op2.ignoreUnknownOpts();
			// A failed parse ends run without preparing anything or starting EM.
			if (!op2.doParse(args)) return;
			// chain it to the PrepareInitParam
			pemd.paramsPath = PrepareInitParam.getGenParamTrackersOutPath();
			
			// parameter initialization
			ParamUpdater.ParamUpdaterOptions puOptions = new ParamUpdater.ParamUpdaterOptions();
			PrepareInitParam pip = new PrepareInitParam(puOptions, pemd);
			// then the reader of everything
			OptionsParser op = new OptionsParser("encodings", Encodings.class,
					"puOptions", puOptions, "prepInit", pip);
			op.ignoreUnknownOpts();
			op.setDefaultDirFileName("options.map");
			if (!op.doParse(args)) return;
			EMMain.dumpStat("PameterCreationOptions", op.toString());

			EMMain.dumpStat("DataCreationOptions", op2.toString());
			
			// Data preparation was pointed at PrepareInitParam's parameter-tracker output, so
			// pip.run has to finish before pemd.run below.
			LogInfo.track("Creating Parameter Initialization", true);
			try {
				pip.run();
				emMain.paramsInitPath = PrepareInitParam.getInitParamTrackersOutPath();
				emMain.paramUpdaterPath = PrepareInitParam.getParamUpdaterOutPath();
			} finally {
				// Closing the track in finally keeps log nesting balanced even when a step throws.
				LogInfo.end_track();
			}

			LogInfo.track("Creating Data Initialization", true);
			try {
				pemd.run();
				emMain.pelleniaPath = PrepareEMData.getCognateSetOutPath();
				// heldoutPath stays unset unless data preparation produced a held-out set.
				if (pemd.createHeldout()) emMain.heldoutPath = PrepareEMData.getHeldoutOutPath();
			} finally {
				LogInfo.end_track();
			}
		} else {
			// Reuses serialized outputs of an earlier preparation under fixed file names instead
			// of generating them again.
			emMain.paramsInitPath = new File(initExecDir, "initParamTracker.seri")
					.getPath();
			emMain.paramUpdaterPath = new File(initExecDir, "paramUpdater.seri")
					.getPath();
			emMain.pelleniaPath = new File(initExecDir, "initCognateSet.seri")
					.getPath();
			emMain.heldoutPath = new File(initExecDir, "heldout.seri")
					.getPath();
		}
		// The Main that actually _runs_ starts here
		
		emMain.run();

	}

}
