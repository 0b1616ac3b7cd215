/*
 * Drives the single cost price category record, whose entry rows each hold a price number, a name,
 * a business object and a bill filter. On open the form is pinned to one fixed record. After
 * binding, label text is written to the form and the row price combo is filled from the price
 * library record. A row's number edit, a change to its business object and row deletion are each
 * checked against cal_pricescheme, whose entry.costprice holds these numbers. If any scheme
 * references the number, the change is cancelled, rolled back or stopped with an error. Clicking a
 * row's bill filter opens a modal filter form, and its result comes back through closedCallBack
 * into billfilter_tag on the row index it carried out.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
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
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CostPricePlugin extends AbstractFormPlugin {
    /**
     * Key of the clickable bill filter field on each row. It is also the action id of that form's
     * close callback, which lets closedCallBack recognise the filter result.
     */
    private static final String BILLFILTER = "billfilterdesc";
    /**
     * Key of the field that shows a fixed label and opens the price library form when clicked.
     * Typed edits to it are cancelled in beforeFieldPostBack.
     */
    private static final String PRICELIB = "pricelib";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter params = (BaseShowParameter) e.getSource();
        // The form always opens the same stored record, whatever primary key the caller passed, so
        // it acts as one settings page rather than a list of records.
        params.setPkId(752057291171328000L);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both fields must be registered here, or click() is never called for them. The toolbar
        // item listener is what routes the deleteentry button to beforeItemClick.
        this.addClickListeners(new String[]{PRICELIB,BILLFILTER});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("name", ResManager.loadKDString("成本价类别","CostPricePlugin_5","fi-cal-formplugin", new Object[0]));
        this.getModel().setValue(PRICELIB, ResManager.loadKDString("单价类别","CostPricePlugin_6","fi-cal-formplugin", new Object[0]));
        // The two setValue calls above only write display text, so the dirty flag is reset to keep
        // them from counting as unsaved changes.
        this.getModel().setDataChanged(false);
        initPrice();
    }

    private void initPrice() {
        QFilter qpricelib = new QFilter("id", "=", 747819409392815104L);
        // Reads every entry of the one price library record. Each entry becomes a combo item with
        // the entry name as caption and the price number as value, so the prices column stores
        // price numbers.
        DynamicObjectCollection prices = QueryServiceHelper.query("cal_pricelib", "entry.pricenum,entry.pricename,entry.entityobject.id", qpricelib.toArray());
        List<ComboItem> priceLibItems = new ArrayList();

        for (DynamicObject price : prices) {
            priceLibItems.add(new ComboItem(new LocaleString(price.getString("entry.pricename")), price.getString("entry.pricenum")));
        }

        EntryGrid grid = (EntryGrid)this.getView().getControl("entry");
        List<Control> list = grid.getControls();

        // The items are applied to the column editor found among the entry grid's controls. If no
        // control has the key prices, the list is built but never applied.
        for (Control control : list) {
            if ("prices".equals(control.getKey())) {
                ((ComboEdit)control).setComboItems(priceLibItems);
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getFieldKey();
            if ("pricenum".equals(key)) {
                // A number edit goes through two checks in order: the old number must not be
                // referenced by any scheme, and the new number must not already sit on another
                // row. Either failure cancels the post-back and redraws the cell from the model.
                int rowIndex = e.getRowIndex();
                String oldvalue = (String) this.getModel().getValue("pricenum", rowIndex);
                String newvalue = (String) e.getValue();
                //修改编号时判断是否已经被方案引用
                if (StringUtils.isNotEmpty(oldvalue)) {
                    QFilter qFilter = new QFilter("entry.costprice","=",oldvalue);
                    // A set gathers the scheme numbers, so a scheme matched on several of its
                    // entry rows is listed once, and blank numbers are skipped.
                    Set<String> schemeNums = new HashSet<String>(16);
                    String className = this.getClass().getName();
                    // try-with-resources closes the DataSet once all rows have been read.
                    try(DataSet priceSchemeDataSet = QueryServiceHelper.queryDataSet(className, "cal_pricescheme", "number", qFilter.toArray(), null)){
                        for (Row row : priceSchemeDataSet) {
                            String schemeNum = row.getString("number");
                            if(StringUtils.isNotEmpty(schemeNum)) {
                                schemeNums.add(schemeNum);
                            }
                        }
                    }
                    if(!schemeNums.isEmpty()){
                        e.setCancel(true);
                        this.getView().updateView("pricenum", rowIndex);
                        String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该成本价类别，不允许修改编号。","CostPricePlugin_2","fi-cal-formplugin", new Object[0]),String.join(",",schemeNums));
                        this.getView().showTipNotification(msg);
                    }
                }
                // Only a non-empty new number is compared, so clearing the cell skips the
                // duplicate check.
                if (StringUtils.isNotEmpty(newvalue)) {
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");

                    for (DynamicObject dynamicObject : entry) {
                        // seq is 1-based while rowIndex is 0-based, so seq minus one gives the row
                        // index. For example, the row with seq 3 is index 2; the edited row is
                        // skipped by its own index, and the message shows 3 again through seq + 1.
                        int seq = dynamicObject.getInt("seq") - 1;
                        String pricenum = dynamicObject.getString("pricenum");
                        if (rowIndex != seq) {
                            if (newvalue.equals(pricenum)) {
                                e.setCancel(true);
                                this.getView().updateView("pricenum", rowIndex);
                                String msg = MessageFormat.format(ResManager.loadKDString("该成本价类别与第{0}行的成本价类别编号重复，请修改。","CostPricePlugin_3","fi-cal-formplugin", new Object[0]), seq + 1);
                                this.getView().showTipNotification(msg);
                            }
                        }else{
                            continue;
                        }
                    }
                }
            } else if (PRICELIB.equals(key)) {
                // The price library field only holds the label written in afterBindData, so any
                // typed value is cancelled and the field is redrawn from the model.
                e.setCancel(true);
                this.getView().updateView(PRICELIB);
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
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // Runs before the deleteentry toolbar item acts. If any scheme references a selected row's
        // number, the thrown KDBizException stops the deletion and shows the referencing scheme
        // numbers.
        if ("deleteentry".equals(key)) {
            AbstractGrid grid = this.getView().getControl("entry");
            int[] selectRowIndex = grid.getEntryState().getSelectedRows();
            Set<String> pricenums = new HashSet(16);

            for (int i : selectRowIndex) {
                String pricenum = (String)this.getModel().getValue("pricenum", i);
                if (StringUtils.isNotEmpty(pricenum)) {
                    pricenums.add(pricenum);
                }
            }
            // When no selected row has a number, no scheme can reference it, so the delete goes
            // ahead without a query.
            if(pricenums.isEmpty()){
                return;
            }
            // The in filter finds, in one query, the schemes referencing any of the collected
            // numbers.
            QFilter qFilter = new QFilter("entry.costprice","in",pricenums);
            Set<String> schemeNums = new HashSet(16);
            String className = this.getClass().getName();
            try (DataSet priceSchemeDataSet = QueryServiceHelper.queryDataSet(className, "cal_pricescheme", "number", qFilter.toArray(), null)) {
                for (Row row : priceSchemeDataSet) {
                    String schemeNum = row.getString("number");
                    if(StringUtils.isNotEmpty(schemeNum)) {
                        schemeNums.add(schemeNum);
                    }
                }
            }
            if(!schemeNums.isEmpty()){
                String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该成本价类别，不允许删除。","CostPricePlugin_1","fi-cal-formplugin", new Object[0]),String.join(",",schemeNums));
                throw new KDBizException(msg);
            }


        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
        // Only results from the bill filter form are handled, and a null return map is ignored.
        if (returnData != null && BILLFILTER.equals(key)) {
            // The return map is expected to carry back the row index that doBillFilterClick put
            // into the custom params. The filter then lands on the row that was clicked, even if
            // the current row has since moved.
            int rowIndex = (Integer)returnData.get("rowIndex");
            this.getModel().setValue("billfilter_tag", (String)returnData.get("filter"), rowIndex);
        }

    }

    private void doBillFilterClick(EventObject evt) {
        // The filter form needs the current row's business object. Without one, a KDBizException
        // asks the user to choose it first and no form opens.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue("entityobject", rowIndex);
        if (entityObject != null) {
            String entityObjectId = (String)entityObject.getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_billfilter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The existing filter text is passed as billfilterstr so the form can start from it.
            // Together with rowIndex and the callback id, this lets closedCallBack write the
            // result back.
            String filterstr = (String)this.getModel().getValue("billfilter_tag", rowIndex);
            showParameter.getCustomParams().put("entityNumber", entityObjectId);
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            showParameter.getCustomParams().put("rowIndex", rowIndex);
            showParameter.setCloseCallBack(new CloseCallBack(this, BILLFILTER));
            this.getView().showForm(showParameter);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择业务对象","CostPricePlugin_0","fi-cal-formplugin", new Object[0]));
        }
    }

    private void doPriceLibClick(EventObject evt) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cal_pricelib");
        showParameter.setCloseCallBack(new CloseCallBack(this, "callbackid_mycallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opens, in a modal window, the same price library record that initPrice reads.
        showParameter.setPkId(747819409392815104L);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (("entityobject").equals(key)) {
            //业务对象发生变化时
            entityObjectChanged(e);
        }
    }
    /**
     * Reverts a business object change on a row whose price number is referenced by any scheme.
     * Only the first entry of the change set is examined.
     */
    private void entityObjectChanged(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String costPriceNum = (String)getModel().getValue("pricenum",rowIndex);
        //先查是哪个方案引用了该成本价类别
        QFilter priceSchemeFilter = new QFilter("entry.costprice","=",costPriceNum);
        DynamicObjectCollection priceSchemes =  QueryServiceHelper.query("cal_pricescheme", "number", priceSchemeFilter.toArray());
        Set<String> priceSchemeNums = new HashSet<>(16);
        for(DynamicObject dynamicObject : priceSchemes){
            priceSchemeNums.add(dynamicObject.getString("number"));
        }
        if(!priceSchemeNums.isEmpty()){
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // beginInit and endInit around the restore keep the old value from counting as a user
            // change, so propertyChanged does not run this check again. updateView then redraws
            // the cell.
            this.getModel().beginInit();
            this.getModel().setValue("entityobject", oldValue, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("entityobject", rowIndex);
            String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该成本价类别，不允许修改业务对象。","CostPricePlugin_4","fi-cal-formplugin", new Object[0]),String.join(",", priceSchemeNums));
            // The exception shows the referencing scheme numbers after the model has already been
            // put back.
            throw new KDBizException(msg);
        }
    }
}
