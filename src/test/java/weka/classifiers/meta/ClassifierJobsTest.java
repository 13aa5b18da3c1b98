/*
 * Runs each scheme the way its main method would: Evaluation.evaluateModel gets a command-line
 * option string, and one figure of the printed report is checked. run splits the string and
 * returns the report, and last pulls a labeled figure out of it. classifies trains on
 * three-classes.arff and needs more than 85 percent correctly classified. regresses trains on
 * linear-target.arff with three base regressors and needs a correlation above 0.95. The
 * save-and-load test writes the model into a per-test temporary folder and checks that the
 * reloaded model scores the same.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Utils;

/**
 * One run per classifier, as its main starts it: Weka's evaluation with command-line options,
 * 10-fold cross-validation on the example data.
 */
public class ClassifierJobsTest {

    static final String CLASSES = "src/test/resources/three-classes.arff";
    static final String TARGET = "src/test/resources/linear-target.arff";
    /**
     * Quoted so splitOptions keeps the class name and its options as one -B value;
     * -force-probability-distribution makes the booster hand out its class probabilities rather
     * than probability 1 for one class.
     */
    static final String XGBOOST =
            "\"weka.classifiers.trees.XGBoost -force-probability-distribution -num_round 20 -objective multi:softprob\"";
    /**
     * The same tree is both the base classifier and the final one (-W).
     */
    static final String J48 = "-B weka.classifiers.trees.J48 -W weka.classifiers.trees.J48";
    /**
     * Starts with a space because it is appended straight after TARGET.
     */
    static final String REGRESSORS = " -B weka.classifiers.functions.LinearRegression"
            + " -B weka.classifiers.trees.REPTree -B weka.classifiers.trees.M5P";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String run(Classifier classifier, String options) throws Exception {
        return Evaluation.evaluateModel(classifier, Utils.splitOptions(options));
    }

    /** The figure on the last line that starts with the label: the cross-validation's. */
    static double last(String output, String label) {
        // The optional integer group skips a count so that the percentage is captured. For
        // "Correctly Classified Instances  130  86.6667 %" the 130 is skipped and 86.6667 is
        // taken. For "Correlation coefficient  0.9876" the optional group fails at the dot, so
        // 0.9876 is taken.
        Matcher m = Pattern.compile(label + "\\s+(?:\\d+\\s+)?(-?[\\d.]+)").matcher(output);
        // Stays NaN when the label never appears; any comparison with NaN is false, so the
        // callers' assertions then fail.
        double value = Double.NaN;
        while (m.find()) {
            value = Double.parseDouble(m.group(1));
        }
        return value;
    }

    static void classifies(Classifier classifier, String options) throws Exception {
        double accuracy = last(run(classifier, "-t " + CLASSES + " " + options), "Correctly Classified Instances");
        assertTrue("accuracy " + accuracy, accuracy > 85);
    }

    static void regresses(Classifier classifier) throws Exception {
        double correlation = last(run(classifier, "-t " + TARGET + REGRESSORS), "Correlation coefficient");
        assertTrue("correlation " + correlation, correlation > 0.95);
    }

    @Test
    public void ssClassification() throws Exception {
        classifies(new SSClassification(), "-B weka.classifiers.meta.RotationForest");
    }

    @Test
    public void combineClassification() throws Exception {
        classifies(new CombineClassification(), J48);
    }

    @Test
    public void kjCombineClassification() throws Exception {
        classifies(new KJCombineClassification(), J48);
    }

    @Test
    public void kju391Classification() throws Exception {
        classifies(new KJu391Classification(), J48);
    }

    @Test
    public void randomAClassification() throws Exception {
        classifies(new RandomAClassification(), J48);
    }

    @Test
    public void u391Classification() throws Exception {
        classifies(new u391Classification(), J48);
    }

    @Test
    public void selfXGBoost() throws Exception {
        classifies(new SelfXGBoost(), "-B " + XGBOOST);
    }

    @Test
    public void selfXGBoostModelSavedAndLoadedPredictsAlike() throws Exception {
        String model = new File(folder.getRoot(), "self.model").getPath();
        // -d writes the trained model to the temporary file and -l reads it back; -T on the same
        // file gives both runs the same test rows.
        String trained = run(new SelfXGBoost(), "-t " + CLASSES + " -T " + CLASSES
                + " -M 3 -d " + model + " -B " + XGBOOST);
        String loaded = run(new SelfXGBoost(), "-l " + model + " -T " + CLASSES);
        double accuracy = last(loaded, "Correctly Classified Instances");
        // A delta of 0 demands exactly the trained model's accuracy from the reloaded one.
        assertEquals(last(trained, "Correctly Classified Instances"), accuracy, 0);
        assertTrue("accuracy " + accuracy, accuracy > 85);
    }

    @Test
    public void aleRegressionBK() throws Exception {
        regresses(new ALERegressionBK());
    }

    @Test
    public void msaRegression() throws Exception {
        regresses(new MSARegression());
    }

    @Test
    public void msarRegression() throws Exception {
        regresses(new MSARRegression());
    }
}
