// The host stand-in's driver: opens forms, bills and lists as the platform would, on the
// in-memory store. Tests and the example use it (see README).
package kd.bos.host;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class Host {
    private static FormView lastCancelled;

    private Host() {
    }

    /** Empty store, no open views, user 1 in org 100000. */
    public static void reset() {
        Store.get().reset();
        SessionManager.getCurrent().clear();
        Scheduler.get().reset();
        PermissionServiceHelper.grantAll();
        kd.bos.extplugin.PluginProxy.clearExtensions();
        RequestContext.set(new RequestContext(1L, 100000L));
        lastCancelled = null;
    }

    /** Opens a form: a bill or base data form as ADDNEW, any other form as it is. Null if cancelled. */
    public static FormView openForm(String formId, Map<String, Object> params) {
        String type = FormMeta.get(formId).getType();
        FormShowParameter p = "bill".equals(type) || "base".equals(type) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        return show(p, null);
    }

    /** Opens a stored bill or base data row in EDIT. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return show(p, null);
    }

    /** Copies a stored bill: a new bill of the form filled from it (afterCopyData). Null if cancelled. */
    public static FormView copyBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        FormView view = new FormView(FormMeta.get(formId), p, null);
        view.setCopySource(pk);
        return open(view, true);
    }

    /** Opens bos_list for a bill or base data form. */
    public static ListView openList(String billFormId, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        if (params != null) {
            p.setCustomParams(params);
        }
        return (ListView) show(p, null);
    }

    /** Opens what a show parameter names, under a parent view or none. */
    public static FormView show(FormShowParameter p, FormView parent) {
        return show(p, parent, true);
    }

    /**
     * Starts a form's lifecycle after preOpenForm, past a licence gate the stand-in always refuses:
     * for tests and tries of what lies behind the gate only, never for the example or a start.
     */
    public static FormView startAfterPreOpen(FormShowParameter p) {
        return show(p, null, false);
    }

    private static FormView show(FormShowParameter p, FormView parent, boolean preOpen) {
        FormView view;
        if (p instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) p, parent);
        } else {
            FormMeta meta = FormMeta.get(p.getFormId());
            view = "report".equals(meta.getType()) ? new ReportView(meta, p, parent) : new FormView(meta, p, parent);
        }
        return open(view, preOpen);
    }

    private static FormView open(FormView view, boolean preOpen) {
        if (!view.open(preOpen)) {
            lastCancelled = view;
            return null;
        }
        return view;
    }

    /** The message of the last open a plug-in cancelled. */
    public static String getLastCancelMessage() {
        return lastCancelled == null ? null : lastCancelled.getCancelMessage();
    }

    /** The view whose open a plug-in cancelled last (its show parameter, message and cancel form). */
    public static FormView getLastCancelled() {
        return lastCancelled;
    }

    /** The scheduler server's part: runs the dispatched real-time jobs. */
    public static void runJobs() {
        Scheduler.get().runPending();
    }
}
