// Stand-in for the Kingdee Cosmic platform: an open bill as its plug-ins see it.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
