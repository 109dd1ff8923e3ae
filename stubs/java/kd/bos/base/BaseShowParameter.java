// Stand-in for the host platform's BaseShowParameter: a base data form on one row.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
