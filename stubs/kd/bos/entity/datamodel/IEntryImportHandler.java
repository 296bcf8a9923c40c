/* Platform stand-in: a handler that the host's entry import hands the imported rows of one entry to. */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public interface IEntryImportHandler {
    /** returnData holds "rowDatas": a list of rows, each a map of column key to text. */
    void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData);
}
