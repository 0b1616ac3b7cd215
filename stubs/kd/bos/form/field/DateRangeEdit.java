// Stand-in for the Kingdee Cosmic platform: the edit of a date range: a start and an end field, named in the form's
// metadata ("controls": {"KEY": {"type": "DateRangeEdit", "start": FIELD, "end": FIELD}}).
package kd.bos.form.field;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;

public class DateRangeEdit extends FieldEdit {
    private String spec(String name) {
        Object spec = ((FormView) view).getForm().controls.get(key);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString(name) : null;
    }

    public String getStartDateFieldKey() {
        return spec("start");
    }

    public String getEndDateFieldKey() {
        return spec("end");
    }
}
