// Stand-in for the Kingdee Cosmic platform: the data model of a bill or base-data card; it loads a record of the
// store by its key, and knows whether its data is being imported.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.host.Orm;

public class BillModel extends AbstractFormDataModel implements IBillModel {
    private Object pkValue;
    private boolean fromImport;

    public BillModel(MainEntityType type) {
        super(type);
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /** Loads the record of this key from the store. */
    public void load(Object pk) {
        pkValue = pk;
        setDataEntity(Orm.load(getDataEntityType(), pk));
        setDataChanged(false);
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
