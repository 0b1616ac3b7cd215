// Stand-in for the Kingdee Cosmic platform: a row of an entry grid was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final String fieldName;

    public RowClickEvent(Object source, int row, String fieldName) {
        super(source);
        this.row = row;
        this.fieldName = fieldName;
    }

    public int getRow() {
        return row;
    }
}
