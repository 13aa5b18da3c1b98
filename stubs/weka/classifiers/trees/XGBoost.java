/*
 * Stand-in for weka.classifiers.trees.XGBoost, a Weka classifier that no package registry
 * serves. It holds only what SelfXGBoost calls and hands the boosting to xgboost4j
 * (ml.dmlc:xgboost4j_2.12): the booster is trained with the given objective and number of
 * rounds, and predicts one probability per class, so an objective such as multi:softprob is
 * expected.
 */
package weka.classifiers.trees;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import ml.dmlc.xgboost4j.java.Booster;
import ml.dmlc.xgboost4j.java.DMatrix;
import weka.classifiers.AbstractClassifier;
import weka.core.Capabilities;
import weka.core.Capabilities.Capability;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public class XGBoost extends AbstractClassifier {

    /** for serialization */
    private static final long serialVersionUID = -2474361843203470352L;

    /** Whether the booster's class probabilities are handed out, not only the predicted class. */
    protected boolean m_ForceProbabilityDistribution = false;

    /** The number of boosting rounds. */
    protected int m_NumRound = 20;

    /** The xgboost learning objective. */
    protected String m_Objective = "multi:softprob";

    /** The trained booster; xgboost4j serializes it with its model. */
    protected Booster m_Booster;

    /**
     * Trains the booster on the rows that have a class value.
     *
     * @param data the training data
     * @throws Exception if the data can't be handled or xgboost fails
     */
    @Override
    public void buildClassifier(Instances data) throws Exception {
        getCapabilities().testWithFail(data);
        data = new Instances(data);
        data.deleteWithMissingClass();

        int columns = data.numAttributes() - 1;
        float[] labels = new float[data.numInstances()];
        float[] features = new float[data.numInstances() * columns];
        for (int i = 0; i < data.numInstances(); i++) {
            labels[i] = (float) data.instance(i).classValue();
            System.arraycopy(features(data.instance(i)), 0, features, i * columns, columns);
        }
        DMatrix train = new DMatrix(features, data.numInstances(), columns, Float.NaN);
        train.setLabel(labels);

        Map<String, Object> params = new HashMap<>();
        params.put("objective", m_Objective);
        params.put("num_class", data.numClasses());
        params.put("verbosity", 0);
        m_Booster = ml.dmlc.xgboost4j.java.XGBoost.train(train, params, m_NumRound,
                new HashMap<String, DMatrix>(), null, null);
        train.dispose();
    }

    /**
     * The attribute values of an instance but its class, missing values as NaN.
     */
    private static float[] features(Instance instance) {
        float[] row = new float[instance.numAttributes() - 1];
        for (int j = 0, k = 0; j < instance.numAttributes(); j++) {
            if (j != instance.classIndex()) {
                row[k++] = (float) instance.value(j);
            }
        }
        return row;
    }

    /**
     * Returns the booster's class probabilities for the instance, or, without
     * -force-probability-distribution, probability 1 for the most probable class.
     *
     * @param instance the instance to classify
     * @return the class distribution
     * @throws Exception if xgboost fails
     */
    @Override
    public double[] distributionForInstance(Instance instance) throws Exception {
        float[] row = features(instance);
        float[] probabilities = m_Booster.inplace_predict(row, 1, row.length, Float.NaN)[0];
        double[] dist = new double[instance.numClasses()];
        for (int k = 0; k < dist.length; k++) {
            dist[k] = probabilities[k];
        }
        if (!m_ForceProbabilityDistribution) {
            int best = Utils.maxIndex(dist);
            dist = new double[dist.length];
            dist[best] = 1;
        }
        return dist;
    }

    /**
     * Parses -force-probability-distribution, -num_round &lt;num&gt; (default 20) and
     * -objective &lt;name&gt; (default multi:softprob).
     *
     * @param options the options
     * @throws Exception if an option is not valid
     */
    @Override
    public void setOptions(String[] options) throws Exception {
        m_ForceProbabilityDistribution = Utils.getFlag("force-probability-distribution", options);
        String numRound = Utils.getOption("num_round", options);
        m_NumRound = numRound.length() != 0 ? Integer.parseInt(numRound) : 20;
        String objective = Utils.getOption("objective", options);
        m_Objective = objective.length() != 0 ? objective : "multi:softprob";
        super.setOptions(options);
    }

    /**
     * Gets the current settings of the classifier.
     *
     * @return the options, suitable for setOptions
     */
    @Override
    public String[] getOptions() {
        Vector<String> result = new Vector<String>();
        if (m_ForceProbabilityDistribution) {
            result.add("-force-probability-distribution");
        }
        result.add("-num_round");
        result.add("" + m_NumRound);
        result.add("-objective");
        result.add(m_Objective);
        Collections.addAll(result, super.getOptions());
        return result.toArray(new String[result.size()]);
    }

    /**
     * Nominal class; numeric and nominal attributes, missing values allowed.
     *
     * @return the capabilities of this classifier
     */
    @Override
    public Capabilities getCapabilities() {
        Capabilities result = super.getCapabilities();
        result.disableAll();
        result.enable(Capability.NUMERIC_ATTRIBUTES);
        result.enable(Capability.NOMINAL_ATTRIBUTES);
        result.enable(Capability.MISSING_VALUES);
        result.enable(Capability.NOMINAL_CLASS);
        result.enable(Capability.MISSING_CLASS_VALUES);
        return result;
    }

    /**
     * Describes the model.
     *
     * @return a description of the model
     */
    @Override
    public String toString() {
        if (m_Booster == null) {
            return "XGBoost: No model built yet.";
        }
        return "XGBoost (xgboost4j) with " + m_NumRound + " rounds, objective " + m_Objective;
    }
}
