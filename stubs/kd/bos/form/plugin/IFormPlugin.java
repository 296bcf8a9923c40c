/* Platform stand-in: the events a form plugin receives, in the platform's order of a form's life. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void setView(IFormView view);

    /** The plugin's name: its class name. */
    default String getPluginName() {
        return getClass().getName();
    }

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void afterCopyData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void beforeDoOperation(BeforeDoOperationEventArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);

    /** A message box whose listener names no plugin was answered: every plugin of the form hears it. */
    void messageBoxClosed(MessageBoxClosedEvent e);

    void afterAddRow(AfterAddRowEventArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void afterDeleteEntry(AfterDeleteEntryEventArgs e);

    void beforeClosed(BeforeClosedEvent e);

    /** The client called back a name that was queued with IFormView.addClientCallBack. */
    void clientCallBack(ClientCallBackEvent e);

    /** Before the form opens, on a plugin of the form to be opened; a cancel stops the opening. */
    default void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs e) {
    }

    default void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent evt) {
    }

    default void itemClick(kd.bos.form.control.events.ItemClickEvent evt) {
    }
}
