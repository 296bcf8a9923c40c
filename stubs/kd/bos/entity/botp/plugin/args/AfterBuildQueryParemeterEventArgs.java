/* Platform stand-in: the source fields a conversion reads are being chosen; a plugin adds the ones it needs. */
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = srcFields;
    }

    /** Adds a source field: a header or entry field key, or "<entry>.id". */
    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }
}
