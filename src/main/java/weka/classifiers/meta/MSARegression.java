package weka.classifiers.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.ParallelMultipleClassifiersCombiner;
import weka.classifiers.functions.SMOreg;
import weka.classifiers.trees.M5P;
import weka.classifiers.trees.RandomForest;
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
 * A scheme for building regression models from algorithms using the multi-scheme semi-supervised regression approach.
 *
 * <!-- globalinfo-start --> Class implementing multi-scheme semi-supervised regression.
 * <p/>
 * For more information see:
 * <p/>
 * <pre>
 * A multi-scheme semi-supervised regression approach. Submitted.
 * </pre>
 * <p/>
 * <!-- globalinfo-end -->
 * 
 * <!-- options-start --> Valid options are:
 * <p/>
 * 
 * <pre>
 * -num-slots &lt;num&gt;
 *  Number of execution slots.
 *  (default 1 - i.e. no parallelism)
 * </pre>
 * 
 * <pre>
 * -B &lt;classifier specification&gt;
 *  Full class name of classifier to include, followed
 *  by scheme options. May be specified multiple times.
 *  (default: -B \"weka.classifiers.trees.M5P\" -B \"weka.classifiers.functions.SMOreg\" -B \"weka.classifiers.trees.RandomForest\")
 * </pre>
 * 
 * <pre>
 * -R
 *  The combination rule to use
 *  (default: RAN)
 * </pre>
 * 
 * <pre>
 * -M
 *  The maximum number of iterations allowed to perform in selftrain.
 *  (default: 10)
 * </pre>
 * 
 * <pre>
 * -L
 *  The labeled ratio.
 *  (default: 0.25)
 * </pre>
 * 
 * <pre>
 * -do-not-print
 *  Suppress the printing of the individual models in the output
 * </pre>
 * 
 * <pre>
 * -W
 *  Full name of final classifier.
 *  (default: weka.classifiers.trees.M5P)
 * </pre>
 * 
 * <pre>
 * -output-debug-info
 *  If set, classifier is run in debug mode and
 *  may output additional info to the console
 * </pre>
 * 
 * <pre>
 * -do-not-check-capabilities
 *  If set, classifier capabilities are not checked before classifier is built
 *  (use with caution).
 * </pre>
 * 
 * <!-- options-end -->
 * 
 */
public class MSARegression extends ParallelMultipleClassifiersCombiner implements TechnicalInformationHandler {

  /** for serialization */
  private static final long serialVersionUID = 3291055894654301318L;

  /** MinimumRange. */
  public static final int MINIMUM_RANGE = 1;

  /** The combination rules. */
  public static final Tag[] TAGS_RULES = { new Tag(MINIMUM_RANGE, "RAN", "Minimum Range") };

  /** The selected combination rule. */
  protected int m_CombinationRule = MINIMUM_RANGE;

  /** The system-wide environment. */
  protected transient Environment m_env = Environment.getSystemWide();

  /** Attribute. */
  protected Instances m_structure;

  /** Output all generated models. */
  protected boolean m_dontPrintModels;

  /* The maximum number of iterations allowed to perform in selftrain **/
  protected int m_maxIter = 10;

  /*
   * The labeled percentage, if is desired to be semi-supervised regression, 1 means fully supervised case
   **/
  protected double m_percentLabeled = 0.25;

  /**
   * Constructor.
   */
  public MSARegression() {
    Classifier[] defaultClassifiers = { new M5P(), new SMOreg(), new RandomForest() };

    // Three default base classifiers match the exact count that buildClassifier requires.
    setClassifiers(defaultClassifiers);
  }

  /**
   * Returns a string describing classifier.
   * 
   * @return a description suitable for displaying in the explorer/experimenter gui
   */
  public String globalInfo() {

    return "Class implementing multi-scheme semi-supervised regression.\n\n" + "For more information see:\n\n" + getTechnicalInformation().toString();
  }

  /**
   * Returns an enumeration describing the available options.
   * 
   * @return the list of options as an enumeration
   */
  @Override
  public Enumeration<Option> listOptions() {
    Vector<Option> result;

    result = new Vector<Option>();

    result.addElement(new Option("\tNumber of execution slots.\n" + "\t(default 1 - i.e. no parallelism)", "num-slots", 1,
        "-num-slots <num>"));
    result.addElement(new Option("\tFull class name of classifier to include, followed\n"
        + "\tby scheme options. May be specified multiple times.\n"
        + "\t(default: -B \"weka.classifiers.trees.M5P\" -B \"weka.classifiers.functions.SMOreg\" -B \"weka.classifiers.trees.RandomForest\")",
        "B", 1, "-B <classifier specification>"));

    // general classifier options, without those of the superclasses
    final class Temp extends AbstractClassifier {
      @Override
      public void buildClassifier(Instances data) throws Exception {}
    }
    // A throwaway local subclass is used to collect only the generic AbstractClassifier options,
    // such as debug and capability checking, without repeating the -B and slot options added
    // above.
    result.addAll(Collections.list(new Temp().listOptions()));

    result.addElement(new Option("\tThe combination rule to use\n" + "\t(default: RAN)", "R", 1, "-R " + Tag.toOptionList(TAGS_RULES)));
    result.addElement(new Option("\tThe maximum number of iterations allowed to perform in selftrain.\n" + "\t(default: 10)", "M", 1, "-M <num>"));
    result.addElement(new Option("\tThe labeled ratio.\n" + "\t(default: 0.25)", "L", 1, "-L <num>"));
    result.addElement(new Option("\tSuppress the printing of the individual models in the output", "do-not-print", 1, "-do-not-print"));
    result.addElement(new Option("\tFull name of final classifier.\n" + "\t(default: " + finalClassifierString()
        + (finalClassifierOptions().length > 0 ? " with options " + Utils.joinOptions(finalClassifierOptions()) + ")" : ")"), "W",
        1, "-W"));

    return result.elements();
  }

  /**
   * Gets the current settings of the classifier.
   * 
   * @return an array of strings suitable for passing to setOptions
   */
  @Override
  public String[] getOptions() {
    Vector<String> result = new Vector<String>();

    // options of the superclass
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
    // The final classifier must implement OptionHandler, otherwise this cast throws.
    String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
    if (finalClassifierOptions.length > 0) {
      // The "--" separator marks the final classifier's options, which setOptions reads back with
      // Utils.partitionOptions.
      result.add("--");
      Collections.addAll(result, finalClassifierOptions);
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Parses the options for this object.
   * <p/>
   * 
   * <!-- options-start --> Valid options are:
   * <p/>
   * 
   * <pre>
   * -num-slots &lt;num&gt;
   *  Number of execution slots.
   *  (default 1 - i.e. no parallelism)
   * </pre>
   * 
   * <pre>
   * -B &lt;classifier specification&gt;
   *  Full class name of classifier to include, followed
   *  by scheme options. May be specified multiple times.
   *  (default: -B \"weka.classifiers.trees.M5P\" -B \"weka.classifiers.functions.SMOreg\" -B \"weka.classifiers.trees.RandomForest\")
   * </pre>
   * 
   * <pre>
   * -R
   *  The combination rule to use
   *  (default: RAN)
   * </pre>
   * 
   * <pre>
   * -M
   *  The maximum number of iterations allowed to perform in selftrain.
   *  (default: 10)
   * </pre>
   * 
   * <pre>
   * -L
   *  The labeled ratio.
   *  (default: 0.25)
   * </pre>
   * 
   * <pre>
   * -do-not-print
   *  Suppress the printing of the individual models in the output
   * </pre>
   * 
   * <pre>
   * -W
   *  Full name of final classifier.
   *  (default: weka.classifiers.trees.M5P)
   * </pre>
   * 
   * <pre>
   * -output-debug-info
   *  If set, classifier is run in debug mode and
   *  may output additional info to the console
   * </pre>
   * 
   * <pre>
   * -do-not-check-capabilities
   *  If set, classifier capabilities are not checked before classifier is built
   *  (use with caution).
   * </pre>
   * 
   * <!-- options-end -->
   * 
   * @param options the options to parse
   * @throws Exception if parsing fails
   */
  @Override
  public void setOptions(String[] options) throws Exception {

    // -W and the options after "--" are removed here, before super.setOptions runs, so the
    // superclass does not see the final classifier's options.
    String finalClassifierName = Utils.getOption('W', options);
    if (finalClassifierName.length() > 0) {
      setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
      setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
    } else {
      setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
      // Without -W, options after "--" still configure the default final classifier; without
      // either, the default class and its default options are used.
      String[] fClassifierOptions = Utils.partitionOptions(options);
      if (fClassifierOptions.length > 0) {
        setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
      } else {
        setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions()));
      }
    }

    // parsing combination rule
    String tmpStr = Utils.getOption('R', options);
    if (tmpStr.length() != 0) {
      setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
    } else {
      setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
    }

    // parsing maxIter
    String maxIter = Utils.getOption('M', options);
    if (maxIter.length() != 0) {
      setMaxIter(Integer.parseInt(maxIter));
    } else {
      setMaxIter(10);
    }

    // parsing labeled ratio
    String percentLabeled = Utils.getOption('L', options);
    if (percentLabeled.length() != 0) {
      setPercentLabeled(Double.parseDouble(percentLabeled));
    } else {
      setPercentLabeled(0.25);
    }

    // printing
    setDoNotPrintModels(Utils.getFlag("do-not-print", options));

    super.setOptions(options);
  }

  /**
   * Returns an instance of a TechnicalInformation object, containing detailed information about the technical
   * background of this class, e.g., paper reference or book this class is based on.
   * 
   * @return the technical information about this class
   */
  @Override
  public TechnicalInformation getTechnicalInformation() {
    TechnicalInformation result;

    result = new TechnicalInformation(TechnicalInformation.Type.ARTICLE);
    result.setValue(TechnicalInformation.Field.AUTHOR, "A. Author, B. Writer, C. Scholar & D. Researcher");
    result.setValue(TechnicalInformation.Field.TITLE, "A multi-scheme semi-supervised regression approach");
    result.setValue(TechnicalInformation.Field.JOURNAL, "Submitted");
    result.setValue(TechnicalInformation.Field.VOLUME, "XX");
    result.setValue(TechnicalInformation.Field.NUMBER, "X");
    result.setValue(TechnicalInformation.Field.PAGES, "XX-XX");
    result.setValue(TechnicalInformation.Field.YEAR, "2017");
    result.setValue(TechnicalInformation.Field.PUBLISHER, "Submitted");

    return result;
  }

  /**
   * Gets the capabilities of the classifier.
   * 
   * @return the capabilities
   */
  @Override
  public Capabilities getCapabilities() {
    Capabilities result = super.getCapabilities();

    // class
    result.disableDependency(Capabilities.Capability.NOMINAL_CLASS);

    // Only numeric class values are meaningful here, because ranges and min/max are computed over
    // class predictions.
    result.disable(Capabilities.Capability.NOMINAL_CLASS);

    return result;
  }

  /**
   * Build the classifier on the supplied data.
   * 
   * @param data the training data
   * @throws Exception if the classifier could not be built successfully
   */
  @Override
  public void buildClassifier(Instances data) throws Exception {

    // Exactly 3-MSA Regression
    if (m_Classifiers.length != 3) {
      // The three prediction slots and the three-way range below are hard-coded to indices 0 to 2,
      // so any other count of base classifiers is rejected before training starts.
      throw new Exception("Number of base classifiers should be 3 explicitly.");
    }

    // ratio of labeled
    double percentLabeled = this.m_percentLabeled;
    // transformer constant
    double maxPercentUnlabeledFromLabeled = 0.10;
    // best % unlabeled
    double percentBestUnlabeled = maxPercentUnlabeledFromLabeled * percentLabeled;
    // max iterations
    int maxIter = this.m_maxIter;

    // number of labeled data
    int numLabeled = (int) (percentLabeled * data.numInstances());
    // number of initialy unlabeled data
    int numUnlabeled = data.numInstances() - numLabeled;
    // maximum number of allowed insances to be labeled per iteration
    int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());

    // initialize labeled
    Instances labeled = new Instances(data, 0, numLabeled);
    // Only the labeled part is filtered for missing class values; rows in the unlabeled part keep
    // whatever class value they carry.
    labeled.deleteWithMissingClass();
    // initialize unlabeled
    Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);

    // Each round retrains on the grown labeled set. The loop ends after maxIter rounds or once the
    // unlabeled pool is empty, whichever comes first.
    for (int i = 0; i < maxIter && unlabeled.numInstances() > 0; i++) {
      super.buildClassifier(labeled);

      try {
        super.buildClassifiers(labeled);
      } catch (Exception e) {
        // Only the all-same-class failure is rewrapped with a hint, because a small labeled ratio
        // can leave a labeled set with a single class value. All other failures are rethrown
        // unchanged.
        if (String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")) {
          throw new Exception(e.getMessage() + "\n" + "Try increasing labeled ratio!");
        } else {
          throw e;
        }
      }

      Double[][] pred = new Double[unlabeled.numInstances()][3];
      Double[][] predAv = new Double[unlabeled.numInstances()][3];

      for (int j = 0; j < unlabeled.numInstances(); j++) {

        pred[j][0] = getClassifier(0).classifyInstance(unlabeled.instance(j));
        pred[j][1] = getClassifier(1).classifyInstance(unlabeled.instance(j));
        pred[j][2] = getClassifier(2).classifyInstance(unlabeled.instance(j));

        double max = Math.max(Math.max(pred[j][0], pred[j][1]), pred[j][2]);
        double min = Math.min(Math.min(pred[j][0], pred[j][1]), pred[j][2]);

        // The spread between the largest and smallest of the three predictions. For predictions 3,
        // 5 and 4 the spread is 5 - 3 = 2.
        predAv[j][0] = Math.abs(max - min);
        // pointer to the instance, is needed for selftrain algorithm
        predAv[j][1] = (double) j;
        // class value: the three predictions, weighted towards their median
        Double[] weights = medianToWeights(pred[j]);
        predAv[j][2] = weights[0] * pred[j][0] + weights[1] * pred[j][1] + weights[2] * pred[j][2];

        // release memory
        pred[j] = null;

      }

      // sort by ascending prediction range, so the instances to be added come first
      Arrays.sort(predAv, new Comparator<Double[]>() {
        @Override
        public int compare(Double[] entry1, Double[] entry2) {
          // Ranges 0.2 and 1.5: the 0.2 entry sorts first.
          final Double range1 = entry1[0];
          final Double range2 = entry2[0];
          return range1.compareTo(range2);
        }
      });

      // Move best data from initial unlabeled, to labeled
      /* check max array length */
      // create array with the best indexes for deletion (those with minimum range)
      int maxBestUnlabeled = Math.min(predAv.length, numOfBestUnlabeled);
      Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];
      for (int k = 0; k < maxBestUnlabeled; k++) {

        // The instance is given its combined prediction stored in predAv[k][2], and it is added to
        // labeled while its index in unlabeled is still valid.
        unlabeled.instance(predAv[k][1].intValue())
            .setClassValue(predAv[k][2].doubleValue());
        labeled.add(unlabeled.instance(predAv[k][1].intValue()));
        // The row index was stored as a Double in predAv and is converted back here; integer
        // indices survive the round trip exactly.
        pointerDeleteUnlabeled[k] = predAv[k][1].intValue();
      }

      Arrays.sort(pointerDeleteUnlabeled);
      // Indices are deleted from highest to lowest so that each deletion leaves the smaller
      // pending indices valid. Deleting 3 before 7 would shift row 7 to position 6.
      for (int k = maxBestUnlabeled - 1; k >= 0; k--) {
        unlabeled.delete(pointerDeleteUnlabeled[k]);
      }

    }

    // Only the final classifier is trained for prediction, on the initial labeled part plus every
    // row moved during the rounds. With maxIter 0 it sees just the initial labeled part.
    getFinalClassifier().buildClassifier(labeled);
  }

  /**
   * Returns weights that give the largest share to the model whose prediction is the median of the three.
   * 
   * @param median the predictions of the three models.
   * @return the weights of the three models.
   */
  public static Double[] medianToWeights(Double[] median) {
    // x1 lies between x2 and x3
    if ((median[0] - median[1]) * (median[2] - median[0]) >= 0D) {
      return new Double[] { 0.7D, 0.15D, 0.15D };
    }

    // x2 lies between x1 and x3
    if ((median[1] - median[0]) * (median[2] - median[1]) >= 0D) {
      return new Double[] { 0.15D, 0.7D, 0.15D };
    }

    // Reached only when neither of the first two values lies between the others, so the third one
    // must.
    return new Double[] { 0.15D, 0.15D, 0.7D };
  }

  /**
   * Predicts the class value of the given test instance with the final classifier.
   * 
   * @param instance the instance to be classifed
   * @return predicted class value
   * @throws Exception if the prediction can't be computed successfully
   */
  @Override
  public double classifyInstance(Instance instance) throws Exception {

    // The base classifiers are used only during training to pick rows; predictions come from the
    // final classifier alone.
    return getFinalClassifier().classifyInstance(instance);
  }

  /**
   * Returns the tip text for this property.
   * 
   * @return the tip text for this property
   */
  public String combinationRuleTipText() {
    return "The combination rule used.";
  }

  /**
   * Gets the combination rule used.
   * 
   * @return the combination rule used
   */
  public SelectedTag getCombinationRule() {

    return new SelectedTag(m_CombinationRule, TAGS_RULES);
  }

  /**
   * Sets the combination rule to use. Tags not taken from TAGS_RULES are ignored.
   * 
   * @param newRule the new combination rule method
   */
  public void setCombinationRule(SelectedTag newRule) {
    // Tags are compared by array reference, so a SelectedTag built from any other Tag array is
    // ignored even if its IDs match.
    if (newRule.getTags() == TAGS_RULES) {
      m_CombinationRule = newRule.getSelectedTag().getID();
    }
  }

  /**
   * Returns the tip text for this property.
   * 
   * @return tip text for this property suitable for displaying in the explorer/experimenter gui
   */
  public String doNotPrintModelsTipText() {
    return "Do not print the individual trees in the output";
  }

  /**
   * Sets whether to print all individual models base classifiers, or not.
   * 
   * @param print false if all individual trees are to be printed
   */
  public void setDoNotPrintModels(boolean print) {
    m_dontPrintModels = print;
  }

  /**
   * Gets whether to print all individual models base classifiers, or not.
   * 
   * @return false if all individual trees are to be printed
   */
  public boolean getDoNotPrintModels() {
    return m_dontPrintModels;
  }

  /**
   * Output a representation of this classifier. A message is returned instead if the classifier has not been built yet.
   * 
   * @return a string representation of the classifier
   */
  @Override
  public String toString() {
    // only ran after it's been built
    if (m_Classifiers == null) {
      return "MSSR: No model built yet.";
    }
    String result = "MSSRegression combines";

    result += " the prediction range of these base learners:\n";
    for (int i = 0; i < m_Classifiers.length; i++) {
      result += '\t' + getClassifierSpec(i) + '\n';
    }

    result += "using the '";

    // print rule used
    switch (m_CombinationRule) {
      case MINIMUM_RANGE:
        result += "Minimum Range";
        break;
      default:
        // MINIMUM_RANGE is the only rule in TAGS_RULES; any other stored value makes printing fail
        // rather than produce a label.
        throw new IllegalStateException("Unknown combination rule '" + m_CombinationRule + "'!");
    }

    result += "' combination rule \n";
    StringBuilder resultBuilder = null;

    // The built base models are appended only when printing is not suppressed.
    if (!m_dontPrintModels) {
      resultBuilder = new StringBuilder();
      resultBuilder.append(result).append("\nAll the models:\n\n");

      for (Classifier c : m_Classifiers) {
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
    runClassifier(new MSARegression(), argv);
  }

  /**
   * Returns the tip text for this property.
   * 
   * @return tip text for this property suitable for displaying in the explorer/experimenter gui
   */
  public String percentLabeledTipText() {
    return "The labeled ratio.";
  }

  /**
   * Sets the labeled ratio.
   * 
   * @param percentLabeled labeled ratio.
   */
  public void setPercentLabeled(double percentLabeled) {
    this.m_percentLabeled = percentLabeled;
  }

  /**
   * Gets the labeled ratio.
   * 
   * @return labeled ratio.
   */
  public double getPercentLabeled() {
    return this.m_percentLabeled;
  }

  /**
   * Returns the tip text for this property.
   * 
   * @return tip text for this property suitable for displaying in the explorer/experimenter gui
   */
  public String maxIterTipText() {
    return "The maximum number of iterations allowed to perform in selftrain.";
  }

  /**
   * Sets the maximum number of iterations allowed to perform in selftrain.
   * 
   * @param maxIter the maximum number of iterations allowed to perform in selftrain.
   */
  public void setMaxIter(int maxIter) {
    this.m_maxIter = maxIter;
  }

  /**
   * Gets the maximum number of iterations allowed to perform in selftrain.
   * 
   * @return maxIter the maximum number of iterations allowed to perform in selftrain.
   */
  public int getMaxIter() {
    return this.m_maxIter;
  }

  // ============
  // Final Classifier
  // ============

  /** The final classifier. */
  protected Classifier f_Classifier = new M5P();

  protected String finalClassifierString() {
    return "weka.classifiers.trees.M5P";
  }

  protected String[] finalClassifierOptions() {
    return new String[0];
  }

  public String finalClassifierTipText() {
    return "The final classifier to be used for prediction.";
  }

  public void setFinalClassifier(Classifier newClassifier) {
    this.f_Classifier = newClassifier;
  }

  public Classifier getFinalClassifier() {
    return this.f_Classifier;
  }

  protected String getFinalClassifierSpec() {
    Classifier c = getFinalClassifier();
    return c.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) c).getOptions());
  }

  /**
   * Pre-execution hook.
   *
   * @throws Exception if a problem occurs.
   */
  @Override
  public void preExecution() throws Exception {
    // pre-execution for the final classifier
    if (getFinalClassifier() instanceof CommandlineRunnable) {
      ((CommandlineRunnable) getFinalClassifier()).preExecution();
    }

    super.preExecution();
  }

  /**
   * Post-execution hook.
   * 
   * @throws Exception if a problem occurs.
   */
  @Override
  public void postExecution() throws Exception {
    // post-execution for the final classifier
    if (getFinalClassifier() instanceof CommandlineRunnable) {
      ((CommandlineRunnable) getFinalClassifier()).postExecution();
    }

    super.postExecution();
  }
}
