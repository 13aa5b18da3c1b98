package weka.classifiers.meta;

import java.util.Collections;
import java.util.Vector;

import weka.classifiers.AbstractClassifier;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Test helper: answers from one attribute (-A index) and keeps the rows it was last trained on.
 * For a two-valued class with attribute value v the distribution is {v, 1 - v}; for a numeric
 * class the prediction is v. A missing v fails the distribution, while classifyInstance still answers.
 */
public class EchoClassifier extends AbstractClassifier {

    private static final long serialVersionUID = 1L;

    int m_Attribute;

    Instances m_Trained;

    @Override
    public void buildClassifier(Instances data) {
        m_Trained = new Instances(data);
    }

    @Override
    public double classifyInstance(Instance instance) {
        double v = instance.value(m_Attribute);
        return instance.classAttribute().isNumeric() ? v : v < 0.5 ? 1 : 0;
    }

    @Override
    public double[] distributionForInstance(Instance instance) throws Exception {
        if (instance.isMissing(m_Attribute)) {
            throw new Exception("no score");
        }
        double v = instance.value(m_Attribute);
        return instance.classAttribute().isNumeric() ? new double[] {v} : new double[] {v, 1 - v};
    }

    @Override
    public void setOptions(String[] options) throws Exception {
        String attribute = Utils.getOption('A', options);
        m_Attribute = attribute.length() != 0 ? Integer.parseInt(attribute) : 0;
        super.setOptions(options);
    }

    @Override
    public String[] getOptions() {
        Vector<String> result = new Vector<String>();
        result.add("-A");
        result.add("" + m_Attribute);
        Collections.addAll(result, super.getOptions());
        return result.toArray(new String[result.size()]);
    }
}
