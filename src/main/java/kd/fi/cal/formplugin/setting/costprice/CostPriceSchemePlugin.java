/*
 * Backs the cost price scheme form, whose entry rows choose a cost price category, a source price
 * and a destination price from combos that afterBindData fills from the cost price record and the
 * price library record. When the header priceobject is G or J, a fixed destination price is forced
 * onto rows. It goes onto every row when priceobject changes, and onto the current row when a cost
 * price changes. entityobject and billfilter_tag are read and written without a row index, unlike
 * the row-level handling in CostPricePlugin.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostPriceSchemePlugin extends AbstractFormPlugin {

    /**
     * Primary key of the price library record that initPrice reads and doPriceLibClick opens.
     */
    private static final long PRICELIB_PAGEID = 747819409392815104L;

    /**
     * Primary key of the cost price record whose entries fill the costprice combo. It is the same
     * id that CostPricePlugin.preOpenForm pins its form to.
     */
    private static final long COSTPRICE_PAGEID = 752057291171328000L;
    private static final String BILLFILTER = "billfilterdesc";
    private static final String PRICELIB = "pricelib";
    /**
     * Column key of the cost price combo on entry rows, and also the property name that triggers
     * costPriceChanged.
     */
    public static final String KEY_COSTPRICE = "costprice";
    public static final String KEY_ENTRY = "entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, click() is never called for the two fields.
        this.addClickListeners(new String[]{PRICELIB,BILLFILTER});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initPrice();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("priceobject".equals(key)) {
            priceObjectChanged();
        } else if (KEY_COSTPRICE.equals(key)) {
            //当成本价数据源改变时
            costPriceChanged();
        }

    }

    private void costPriceChanged() {
        // The entry's current row is taken to be the row whose cost price just changed.
        int rowindex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY);
        String priceObject = (String)this.getModel().getValue("priceobject");
        // The destination price is overwritten only when the header price object is G or J. For
        // any other value, the user's choice stays.
        if ("G".equals(priceObject) || "J".equals(priceObject)) {

            this.getModel().setValue("destprice", "ys-cal-018", rowindex);
            // updateView pushes the new value to the client cell right away.
            this.getView().updateView("destprice", rowindex);
        }

    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    private void priceObjectChanged() {
        String priceObject = (String)this.getModel().getValue("priceobject");
        // A change of price object re-applies the fixed destination price to every existing row,
        // and does nothing when there are no rows. Switching away from G or J leaves earlier
        // values in place.
        if ("G".equals(priceObject) || "J".equals(priceObject)) {
            int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY);

            for(int i = 0; i < rowCount; ++i) {
                this.getModel().setValue("destprice", "ys-cal-018", i);
                this.getView().updateView("destprice", i);
            }
        }

    }

    private void initPrice() {
        QFilter qcostprice = new QFilter("id", "=", COSTPRICE_PAGEID);
        // Each category entry becomes a combo item with its name as caption and its number as
        // value. costprice therefore stores the same numbers that CostPricePlugin checks against
        // entry.costprice in cal_pricescheme.
        DynamicObjectCollection costprices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.pricename,entry.entityobject.id", qcostprice.toArray());
        List<ComboItem> costPriceItems = new ArrayList();

        for (DynamicObject price : costprices) {
            costPriceItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
        }

        QFilter qpricelib = new QFilter("id", "=", PRICELIB_PAGEID);
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_pricelib", "entry.pricenum,entry.pricename,entry.entityobject.id", qpricelib.toArray());
        List<ComboItem> priceLibItems = new ArrayList();

        for (DynamicObject price : prices) {
            priceLibItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
        }
        EntryGrid grid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
        List<Control> list = grid.getControls();

        for (Control control : list) {
            if (KEY_COSTPRICE.equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(costPriceItems);
            } else if ("srcprice".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            } else if ("destprice".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (PRICELIB.equals(key)) {
            this.doPriceLibClick(evt);
        } else if (BILLFILTER.equals(key)) {
            this.doBillFilterClick(evt);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
        // The filter text is written without a row index, matching doBillFilterClick, which reads
        // header values and passes no rowIndex.
        if (BILLFILTER.equals(key) && returnData != null) {
            this.getModel().setValue("billfilter_tag", (String)returnData.get("filter"));
        }

    }

    private void doBillFilterClick(EventObject evt) {
        // Without an entityobject value, a KDBizException stops the click and no filter form
        // opens.
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue("entityobject");
        if (entityObject != null) {
            // String.valueOf turns the primary key into text whatever its runtime type.
            String entityObjectId = String.valueOf(entityObject.getPkValue());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_billfilter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String filterstr = (String)this.getModel().getValue("billfilter_tag");
            showParameter.getCustomParams().put("entityNumber", entityObjectId);
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            showParameter.setCloseCallBack(new CloseCallBack(this, BILLFILTER));
            this.getView().showForm(showParameter);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择适用对象","CostPriceSchemePlugin_0","fi-cal-formplugin", new Object[0]));
        }

    }

    private void doPriceLibClick(EventObject evt) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cal_pricelib");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // No close callback is registered, so nothing on this form reacts when the library window
        // closes.
        showParameter.setPkId(PRICELIB_PAGEID);
        this.getView().showForm(showParameter);
    }
}
