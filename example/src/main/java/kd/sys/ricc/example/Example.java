/*
 * Runnable demo: saves an admin user and makes it current, then opens the ricc_destaccount bill.
 * It fills the number, name, environment type, a URL with spaces around it, and one authorized
 * user, then invokes save. It prints the operation result and the fields of the record reloaded
 * from storage.
 */
package kd.sys.ricc.example;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part once: seeds a user, opens the destination account bill, saves it and prints what came back.
 */
public class Example {
    public static void main(String[] args) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "admin");
        user.set("name", "Administrator");
        user.set("isadmin", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        // The user is made current before the form opens, so the form and its save run as this
        // user.
        RequestContext.get().setCurrUserId(user.getLong("id"));

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_destaccount");
        FormView view = FormHost.open(parameter);
        view.getModel().setValue("number", "uat");
        view.getModel().setValue("name", "UAT data center");
        view.getModel().setValue("evnType", "2");
        // The saved URL is printed below as stored, so the output shows whether save trimmed the
        // surrounding spaces.
        view.getModel().setValue("EVNURL", "  http://127.0.0.1:8881/ierp  ");
        // Setting fbasedataid_id stores the reference by key; reading fbasedataid back below
        // yields the user object, whose number is printed.
        view.getModel().getEntryEntity("authorizeduser").addNew().set("fbasedataid_id", user.getPkValue());
        OperationResult result = view.invokeOperation("save");
        System.out.println("save: " + result);

        // The record is reloaded by the first successful key, so the printout shows what was
        // stored, not the form's values.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ricc_destaccount");
        System.out.println("saved account " + saved.getString("number") + " (" + saved.getString("name") + "): url="
            + saved.getString("EVNURL") + ", status=" + saved.getString("status") + ", enable=" + saved.getString("enable")
            + ", authorized user=" + saved.getDynamicObjectCollection("authorizeduser").get(0).getDynamicObject("fbasedataid").getString("number"));
    }
}
