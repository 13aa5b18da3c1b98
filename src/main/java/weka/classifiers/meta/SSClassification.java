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
 <!-- globalinfo-start -->
 * Class implementing semi-supervised classification.
 * <p/>
 * For more information see the technical information of this class.
 * <p/>
 <!-- globalinfo-end -->
 *
 <!-- options-start -->
 * Valid options are: <p/>
 * <p/>
 * <pre> -B classifierstring
 *  Classifierstring, should contain full
 *  class name of a scheme included for selection</pre>
 * <p/>
 * <pre> -W
 *  Full name of final classifier.
 *  (default: weka.classifiers.meta.RotationForest)</pre>
 * <p/>
 * <pre> -R &lt;RAN&gt;
 *  The combination rule to use (unused for now)
 *  (default: RAN)</pre>
 * <p/>
 * <pre> -M &lt;num&gt;
 *  The maximum number of iterations allowed to perform in selftrain.
 *  (default: 10)</pre>
 * <p/>
 * <pre> -L &lt;num&gt;
 *  The labeled ratio.
 *  (default: 0.25)</pre>
 * <p/>
 <!-- options-end -->
 *
 */
public class SSClassification
        extends ParallelMultipleClassifiersCombiner
        implements TechnicalInformationHandler {

    /**
     * This is set from the training data at each build and sizes the probability arrays.
     */
    private int numberOfClass = 0;
    /**
     * for serialization
     */
    private static final long serialVersionUID = 3291055894654301318L;

    /**
     * minimum range
     */
    public static final int MINIMUM_RANGE = 1;

    /**
     * the range rules
     */
    public static final Tag[] TAGS_RULES = {
            new Tag(MINIMUM_RANGE, "RAN", "Minimum Range")
    };

    /**
     * the combination rule
     */
    protected int m_CombinationRule = MINIMUM_RANGE;
    /**
     * The environment variables.
     */
    protected transient Environment m_env;

    /**
     * The header of the training set
     */
    protected Instances m_structure;

    /**
     * Suppress the printing of all the trees in the output
     */
    protected boolean m_dontPrintModels;

    /**
     * The maximum number of iterations allowed to perform in selftrain.
     */
    protected int m_maxIter;

    /**
     * The labeled ratio.
     */
    protected double m_percentLabeled;

    /**
     * Constructor.
     */
    public SSClassification() {
        this.m_env = Environment.getSystemWide();
        this.m_maxIter = 10;
        this.m_percentLabeled = 0.25;

        // The default ensemble holds a single RotationForest; during self-training only index 0 is
        // consulted.
        Classifier[] classifiers = {
                new RotationForest()
        };

        setClassifiers(classifiers);
    }

    /**
     * Returns a string describing classifier
     *
     * @return a description suitable for displaying in the explorer/experimenter gui
     */
    public String globalInfo() {

        return "Class implementing semi-supervised classification.\n\nFor more information see:\n\n" +
                getTechnicalInformation().toString();
    }

    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options.
     */
    public Enumeration<Option> listOptions() {
        Vector<Option> result;

        result = new Vector<>();

        // number of slots
        result.addElement(new Option(
                "\tNumber of execution slots.\n"
                        + "\t(default 1 - i.e. no parallelism)",
                "num-slots", 1, "-num-slots <num>"));

        result.addElement(new Option(
                "\tFull class name of classifier to include, followed\n"
                        + "\tby scheme options. May be specified multiple times.\n"
                        + "\t(default: -B \"weka.classifiers.meta.RotationForest\")",
                "B", 1, "-B <classifier specification>"));

        // only the generic options of a plain classifier
        final class Temp extends AbstractClassifier {
            public void buildClassifier(Instances data) throws Exception {
            }
        }
        // A bare AbstractClassifier subclass contributes only the generic classifier options, not
        // any scheme-specific ones.
        result.addAll(Collections.list(new Temp().listOptions()));

        result.addElement(new Option(
                "\tThe combination rule to use (unused for now)\n"
                        + "\t(default: RAN)",
                "R", 1, "-R " + Tag.toOptionList(TAGS_RULES)));

        result.addElement(new Option(
                "\tThe maximum number of iterations allowed to perform in selftrain.\n"
                        + "\t(default: 10)",
                "M", 1, "-M <num>"));

        result.addElement(new Option(
                "\tThe labeled ratio.\n"
                        + "\t(default: 0.25)",
                "L", 1, "-L <num>"));

        result.addElement(
                new Option("\tSuppress the printing of the individual models " +
                        "in the output", "do-not-print", 1, "-do-not-print"));

        result.addElement(
                new Option("\tFull name of final classifier.\n"
                        + "\t(default: " + finalClassifierString() + (
                        (finalClassifierOptions().length > 0) ?
                                " with options " + Utils.joinOptions(finalClassifierOptions()) + ")" : ")"),
                        "W", 1, "-W"));

        return result.elements();
    }

    /**
     * Gets the current settings of the classifier.
     *
     * @return the list of current option settings as an array of strings
     */
    public String[] getOptions() {
        Vector<String> result;

        result = new Vector<>();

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
        // The final classifier must implement OptionHandler, or this cast throws
        // ClassCastException.
        String[] finalClassifierOptions = ((OptionHandler)f_Classifier).getOptions();
        if (finalClassifierOptions.length > 0) {
            // The "--" marker lets setOptions hand these options to the final classifier through
            // Utils.partitionOptions.
            result.add("--");
            Collections.addAll(result, finalClassifierOptions);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Parses the options for this object.
     * <p/>
     * <!-- options-start -->
     * Valid options are: <p/>
     * <p/>
     * <pre> -B classifierstring
     *  Classifierstring, should contain full
     *  class name of a scheme included for selection</pre>
     * <p/>
     * <pre> -W
     *  Full name of final classifier.
     *  (default: weka.classifiers.meta.RotationForest)</pre>
     * <p/>
     * <pre> -R &lt;RAN&gt;
     *  The combination rule to use (unused for now)
     *  (default: RAN)</pre>
     * <p/>
     * <pre> -M &lt;num&gt;
     *  The maximum number of iterations allowed to perform in selftrain.
     *  (default: 10)</pre>
     * <p/>
     * <pre> -L &lt;num&gt;
     *  The labeled ratio.
     *  (default: 0.25)</pre>
     * <p/>
     <!-- options-end -->
     *
     * @param options the options to use
     * @throws Exception if the option setting is not valid
     */
    public void setOptions(String[] options) throws Exception {

        //Classifiers
        String finalClassifierName = Utils.getOption('W', options);
        // Options after "--" are taken from the array for the final classifier; a later call to
        // setFinalClassifier replaces the earlier one.
        if (finalClassifierName.length() > 0) {
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
        } else {
            setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
            String[] finalClassifierOptions = Utils.partitionOptions(options);
            if (finalClassifierOptions.length > 0) {
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions));
            } else {
                // With neither -W nor "--" options, the defaults from finalClassifierOptions()
                // apply.
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions()));
            }
        }
        // range rule
        String tmpStr = Utils.getOption('R', options);
        if (tmpStr.length() != 0) {
            setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
        } else {
            setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
        }

        // maxIter
        String maxIter = Utils.getOption('M', options);
        if (maxIter.length() != 0) {
            setMaxIter(Integer.parseInt(maxIter));
        } else {
            setMaxIter(10);
        }

        // percentLabeled
        String percentLabeled = Utils.getOption('L', options);
        if (percentLabeled.length() != 0) {
            setPercentLabeled(Double.parseDouble(percentLabeled));
        } else {
            setPercentLabeled(0.25);
        }

        setDoNotPrintModels(Utils.getFlag("do-not-print", options));

        // This runs last because Utils.getOption and getFlag remove what they read. The superclass
        // therefore only sees -B, -num-slots and the generic options.
        super.setOptions(options);
    }

    /**
     * Returns an instance of a TechnicalInformation object, containing
     * detailed information about the technical background of this class,
     * e.g., paper reference or book this class is based on.
     *
     * @return the technical information about this class
     */
    public TechnicalInformation getTechnicalInformation() {
        TechnicalInformation result = new TechnicalInformation(TechnicalInformation.Type.ARTICLE);
        result.setValue(TechnicalInformation.Field.AUTHOR, "J. Doe, R. Roe, M. Moe & K. Koe");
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
     * Returns default capabilities of the classifier.
     *
     * @return the capabilities of this classifier
     */
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();
        // Numeric classes are refused both directly and as a dependency of the member classifiers,
        // since the self-training step picks rows by class probability.
        result.disableDependency(Capabilities.Capability.NUMERIC_CLASS);

        result.disable(Capabilities.Capability.NUMERIC_CLASS);

        return result;
    }

    /**
     * Build the classifier on the supplied training data
     *
     * @param data the training data
     * @exception Exception if the classifier cannot be built properly
     * @throws Exception if the training instances don't have a
     *  class set, or the class is numeric, or
     *  if classifier can't be built
     */
    public void buildClassifier( Instances data) throws Exception {
        System.out.println("m_Classifiers:"+Arrays.toString(m_Classifiers));
        System.out.println("f_Classifier:"+f_Classifier);
        numberOfClass = data.numClasses();

        double percentLabeled = m_percentLabeled;
        double maxPercentUnlabeledFromLabeled = 0.1;
        // With the default ratio of 0.25, 0.1 * 0.25 = 0.025 of all instances are pseudo-labeled
        // per round.
        double percentBestUnlabeled = maxPercentUnlabeledFromLabeled * percentLabeled;
        int maxIter = m_maxIter;

        // The sizes come from the whole data set and are truncated toward zero. For example, 200
        // instances at ratio 0.25 give 50 labeled, 150 unlabeled and 5 (0.025 * 200)
        // pseudo-labeled rows per round.
        int numLabeled = (int) (percentLabeled * data.numInstances());
        int numUnlabeled = data.numInstances() - numLabeled;
        // If this truncates to 0, no row moves in any round, so the loop retrains on the same
        // labeled set for all maxIter rounds.
        int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());

        // The split is by position, not random: the first numLabeled rows are the labeled set, so
        // the row order of the data decides which rows keep their class.
        Instances labeled = new Instances(data, 0, numLabeled);


        // Only the labeled part drops rows with a missing class; unlabeled rows keep whatever
        // class value they had until they are pseudo-labeled.
        labeled.deleteWithMissingClass();

        // The unlabeled rows are all those after the labeled ones: 10 instances at 0.25 give 2
        // labeled and 8 unlabeled.
        Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);
        Double[][] pre;
        int j;
        // The loop stops after maxIter rounds or once every unlabeled row has been moved,
        // whichever comes first.
        for (int i = 0; i < maxIter && unlabeled.size() > 0; i++) {
            // per unlabeled instance: max probability, index, predicted class
            pre = new Double[unlabeled.size()][3];

            double[][] probabilities = new double[unlabeled.size()][numberOfClass];

            super.buildClassifier(labeled);

            try {
                super.buildClassifiers(labeled);
            }catch (Exception e){

                // The hint is only added when the message contains this text; any other exception
                // is rethrown unchanged.
                if (String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")){
                    throw new Exception(e.getMessage()+"\nTry increasing labeled ratio!");
                }

                throw e;
            }
            for (j = 0; j < unlabeled.numInstances(); j++) {
                // The row index is stored before sorting, so each row can still be found in
                // unlabeled after the sort reorders pre.
                pre[j][1] = (double) j;

                // Only the first member classifier is used for pseudo-labels and confidences.
                pre[j][2] = getClassifier(0).classifyInstance(unlabeled.instance(j));
                if (numberOfClass > 0) {
                    try {
                        probabilities[j] = getClassifier(0).
                                distributionForInstance(unlabeled.instance(j));

                        //get max probability
                        double maxProb = 0;
                        // The probabilities are never negative, so starting from 0 gives the
                        // largest entry of the distribution.
                        for (int m = 0; m < numberOfClass; m++)
                            if (maxProb < probabilities[j][m])
                                maxProb = probabilities[j][m];
                        //set max probability
                        pre[j][0] = maxProb;//maxProbability
                    } catch (Exception ex) {
                        // A failure here is thrown to the caller.
                        System.out.println("\nError " + ex.getMessage());
                        throw ex;
                    }
                }
            }
            // most confident predictions first
            Arrays.sort(pre, new Comparator<Double[]>() {
                public int compare(Double[] entry1, Double[] entry2) {

                    Double range1 = entry1[0];
                    Double range2 = entry2[0];
                    // The arguments are reversed, so the sort is descending by confidence.
                    // Arrays.sort on objects is stable, so ties keep their original row order.
                    return range2.compareTo(range1);
                }
            });

            // This caps the count at the rows still left, so the last round can move fewer than
            // numOfBestUnlabeled.
            int maxBestUnlabeled = Math.min(pre.length, numOfBestUnlabeled);
            Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];
            for (int k = 0; k < maxBestUnlabeled; k++) {
                // The predicted class is written into the row before it is added, so the labeled
                // set receives it with the pseudo-label.
                unlabeled.instance(pre[k][1].intValue()).setClassValue(pre[k][2]);
                labeled.add(unlabeled.instance(pre[k][1].intValue()));
                pointerDeleteUnlabeled[k] = pre[k][1].intValue();
            }
            // Indices are sorted and deleted from the highest down, so each deletion leaves the
            // positions of the remaining targets unchanged.
            Arrays.sort(pointerDeleteUnlabeled);
            for (int k = maxBestUnlabeled - 1; k >= 0; k--) {
                unlabeled.delete(pointerDeleteUnlabeled[k]);
            }


            System.out.println("\n\n");
            System.out.println("Labeled size = " + labeled.size());
            System.out.println("UNLabeled size = " + unlabeled.size());
        }

        // The final classifier is trained once, on the original labeled rows plus every
        // pseudo-labeled row. The member classifiers only serve to pick pseudo-labels.
        getFinalClassifier().buildClassifier(labeled);
    }

    /**
     * Maps three median values to fixed weights, giving the largest
     * weight to the middle value.
     *
     * @param median the median
     * @return the Final Weights
     */
    public static Double[] medianToWeights(Double[] median) {

        // A non-negative product means median[0] lies between the other two, ends included. For
        // {2, 1, 3}, (2-1)*(3-2) = 1, so the first value gets 0.7. When values are equal the
        // product is 0, so the earlier position wins.
        if ((median[0] - median[1]) * (median[2] - median[0]) >= 0)/*A is middle*/ {
            return new Double[]{0.7, 0.15, 0.15};


        } else if (((median[1] - median[0]) * (median[2] - median[1])) >= 0)/*B is middle*/ {

            return new Double[]{0.15, 0.7, 0.15};

        }
        // This is reached only when neither of the first two is in the middle, so the third one
        // is.
        return new Double[]{0.15, 0.15, 0.7};
    }

    /**
     * Classifies the given instance with the final classifier.
     *
     * @param instance the instance to classify
     * @return the predicted class value
     * @throws Exception if the instance cannot be classified
     */
    public double classifyInstance(Instance instance)
            throws Exception {
        // Prediction uses only the final classifier, never the member classifiers.
        return getFinalClassifier().classifyInstance(instance);

    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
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
     * Sets the combination rule to use. Tags not taken from
     * TAGS_RULES are ignored.
     *
     * @param newRule the new combination rule method
     */
    public void setCombinationRule(SelectedTag newRule) {
        // The tags are compared by reference, so a SelectedTag built from any other array leaves
        // the rule unchanged.
        if (newRule.getTags() == TAGS_RULES) {
            m_CombinationRule = newRule.getSelectedTag().getID();
        }
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
     */
    public String doNotPrintModelsTipText() {
        return "Do not print the individual trees in the output";
    }

    /**
     * Set whether to ouput the individual trees or not
     *
     * @param print true if the individual trees are to be printed
     */
    public void setDoNotPrintModels(boolean print) {
        m_dontPrintModels = print;
    }

    /**
     * Get whether to ouput the individual trees or not
     *
     * @return false if the individual trees are to printed in the output
     */
    public boolean getDoNotPrintModels() {
        return m_dontPrintModels;
    }

    /**
     * Returns description of the classifier.
     *
     * @return description of the classifier as a string
     */
    public String toString() {
        // Before setClassifiers has run, no ensemble exists to describe.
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
                break;

            default:
                // MINIMUM_RANGE is the only known rule id; any other value makes toString throw.
                throw new IllegalStateException("Unknown combination rule '" +
                        m_CombinationRule + "'!");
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

        // Without -do-not-print, each member model's own description follows the summary.
        return ((resultBuilder == null) ? result : resultBuilder.toString());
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
     * @param argv the commandline options
     */
    public static void main(String[] argv) {
        runClassifier(new SSClassification(), argv);
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
     */    public String percentLabeledTipText() {
        return "The labeled ratio.";
    }

    /**
     * Set the percent labeled
     *
     * @param percentLabeled the percent labeled to use
     */
    public void setPercentLabeled(double percentLabeled) {
        m_percentLabeled = percentLabeled;
    }

    /**
     * Get the percent labeled
     *
     * @return the percent labeled
     */
    public double getPercentLabeled() {
        return m_percentLabeled;
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
     */    public String maxIterTipText() {
        return "The maximum number of iterations allowed to perform in selftrain.";
    }

    /**
     * Set the maximum number of iterations allowed to perform in selftrain.
     *
     * @param maxIter the maximum number of iterations allowed to perform in selftrain
     */
    public void setMaxIter(int maxIter) {
        m_maxIter = maxIter;
    }

    /**
     * Get the maximum number of iterations allowed to perform in selftrain.
     *
     * @return the maximum number of iterations allowed to perform in selftrain
     */
    public int getMaxIter() {
        return m_maxIter;
    }

    /** The final classifier to use */
    protected Classifier f_Classifier = new RotationForest();

    /**
     * String describing default final classifier.
     */
    protected String finalClassifierString() {

        return "weka.classifiers.meta.RotationForest";
    }

    /**
     * Default options for final classifier.
     */
    protected String[] finalClassifierOptions() {

        return new String[]{};
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
     */
    public String finalClassifierTipText() {
        return "The final classifier to be used for prediction.";
    }

    /**
     * Set the final classifier.
     *
     * @param newClassifier the final classifier to use.
     */
    public void setFinalClassifier(Classifier newClassifier) {
        f_Classifier = newClassifier;
    }

    /**
     * Get the classifier used as the classifier
     *
     * @return the classifier used as the classifier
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
     * Pre-execution operations
     *
     * @exception Exception if something goes wrong
     */
    public void preExecution() throws Exception {
        // The final classifier gets its pre-execution hook before the ensemble members do.
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).preExecution();
        }
        super.preExecution();
    }

    /**
     * Post-execution operations
     *
     * @exception Exception if something goes wrong
     */
    public void postExecution() throws Exception {
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).postExecution();
        }
        super.postExecution();
    }

}
