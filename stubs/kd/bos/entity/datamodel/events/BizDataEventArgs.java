// Stand-in for the Kingdee Cosmic platform: a new form's data is created.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
