// The README's start command: does the host's part and no more. Seeds a risk parameter set and a
// project, opens a new risk register, enters impact degree and probability, and prints the risk
// value that RiskRegisterEditPlugin computed.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Host.reset();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100000L);
        org.set("number", "ORG");
        org.set("name", "Main org");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pmrp_riskparaset");
        scheme.set("number", "RPS-01");
        scheme.set("name", "5 x 5");
        scheme.set("status", "C");
        scheme.set("createorg", 100000L);
        scheme.set("isdefault", true);
        scheme.set("crosspara", "B");
        scheme.set("crossscope", "1,2,3,4,5");
        scheme.set("verticalaxisscope", "1,2,3,4,5");
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        project.set("number", "P001");
        project.set("name", "Pump station");
        SaveServiceHelper.save(new DynamicObject[] {org, scheme, project});

        FormView view = Host.openForm("pmrp_riskregister", null);
        view.getModel().setValue("project", project.getPkValue());
        view.getModel().setValue("riskimpactdegree", 3);
        view.getModel().setValue("riskprobability", 4);
        DynamicObject used = (DynamicObject) view.getModel().getValue("riskparaset");
        System.out.println("Risk scheme: " + used.getString("name"));
        System.out.println("Impact degree 3 x probability 4 -> risk value " + view.getModel().getValue("riskvalue"));
    }
}
