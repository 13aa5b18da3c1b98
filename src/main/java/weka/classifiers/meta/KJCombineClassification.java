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

/**
 * Self-training and active-learning combiner. The first percentLabeled share of the data is the
 * labeled set. Each round the base classifiers are trained on it and rows are moved in from the
 * rest by per-class quotas. At the end the final classifier (-W) is trained on the grown set, and
 * classifyInstance delegates to it.
 */
public class KJCombineClassification
        extends
        ParallelMultipleClassifiersCombiner
        implements
        TechnicalInformationHandler {

    /**
     * Number of class values of the data last passed to buildClassifier; 0 before any build.
     */
    private int numberOfClass = 0;

    /** for serialization */
    private static final long serialVersionUID = 3291055894654301318L;

    /** The Minimum Range rule. */
    public static final int MINIMUM_RANGE = 1;

    /** The combination rules. */
    public static final Tag[] TAGS_RULES = { new Tag(MINIMUM_RANGE, "RAN", "Minimum Range") };

    /** The Combination rule used */
    protected int m_CombinationRule =  MINIMUM_RANGE;

    protected transient Environment m_env;

    protected Instances m_structure;

    protected boolean m_dontPrintModels;

    /* The number of maximum iteration required */
    protected int m_maxIter = 10;

    protected double m_percentLabeled = 0.25;


    /**
     * Constructor.
     */
    public KJCombineClassification() {

        m_env = Environment.getSystemWide();

        // buildClassifier ranks with getClassifier(0) only, so the list must hold at least one
        // classifier.
        Classifier[] defaultClassifiers = { new RotationForest() };
        setClassifiers(defaultClassifiers);

    }

    /**
     * Returns a string describing this classifier.
     *
     * @return a description suitable for displaying in the explorer/experimenter gui
     */
    public String globalInfo() {
        return "Class implementing semi-supervised classification.\n\n" + "For more information see:\n\n"
                + getTechnicalInformation().toString();
    }

    @Override
    public Enumeration<Option> listOptions() {

        Vector<Option> result;
        Enumeration en;

        result = new Vector<Option>();

        result.addElement(new Option("\tNumber of execution slots.\n" + "\t(default 1 - i.e. no parallelism)",
                "num-slots", 1, "-num-slots <num>"));
        result.addElement(new Option("\tFull class name of classifier to include, " + "followed\n"
                + "\tby scheme options. May be specified multiple times.\n"
                + "\t(default: -B \"weka.classifiers.meta.RotationForest\")", "B", 1, "-B <classifier specification>"));

        // Create a temp classifier
        final class Temp
                extends
                AbstractClassifier {
            public void buildClassifier(Instances data) {
            }
        }
        // A local AbstractClassifier subclass supplies only the general options, since -B and
        // -num-slots are listed by hand above.
        en = ((new Temp()).listOptions());
        while (en.hasMoreElements()) {
            // Collections.list drains the enumeration, so this body runs once.
            result.addAll(Collections.list(en));
        }

        result.addElement(new Option("\tThe combination rule to use (unused for now)\n" + "\t(default: RAN)", "R", 1,
                "-R " + Tag.toOptionList(TAGS_RULES)));
        result.addElement(new Option("\tThe maximum number of iterations allowed to perform in selftrain.\n"
                + "\t(default: " + 10 + ")", "M", 1, "-M " + "<num>"));
        result.addElement(new Option("\tThe labeled ratio.\n" + "\t(default: " + 0.25 + ")", "L", 1, "-L " + "<num>"));
        result.addElement(new Option("\tSuppress the printing of the individual models in the output",
                "do-not-print", 1, "-do-not-print"));
        result.addElement(new Option("\tFull name of final classifier.\n" + "\t(default: " + finalClassifierString()
                + (finalClassifierOptions().length > 0 ? " with options " + Utils.joinOptions(finalClassifierOptions())
                        + ")" : ")"), "W", 1, "-W"));

        return result.elements();
    }

    /**
     * Gets the current options.
     *
     * @return option array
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

        // The cast requires the final classifier to implement OptionHandler. Its options are
        // written after "--" so setOptions can return them through partitionOptions.
        String[] finalClassifierOptions = ((OptionHandler) f_Classifier).getOptions();

        if (finalClassifierOptions.length > 0) {
            result.add("--");
            Collections.addAll(result, finalClassifierOptions);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Parses a given list of options. <p/>
     *
     <!-- options-start --> Valid options are:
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
     *  (default: "weka.classifiers.meta.RotationForest")
     * </pre>
     *
     * <pre>
     * -R
     *  The combination rule to use
     *  (default: RAN)
     * </pre>
     *
     * <pre>
     * -do-not-check-capabilities
     *  If set, classifier capabilities are not checked before classifier is built
     *  (use with caution).
     * </pre>
     *
     * <pre>
     * -output-debug-info
     *  If set, classifier is run in debug mode and
     *  may output additional info to the console
     * </pre>
     *
     * <!-- options-end -->
     *
     * Options after -- are passed to the designated classifier.
     * <p>
     *
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */

    @Override
    public void setOptions(String[] options) throws Exception {

        // The final classifier is read first. Utils.getOption and partitionOptions remove what
        // they consume, so super.setOptions afterwards sees only -B, -num-slots and the general
        // options. Options after "--" go to the final classifier.
        String finalClassifierName = Utils.getOption('W', options);
        if (finalClassifierName.length() > 0) {
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, null));
            setFinalClassifier(AbstractClassifier.forName(finalClassifierName, Utils.partitionOptions(options)));
        } else {
            setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
            String[] fClassifierOptions = Utils.partitionOptions(options);
            if (fClassifierOptions.length > 0) {
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), fClassifierOptions));
            } else {
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(),
                        finalClassifierOptions()));
            }
        }

        String tmpStr = Utils.getOption('R', options);
        if (tmpStr.length() != 0) {
            setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
        } else {
            m_CombinationRule = MINIMUM_RANGE;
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

        super.setOptions(options);

    }

    @Override
    public TechnicalInformation getTechnicalInformation() {
        TechnicalInformation result;

        result = new TechnicalInformation(Type.ARTICLE);
        result.setValue(Field.AUTHOR, "J. Doe, R. Roe, M. Moe & P. Poe");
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
     * Gets the capabilities of the classifier. This is the union of the capabilities of the classifiers
     * specified with -B, without numeric class support.
     *
     * @see AbstractClassifier#getCapabilities()
     */
    @Override
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();
        // The pick counts come from nominalCounts, which exist only for a nominal class, so
        // numeric classes are disabled, including through base-classifier dependencies.
        result.disableDependency(Capability.NUMERIC_CLASS);
        result.disable(Capability.NUMERIC_CLASS);

        return result;
    }

    /**
     * the quick sort algorithm
     *
     * @param main the array to sort
     * @param index the index
     */
    public static void quicksort(double[] main, int[] index) {
        quicksort(main, index, 0, index.length - 1);
    }

    /**
     * quicksort a[left] to a[right]
     *
     * @param a array to be sorted
     * @param index index array
     * @param left the first index of the array
     * @param right the last index of the array
     */
    public static void quicksort(double[] a, int[] index, int left, int right) {
        if (right <= left) {
            return;
        }
        int i = partition(a, index, left, right);
        quicksort(a, index, left, i - 1);
        quicksort(a, index, i + 1, right);
    }

    /**
     * partition a[left] to a[right], assumes left < right
     *
     * @param a array to be partitioned
     * @param index index
     * @param left first index of the array
     * @param right last index of the array
     */
    private static int partition(double[] a, int[] index, int left, int right) {
        int i = left - 1;
        int j = right;
        while (true) {
            while (less(a[++i], a[right])) {
            } // find item on left to swap
            while (less(a[right], a[--j])) {
                if (j == left) {
                    break;
                }
            } // find item on right to swap
            if (i >= j) {
                break;
            }
            exch(a, index, i, j); // swap items
        }
        exch(a, index, i, right); // swap with partition element
        return i;
    }

    /**
     * does x < y ?
     *
     * @param x x value
     * @param y y value
     */
    private static boolean less(double x, double y) {
        return (x < y);
    }

    /**
     * exchange a[i] and a[j]
     *
     * @param a array to be sorted
     * @param index index array
     * @param i the first element
     * @param j the second element
     */
    private static void exch(double[] a, int[] index, int i, int j) {
        double swap = a[i];
        a[i] = a[j];
        a[j] = swap;
        int b = index[i];
        index[i] = index[j];
        index[j] = b;
    }

    /**
     * Finds the first instance whose attribute values all equal those of the given one.
     *
     * @param instances the instances to search
     * @param inst the instance to look for
     * @return the position of the matching instance, or -1 if there is none
     */
    private int hasInstance(Instances instances, Instance inst) {
        for (int i = 0; i < instances.size(); i++) {
            boolean instEqual = true;
            for (int j = 0; j < instances.numAttributes(); j++) {
                // Double.compare counts two missing values (NaN) as equal. The class attribute is
                // compared too.
                if (Double.compare(instances.get(i).value(j), inst.value(j)) != 0) {
                    instEqual = false;
                    break;
                }
            }
            if (instEqual) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Build the classifier on the supplied data
     *
     * @param data the training data
     * @exception Exception if the classifier could not be built successfully
     */
    @Override
    public void buildClassifier(Instances data) throws Exception {

        System.out.println("m_Classifiers:" + Arrays.toString(m_Classifiers));
        System.out.println("f_Classifier:" + f_Classifier);

        numberOfClass = data.numClasses();


        double percentLabeled = m_percentLabeled;
        int maxIter = m_maxIter;

        // The labeled size truncates toward zero, and the split follows data order without
        // shuffling. Example: 10 instances at 0.25 give 2 labeled and 8 unlabeled.
        int numLabeled = (int) (percentLabeled * data.numInstances());
        int numUnlabeled = data.numInstances() - numLabeled;

        Instances labeled = new Instances(data, 0, numLabeled);
        // Rows with a missing class are dropped from the labeled part only; the unlabeled part
        // keeps them.
        labeled.deleteWithMissingClass();
        Instances unlabeled = new Instances(data, numLabeled, numUnlabeled);

        double kj[] = new double[numberOfClass];
        // minimo ends as the smallest non-zero class share. It stays at Double.MAX_VALUE when
        // labeled holds no class at all, which makes every kj 0 below.
        double minimo = Double.MAX_VALUE;
        for (int i = 0; i < numberOfClass; i++) {
            if (labeled.attributeStats(data.classIndex()).nominalCounts[i] == 0) {
                kj[i] = 0;
            } else {
                kj[i] = labeled.attributeStats(data.classIndex()).nominalCounts[i] * 1.0 / labeled.size();
            }

            if (kj[i] < minimo && kj[i] != 0) {
                minimo = kj[i];
            }
        }

        double maximoKj = 0;
        for (int i = 0; i < numberOfClass; i++) {
            // Divides each class share by the rarest present share and rounds, turning shares into
            // per-round pick counts. Example: shares 0.6, 0.3 and 0.1 give 6, 3 and 1, so maximoKj
            // is 10. Classes absent from labeled stay at 0 and never get picks.
            kj[i] = Math.round(kj[i] / minimo);
            maximoKj = maximoKj + kj[i];
        }

        for (int i = 0; i < maxIter; i++) {

            // Keeps unlabeled strictly larger than the total pick count, so every kj[j] is below
            // unlabeled.size() and the top-k loop stays in bounds. With maximoKj at 0 the loop
            // still runs maxIter rounds but moves nothing.
            if (unlabeled.size() <= maximoKj) {
                break;
            }

            Instances labeledPrima = new Instances(data, 0);
            int indexClase[][] = new int[numberOfClass][];
            int pre[] = new int[unlabeled.size()];
            double[][] probabilities = new double[unlabeled.size()][numberOfClass];

            // The base classifiers are retrained on the grown labeled set every round.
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

            // Even rounds (0, 2, ...) take the class from classifier 0's prediction, and each
            // class column ranks by its own probability. Odd rounds keep the class already stored
            // in the data and rank by the uncertainty of classifier 0.
            if (i % 2 == 0) {
                System.out.println("Semi round!");
                // Semi-supervise
                for (int j = 0; j < unlabeled.numInstances(); j++) {
                    pre[j] = (int) this.getClassifier(0).classifyInstance(unlabeled.instance(j));
                    if (numberOfClass > 0) {
                        try {
                            probabilities[j] = this.getClassifier(0).distributionForInstance(unlabeled.instance(j));
                        } catch (Exception ex) {
                            System.out.println("\nError " + ex.getMessage());
                            throw ex;
                        }
                    }
                }
            } else {
                System.out.println("Active round!");
                // Active Learning
                for (int j = 0; j < unlabeled.numInstances(); j++) {
                    pre[j] = (int) unlabeled.instance(j).classValue();
                    if (numberOfClass > 0) {
                        try {
                            probabilities[j] = this.getClassifier(0).distributionForInstance(unlabeled.instance(j));
                            double total = 0;
                            for(int k = 0; k < numberOfClass; k++){
                                total += probabilities[j][k];
                            }
                            // Entropy (base 2) of the normalised distribution, accumulated with a negative sign
                            double sum = 0;
                            for (int k = 0; k < numberOfClass; k++) {
                                // Zero shares are skipped because 0 * Math.log(0) is 0 *
                                // -Infinity, which is NaN in Java, while the entropy term should
                                // be 0.
                                if(probabilities[j][k]/total > 0) {
                                    sum = sum + (probabilities[j][k] / total * (Math.log(probabilities[j][k] / total) / Math.log(2)));
                                }
                            }
                            if(Double.isNaN(sum)){
                                System.out.println("NaN: "+Arrays.toString(probabilities[j]));
                                System.out.println("inst: "+unlabeled.instance(j));
                                throw new Exception("NaN entropy");
                            }
                            for(int k = 0; k < numberOfClass; k++) {
                                // Every column gets the same entropy, so in this round all classes
                                // rank instances identically and pick from the same most uncertain
                                // rows. Example: {0.5, 0.5} scores 1.0, {1, 0} scores 0.
                                probabilities[j][k] = Math.abs(sum);
                            }
                        } catch (Exception ex) {
                            System.out.println("\nError " + ex.getMessage());
                            throw ex;
                        }
                    }
                }
            }

            for (int j = 0; j < numberOfClass; j++) {
                indexClase[j] = new int[(int) kj[j]];
                Arrays.fill(indexClase[j], -1);
            }

            for (int j = 0; j < numberOfClass; j++) {
                double[] aOrdenar = new double[unlabeled.size()];
                int position[] = new int[unlabeled.size()];
                for (int q = 0; q < unlabeled.size(); q++) {
                    aOrdenar[q] = probabilities[q][j];
                    position[q] = q;
                }
                // Sort into ascending order, moving the positions along with the values
                quicksort(aOrdenar, position);

                // Take the kj[j] highest-scoring positions
                for (int z = unlabeled.size() - 1; z >= unlabeled.size() - kj[j]; z--) {
                    indexClase[j][unlabeled.size() - 1 - z] = position[z];
                }
            }

            Instances toClean = new Instances(data, 0);
            Instances pointer = new Instances(data, 0);

            // A pick joins the labeled set only when its assigned class equals the class j it was
            // picked for. Other picks go to toClean and just leave unlabeled. The same row may be
            // picked for several classes.
            for (int j = 0; j < numberOfClass; j++) {
                for (int z = 0; z < kj[j]; z++) {
                    if (indexClase[j][z] != -1) {
                        Instance nearUnlabeled = unlabeled.get(indexClase[j][z]);
                        nearUnlabeled.setClassValue(pre[indexClase[j][z]]);
                        if (pre[indexClase[j][z]] == j) {
                            labeledPrima.add(nearUnlabeled);
                            pointer.add(unlabeled.get(indexClase[j][z]));
                        } else {
                            toClean.add(unlabeled.get(indexClase[j][z]));
                        }
                    }
                }
            }
            // Picks are removed by value, not by their stored positions, because each remove
            // shifts later positions and the indices in indexClase would then point at the wrong
            // rows. Each pick removes only the first matching row.
            int tmpPos = -1;
            for (int j = 0; j < labeledPrima.size(); j++) {
                if ((tmpPos = hasInstance(unlabeled, pointer.get(j))) >= 0) {
                    unlabeled.remove(tmpPos);
                }
            }
            for (int j = 0; j < toClean.size(); j++) {
                if ((tmpPos = hasInstance(unlabeled, toClean.get(j))) >= 0) {
                    unlabeled.remove(tmpPos);
                }
            }
            labeled.addAll(labeledPrima);
            System.out.println("\n\n");
            System.out.println("Labeled size = " + labeled.size());
            System.out.println("UNLabeled size = " + unlabeled.size());
        }
        // The final classifier is trained on the labeled set after all rounds; the base
        // classifiers only chose which rows moved.
        getFinalClassifier().buildClassifier(labeled);
    }

    /**
     * Combination a set of median
     *
     * @param median the set of median
     * @return the set of weights
     */
    public static Double[] medianToWeights(Double[] median) {
        // Gives 0.7 to whichever of the first three entries lies between the other two and 0.15 to
        // each of the rest, so the weights sum to 1. Example: {2, 1, 3} weights the first. On ties
        // the earlier entry wins, as {1, 1, 5} weights the first. Needs at least three entries.
        if ((median[0] - median[1]) * (median[2] - median[0]) >= 0) {
            return new Double[] { 0.7, 0.15, 0.15 };
        } else if ((median[1] - median[0]) * (median[2] - median[1]) >= 0) {
            return new Double[] { 0.15, 0.7, 0.15 };
        }
        return new Double[] { 0.15, 0.15, 0.7 };
    }

    /**
     * Classifies the given test instance.
     *
     * @param instance the instance to be classified
     * @return the predicted most likely class for the instance or Double.NaN if no prediction can be made
     * @throws Exception if an error occurred during the prediction
     */
    @Override
    public double classifyInstance(Instance instance) throws Exception {
        return getFinalClassifier().classifyInstance(instance);
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for displaying in the explorer/experimenter gui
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
     * Sets the type of combination rule
     *
     * @param newRule the combination rule method to use
     */
    public void setCombinationRule(SelectedTag newRule) {
        // The tag array is compared by identity, so a SelectedTag built from any other array is
        // ignored and the rule stays unchanged.
        if (newRule.getTags() == TAGS_RULES) {
            m_CombinationRule = newRule.getSelectedTag().getID();
        }
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for displaying in the explorer/experimenter gui
     */
    public String doNotPrintModelsTipText() {
        return "Do not print the individual trees in the output";
    }

    /**
     * Set whether to suppress the printing of each individual tree
     *
     * @param print true if the header and footer are to be omitted
     */
    public void setDoNotPrintModels(boolean print) {
        m_dontPrintModels = print;
    }

    /**
     * Get whether to suppress the printing of each individual tree
     *
     * @return true if the header and footer are to be omitted
     */
    public boolean getDoNotPrintModels() {
        return m_dontPrintModels;
    }

    /**
     * Returns a description of this classifier.
     *
     * @return a description of this classifier as a string.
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
                    resultBuilder.append(result).append("\nAll the models:\n\n");
                    for (Classifier c : m_Classifiers) {
                        resultBuilder.append(c).append("\n");
                    }
                }

                // When printing is on, the header is followed by each base classifier's own
                // output.
                return resultBuilder == null ? result : resultBuilder.toString();
            default:
                throw new IllegalStateException("Unknown combination rule '" + m_CombinationRule + "'!");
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
        runClassifier(new KJCombineClassification(), argv);
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for displaying in the explorer/experimenter gui
     */
    public String percentLabeledTipText() {
        return "The labeled ratio.";
    }

    /**
     * Sets the ratio of the data used as labeled.
     *
     * @param percentLabeled the labeled ratio
     */
    public void setPercentLabeled(double percentLabeled) {
        m_percentLabeled = percentLabeled;
    }

    /**
     * Gets the ratio of the data used as labeled.
     *
     * @return the labeled ratio
     */
    public double getPercentLabeled() {
        return m_percentLabeled;
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for displaying in the explorer/experimenter gui
     */
    public String maxIterTipText() {
        return "The maximum number of iterations allowed to perform in selftrain.";
    }

    /**
     * Sets the maximum number of self-training iterations.
     *
     * @param maxIter the maximum number of iterations
     */
    public void setMaxIter(int maxIter) {
        m_maxIter = maxIter;
    }

    /**
     * Gets the maximum number of self-training iterations.
     *
     * @return the maximum number of iterations
     */
    public int getMaxIter() {
        return m_maxIter;
    }

    /* The final classifier for classification */
    protected Classifier f_Classifier = new RotationForest();


    /**
     * Gets the class name of the default final classifier.
     *
     * @return the classifier string
     */
    protected String finalClassifierString() {

        return "weka.classifiers.meta.RotationForest";
    }

    /**
     * Gets the options for the default final classifier.
     *
     * @return an array of strings, suitable for passing to setOptions
     */
    protected String[] finalClassifierOptions() {

        return new String[0];
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for displaying in GUIs
     */
    public String finalClassifierTipText() {

        return "The final classifier to be used for prediction.";
    }

    /**
     * Sets the final classifier.
     *
     * @param newClassifier the final classifier with all options fully specified
     */
    public void setFinalClassifier(Classifier newClassifier) {

        f_Classifier = newClassifier;
    }

    /**
     * Gets the final classifier used.
     *
     * @return the classifier used as classifier
     */
    public Classifier getFinalClassifier() {

        return f_Classifier;
    }


    /**
     * Gets the specification of the final classifier, which contains the class name of the classifier and any options to
     * the classifier
     *
     * @return the classifier string
     */
    protected String getFinalClassifierSpec() {

        Classifier c = getFinalClassifier();
        return c.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) c).getOptions());
    }

    /**
     * Pre-execution stuff that might be required for command line execution of classifiers (e.g. learning curve
     * generation, scoring metrics etc.)
     *
     * @throws Exception if a problem occurs
     */
    @Override
    public void preExecution() throws Exception {
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).preExecution();
        }
        super.preExecution();
    }


    /**
     * Post-execution stuff that might be required for command line execution of classifiers (e.g. learning curve
     * generation, scoring metrics etc.)
     *
     * @throws Exception if a problem occurs
     */
    @Override
    public void postExecution() throws Exception {
        if (getFinalClassifier() instanceof CommandlineRunnable) {
            ((CommandlineRunnable) getFinalClassifier()).postExecution();
        }
        super.postExecution();
    }

}
