/* Platform stand-in: the controller service of a form view. */
package kd.bos.mvc.form;

public interface IFormController {
    /** Reloads the record from the store and fires the load and bind events again. */
    void loadData();
}
