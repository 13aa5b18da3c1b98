package weka.classifiers.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.ParallelMultipleClassifiersCombiner;
import weka.classifiers.functions.SMOreg;
import weka.classifiers.trees.M5P;
import weka.classifiers.trees.RandomForest;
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

/**
 * <!-- globalinfo-start -->
 * Class implementing multi-scheme semi-supervised regression.<BR> <BR> For
 * more information see:<BR> <BR> A multi-scheme semi-supervised regression
 * approach. Submitted.
 * <p/>
 * <!-- globalinfo-end -->
 */
public class MSARRegression extends ParallelMultipleClassifiersCombiner implements TechnicalInformationHandler {
	/** for serialization */
	private static final long serialVersionUID = 3291055894654301318L;

	/**
	 * Combination Rule: Minimum Range
	 */
	public static final int MINIMUM_RANGE = 1;

	public static final Tag[] TAGS_RULES = { new Tag(MINIMUM_RANGE, "RAN", "Minimum Range") };

	/** The combination rule used */
	protected int m_CombinationRule = MINIMUM_RANGE;

	/** the environment variables to use */
	protected transient Environment m_env;
	{
		// The field is transient, and instance initializers do not run on deserialization, so
		// after reading an object back this is null.
		m_env = Environment.getSystemWide();
	}

	protected Instances m_structure;

	/** Don't print out the individual models */
	protected boolean m_dontPrintModels;

	/** maximum iterations in selftraining method */
	protected int m_maxIter = 10;

	/**
	 * This is the fraction of rows, taken from the head of the data, treated as labeled. The rest
	 * is the unlabeled pool.
	 */
	protected double m_percentLabeled = 0.25;

	/**
	 * Returns a string describing this classifier
	 * 
	 * @return a description of the classifier suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String globalInfo() {
		return "Class implementing multi-scheme semi-supervised regression.\n\n" + "For more information see:\n\n" + getTechnicalInformation().toString();
	}

	public MSARRegression() {
		super();

		// buildClassifier rejects any count other than three, so replacement lists must keep three
		// entries.
		Classifier[] defaultClassifiers = { new M5P(), new SMOreg(), new RandomForest() };
		setClassifiers(defaultClassifiers);
	}

	/**
	 * Returns an enumeration describing the available options
	 * 
	 * @return an enumeration of all the available options
	 */
	@Override
	public Enumeration<Option> listOptions() {
		Vector<Option> result = new Vector<Option>();

		result.addElement(new Option("\tNumber of execution slots.\n" + "\t(default 1 - i.e. no parallelism)", "num-slots", 1, "-num-slots <num>"));

		result.addElement(new Option("\tFull class name of classifier to include, followed\n" + "\tby scheme options. May be specified multiple times.\n" + "\t(default: -B \"weka.classifiers.trees.M5P\" -B \"weka.classifiers.functions.SMOreg\" -B \"weka.classifiers.trees.RandomForest\")", "B", 1, "-B <classifier specification>"));

		/*
		 * Allow the adding of the base classifier options
		 */
		final class Temp extends AbstractClassifier {

			@Override
			public void buildClassifier(Instances data) throws Exception {
			}
		}
		;
		// AbstractClassifier cannot be instantiated, so an empty local subclass supplies the
		// generic classifier options.
		result.addAll(Collections.list(new Temp().listOptions()));

		result.addElement(new Option("\tThe combination rule to use\n" + "\t(default: RAN)", "R", 1, "-R " + Tag.toOptionList(TAGS_RULES)));

		result.addElement(new Option("\tThe maximum number of iterations allowed to perform in selftrain.\n" + "\t(default: 10)", "M", 1, "-M <num>"));

		result.addElement(new Option("\tThe labeled ratio.\n" + "\t(default: 0.25)", "L", 1, "-L <num>"));

		result.addElement(new Option("\tSuppress the printing of the individual models in the output", "do-not-print", 1, "-do-not-print"));

		result.addElement(new Option("\tFull name of final classifier.\n" + "\t(default: " + finalClassifierString() + (finalClassifierOptions().length > 0 ? " with options " + Utils.joinOptions(finalClassifierOptions()) + ")" : ")"), "W", 1, "-W"));

		return result.elements();
	}

	/**
	 * Parses the options for this object.
	 * 
	 * @param options
	 *            the options to use
	 * @throws Exception
	 *             if setting of options fails
	 */
	@Override
	public void setOptions(String[] options) throws Exception {
		// set a final classifier before we call the superclass
		String finalClassifierName = Utils.getOption('W', options);
		if (finalClassifierName.length() > 0) {
			// The class is first created without options. It is then recreated with the options
			// after "--", which partitionOptions removes from the array so the superclass never
			// sees them.
			setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
			// now do the options specific to the final Classifier
			setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
		} else {
			setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
			String[] fClassifierOptions = Utils.partitionOptions(options);
			if (fClassifierOptions.length > 0) {
				setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
			} else {
				// With no "--" section, the default option list is used, which is empty.
				setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions()));
			}
		}

		String tmpStr = Utils.getOption('R', options);
		if (tmpStr.length() != 0) {
			setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
		} else {
			// When an option is absent, its default is restored instead of keeping the previous
			// setting.
			setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
		}

		String maxIter = Utils.getOption('M', options);
		if (maxIter.length() != 0) {
			// Non-numeric text throws NumberFormatException.
			setMaxIter(Integer.parseInt(maxIter));
		} else {
			setMaxIter(10);
		}

		String percentLabeled = Utils.getOption('L', options);
		if (percentLabeled.length() != 0) {
			setPercentLabeled(Double.parseDouble(percentLabeled));
		} else {
			setPercentLabeled(.25);
		}

		setDoNotPrintModels(Utils.getFlag("do-not-print", options));

		super.setOptions(options);
	}

	/**
	 * Returns the technical information about this classifier
	 * 
	 * @return the technical information about this classifier
	 */
	@Override
	public TechnicalInformation getTechnicalInformation() {
		TechnicalInformation result;

		result = new TechnicalInformation(Type.ARTICLE);
		result.setValue(Field.AUTHOR, "A. Smith, B. Jones, C. Brown & D. Green");
		result.setValue(Field.TITLE, "A multi-scheme semi-supervised regression approach");
		result.setValue(Field.JOURNAL, "Submitted");
		result.setValue(Field.VOLUME, "XX");
		result.setValue(Field.NUMBER, "X");
		result.setValue(Field.PAGES, "XX-XX");
		result.setValue(Field.YEAR, "2017");
		result.setValue(Field.PUBLISHER, "Submitted");

		return result;
	}

	@Override
	public Capabilities getCapabilities() {
		Capabilities result = super.getCapabilities();
		// Nominal classes are refused both directly and through dependency capabilities, which
		// limits this scheme to regression.
		result.disableDependency(Capability.NOMINAL_CLASS);

		// regression only: no nominal class
		result.disable(Capability.NOMINAL_CLASS);

		return result;
	}

	/**
	 * Builds the final classifier on the labeled part of the data, grown with
	 * randomly chosen instances from the unlabeled part, labeled by the base
	 * classifiers.
	 * 
	 * @param data
	 *            the training data
	 * @throws Exception
	 *             if the classifier could not be built successfully
	 */
	@Override
	public void buildClassifier(Instances data) throws Exception {
		// Exactly three base classifiers are required here: each round their three predictions
		// label the rows that move.
		if (m_Classifiers.length != 3) {
			throw new Exception("Number of base classifiers should be 3 explicitly.");
		}

		double percentLabeled = m_percentLabeled;
		double maxPercentUnlabeledFromLabeled = 0.1;
		double percentBestUnlabeled = maxPercentUnlabeledFromLabeled * percentLabeled;
		int maxIter = m_maxIter;
		// The labeled count is truncated toward zero. With 10 rows and a ratio of 0.25, labeled
		// gets 2 (from 2.5) and unlabeled the other 8.
		int numLabeled = (int) (percentLabeled * data.numInstances());
		int numUnlabeled = data.numInstances() - numLabeled;
		// Rows moved per round are 0.1 × the labeled ratio × all rows. With 100 rows and 0.25 that
		// is 2.5, truncated to 2. When this is 0, every round moves nothing.
		int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());
		// Labeled rows are the first rows of the data in its given order. The unlabeled block
		// starts right after them. Rows with a missing class are dropped only from this first
		// block.
		Instances labeled = new Instances(data, 0, numLabeled);
		labeled.deleteWithMissingClass();
		Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);

		// Rounds stop after maxIter or once the unlabeled pool is empty. Seeding with the round
		// index makes the shuffles repeatable from run to run.
		for (int i = 0; i < maxIter && unlabeled.numInstances() > 0; i++) {
			super.buildClassifier(labeled);
			super.buildClassifiers(labeled);

			/*
			 * Randomize and take the portion for adding to our training dataset
			 */
			unlabeled.randomize(new Random(i));
			// This caps the move at what is left in the pool, so the last round may add fewer
			// rows.
			int maxBestUnlabeled = Math.min(unlabeled.numInstances(), numOfBestUnlabeled);
			Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];
			for (int k = 0; k < maxBestUnlabeled; ++k) {
				// Rows are added with the three predictions, weighted towards their median.
				Double[] pred = { getClassifier(0).classifyInstance(unlabeled.instance(k)),
						getClassifier(1).classifyInstance(unlabeled.instance(k)),
						getClassifier(2).classifyInstance(unlabeled.instance(k)) };
				Double[] weights = medianToWeights(pred);
				unlabeled.instance(k).setClassValue(weights[0] * pred[0] + weights[1] * pred[1] + weights[2] * pred[2]);
				labeled.add(unlabeled.instance(k));
				pointerDeleteUnlabeled[k] = k;
			}

			/*
			 * Delete the previous selected unlabeled instances in descending
			 * list of pointers (so we avoid changes in the list)
			 */
			Arrays.sort(pointerDeleteUnlabeled);
			for (int k = maxBestUnlabeled - 1; k >= 0; --k) {
				unlabeled.delete(pointerDeleteUnlabeled[k]);
			}
		}
		getFinalClassifier().buildClassifier(labeled);
	}

	/**
	 * Converts an array of medians to weights based on the discordance they have
	 * to each other.
	 * 
	 * @param median
	 *            the scores
	 * @return array of weights to be used
	 */
	public static Double[] medianToWeights(Double[] median) {

		// The 0.7 weight goes to the value lying between the other two, with ties going to the
		// lower index. For {3, 1, 5}, (3−1)×(5−3) = 4 ≥ 0, so index 0 gets 0.7. The weights always
		// sum to 1.0.
		if ((median[0] - median[1]) * (median[2] - median[0]) >= 0)
			return new Double[] { 0.7, 0.15, 0.15 };

		else if ((median[1] - median[0]) * (median[2] - median[1]) >= 0)
			return new Double[] { 0.15, 0.7, 0.15 };

		else
			return new Double[] { 0.15, 0.15, 0.7 };

	}

	@Override
	public double classifyInstance(Instance instance) throws Exception {
		// Predictions come solely from the final classifier; the base classifiers play no part.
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
	 * Gets the combination rule used
	 * 
	 * @return the combination rule used
	 */
	public SelectedTag getCombinationRule() {

		return new SelectedTag(m_CombinationRule, TAGS_RULES);
	}

	/**
	 * Sets the combination rule to use. Values other than MINIMUM_RANGE are
	 * ignored.
	 * 
	 * @param newRule
	 *            the combination rule method to use
	 */
	public void setCombinationRule(SelectedTag newRule) {
		// Tags are compared by array identity. A SelectedTag built over any other Tag array is
		// ignored silently.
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
	 * Turn off the printing of the trees in the output
	 * 
	 * @param print
	 *            false to turn off the printing.
	 */
	public void setDoNotPrintModels(boolean print) {
		m_dontPrintModels = print;
	}

	/**
	 * Check whether we should output the trees in the output
	 * 
	 * @return true if the user has turned off the printing
	 */
	public boolean getDoNotPrintModels() {

		return m_dontPrintModels;
	}

	/**
	 * Returns description of the combined classifier.
	 * 
	 * @return description of the combined classifier as a string
	 */
	@Override
	public String toString() {

		if (m_Classifiers == null) {
			return "MSSR: No model built yet.";
		}
		String result = "MSSRegression combines";
		result += " the prediction range of these base learners:\n";
		for (int i = 0; i < m_Classifiers.length; i++) {
			result += '\t' + getClassifierSpec(i) + '\n';
		}
		result += "using the '";
		switch (m_CombinationRule) {
		case MINIMUM_RANGE:
			result += "Minimum Range";
			break;
		default:
			// The setter admits only IDs from TAGS_RULES. Any other value here can only come from
			// writing the field directly.
			throw new IllegalStateException("Unknown combination rule '" + m_CombinationRule + "'!");
		}

		result += "' combination rule \n";

		StringBuilder resultBuilder = null;
		if (!m_dontPrintModels) {
			resultBuilder = new StringBuilder();

			resultBuilder.append(result).append("\nAll the models:\n\n");
			for (Classifier c : m_Classifiers) {
				resultBuilder.append(c).append("\n");
			}
		}
		// When model printing is on, the text is the header followed by each base classifier's own
		// toString.
		return resultBuilder == null ? result : resultBuilder.toString();
	}

	/**
	 * Returns the revision string.
	 * 
	 * @return the revision
	 */
	@Override
	public String getRevision() {
		return RevisionUtils.extract("$Revision: 10000 $");
	}

	/**
	 * Main method for testing this class.
	 * 
	 * @param argv
	 *            the options
	 */
	public static void main(String[] argv) {
		runClassifier(new MSARRegression(), argv);
	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String percentLabeledTipText() {
		return "The labeled ratio.";
	}

	public void setPercentLabeled(double percentLabeled) {
		m_percentLabeled = percentLabeled;
	}

	public double getPercentLabeled() {
		return m_percentLabeled;
	}

	/**
	 * Returns the tip text for this property
	 * 
	 * @return tip text for this property suitable for displaying in the
	 *         explorer/experimenter gui
	 */
	public String maxIterTipText() {
		return "The maximum number of iterations allowed to perform in selftrain.";
	}

	public void setMaxIter(int maxIter) {
		m_maxIter = maxIter;
	}

	public int getMaxIter() {
		return m_maxIter;
	}

	/** The final classifier to use in model building */
	protected Classifier f_Classifier = new M5P();

	protected String finalClassifierString() {
		return "weka.classifiers.trees.M5P";
	}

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
	 * @param newClassifier
	 *            the Classifier to use.
	 */
	public void setFinalClassifier(Classifier newClassifier) {

		f_Classifier = newClassifier;
	}

	/**
	 * Gets the classifier used.
	 * 
	 * @return the classifier used
	 */
	public Classifier getFinalClassifier() {

		return f_Classifier;
	}

	protected String getFinalClassifierSpec() {

		Classifier c = getFinalClassifier();
		// The final classifier must implement OptionHandler, or this cast throws
		// ClassCastException.
		return c.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) c).getOptions());
	}

	/**
	 * Gets the current settings of the Classifier.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */
	@Override
	public String[] getOptions() {

		Vector<String> result = new Vector<String>();
		String[] options = super.getOptions();
		for (int i = 0; i < options.length; i++) {
			result.add(options[i]);
		}
		result.add("-R");
		result.add("" + getCombinationRule());

		result.add("-M");
		result.add("" + getMaxIter());

		result.add("-L");
		result.add("" + getPercentLabeled());

		if (m_dontPrintModels) {
			result.add("-do-not-print");
		}

		result.add("-W");
		result.add(getFinalClassifier().getClass().getName());

		String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
		if (finalClassifierOptions.length > 0) {
			// "--" marks where the final classifier's options start, so setOptions can split them
			// off again on a round trip.
			result.add("--");
			Collections.addAll(result, finalClassifierOptions);
		}

		return result.toArray(new String[result.size()]);
	}

	@Override
	public void preExecution() throws Exception {
		// The final classifier's hook runs before the superclass hook.
		if (getFinalClassifier() instanceof CommandlineRunnable) {
			((CommandlineRunnable) getFinalClassifier()).preExecution();
		}
		super.preExecution();
	}

	@Override
	public void postExecution() throws Exception {
		if (getFinalClassifier() instanceof CommandlineRunnable) {
			((CommandlineRunnable) getFinalClassifier()).postExecution();
		}
		super.postExecution();
	}
}
