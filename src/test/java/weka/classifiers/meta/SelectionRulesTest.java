package weka.classifiers.meta;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Which rows the final classifier is trained on: the first -L share, grown round by round by
 * each scheme's own selection rule. The base classifiers answer from one attribute
 * (EchoClassifier), so the picks are known in advance.
 */
public class SelectionRulesTest {

    static final String ECHO = "weka.classifiers.meta.EchoClassifier";
    /** One base classifier and the final one answering from the score (attribute 1). */
    static final String SCORED = " -L 0.5 -B \"" + ECHO + " -A 1\" -W " + ECHO + " -- -A 1";
    /** Three base regressors predicting a, b and c; the final one predicts c. */
    static final String RANGED = " -L 0.5 -B \"" + ECHO + " -A 1\" -B \"" + ECHO + " -A 2\" -B \"" + ECHO
            + " -A 3\" -W " + ECHO + " -- -A 3";

    /** Scores of rows 20 to 39; the first 20 rows score 0.5. */
    static final double[] SCORES = {0.60, 0.42, 0.97, 0.30, 0.52, 0.75, 0.04, 0.65, 0.35, 0.20,
            0.70, 0.25, 0.80, 0.15, 0.68, 0.33, 0.77, 0.22, 0.85, 0.10};

    /**
     * 40 rows (id, score, class). The first 20 hold 14 p and 6 q; later rows are q when they score
     * below 0.5, and row 22 (0.97) is q as well.
     */
    static Instances nominal() {
        ArrayList<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("id"));
        attributes.add(new Attribute("s"));
        attributes.add(new Attribute("class", Arrays.asList("p", "q")));
        Instances data = new Instances("nominal", attributes, 40);
        data.setClassIndex(2);
        for (int i = 0; i < 40; i++) {
            double s = i < 20 ? 0.5 : SCORES[i - 20];
            boolean q = i < 20 ? i % 10 >= 7 : s < 0.5 || i == 22;
            data.add(new DenseInstance(1, new double[] {i, s, q ? 1 : 0}));
        }
        return data;
    }

    /** 40 rows (id, a, b, c, y = id) with a = b = 0 and c = id / 10, but 8 in row 27 and 9 in row 33. */
    static Instances numeric() {
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (String name : new String[] {"id", "a", "b", "c", "y"}) {
            attributes.add(new Attribute(name));
        }
        Instances data = new Instances("numeric", attributes, 40);
        data.setClassIndex(4);
        for (int i = 0; i < 40; i++) {
            double c = i == 27 ? 8 : i == 33 ? 9 : i / 10.0;
            data.add(new DenseInstance(1, new double[] {i, 0, 0, c, i}));
        }
        return data;
    }

    static Classifier build(Classifier classifier, String options, Instances data) throws Exception {
        ((OptionHandler) classifier).setOptions(Utils.splitOptions(options));
        classifier.buildClassifier(data);
        return classifier;
    }

    static Instances trainedOn(Classifier classifier) throws Exception {
        return ((EchoClassifier) OptionsAndHelpersTest.finalOf(classifier)).m_Trained;
    }

    /** The rows past the first 20 that the final classifier was trained on, as id:class by id. */
    static String grown(Classifier classifier) throws Exception {
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (Instance row : trainedOn(classifier)) {
            if (row.value(0) >= 20) {
                rows.put((int) row.value(0), (int) row.value(0) + ":" + row.toString(row.classIndex()));
            }
        }
        return String.join(" ", rows.values());
    }

    /**
     * The first half is labeled, two rows move per round (0.1 x 0.5 x 40), for -M rounds or until the
     * pool is empty; the final classifier -W with its options after -- is trained on them and predicts.
     */
    static void grows(Classifier classifier, String options, Instances data, int row, double prediction)
            throws Exception {
        String name = classifier.getClass().getSimpleName();
        Instances trained = trainedOn(build(classifier, "-M 3" + options, data));
        assertEquals(name, 26, trained.numInstances());
        for (int i = 0; i < 20; i++) {
            assertEquals(name, i, trained.instance(i).value(0), 0);
        }
        assertEquals(name, prediction, classifier.classifyInstance(data.instance(row)), 0);
        assertEquals(name, 40, trainedOn(build(classifier, "-M 50" + options, data)).numInstances());
    }

    @Test
    public void fixedCountSchemesGrowTheLabeledShareRoundByRound() throws Exception {
        for (Classifier classifier : new Classifier[] {new SSClassification(), new SelfXGBoost(),
                new u391Classification(), new CombineClassification(), new RandomAClassification()}) {
            grows(classifier, SCORED, nominal(), 26, 1);
        }
        for (Classifier classifier : new Classifier[] {new ALERegressionBK(), new MSARegression(),
                new MSARRegression()}) {
            grows(classifier, RANGED, numeric(), 33, 9);
        }
    }

    @Test
    public void selfTrainingTakesTheMostProbableRowsWithTheirPredictedClass() throws Exception {
        assertEquals("22:p 26:q", grown(build(new SSClassification(), "-M 1" + SCORED, nominal())));
        assertEquals("22:p 26:q", grown(build(new SelfXGBoost(), "-M 1" + SCORED, nominal())));
        // CombineClassification's first round self-trains
        assertEquals("22:p 26:q", grown(build(new CombineClassification(), "-M 1" + SCORED, nominal())));
    }

    @Test
    public void activeRoundsTakeTheHighestEntropyRowsWithTheirOwnClass() throws Exception {
        assertEquals("21:q 24:p", grown(build(new u391Classification(), "-M 1" + SCORED, nominal())));
        // and its second round is active
        assertEquals("21:q 22:p 24:p 26:q", grown(build(new CombineClassification(), "-M 2" + SCORED, nominal())));
    }

    @Test
    public void kjSchemesFillPerClassQuotasFromTheLabeledShares() throws Exception {
        // 14 p to 6 q give quotas of 2 and 1. By entropy, 24 (p) and 21 (q) fill p's quota and 24
        // q's; a row joins only for the class it belongs to, so 24 joins and 21 is dropped.
        assertEquals("24:p", grown(build(new KJu391Classification(), "-M 1" + SCORED, nominal())));
        // A self-training round first: the two rows most probably p and the one most probably q,
        // then an active round as above.
        assertEquals("22:p 24:p 26:q 38:p",
                grown(build(new KJCombineClassification(), "-M 2" + SCORED, nominal())));

        // A missing value in another attribute changes no pick, and a picked row leaves the pool.
        Instances blank = nominal();
        blank.insertAttributeAt(new Attribute("blank"), 2);
        for (Classifier classifier : new Classifier[] {new KJu391Classification(), new KJCombineClassification()}) {
            Instances picked = trainedOn(build(classifier, "-M 3" + SCORED, nominal()));
            Instances withBlank = trainedOn(build(classifier, "-M 3" + SCORED, blank));
            assertEquals(picked.numInstances(), withBlank.numInstances());
            for (int i = 0; i < picked.numInstances(); i++) {
                assertEquals(picked.instance(i).value(0), withBlank.instance(i).value(0), 0);
            }
        }
    }

    @Test
    public void regressionSchemesRankRowsByTheRangeOfTheThreePredictions() throws Exception {
        // active learning takes the widest range with the row's own target
        assertEquals("27:27 33:33", grown(build(new ALERegressionBK(), "-M 1" + RANGED, numeric())));
        // self-training takes the narrowest with 0.7 x the median prediction (0) + 0.15 x each other (c)
        assertEquals("20:0.3 21:0.315", grown(build(new MSARegression(), "-M 1" + RANGED, numeric())));
    }

    @Test
    public void baselinesTakeRowsInOrderOrAtRandom() throws Exception {
        // the active one with the row's own class
        assertEquals("20:p 21:q", grown(build(new RandomAClassification(), "-M 1" + SCORED, nominal())));

        // the self-training one with the predictions combined as in MSARegression
        Instances pool = new Instances(numeric(), 20, 20);
        pool.randomize(new Random(0));
        TreeMap<Integer, String> rows = new TreeMap<>();
        for (Instance row : pool.subList(0, 2)) {
            rows.put((int) row.value(0), (int) row.value(0) + ":" + Utils.doubleToString(0.15 * row.value(3), 6));
        }
        assertEquals(String.join(" ", rows.values()), grown(build(new MSARRegression(), "-M 1" + RANGED, numeric())));
    }
}
