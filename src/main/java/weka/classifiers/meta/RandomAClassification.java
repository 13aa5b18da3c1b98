package weka.classifiers.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.ParallelMultipleClassifiersCombiner;
import weka.core.Capabilities;
import weka.core.Capabilities.Capability;
import weka.core.CommandlineRunnable;
import weka.core.Environment;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.RevisionUtils;
import weka.core.SelectedTag;
import weka.core.Tag;
import weka.core.TechnicalInformation;
import weka.core.TechnicalInformation.Field;
import weka.core.TechnicalInformation.Type;
import weka.core.TechnicalInformationHandler;
import weka.core.Utils;

public class RandomAClassification extends
		ParallelMultipleClassifiersCombiner implements
		TechnicalInformationHandler {

	/**
	 * Number of class values seen in the last call to buildClassifier.
	 */
	private  int numberOfClass = 0;
	
	/** for serialization. */
	private static final long serialVersionUID = 3291055894654301318L;

	/** Constant for the available combination rule, RAN = Minimum Range. */
	public static final int MINIMUM_RANGE = 1;

	/** The combination rules. */
	public static final Tag[] TAGS_RULES = { new Tag(MINIMUM_RANGE, "RAN",
			"Minimum Range") };

	/** The combination rule used. */
	protected int m_CombinationRule = MINIMUM_RANGE;

	
	
	/**
	 * The execution environment in which we will run the algo (for now...)
	 */
	protected transient Environment m_env = Environment.getSystemWide();

	/**
	 * Holds the structure of the training data so that new instances can be
	 * assessed for compatibility in the produced model
	 */
	protected Instances m_structure;

	/** for debugging: flag to suppress output of individual models. */
	protected boolean m_dontPrintModels;

	/**
	 * Default must stay in step with setOptions and the -M option text.
	 */
	protected int m_maxIter = 10;

	/**
	 * Fraction of the data, not a percent; default must stay in step with setOptions and the -L
	 * option text.
	 */
	protected double m_percentLabeled = 0.25;

	/**
	 * The default constructor
	 */
	public RandomAClassification() {
		Classifier[] defaultClassifiers = new Classifier[1];
		defaultClassifiers[0] = new RotationForest();
		setClassifiers(defaultClassifiers);
	}

	/**
	 * Returns a string describing classifier
	 * 
	 * @return a description suitable for displaying in the explorer/experimenter
	 *         gui
	 */
	public String globalInfo() {
		return "Class implementing semi-supervised classification.\n\n"
				+ "For more information see:\n\n" + getTechnicalInformation().toString();

	}

	/**
	 * Returns an enumeration describing the available options. Valid options are
	 * <p>
	 * 
	 * 
	 * @return an enumeration of all the available options.
	 */
	public Enumeration<Option> listOptions() {
		Vector<Option> result = new Vector<Option>();

		result.addElement(new Option(
				"\tNumber of execution slots.\n\t" + "(default 1 - i.e. no parallelism)",
				"num-slots", 1, "-num-slots <num>"));

		result
				.addElement(new Option(
						"\tFull class name of classifier to include, followed"
								+ "\n\tby scheme options. May be specified multiple times.\n"
								+ "\t(default: -B \"weka.classifiers.meta.RotationForest\")", "B",
						1, "-B <classifier specification>"));

		// AbstractClassifier is abstract, so this empty subclass exists only to list its general
		// options.
		class Temp extends AbstractClassifier {
			@Override
			public void buildClassifier(Instances run) throws Exception {

			}
		}
		result.addAll(Collections.list(new Temp().listOptions()));

		result.addElement(new Option("\tThe combination rule to use (unused for now)\n"
				+ "\t(default: RAN)", "R", 1, "-R " + Tag.toOptionList(TAGS_RULES)));
		
		result.addElement(new Option("\tThe maximum number of iterations allowed to perform in selftrain.\n"
				+ "\t(default: 10)", "M", 1, "-M <num>"));

		result.addElement(new Option("\tThe labeled ratio.\n" + "\t(default: 0.25)", "L",
				1, "-L <num>"));

		result.addElement(new Option(
				"\tSuppress the printing of the individual models in the output",
				"do-not-print", 1, "-do-not-print"));

		result.addElement(new Option("\tFull name of final classifier.\n"
				+ "\t(default: " + finalClassifierString()
				+ ((finalClassifierOptions().length > 0) ? " with options "
						+ Utils.joinOptions(finalClassifierOptions()) + ")" : ")"), "W", 1,
				"-W"));

		return result.elements();
	}

	public String[] getOptions() {

		Vector<String> result;

		result = new Vector<String>();
		String[] options = super.getOptions();
		for (int i = 0; i < options.length; i++)
			result.add(options[i]);

		result.add("-R");
		result.add("" + getCombinationRule());

		result.add("-M");
		result.add("" + getMaxIter());

		result.add("-L");
		result.add("" + getPercentLabeled());

		if (m_dontPrintModels) {
			result.add("-do-not-print");
		}

		// -W and "--" come last so everything after "--" belongs to the final classifier when read
		// back by setOptions.
		result.add("-W");
		result.add(getFinalClassifier().getClass().getName());

		// Throws ClassCastException if the final classifier does not implement OptionHandler.
		String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
		if (finalClassifierOptions.length > 0) {
			result.add("--");
			Collections.addAll(result, finalClassifierOptions);
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Parses a given list of options. Valid options are
	 * <p>
	 * 
	 * <!-- options-start --> <!-- options-end -->
	 * 
	 * @param options the list of options as an array of strings
	 * @exception Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {
		// -W and the options after "--" are read before super.setOptions, so the final
		// classifier's options are consumed and not parsed as this classifier's own.
		String finalClassifierName = Utils.getOption('W', options);
		if (finalClassifierName.length() > 0) {
			setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
			// Replaces the classifier from the line above with one configured from the options
			// after "--".
			setFinalClassifier(AbstractClassifier.forName(finalClassifierName,
					Utils.partitionOptions(options)));
		} else {
			setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));

			// Without -W, options after "--" still configure the default final classifier; with
			// none, finalClassifierOptions() is used.
			String[] fClassifierOptions = Utils.partitionOptions(options);
			if (fClassifierOptions.length > 0)
				setFinalClassifier(AbstractClassifier.forName(finalClassifierString(),
						fClassifierOptions));
			else
				setFinalClassifier(AbstractClassifier.forName(finalClassifierString(),
						finalClassifierOptions()));
		}

		String tmpStr = Utils.getOption('R', options);
		if (tmpStr.length() != 0) {
			setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
		} else {
			setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
		}

		String maxIter = Utils.getOption('M', options);
		if (maxIter.length() != 0) {
			// Throws NumberFormatException on non-integer text. A missing -M resets to 10 rather
			// than keeping the current value.
			setMaxIter(Integer.parseInt(maxIter));
		} else {
			setMaxIter(10);
		}

		String percentLabeled = Utils.getOption('L', options);
		if (percentLabeled.length() != 0) {
			// A missing -L resets to 0.25; the value is not range-checked here.
			setPercentLabeled(Double.parseDouble(percentLabeled));
		} else {
			setPercentLabeled(0.25);
		}

		setDoNotPrintModels(Utils.getFlag("do-not-print", options));

		super.setOptions(options);
	}

	/**
	 * Returns an instance of a TechnicalInformation object, containing detailed
	 * information about the technical background of this class, e.g., paper
	 * reference or book this class is based on.
	 * 
	 * @return the technical information about this class
	 */
	public TechnicalInformation getTechnicalInformation() {
		TechnicalInformation result;

		result = new TechnicalInformation(Type.ARTICLE);
		result.setValue(Field.AUTHOR, "A. Author, B. Writer, C. Scholar & D. Researcher");
		result.setValue(Field.TITLE, "A semi-supervised classification");
		result.setValue(Field.JOURNAL, "Submitted");
		result.setValue(Field.VOLUME, "XX");
		result.setValue(Field.NUMBER, "X");
		result.setValue(Field.PAGES, "XX-XX");
		result.setValue(Field.YEAR, "2017");
		result.setValue(Field.PUBLISHER, "Submitted");

		return result;
	}

	/**
	 * Returns default capabilities of the classifier.
	 * 
	 * @return the capabilities of this classifier
	 */
	public Capabilities getCapabilities() {
		// Numeric classes are turned off both for this classifier and as a requirement on its base
		// classifiers.
		Capabilities result = super.getCapabilities();
		result.disableDependency(Capability.NUMERIC_CLASS);
		result.disable(Capability.NUMERIC_CLASS);

		return result;
	}

	/**
	 * Builds the classifier. Splits the given Instances into a labeled and an
	 * unlabeled part, moves unlabeled instances into the labeled part over a
	 * number of iterations and finally trains the final classifier on the
	 * labeled part.
	 * 
	 * @param data the training data
	 * @throws Exception if classifier can't be built successfully
	 */
	public void buildClassifier(Instances data) throws Exception {

		System.out.println("m_Classifiers:" + Arrays.toString(m_Classifiers));
		System.out.println("f_Classifier:" + f_Classifier);
		
		// Taken from the training data; requires a class attribute to be set.
		this.numberOfClass = data.numClasses();
		
		double percentLabeled = m_percentLabeled;
		double maxPercentUnlabeledFromLabeled = 0.1;
		double percentBestUnlabeled = maxPercentUnlabeledFromLabeled * percentLabeled;
		
		int maxIter = m_maxIter;

		// The labeled size is truncated, so with 10 instances at 0.25 labeled gets 2 rows and
		// unlabeled the other 8.
		int numLabeled = (int) (percentLabeled * data.numInstances());
		int numUnlabeled = data.numInstances() - numLabeled;
		// Per-iteration move count is 10% of the labeled ratio of all data: 100 instances at 0.25
		// give 2.5, truncated to 2. With fewer than 40 instances at 0.25 this is 0, every
		// iteration moves nothing and the loop just runs maxIter times.
		int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());
		
		// The split follows row order, not a random sample, so the labeled part is always the
		// first rows of the data.
		Instances labeled = new Instances(data, 0, numLabeled);
		// Only the labeled part drops rows with a missing class; rows in the unlabeled part keep
		// theirs.
		labeled.deleteWithMissingClass();
		Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);

		// Stops after maxIter rounds or as soon as unlabeled is empty, whichever comes first.
		for (int i = 0; i < maxIter; i++) {
			
			if (unlabeled.size() <= 0) {
				break;
			}
			
			// column 1 holds the index of the unlabeled instance, column 2 its class value
			Double[][] pre = new Double[unlabeled.size()][3];
			
			for (int j = 0; j < unlabeled.numInstances(); j++) {

				pre[j][1] = (double) j;
				pre[j][2] = unlabeled.instance(j).classValue();

			}
			
		
			// Caps the move count at what is still unlabeled, so the last iteration cannot index
			// past the end of pre.
			int maxBestUnlabeled = Math.min(pre.length, numOfBestUnlabeled);

			Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];
			// Rows are taken in table order, so each iteration moves the current first rows of
			// unlabeled, each keeping its own class value.
			for (int k = 0; k < maxBestUnlabeled; k++) {

				unlabeled.instance(pre[k][1].intValue()).setClassValue(pre[k][2]);
				labeled.add(unlabeled.instance(pre[k][1].intValue()));
				pointerDeleteUnlabeled[k] = pre[k][1].intValue();
			}
			
			// delete the moved instances from the end so the remaining indices stay valid
			Arrays.sort(pointerDeleteUnlabeled);
			for (int k = maxBestUnlabeled - 1; k >= 0; k--) {

				unlabeled.delete(pointerDeleteUnlabeled[k]);
			}
			
			System.out.println("\n\n");
			System.out.println("Labeled size = " + labeled.size());
			System.out.println("UNLabeled size = " + unlabeled.size());
			
		}

		// Only the final classifier is trained here; m_Classifiers are printed but not built.
		getFinalClassifier().buildClassifier(labeled);
	}
	
	

	
	/**
	 * Returns weights that favour the position holding the median of the three
	 * given values.
	 */
	public static Double[] medianToWeights(Double[] median) {
		// True when the first value lies between the other two (inclusive), e.g. {2, 1, 3} gives
		// (1)*(1) = 1, so the first position gets 0.7. Ties give 0 and favour the earlier
		// position; a NaN makes both tests false and falls through to the third. Needs at least
		// three elements; each result sums to 1.0.
		if ((median[0] - median[1])*(median[2] - median[0]) >= 0) {
			return new Double[]{0.7, 0.15,0.15};
		}
		else if ((median[1] - median[0])*(median[2] - median[1]) >= 0) {
			return new Double[]{0.15, 0.7, 0.15};
		}
		else {
			return new Double[]{0.15,0.15, 0.7};
		}
	}
	

	/**
	 * Classifies the given instance.
	 * 
	 * @param instance the test data
	 * @return the classification
	 * @throws Exception if instance can't be classified successfully
	 */
	public double classifyInstance(Instance instance) throws Exception {
		// Predictions come solely from the final classifier.
		return getFinalClassifier().classifyInstance(instance);
	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String combinationRuleTipText() {
		return "The combination rule used.";
	}

	/**
	 * Gets the combination rule used. Will be RAN.
	 * 
	 * @return the combination rule
	 */
	public SelectedTag getCombinationRule() {
		return new SelectedTag(m_CombinationRule, TAGS_RULES);
	}

	/**
	 * Sets the combination rule to use. Tags not taken from TAGS_RULES are
	 * ignored.
	 * 
	 * @param newRule the combination rule method to use
	 */
	public void setCombinationRule(SelectedTag newRule) {
		// Compares the tag array by identity, so a SelectedTag built on a copy of TAGS_RULES is
		// ignored.
		if (newRule.getTags() == TAGS_RULES) {
			m_CombinationRule = newRule.getSelectedTag().getID();
		}
	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String doNotPrintModelsTipText() {
		return "Do not print the individual trees in the output";
	}

	/**
	 * Set whether individual models are to be printed out
	 * 
	 * @param print true if models are not to be printed out
	 */
	public void setDoNotPrintModels(boolean print) {
		m_dontPrintModels = print;
	}

	/**
	 * Get whether individual models are to be printed out
	 * 
	 * @return true if models are not to be printed out
	 */
	public boolean getDoNotPrintModels() {
		return m_dontPrintModels;
	}

	/**
	 * Returns a description of this classifier.
	 * 
	 * @return a description of this classifier as a string.
	 */
	public String toString() {

		if (m_Classifiers == null) {
			return "SSClassification: No model built yet.";
		}
		String result = "SSClassification combines";
		result += " the prediction range of these base learners:\n";

		for (int i = 0; i < m_Classifiers.length; i++) {
			result += '\t' + getClassifierSpec(i) + '\n';
		}
		result += "using the (unused for now) '";
		// setCombinationRule only accepts TAGS_RULES, so MINIMUM_RANGE is the only value that can
		// reach here.
		switch (m_CombinationRule) {
		case MINIMUM_RANGE:
			result += "Minimum Range";
			break;

		default:
			throw new IllegalStateException("Unknown combination rule '" + m_CombinationRule
					+ "'!");
		}
		result += "' combination rule \n";
		StringBuilder resultBuilder = null;
		if (!m_dontPrintModels) {
			resultBuilder = new StringBuilder();

			resultBuilder.append(result).append("\nAll the models:\n\n");
			for (Classifier c : this.m_Classifiers) {
				resultBuilder.append(c).append("\n");
			}
		}

		return resultBuilder == null ? result : resultBuilder.toString();
	}

	/**
	 * Returns the revision string.
	 * 
	 * @return the revision
	 */
	public String getRevision() {
		return RevisionUtils.extract("$Revision: 10000 $");
	}

	/**
	 * Main method for running this classifier from commandline.
	 * 
	 * @param argv the options
	 */
	public static void main(String[] argv) {
		runClassifier(new RandomAClassification(), argv);
	}

	public String percentLabeledTipText() {
		return "The labeled ratio.";
	}

	public void setPercentLabeled(double percentLabeled) {
		m_percentLabeled = percentLabeled;
	}

	public double getPercentLabeled() {
		return m_percentLabeled;
	}
	
	public String maxIterTipText() {
		return "The maximum number of iterations allowed to perform in selftrain.";
	}

	public void setMaxIter(int maxIter) {
		m_maxIter = maxIter;
	}

	public int getMaxIter() {
		return m_maxIter;
	}		
	
	// ==============
	// Final Classifier-related functions
	// ==============
	/** The final classifier. */
	protected Classifier f_Classifier = new RotationForest();

	/**
	 * This method allows to override the default scheme. It returns the fully
	 * qualified classname of the default Classifier-Algorithm, to be used in the
	 * case when no other classifier is explicitly chosen via the commandline
	 * ("-W" option)
	 * 
	 * @return String the classname of the final classifier
	 */
	protected String finalClassifierString() {
		return "weka.classifiers.meta.RotationForest";
	}

	/**
	 * This method allows to override the default behaviour. It returns an array
	 * of strings with options for the default Classifier-Algorithm, to be used in
	 * the case when no other classifier is explicitly chosen via the commandline
	 * (i.e., "-W" option)
	 * 
	 * @return String[] the classifier options in the case of default final
	 *         classifier
	 */
	protected String[] finalClassifierOptions() {
		return new String[0];
	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String finalClassifierTipText() {
		return "The final classifier to be used for prediction.";
	}

	/**
	 * Sets the final classifier.
	 * 
	 * @param newClassifier the classifier with all options set.
	 */
	public void setFinalClassifier(Classifier newClassifier) {
		f_Classifier = newClassifier;
	}

	/**
	 * Gets the final classifier
	 * 
	 * @return the final classifier
	 */
	public Classifier getFinalClassifier() {
		return f_Classifier;
	}

	protected String getFinalClassifierSpec() {

		Classifier c = getFinalClassifier();
		return c.getClass().getName() + " "
				+ Utils.joinOptions(((OptionHandler) c).getOptions());
	}

	/**
	 * Perform any setup stuff that might need to happen before commencing
	 * execution (e.g. opening files, connecting to a database, etc.)
	 * 
	 * @throws Exception if a problem occurs during setup
	 */
	public void preExecution() throws Exception {
		// The final classifier is set up before the base classifiers handled by super.
		if (getFinalClassifier() instanceof CommandlineRunnable) {
			((CommandlineRunnable) getFinalClassifier()).preExecution();
		}

		super.preExecution();
	}

	/**
	 * Perform any teardown stuff that might need to happen after execution (e.g.
	 * closing files, connecting to a database, etc.
	 * 
	 * @throws Exception if a problem occurs during teardown
	 */
	public void postExecution() throws Exception {
		// Mirrors preExecution: final classifier torn down first, then super.
		if (getFinalClassifier() instanceof CommandlineRunnable) {
			((CommandlineRunnable) getFinalClassifier()).postExecution();
		}
		super.postExecution();
	}
}
