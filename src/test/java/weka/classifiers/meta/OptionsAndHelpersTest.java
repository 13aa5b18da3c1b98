/*
 * Checks what the ten schemes share: the static helpers medianToWeights and quicksort, how their
 * options round-trip and reset, the class type their capabilities allow, and the errors raised
 * while building. classification and regression return the seven nominal-class and the three
 * numeric-class schemes, and finalOf reaches a scheme's final classifier. The data sets and the
 * set-options-then-build helper come from SelectionRulesTest; where its SCORED options are used,
 * the base classifiers answer from one attribute and throw on a missing one.
 */
package weka.classifiers.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.junit.Test;

import weka.classifiers.Classifier;
import weka.classifiers.MultipleClassifiersCombiner;
import weka.classifiers.trees.REPTree;
import weka.core.Capabilities;
import weka.core.Capabilities.Capability;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

/** Options, the shared helpers, capabilities and the error paths of the ten schemes. */
public class OptionsAndHelpersTest {

    /**
     * Builds new instances on every call, because the tests change the options and base
     * classifiers of what they get.
     */
    static MultipleClassifiersCombiner[] classification() {
        return new MultipleClassifiersCombiner[] {new SSClassification(), new SelfXGBoost(),
                new u391Classification(), new CombineClassification(), new KJCombineClassification(),
                new KJu391Classification(), new RandomAClassification()};
    }

    static MultipleClassifiersCombiner[] regression() {
        return new MultipleClassifiersCombiner[] {new ALERegressionBK(), new MSARegression(), new MSARRegression()};
    }

    /**
     * Looked up by name on the runtime class, because the declared types here have no such method;
     * a scheme without a public getFinalClassifier makes getMethod throw.
     */
    static Classifier finalOf(Classifier classifier) throws Exception {
        return (Classifier) classifier.getClass().getMethod("getFinalClassifier").invoke(classifier);
    }

    @Test
    public void medianToWeightsFavoursTheMiddleValueAndTheEarlierOnTies() {
        List<UnaryOperator<Double[]>> all = Arrays.asList(SSClassification::medianToWeights,
                SelfXGBoost::medianToWeights, u391Classification::medianToWeights,
                CombineClassification::medianToWeights, KJCombineClassification::medianToWeights,
                KJu391Classification::medianToWeights, RandomAClassification::medianToWeights,
                ALERegressionBK::medianToWeights, MSARegression::medianToWeights, MSARRegression::medianToWeights);
        Double[][] medians = {{2.0, 1.0, 3.0}, {1.0, 2.0, 3.0}, {1.0, 3.0, 2.0}, {2.0, 2.0, 5.0}, {1.0, 3.0, 3.0}};
        // middle holds the index expected to get 0.7, and the other two get 0.15 each. In {2, 1,
        // 3} the middle value 2 is at index 0. In {2, 2, 5} the tie between indices 0 and 1 goes
        // to 0, and in {1, 3, 3} the tie between 1 and 2 goes to 1.
        int[] middle = {0, 1, 2, 0, 1};
        for (UnaryOperator<Double[]> weights : all) {
            for (int k = 0; k < medians.length; k++) {
                double[] expected = {0.15, 0.15, 0.15};
                expected[middle[k]] = 0.7;
                double[] actual = Arrays.stream(weights.apply(medians[k])).mapToDouble(Double::doubleValue).toArray();
                assertArrayEquals(Arrays.toString(medians[k]), expected, actual, 1e-12);
            }
        }
    }

    @Test
    public void quicksortSortsAndCarriesThePositionsAlong() {
        List<BiConsumer<double[], int[]>> all = Arrays.asList(KJCombineClassification::quicksort,
                KJu391Classification::quicksort);
        for (BiConsumer<double[], int[]> quicksort : all) {
            double[] original = {3, 1, 2, 1, 5, 0.5, 4, 2};
            double[] values = original.clone();
            int[] positions = {0, 1, 2, 3, 4, 5, 6, 7};
            quicksort.accept(values, positions);
            assertArrayEquals(new double[] {0.5, 1, 1, 2, 2, 3, 4, 5}, values, 0);
            // positions must hold original indices: each sorted value equals the original value at
            // its carried index.
            for (int k = 0; k < values.length; k++) {
                assertEquals(original[positions[k]], values[k], 0);
            }
            // The value check alone would pass if an index were repeated among equal values, so
            // positions must also still be a permutation of 0 to 7.
            int[] seen = positions.clone();
            Arrays.sort(seen);
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, seen);
            // Empty arrays must return without an exception.
            quicksort.accept(new double[0], new int[0]);
        }
    }

    @Test
    public void optionsComeBackAsGivenAndAbsentOnesReset() throws Exception {
        // Three base REPTrees, the first with its own -M inside quotes. Then come the scheme's -R,
        // -M, -L and -do-not-print, and after -- the final REPTree's -M 5.
        String options = "-B \"weka.classifiers.trees.REPTree -M 3\" -B weka.classifiers.trees.REPTree"
                + " -B weka.classifiers.trees.REPTree -R RAN -M 3 -L 0.4 -do-not-print"
                + " -W weka.classifiers.trees.REPTree -- -M 5";
        for (MultipleClassifiersCombiner first : classification()) {
            check(first, options);
        }
        for (MultipleClassifiersCombiner first : regression()) {
            check(first, options);
        }
    }

    static void check(MultipleClassifiersCombiner first, String options) throws Exception {
        String name = first.getClass().getSimpleName();
        first.setOptions(Utils.splitOptions(options));
        String[] given = first.getOptions();
        MultipleClassifiersCombiner second = first.getClass().getDeclaredConstructor().newInstance();
        // Cloned because Weka's option parsing blanks the entries it reads, and given is compared
        // again afterwards; the getOption reads below clone for the same reason.
        second.setOptions(given.clone());
        assertArrayEquals(name, given, second.getOptions());
        assertEquals(name, "3", Utils.getOption('M', given.clone()));
        assertEquals(name, "0.4", Utils.getOption('L', given.clone()));
        // -M 5 after -- must reach the final classifier, a REPTree from -W.
        assertEquals(name, 5, ((REPTree) finalOf(second)).getMinNum(), 0);
        assertEquals(name, 3, second.getClassifiers().length);

        // With no options, each absent option returns to its default: M 10, L 0.25 and R RAN. The
        // flag disappears, and the final classifier becomes the class a new instance starts with.
        second.setOptions(new String[0]);
        String[] reset = second.getOptions();
        assertEquals(name, "10", Utils.getOption('M', reset.clone()));
        assertEquals(name, "0.25", Utils.getOption('L', reset.clone()));
        assertEquals(name, "RAN", Utils.getOption('R', reset.clone()));
        assertFalse(name, Arrays.asList(reset).contains("-do-not-print"));
        Classifier fresh = finalOf(first.getClass().getDeclaredConstructor().newInstance());
        assertEquals(name, fresh.getClass(), finalOf(second).getClass());
        // the defaults, the final classifier's options among them, come back as well
        first.setOptions(reset.clone());
        // Applied to the instance that still held the custom options, the defaults must come back
        // unchanged, order included.
        assertArrayEquals(name, reset, first.getOptions());
    }

    @Test
    public void capabilitiesKeepEachSchemeToItsClassType() {
        for (MultipleClassifiersCombiner scheme : classification()) {
            // REPTree handles both nominal and numeric classes, so the restriction to one class
            // type comes from the scheme.
            scheme.setClassifiers(new Classifier[] {new REPTree()});
            Capabilities capabilities = scheme.getCapabilities();
            assertTrue(scheme.getClass().getSimpleName(), capabilities.handles(Capability.NOMINAL_CLASS));
            assertFalse(scheme.getClass().getSimpleName(), capabilities.handles(Capability.NUMERIC_CLASS));
        }
        for (MultipleClassifiersCombiner scheme : regression()) {
            scheme.setClassifiers(new Classifier[] {new REPTree(), new REPTree(), new REPTree()});
            Capabilities capabilities = scheme.getCapabilities();
            assertTrue(scheme.getClass().getSimpleName(), capabilities.handles(Capability.NUMERIC_CLASS));
            assertFalse(scheme.getClass().getSimpleName(), capabilities.handles(Capability.NOMINAL_CLASS));
        }
    }

    @Test
    public void regressionSchemesNeedExactlyThreeBaseRegressors() throws Exception {
        for (MultipleClassifiersCombiner scheme : regression()) {
            // Two base regressors instead of three; building on the 40 numeric rows must fail with
            // exactly this message.
            scheme.setOptions(Utils.splitOptions("-B weka.classifiers.trees.REPTree -B weka.classifiers.trees.REPTree"));
            Exception e = assertThrows(scheme.getClass().getSimpleName(), Exception.class,
                    () -> scheme.buildClassifier(SelectionRulesTest.numeric()));
            assertEquals("Number of base classifiers should be 3 explicitly.", e.getMessage());
        }
    }

    @Test
    public void aRowTheBaseClassifierCannotScoreFailsTheBuildForTheCaller() throws Exception {
        Instances data = SelectionRulesTest.nominal();
        // Row 30 lies past the labeled first half (-L 0.5 of 40 rows). With its score missing,
        // EchoClassifier's distributionForInstance throws "no score" when that row is scored.
        data.instance(30).setMissing(1);
        for (Classifier scheme : new Classifier[] {new SSClassification(), new SelfXGBoost(),
                new u391Classification(), new CombineClassification(), new KJCombineClassification(),
                new KJu391Classification()}) {
            Exception e = assertThrows(scheme.getClass().getSimpleName(), Exception.class,
                    () -> SelectionRulesTest.build(scheme, "-M 1" + SelectionRulesTest.SCORED, data));
            // The base classifier's message must reach the caller unchanged.
            assertEquals("no score", e.getMessage());
        }
    }

    @Test
    public void aLabeledShareOfOneTargetValueAsksForAHigherRatio() throws Exception {
        Instances data = SelectionRulesTest.numeric();
        // The default labeled share, -L 0.25 as the reset above shows, is 0.25 × 40 = 10 rows, and
        // these now all have target 1.
        for (int i = 0; i < 10; i++) {
            data.instance(i).setClassValue(1);
        }
        // the default base regressors, SMOreg among them, refuse a single target value
        for (Classifier scheme : new Classifier[] {new ALERegressionBK(), new MSARegression()}) {
            Exception e = assertThrows(scheme.getClass().getSimpleName(), Exception.class,
                    () -> scheme.buildClassifier(data));
            // Whatever the base regressor reports, the message must end with a new line that holds
            // the hint.
            assertTrue(e.getMessage(), e.getMessage().endsWith("\nTry increasing labeled ratio!"));
        }
    }
}
