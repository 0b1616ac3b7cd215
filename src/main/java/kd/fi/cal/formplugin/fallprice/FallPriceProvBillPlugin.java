/*
 * Drives the edit form of a bill whose entry rows hold stock quantity, amount, realizable amount
 * and the write-down still to be booked, one row per dimension combination of an accounting
 * setting. Choosing an org, cost account or setting fills the header and rebuilds the entry grid.
 * The grid is built from the setting's entry rows left-joined with period-0 balances. Editing the
 * scale, unit realizable amount or realizable amount recomputes the other three amount fields of
 * that row. On import of an initial bill, imported rows are matched to the generated rows by a
 * comma-joined dimension key. Submit drops rows whose replenish amount is zero, and a link
 * operation opens the stock age report filtered by the header and selected rows.
 */
package kd.fi.cal.formplugin.fallprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.business.formula.StandGroupBaseDataConverter;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * Registers itself as the before-F7 listener for the org, cost account and setting lookups, so
 * that each lookup list is narrowed by the header values already entered.
 */
public class FallPriceProvBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Entry field keys shared by the three recalculation methods, the zero-row cleanup and the
     * hidden-column list.
     */
    private static final String unit_realizable_amount = "unitrealizableamount";
    private static final String realizable_amount = "realizableamount";
    private static final String require_amount = "requireamount";
    private static final String fall_price_scale = "fallpricescale";
    private static final String replenish_amount = "replenishamount";
    private static final String entry = "entry";
    private static final String material = "material";
    private static final String baseunit = "baseunit";
    /**
     * Columns hidden by initBillResolve when isinitbill is true: quantity, price, amount and every
     * derived write-down column.
     */
    private static final String[] initBillHideFields = new String[]{"baseqty", "baseprice", "amount",
            fall_price_scale, unit_realizable_amount, realizable_amount, require_amount, replenish_amount,
            "rushbaseqty", "rushamount"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // An imported bill skips the org and cost-account defaulting, so the imported header
        // values are not overwritten; afterImportData does the cost-account work for initial bills
        // instead.
        boolean isFromImport = ((IBillModel) this.getView().getModel()).isFromImport();
        if (isFromImport) {
            return;
        }
        // calorgChanged runs first because it may set costaccount, which costaccountChanged then
        // reads to fill currency, period and dates.
        calorgChanged();
        costaccountChanged();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The hidden-column pass runs before the visibility pass. Each call gets the full set of
        // setting dimensions except "x", and setDimVisible re-shows only the ones used by the
        // bound setting.
        initBillResolve();
        setDimVisible(getAllDims(null));
        setRealizableAmountEnable();
    }

    /**
     * Imported bills without a setting are left as imported, and only initial bills are reconciled
     * with the setting. Non-initial imports keep their rows unchanged.
     */
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject accsettingInfo = (DynamicObject) this.getModel().getValue("accsetting");
        if (accsettingInfo == null) {
            return;
        }

        Object isinitbill = this.getModel().getValue("isinitbill");
        if (isinitbill != null && (boolean) isinitbill) {
            // 成本核算账簿变化
            costaccountChanged();

            // 导入结果和设置根据维度求交集
            settingAndImportDataIntersection(accsettingInfo);
        }
    }

    /**
     * Locks both realizable columns on each row whose base quantity or amount is zero or negative.
     * On such a row the unit and ratio derivations in the change handlers have no meaningful base.
     * Rows with positive values are not re-enabled here.
     */
    private void setRealizableAmountEnable() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRow = entryEntity.get(i);
            BigDecimal baseQty = entryRow.getBigDecimal("baseqty");
            BigDecimal amount = entryRow.getBigDecimal("amount");
            boolean qtyLessEqualZero = baseQty.compareTo(BigDecimal.ZERO) <= 0;
            boolean endAmountLessEqualZero = amount.compareTo(BigDecimal.ZERO) <= 0;
            if (qtyLessEqualZero || endAmountLessEqualZero) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{realizable_amount});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{unit_realizable_amount});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Routes each header or entry field change to its handler. After the routing, the base
        // class still gets the event.
        if (("org").equals(key)) {
            calorgChanged();
        } else if (("costaccount").equals(key)) {
            // 成本核算账簿变化
            costaccountChanged();
            // 核算设置变化
            accsettingChanged();
        } else if (("accsetting").equals(key)) {
            // 核算设置变化
            accsettingChanged();
        } else if (("fallpricescale").equals(key)) {
            fallpricescaleChanged();
        } else if ((unit_realizable_amount).equals(key)) {
            unitrealizableamountChanged();
        } else if ((realizable_amount).equals(key)) {
            realizableamountChanged();
        } else if ((material).equals(key)) {
            materialChanged(e);
        }
        super.propertyChanged(e);
    }

    /**
     * Reads only the first change in the set, so it assumes a single-row edit, and takes that
     * change's row index.
     */
    private void materialChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject materialInfo = (DynamicObject) this.getModel().getValue("material", rowIndex);
        // 物料变化时清空库存现存量类型
        this.getModel().setValue("stocktype", null, rowIndex);

        if (materialInfo == null) {
            return;
        }

        DynamicObject bastunitObj = materialInfo.getDynamicObject(baseunit);
        // Copies the material's own base unit id into the row. It runs only when a material is
        // present.
        this.getModel().setValue(baseunit, bastunitObj.get("id"), rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate source = (AbstractOperate) e.getSource();
        String key = source.getOperateKey();
        if (("submit").equals(key)) {
            // Flags the submit as coming from the edit form through an operation variable.
            // Zero-replenish rows are then removed before submit goes on.
            source.getOption().setVariableValue("fromedit", "true");
            this.deleteRepZeroEntry();
        } else if ("linkagerpt".equals(key)) {
            this.linkToStockAgeRpt();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a successful audit reloads the form, so the view shows the saved state.
        if (e.getOperateKey().equals("audit") && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the stock age report in a new main tab. Its filter holds the org, cost account, book
     * date, currency and grouping types, and the dimension values of the selected entry rows are
     * added when any rows are selected. With no selection only the header filters apply.
     */
    private void linkToStockAgeRpt() {
        // 联查库存账龄分析表
        FilterInfo filter = new FilterInfo();
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        Date bookdate = (Date) this.getModel().getValue("bookdate");
        List<String> rptDims = this.getAgeRptDims();
        filter.addFilterItem("calorg", calOrg);
        filter.addFilterItem("costaccount", costAccount);
        filter.addFilterItem("enddate", bookdate);
        // Stays null when the setting gives no report dimensions, so the mulgrouptype filter is
        // then null and not an empty string.
        String dimStr = null;
        if (!rptDims.isEmpty()) {
            dimStr = String.join(",", rptDims);
        }

        filter.addFilterItem("mulgrouptype", dimStr);
        filter.addFilterItem("enddate", bookdate);
        filter.addFilterItem("localcurrency", currency);
        EntryGrid entryGrid = this.getControl("entry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length != 0) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            DynamicObjectCollection storageDys = new DynamicObjectCollection();
            DynamicObjectCollection wareGroupDys = new DynamicObjectCollection();
            DynamicObjectCollection matDys = new DynamicObjectCollection();
            DynamicObjectCollection ownerDys = new DynamicObjectCollection();
            DynamicObjectCollection wareDys = new DynamicObjectCollection();
            DynamicObjectCollection locDys = new DynamicObjectCollection();

            // Collects each selected row's non-null dimension objects per column. Duplicates are
            // not removed, so two rows of one warehouse add it twice.
            for (int i = 0; i < selectRows.length; ++i) {
                DynamicObject entryRow = entrys.get(selectRows[i]);
                DynamicObject storageorgunit = entryRow.getDynamicObject("storageorgunit");
                DynamicObject warehousegroup = entryRow.getDynamicObject("warehousegroup");
                DynamicObject material = entryRow.getDynamicObject("material");
                DynamicObject owner = entryRow.getDynamicObject("owner");
                DynamicObject warehouse = entryRow.getDynamicObject("warehouse");
                DynamicObject location = entryRow.getDynamicObject("location");
                if (storageorgunit != null) {
                    storageDys.add(storageorgunit);
                }

                if (warehousegroup != null) {
                    wareGroupDys.add(warehousegroup);
                }

                if (material != null) {
                    matDys.add(material);
                }

                if (owner != null) {
                    ownerDys.add(owner);
                }

                if (warehouse != null) {
                    wareDys.add(warehouse);
                }

                if (location != null) {
                    locDys.add(location);
                }
            }

            if (!storageDys.isEmpty()) {
                filter.addFilterItem("mulstorageorg", storageDys);
            }

            if (!wareGroupDys.isEmpty()) {
                filter.addFilterItem("mulwarehsgroup", wareGroupDys);
            }

            if (!matDys.isEmpty()) {
                filter.addFilterItem("mulmaterial", matDys);
                // materialto is set only when exactly one material was collected. Selecting two
                // rows of the same material gives a list of size 2, so materialto is left unset.
                if (matDys.size() == 1) {
                    filter.addFilterItem("materialto", matDys.get(0));
                }
            }

            if (!ownerDys.isEmpty()) {
                filter.addFilterItem("mulowner", ownerDys);
            }

            if (!wareDys.isEmpty()) {
                filter.addFilterItem("mulwarehouse", wareDys);
            }

            if (!locDys.isEmpty()) {
                filter.addFilterItem("mullocation", locDys);
            }
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_stockagerpt");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setQueryParam(queryParam);
        this.getView().showForm(showParameter);
    }

    /**
     * Maps the setting's dimension keys to the report's grouping types: warehouse and location
     * keep their names, storageorgunit becomes storageorg and owner becomes ownernumber. Other
     * keys are dropped and "x" is skipped. With no setting the list is empty.
     */
    private List<String> getAgeRptDims() {
        List<String> rptDims = new ArrayList(16);
        DynamicObject accSetting = (DynamicObject) this.getModel().getValue("accsetting");
        if (accSetting == null) {
            return rptDims;
        } else {
            String setDimension = accSetting.getString("setdimension");
            // Splits the raw setdimension and provdimension strings on commas and merges them into
            // a set. A key in both counts once, and the output order follows set iteration. For
            // example, "storageorgunit,warehouse" and "warehouse,location" give storageorg,
            // warehouse and location once each.
            String[] setDims = setDimension.split(",");
            String provDimension = accSetting.getString("provdimension");
            String[] provDims = provDimension.split(",");
            String[] dims = (String[]) ArrayUtils.concatAll(setDims, new String[][]{provDims});
            Set<String> dimDists = new HashSet(Arrays.asList(dims));

            for (String dim : dimDists) {
                if (dim.equals("x")) {
                    continue;
                }

                if (dim.equals("warehouse")) {
                    rptDims.add("warehouse");
                }

                if (dim.equals("location")) {
                    rptDims.add("location");
                }

                if (dim.equals("storageorgunit")) {
                    rptDims.add("storageorg");
                }

                if (dim.equals("owner")) {
                    rptDims.add("ownernumber");
                }
            }

            // Provision way C also groups the report by warehouse group.
            if (accSetting != null && "C".equals(accSetting.getString("provisionway"))) {
                rptDims.add("group");
            }

            return rptDims;
        }
    }

    /**
     * Empty override: no preparation is done before import starts.
     */
    public void initImportData(InitImportDataEventArgs e) {

    }

    /**
     * Collects the rows whose replenish amount compares equal to zero, so 0 and 0.00 both match.
     * Initial bills and null amounts are never collected. Rows with 5, 0, 0.00 and null lose the
     * second and third only.
     */
    private void deleteRepZeroEntry() {

        List<Integer> rowIndexs = new ArrayList<>(16);

        DynamicObjectCollection entryDycs = this.getModel().getEntryEntity(entry);
        boolean notInitBill = !(boolean) this.getModel().getValue("isinitbill");
        for (int i = 0; i < entryDycs.size(); i++) {
            DynamicObject data = entryDycs.get(i);
            // 期初不删除零行
            BigDecimal repAmount = data.getBigDecimal(replenish_amount);
            boolean delete = notInitBill && repAmount != null && repAmount.compareTo(BigDecimal.ZERO) == 0;
            if (delete) {
                rowIndexs.add(i);
            }
        }

        // All indexes are gathered first and deleted in one call, in ascending order of the
        // original positions. Deleting inside the loop would shift later indexes.
        if (rowIndexs.size() > 0) {
            int[] rows = new int[rowIndexs.size()];
            for (int i = 0; i < rowIndexs.size(); i++) {
                rows[i] = rowIndexs.get(i);
            }

            this.getModel().deleteEntryRows(entry, rows);
        }
    }

    /**
     * Recomputes the current row after its realizable amount was edited. For baseqty 10, amount
     * 200, realizable 150 and hasamount 20: unit 15 at 10 decimals, scale (200-150)*100/200 =
     * 25.00, require 50, replenish 30.
     */
    private void realizableamountChanged() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        BigDecimal baseqty = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal("baseqty");
        BigDecimal amount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal("amount");
        BigDecimal realizableamount =
                ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal(realizable_amount);
        // A zero quantity gives a zero unit amount and a zero amount gives a zero scale, so
        // neither division runs on a zero divisor.
        BigDecimal unitrealizableamount = baseqty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : realizableamount.divide(baseqty, 10, RoundingMode.HALF_UP);
        BigDecimal fallpricescale = amount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                amount.subtract(realizableamount).multiply(new BigDecimal(100)).divide(amount, 2, RoundingMode.HALF_UP);
        BigDecimal hasamount =
                ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal("hasamount");
        BigDecimal requireamount = amount.subtract(realizableamount);
        BigDecimal replenishamount = requireamount.subtract(hasamount);
        // The writes sit between beginInit and endInit, so they are not treated as new edits that
        // route back through propertyChanged into the sibling recalculations. Each cell is
        // therefore pushed to the grid with updateView.
        this.getModel().beginInit();
        this.getModel().setValue(fall_price_scale, fallpricescale, rowIndex);
        this.getModel().setValue(unit_realizable_amount, unitrealizableamount, rowIndex);
        this.getModel().setValue(replenish_amount, replenishamount, rowIndex);
        this.getModel().setValue(require_amount, requireamount, rowIndex);
        this.getView().updateView(fall_price_scale, rowIndex);
        this.getView().updateView(unit_realizable_amount, rowIndex);
        this.getView().updateView(replenish_amount, rowIndex);
        this.getView().updateView(require_amount, rowIndex);
        this.getModel().endInit();
    }

    /**
     * Recomputes the current row from an edited unit realizable amount. Realizable is rounded to
     * the currency's amount precision, or 10 decimals when no currency is set. Null quantity or
     * base price count as zero.
     */
    private void unitrealizableamountChanged() {
        int amtPrecision = 10;
        // 保留币别精度位数
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        BigDecimal baseqty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
        baseqty = baseqty == null ? BigDecimal.ZERO : baseqty;
        BigDecimal baseprice = (BigDecimal) this.getModel().getValue("baseprice", rowIndex);
        baseprice = baseprice == null ? BigDecimal.ZERO : baseprice;
        BigDecimal unitrealizableamount =
                ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal(unit_realizable_amount);
        // For unit 12, qty 10, baseprice 16, amount 160, hasamount 10 and precision 2: realizable
        // 120.00, scale (16-12)*100/16 = 25.00, require 40.00, replenish 30.00.
        BigDecimal realizableamount =
                unitrealizableamount.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
        // The scale here compares unit values against baseprice, while realizableamountChanged
        // compares totals against amount. A zero base price gives scale 0.
        BigDecimal fallpricescale = baseprice.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : baseprice.subtract(unitrealizableamount).multiply(new BigDecimal(100)).divide(baseprice, 2, RoundingMode.HALF_UP);
        BigDecimal amount = ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal("amount");
        BigDecimal requireamount = amount.subtract(realizableamount);
        BigDecimal hasamount =
                ((DynamicObject) this.getModel().getEntryEntity(entry).get(rowIndex)).getBigDecimal("hasamount");
        BigDecimal replenishamount = requireamount.subtract(hasamount);
        this.getModel().beginInit();
        this.getModel().setValue(fall_price_scale, fallpricescale, rowIndex);
        this.getModel().setValue(realizable_amount, realizableamount, rowIndex);
        this.getModel().setValue(require_amount, requireamount, rowIndex);
        this.getModel().setValue(replenish_amount, replenishamount, rowIndex);
        this.getView().updateView(fall_price_scale, rowIndex);
        this.getView().updateView(realizable_amount, rowIndex);
        this.getView().updateView(require_amount, rowIndex);
        this.getView().updateView(replenish_amount, rowIndex);
        this.getModel().endInit();
    }

    /**
     * Recomputes the current row from an edited percentage scale, with realizable =
     * amount*(100-scale)/100 at the currency's amount precision.
     */
    private void fallpricescaleChanged() {
        int amtPrecision = 10;
        // 保留币别精度位数
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        BigDecimal baseqty = this.getModel().getEntryEntity(entry).get(rowIndex).getBigDecimal("baseqty");
        BigDecimal amount = this.getModel().getEntryEntity(entry).get(rowIndex).getBigDecimal("amount");
        BigDecimal fallpricescale =
                this.getModel().getEntryEntity(entry).get(rowIndex).getBigDecimal("fallpricescale");
        // For amount 200, scale 25 and precision 2: realizable 150.00. With baseqty 10 the unit
        // amount is 15 at 10 decimals, and with hasamount 20 require is 50.00 and replenish is
        // 30.00.
        BigDecimal realizableamount = amount.multiply(new BigDecimal(100).subtract(fallpricescale)).divide(new BigDecimal(100), amtPrecision, RoundingMode.HALF_UP);
        // 数量为0时单位可变现金额为0
        BigDecimal unitrealizableamount = BigDecimal.ZERO;
        if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
            unitrealizableamount = realizableamount.divide(baseqty, 10, RoundingMode.HALF_UP);
        }
        BigDecimal requireamount = amount.subtract(realizableamount);
        BigDecimal hasamount =
                this.getModel().getEntryEntity(entry).get(rowIndex).getBigDecimal("hasamount");
        BigDecimal replenishamount = requireamount.subtract(hasamount);
        this.getModel().beginInit();
        this.getModel().setValue(unit_realizable_amount, unitrealizableamount, rowIndex);
        this.getModel().setValue(realizable_amount, realizableamount, rowIndex);
        this.getModel().setValue(require_amount, requireamount, rowIndex);
        this.getModel().setValue(replenish_amount, replenishamount, rowIndex);
        this.getView().updateView(unit_realizable_amount, rowIndex);
        this.getView().updateView(realizable_amount, rowIndex);
        this.getView().updateView(require_amount, rowIndex);
        this.getView().updateView(replenish_amount, rowIndex);
        this.getModel().endInit();
    }

    private void initBillResolve() {
        // Initial bills show no quantity, amount or derived columns. The columns are only hidden
        // here and never shown again for other bills.
        boolean initbill = (boolean) this.getModel().getValue("isinitbill");
        this.getModel().beginInit();
        if (initbill) {
            this.getView().setVisible(false, initBillHideFields);
        }
        this.getModel().endInit();
    }

    /**
     * Empties the entry grid on any setting change, including when the setting is cleared, and
     * then regenerates one row per setting and balance combination.
     */
    private void accsettingChanged() {
        DynamicObject accsettingInfo = (DynamicObject) this.getModel().getValue("accsetting");
        // 清空分录
        this.getModel().deleteEntryData(entry);
        if (accsettingInfo == null) {
            return;
        }

        String provisionWay = accsettingInfo.getString("provisionway");

        // 清空分录
        this.getModel().deleteEntryData(entry);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // The setter is built before the rows are created in one batch inside an init block. The
        // grid is refreshed once afterwards.
        TableValueSetter vs = getTableSetterBySetting(accsettingInfo);
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow(entry, vs);
        }
        model.endInit();
        this.getView().updateView(entry);

        // 非按仓库组计提时物料不可编辑
        if (!"C".equals(provisionWay)) {
            for (int i = 0; i < rowCount; i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{material});
                this.getView().updateView(material, i);
            }
        }
    }

    /**
     * Builds the row data for the setting. Its columns are the distinct set and provision
     * dimensions, the fixed setting columns and baseunit, plus warehousegroup for way C.
     * addTableSetterRow fills values by position, so allRealDims must list names in the same order
     * as the setter's fields: baseunit and warehousegroup are added to both at matching points.
     */
    private TableValueSetter getTableSetterBySetting(DynamicObject accsettingInfo) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 分录中包含的设置字段
        List<String> entryDims = this.getEntryRealDims(accsettingInfo);
        List<String> allRealDims = this.getRealDims(accsettingInfo);
        allRealDims = new ArrayList<>(new HashSet(allRealDims));
        entryDims = new ArrayList<>(new HashSet(entryDims));
        // getAllDims(null) returns keys only, without select aliases, and the visibility is reset
        // from the setting as a side effect.
        List<String> allDims = this.getAllDims(null);
        // 设置可见字段
        this.setDimVisible(allDims);
        String provisionWay = accsettingInfo.getString("provisionway");
        allRealDims.add("materialgroup");
        allRealDims.add("material");
        allRealDims.add("ownertype");
        allRealDims.add(unit_realizable_amount);
        allRealDims.add(fall_price_scale);
        allRealDims.add("invagefrom");
        allRealDims.add("invageto");
        allRealDims.add("expirydatefrom");
        allRealDims.add("expirydateto");
        // Fixed setting columns read from the setting's entry, aliased to the grid field names so
        // the row can be copied by name.
        entryDims.add("entry.ownertype as ownertype");
        entryDims.add("entry.unitrealizableamount as unitrealizableamount");
        entryDims.add("entry.fallpricescale as fallpricescale");
        entryDims.add("entry.invagefrom as invagefrom");
        entryDims.add("entry.invageto as invageto");
        entryDims.add("entry.expirydatefrom as expirydatefrom");
        entryDims.add("entry.expirydateto as expirydateto");

        for (String string : allRealDims) {
            vs.addField(string, new Object[0]);
        }

        vs.addField(baseunit, new Object[0]);
        Object accsettingId = accsettingInfo.get("id");
        QFilter accSettingFilter = new QFilter("id", "=", accsettingId);
        List<String> setDims = FallPriceHelper.getSetDimStrsWithoutGroup(accsettingInfo);
        Set<String> provDims = FallPriceHelper.getDropdownList(accsettingInfo.getString("provdimension"));
        DataSet initBalDs = getInitBalDs(accsettingInfo);

        // Way A: each setting row names a material, and its group and base unit come from that
        // material before the balances are joined in.
        if ("A".equals(provisionWay)) {
            allRealDims.add("baseunit");
            entryDims.add("entry.material.group as materialgroup");
            entryDims.add("entry.material as material");
            entryDims.add("entry.material.baseunit as baseunit");
            DataSet matSettingDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_fallprice_setting", String.join(",", new HashSet(entryDims)), accSettingFilter.toArray(), null);
            matSettingDs = settingDsJoinBalDs(setDims, provDims, initBalDs, matSettingDs);
            addTableSetterRow(vs, allRealDims, matSettingDs, provisionWay);
        } else if ("B".equals(provisionWay)) {
            entryDims.add("entry.materialgroup as materialgroup");
            entryDims.add("entry.materialgroup.longnumber as grouplnum");
            allRealDims.add("baseunit");
            // A materialgroupstandard that is null or 0 becomes the same fallback standard id as
            // getMatDsByMatGroup uses, so the join on standard still matches.
            String mgsSel = String.format("case when (materialgroupstandard is null or materialgroupstandard = 0) then %s else materialgroupstandard end as materialgroupstandard", Long.valueOf(730148448254487552L));
            DataSet matGroupSettingDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_fallprice_setting", String.join(",", new HashSet(entryDims)) + ",entry.materialgroup.longnumber," + mgsSel, accSettingFilter.toArray(), null);
            // 设置中的物料组
            Set<Long> matGroupIds = new HashSet<>(16);
            // Iterates a copy so matGroupSettingDs itself can still be joined afterwards.
            for (Row row : matGroupSettingDs.copy()) {
                matGroupIds.add(row.getLong("materialgroup"));
            }
            String matGroupDLM = FallPriceHelper.getMatGroupDLM();
            // With no groups in the setting, no rows are added and the setter stays empty.
            if (matGroupIds.size() > 0) {
                DataSet materialDataSet = getMatDsByMatGroup(matGroupIds, accsettingInfo);
                List<String> settingFields = new ArrayList<>(Arrays.asList(matGroupSettingDs.getRowMeta().getFieldNames()));
                settingFields.remove(material);
                settingFields.remove(baseunit);
                // 根据标准匹配
                String format = "matgrouplnum = grouplnum or StartsWith(matgrouplnum,grouplnum + '%s')";
                format = String.format(format, matGroupDLM);
                // Expands each setting row into one row per material of the same standard. The
                // setting's own material and baseunit are replaced by the material's, and
                // detailmatgroup carries the material's own group.
                matGroupSettingDs = matGroupSettingDs.join(materialDataSet).on("materialgroupstandard", "standard")
                        .select(settingFields.toArray(new String[0]), new String[]{material, baseunit, "matgrouplnum", "detailmatgroup"}).finish().filter(format);
                matGroupSettingDs = settingDsJoinBalDs(setDims, provDims, initBalDs, matGroupSettingDs);
                addTableSetterRow(vs, allRealDims, matGroupSettingDs, provisionWay);
            }
        } else if ("C".equals(provisionWay)) {
            // Way C: the setting names a warehouse group. warehousegroup is added to the join
            // keys, and material, base unit and material group are taken from the balances, giving
            // one row per balance combination.
            vs.addField("warehousegroup", new Object[0]);
            allRealDims.add("baseunit");
            allRealDims.add("warehousegroup");
            entryDims.add("entry.warehousegroup as warehousegroup");
            DataSet warehouseGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_fallprice_setting", String.join(",", entryDims), accSettingFilter.toArray(), null);
            setDims.add("warehousegroup");
            provDims.add(material);
            provDims.add(baseunit);
            provDims.add("materialgroup");
            warehouseGroupDs = settingDsJoinBalDs(setDims, provDims, initBalDs, warehouseGroupDs);
            addTableSetterRow(vs, allRealDims, warehouseGroupDs, provisionWay);
        }

        return vs;
    }

    /**
     * Returns distinct set dimensions as "entry.key as key" select parts, with the empty key from
     * a blank setting removed.
     */
    private List<String> getEntryRealDims(DynamicObject accsettingInfo) {
        List<String> entryDims = new ArrayList<>(16);
        String[] setDimArr = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("setdimension")).split(",");
        Set<String> setDims = new HashSet<>(Arrays.asList(setDimArr));
        setDims.remove("");
        for (String realDim : setDims) {
            entryDims.add("entry." + realDim + " as " + realDim);
        }
        return entryDims;
    }

    /**
     * Union of set and provision dimension keys, with duplicates and the empty key removed. The
     * order is that of set iteration.
     */
    private List<String> getRealDims(DynamicObject accsettingInfo) {
        // 核算设置中的核算维度与计提维度集合
        String[] setDimArr = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("setdimension")).split(",");
        List<String> setDims = new ArrayList<>(Arrays.asList(setDimArr));
        Set<String> realDims = FallPriceHelper.getDropdownList(accsettingInfo.getString("provdimension"));
        setDims.addAll(realDims);
        Set<String> allRealDimSet = new HashSet<>(setDims);
        allRealDimSet.remove("");
        setDims = new ArrayList<>(allRealDimSet);
        return setDims;
    }

    /**
     * Returns material group detail rows of the given groups under the setting's group standard,
     * using the fallback standard when it is null or 0.
     */
    private DataSet getMatDsByMatGroup(Set<Long> matGroupIds, DynamicObject accsettingInfo) {
        Long mgsId = accsettingInfo.getLong("materialgroupstandard_id");
        // 标准为空或0 同样使用默认标准
        mgsId = mgsId == null || mgsId.equals(0L) ? 730148448254487552L : mgsId;
        StandGroupBaseDataConverter baseDataParser = new StandGroupBaseDataConverter("bd_materialgroupdetail", material);
        // 标准 物料组 物料 基本单位，物料组长编码
        String matSelField = "standard,material,group.longnumber as matgrouplnum,material.baseunit baseunit,group detailmatgroup";
        return baseDataParser.getBaseDataDs(mgsId, matGroupIds, matSelField);
    }

    /**
     * Reads every option of the setting's setdimension field from metadata, skipping "x". When a
     * list is passed, it also appends an "entry.key as key" select part for each option.
     */
    private List<String> getAllDims(List<String> entryDims) {
        // 核算设置中除x外的所有核算维度
        List<String> allDims = new ArrayList(16);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        MulComboProp setDimProp = (MulComboProp) dataEntityType.getAllFields().get("setdimension");
        List<ValueMapItem> setDimensions = setDimProp.getComboItems();
        for (ValueMapItem dim : setDimensions) {
            if (dim.getValue().equals("x")) {
                continue;
            }
            allDims.add(dim.getValue());
            if (entryDims != null) {
                entryDims.add("entry." + dim.getValue() + " as " + dim.getValue());
            }
        }
        return allDims;
    }

    /**
     * Hides every dimension column first and then shows the setting's set and provision
     * dimensions, so columns of an earlier setting disappear. With no setting all stay hidden. The
     * two warehouse group columns are shown only for way C.
     */
    private void setDimVisible(List<String> allDims) {
        // 设置字段可见
        DynamicObject accsettingInfo = (DynamicObject) this.getModel().getValue("accsetting");
        if (accsettingInfo == null) {
            this.getView().setVisible(Boolean.FALSE, allDims.toArray(new String[0]));
        } else {
            String[] setDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("setdimension")).split(",");
            String[] provDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("provdimension")).split(",");
            this.getView().setVisible(Boolean.FALSE, allDims.toArray(new String[0]));
            this.getView().setVisible(Boolean.TRUE, setDims);
            this.getView().setVisible(Boolean.TRUE, provDims);
            String provisionWay = accsettingInfo.getString("provisionway");
            this.getView().setVisible(Boolean.FALSE, new String[]{"warehousegroup", "warehousegroupname"});
            if ("C".equals(provisionWay)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"warehousegroup", "warehousegroupname"});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, "org", "costaccount", "accsetting");
    }

    /**
     * Attaches the listener to each named control that exists. Names with no control on the form
     * are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;

        for (int i = 0; i < len; ++i) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    private void costaccountChanged() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // With no cost account, the dates, period and currency are cleared together so no value
        // from an earlier account remains.
        if (costAccount == null) {
            this.getModel().setValue("bizdate", null);
            this.getModel().setValue("bookdate", null);
            this.getModel().setValue("periodid", null);
            this.getModel().setValue("currency", null);
            return;
        }

        // The currency comes from the cost account's accounting policy, and the query expects that
        // policy to exist.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
        this.getModel().setValue("currency", coll.get(0).get("currency"));
        // When the account has a current period, its id is stored, both business and book date
        // take its end date, and period is set to 0. With no current period those fields keep
        // their old values.
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        if (currentPeriod != null) {
            this.getModel().setValue("periodid", currentPeriod.getPkValue());
            this.getModel().setValue("bizdate", currentPeriod.getDate("enddate"));
            this.getModel().setValue("bookdate", currentPeriod.getDate("enddate"));
            this.getModel().setValue("period", 0);
        }
    }

    /**
     * Defaults the cost account from the chosen org. When none is found, or the org is cleared,
     * the current cost account is left as it is.
     */
    private void calorgChanged() {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
        if (calOrg != null) {
            DynamicObject costaccout = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costaccout != null) {
                this.getModel().setValue("costaccount", costaccout.get("id"));
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (("org").equals(key)) {
            this.beforeF7Select4Calorg(e);
        } else if (("costaccount").equals(key)) {
            this.beforeF7Select4Costaccount(e);
        } else if (("accsetting").equals(key)) {
            this.beforeF7Select4AccSetting(e);
        }
    }

    /**
     * Lists settings of the chosen cost account, else of the chosen org, else only id -1. In every
     * case the setting must have status C and be enabled.
     */
    private void beforeF7Select4AccSetting(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costaccount != null) {
            q = new QFilter("costaccount", "=", costaccount.getPkValue());
        } else if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        }
        q.and("status", "=", 'C');
        q.and("enable", "=", true);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Costaccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("org");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            // Blocks the cost account lookup until an org is entered, by raising a business
            // exception.
            throw new KDBizException(ResManager.loadKDString("请先录入核算组织。", "FallPriceProvBillPlugin_0", "fi-cal-formplugin", new Object[0]));
        }
    }

    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // Limits the org list to the orgs the current user may use for this bill and permission
        // item. A null permission list leaves the list unfiltered.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_price_provbill", "47156aff000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Rebuilds the rows the setting would generate and keeps only those with a matching imported
     * row. Each kept row takes the matched row's hasamount and entry id. Unmatched generated rows
     * and unmatched imported rows are both dropped.
     */
    private void settingAndImportDataIntersection(DynamicObject accsettingInfo) {
        String[] setDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("setdimension")).split(",");
        String[] provDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("provdimension")).split(",");
        Map<String, List<Map<String, Object>>> importDimValuesMap = getSetDimImportValueMap(accsettingInfo, setDims, provDims);
        TableValueSetter vs = getTableSetterBySetting(accsettingInfo);
        TableValueSetter newVs = new TableValueSetter(new String[0]);
        List<String> fields = vs.getFields();
        for (String field : fields) {
            newVs.addField(field, new Object[0]);
        }
        // The two extra columns come last, in this order, so newRow fills them at size-2 and
        // size-1.
        newVs.addField("hasamount", new Object[0]);
        newVs.addField("id", new Object[0]);
        List<String> newVsFields = newVs.getFields();
        String provisionWay = accsettingInfo.getString("provisionway");


        for (int i = 0; i < vs.getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            Object matGroup = vs.get("materialgroup", i);
            Object warehouseGroup = vs.get("warehousegroup", i);
            Object material = vs.get("material", i);
            // The key here must be built in the same field order as getSetDimImportValueMap builds
            // it, or no row will match: provision way part, set dimensions, the four age and
            // expiry bounds, then provision dimensions.
            appendProvWayDim(sb, provisionWay, material, matGroup, warehouseGroup);
            for (String item : setDims) {
                if (item.isEmpty()) {
                    continue;
                }
                sb.append(this.getDimValue(item, vs.get(item, i)));
                sb.append(",");
            }
            sb.append(vs.get("invagefrom", i));
            sb.append(",");
            sb.append(vs.get("invageto", i));
            sb.append(",");
            sb.append(vs.get("expirydatefrom", i));
            sb.append(",");
            sb.append(vs.get("expirydateto", i));
            sb.append(",");

            for (String item : provDims) {
                if (item.isEmpty()) {
                    continue;
                }
                sb.append(this.getDimValue(item, vs.get(item, i)));
                sb.append(",");
            }

            // key为维值组合，value为该组合对应的导入行
            String key = sb.substring(0, sb.length() - 1);
            List<Map<String, Object>> importValues = importDimValuesMap.get(key);
            if (importValues == null || importValues.isEmpty()) {
                continue;
            }

            Map<String, Object> firstImportValue = importValues.get(0);
            // Removing the used imported row means duplicate imported keys pair with successive
            // generated rows, one each. Three imports of a key matched by two generated rows keep
            // two.
            importValues.remove(0);
            Object[] newRow = new Object[newVsFields.size()];
            for (int index = 0; index < fields.size(); index++) {
                newRow[index] = vs.get(fields.get(index), i);
            }
            newRow[newVsFields.size() - 2] = firstImportValue.get("hasamount");
            newRow[newVsFields.size() - 1] = firstImportValue.get("entry.id");
            newVs.addRow(newRow);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        int rowCount = newVs.getCount();
        model.deleteEntryData(entry);
        if (rowCount != 0) {
            model.batchCreateNewEntryRow(entry, newVs);
        }
        model.endInit();
        this.getView().updateView(entry);
    }

    /**
     * Writes the leading key part: the material for way A, the material and material group for B,
     * the material and warehouse group for C. Any other way writes nothing.
     */
    private void appendProvWayDim(StringBuilder sb, String provisionWay, Object material, Object materialgroup, Object warehousegroup) {
        if (provisionWay.equals("A")) {
            sb.append(material);
            sb.append(",");
        }

        if (provisionWay.equals("B")) {
            sb.append(material);
            sb.append(",");
            sb.append(materialgroup);
            sb.append(",");
        }

        if (provisionWay.equals("C")) {
            sb.append(material);
            sb.append(",");
            sb.append(warehousegroup);
            sb.append(",");
        }
    }

    /**
     * Keys the current entry rows, which hold the imported data, by their dimension combination.
     * Rows sharing a key are kept in their entry order. Each value holds the dimension values, the
     * material, hasamount and entry id.
     */
    private Map<String, List<Map<String, Object>>> getSetDimImportValueMap(DynamicObject accsettingInfo, String[] setDims, String[] provDims) {
        Map<String, List<Map<String, Object>>> importDimValuesMap = new HashMap<>(16);
        String provisionWay = accsettingInfo.getString("provisionway");
        int rowCount = this.getModel().getEntryEntity(entry).size();
        for (int i = 0; i < rowCount; i++) {
            Map<String, Object> importRowDimValue = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            Object matGroup = this.getModel().getValue("materialgroup", i);
            // Base data values are reduced to primary keys, so the key text matches the ids read
            // from the generated rows.
            matGroup = this.getDimValue("materialgroup", matGroup);
            Object warehouseGroup = this.getModel().getValue("warehousegroup", i);
            warehouseGroup = getDimValue("warehousegroup", warehouseGroup);
            Object material = this.getModel().getValue("material", i);
            material = getDimValue("material", material);
            appendProvWayDim(sb, provisionWay, material, matGroup, warehouseGroup);
            for (String item : setDims) {
                if (item.isEmpty()) {
                    continue;
                }
                Object dimValue = this.getModel().getValue(item, i);
                dimValue = this.getDimValue(item, dimValue);
                sb.append(dimValue);
                sb.append(",");
                importRowDimValue.put(item, dimValue);
            }

            sb.append(this.getModel().getValue("invagefrom", i));
            sb.append(",");
            sb.append(this.getModel().getValue("invageto", i));
            sb.append(",");
            sb.append(this.getModel().getValue("expirydatefrom", i));
            sb.append(",");
            sb.append(this.getModel().getValue("expirydateto", i));
            sb.append(",");

            for (String item : provDims) {
                if (item.isEmpty()) {
                    continue;
                }
                Object dimValue = this.getModel().getValue(item, i);
                dimValue = this.getDimValue(item, dimValue);
                sb.append(dimValue);
                sb.append(",");
                importRowDimValue.put(item, dimValue);
            }


            // key为维值组合，value为该组合对应的导入行
            String key = sb.substring(0, sb.length() - 1);
            List<Map<String, Object>> importRowValue = importDimValuesMap.computeIfAbsent(key, k -> new ArrayList<>());
            importRowDimValue.put("material", material);
            importRowDimValue.put("hasamount", getModel().getValue("hasamount", i));
            importRowDimValue.put("entry.id", this.getModel().getValue("entry.id", i));
            importRowValue.add(importRowDimValue);
        }

        return importDimValuesMap;
    }

    /**
     * Normalises a value for key building: an object becomes its primary key, an empty base data
     * field becomes 0L and an empty text field becomes "". Other empty values stay null and appear
     * in the key as the text null.
     */
    private Object getDimValue(String dimField, Object dimValue) {
        if (dimValue instanceof DynamicObject) {
            dimValue = ((DynamicObject) dimValue).getPkValue();
        }
        if (dimValue == null && getModel().getDataEntityType().findProperty(dimField) instanceof BasedataProp) {
            dimValue = 0L;
        }
        if (dimValue == null && getModel().getDataEntityType().findProperty(dimField) instanceof TextProp) {
            dimValue = "";
        }
        return dimValue;
    }

    /**
     * Queries the opening balances (period 0) of the bill's org and cost account, restricted to
     * owner type bos_org. Columns are the distinct set and provision dimensions plus material,
     * base unit, material group and warehouse group.
     */
    private DataSet getInitBalDs(DynamicObject accsettingInfo) {
        List<String> setDims = FallPriceHelper.getSetDimStrsWithoutGroup(accsettingInfo);
        String[] provDims = FallPriceHelper.getDropdownListStr(accsettingInfo.getString("provdimension")).split(",");
        // 去重
        Set<String> balDims = new HashSet<>(setDims);
        balDims.addAll(Arrays.asList(provDims));
        balDims.add("material.group as materialgroup");
        balDims.add("warehouse.group as warehousegroup");
        balDims.add(material);
        balDims.add(baseunit);
        balDims.remove("");

        String balDimSelects = String.join(",", balDims);
        List<QFilter> balFilter = new ArrayList(16);
        QFilter orgf = new QFilter("calorg", "=", this.getModel().getValue("org_id"));
        balFilter.add(orgf);

        Object costaccountId = this.getModel().getValue("costaccount_id");
        QFilter acctf = new QFilter("costaccount", "=", costaccountId);
        balFilter.add(acctf);

        QFilter periodf = new QFilter("period", "=", 0L);
        balFilter.add(periodf);

        QFilter ownerTypef = new QFilter("ownertype", "=", "bos_org");
        balFilter.add(ownerTypef);

        String balName = "cal_balance";
        // The balance entity is chosen by the balance model helper, so both balance models give
        // the same columns.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            balName = "cal_bal";
        }
        DataSet balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, balDimSelects, balFilter.toArray(new QFilter[0]), null);
        return balDs;
    }

    /**
     * Groups the balances into distinct dimension combinations and left-joins them to the setting
     * rows on the set dimensions. Setting rows with no balance are kept, with null provision
     * dimensions. Each setting row repeats once per balance combination sharing its set values.
     */
    private DataSet settingDsJoinBalDs(List<String> setDims, Set<String> provDims, DataSet initBalDs, DataSet settingDs) {
        List<String> groupDims = new ArrayList<>(setDims);
        groupDims.addAll(provDims);

        initBalDs = initBalDs.groupBy(groupDims.toArray(new String[0])).finish();
        JoinDataSet matSettingJoinBalDs = settingDs.leftJoin(initBalDs);
        for (String item : setDims) {
            matSettingJoinBalDs.on(item, item);
        }
        Set<String> settingAllFields = new HashSet<>(Arrays.asList(settingDs.getRowMeta().getFieldNames()));
        // 去掉设置中已有的字段
        provDims.removeAll(settingAllFields);
        settingDs = matSettingJoinBalDs.select(settingDs.getRowMeta().getFieldNames(), provDims.toArray(new String[0])).finish();
        return settingDs;
    }

    /**
     * Copies each joined row into the setter in allDims order. For way B the material group column
     * takes detailmatgroup, the material's own group, instead of the setting's group. The dataset
     * is closed when done.
     */
    private void addTableSetterRow(TableValueSetter vs, List<String> allDims, DataSet settingDsJoinBalDs, String provisionWay) {
        boolean isProvMatGroup = "B".equals(provisionWay);
        try (DataSet settingDataset = settingDsJoinBalDs) {
            Object[] values;
            int size = allDims.size();
            values = new Object[size];
            for (Row row : settingDataset) {
                for (int i = 0; i < size; i++) {
                    String field = allDims.get(i);
                    if ("materialgroup".equals(field) && isProvMatGroup) {
                        field = "detailmatgroup";
                    }
                    values[i] = row.get(field);
                }
                vs.addRow(values);
            }
        }
    }
}
