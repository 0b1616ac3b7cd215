// Stand-in for the Kingdee Cosmic platform: a field property of its value type.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    /** The key has no display name of its own (field pickers leave such properties out). */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }
}
