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
 * <!-- globalinfo-start --> Class implementing active learning ensemble method for regression tasks.
 * <!-- globalinfo-end --> <!-- technical-bibtex-start --> BibTeX:
 * 
 * <pre al="publisher = {Submitted}, year = {2017}, pages = {XX--XX}, number = {X}, volume = {XX},
 *      title = {Active Learning Ensemble Method for Regression Tasks.}, journal = {Submitted}, }
 * </pre>
 * 
 * <!-- technical-bibtex-end -->
 * 
 * <!-- options-start --> Valid options are:
 * <p/>
 * 
 * <pre>
 * -R &lt;RAN&gt;
 *  The combination rule to use
 *  (default: RAN)
 * </pre>
 * 
 * <pre>
 * -M &lt;num&gt;
 *  The maximum number of iterations allowed to perform in selftrain.
 *  (default: 10)
 * </pre>
 * 
 * <pre>
 * -L &lt;num&gt;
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
 * -num-slots &lt;num&gt;
 *  Number of execution slots.
 *  (default 1 - i.e. no parallelism)
 * </pre>
 * 
 * <pre>
 * -D
 *  If set, classifier is run in debug mode and
 *  may output additional info to the console
 * </pre>
 * 
 * <pre>
 * -B &lt;classifier specification&gt;
 *  Full class name of classifier to include, followed
 *  by scheme options. May be specified multiple times.
 *  (default: "weka.classifiers.trees.M5P" "weka.classifiers.functions.SMOreg" "weka.classifiers.trees.RandomForest")
 * </pre>
 * 
 * <pre>
 * -W
 *  Full name of final classifier.
 *  (default: weka.classifiers.trees.M5P)
 * </pre>
 * 
 * <!-- options-end --> Options after -- are passed to the final classifier.
 *
 */
public class ALERegressionBK extends ParallelMultipleClassifiersCombiner implements TechnicalInformationHandler {

  /** for serialization. */
  private static final long serialVersionUID = 3291055894654301318L;

  /** Combination rule: range of the predicted outputs. */
  public static final int MINIMUM_RANGE = 1;

  /** The CombinationRules. */
  public static final Tag[] TAGS_RULES = { new Tag(MINIMUM_RANGE, "RAN", "Range of Predicted Outputs"), };

  /** The combination rule used. */
  protected int m_CombinationRule = MINIMUM_RANGE;

  /** the environment variables for the trainings. */
  protected transient Environment m_env = Environment.getSystemWide();

  /** the global Instances. */
  protected Instances m_structure;

  /** whether to suppress the printing of the models. */
  protected boolean m_dontPrintModels;

  /** The maximum number of iterations allowed to perform in selftrain. */
  protected int m_maxIter = 10;

  /** The labeled ratio. */
  protected double m_percentLabeled = 0.25;

  /**
   * Constructor setting the default base classifiers (M5P, SMOreg, RandomForest).
   */
  public ALERegressionBK() {
    // buildClassifier rejects any count other than three, so these defaults fill exactly the
    // required slots.
    Classifier[] defaultClassifiers = { new M5P(), new SMOreg(), new RandomForest() };
    setClassifiers(defaultClassifiers);
  }

  /**
   * Returns a string describing classifier.
   * 
   * @return a description suitable for displaying in the explorer/experimenter gui.
   */
  public String globalInfo() {

    return "Class implementing active learning ensemble method for regression tasks.\n\n" + "For more information see:\n\n" + getTechnicalInformation().toString();
  }

  /**
   * Gets an enumeration describing the available options. Valid options are:
   * <p>
   * 
   * <pre>
   * -R &lt;RAN&gt;
   *  The combination rule to use
   *  (default: RAN)
   * </pre>
   * 
   * <pre>
   * -M &lt;num&gt;
   *  The maximum number of iterations allowed to perform in selftrain.
   *  (default: 10)
   * </pre>
   * 
   * <pre>
   * -L &lt;num&gt;
   *  The labeled ratio.
   *  (default: 0.25)
   * </pre>
   * 
   * <pre>
   * -D Run the classifier in debug mode.
   * </pre>
   * 
   * <pre>
   * -B &lt;classifier specification&gt;
   *  Full class name of classifier to include, followed
   *  by scheme options. May be specified multiple times.
   * </pre>
   * 
   * @return an enumeration of all the available options.
   */
  public Enumeration<Option> listOptions() {

    Vector<Option> result = new Vector<Option>();

    result
            .addElement(new Option("	Number of execution slots.\n" + "	(default 1 - i.e. no parallelism)", "num-slots", 1, "-num-slots <num>"));

    String params =
            "\tFull class name of classifier to include, followed\n" + "\tby scheme options. May be specified multiple times.\n"
                    + "\t(default: -B \"weka.classifiers.trees.M5P\" -B \"weka.classifiers.functions.SMOreg\" -B \"weka.classifiers.trees.RandomForest\")";
    result.addElement(new Option(params, "B", 1, "-B <classifier specification>"));

    // borrows the generic classifier options (e.g. debug)
    final class Temp extends AbstractClassifier {

      /**
       * @see weka.classifiers.Classifier#buildClassifier(weka.core.Instances)
       */
      @Override
      public void buildClassifier(Instances data) throws Exception {
        // do nothing;
      }
    }
    // A throwaway AbstractClassifier supplies the shared options such as -D, so they are listed
    // without being repeated here.
    result.addAll(Collections.list((new Temp()).listOptions()));

    // combination rule
    params =
            "\tThe combination rule to use\n" + "\t(default: RAN)";
    result.addElement(new Option(params, "R", 1, "-R " + Tag.toOptionList(TAGS_RULES)));
    result.addElement(new Option("	The maximum number of iterations allowed to perform in selftrain.\n" + "	(default: 10)", "M", 1, "-M <num>"));
    result.addElement(new Option("	The labeled ratio.\n" + "	(default: 0.25)", "L", 1, "-L <num>"));

    result.addElement(new Option("	Suppress the printing of the individual models in the output", "do-not-print", 1, "-do-not-print"));

    // final classifier
    result.addElement(new Option("	Full name of final classifier.\n" + "	(default: " + finalClassifierString() + (finalClassifierOptions().length > 0
            ? (" with options " + Utils.joinOptions(finalClassifierOptions()) + ")") : ")"), "W", 1, "-W"));

    return result.elements();
  }

  /**
   * Fills in the options.
   */
  public String[] getOptions() {

    Vector<String> result = new Vector<String>();

    // get the options from the superclass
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

    // The final classifier must implement OptionHandler or this cast fails. Its options are
    // appended last because setOptions treats everything after -- as belonging to the final
    // classifier.
    String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
    if (finalClassifierOptions.length > 0) {
      result.add("--");
      Collections.addAll(result, finalClassifierOptions);
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Parses a given list of options.
   * <p/>
   * 
   * <!-- options-start --> Valid options are:
   * <p/>
   * 
   * <pre>
   * -R &lt;RAN&gt;
   *  The combination rule to use
   *  (default: RAN)
   * </pre>
   * 
   * <pre>
   * -M &lt;num&gt;
   *  The maximum number of iterations allowed to perform in selftrain.
   *  (default: 10)
   * </pre>
   * 
   * <pre>
   * -L &lt;num&gt;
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
   * -num-slots &lt;num&gt;
   *  Number of execution slots.
   *  (default 1 - i.e. no parallelism)
   * </pre>
   * 
   * <pre>
   * -D
   *  If set, classifier is run in debug mode and
   *  may output additional info to the console
   * </pre>
   * 
   * <pre>
   * -B &lt;classifier specification&gt;
   *  Full class name of classifier to include, followed
   *  by scheme options. May be specified multiple times.
   *  (default: "weka.classifiers.trees.M5P" "weka.classifiers.functions.SMOreg" "weka.classifiers.trees.RandomForest")
   * </pre>
   * 
   * <pre>
   * -W
   *  Full name of final classifier.
   *  (default: weka.classifiers.trees.M5P)
   * </pre>
   * 
   * <!-- options-end --> Options after -- are passed to the final classifier.
   * 
   * @param options
   *          the list of options as an array of strings
   * @exception Exception
   *              if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {

    // The final classifier is read before super.setOptions so that the options after -- are split
    // off for it and are not passed to the superclass.
    String finalClassifierName = Utils.getOption('W', options);
    if (finalClassifierName.length() > 0) {
      setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
      // The instance built without options is replaced here by one built with the options that
      // follow --.
      setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
    } else {
      setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
      String[] fClassifierOptions = Utils.partitionOptions(options);
      if (fClassifierOptions.length > 0) {
        setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
      } else {
        // With neither -W nor options after --, the default class is built with its default
        // options.
        setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions()));
      }
    }

    String tmpStr;

    tmpStr = Utils.getOption('R', options);
    if (tmpStr.length() != 0) {
      // An -R value that names no tag in TAGS_RULES makes the SelectedTag constructor throw.
      setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
    } else {
      // A missing option resets the value to its default rather than keeping the current setting.
      // The same applies to -M and -L.
      setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
    }

    String maxIter = Utils.getOption('M', options);
    if (maxIter.length() != 0) {
      // A value that is not an integer throws NumberFormatException and aborts option parsing.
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

    super.setOptions(options);
  }

  /**
   * Returns an instance of a TechnicalInformation object, containing detailed information about the
   * technical background of this class, e.g., paper reference or book this class is based on.
   * 
   * @return the technical information about this class
   */
  public TechnicalInformation getTechnicalInformation() {
    TechnicalInformation result;

    result = new TechnicalInformation(TechnicalInformation.Type.ARTICLE);
    result.setValue(TechnicalInformation.Field.AUTHOR, "A. Example, B. Sample, C. Placeholder, D. Demo & E. Tester");
    result.setValue(TechnicalInformation.Field.TITLE, "Active Learning Ensemble Method for Regression Tasks.");
    result.setValue(TechnicalInformation.Field.JOURNAL, "Submitted");
    result.setValue(TechnicalInformation.Field.VOLUME, "XX");
    result.setValue(TechnicalInformation.Field.NUMBER, "X");
    result.setValue(TechnicalInformation.Field.PAGES, "XX-XX");
    result.setValue(TechnicalInformation.Field.YEAR, "2017");
    result.setValue(TechnicalInformation.Field.PUBLISHER, "Submitted");
    return result;
  }

  /**
   * Returns default capabilities of the classifier.
   * 
   * @return the capabilities of this classifier
   */
  public Capabilities getCapabilities() {
    Capabilities result = super.getCapabilities();
    // Only numeric targets are accepted, because the selection step compares numeric predictions
    // by their range.
    result.disableDependency(Capabilities.Capability.NOMINAL_CLASS);
    result.disable(Capabilities.Capability.NOMINAL_CLASS);
    return result;
  }

  /**
   * Builds the base classifiers by active learning and trains the final classifier on the resulting labeled set.
   */
  public void buildClassifier(Instances data) throws Exception {
    // Exactly three base learners are needed because the prediction range below reads classifier
    // indices 0, 1 and 2 directly. Setting a different number through -B fails here, before any
    // training.
    if (m_Classifiers.length != 3) {
      throw new Exception("Number of base classifiers should be 3 explicitly.");
    }
    double percentLabeled = m_percentLabeled; // the labelled ratio.
    double maxPercentUnlabeledFromLabeled = 0.10;
    // The per-iteration query size is 10% of the labeled ratio, measured against the whole
    // dataset. With 1000 instances and a ratio of 0.25, the split is 250 labeled and 750
    // unlabeled, and up to 0.025 * 1000 = 25 instances move to the labeled set each iteration.
    double percentBestUnlabeled = maxPercentUnlabeledFromLabeled * percentLabeled; // the best unlabeled ratio.
    int maxIter = m_maxIter;
    // number of labeled instances.
    int numLabeled = (int) (percentLabeled * data.numInstances());
    // number of unlabeled instances.
    int numUnlabeled = data.numInstances() - numLabeled;
    // maximum number of best unlabeled instances.
    int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());

    // The split follows the row order of data and nothing is shuffled here, so the caller decides
    // which rows start out labeled. The labeled count is truncated by the int cast.
    Instances labeled = new Instances(data, 0, numLabeled); // the labeled set.
    labeled.deleteWithMissingClass();
    // Every row after the labeled ones is unlabeled. With 10 rows and a ratio of 0.25 the counts
    // are 2 and 8.
    Instances unlabeled = new Instances(data, numLabeled, numUnlabeled); // the unlabeled set.
    // The loop ends after maxIter rounds or once unlabeled is empty. If the query size truncates
    // to 0, as with fewer than 40 rows at a ratio of 0.25, every round retrains on the same
    // labeled set. If maxIter is 0, the base learners are not trained in this call at all.
    for (int i = 0; i < maxIter && unlabeled.numInstances() > 0; i++) { // train on labeled, query the most uncertain unlabeled, retrain.
      super.buildClassifier(labeled); // train on labeled.
      try {
        super.buildClassifiers(labeled); // train on labeled.
      } catch (Exception e) {
        // A small labeled ratio makes a constant target in the labeled slice more likely, so that
        // failure is rethrown with a hint. Every other exception is rethrown unchanged.
        if (String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")) {
          throw new Exception(e.getMessage() + "\nTry increasing labeled ratio!");
        } else {
          throw e;
        }
      }
      // range of the base predictions for each unlabeled instance.
      Double pred[][] = new Double[unlabeled.numInstances()][3];
      Double predAv[][] = new Double[unlabeled.numInstances()][3];
      for (int j = 0; j < unlabeled.numInstances(); j++) {
        pred[j][0] = getClassifier(0).classifyInstance(unlabeled.instance(j));
        pred[j][1] = getClassifier(1).classifyInstance(unlabeled.instance(j));
        pred[j][2] = getClassifier(2).classifyInstance(unlabeled.instance(j));
        double max = Math.max(Math.max(pred[j][0], pred[j][1]), pred[j][2]);
        double min = Math.min(Math.min(pred[j][0], pred[j][1]), pred[j][2]);
        // The disagreement score is the spread of the three predictions. For example, predictions
        // 3.0, 5.0 and 4.0 give a range of 2.0.
        predAv[j][0] = Math.abs(max - min);
        // The position in unlabeled is stored in the row so it survives the sort below. Each row
        // is laid out as range, index, class value.
        predAv[j][1] = (double) j;
        // The target already stored in the data is kept here. Copying it back later is what counts
        // as labeling the queried instance.
        predAv[j][2] = unlabeled.instance(j).classValue();
        // Only predAv is needed after the range is computed, so the prediction row is released
        // right away.
        pred[j] = null; // clear the memory.
      }
      // sort unlabeled instances by prediction range, largest first.
      Arrays.sort(predAv, new Comparator<Double[]>() {
        // descending by column 0.
        public int compare(Double[] entry1, Double[] entry2) {
          // Negating the ranges turns the ascending compareTo into a descending order, so the
          // largest disagreement comes first.
          Double range1 = -1.0 * entry1[0];
          Double range2 = -1.0 * entry2[0];
          return range1.compareTo(range2);
        }
      });
      // keep numOfBestUnlabeled best instances.
      int maxBestUnlabeled = Math.min(predAv.length, numOfBestUnlabeled);
      Integer pointerDeleteUnlabeled[] = new Integer[maxBestUnlabeled];
      for (int k = 0; k < maxBestUnlabeled; k++) { // label the best unlabeled.
        // The stored class value is written back before the instance is added to labeled.
        unlabeled.instance(predAv[k][1].intValue()).setClassValue(predAv[k][2]);
        labeled.add(unlabeled.instance(predAv[k][1].intValue())); // increase labeled.
        pointerDeleteUnlabeled[k] = predAv[k][1].intValue(); // store instances to be deleted from unlabeled.
      }
      // delete the moved instances from unlabeled, highest index first.
      Arrays.sort(pointerDeleteUnlabeled);
      for (int k = maxBestUnlabeled - 1; k >= 0; k--) {
        unlabeled.delete(pointerDeleteUnlabeled[k]);
      }
    }
    // train final classifier on labeled.
    getFinalClassifier().buildClassifier(labeled);
  }

  /**
   * This gives weight 0.70 to whichever of the three values is the median and 0.15 to each of the
   * others. The test (a - b) * (c - a) >= 0 holds when a lies between b and c. For {3, 1, 5} it
   * gives (3 - 1) * (5 - 3) = 4, so the first entry gets 0.70. On ties, the first test that holds
   * wins.
   */
  public static Double[] medianToWeights(Double[] median) {
    if ((median[0] - median[1]) * (median[2] - median[0]) >= 0) {
      return (new Double[] { 0.70, 0.15, 0.15 });
    } else if ((median[1] - median[0]) * (median[2] - median[1]) >= 0) {
      return (new Double[] { 0.15, 0.70, 0.15 });
    } else {
      return (new Double[] { 0.15, 0.15, 0.70 });
    }
  }

  /**
   * Classifies a given instance.
   * 
   * @param instance
   *          the instance to be classified
   * @return the prediction of the final classifier for the given instance
   * @throws Exception
   *           if instance could not be classified successfully
   */
  public double classifyInstance(Instance instance) throws Exception {
    // Predictions come only from the final classifier. The base learners serve only to choose
    // which instances join the labeled set.
    return getFinalClassifier().classifyInstance(instance);
  }

  /**
   * Returns the tip text for this property.
   * 
   * @return tip text for this property suitable for displaying in the explorer/experimenter gui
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
   * Sets the combination rule to use. Tags not from TAGS_RULES are ignored.
   * 
   * @param newRule
   *          the combination rule method to use
   */
  public void setCombinationRule(SelectedTag newRule) {
    // The check is by reference, so a SelectedTag built on any array other than TAGS_RULES is
    // silently ignored.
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
   * Set whether to print the individual trees in the model.
   * 
   * @param print
   *          true if the trees are not to be printed.
   */
  public void setDoNotPrintModels(boolean print) {
    m_dontPrintModels = print;
  }

  /**
   * Gets whether the individual models are printed in the output.
   * 
   * @return true if the individual models are not to be printed
   */
  public boolean getDoNotPrintModels() {
    return m_dontPrintModels;
  }

  /**
   * Returns a description of the classifier.
   * 
   * @return a description of the classifier as a string.
   */
  public String toString() {

    if (m_Classifiers == null) {
      return "ALER: No model built yet.";
    }
    String result = "ALERegression combines";

    result = result + " the prediction range of these base learners:\n";
    for (int i = 0; i < m_Classifiers.length; i++) {
      result += '\t' + getClassifierSpec(i) + '\n';
    }

    result += "using the '";
    switch (m_CombinationRule) {
    case MINIMUM_RANGE:
      result += "Range of Predicted Outputs";
      break;
    default:
      // MINIMUM_RANGE is the only rule, so any other value in m_CombinationRule makes toString
      // throw.
      throw new IllegalStateException("Unknown combination rule '" + m_CombinationRule + "'!");
    }
    result += "' combination rule \n";

    StringBuilder resultBuilder = null;
    // The model listing is built only when printing is not suppressed. Otherwise the summary text
    // is returned as is.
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
  public String getRevision() {
    return RevisionUtils.extract("$Revision: 10000 $");
  }

  /**
   * Main method for testing this class.
   * 
   * @param argv
   *          the commandline options
   */
  public static void main(String[] argv) {
    runClassifier(new ALERegressionBK(), argv);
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
   * @param percentLabeled
   *          the labeled ratio.
   */
  public void setPercentLabeled(double percentLabeled) {

    m_percentLabeled = percentLabeled;
  }

  /**
   * Gets the labeled ratio.
   * 
   * @return the labeled ratio.
   */
  public double getPercentLabeled() {

    return m_percentLabeled;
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
   * Sets the maximum number of iterations.
   * 
   * @param maxIter
   *          the maximum number of iterations.
   */
  public void setMaxIter(int maxIter) {

    m_maxIter = maxIter;
  }

  /**
   * Gets the maximum number of iterations.
   * 
   * @return the maximum number of iterations.
   */
  public int getMaxIter() {

    return m_maxIter;
  }

  /** The final classifier. */
  protected Classifier f_Classifier = new M5P();

  /**
   * The string representing the final classifier.
   * 
   * @return the default final classifier class name
   */
  protected String finalClassifierString() {
    return "weka.classifiers.trees.M5P";
  }

  /**
   * The options for the final classifier.
   * 
   * @return the default classifier options for the final classifier.
   */
  protected String[] finalClassifierOptions() {
    return new String[0];
  }

  /**
   * Returns the tip text for this property.
   * 
   * @return tip text for this property suitable for displaying in the explorer/experimenter gui
   */
  public String finalClassifierTipText() {
    return "The final classifier to be used for prediction.";
  }

  /**
   * Sets the final classifier used for prediction.
   * 
   * @param newClassifier
   *          the final classifier to be used for prediction
   */
  public void setFinalClassifier(Classifier newClassifier) {

    f_Classifier = newClassifier;
  }

  /**
   * Returns the final classifier used for prediction.
   * 
   * @return the classifier used for prediction
   */
  public Classifier getFinalClassifier() {

    return f_Classifier;
  }

  /**
   * Gets the final classifier specification string, which contains the class name of the classifier and any options to the classifier.
   * 
   * @return the final classifier string.
   */
  protected String getFinalClassifierSpec() {
    Classifier c = getFinalClassifier();
    return c.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) c).getOptions());
  }

  @Override
  public void preExecution() throws Exception {
    // pass the pre execute method to the final
    // classifier if it is an instance of CommandlineRunnable
    if (getFinalClassifier() instanceof CommandlineRunnable) {
      ((CommandlineRunnable) getFinalClassifier()).preExecution();
    }

    super.preExecution();
  }

  @Override
  public void postExecution() throws Exception {
    // pass the post execute method to the final
    // classifier if it is an instance of CommandlineRunnable
    if (getFinalClassifier() instanceof CommandlineRunnable) {
      ((CommandlineRunnable) getFinalClassifier()).postExecution();
    }

    super.postExecution();
  }
}
