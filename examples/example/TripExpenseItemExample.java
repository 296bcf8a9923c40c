/*
 * A command-line runner whose single optional argument is the expense attribute, with "3" when
 * none is given. Host.start has to run before seed and openNew. The printout reads the model only
 * after the save, so it shows whatever the plugin and the save left on the bill.
 */
package example;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/**
 * Does the host's part once: seeds an org, opens the travel expense item form with its plugin,
 * sets the expense attribute, saves, and prints what the plugin computed.
 */
public class TripExpenseItemExample {
    public static void main(String[] args) {
        // Only args[0] is read; any further arguments are ignored.
        String attribute = args.length > 0 ? args[0] : "3";
        // The second value, 110L, is the same id the org seeded on the next line receives.
        Host.start(10L, 110L);
        Host.seed("bos_org", Map.of("id", 110L, "name", "华南公司", "iscompany", true));

        FormView view = Host.openNew("er_tripexpenseitem", "er");
        Host.setValue(view, "longnumber", "TRIP.TAXI");
        Host.setValue(view, "attribute", attribute);
        // The save result is kept only for the last printed line, so a failed save still prints
        // every field.
        boolean saved = Host.operate(view, "save").isSuccess();

        IDataModel model = view.getModel();
        System.out.println("attribute       = " + model.getValue("attribute"));
        System.out.println("number          = " + model.getValue("number"));
        System.out.println("taxrate         = " + model.getValue("taxrate"));
        System.out.println("isoffset        = " + model.getValue("isoffset"));
        System.out.println("isvactax        = " + model.getValue("isvactax"));
        System.out.println("noinvoice       = " + model.getValue("noinvoice"));
        System.out.println("isdefault       = " + model.getValue("isdefault"));
        System.out.println("expenseitemicon = " + model.getValue("expenseitemicon"));
        // The pk is printed next to the save flag, so a stored bill can be told apart from one
        // whose save failed.
        System.out.println("saved           = " + saved + " (id " + model.getDataEntity().getPkValue() + ")");
    }
}
