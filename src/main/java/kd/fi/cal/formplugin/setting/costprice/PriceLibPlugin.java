/*
 * Backs a price-library form whose "entry" grid rows each hold a price number (pricenum), a
 * business object (entityobject) and a price formula. Clicking the formula field opens a modal
 * expression editor. The editor gets the row's current formula and a field tree built from the
 * row's business object, and closedCallBack writes its result back to the row. Deleting rows,
 * renumbering a row or changing a row's business object first queries cal_pricescheme for schemes
 * that reference the price number as source or destination price, and blocks the change if any are
 * found. Renumbering is also blocked when another row already has the new number.
 */
package kd.fi.cal.formplugin.setting.costprice;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.EntityParseHelper;

/**
 * @Description 单价库表单插件
 */
public class PriceLibPlugin extends AbstractFormPlugin {
    /**
     * The same key names the clickable formula control and is the action id of the editor's close
     * callback, so click and closedCallBack both match on it.
     */
    private static final String PRICE = "pricetranexpr";

    /**
     * The row index is read when the editor closes, so the formula goes to whatever row is current
     * then. Return data is a CRFormula serialized as JSON. The expression is stored in
     * priceexp_tag and the readable description in pricetranexpr. When the editor returns null,
     * the row is left unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        if (PRICE.equals(key) && returnData != null) {
            CRFormula formula = (CRFormula) SerializationUtils.fromJsonString((String) returnData, CRFormula.class);
            this.getModel().setValue("priceexp_tag", formula.getExpression(), rowIndex);
            this.getModel().setValue("pricetranexpr", formula.getExprDesc(), rowIndex);
        }

    }

    /**
     * Only the formula control is registered for clicks in registerListener, so only that key
     * needs handling here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (PRICE.equals(key)) {
            doAmountFormulaClick(evt);
        }
    }

    /**
     * Guards the deleteentry toolbar item. Throwing KDBizException stops the deletion and shows
     * the referencing scheme numbers. Rows with an empty price number are ignored. If no selected
     * row has a number, the delete goes ahead unchecked.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("deleteentry".equals(key)) {
            AbstractGrid grid = (AbstractGrid) this.getView().getControl("entry");
            int[] selectRowIndex = grid.getEntryState().getSelectedRows();
            Set<String> pricenums = new HashSet<>(16);
            for (int i : selectRowIndex) {
                String pricenum = (String) this.getModel().getValue("pricenum", i);
                if (StringUtils.isNotEmpty(pricenum)) {
                    pricenums.add(pricenum);
                }
            }
            if (pricenums.isEmpty()) {
                return;
            }
            // Matches any scheme with an entry whose source or destination price is in the set.
            // For example, selected numbers P01 and P02 with scheme S1 using P02 as destprice
            // blocks the delete and names S1.
            QFilter qFilter = new QFilter("entry.srcprice", "in", pricenums);
            qFilter.or("entry.destprice", "in", pricenums);
            Set<String> schemeNums = new HashSet<>(16);
            try (final DataSet priceSchemeDataSet =
                         QueryServiceHelper
                                 .queryDataSet(this.getClass().getName(), "cal_pricescheme",
                                         "number,entry.srcprice,entry.destprice",
                                         qFilter.toArray(), null)) {
                // A scheme with several matching entries returns several rows, and the set keeps
                // each scheme number once.
                for (Row row : priceSchemeDataSet) {
                    String schemeNum = row.getString("number");
                    if (StringUtils.isNotEmpty(schemeNum)) {
                        schemeNums.add(schemeNum);
                    }
                }
            }

            if (!schemeNums.isEmpty()) {
                String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该单价类别，不允许删除。", "PriceLibPlugin_1", "fi-cal-formplugin", new Object[0]), String.join(",", schemeNums));
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * Runs before the typed value reaches the model, so the model still holds the previous price
     * number for the row. Cancelling here leaves that number in place.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Object source = e.getSource();
        if (!(source instanceof TextEdit)) {
            return;
        }
        TextEdit textEdit = (TextEdit) source;
        String key = textEdit.getFieldKey();
        if ("pricenum".equals(key)) {
            int rowIndex = e.getRowIndex();
            String oldvalue = (String) this.getModel().getValue("pricenum", rowIndex);
            String newvalue = (String) e.getValue();
            // A row that had no number cannot be referenced by a scheme, so the reference check is
            // skipped.
            if (StringUtils.isNotEmpty(oldvalue)) {
                QFilter qFilter = new QFilter("entry.srcprice", "=", oldvalue);
                qFilter.or("entry.destprice", "=", oldvalue);
                Set<String> schemeNums = new HashSet<>(16);
                try (final DataSet priceSchemeDataSet =
                             QueryServiceHelper
                                     .queryDataSet(this.getClass().getName(), "cal_pricescheme",
                                             "number,entry.srcprice,entry.destprice",
                                             qFilter.toArray(), null)) {
                    for (Row row : priceSchemeDataSet) {
                        String schemeNum = row.getString("number");
                        if (StringUtils.isNotEmpty(schemeNum)) {
                            schemeNums.add(schemeNum);
                        }
                    }
                }
                if (!schemeNums.isEmpty()) {
                    // Cancelling keeps the old model value, and updateView redraws the cell so the
                    // typed text is replaced by it. A tip is shown instead of throwing, so
                    // processing continues to the duplicate check below, and both tips can appear.
                    e.setCancel(true);
                    this.getView().updateView("pricenum", rowIndex);
                    String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该单价类别，不允许修改编号。", "PriceLibPlugin_2", "fi-cal-formplugin", new Object[0]), String.join(",", schemeNums));
                    this.getView().showTipNotification(msg);
                }
            }
            if (StringUtils.isNotEmpty(newvalue)) {
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
                for (DynamicObject dynamicObject : entry) {
                    // seq is 1-based while rowIndex is 0-based, so the row at seq 3 compares as
                    // index 2.
                    int seq = dynamicObject.getInt("seq") - 1;
                    String pricenum = dynamicObject.getString("pricenum");
                    // skip the row being edited
                    if (rowIndex == seq) {
                        continue;
                    }
                    // The loop does not stop at the first match, so each other row holding the
                    // same number cancels again and shows its own tip.
                    if (newvalue.equals(pricenum)) {
                        e.setCancel(true);
                        this.getView().updateView("pricenum", rowIndex);
                        String msg = MessageFormat.format(ResManager.loadKDString("该单价类别与第{0}行的单价类别编号重复，请修改。", "PriceLibPlugin_3", "fi-cal-formplugin"), seq + 1);
                        this.getView().showTipNotification(msg);
                    }
                }
            }
        }
    }

    /**
     * The current row must have a business object, or an exception asks the user to pick one
     * first. When the header's isdetail flag is set, cost-record and balance objects are swapped
     * for their detail entities, so the field tree lists detail fields. For example,
     * cal_costrecord_subentity with isdetail true builds the tree from cal_costrecord_detail.
     */
    private void doAmountFormulaClick(EventObject evt) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_expression");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entityObject = (DynamicObject) this.getModel().getValue("entityobject", rowIndex);
        if (entityObject != null) {
            String entityNumber = entityObject.getString("number");
            boolean isDetail = (boolean) this.getModel().getValue("isdetail");
            if (isDetail && ("cal_costrecord".equals(entityNumber) || "cal_costrecord_subentity".equals(entityNumber))) {
                entityNumber = "cal_costrecord_detail";
            }
            if (isDetail && "cal_balance".equals(entityNumber)) {
                entityNumber = "cal_balance_detail";
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
            // Adds the primary-key field to the tree so formulas can refer to it.
            parameter.setIncludePKField(true);
            TreeNode nodes = EntityParseHelper.buildBillTreeNodes(parameter);
            String nodesJson = SerializationUtils.toJsonString(nodes);
            CRFormula amount = new CRFormula();
            amount.setExpression((String) this.getModel().getValue("priceexp_tag", rowIndex));
            amount.setExprTran((String) this.getModel().getValue("pricetranexpr", rowIndex));
            String amountstr = SerializationUtils.toJsonString(amount);
            showParameter.getCustomParams().put("formula", amountstr);// 传递公式至公式编辑器
            // The editor gets the business object's field tree as JSON for building expressions.
            showParameter.getCustomParams().put("treenodes", nodesJson);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id equals PRICE, which is how closedCallBack recognizes this editor's
            // result.
            CloseCallBack callBack = new CloseCallBack(this, "pricetranexpr");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择业务对象", "PriceLibPlugin_0", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Toolbar item clicks from advcontoolbarap reach beforeItemClick, which acts only on
     * deleteentry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(PRICE);
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Only a change to entityobject is handled, and it may be rolled back if schemes reference the
     * row's price number.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("entityobject".equals(key)) {
            entityObjectChanged(e);
        }
    }

    /**
     * Runs after the model already holds the new business object, so a referenced row must be
     * rolled back. Only the first entry in the change set is examined.
     */
    private void entityObjectChanged(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String priceNum = (String) this.getModel().getValue("pricenum", rowIndex);
        QFilter priceSchemeFilter = new QFilter("entry.srcprice", "=", priceNum);
        priceSchemeFilter.or("entry.destprice", "=", priceNum);
        DynamicObjectCollection priceSchemes = QueryServiceHelper.query("cal_pricescheme", "number", priceSchemeFilter.toArray());
        Set<String> priceSchemeNums = new HashSet<>(16);
        for (DynamicObject dynamicObject : priceSchemes) {
            priceSchemeNums.add(dynamicObject.getString("number"));
        }
        if (!priceSchemeNums.isEmpty()) {
            // beginInit/endInit stop restoring the old value from raising another property change,
            // which would re-enter this handler. updateView then shows the restored value before
            // the exception reports the referencing schemes.
            this.getModel().beginInit();
            this.getModel().setValue("entityobject", e.getChangeSet()[0].getOldValue(), rowIndex);
            this.getModel().endInit();
            this.getView().updateView("entityobject", rowIndex);
            String msg = MessageFormat.format(ResManager.loadKDString("成本取价配置：{0}引用了该单价类别，不允许修改业务对象。", "PriceLibPlugin_4", "fi-cal-formplugin", new Object[0]), String.join(",", priceSchemeNums));
            throw new KDBizException(msg);
        }
    }
}
