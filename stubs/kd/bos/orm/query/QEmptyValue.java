// Stand-in for the Kingdee Cosmic platform: the value "empty" of a list filter; "= empty" meets null, 0 and blank.
package kd.bos.orm.query;

import java.io.Serializable;

public class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "";
    }
}
