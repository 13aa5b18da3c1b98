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

public class KJu391Classification extends ParallelMultipleClassifiersCombiner implements TechnicalInformationHandler {

    /**
     * Number of classes in the training data
     */
    private int numberOfClass = 0;

    /**
     * Used with serialization
     */
    private static final long serialVersionUID = 3291055894654301318L;

    /**
     * Represents the minimum Range combination rule
     */
    public static final int MINIMUM_RANGE = 1;

    /**
     * Combination rules
     */
    public static final Tag[] TAGS_RULES = {
            new Tag(MINIMUM_RANGE, "RAN", "Minimum Range") };

    /**
     * The combination rule used
     */
    protected int m_CombinationRule = MINIMUM_RANGE;

    /**
     * Environment variables
     */
    protected transient Environment m_env;

    /**
     * The header of the training data.
     */
    protected  Instances  m_structure;

    /**
     * Whether to suppress the printing of the base classifiers in toString()
     */
    protected boolean m_dontPrintModels;

    /**
     * The maximum number of iterations allowed to perform in the model
     */
    protected  int m_maxIter=10;

    /**
     * The percent of the labeled data
     */
    protected  double m_percentLabeled=0.25;

    /**
     * Constructor
     *
     */
    public KJu391Classification() {
        //Creating environment variables
        m_env = Environment.getSystemWide();

        //Defining the classifiers to use. weka.classifiers.meta
        Classifier [] defaultClassifiers = new Classifier[1];

        //Classifiers
        defaultClassifiers[0] = new weka.classifiers.meta.RotationForest();

        //Setting the classifiers to default weka.classifiers.meta
        setClassifiers(defaultClassifiers);
    }

    /**
     * Returns a string describing this classifier
     *
     * @return a description of the classifier suitable for
     * displaying in the explorer/experimenter gui
     */
    public String globalInfo() {
        return "Class implementing semi-supervised classification.\n\n"
                + "For more information see:\n\n"
                + getTechnicalInformation().toString();
    }

    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options
     */
    @Override
    public Enumeration<Option> listOptions() {
        Vector<Option> result;

        result = new Vector<Option>();

        result.addElement(new Option("\tNumber of execution slots.\n"
                + "\t(default 1 - i.e. no parallelism)", "num-slots", 1,
                "-num-slots <num>"));
        // A do-nothing subclass is created only to take over AbstractClassifier's generic options
        // in the list.
        final class Temp extends AbstractClassifier {

            @Override
            public void buildClassifier(Instances data) throws Exception {
            };
        }
        result.addElement(new Option(
                "\tFull class name of classifier to include, " + "followed\n"
                        + "\tby scheme options. May be specified multiple times.\n"
                        + "\t(default: -B \"weka.classifiers.meta.RotationForest\")", "B", 1,
                "-B <classifier specification>"));
        result.addAll(Collections.list(new Temp().listOptions()));
        result.addElement(new Option("\tThe combination rule to use (unused for now)\n"
                + "\t(default: RAN)", "R", 1, "-R " + Tag.toOptionList(TAGS_RULES)));

        result.addElement(new Option("\tThe maximum number of iterations allowed to perform in selftrain.\n"
                + "\t(default: 10)", "M", 1, "-M <num>"));

        result.addElement(new Option("\tThe labeled ratio.\n"
                + "\t(default: 0.25)", "L", 1, "-L <num>"));

        result.addElement(new Option(
                "\tSuppress the printing of the individual models in the output",
                "do-not-print", 1, "-do-not-print"));

        result.addElement(new Option(
                "\tFull name of final classifier.\n"
                        + "\t(default: " + finalClassifierString()
                        + (finalClassifierOptions().length > 0 ? " with options "
                        + Utils.joinOptions(finalClassifierOptions()) + ")"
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
        Vector<String> result;
        String[] options;

        result  = new Vector<String>();

        options = super.getOptions();
        for (int i = 0; i < options.length; i++) {
            result.add(options[i]);
        }

        result.add("-R");
        result.add("" + getCombinationRule());

        result.add("-M");
        result.add("" + getMaxIter());

        result.add("-L");
        result.add("" + getPercentLabeled());

        if (m_dontPrintModels)
            result.add("-do-not-print");

        result.add("-W");
        result.add(getFinalClassifier().getClass().getName());

        // Requires the final classifier to implement OptionHandler; its options go after "--" so
        // that setOptions can partition them back out.
        final String[] finalOpt = ((OptionHandler)f_Classifier).getOptions();
        if(finalOpt.length > 0){
            result.add("--");
            Collections.addAll(result, finalOpt);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Parses a given list of options. Valid options are:<p>
     *
     * -R rule <br>
     *
     *
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
    @Override
    public void setOptions(String[] options) throws Exception {
        String tmpStr;
        // -W is read before anything else. Utils.partitionOptions returns the options after "--",
        // which go to the final classifier.
        final String  fclass = Utils.getOption('W',options);
        if(fclass.length() > 0){
            // A first instance with no options is built before the one configured from the "--"
            // options.
            setFinalClassifier(AbstractClassifier.forName(fclass, null));
            setFinalClassifier(AbstractClassifier.forName(fclass,
                    Utils.partitionOptions(options)));
        }else{
            setFinalClassifier(AbstractClassifier.forName(finalClassifierString(), null));
            final String[] fClassifierOptions = Utils.partitionOptions(options);
            if (fClassifierOptions.length > 0) {
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(),
                        fClassifierOptions));
            } else {
                // Without "--" options the default final classifier gets the defaults from
                // finalClassifierOptions().
                setFinalClassifier(AbstractClassifier.forName(finalClassifierString(),
                        finalClassifierOptions()));
            }
        }
        tmpStr = Utils.getOption('R', options);
        // Absent options reset to their defaults (RAN, 10, 0.25) rather than keeping the current
        // values.
        if (tmpStr.length() != 0)
            setCombinationRule(new SelectedTag(tmpStr, TAGS_RULES));
        else
            setCombinationRule(new SelectedTag(MINIMUM_RANGE, TAGS_RULES));

        String maxIter;
        maxIter = Utils.getOption('M', options);
        if (maxIter.length() != 0)
            setMaxIter(Integer.parseInt(maxIter));
        else
            setMaxIter(10);

        String percentLabeled;
        percentLabeled = Utils.getOption('L', options);
        if (percentLabeled.length() != 0)
            setPercentLabeled(Double.parseDouble(percentLabeled));
        else
            setPercentLabeled(0.25);

        setDoNotPrintModels(Utils.getFlag("do-not-print", options));

        // Runs last so the options consumed above are gone, leaving -B, -num-slots and the generic
        // flags for the superclass.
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

        result = new TechnicalInformation(Type.ARTICLE);
        result.setValue(Field.AUTHOR, "J. Doe, R. Roe, M. Moe & K. Koe");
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
     * @return      the capabilities of this classifier
     */
    @Override
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();

        // The class quotas in buildClassifier come from nominal counts, so numeric classes are
        // refused.
        result.disableDependency(Capability.NUMERIC_CLASS);
        result.disable(Capability.NUMERIC_CLASS);
        return result;
    }

    /**
     * QuickSort implementation
     *
     * @param main array to sort
     * @param index array to reorder
     */
    public static void quicksort(double[] main, int[] index) {
        // Sorts main ascending and applies every swap to index as well, so index[k] ends up
        // holding the starting position of the k-th smallest value. An empty array gives right =
        // -1 and returns at once.
        quicksort(main, index, 0, index.length - 1);
    }

    // quicksort a[left] to a[right]
    /**
     * QuickSort implementation
     *
     * @param a array to sort
     * @param index array to reorder
     * @param left Low index
     * @param right Top index
     */
    public static void quicksort(double[] a, int[] index, int left, int right) {
        if (right <= left) return;
        int i = partition(a, index, left, right);
        quicksort(a, index, left, i - 1);
        quicksort(a, index, i + 1, right);
    }

    // partition a[left] to a[right], assumes left < right
    /**
     * Partition step of QuickSort
     *
     * @param a array to sort
     * @param index array to reorder
     * @param left Low index
     * @param right Top index
     */
    private static int partition(double[] a, int[] index, int left, int right) {
        // a[right] is the pivot and also stops the left scan, so that scan needs no bounds check.
        // The strict less stops both scans on equal keys, so tied values may change order; which
        // of several equal entropies is taken depends on these swaps.
        int i = left - 1;
        int j = right;
        while (true) {
            while (less(a[++i], a[right]))      // find item on left to swap
                ;                               // a[right] acts as sentinel
            while (less(a[right], a[--j]))      // find item on right to swap
                if (j == left) break;           // don't go out-of-bounds
            if (i >= j) break;                  // check if pointers cross
            exch(a, index, i, j);               // swap two elements into place
        }
        // Puts the pivot at i; everything left of i is not greater and everything right is not
        // smaller.
        exch(a, index, i, right);               // swap with partition element
        return i;
    }

    private static boolean less(double x, double y) {
        return (x < y);
    }

    /**
     * Auxiliary method for QuickSort
     *
     * @param a array to reorder
     * @param index array to reorder alongside
     * @param i Position1
     * @param j Position2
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
     * Verifies if an given instance is in a set of instances and returns it
     * position.
     *
     * @param set Set of insntances
     * @param inst Instance to verify
     * @return Position where the instance it's on the set, -1 if absent
     */
    private int hasInstance(Instances set, Instance inst)
    {
        for(int i = 0; i<set.size(); i++){
            boolean instEqual = true;
            for(int j = 0; j < set.numAttributes(); j++)
            {
                if( Double.compare(set.get(i).value(j), inst.value(j)) != 0)
                {
                    instEqual =false;
                    break;
                }
            }
            if(instEqual)
                return i;
        }
        return -1;

    }

    /**
     * Builds the classifier
     *
     * @param data the training data to be used for generating the
     *
     * @throws Exception if the classifier could not be built successfully
     */
    @Override
    public void buildClassifier(Instances data) throws Exception {
        System.out.println("m_Classifiers:" + Arrays.toString(m_Classifiers));
        System.out.println("f_Classifier:" + f_Classifier);
        numberOfClass=data.numClasses();
        double percentLabeled=m_percentLabeled;
        double maxPercentUnlabeledFromLabeled=0.1;
        double percentBestUnlabeled=maxPercentUnlabeledFromLabeled*percentLabeled;
        int maxIter=m_maxIter;

        // The labeled size is truncated toward zero, so with 10 instances and ratio 0.25 the
        // labeled part holds 2 rows and the unlabeled part the other 8.
        int numLabeled = (int) (percentLabeled*data.numInstances());

        int numUnlabeled = data.numInstances()-numLabeled;

        int numBest = (int) (percentBestUnlabeled*data.numInstances());

        // The labeled set is the first numLabeled rows in their given order, so the data's row
        // order decides which rows start out labeled.
        Instances labeled = new Instances(data,0,numLabeled);
        // Rows with a missing class are dropped, so the class proportions below are taken over
        // fewer than numLabeled rows.
        labeled.deleteWithMissingClass();
        Instances unlabeled=new Instances(data,numLabeled,numUnlabeled);

        double[] kj = new double[numberOfClass];

        // minimo ends as the smallest non-zero class proportion in the labeled set.
        double minimo = Double.MAX_VALUE;
        for(int i =0; i<numberOfClass; i++){
            if(labeled.attributeStats(data.classIndex()).nominalCounts[i] == 0)
            {
                kj[i]=0.0;
            }
            else{
                kj[i] = labeled.attributeStats(data.classIndex()).nominalCounts[i]*1.0/labeled.size();
            }
            if(kj[i]<minimo && (kj[i] != 0.0))
                minimo = kj[i];
        }
        // kj[i] becomes the per-round quota for class i, its proportion divided by the smallest
        // one and rounded. Counts 10, 5 and 0 give proportions 0.667, 0.333 and 0, so kj = {2, 1,
        // 0} and maximoKj = 3.
        double maximoKj = 0;
        for(int i =0; i< numberOfClass; i++){
            kj[i] = Math.round(kj[i]/minimo);
            maximoKj += kj[i];
        }

        //Semi supervised
        for(int i = 0; i<maxIter && (unlabeled.size()>maximoKj); i++){

            //Instances to add confident ones
            Instances labeledPrima= new Instances(data,0);

            //Index of best probabilities
            int[][] indexClase = new int[numberOfClass][];

            //Class value of each unlabeled instance
            int[] pre = new int[unlabeled.size()];

            //probabilities per instance
            double[][] probabilities = new double[unlabeled.size()][numberOfClass];

            //Train the ensemble
            super.buildClassifier(labeled);
            try{
                super.buildClassifiers(labeled);
            }
            catch (Exception e){
                // A labeled set holding a single class is rejected by the base learner; the
                // message gets a hint to raise the labeled ratio.
                if(String.valueOf(e.getMessage()).toLowerCase().contains("all class values are the same")){
                    throw new Exception(e.getMessage()+"\nTry increasing labeled ratio!");
                }else{
                    throw e;
                }
            }


            //Calculates probability per instance
            for(int j = 0; j<unlabeled.numInstances(); j++){
                //The instance's class value
                pre[j] = (int)unlabeled.instance(j).classValue();
                if (numberOfClass > 0) {
                    try {
                        // Only the first base classifier scores the unlabeled rows.
                        probabilities[j] = getClassifier(0).distributionForInstance(unlabeled.instance(j));
                        //Entropy-based weight
                        double entropy = 0;
                        double totalProb = 0;
                        for (int k = 0; k < numberOfClass; k++) {
                            totalProb += probabilities[j][k];
                        }
                        // Shannon entropy in bits of the normalised distribution; zero entries are
                        // skipped so log(0) is never taken. {0.5, 0.5} gives 1, {1, 0} gives 0.
                        for(int k =0; k<numberOfClass; k++){
                            if(probabilities[j][k]/totalProb>0){
                                entropy -=  probabilities[j][k]/totalProb*(Math.log(probabilities[j][k]/totalProb)/Math.log(2));
                            }
                        }
                                    /*
                                        If the entropy is NaN stop, else allign entropy with all classes and continue
                                     */
                        if(Double.isNaN(entropy)){
                            System.out.println("NaN: "+Arrays.toString(probabilities[j]));
                            System.out.println("inst: "+unlabeled.instance(j));
                            // NaN entropy, or any exception while scoring, is thrown to the caller.
                            throw new Exception("NaN entropy");
                        }
                        // Every class slot gets the same entropy, so the per-class sorts below all
                        // see the same ordering of rows.
                        for(int k =0; k<numberOfClass; k++){
                            probabilities[j][k]=entropy;
                        }
                    } catch (Exception ex) {
                        System.out.println("\nError "+ex.getMessage());
                        throw ex;
                    }
                }
            }

            //initialize index array per class with "-1" value
            for(int j = 0; j<numberOfClass; j++){
                // Slot count per class equals its quota; -1 marks a slot not yet filled.
                indexClase[j] = new int[(int)kj[j]];
                Arrays.fill(indexClase[j],-1);
            }
            for(int j =0; j<numberOfClass; j++){
                double[] aOrdenar = new double[unlabeled.size()];
                int[] position = new int[unlabeled.size()];
                for(int q = 0; q<unlabeled.size(); q++){
                    aOrdenar[q] = probabilities[q][j];
                    position[q] = q;
                }
                quicksort(aOrdenar, position);
                // The sort is ascending, so walking z down from the end takes the kj[j] rows with
                // the largest stored value. With 5 rows and kj[j] = 2, slot 0 gets position[4] and
                // slot 1 gets position[3].
                for(int z =unlabeled.size()-1; z>=unlabeled.size()-kj[j]; z--){
                    indexClase[j][unlabeled.size()-1-z] = position[z];
                }

            }
            /*
                This set contains confident predictions that are not in current class.
             */
            Instances toClean = new   Instances(data,0);
            /*
                Using this set to find the right position of the instance
             */
            Instances pointer = new   Instances       (data,0);
            for(int j =0; j<numberOfClass; j++){
                System.out.println(Arrays.toString(indexClase[j]));
                // Classes with equal quotas pick the same rows, since all share one ordering, so a
                // row can be chosen for several classes.
                for(int z = 0; z<kj[j]; z++){
                    if(indexClase[j][z] != -1){
                        Instance nearUnlabeled = unlabeled.get(indexClase[j][z]);
                        nearUnlabeled.setClassValue(pre[indexClase[j][z]]);
                        // A chosen row goes to the new labeled rows only when its stored class
                        // equals the class whose quota picked it; otherwise it is only taken out
                        // of the pool.
                        if(pre[indexClase[j][z]] == j){
                            labeledPrima.add(nearUnlabeled);
                            // pointer is filled in step with labeledPrima, so both have the same
                            // size and index j refers to the same row in each.
                            pointer.add(unlabeled.get(indexClase[j][z]));
                            System.out.println("To Dirt: "+unlabeled.get(indexClase[j][z]));
                        }else {
                            toClean.add(unlabeled.get(indexClase[j][z]));
                            System.out.println("To Clean: "+unlabeled.get(indexClase[j][z]));
                        }
                    }
                }
            }
            int tmpPos = -1;
            for(int j =0; j<labeledPrima.size(); j++){
                // Rows are found again by value, not by stored index, because every removal shifts
                // the later positions. A row chosen for two classes is already gone the second
                // time, so a -1 result is skipped.
                if((tmpPos = hasInstance(unlabeled,pointer.get(j)))>=0) {
                    unlabeled.remove(tmpPos);
                }
            }
            for(int j =0; j<toClean.size(); j++){
                if((tmpPos = hasInstance(unlabeled,toClean.get(j)))>=0) {
                    unlabeled.remove(tmpPos);
                }
            }
            // Rows are moved into the labeled set only after both removal passes, so the lookups
            // above search the pool as it was selected from, minus earlier removals.
            labeled.addAll(labeledPrima);
            System.out.println("\n\n");
            System.out.println("Labeled size = "+labeled.size());
            System.out.println("UNLabeled size = "+unlabeled.size());



        }
        // The final classifier is trained once, on the grown labeled set; only it is used for
        // prediction.
        getFinalClassifier().buildClassifier(labeled);

    }


    /**
     * Calculates ranks medians to the weights of the model.
     *
     * @param median Means between probabilities per class.

     * @return Weight of models
     *
     */
    public  static Double[] medianToWeights(Double[] median){
        // The 0.7 weight goes to whichever of the first three entries is the median of them. {3,
        // 1, 5} gives (3-1)*(5-3) = 4 >= 0, so {.7, .15, .15}. Ties resolve to the earlier index,
        // and the array must hold at least three entries.
        if( ((median[0]-median[1])*(median[2]-median[0])) >=0 ){
            return new Double[]{.7,.15,.15} ;
        }else if(((median[1]-median[0])*(median[2]-median[1]))>=0){
            return new Double[]{.15,.7,.15};
        }else{
            return new Double[]{.15,.15,.7} ;
        }
    }

    /**
     * Classifies the given test instance with the final classifier.
     *
     * @param instance the instance to be classified

     * @return predicted class
     * @throws Exception if the instance can't be classified
     */
    @Override
    public double classifyInstance(Instance instance) throws Exception {
        // Prediction bypasses the base ensemble and uses only the final classifier.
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
     * Gets the combination rule used. Will be one of
     * MINIMUM_RANGE.
     *
     * @return the combination rule used
     */
    public SelectedTag getCombinationRule() {
        return new SelectedTag(m_CombinationRule, TAGS_RULES);
    }

    /**
     * Sets the combination rule to use. Values other than
     * MINIMUM_RANGE will be ignored.
     *
     * @param newRule the new combination rule
     */
    public void setCombinationRule(SelectedTag newRule) {
        // Tags are compared by reference, so only a SelectedTag built on TAGS_RULES itself is
        // accepted; any other is silently ignored.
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
     * Set whether to suppress printing the base models in the output
     *
     * @param print true if the models are not to be printed
     */
    public void setDoNotPrintModels(boolean print) {
        m_dontPrintModels = print;
    }

    /**
     * Returns whether we are suppressing the printing of the models in the
     * output
     *
     * @return true if the models are not being printed
     */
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
        if (m_Classifiers == null) {
            return "SSClassification: No model built yet.";
        }
        String result = "SSClassification combines";
        result += " the prediction range of these base learners:\n";
        for (int i = 0; i < m_Classifiers.length; i++) {
            result += '\t' + getClassifierSpec(i)+'\n';
        }

        result += "using the (unused for now) '";
        switch (m_CombinationRule) {

            case MINIMUM_RANGE:
                result += "Minimum Range";
                break;
            default:
                throw new IllegalStateException("Unknown combination rule '"
                        + m_CombinationRule + "'!");
        }
        result += "' combination rule \n";

        StringBuilder resultBuilder = null;

        // The base models are added only when printing is not suppressed.
        if (!m_dontPrintModels) {
            resultBuilder = new StringBuilder();
            resultBuilder.append(result).append("\nAll the models:\n\n");
            for  (Classifier c : m_Classifiers){
                resultBuilder.append(c).append("\n");
            }
        }
        return resultBuilder == null ? result : resultBuilder.toString();

    }

    /**
     * Gets the revision string.
     *
     * @return		the revision
     */
    @Override
    public String getRevision() {
        return RevisionUtils.extract("$Revision: 10000 $");
    }

    /**
     * Main method for running this classifier from command line.
     */
    public static void main(String[] argv) {
        runClassifier(new KJu391Classification(), argv);
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
     */
    public String percentLabeledTipText() {
        return "The labeled ratio.";
    }

    /**
     * Sets the labeled ratio.
     *
     * @param	percentLabeled		labeled ratio
     */
    public void setPercentLabeled(double percentLabeled) {
        m_percentLabeled = percentLabeled;
    }

    /**
     * Gets the labeled ratio
     *
     * @return		the labeled ratio
     */
    public double getPercentLabeled() {
        return m_percentLabeled;
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * displaying in the explorer/experimenter gui
     */
    public String maxIterTipText() {
        return "The maximum number of iterations allowed to perform in selftrain.";
    }

    /**
     * Sets the maximum number of iterations allowed to perform.
     *
     * @param	maxIter		maximum number of iterations allowed to perform
     */
    public void setMaxIter(int maxIter) {
        m_maxIter = maxIter;
    }

    /**
     * Gets the maximum number of iterations allowed to perform.
     *
     * @return		the maximum number of iterations allowed to perform
     */
    public int getMaxIter() {
        return m_maxIter;
    }

    /**
     * The final classifier.
     */
    protected Classifier f_Classifier=new weka.classifiers.meta.RotationForest();

    /**
     * Final classifier
     *
     * @return 	Classifier to build
     */
    protected String finalClassifierString()
    {
        return "weka.classifiers.meta.RotationForest";
    }

    /**
     * Final classifier options
     *
     * @return  Classifier's options
     */
    protected String[] finalClassifierOptions()
    {
        return new String[] {};
    }

    /**
     * Returns the tip text for this property
     *
     * @return tip text for this property suitable for
     * 	displaying in the explorer/experimenter gui
     */
    public String finalClassifierTipText() {
        return "The final classifier to be used for prediction.";
    }

    /**
     * Sets the final classifier
     *
     * @param newClassifier the classifier to use.
     */
    public void setFinalClassifier(Classifier newClassifier)
    {
        f_Classifier=newClassifier;
    }

    /**
     * Gets the final classifier
     *
     * @return 	The final classifier
     */
    public Classifier getFinalClassifier()
    {
        return f_Classifier;
    }

    /**
     * Returns the final classifier specification as Classname + options
     *
     * @return 	The specification string
     */
    protected String getFinalClassifierSpec()
    {
        final Classifier c=getFinalClassifier();
        return c.getClass().getName()+" "+Utils.joinOptions(((OptionHandler)c).getOptions());
    }

    /**
     * Perform any setup stuff that might need to happen before commandline
     * execution. Subclasses should override if they need to do something
     * before execution
     *
     * @throws Exception if a problem occurs during setup
     */
    @Override
    public void preExecution() throws Exception {
        // The final classifier gets its setup hook before the superclass's own.
        if(getFinalClassifier() instanceof CommandlineRunnable)
            ((CommandlineRunnable) getFinalClassifier()).preExecution();
        super.preExecution();
    }

    /**
     * Perform any teardown stuff that might need to happen after execution. Subclasses
     * should override if they need to do something after execution
     *
     * @throws Exception if a problem occurs during teardown
     */
    @Override
    public void postExecution() throws Exception {
        // The final classifier's teardown runs before the superclass's.
        if(getFinalClassifier() instanceof CommandlineRunnable)
            ((CommandlineRunnable) getFinalClassifier()).postExecution();
        super.postExecution();
    }
}
