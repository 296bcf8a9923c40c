/* Platform stand-in: the option variables an operation (or a conversion) runs with. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Whether the variable is set; its value (the text) goes into the holder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean tryGetVariableValue(String name, RefObject value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }
}
