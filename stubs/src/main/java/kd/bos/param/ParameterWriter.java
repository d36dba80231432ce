// Stand-in for the host platform's class: saves the parameters of a bill (in memory, per account).
package kd.bos.param;

public class ParameterWriter {
    private ParameterWriter() {
    }

    public static void saveBillParameter(String formId, String data) {
        ParameterUtils.serializeToDataEntity(data, formId + "_param");
        ParameterReader.SAVED.put(ParameterReader.key(formId), data);
    }
}
