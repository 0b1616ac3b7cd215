// Stand-in for the Kingdee Cosmic platform: a base-data reference field of its kind.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
