package weka.classifiers.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Classifier;
import weka.classifiers.ParallelMultipleClassifiersCombiner;
import weka.classifiers.trees.XGBoost;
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
 * Self-training. Each round trains the base classifiers on the labeled set and moves the unlabeled
 * rows predicted with the most confidence into it, using their predicted classes. The final
 * classifier is then trained on the grown labeled set.
 */
public class SelfXGBoost extends ParallelMultipleClassifiersCombiner implements TechnicalInformationHandler {

    /**
     * Set from the data at each buildClassifier call; it sizes the probability rows.
     */
    private int numberOfClass = 0;
    /**
     * For serialization
     */
    private static final long serialVersionUID = 3291055894654301318L;

    /** Minimum Range */
    public static final int MINIMUM_RANGE = 1;

    /** The combination rules */
    public static final Tag[] TAGS_RULES = {new Tag(MINIMUM_RANGE, "RAN", "Minimum Range") };

    protected int m_CombinationRule = MINIMUM_RANGE;
    
    protected transient Environment m_env = Environment.getSystemWide();

    protected Instances m_structure;

    protected boolean m_dontPrintModels;

    protected int m_maxIter = 10;
    //SelfTrain Parameters (maximum Iterations δ , labeled ratio l).

    protected double m_percentLabeled = 0.25;
    //Labeled ratio, default value = 0.25

    /**
     * Constructor.
     */
    public SelfXGBoost() { 
        XGBoost xgb = new XGBoost();
        // A failure here is only printed; construction still completes with this XGBoost as the
        // sole base classifier.
        try {
            xgb.setOptions(Utils.splitOptions("-force-probability-distribution -num_round 20 -objective multi:softprob"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Classifier[] defaultClassifiers = { xgb};
        setClassifiers(defaultClassifiers);
    }

    /**
     * Returns a string describing classifier
     * 
     * @return a description suitable for displaying in the explorer/experimenter
     *         gui
     */
    public String globalInfo() {

        return "Class implementing Semi-supervised Self-XGBoost classification.\n\n"
        + "For more information see:\n\n" + getTechnicalInformation().toString();
    }

    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options.
     */
    @Override
    public Enumeration<Option> listOptions() {
        Vector<Option> result;

        result = new Vector<>();

        result.addElement(new Option("\tNumber of execution slots.\n" + "\t(default 1 - i.e. no parallelism)",
        "num-slots", 1, "-num-slots <num>"));

        result.addElement(new Option(
        "\tFull class name of classifier to include, " + "followed\n"
        + "\tby scheme options. May be specified multiple times.\n"
        + "\t(default: -B \"weka.classifiers.trees.XGBoost "
        + "-force-probability-distribution -num_round 20 -objective multi:softprob" + "\")",
        "B", 1, "-B <classifier specification>"));

        // Local no-op subclass, used only to collect the generic options AbstractClassifier
        // declares.
        class Temp extends AbstractClassifier {
            @Override
            public void buildClassifier(Instances data) throws Exception {
            }
        }

        result.addAll(Collections.list(new Temp().listOptions()));

        result.addElement(new Option("\tThe combination rule to use (unused for now)\n" + "\t(default: RAN)", "R", 1,
        "-R " + Tag.toOptionList(TAGS_RULES)));
        result.addElement(new Option("\tThe maximum number of iterations "
                + "allowed to perform in selftrain.\n" + "\t(default: 10)", "M", 1, "-M <num>"));

        result.addElement(new Option("\tThe labeled ratio.\n" + "\t(default: 0.25)", "L", 1, "-L <num>"));

        result.addElement(new Option("\tSuppress the printing of the individual models in the output",
        "do-not-print", 1, "-do-not-print"));

        result.addElement(new Option("\tFull name of final classifier.\n" + "\t(default: " + finalClassifierString()
        + (finalClassifierOptions().length > 0 ? " with options " + Utils.joinOptions(finalClassifierOptions()) + ")"
        : ")"), "W", 1, "-W"));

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

        // The cast requires the final classifier to implement OptionHandler;
        // getFinalClassifierSpec has the same requirement.
        String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
        if (finalClassifierOptions.length > 0) {
            // Final classifier options go after "--" so setOptions reads them back through
            // partitionOptions.
            result.add("--");
            Collections.addAll(result, finalClassifierOptions);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Parses the options for this object.
     * @param options key=value pair options.
     * @exception Exception if something goes wrong
     */
    @Override
    public void setOptions(String[] options) throws Exception {
        // Utils.getOption removes each option it reads, and partitionOptions takes everything
        // after "--". The super.setOptions call at the end therefore sees only what is left.
        String finalClassifierName = Utils.getOption('W', options);
        if (finalClassifierName.length() > 0) {
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
            // The second call supplies the options that follow "--".
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
        } else {
            // With no -W, the final classifier is the class named by finalClassifierString(). It
            // is configured from the "--" options if any were given, otherwise from
            // finalClassifierOptions().
            setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
            String[] fClassifierOptions = Utils.partitionOptions(options);
            if (fClassifierOptions.length > 0) {
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
            } else {
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions()));
            }
        }

        String tmpStr = Utils.getOption('R', options);
        if (tmpStr.length() != 0) {
            setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
        } else {
            setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));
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
            // The defaults 10 and 0.25 match the field initializers, so an omitted option resets
            // to them.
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
    @Override
    public TechnicalInformation getTechnicalInformation() {
        TechnicalInformation result = new TechnicalInformation(Type.ARTICLE);
        result.setValue(Field.AUTHOR, "A. Author, B. Author, C. Author, D. Author & E. Author");
        result.setValue(Field.TITLE, "Self-trained eXtreme Gradient Boosting Trees.");
        result.setValue(Field.JOURNAL, "Submitted");
        result.setValue(Field.VOLUME, "XX");
        result.setValue(Field.NUMBER, "X");
        result.setValue(Field.PAGES, "XX-XX");
        result.setValue(Field.YEAR, "2019");
        result.setValue(Field.PUBLISHER, "Submitted");

        return result;
    }

    /**
     * Returns default capabilities of the classifier.
     *
     * @return the capabilities of this classifier
     */
    @Override
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();
        // Numeric classes are refused both directly and as a dependency, which leaves
        // nominal-class learning.
        result.disableDependency(Capability.NUMERIC_CLASS);

        result.disable(Capability.NUMERIC_CLASS);

        return result;
    }

    /**
     * Builds the classifiers.
     *
     * @param data the training data to be used for generating the boosted
     *            classifier.
     * @throws Exception if the classifier could not be built successfully
     */
    @Override
    public void buildClassifier(Instances data) throws Exception {

        System.out.println("m_Classifiers:" + Arrays.toString(m_Classifiers));
        System.out.println("f_Classifier:" + f_Classifier);
        numberOfClass = data.numClasses();
        /*Main procedure of the self-training algorithm*/
        double percentLabeled = m_percentLabeled;

        double maxPercentUnlabeledFromLabeled = 0.1;
        double percentBestUnlabeled = maxPercentUnlabeledFromLabeled * percentLabeled;

        int maxIter = m_maxIter;

        // The labeled size truncates toward zero, and rows are taken in data order with no
        // shuffling. With 101 rows at 0.25, labeled is 25 (from 25.25) and unlabeled the other 76.
        int numLabeled = (int) (percentLabeled * data.numInstances());

        int numUnlabeled = data.numInstances() - numLabeled;

        // Rows moved per round are 10% of the labeled ratio times all rows. For example, 100 rows
        // at 0.25 gives 0.025*100 = 2.5, truncated to 2. Below 40 rows at the default ratio this
        // is 0, so nothing moves and the loop runs all maxIter rounds.
        int numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());

        // Split the data into an initial labeled part and an unlabeled part
        Instances labeled = new Instances(data, 0, numLabeled);
        // Rows with a missing class are dropped only from the labeled part. The unlabeled part
        // keeps its rows whatever their class values.
        labeled.deleteWithMissingClass();

        Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);

        // Stops early once every unlabeled instance has been moved.
        for (int i = 0; i < maxIter && unlabeled.size() > 0; i++) {

            /*Build the base classifiers on the labeled data*/
            Double[][] pre = new Double[unlabeled.size()][3];// entry=[Max Probability,pointer, predict]
            double[][] probabilities = new double[unlabeled.size()][numberOfClass];

            // Only an "all class values are the same" failure from the second call gets the hint
            // about the labeled ratio. Anything thrown by this call propagates unchanged.
            super.buildClassifier(labeled);
            try {

                super.buildClassifiers(labeled);
            } catch (Exception e) {
                if (String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")) {
                    throw new Exception(e.getMessage() + "\nTry increasing labeled ratio!");
                } else {
                    throw e;
                }
            }

            /*Predict a label and its confidence (maximum class probability) for each unlabeled instance.*/
            for (int j = 0; j < unlabeled.numInstances(); j++) {

                pre[j][1] = (double) j;
                // Pseudo-labels and confidences come only from the first base classifier, however
                // many -B classifiers are configured.
                pre[j][2] = getClassifier(0).classifyInstance(unlabeled.instance(j));
                if (numberOfClass > 0) {
                    try {

                        probabilities[j] = getClassifier(0).distributionForInstance(unlabeled.instance(j));

                        // Starting at 0 means an all-zero distribution gives confidence 0 and
                        // sorts last.
                        double maxProb = 0;

                        for (int m = 0; m < numberOfClass; m++) {
                            if (maxProb < probabilities[j][m]) {
                                maxProb = probabilities[j][m];
                            }
                        }  
                        //The max probability
                        pre[j][0] = maxProb;
                    } catch (Exception ex) {
                        System.out.println("\nError " + ex.getMessage());
                        // A failure to obtain a distribution reaches the caller.
                        throw ex;
                    }

                }  

                                                                                                       
            }

            /*Sort by descending Max Probability*/
            Arrays.sort(pre, new Comparator<Double[]>() {
                @Override
                public int compare(final Double[] entry1, final Double[] entry2) {
                    final Double range1 = entry1[0];
                    final Double range2 = entry2[0];
                    // Swapped arguments give descending confidence. Arrays.sort on objects is
                    // stable, so ties keep the lower original index first.
                    return range2.compareTo(range1);
                }
            }); 
            //获取percentBestUnlabeled最优部分
            int maxBestUnlabeled = Math.min(pre.length, numOfBestUnlabeled);

            Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];

            for (int k = 0; k < maxBestUnlabeled; k++) {

                // The class is set before add, so the instance appended to labeled carries the
                // predicted label.
                unlabeled.instance(pre[k][1].intValue()).setClassValue(pre[k][2]);

                labeled.add(unlabeled.instance(pre[k][1].intValue()));

                pointerDeleteUnlabeled[k] = pre[k][1].intValue();

            }

            //delete from the highest index down so the remaining indices stay valid
            Arrays.sort(pointerDeleteUnlabeled);

            for (int k = maxBestUnlabeled - 1; k >= 0; k--) {

                unlabeled.delete(pointerDeleteUnlabeled[k]);

            }

            System.out.println("\n\n");

            System.out.println("Labeled size = " + labeled.size());

            System.out.println("UNLabeled size = " + unlabeled.size());
        } 

        //Construct the final classifier
        getFinalClassifier().buildClassifier(labeled);
    }

    /**
     * Maps three values to weights, giving 0.7 to the median value and 0.15 to
     * the other two.
     */

    public static Double[] medianToWeights(Double[] median) {

        // (a-b)*(c-a) >= 0 holds when a lies between b and c, ends included. For {3,1,5},
        // (3-1)*(5-3) = 4, so index 0 gets 0.7. Ties such as {2,2,5} give 0 and also pick index 0.
        // Null entries throw on unboxing.
        if ((median[0] - median[1]) * (median[2] - median[0]) >= 0) {

            return new Double[] {0.7, 0.15, 0.15};

        } else if ((median[1] - median[0]) * (median[2] - median[1]) >= 0) {

            return new Double[] {0.15, 0.7, 0.15};

        } else {

            return new Double[] {0.15, 0.15, 0.7};

        }

    }

    /**
     * Classifies the instance with the final classifier.
     *
     * @param instance the instance to be classified
     * @return the predicted class value
     * @throws Exception if the instance could not be classified
     */
    @Override
    public double classifyInstance(Instance instance) throws Exception {

        // Prediction uses only the final classifier, trained on the grown labeled set. The base
        // classifiers serve only to pick pseudo-labels during training.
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
     * Sets the combination rule to use. Tags not taken from TAGS_RULES are
     * ignored.
     *
     * @param newRule the new combination rule method
     */

    public void setCombinationRule(SelectedTag newRule) {

        // Identity comparison: a SelectedTag built on any other Tag array, even one with equal
        // contents, is ignored.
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

    public void setDoNotPrintModels(boolean print) {

        m_dontPrintModels = print;
    }
    
    public boolean getDoNotPrintModels() {
        return m_dontPrintModels;
    }

    /**
     * Returns a description of the classifier.
     * 
     * @return a description of the classifier as a string.
     */

    @Override
    public String toString() {

        // No base classifiers means nothing to describe yet.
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

            // Only MINIMUM_RANGE exists, so this throws only if m_CombinationRule was set other
            // than through setCombinationRule.
            default:
            throw new IllegalStateException("Unknown combination rule " +
                    "'" + m_CombinationRule + "'!");

        }
        result += "' combination rule \n";

        StringBuilder resultBuilder = null;
        
        // Leaving the models out returns just the header text.
        if (!m_dontPrintModels) {
            resultBuilder = new StringBuilder();
            resultBuilder.append(result).append("\nAll the models:\n\n");

            for (Classifier c : m_Classifiers) {
                resultBuilder.append(c).append("\n");
            }
        }

        return resultBuilder == null ? result : resultBuilder.toString();
    }

    @Override
    public String getRevision() {

        return RevisionUtils.extract("$Revision: 10000 $");

    }

    /**
     * Main method for testing this class.
     * 
     * @param argv should contain the following arguments: -t training file [-T
     *          test file] [-c class index]
     */

    public static void main(String[] argv) {
        runClassifier(new SelfXGBoost(), argv);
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

    /**
     * Until setOptions runs, the final classifier is an XGBoost with its own default options, not
     * those of finalClassifierOptions().
     */
    protected Classifier f_Classifier = new XGBoost();

    protected String finalClassifierString() {

        return "weka.classifiers.trees.XGBoost";

    }

    protected String[] finalClassifierOptions() {

        String[] str = new String[5];
        str[0] = "-force-probability-distribution";
        str[1] = "-num_round";
        str[2] = "20";
        str[3] = "-objective";
        str[4] = "multi:softprob";
        return str;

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

    public void setFinalClassifier(Classifier newClassifier) {

        f_Classifier = newClassifier;
    }

    public Classifier getFinalClassifier() {
        return f_Classifier;
    }

    protected String getFinalClassifierSpec() {

        Classifier c = getFinalClassifier();
        return c.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) c).getOptions());

    }

    /**
     * Method to execute code prior to commencement of the core computation of the
     * classifier. Will be called after things like environment variable setup.
     * Subclasses should call super.preExecution().
     *
     * @throws Exception if the pre-execution code fails.
     */
    @Override
    public void preExecution() throws Exception {
        // The final classifier's hook runs before the one in super.
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).preExecution();
        }

        super.preExecution();
    }

    /**
     * Method to execute code after termination of the core computation of the
     * classifier. Will be called after things like evalutaion metrics are computed.
     * Subclasses should call super.postExecution()
     *
     * @throws Exception if the post-execution code fails.
     */
    @Override
    public void postExecution() throws Exception {
        // Same order as preExecution: the final classifier first, then super.
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).postExecution();
        }

        super.postExecution();
    }
}
