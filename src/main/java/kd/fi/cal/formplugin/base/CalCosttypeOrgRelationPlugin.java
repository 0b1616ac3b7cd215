/*
 * Maintains cost-type-to-organization relation rows (entity cal_bd_costtypeorg) in an entry grid.
 * It loads the stored rows into the grid, checks the selected rows before the confirm, delete,
 * save, change and multi-factory sync operations, and reloads the grid when they succeed. Confirm,
 * change and sync run in two rounds: the first round checks the rows, opens a confirm box or a
 * modal form and cancels itself. The callback then writes hand-off values into model fields and
 * invokes the same operation again, and the guards in beforeDoOperation let that second call
 * through. Delete ids pass through the page cache, and rows in status "1" are locked.
 */
package kd.fi.cal.formplugin.base;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本类型与组织对应关系维护插件。
 */
public class CalCosttypeOrgRelationPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by invokeUpdateToTargetCostType to trace the service call's inputs, its result and
     * any exception.
     */
    private static final Log logger = LogFactory.getLog(CalCosttypeOrgRelationPlugin.class);

    /**
     * Field keys of the entry grid rows, read and written by index through getModel() throughout
     * this plugin.
     */
    private static final String ID = "id";
    private static final String COST_TYPE = "costtype";
    private static final String COST_ACCOUNT = "costaccount";
    private static final String CAL_ORG = "calorg";
    private static final String STORAGE_ORG = "storageorgunit";
    private static final String BIZ_STATUS = "bizstatus";
    private static final String CONFIRM_DATE = "confirmdate";
    private static final String EFFECK_DATE = "effectdate";
    private static final String INVALID_DATE = "invaliddate";

    /**
     * Callback id of the confirm box that checkOprateConfirm opens; confirmCallBack matches on it
     * before it re-invokes the confirm operation.
     */
    private static final String BAR_CONFIRM = "bar_confirm";
    private static final String OPRE_SAVE = "save";
    private static final String OPRE_CONFIRM = "confirm";
    private static final String COST_TYPE_UPDATE = "costtypeupdate";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_OPRE_DELETE = "deleteentry";
    /**
     * Page-cache key under which the comma-joined ids of the rows to delete are kept between
     * beforeDoOperation and afterDoOperation.
     */
    private static final String CACHE_DELETE_IDS_KEY = "deletedIds";
    /**
     * Model fields used as hand-off slots between the two rounds of an operation: confirm ids,
     * update ids, change id, target cost type, effect time and target calc org are written here
     * and cleared after use.
     */
    private static final String CONFIRM_IDS = "contirmids";
    private static final String COSTTYPE_UPDATE_ID = "costtypeupdateid";
    private static final String UPDATE_IDS = "updateids";
    private static final String TARGET_COSTTYPE_ID = "targetcosttypeid";
    private static final String EFFECT_TIME = "effectime";
    private static final String OPRE_REFRESH = "refresh";

    private static final String OPRE_SYNMULTIFACTORY = "synmultifactory";
    private static final String TARGET_CALORG_ID = "targetcalorgid";

    /**
     * The three basedata fields whose F7 lookups beforeF7Select filters; registerListener attaches
     * this plugin to each of them.
     */
    private static final String[] F7_NAMES = new String[] { COST_TYPE, COST_ACCOUNT, STORAGE_ORG };

    /**
     * Registering here makes beforeF7Select run before the lookup list of each field in F7_NAMES
     * opens.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, F7_NAMES);
    }

    /**
     * Each new row gets a fixed, wide default validity window, so a row counts as valid until a
     * change moves the dates.
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        for (final RowDataEntity row : e.getRowDataEntities()) {
            this.getModel().setValue(INVALID_DATE, DateUtils.getDateByInt(2999, 11, 31, 23, 59, 59), row.getRowIndex());
            this.getModel().setValue(EFFECK_DATE, DateUtils.getDateByInt(2000, 0, 1, 0, 0, 0), row.getRowIndex());
        }
    }

    /**
     * The grid is not bound from the form's own data; it is filled from the stored relation
     * records each time data is bound.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        this.loadEntryentity();
    }

    /**
     * Dispatches on the operation key. Selected row indexes are read once here and passed to every
     * check, so all checks see the selection as it was when the button was pressed.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        final int[] selectedRowIndexs = entryGrid.getSelectRows();
        switch (formOperate.getOperateKey()) {
            case OPRE_CONFIRM:
                this.checkOprateConfirm(selectedRowIndexs, formOperate, args);
                break;
            case ENTRY_OPRE_DELETE:
                this.checkOprateDelete(selectedRowIndexs, formOperate, args);
                break;
            case COST_TYPE_UPDATE:
                // 校验是否上次变更已处理。
                final Object obj = this.getModel().getValue(COSTTYPE_UPDATE_ID);
                if (null == obj || "".equals(obj)) {
                    this.checkOprateCostTypeUpdate(args, selectedRowIndexs);
                }
                break;
            case OPRE_SAVE:
                // 缓存UPDATEIDS
                this.setUpdateIdsAndPutPageCache(selectedRowIndexs, args);
                break;
            // TARGET_CALORG_ID works the same way as the change id: empty means open the dialog,
            // filled means closedCallBack re-invoked the operation and it may run.
            case OPRE_SYNMULTIFACTORY:
                // 校验是否已经同步完成
                Object calobj = this.getModel().getValue(TARGET_CALORG_ID);
                if (null == calobj || "".equals(calobj)) {
                    this.setSynmultifactory(args);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 打开同步多工厂页面
     */
    private void setSynmultifactory(BeforeDoOperationEventArgs args) {
        this.getModel().setValue(TARGET_CALORG_ID, null);
        final FormShowParameter param = new FormShowParameter();
        param.setFormId("cal_multifactory_setting");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, OPRE_SYNMULTIFACTORY));
        this.getView().showForm(param);
        args.setCancel(true);
    }

    /**
     * Runs after an operation. The successful cases reload the grid from storage, so rows added,
     * confirmed or changed on the server are shown with their stored status and locking.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case OPRE_SAVE:
                if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.loadEntryentity();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "CalCosttypeorgRelation_3", "fi-cal-formplugin"));
                }
                break;
            case OPRE_CONFIRM:
                if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.loadEntryentity();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("确认成功。", "CalCosttypeorgRelation_4", "fi-cal-formplugin"));
                }
                break;
            // The delete is carried out here from the ids cached in checkOprateDelete. After that,
            // every remaining row in status "1" is locked again by its position index.
            case ENTRY_OPRE_DELETE:
                this.deleteCalCosttypeorgRelation();

                // 已确认行不允许修改
                final EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
                final DynamicObject[] selectedRowIndexs = entryGrid.getEntryData().getDataEntitys();
                if (selectedRowIndexs != null && selectedRowIndexs.length > 0) {
                    for (int i = 0; i < selectedRowIndexs.length; i++) {
                        // The loop walks the grid by position 0..n-1 and reads the model row at
                        // the same index, so it depends on the grid data and the model entry
                        // having the same order and length.
                        final String bizstatus = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i).get(BIZ_STATUS).toString();
                        if (!StringUtils.isBlank(bizstatus) && "1".equals(bizstatus)) {
                            this.setAllEnableFalse(i);
                        }
                    }
                }
                break;
            // The three hand-off fields are cleared whether or not the change succeeded. Without
            // this, the next click would skip validation in beforeDoOperation because the change
            // id would still be set.
            case COST_TYPE_UPDATE:
                if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.loadEntryentity();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("变更成功。", "CalCosttypeorgRelation_9", "fi-cal-formplugin"));
                }
                this.getModel().setValue(COSTTYPE_UPDATE_ID, null);
                this.getModel().setValue(TARGET_COSTTYPE_ID, null);
                this.getModel().setValue(EFFECT_TIME, null);
                break;
            case OPRE_REFRESH:
                this.loadEntryentity();
                break;
            // TARGET_CALORG_ID is cleared after every run, so the next sync click opens the
            // setting dialog again instead of running at once.
            case OPRE_SYNMULTIFACTORY:
                if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.loadEntryentity();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("同步成功。", "CalCosttypeorgRelation_25", "fi-cal-formplugin"));
                }
                this.getModel().setValue(TARGET_CALORG_ID, null);
                break;
            default:
                break;
        }
    }

    /**
     * Locks all eight editable fields of grid row i. Both loadEntryentity and the delete handling
     * call it for rows whose status is "1".
     */
    private void setAllEnableFalse(final int i) {
        // 对应关系为已确认状态，不允许修改。
        this.getView().setEnable(Boolean.FALSE, i, new String[] { COST_ACCOUNT });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { CAL_ORG });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { STORAGE_ORG });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { COST_TYPE });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { BIZ_STATUS });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { CONFIRM_DATE });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { EFFECK_DATE });
        this.getView().setEnable(Boolean.FALSE, i, new String[] { INVALID_DATE });
    }

    /**
     * 缓存UPDATEIDS
     */
    private void setUpdateIdsAndPutPageCache(final int[] selectedRowIndexs, final BeforeDoOperationEventArgs args) {
        this.getModel().setValue(UPDATE_IDS, null);
        if (selectedRowIndexs != null && selectedRowIndexs.length > 0) {
            final StringBuilder updateIds = new StringBuilder();
            for (int i = 0; i < selectedRowIndexs.length; i++) {
                Object idObj = null;
                if (this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]) != null) {
                    idObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(ID);
                }

                if (idObj != null && !"0".equals(idObj.toString())) {
                    final String bizstatus = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(BIZ_STATUS).toString();
                    if (StringUtils.isBlank(bizstatus) || "0".equals(bizstatus)) {
                        updateIds.append(idObj.toString()).append(',');
                    }
                }
            }

            // Ids are joined with a trailing comma that is cut off here. For example, "101,103,"
            // becomes "101,103". When nothing qualifies, the field stays null.
            if (updateIds != null && updateIds.length() > 0) {
                this.getModel().setValue(UPDATE_IDS, updateIds.substring(0, updateIds.length() - 1));
            }
        }
    }

    /**
     * First round of confirm: checks each selected row in turn and cancels on the first failure.
     * The order is: something is selected, the row is saved, the row is not already confirmed, and
     * its cost account is not disabled.
     */
    private void checkOprateConfirm(final int[] selectedRowIndexs, final FormOperate formOperate, final BeforeDoOperationEventArgs args) {
        this.getModel().setValue(CONFIRM_IDS, null);
        if (null == selectedRowIndexs || selectedRowIndexs.length == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一行进行操作", "ExceCostSummaryBillPlugin_3", "fi-cal-formplugin"));
            return;
        }
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            final Object idobj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(ID);
            if (null == idobj || "0".equals(idobj.toString())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("确认失败,选择的行中存在未保存的数据。", "CalCosttypeorgRelation_11", "fi-cal-formplugin"));
                args.setCancel(true);
                return;
            }
            final String bizstatus = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(BIZ_STATUS).toString();
            if (!StringUtils.isBlank(bizstatus) && bizstatus.equals("1")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("确认失败,选择的行中存在状态为“已确认”的数据。", "CalCosttypeorgRelation_16", "fi-cal-formplugin"));
                args.setCancel(true);
                return;
            }

            // 成本账簿是否已禁用
            final DynamicObject costaccount = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i])
                    .getDynamicObject(COST_ACCOUNT);
            if (costaccount != null) {
                // The account's enable flag is read from storage rather than from the row, so an
                // account disabled after the grid was loaded is still caught. A blank flag, or no
                // record found, lets the row pass.
                final DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "enable",
                        new QFilter(ID, "=", costaccount.getPkValue()).toArray());
                if (costaccountDy != null) {
                    final String enable = costaccountDy.getString("enable");
                    if (!StringUtils.isBlank(enable) && !"1".equals(enable)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("确认失败，选择的行中账簿已禁用。", "CalCosttypeorgRelation_19", "fi-cal-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }

        final RefObject<String> afterConfirm = new RefObject<>();

        // 判断是否为确认提示后再次触发的确认操作。
        if (!formOperate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            // 进行询问操作
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BAR_CONFIRM, this);
            final String loadKDString = ResManager.loadKDString(
                    "确认后的对应关系不支持反确认，如需修改，通过“变更”处理，请确认是否操作？", "CalCosttypeorgRelation_2", "fi-cal-formplugin");
            this.getView().showConfirm(loadKDString, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            args.setCancel(true);
            return;
        }
        // 缓存CONFIRMIDs
        this.setContirmIdsAndPutPageCache(selectedRowIndexs, args);
    }

    /**
     * 缓存CONFIRMIDs
     */
    private void setContirmIdsAndPutPageCache(final int[] selectedRowIndexs, final BeforeDoOperationEventArgs args) {
        final StringBuilder contirmIds = new StringBuilder();
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            final Object idobj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(ID);
            contirmIds.append(idobj.toString()).append(',');
        }

        if (contirmIds != null && contirmIds.length() > 0) {
            this.getModel().setValue(CONFIRM_IDS, contirmIds.substring(0, contirmIds.length() - 1));
        }
    }

    /**
     * Cancels the whole delete if any selected row has status "1". Otherwise it hands the
     * selection on to be cached. With nothing selected, nothing is cached, and the delete step
     * later finds no ids.
     */
    private void checkOprateDelete(final int[] selectedRowIndexs, final FormOperate formOperate, final BeforeDoOperationEventArgs args) {
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            final String bizstatus = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(BIZ_STATUS).toString();
            if (!StringUtils.isBlank(bizstatus) && "1".equals(bizstatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("删除失败,选择的行中存在业务状态为“已确认”的数据。", "CalCosttypeorgRelation_1", "fi-cal-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        this.setDeleteIdsAndPutPageCache(selectedRowIndexs, args);
    }

    /**
     * 缓存DELETEIDs
     */
    private void setDeleteIdsAndPutPageCache(final int[] selectedRowIndexs, final BeforeDoOperationEventArgs args) {
        final StringBuilder deletedIds = new StringBuilder();
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            final String id = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[i]).get(ID).toString();
            if (!StringUtils.isBlank(id) && !"0".equals(id)) {
                deletedIds.append(id).append(',');
            }
        }
        if (deletedIds != null && deletedIds.length() > 0) {
            this.getPageCache().put(CACHE_DELETE_IDS_KEY, deletedIds.substring(0, deletedIds.length() - 1));
        }
    }

    /**
     * First round of change. It first clears the three hand-off fields, then requires exactly one
     * selected row that is saved, confirmed, not yet past its invalid date and tied to an enabled
     * cost account. When that row has a calc org, the org must use multi-factory accounting and
     * the row must carry a storage org. Only then does the setting dialog open.
     */
    private void checkOprateCostTypeUpdate(final BeforeDoOperationEventArgs args, final int[] selectedRowIndexs) {
        this.getModel().setValue(COSTTYPE_UPDATE_ID, null);
        this.getModel().setValue(TARGET_COSTTYPE_ID, null);
        this.getModel().setValue(EFFECT_TIME, null);
        if (null == selectedRowIndexs || selectedRowIndexs.length == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "CalCosttypeorgRelation_15", "fi-cal-formplugin"));
            return;
        }
        if (selectedRowIndexs.length > 1) {
            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请只选择一行进行操作。", "CalCosttypeorgRelation_5", "fi-cal-formplugin"));
            return;
        }
        final Object idobj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0]).get(ID);
        if (null == idobj || "0".equals(idobj.toString())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("变更失败,选择的行中存在未保存的数据。", "CalCosttypeorgRelation_12", "fi-cal-formplugin"));
            args.setCancel(true);
            return;
        }
        final String bizstatus = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0]).get(BIZ_STATUS).toString();
        if (StringUtils.isBlank(bizstatus) || "0".equals(bizstatus)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("变更失败,记录行未确认。", "CalCosttypeorgRelation_6", "fi-cal-formplugin"));
            args.setCancel(true);
            return;
        }
        final Date nowTime = TimeServiceHelper.now();
        final Date invaliddate = (Date) this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0]).get(INVALID_DATE);
        // Blocks the change only when now is strictly later than the invalid date. A row whose
        // invalid date equals the current time can still be changed.
        if (nowTime.compareTo(invaliddate) > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("变更失败,记录行已失效。", "CalCosttypeorgRelation_14", "fi-cal-formplugin"));
            args.setCancel(true);
            return;
        }

        // 成本账簿是否已禁用
        DynamicObject costaccount = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0])
                .getDynamicObject(COST_ACCOUNT);
        if (costaccount != null) {
            DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "enable",
                    new QFilter(ID, "=", costaccount.getPkValue()).toArray());
            if (costaccountDy != null) {
                String enable = costaccountDy.getString("enable");
                if (!StringUtils.isBlank(enable) && !"1".equals(enable)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("变更失败，账簿已禁用。", "CalCosttypeorgRelation_30", "fi-cal-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }

        // 须启用多工厂核算，且库存组织不能为空。
        DynamicObject calorg = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0])
                .get(CAL_ORG);
        // The multi-factory and storage-org checks run only when the row has a calc org. A row
        // without one skips them and goes straight to the dialog.
        if (calorg != null) {
            final Long calorgid = calorg.getLong("id");
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            if (!multifactoryaccountFlag) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("变更失败,未启用多工厂核算。", "CalCosttypeorgRelation_7", "fi-cal-formplugin"));
                args.setCancel(true);
                return;
            }
            final Object storageorg = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0]).get(STORAGE_ORG);
            if (null == storageorg) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("变更失败,已启用多工厂核算，库存组织不允许为空。", "CalCosttypeorgRelation_27", "fi-cal-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        costTypeUpdate(COST_TYPE_UPDATE, selectedRowIndexs, args, idobj);
    }

    /**
     * Opens cal_costtype_setting as a modal dialog, passing in the row's cost type, id, cost
     * account and calc org, plus its storage org when one is set. The close callback carries key,
     * so closedCallBack can tell this dialog from the sync dialog. The current run is cancelled;
     * the real operation runs only after closedCallBack re-invokes it.
     */
    private void costTypeUpdate(final String key, final int[] selectedRowIndexs, final BeforeDoOperationEventArgs args, final Object idobj) {
        final FormShowParameter param = new FormShowParameter();
        param.setFormId("cal_costtype_setting");
        param.getOpenStyle().setShowType(ShowType.Modal);
        final DynamicObject costtype = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0])
                .get(COST_TYPE);
        final DynamicObject costaccount = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0])
                .get(COST_ACCOUNT);
        final Object storageorgunit = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0]).get(STORAGE_ORG);
        DynamicObject storageorg = null;
        if (storageorgunit != null) {
            storageorg = (DynamicObject) storageorgunit;
        }
        param.getCustomParams().put(COST_TYPE, costtype.getPkValue());
        param.getCustomParams().put(ID, idobj.toString());
        param.getCustomParams().put(COST_ACCOUNT, costaccount.getPkValue());
        if (storageorg != null) {
            param.getCustomParams().put(STORAGE_ORG, storageorg.getPkValue());
        }
        final DynamicObject calorg = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRowIndexs[0])
                .get(CAL_ORG);
        param.getCustomParams().put(CAL_ORG, calorg.getPkValue());
        param.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(param);
        args.setCancel(true);
    }

    /**
     * Second round of the dialog-driven operations. A null return value means the dialog was
     * closed without a result, and nothing happens.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if (COST_TYPE_UPDATE.equals(actionId)) {
            final Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                final Date nowTime = TimeServiceHelper.now();
                final Map<String, Object> resultMap = (Map<String, Object>) returnData;
                // Collects the distinct materials that have cal_balance rows for the returned cost
                // account and storage org. The set removes duplicates when a material has several
                // balance rows, and the result is passed to the cost service.
                final QFilter q = new QFilter(COST_ACCOUNT, "=", resultMap.get("costaccountid"));
                q.and(STORAGE_ORG, "=", resultMap.get("storageorgid"));
                Set<Long> materialIds = new HashSet<>();
                DataSet balanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance",
                        "material", q.toArray(), null);
                for (Row row : balanceDataSet) {
                    Long material = row.getLong("material");
                    materialIds.add(material);
                }
                // 停止同步设置----开始
                Long calorgId = Long.valueOf(resultMap.get("calorgid").toString());
                Long storageorgid = Long.valueOf(resultMap.get("storageorgid").toString());
                Set<Long> calorgIdSet = new HashSet<>();
                calorgIdSet.add(calorgId);
                // The stop-sync setting is modified with the flag true before the service is
                // called. If the service fails, invokeUpdateToTargetCostType repeats the call with
                // false.
                new StopSyncSettingModifyHelper().modifySetting(calorgIdSet, storageorgid, "D", null, null, true, nowTime);
                Map<String, Object> result = invokeUpdateToTargetCostType(nowTime,
                        Long.parseLong(resultMap.get("costtypeid").toString()),
                        Long.parseLong(resultMap.get("targetCostTypeId").toString()), materialIds, calorgIdSet,
                        storageorgid);
                // 停止同步设置----结束
                if (result == null || result.get("result") == null) {
                    return;
                } else if (!"1".equals(result.get("result"))) {
                    this.getView().showTipNotification(result.get("msg").toString());
                    return;
                } else {
                    this.getModel().setValue(COSTTYPE_UPDATE_ID, resultMap.get("id"));
                    this.getModel().setValue(TARGET_COSTTYPE_ID, resultMap.get("targetCostTypeId"));
                    this.getModel().setValue(EFFECT_TIME, Long.valueOf(nowTime.getTime()));
                    this.getView().invokeOperation(COST_TYPE_UPDATE);
                }
            }
        } else if (OPRE_SYNMULTIFACTORY.equals(actionId)) {
            // 同步多工厂设置
            final Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                final Map<String, Object> resultMap = (Map<String, Object>) returnData;
                // Filling TARGET_CALORG_ID before re-invoking the sync makes beforeDoOperation
                // skip the dialog branch, so the operation itself runs with the chosen calc org.
                this.getModel().setValue(TARGET_CALORG_ID, resultMap.get("calorgid"));
                this.getView().invokeOperation(OPRE_SYNMULTIFACTORY);
            }
        }
    }

    /**
     * Handles the answer to the confirm question. Only Yes re-invokes confirm, carrying
     * "afterconfirm" so that checkOprateConfirm skips the question and caches the ids. No simply
     * leaves the first, cancelled run as it was.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (BAR_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                final OperateOption operationOption = OperateOption.create();
                // 标记为确认提示后再次触发的确认操作
                operationOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(OPRE_CONFIRM, operationOption);
            }
        }
    }

    /**
     * Deletes the stored records whose ids checkOprateDelete cached, then removes the cache key in
     * every case. This keeps a later delete from reusing stale ids when its own selection cached
     * none.
     */
    private void deleteCalCosttypeorgRelation() {
        final String deletedIds = this.getPageCache().get(CACHE_DELETE_IDS_KEY);
        if (!StringUtils.isBlank(deletedIds)) {
            final String[] ids = deletedIds.split(",");
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_bd_costtypeorg"), ids);
        }
        this.getPageCache().remove(CACHE_DELETE_IDS_KEY);
    }

    /**
     * 变更时，调用服务进行标准成本核算。
     * 
     * @param sourceCostTypeId
     *            变更前成本类型id
     * @param targetCostTypeId
     *            变更后成本类型id
     * @return 结果，result为"1"表示成功，msg为提示信息
     */
    private Map<String, Object> invokeUpdateToTargetCostType(Date nowTime, Long sourceCostTypeId, Long targetCostTypeId,
                                                             Set<Long> materialIds, Set<Long> calorgIdSet, Long storageorgid) {
        Map<String, Object> result = new HashMap<>();
        logger.info("-----------sourceCostTypeId------------- " + sourceCostTypeId);
        logger.info("-----------targetCostTypeId------------- " + targetCostTypeId);
        logger.info("-----------materialIds-------------" + materialIds);
        final Object[] params = new Object[] { sourceCostTypeId, targetCostTypeId, nowTime, materialIds };
        try {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("macc",
                    "cad", "UpdateCostTypeService",
                    "updateToTargetCostType", params);
            if (result == null || !"1".equals(result.get("result"))) {
                // 停止同步设置----开始
                new StopSyncSettingModifyHelper().modifySetting(calorgIdSet, storageorgid, "D", null, null, false, nowTime);
                // 停止同步设置----结束
            }
        } catch (Exception e) {
            logger.error("CalCosttypeOrgRelationPlugin invokeUpdateToTargetCostType", e);
            // 停止同步设置----开始
            new StopSyncSettingModifyHelper().modifySetting(calorgIdSet, storageorgid, "D", null, null, false, nowTime);
            // 停止同步设置----结束
            result.put("result", "0");
            result.put("msg", ResManager.loadKDString("标准成本核算有异常，变更失败。", "CalCosttypeorgRelation_22", "fi-cal-formplugin"));
        }
        logger.info("-----------result------------- " + result);
        return result;
    }

    /**
     * Routes the lookup of each registered field to its filter method. The three methods replace
     * the list filter of the lookup form rather than adding to it.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();

        switch (key) {
            case COST_TYPE:
                this.costtypeF7Select(e);
                break;
            case COST_ACCOUNT:
                this.costaccountF7Select(e);
                break;
            case STORAGE_ORG:
                this.storageorgF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * 根据成本计算组织过滤库存组织
     * 
     * @param e
     */
    private void storageorgF7Select(final BeforeF7SelectEvent e) {
        // 成本账簿
        final DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COST_ACCOUNT);
        if (null == costaccount) {
            throw new KDBizException(ResManager.loadKDString("请先录入成本账簿", "CostDiffSharePlugin_9", "fi-cal-formplugin"));
        }

        final DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CAL_ORG);
        // 查询成本计算组织所拥有的库存组织
        QFilter q = new QFilter(ID, "=", -1L);
        final List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong(ID));
        if (orgList != null && !orgList.isEmpty()) {
            q = new QFilter(ID, "in", orgList);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 过滤出已启用且有权限组织下的成本账簿。
     * 
     * @param e
     */

    private void costaccountF7Select(final BeforeF7SelectEvent e) {
        // 过滤数据权限。
        final List<Long> list = this.getAllPermOrgs();
        final QFilter q = new QFilter("enable", "=", "1");
        if (list != null && list.size() > 0) {
            q.and(CAL_ORG, "in", list);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 根据成本账簿本位币和成本计算组织过滤成本类型。
     * 
     * @param e
     */

    private void costtypeF7Select(final BeforeF7SelectEvent e) {
        // 过滤已禁用和临时状态的数据。
        final QFilter costtypeq = new QFilter("enable", "=", "1");
        costtypeq.and("status", "=", "C");
        costtypeq.and("type", "=", "0");
        // 排除编码为AC001_sys的成本类型
        costtypeq.and("number", "!=", "AC001_sys");

        // 成本账簿
        final DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COST_ACCOUNT);
        if (null == costaccount) {
            throw new KDBizException(ResManager.loadKDString("请先录入成本账簿", "CostDiffSharePlugin_9", "fi-cal-formplugin"));
        }

        // 根据成本账簿中的核算政策中的本位币过滤成本类型中的本位币
        final DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency",
                new QFilter(ID, "=", costaccount.getPkValue()).toArray());
        if (costaccountDy != null) {
            final Long localCurrencyId = costaccountDy.getLong("calpolicy.currency");
            if (localCurrencyId != null) {
                costtypeq.and("currency", "=", localCurrencyId);
            }
        }

        // 根据成本计算组织过滤成本类型基础资料
        final DynamicObject calOrg = (DynamicObject) this.getModel().getValue(CAL_ORG);
        final Long calOrgId = calOrg.getLong(ID);
        final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("cad_costtype",
                calOrgId);
        if (baseDataFilter != null) {
            costtypeq.and(baseDataFilter);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(costtypeq);
    }

    /**
     * Only the first entry of the change set is handled, so a change that touches several rows at
     * once acts on the first row only.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyName = e.getProperty().getName();
        final ChangeData cd = e.getChangeSet()[0];
        if (COST_ACCOUNT.equals(propertyName)) {
            this.costaccountPropertyChanged(cd);
        } else if (STORAGE_ORG.equals(propertyName)) {
            // Reads the cost account of the row above the changed row. For example, if row 3's
            // storage org changes while row 3 has no account and row 2 has account A, A is written
            // into row 3.
            final DynamicObject costaccountUp = (DynamicObject) this.getModel().getValue(COST_ACCOUNT, cd.getRowIndex() - 1);
            final DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COST_ACCOUNT, cd.getRowIndex());
            // 库存组织变化，如果成本账簿为空，且上一条数据成本账簿不为空，则自动带入上一条成本账簿。便于录入。
            if (null == costaccount && costaccountUp != null) {
                this.getModel().setValue(COST_ACCOUNT, costaccountUp.getPkValue(), cd.getRowIndex());
            }
        }
    }

    /**
     * 成本账簿发生变化时，修改成本计算组织字段的值，清空库存组织和成本类型字段
     *
     * @param cd
     */
    private void costaccountPropertyChanged(final ChangeData cd) {
        final DynamicObject costaccount = (DynamicObject) this.getModel().getValue(COST_ACCOUNT, cd.getRowIndex());
        if (costaccount != null) {
            final DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                    new QFilter(ID, "=", costaccount.getPkValue()).toArray());
            if (costaccountDy != null) {
                final Object calorgid = costaccountDy.get(CAL_ORG);
                if (calorgid != null) {
                    this.getModel().setValue(CAL_ORG, calorgid, cd.getRowIndex());

                    // 根据成本计算组织参数中的“启用多工厂核算”设置库存组织是否可以编辑。
                    final boolean multifactoryaccountFlag = ParamsHelper
                            .getMultifactoryaccountByCalOrg(Long.valueOf(calorgid.toString()));
                    if (!multifactoryaccountFlag) {
                        this.getView().setEnable(Boolean.FALSE, cd.getRowIndex(), new String[] { STORAGE_ORG });
                        this.getModel().setValue(STORAGE_ORG, null, cd.getRowIndex());
                    } else {
                        this.getView().setEnable(Boolean.TRUE, cd.getRowIndex(), new String[] { STORAGE_ORG });
                        this.getModel().setValue(STORAGE_ORG, null, cd.getRowIndex());
                    }
                }
            }
        }
        this.getModel().setValue(COST_TYPE, null, cd.getRowIndex());
    }

    /**
     * Controls that are missing from the form come back null and are skipped, so a field removed
     * from the layout does not break registration.
     */
    private void addF7Listener(final BeforeF7SelectListener form, final String[] f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Returns null when the user has rights on all organizations of the cal app for this form and
     * permission item. Otherwise it returns the organizations the user does have rights on. The
     * caller treats null as "no org filter".
     */
    private List<Long> getAllPermOrgs() {
        final Long userId = Long.valueOf(RequestContext.get().getUserId());
        final String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        final HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_costtypeorg_relation",
                "47150e89000000ac");
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * Rebuilds the whole grid: clears all rows, loads every cal_bd_costtypeorg record with no
     * filter, and creates one row per record. The values are set between beginInit and endInit, so
     * they are loaded as initial data rather than handled as user edits. The storage org is locked
     * where the calc org does not use multi-factory accounting, and rows in status "1" are fully
     * locked.
     */
    private void loadEntryentity() {
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        final DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg",
                "id,costaccount,calorg,storageorgunit,costtype,bizstatus,confirmdate,effectdate,invaliddate", null);
        if (infos != null && infos.length > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, infos.length);
            this.getModel().beginInit();
            for (int i = 0; i < infos.length; i++) {
                this.getModel().setValue(ID, infos[i].get(ID), i);
                this.getModel().setValue(COST_ACCOUNT, infos[i].get(COST_ACCOUNT), i);
                this.getModel().setValue(CAL_ORG, infos[i].get(CAL_ORG), i);
                this.getModel().setValue(STORAGE_ORG, infos[i].get(STORAGE_ORG), i);
                this.getModel().setValue(COST_TYPE, infos[i].get(COST_TYPE), i);
                this.getModel().setValue(BIZ_STATUS, infos[i].get(BIZ_STATUS), i);
                this.getModel().setValue(CONFIRM_DATE, infos[i].get(CONFIRM_DATE), i);
                this.getModel().setValue(EFFECK_DATE, infos[i].get(EFFECK_DATE), i);
                this.getModel().setValue(INVALID_DATE, infos[i].get(INVALID_DATE), i);

                // 设置库存组织是否可编辑。
                final DynamicObject calorg = (DynamicObject) this.getModel().getValue(CAL_ORG, i);
                if (calorg != null) {
                    final Long calorgid = calorg.getLong(ID);
                    final boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
                    if (!multifactoryaccountFlag) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[] { STORAGE_ORG });
                    }
                }

                // The status is taken from the loaded record rather than the grid, and a record
                // whose status is "1" gets all eight fields locked by setAllEnableFalse.
                final String bizstatus = infos[i].get(BIZ_STATUS).toString();
                // 已确认行不允许修改
                if (!StringUtils.isBlank(bizstatus) && "1".equals(bizstatus)) {
                    this.setAllEnableFalse(i);
                }
            }
        }
        // updateView pushes the rebuilt entry to the client. Without it, the grid on screen would
        // still show the rows from before the reload.
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }
}
