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
 * Class implementing a combination of active learning and semi-supervised
 * learning under a self-training scheme. The first part of the data is used
 * as the labeled set, the rest as the unlabeled set. In each iteration the
 * base classifier is trained on the labeled set and the best unlabeled
 * instances are moved to the labeled set. Even iterations are semi-supervised
 * rounds (most confident predictions, labeled with the predicted class), odd
 * iterations are active rounds (highest entropy, labeled with their true
 * class). A final classifier is then built on the labeled set and used for
 * prediction.
 * <p>
 *
 * Valid options are:<p>
 *
 * -num-slots num <br>
 * Number of execution slots.
 * (default 1 - i.e. no parallelism)<br>
 *
 * -B classifierstring <br>
 * Classifierstring should contain the full class name of a classifier
 * followed by options to the classifier
 * (required, option should be used once for each classifier).<p>
 *
 * -R combination-rule <br>
 * The combination rule to use. <br>
 * (default: RAN) <p>
 *
 * @version $Revision: 10000 $
 */
public class CombineClassification
        extends ParallelMultipleClassifiersCombiner
        implements TechnicalInformationHandler {

    //number of classes in data
    private int numberOfClass = 0;

    /** For serialization */
    private static final long serialVersionUID = 3291055894654301318L;

    /** The `minimum range' combination rule */
    public static final int MINIMUM_RANGE = 1;
    /** The rules */
    public static final Tag[] TAGS_RULES = {
        new Tag(MINIMUM_RANGE, "RAN", "Minimum Range")};

    /** The combination rule used */
    protected int m_CombinationRule = MINIMUM_RANGE;

    /** The environment variables */
    protected transient Environment m_env;

    /** Head of the dataset structure */
    protected Instances m_structure;

    /** Only print header and model info or everything **/
    protected boolean m_dontPrintModels = false;

    /** Max iterations **/
    protected int m_maxIter = 10;

    /** The ratio-percentage labeled **/
    protected double m_percentLabeled = 0.25;

    /**
     * Constructor.
     */
    public CombineClassification(){
        m_env = Environment.getSystemWide();

        // The default base classifier is a RotationForest, separate from the RotationForest that
        // f_Classifier starts with.
        Classifier[] defaultClassifiers = {new weka.classifiers.meta.RotationForest()};
        setClassifiers(defaultClassifiers);
    }

    /**
     * Returns a string describing classifier
     * @return a description suitable for
     * displaying in the explorer/experimenter gui
     */
    public String globalInfo() {

        return   "Class implementing Active & Semi-supervised learning Combination scheme.\n\n"
                + "For more information see:\n\n"
                + getTechnicalInformation().toString();
    }

    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options.
     */
    @Override
    public Enumeration<Option> listOptions() {

        Vector<Option> result = new Vector<Option>();

        result.addElement(
                new Option("\tNumber of execution slots.\n" +
                        "\t(default 1 - i.e. no parallelism)",
                        "num-slots", 1, "-num-slots <num>"));

        result.addElement(
                new Option(
                        "\tFull class name of classifier to include, " +
                                "followed" + "\n" + "\tby scheme options. May be " +
                                "specified multiple times.\n" +
                                "\t(default: -B \"weka.classifiers.meta.RotationForest\")",
                                "B", 1,
                                "-B <classifier specification>"));

        // collect command line options from supported metalearners
        class Temp extends AbstractClassifier {
            @Override
            public void buildClassifier(Instances ins) throws Exception {}
        }

        // AbstractClassifier is abstract, so the empty local subclass Temp serves only to collect
        // the options every classifier shares.
        result.addAll(Collections.list(new Temp().listOptions()));

        result.addElement(new Option("\tThe combination rule to use (unused for now)\n"
                + "\t(default: " + "RAN)", "R", 1,
                "-R " + Tag.toOptionList(TAGS_RULES)));

        result.addElement(new Option(
                "\tThe maximum number of iterations allowed to perform in selftrain.\n" + "\t(default: "
                        + "10)", "M", 1, "-M <num>"));

        result.addElement(new Option(
                "\tThe labeled ratio.\n" + "\t(default: "
                        + "0.25)", "L", 1, "-L <num>"));

        result.addElement(new Option(
                "\tSuppress the printing of the individual models in the output",
                "do-not-print", 1, "-do-not-print"));

        result.addElement(new Option(
                "\tFull name of final classifier.\n"
                        + "\t(default: " + finalClassifierString() + (finalClassifierOptions().length>0 ? " with options "+Utils.joinOptions(finalClassifierOptions())+")" : ")"),
                "W", 1, "-W"));

        return result.elements();
    }


    /**
     * Gets the options
     *
     * @return an array of strings describing the options to this classifier
     */
    @Override
    public String[] getOptions() {

        Vector<String> result = new Vector<String>();

        String[] options = super.getOptions();
        for (int i = 0; i < options.length; i++){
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
        String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();
        if (finalClassifierOptions.length > 0) {
            // "--" marks where the final classifier's own options start, and setOptions splits
            // them off at the same marker.
            result.add("--");
            Collections.addAll(result, finalClassifierOptions);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Parses a given list of options.
     *
     * <p/>
     *
     * <!-- options-start --> <!-- options-end -->
     *
     * @param options
     *            the list of options as an array of strings
     * @throws Exception
     *             if an option is not supported
     */
    @Override
    public void setOptions(String[] options) throws Exception {

        // final classifier
        String finalClassifierName = Utils.getOption('W', options);
        if (finalClassifierName.length() > 0) {
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
        }
        else{
            setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
            // partitionOptions takes the options after "--", as getOptions writes them, for the
            // final classifier and removes them from the array. It must therefore run before
            // super.setOptions parses the rest. Without "--" options, the defaults from
            // finalClassifierOptions() apply.
            String[] fClassifierOptions = Utils.partitionOptions(options);
            if(fClassifierOptions.length>0)
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
            else
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), finalClassifierOptions()));
        }

        // An absent -R, -M or -L resets its value to the default rather than keeping the current
        // one.
        String tmpStr = Utils.getOption('R', options);
        if (tmpStr.length() != 0)
            setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
        else
            setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));

        String maxIter = Utils.getOption('M', options);
        if (maxIter.length() != 0)
            setMaxIter(Integer.parseInt(maxIter));
        else
            setMaxIter(10);

        String percentLabeled = Utils.getOption('L', options);
        if (percentLabeled.length() != 0)
            setPercentLabeled(Double.parseDouble(percentLabeled));
        else
            setPercentLabeled(0.25);

        setDoNotPrintModels(Utils.getFlag("do-not-print", options));

        // This runs last, after this class has taken its own options, so the base class parses
        // only what is left.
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
        TechnicalInformation result;

        result =
                new TechnicalInformation(TechnicalInformation.Type.ARTICLE);
        result.setValue(
                TechnicalInformation.Field.AUTHOR,
                "A. Author,B. Writer,C. Scholar, D. Researcher & E. Analyst");
        result.setValue(
                TechnicalInformation.Field.TITLE,
                "Combination of Active Learning and Semi-supervised learning under a Self-training Scheme");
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
    @Override
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();
        // Only nominal classes are allowed, because the rounds score class distributions and
        // assign class indices.
        result.disableDependency(Capabilities.Capability.NUMERIC_CLASS);
        result.disable(Capabilities.Capability.NUMERIC_CLASS);

        return result;
    }

    /**
     * Build the classifier on the supplied data
     *
     * @param data
     *            the training data
     * @throws Exception
     *             if the classifier could not be built successfully
     */
    @Override
    public void buildClassifier(Instances data) throws Exception {
        System.out.println("m_Classifiers:"+Arrays.toString(m_Classifiers));
        System.out.println("f_Classifier:"+f_Classifier);

        // This is stored in a field so the score arrays below get one slot per class.
        numberOfClass=data.numClasses();

        // get ratios and iterations.
        double percentLabeled = m_percentLabeled;
        // Each round moves a fixed count of 0.1 × ratio × all rows, not a share of what is left.
        // With 1000 rows and ratio 0.25 that is 25 per round. With fewer than 40 rows at 0.25 it
        // is 0, so no instance moves and every round retrains on the same labeled set.
        double percentBestUnlabeledFromUnlabeled = .1;
        double percentBestUnlabeled = percentBestUnlabeledFromUnlabeled
                * percentLabeled;
        int maxIter = m_maxIter;

		/*
         * Create Lb, Ub sets and get their size
		 */
        int numLabeled, numUnlabeled, numOfBestUnlabeled;
        double[][] probabilities;
        // The ratio is a fraction, expected in [0, 1]. A negative value or one above 1 puts the
        // ranges below outside the data.
        // The labeled size is truncated to int, and the split follows row order with no shuffling.
        // The first rows become labeled and the rest unlabeled. With 10 rows and ratio 0.25,
        // numLabeled is 2 and numUnlabeled is 8.
        numLabeled = (int) (percentLabeled * data.numInstances());
        numUnlabeled = data.numInstances() - numLabeled;
        // how many of the best unlabeled instances are moved to the labeled set every round
        numOfBestUnlabeled = (int) (percentBestUnlabeled * data.numInstances());

        Instances labeled = new Instances(data, 0, numLabeled);
        // Only the labeled part drops rows with a missing class. Unlabeled rows keep their class
        // values.
        labeled.deleteWithMissingClass();//delete instances without a class label
        Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);


        // Rounds alternate by parity: an even i is a semi-supervised round and an odd i is an
        // active round, so the default of 10 gives five of each. The loop also stops once
        // unlabeled is empty. With maxIter ≤ 0 or ratio 1.0 it never runs, and the final
        // classifier is trained on the initial labeled rows only.
        for (int i = 0; i < maxIter && unlabeled.size() > 0; i++) {// Repeat for maxIter or while Ub is not empty
            // Each row is [score, position in unlabeled, class to assign]. The position is stored
            // as a Double so the whole row sorts as one.
            Double pre[][] = new Double[unlabeled.size()][3];// score, instance id, class value

            probabilities=new double[unlabeled.size()][numberOfClass];

            // The base classifiers are retrained on the labeled set as it has grown so far.
            super.buildClassifier(labeled);// new classifiers for this round
            try {
                super.buildClassifiers(labeled);// new classifiers for this round
            }catch (Exception e ){
                // This rethrows the base learners' "all class values are the same" failure with a
                // hint, since a small labeled ratio can leave only one class among the labeled
                // rows.
                if (String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")){
                    throw new Exception(e.getMessage()+"\nTry increasing labeled ratio!");
                }else
                    throw e;
            }
            if (i % 2 == 0){// Semi round
                System.out.println("Semi round!");
                for (int j = 0; j < unlabeled.numInstances(); j++) {
                    pre[j][1] = (double) j; // instance id
                    // Only the first base classifier scores instances. Any further base
                    // classifiers are built each round but not consulted.
                    pre[j][2] = getClassifier(0).classifyInstance(unlabeled.instance(j));

                    // score is the highest class probability
                    if(numberOfClass>0 )
                        try {
                            probabilities[j]=getClassifier(0).distributionForInstance(unlabeled.instance(j));
                            // The score is the largest class probability. A row whose
                            // probabilities are all 0 scores 0.0.
                            double maxProb=0.0;
                            for (int m = 0; m < numberOfClass; m++) {
                                if ( maxProb < probabilities[j][m])
                                    maxProb=probabilities[j][m];
                            }
                            pre[j][0] = (maxProb);

                        }catch (Exception ex){
                            System.out.println("\n"+"Error "+ ex.getMessage());
                            // A failure while scoring propagates out of buildClassifier.
                            throw ex;
                        }
                }
            }else {//Active round
                System.out.println("Active round!");
                for (int j = 0; j < unlabeled.numInstances(); j++) {
                    pre[j][1] = (double) j; // instance id
                    // Active rounds assign the row's own class value, so the unlabeled rows must
                    // carry real labels even though semi rounds ignore them.
                    pre[j][2] = unlabeled.instance(j).classValue();// true label
                    // score is the entropy of the normalized class distribution
                    if(numberOfClass>0 )
                        try {
                            probabilities[j]=getClassifier(0).distributionForInstance(unlabeled.instance(j));

                            double entropy = 0.0d;
                            // The distribution is normalised by its total before taking base-2
                            // entropy. Zero terms are skipped because 0 × log 0 would give NaN.
                            // For example, [0.5, 0.5] scores 1.0, [0.9, 0.1] about 0.47 and [1, 0]
                            // scores 0, so the least certain rows rank first.
                            double totalProb = 0.0d;
                            for (int k = 0; k < numberOfClass; k++)
                                totalProb += probabilities[j][k];
                            for (int k = 0; k < numberOfClass; k++)
                                if (probabilities[j][k] / totalProb > 0.0)
                                    entropy -= probabilities[j][k] / totalProb
                                            * (Math.log(probabilities[j][k] / totalProb) / Math.log(2.0));
                            if ( Double.isNaN(entropy)){
                                System.out.println("NaN: "+Arrays.toString(probabilities[j]));
                                System.out.println("inst: "+unlabeled.instance(j));
                                throw new Exception("NaN entropy");
                            }
                            for (int k = 0; k < numberOfClass; k++)
                                probabilities[j][k] = entropy;

                            pre[j][0] = entropy;
                        }catch (Exception ex){
                            System.out.println("\n"+"Error "+ ex.getMessage());
                            throw ex;
                        }
                }
            }
            //sort by score, descending
            Arrays.sort(pre, new Comparator<Double[]>() {
                @Override
                public int compare(final Double[] entry1, final Double[] entry2) {
                    final Double range1 = entry1[0];
                    final Double range2 = entry2[0];
                    // The arguments are swapped to sort by score in descending order. Arrays.sort
                    // on objects is stable, so equal scores keep their order, lower position
                    // first. A null score, left when numberOfClass is 0, throws here.
                    return range2.compareTo(range1);
                }
            });
            // Add best U to labeled set, label them and delete from U
            int maxBestUnlabeled = Math.min(pre.length, numOfBestUnlabeled);
            // maxBestUnlabeled caps the move at the rows left, so the last round may move fewer
            // than numOfBestUnlabeled.
            Integer[] pointerDeleteUnlabeled = new Integer[maxBestUnlabeled];
            for (int k = 0; k < maxBestUnlabeled; k++) {
                // pre[k][1] is the instance's position in unlabeled when it was scored. Nothing is
                // deleted until this loop ends, so these positions stay valid. The class is set
                // before the add, so the instance joins the labeled set with this round's label:
                // the prediction in a semi round, or its own class value in an active round.
                unlabeled.instance(pre[k][1].intValue()).setClassValue(pre[k][2]);
                labeled.add(unlabeled.instance(pre[k][1].intValue()));
                pointerDeleteUnlabeled[k] = pre[k][1].intValue();
            }
            // Delete labeled from Unlabeled Set
            Arrays.sort(pointerDeleteUnlabeled);
            // The positions in pointerDeleteUnlabeled were taken before any deletion. They are
            // sorted ascending and removed from the highest down. Removing 3 before 7 would shift
            // the instance at 7 to 6, and the wrong row would go.
            for (int k = maxBestUnlabeled - 1; k >= 0; k--) {
                unlabeled.delete(pointerDeleteUnlabeled[k]);
            }
            System.out.println("\n\n");
            System.out.println("Labeled size = " + labeled.size());
            System.out.println("UNLabeled size = " + unlabeled.size());

        }
        //build final classifier with labeled data
        getFinalClassifier().buildClassifier(labeled);
    }

    /**
     * Gives weight 0.7 to whichever of the three values is the median and 0.15 to each of the
     * others, so the weights sum to 1.0. (a-b)*(c-a) ≥ 0 holds exactly when a lies between b and
     * c. Ties favour the earlier position, so [2, 2, 5] puts the weight on index 0 and [1, 3, 2]
     * on index 2. The array needs at least three non-null entries.
     */
    public static Double[] medianToWeights(Double[] median){
        //if the first value lies between the other two -> [.7 .15 .15]
        if ((((median[0]-median[1])*(median[2]-median[0]))>=0))
            return new Double[]{.7d, .15d, .15d};

        //if the second value lies between the other two -> [.15 .7 .15]
        if (((median[1]-median[0])*(median[2]-median[1]))>=0)
            return new Double[]{.15d, .7d, .15d};

        //otherwise -> [.15 .15 .7]
        return new Double[]{.15d, .15d, .7d};
    }


    /**
     * Classifies the given instance using the final classifier.
     *
     * @param instance the instance to be classified
     * @return the predicted class for the instance
     * @throws Exception if the instance can't be classified
     */
    @Override
    public double classifyInstance(Instance instance) throws Exception {
        // Prediction uses only the final classifier, trained on the grown labeled set. The base
        // classifiers take no part.
        return getFinalClassifier().classifyInstance(instance) ;
    }

    /**
     * Returns the tip text for this property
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
    public SelectedTag getCombinationRule(){

        return new SelectedTag(m_CombinationRule, TAGS_RULES);
    }

    /**
     * Sets the combination rule to use. Tags not taken from TAGS_RULES
     * will be ignored.
     *
     * @param newRule the combination rule method to use
     */
    public void setCombinationRule(SelectedTag newRule) {

        // Tags are compared by reference. A SelectedTag built on any array other than TAGS_RULES
        // is ignored without notice, even if its contents are equal.
        if (newRule.getTags() == TAGS_RULES){
            m_CombinationRule = newRule.getSelectedTag().getID();
        }
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     *         displaying in the explorer/experimenter gui
     */
    public String doNotPrintModelsTipText() {
        return "Do not print the individual trees in the output";
    }

    /**
     * Suppresses/enables the printing of the built trees.
     *
     * @param print whether or not to print the trees
     */
    public void setDoNotPrintModels(boolean print) {
        m_dontPrintModels = print;
    }
    /**
     * Gets whether or not to only print header and model info.
     *
     * @return <code>true</code> if only the header and model info is to be
     *         printed.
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

        if (m_Classifiers == null)
            return "SSClassification: No model built yet.";

        String result = "SSClassification combines";
        result += " the prediction range of these base learners:\n";


        for (int i = 0; i < m_Classifiers.length; i++){
            result += '\t' + getClassifierSpec(i) + '\n';
        }

        result += "using the (unused for now) '";

        switch (m_CombinationRule){
            case MINIMUM_RANGE:
                result += "Minimum Range";
                break;
            default:
                throw new IllegalStateException(
                        "Unknown combination rule '" + m_CombinationRule + "'!");
        }
        result += "' combination rule \n";

        StringBuilder text = null;

        // The listing covers the base classifiers only. The final classifier is not printed.
        if (!m_dontPrintModels) {
            text = new StringBuilder();
            text.append(result).append("\nAll the models:\n\n");
            for (Classifier c : m_Classifiers) {
                text.append(c).append("\n");
            }
        }

        return text == null ? result : text.toString();
    }

    /**
     * Returns the revision string.
     *
     * @return		the revision
     */
    @Override
    public String getRevision() {
        return RevisionUtils.extract("$Revision: 10000 $");
    }

    /**
     * Main method for testing this class.
     *
     * @param argv the command-line options
     */
    public static void main(String[] argv) {
        runClassifier(new CombineClassification(), argv);
    }

    /**
     * @return a string to describe the <code>m_percentLabeled</code>.
     */
    public String percentLabeledTipText() {
        return "The labeled ratio.";
    }

    /**
     * Set the m_percentLabeled.
     *
     * @param percentLabeled the m_percentLabeled to set
     */
    public void setPercentLabeled(double percentLabeled) {
        this.m_percentLabeled = percentLabeled;
    }

    /**
     * Get the <code>m_percentLabeled</code>.
     *
     * @return the m_percentLabeled.
     */
    public double getPercentLabeled() {
        return m_percentLabeled;
    }

    /**
     * @return a string to describe the <code>m_maxIter</code>.
     */
    public String maxIterTipText() {
        return "The maximum number of iterations allowed to perform in selftrain.";
    }

    /**
     * Set the <code>m_maxIter</code>.
     *
     * @param maxIter the maxIter to set to
     */
    public void setMaxIter(int maxIter) {
        this.m_maxIter = maxIter;
    }

    /**
     * Get the <code>maxIter</code>.
     *
     * @return the maxIter
     */
    public int getMaxIter() {
        return m_maxIter;
    }


    /**
     * The final classifier to use, built after self-training.
     */
    protected Classifier f_Classifier = new weka.classifiers.meta.RotationForest();

    /**
     * Returns the default class spec for the final classifier, if the user doesn't change it.
     *
     * @return the default classification classes specification string
     */
    protected String finalClassifierString() {
        // This must name the same class as the initializer of f_Classifier, because setOptions
        // rebuilds the default from this string when -W is absent.
        return "weka.classifiers.meta.RotationForest";
    }

    /**
     * Returns the default options of the final classifier
     *
     * @return the default options of the final classifier.
     */
    protected String[] finalClassifierOptions(){
        return new String[0];
    }

    /**
     * Returns the tip text for this property.
     *
     * @return tip text for this property suitable for
     *         displaying in the explorer/experimenter gui
     */
    public String finalClassifierTipText() {
        return "The final classifier to be used for prediction.";
    }

    /**
     * Sets the classifier for classification.
     *
     * @param newClassifier the learner to be used
     */
    public void setFinalClassifier(Classifier newClassifier) {
        f_Classifier = newClassifier;
    }

    /**
     * Gets the classifier used for classification.
     *
     * @return the learner to be used as the classifier
     */
    public Classifier getFinalClassifier() {
        return f_Classifier;
    }

    /**
     * Gets a string describing the final classifier with options.
     *
     * @return a string describing the final classifier and its options.
     */
    protected String getFinalClassifierSpec() {
        Classifier c = getFinalClassifier();
        return c.getClass().getName() + " "
                + Utils.joinOptions(((OptionHandler) c).getOptions());
    }

    // ===============
    // Inherited info
    // ===============

    /**
     * what preExecution tasks to do.
     *
     * @exception Exception if there is a problem during pre-execution.
     */
    @Override
    public void preExecution() throws Exception {
        // The final classifier's pre-execution hook runs before that of the base classifiers.
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).preExecution();
        }
        super.preExecution();
    }

    /**
     * what postExecution tasks to do.
     *
     * @exception Exception if there is a problem during post-execution.
     */
    @Override
    public void postExecution() throws Exception {
        // The final classifier's post-execution hook runs before that of the base classifiers, in
        // the same order as preExecution.
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).postExecution();
        }
        super.postExecution();
    }
}
