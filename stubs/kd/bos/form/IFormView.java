/* Platform stand-in: an open form (or list) as its plugins see it. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    /** A tip shown for the given milliseconds. */
    void showTipNotification(String message, int millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    /** Changes control metadata (such as an entry's selchexkbox) on the client. */
    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames, String customValue);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmTypes, listener, null, null);
    }

    default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    void openUrl(String url);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void returnDataToParent(Object data);

    void close();

    /** The actions the view has for the client so far (its notifications and messages). */
    Object getActionResult();

    /** A service of the view: IPageCache.class gives the page cache, IFormController.class the controller. */
    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentViewNoPlugin();

    void updateView(String key, int rowIndex);

    /** Sends the given view's pending client actions with this view's response. */
    void sendFormAction(IFormView view);

    /** Redraws a field of a sub-entry row under the given parent row. */
    void updateView(String key, int rowIndex, int parentRowIndex);

    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    /** Asks the client to call back with the given name; the plugins then get clientCallBack. */
    void addClientCallBack(String name);
}
