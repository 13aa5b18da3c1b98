package weka.classifiers.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.ParallelMultipleClassifiersCombiner;
import weka.core.Capabilities;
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
import weka.core.TechnicalInformationHandler;
import weka.core.Utils;

/**
 * <!-- globalinfo-start -->
 * Class implementing semi-supervised classification.
 * <br><br>
 * For more information see:<br>
 * <br><br>
 * A semi-supervised classification
 * <br><br>
 * <!-- globalinfo-end -->
 *
 * <pre>
 * &#64;article{XX,
 * journal = {Submitted},
 * number = {X},
 * pages = {XX-XX},
 * publisher = {Submitted},
 * title = {A semi-supervised classification},
 * volume = {XX},
 * year = {2017}
 * }
 * </pre>
 * <p/>
 *
 * <!-- technical-bibtex-end -->
 *
 * <!-- options-start -->
 * Valid options are: <p/>
 * 
 * <pre> -num-slots &lt;num&gt;
 *	Number of execution slots.
 *	(default 1 - i.e. no parallelism)</pre>
 * 
 * <pre> -B &lt;classifier specification&gt;
 *	Full class name of classifier to include, followed
 *	by scheme options. May be specified multiple times.
 *	(default: -B "weka.classifiers.meta.RotationForest")</pre>
 * 
 * <pre> -R &lt;RAN&gt;
 *	The combination rule to use (unused for now)
 *	(default: RAN)</pre>
 * 
 * <pre> -M &lt;num&gt;
 *	The maximum number of iterations allowed to perform in selftrain.
 *	(default: 10)</pre>
 * 
 * <pre> -L &lt;num&gt;
 *	The labeled ratio.
 *	(default: 0.25)</pre>
 * 
 * <pre> -do-not-print
 *	Suppress the printing of the individual models in the output</pre>
 * 
 * <pre> -W
 *	Full name of final classifier.
 *	(default: weka.classifiers.meta.RotationForest)</pre>
 * 
 * <!-- options-end -->
 *
 */
public class u391Classification
        extends ParallelMultipleClassifiersCombiner implements TechnicalInformationHandler {

	/** number of class values in the training data */
	private int numberOfClass = 0;
	/** for serialization */
	private static final long serialVersionUID = 3291055894654301318L;

	/** Nominal minimum range tag. */
	public final static int MINIMUM_RANGE = 1;

	/** The set of available tags for the combination rule. Only Minimum range is available. */
	public static final Tag[] TAGS_RULES = {		
			new Tag(MINIMUM_RANGE, "RAN", "Minimum Range")
	};
	/** The combination rule used. Only Minimum range is available. */
	protected int m_CombinationRule = MINIMUM_RANGE;

	/** the environment variables. */
	protected transient Environment m_env = Environment.getSystemWide();

	/** the structure of the training data */
	protected Instances m_structure;

	/** Whether not to print the models. */
	protected boolean m_dontPrintModels;

	/** The maximum number of iterations allowed. */
	protected int m_maxIter = 10;

	/** The labeled ratio. */
	protected double m_percentLabeled = 0.25;


	/**
	 * Constructor, uses RotationForest as the default base classifier.
	 */
	public u391Classification() {
		Classifier[] defaultClassifiers = {
				new RotationForest()
		};

		setClassifiers(defaultClassifiers);
	}

	/**
	 * returns a string describing classifier.
	 *
	 * @return string describing the classifier.
	 */
	public  String globalInfo() {
		return "Class implementing semi-supervised classification.\n\n" +
				"For more information see:\n\n" + getTechnicalInformation().toString();
	}

	/**
	 * Returns the configuration parameters.
	 *
	 * @return configuration parameters in a <code>Vector</code>
	 */
	@Override
	public Enumeration<Option> listOptions() {
		Vector<Option> result = new Vector<Option>();

		result.addElement(new Option(
				"\tNumber of execution slots.\n"
						+ "\t(default 1 - i.e. no parallelism)",
				"num-slots", 1, "-num-slots <num>"));

		result.addElement(new Option(
				"\tFull class name of classifier to include, followed\n"
						+ "\tby scheme options. May be specified multiple times.\n"
						+ "\t(default: -B \"weka.classifiers.meta.RotationForest\")",
				"B", 1, "-B <classifier specification>"));

		// A local do-nothing subclass, used only to borrow AbstractClassifier's standard option
		// list.
		final class Temp
				extends AbstractClassifier {

			@Override
			public void buildClassifier(Instances data) throws Exception {
			}
		}

		result.addAll(Collections.list(new Temp().listOptions()));

		result.addElement(new Option(
				"\tThe combination rule to use (unused for now)\n" +
						"\t(default: RAN)", "R",
				1, "-R " + Tag.toOptionList(TAGS_RULES)));
		result.addElement(new Option(
				"\tThe maximum number of iterations allowed to perform in selftrain.\n" +
						"\t(default: 10)", "M", 1,
				"-M <num>"));
		result.addElement(new Option(
				"\tThe labeled ratio.\n" +
						"\t(default: 0.25)", "L", 1,
				"-L <num>"));
		result.addElement(new Option(
				"\tSuppress the printing of the individual models in the output", "do-not-print", 1,
				"-do-not-print"));
		// The default text comes from the overridable hooks, so subclasses that change them show
		// their own default.
		result.addElement(new Option(
				"\tFull name of final classifier.\n"
						+ "\t(default: "+ finalClassifierString() + (finalClassifierOptions().length > 0 ? " with options " +
						Utils.joinOptions(finalClassifierOptions()) + ")" : ")"),
				"W", 1,
				"-W"));

		return result.elements();
	}

	/**
	 * Gets the current settings of the Classifier.
	 *
	 * @return an array of strings suitable for passing to setOptions
	 */
	@Override
	public String[] getOptions() {
		Vector<String> result;

		result = new Vector<String>();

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
		// Assumes the final classifier implements OptionHandler.
		String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
		if (finalClassifierOptions.length > 0) {
			// "--" marks the start of the final classifier's options, matching
			// Utils.partitionOptions in setOptions.
			result.add("--");
			Collections.addAll(result, finalClassifierOptions);
		}

		
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Parses the options for this object.
	 *
	 * @param options the options to use
	 * @throws Exception if setting of options fails
	 */
	@Override
	public void setOptions(String[] options) throws Exception {

		// -W and the "--" section are consumed first. That way super.setOptions, run last, sees
		// only -B, -num-slots and the standard flags.
		String finalClassifierName = Utils.getOption('W', options);
		if(finalClassifierName.length() > 0) {

			setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));

			setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
		}else{
			// Without -W, the default class is used, with options after "--" if present and
			// otherwise the default option list.
			setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
			String[] fClassifierOptions = Utils.partitionOptions(options);
			if(fClassifierOptions.length> 0){
				setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
			}else {
				setFinalClassifier(AbstractClassifier.forName( finalClassifierString(), finalClassifierOptions()));
			}
		}


		String tmpStr = Utils.getOption('R', options);
		if (tmpStr.length() != 0) {
			setCombinationRule( new SelectedTag(tmpStr, TAGS_RULES));
		} else {
			setCombinationRule( new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
		}

		String maxIter = Utils.getOption('M', options);
		if (maxIter.length() != 0) {
			setMaxIter(Integer.parseInt(maxIter));
		} else {

			setMaxIter(10);
		}
		String percentLabeled = Utils.getOption('L', options);
		if (percentLabeled.length() != 0) {
			setPercentLabeled(Double.parseDouble(percentLabeled));
		} else {

			setPercentLabeled(0.25);
		}

		setDoNotPrintModels(Utils.getFlag("do-not-print", options));

		// Runs last, once this class's options have been taken out of the array.
		super.setOptions(options);
	}

	/**
	 * Returns an instance of a TechnicalInformation object, containing
	 * detailed information about the technical background of this class,
	 * e.g., paper reference or book this class is based on.
	 *
	 * @return the technical information about this class
	 */
	@Override
	public TechnicalInformation getTechnicalInformation() {
		TechnicalInformation 	result;

		result = new TechnicalInformation(TechnicalInformation.Type.ARTICLE);
		result.setValue(TechnicalInformation.Field.AUTHOR, "A. Smith, B. Jones, C. Brown & D. Green");
		result.setValue(TechnicalInformation.Field.TITLE, "A semi-supervised classification");
		result.setValue(TechnicalInformation.Field.JOURNAL, "Submitted");
		result.setValue(TechnicalInformation.Field.VOLUME, "XX");
		result.setValue(TechnicalInformation.Field.NUMBER, "X");
		result.setValue(TechnicalInformation.Field.PAGES, "XX-XX");
		result.setValue(TechnicalInformation.Field.YEAR, "2017");
		result.setValue(TechnicalInformation.Field.PUBLISHER, "Submitted");

		return result;
	}

	/**
	 * returns the capabilities of this classifier, i.e., what type of
	 * data can be processed.
	 *
	 * @return the capabilities of this classifier
	 */
	@Override
	public Capabilities getCapabilities() {
		Capabilities result = super.getCapabilities();

		// class
		result.disableDependency(Capabilities.Capability.NUMERIC_CLASS);
		// buildClassifier computes entropy over numClasses entries, so the class is treated as
		// nominal.
		result.disable(Capabilities.Capability.NUMERIC_CLASS);
		
		return result;
	}

	/**
	 * Build the classifier on the supplied data
	 *
	 * @param data the training data
	 * @throws Exception if possible.
	 */
	@Override
	public void buildClassifier(Instances data) throws Exception {
		System.out.println("m_Classifiers:" + Arrays.toString(m_Classifiers));
		System.out.println("f_Classifier:" + f_Classifier);

		// Kept in a field so the entropy loop can size its distributions.
		numberOfClass = data.numClasses();
		double percentLabeled = m_percentLabeled;
		double maxPercentUnlabeledFromLabeled = 0.1;
		double percentBestUnlabeled =  maxPercentUnlabeledFromLabeled * percentLabeled;
		int maxIter = m_maxIter;

		// Casting truncates. With 1000 instances and ratio 0.25: 250 labeled, 750 unlabeled, and
		// 0.1 * 0.25 * 1000 = 25 moved per pass. With 10 instances: 2 labeled and 8 unlabeled.
		int numLabeled = (int) (percentLabeled * data.numInstances());
		int numUnlabeled = data.numInstances() - numLabeled;
		int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());


		// Labeled rows are the first numLabeled rows in data order, and unlabeled rows are the
		// block right after them. Data order therefore decides the split.
		Instances labeled = new Instances(data,0, numLabeled);
		// Only the labeled block drops rows with a missing class. Unlabeled rows keep theirs.
		labeled.deleteWithMissingClass();

		Instances unlabeled = new Instances(data,numLabeled, numUnlabeled);
		int i = 0;
		// Stops after maxIter passes or once every unlabeled row has moved. If numOfBestUnlabeled
		// is 0 (for example 30 rows at 0.25 gives 0.75, truncated to 0), nothing moves and all
		// maxIter passes retrain on the same set.
		while((i < maxIter) && unlabeled.size() > 0){
			// Sized to the rows still unlabeled in this pass.
			Double[][] pre = new Double[unlabeled.size()][3];
			double[][] probabilities = new double[unlabeled.size()][numberOfClass];

			// Runs every pass before buildClassifiers, which retrains the base classifiers on the
			// labeled set as it stands after the previous pass's additions.
			super.buildClassifier(labeled);

			try {
				super.buildClassifiers(labeled);
			} catch (Exception e) {
				// A small or class-ordered labeled prefix can hold a single class. That failure is
				// rethrown with a hint, and any other exception is rethrown unchanged.
				if (String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")) {
					throw new Exception(e.getMessage() + "\n" + "Try increasing labeled ratio!");
				} else {
					throw e;
				}
			}
			for (int j = 0; j < unlabeled.numInstances(); j++) {

				// Row layout: [0] entropy, [1] row index in unlabeled, [2] class value. The index
				// is kept as a number so the row can still be found after sorting.
				pre[j][1]=(double) j;
				pre[j][2] = unlabeled.instance(j).classValue();

				// With no class values, the entropy entry stays null.
				if(numberOfClass > 0) {
					try {
						// Only the first base classifier scores the rows, even when -B gives
						// several.
						probabilities[j] = getClassifier(0).distributionForInstance(unlabeled.instance(j));
						// entropy of the normalized class distribution
						double entropy = 0;
						// Entropy in bits of the distribution scaled to sum 1. For example, {0.5,
						// 0.5} gives 1 and {0.9, 0.1} gives about 0.469. The largest value is
						// log2(numberOfClass).
						double totalProb = 0;
						for (int k = 0; k < numberOfClass; k++) {
							totalProb += probabilities[j][k];
						}
						for (int k = 0; k < numberOfClass; k++) {
							// The > 0 test skips zero entries, where 0 * log 0 would be NaN. A
							// zero total makes every ratio NaN, which also fails the test, so such
							// a row gets entropy 0.
							if (probabilities[j][k] / totalProb > 0)
								entropy -= (probabilities[j][k] / totalProb) * (Math.log(probabilities[j][k] / totalProb) / Math.log(2));
						}
						if (Double.isNaN(entropy)) {
							System.out.println("NaN: " + Arrays.toString(probabilities[j]));
							System.out.println("inst: " + unlabeled.instance(j));
							throw new Exception("NaN entropy");
						}
						for (int k = 0; k < numberOfClass; k++) {
							probabilities[j][k] = entropy;
						}
						pre[j][0] = entropy;

					}catch(Exception ex){
						System.out.println("\nError " + ex.getMessage());
						throw ex;
					}
				}

			}

			// sort by entropy in descending order; the most uncertain instances
			// are then moved, with their class values, from unlabeled to labeled
			Arrays.sort(pre, new Comparator<Double[]>() { @Override public int compare(final Double[] entry1, final Double[] entry2) {
					// Reversed comparison, so larger entropy sorts first.
					final Double  range1 = entry1[0];
					final Double  range2 = entry2[0];
					return range2.compareTo(range1);
				} } );

			// Caps the move at the rows left. With 25 wanted and 10 remaining, 10 move.
			int maxBestUnlabeled = Math.min(pre.length, numOfBestUnlabeled);

			Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];
				for(int k = 0 ; k < maxBestUnlabeled; k++) {

					unlabeled.instance(pre[k][1].intValue()).setClassValue(pre[k][2]);
					labeled.add(unlabeled.instance(pre[k][1].intValue()));
					pointerDeleteUnlabeled[k] = pre[k][1].intValue();

				}

			//delete in a descending sorting list!!!
				Arrays.sort(pointerDeleteUnlabeled);
				// Deleting from the highest index down keeps lower indices valid. Deleting 3 and
				// then 7 in ascending order would remove the row that was at 8, because 7 shifts
				// to 6.
				for(int k =  maxBestUnlabeled-1 ; k >= 0; k--) {
					unlabeled.delete(pointerDeleteUnlabeled[k]);
				}



		System.out.println("\n\n");
		System.out.println("Labeled size = " +   labeled.size());
		System.out.println("UNLabeled size = " +   unlabeled.size());

		// Counts passes, not moved rows.
		i++;
	}


		// Only the final classifier sees the whole grown labeled set. The base classifiers keep
		// their state from the last pass, which was built before that pass's additions.
		getFinalClassifier().buildClassifier(labeled);
	}

	/**
	 * Gives weight 0.7 to the position whose value lies between the other two and 0.15 to each of
	 * the others. For {2, 1, 3}, (2-1)*(3-2) = 1 >= 0, so the result is {0.7, 0.15, 0.15}. On
	 * ties, the earlier position wins.
	 */
	public static  Double[] medianToWeights(Double[] median){
		if ((median[0] - median[1]) *(median[2] - median[0]) >= 0)
		{
			return new Double[] {0.7, 0.15, 0.15};
		}
		else
		{
			if ((median[1] - median[0]) *(median[2] - median[1]) >= 0)
			{
				return new Double[] {0.15, 0.7, 0.15};
			}
			else{
				return new Double[] {0.15, 0.15, 0.7};
			}
		}
	}


	/**
	 * Classifies the given test instance using the final classifier.
	 *
	 * @param instance the instance to be classified
	 * @return the predicted class value for the given instance
	 * @throws Exception if instance can't be classified
	 */
	@Override
	public double classifyInstance(Instance instance) throws Exception {
		// Prediction uses the final classifier alone. The base classifiers are not consulted here.
		return getFinalClassifier().classifyInstance(instance);
	}

	/**
	 * Returns the tip text for this property
	 *
	 * @return tip text for this property suitable for
	 * displaying in the GUI or for listing the options.
	 */
	public String combinationRuleTipText() {
		return "The combination rule used.";
	}

	/**
	 * Gets the combination rule used. (Only MINIMUM RANGE now)
	 *
	 * @return the combination rule used
	 */
	public SelectedTag getCombinationRule() {
		return new SelectedTag(m_CombinationRule, TAGS_RULES);
	}

	/**
	 * Sets the combination rule to use. Tags not taken from
	 * TAGS_RULES are ignored.
	 *
	 * @param newRule the new combination rule method
	 */
	public void setCombinationRule(SelectedTag newRule) {
		// Compares array identity. A tag array with equal contents but a different identity is
		// ignored.
		if (newRule.getTags() == TAGS_RULES) {
			m_CombinationRule = newRule.getSelectedTag().getID();
		}
	}

	/**
	 * Returns the tip text for this property.
	 *
	 * @return the tip text for this property
	 */
	public String doNotPrintModelsTipText() {
		return "Do not print the individual trees in the output";
	}

	/**
	 * Set whether not to print the individual models
	 *
	 * @param print true if the individual models are NOT to be printed
	 */
	public void setDoNotPrintModels(boolean print) {
		m_dontPrintModels = print;
	}

	/**
	 * Get whether printing of the individual models is suppressed
	 *
	 * @return true if the printing of individual models is suppressed
	 */
	public boolean getDoNotPrintModels() {
		return m_dontPrintModels;
	}

	/**
	 * Returns a description of the classifier.
	 *
	 * @return a description of the classifier.
	 */
	@Override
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
		switch (m_CombinationRule) {
			case MINIMUM_RANGE:
				result += "Minimum Range";
				result += "' combination rule \n";
				StringBuilder resultBuilder = null;
				if (!m_dontPrintModels) {

					resultBuilder = new StringBuilder();
					resultBuilder.append(result)
							.append("\n" + "All the models:" + "\n" + "\n");
					for (Classifier c : m_Classifiers) {
						resultBuilder.append(c).append("\n");
					}
				}
				// When printing is suppressed, only the header is returned.
				return resultBuilder == null ? result : resultBuilder.toString();

			default:
				// Reached only if m_CombinationRule holds an ID not in TAGS_RULES.
				throw new IllegalStateException("Unknown combination rule '"
						+ m_CombinationRule + "'!");
		}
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
	 * @param argv the options
	 */
	public static void main(String[] argv) {
		runClassifier(new u391Classification(), argv);
	}


	/**
	 * Returns the tip text for this property
	 * @return tip text for this property suitable for
	 * displaying in the explorer/experimenter gui
	 */
	public String percentLabeledTipText() {
		return "The labeled ratio.";
	}
	/**
	 * sets the labeled ratio
	 * @param percentLabeled	labeled ratio
	 */
	public void setPercentLabeled(double percentLabeled) {
		this.m_percentLabeled = percentLabeled;
	}

	/**
	 * Gets the labeled ratio
	 * @return the current labeled ratio
	 */
	public double getPercentLabeled() {
		return m_percentLabeled;
	}


	/**
	 * Returns the tip text for this property
	 * @return tip text for this property suitable for
	 * displaying in the explorer/experimenter gui
	 */
	public String maxIterTipText() {
		return "The maximum number of iterations allowed to perform in selftrain.";
	}
	/**
	 * sets the maximum number of iterations allowed to perform in selftrain
	 * @param maxIter	maximum number of iterations allowed
	 */
	public void setMaxIter(int maxIter) {
		this.m_maxIter= maxIter;
	}

	/**
	 * Gets the maximum number of iterations allowed to perform in selftrain
	 * @return an integer that represent the maximum number of iterations allowed to perform in selftrain
	 */
	public int getMaxIter() {
		return m_maxIter;
	}


	/**
	 * This field initializer runs before the constructor body, so the final classifier has a
	 * default even though the constructor sets only the base list.
	 */
	protected Classifier f_Classifier = /* default classifier: */ new RotationForest();
	/**
	 * Empty by default, so listOptions prints no "with options" part and setOptions without -W or
	 * "--" builds the default class with no options.
	 */
	protected String finalClassifierString(){ return "weka.classifiers.meta.RotationForest";}
	protected String[] finalClassifierOptions(){
		String[] options = new String[0];
		return options; //empty, so not passed
	}

	/**
	 * Returns the tip text for this property
	 * @return tip text for this property suitable for
	 * displaying in the explorer/experimenter gui
	 */
	public String finalClassifierTipText() {
		return "The final classifier to be used for prediction.";
	}

	/**
	 * sets the classifier to use
	 * @param newClassifier the classifier with all options set.
	 */
	public void setFinalClassifier(Classifier newClassifier) {
		this.f_Classifier = newClassifier;
	}

	/**
	 * Gets the final classifier.
	 * @return the current classifier
	 */
	public Classifier getFinalClassifier() {

		return f_Classifier;
	}

	/**
	 * Gets the complete classifier spec (!).
	 * @return  classname + options
	 */
	protected String getFinalClassifierSpec() {

		Classifier c = getFinalClassifier();
		return c.getClass().getName() + " "
				+ Utils.joinOptions(((OptionHandler)c).getOptions());
	}

	@Override
	public void preExecution() throws Exception {
		// The final classifier is kept apart from the base list, so its lifecycle hooks are
		// forwarded here before the base ones.
		if (getFinalClassifier() instanceof CommandlineRunnable) {
			((CommandlineRunnable) getFinalClassifier()).preExecution();
		}
		super.preExecution();
	}

	@Override
	public void postExecution() throws Exception {
		// Same forwarding as preExecution, for the end of a run.
		if (getFinalClassifier() instanceof CommandlineRunnable) {
			((CommandlineRunnable) getFinalClassifier()).postExecution();
		}
		super.postExecution();
	}




	}
