// Stand-in for the host platform's ReportShowParameter: what report form to open, and how.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
