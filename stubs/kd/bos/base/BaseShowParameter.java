// Stand-in for the Kingdee Cosmic platform: shows a base-data card, new or by its primary key.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
