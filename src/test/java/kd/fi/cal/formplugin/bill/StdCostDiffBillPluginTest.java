/*
 * Checks the cal_stdcostdiffbill edit form over the data/stdcost.sql fixture: header defaults from
 * the adjust parameters and account, import defaults, row locking, F7 filters, how header and row
 * changes rebuild the sub entry, and what each toolbar item opens. Tests open a new bill or a
 * fixture bill (1101 to 1104), change it through the driver and read results back through
 * FormChecks as pipe-joined text. Some write the Store or the request context partway through to
 * switch branches, such as the user's org, bill type settings or group voucher mode.
 */
package kd.fi.cal.formplugin.bill;

import static kd.fi.cal.formplugin.bill.FormChecks.error;
import static kd.fi.cal.formplugin.bill.FormChecks.value;
import static kd.fi.cal.formplugin.bill.FormChecks.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class StdCostDiffBillPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/stdcost.sql");
    }

    private FormView open(Long pk) {
        Map<String, Object> params = new HashMap<>();
        if (pk != null) {
            params.put("pkid", pk);
        }
        return driver.open("cal_stdcostdiffbill", params);
    }

    /**
     * Returns the last shown form as text or else the bill's messages (see FormChecks.click).
     */
    private String click(FormView v, String key) {
        return FormChecks.click(driver, v, key);
    }

    @Test
    public void newBillTakesParametersAccountPeriodStartAndUserDepartment() {
        FormView v = open(null);
        // Business type A brings its bill type and supplier as the counter-party type.
        assertEquals("A|366348248593474560|bd_supplier|A|A", values(v, -1, "biztype", "billtype", "cstype", "srcsys", "createtype"));
        // Account 11 brings currency 1; both dates start at its period start 2099-01-01.
        assertEquals("11|1|3|2099-01-01|2099-01-01", values(v, -1, "costaccount", "currency", "adminorg", "bizdate", "bookdate"));
        assertEquals("1|2099-01-01", values(v, 0, "owner", "invbizdate"));
        // Org 4 has no adjust parameters, so a new bill shows a message and has no account.
        RequestContext.get().setOrgId(4);
        v = open(null);
        assertTrue(v.getMessages().get(0).startsWith("message: 当前用户所属组织未维护成本调整单参数"));
        assertEquals("null", value(v, "costaccount", -1));
    }

    @Test
    public void importedRowsGetImportDefaults() {
        Map<String, Object> row = new HashMap<>();
        row.put("billno", "BZCY-IMP");
        row.put("biztype", "B");
        row.put("bookdate", "2099-02-01");
        driver.importData("cal_stdcostdiffbill", Collections.singletonList(row));
        Map<String, Object> saved = Store.get().query("select fcreatetype, fbillcretype, fcstype, fbizdate, fbillstatus"
            + " from t_cal_stdcostdiffbill where fbillno = 'BZCY-IMP'").get(0);
        // Business type B gives customer as counter-party type, the business date comes from the
        // book date, and substring keeps only the date part of the stored value.
        assertEquals("B|import|bd_customer|A|2099-02-01", saved.get("fcreatetype") + "|" + saved.get("fbillcretype") + "|"
            + saved.get("fcstype") + "|" + saved.get("fbillstatus") + "|" + String.valueOf(saved.get("fbizdate")).substring(0, 10));
    }

    @Test
    public void rowStateFollowsInventoryInfoWarehouseAndAccount() {
        FormView v = open(1101L);
        // On bill 1101 lot, assist and location are open while create type is locked.
        assertEquals("true|true|true|false", v.getState("lot", "enable[0]") + "|" + v.getState("assist", "enable[0]") + "|"
            + v.getState("location", "enable[0]") + "|" + v.getState("createtype", "enable"));
        assertEquals(Boolean.TRUE, v.getState("diff_g", "enable[-1]"));
        // a hand bill of an account by cost element: differences only through the sub entry
        v = open(1104L);
        assertEquals(Boolean.FALSE, v.getState("diff_g", "enable[-1]"));
        assertEquals(Boolean.FALSE, v.getState("location", "enable[0]"));
    }

    @Test
    public void f7FiltersFollowOrgAccountAndRow() {
        // Gives account and storage org 2 an accounting system link before the F7 filters are
        // read.
        Store.get().execute("insert into t_bd_accountingsys (fid, fnumber) values (1, 'TX01'); update t_cal_bd_costaccount set fcalsystemid = 1;"
            + "insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (1, 1, 1, 1, 2)");
        FormView v = open(1101L);
        assertEquals("[calorg.id = 1]", driver.f7("costaccount", -1).toString());
        assertEquals("[id in (601)]", driver.f7("warehouse", 0).toString());
        assertEquals("[id in (701)]", driver.f7("location", 0).toString());
        assertEquals("[id in (2)]", driver.f7("storageorgunit", 0).toString());
        assertEquals("[id in (2)]", driver.f7("owner", 0).toString());
        assertEquals("[(isforwardamount = '1') and (enable = '1')]", driver.f7("invtype", 0).toString());
        assertEquals("[(material = 501) and (enable = '1')]", driver.f7("mversion", 0).toString());
        assertEquals("[material = 501]", driver.f7("configuredcode", 0).toString());
        // The bill type F7 throws until a bill type is set up in t_cal_setting_calinbilltypes.
        assertEquals("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", error(() -> driver.f7("billtype", -1)));
        Store.get().execute("insert into t_cal_setting_calinbilltypes (fpkid, fid, fbasedataid) values (1, 683799445774680063, 366348248593474560)");
        assertEquals("[number in ('cal_costadjust_BT_S')]", driver.f7("billtype", -1).toString());
        v.getModel().setValue("storageorgunit", null, 0);
        // Without a storage org, the warehouse F7 still filters on one fixed id instead of
        // throwing.
        assertEquals("[id in (688888)]", driver.f7("warehouse", 0).toString());
        assertEquals("请录入库存组织。", error(() -> driver.f7("material", 0)));
        v.getModel().setValue("costaccount", null);
        // The owner F7 needs the header account.
        assertEquals("请录入成本账簿。", error(() -> driver.f7("owner", 0)));
    }

    @Test
    public void headerChangesSetBillTypeCurrencyDatesAndSubEntry() {
        FormView v = open(1101L);
        driver.set("biztype", "B", -1);
        // Business type B switches bill type and counter-party type; A switches them back.
        assertEquals("452682831861140480|bd_customer", values(v, -1, "billtype", "cstype"));
        driver.set("biztype", "A", -1);
        assertEquals("366348248593474560|bd_supplier", values(v, -1, "billtype", "cstype"));
        driver.set("bookdate", "2099-03-05", -1);
        // The book date sets the business date; 2099-03-05 lies in no period of the account, so
        // period is null.
        assertEquals("2099-03-05|null", values(v, -1, "bizdate", "period"));
        driver.set("costaccount", "12", -1);
        assertEquals("1", value(v, "currency", -1));
        // Account 12 splits the row into two sub rows by cost element, each on material 501 and
        // currency 1.
        assertEquals(2, v.getModel().getEntryEntity("subentryentity").size());
        assertEquals("2|102|501|1", values(v, 1, "costelement", "costsubelement", "sub_material", "sub_currency"));
        // Under account 12 the row amount is locked and zeroed, difference included.
        assertEquals("false|0|0", v.getState("adjustamt", "enable[0]") + "|" + values(v, 0, "adjustamt", "diff_k"));
        driver.set("costaccount", "null", -1);
        assertEquals("null", value(v, "currency", -1));
    }

    @Test
    public void accountChangeRebuildsRowsAfterARowWithoutMaterial() {
        FormView v = open(1101L);
        // The inserted blank row 0 has no material, yet the rebuild goes on to the original row,
        // now row 1.
        v.getModel().insertEntryRow("entryentity", 0);
        driver.set("costaccount", "12", -1);
        assertEquals("false|0", v.getState("adjustamt", "enable[1]") + "|" + value(v, "adjustamt", 1));
        assertEquals(2, v.getModel().getEntryRowEntity("entryentity", 1).getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    public void materialChangeChecksInventoryInfoAndRebuildsSubEntry() {
        FormView v = open(1104L);
        driver.set("warehouse", "601", 0);
        // Warehouse 601 opens the location; moving to 602 clears and locks it.
        assertEquals(Boolean.TRUE, v.getState("location", "enable[0]"));
        driver.set("location", "701", 0);
        driver.set("warehouse", "602", 0);
        assertEquals("null|false", value(v, "location", 0) + "|" + v.getState("location", "enable[0]"));
        driver.set("material", "501", 0);
        // Material 501 brings unit 1, opens lot and assist, and resets the amount to 0.
        assertEquals("1|true|true|0", values(v, 0, "baseunit") + "|" + v.getState("lot", "enable[0]") + "|"
            + v.getState("assist", "enable[0]") + "|" + value(v, "adjustamt", 0));
        assertEquals(2, v.getModel().getEntryEntity("subentryentity").size());
        assertEquals("请先维护该物料在相应库存组织下的物料库存信息", error(() -> driver.set("material", "502", 0)));
        // The rejected material is cleared.
        assertEquals("null", value(v, "material", 0));
        v.getModel().setValue("storageorgunit", null, 0);
        assertEquals("请录入库存组织。", error(() -> driver.set("material", "501", 0)));
    }

    @Test
    public void subEntryDifferencesSumToRow() {
        FormView v = open(1104L);
        driver.set("material", "501", 0);
        // Each sub row is selected before its fields are set.
        driver.select("subentryentity", 0);
        driver.set("ddiff_k", "30", 0);
        driver.set("ddiff_g", "5", 0);
        driver.select("subentryentity", 1);
        driver.set("ddiff_k", "12", 1);
        // Sub row 0: 30 + 5 = 35; sub row 1: 12.
        assertEquals("35|12", values(v, 0, "sub_adjustamt") + "|" + values(v, 1, "sub_adjustamt"));
        // Row fields sum the sub rows: 30 + 12 = 42, 5, and 42 + 5 = 47.
        assertEquals("42|5|47", values(v, 0, "diff_k", "diff_g", "adjustamt"));
        driver.set("diff_h", "3", 0);
        // diff_h adds straight to the row: 47 + 3 = 50.
        assertEquals("50", value(v, "adjustamt", 0));
    }

    @Test
    public void newRowTakesOrgAndStorageOrgAndBatchFillFillsRowsBelow() {
        FormView v = open(1101L);
        driver.perform("addrow entryentity");
        assertEquals("1|2", values(v, 1, "owner", "storageorgunit"));
        driver.select("entryentity", "material", 0);
        driver.click("batchfill");
        // Batch fill copies only the selected field, so row 1 gets the material but no warehouse.
        assertEquals("501|null", values(v, 1, "material", "warehouse"));
        for (String[] diff : new String[][] {{"diff_k", "15"}, {"diff_g", "5"}, {"diff_h", "2"}}) {
            driver.set(diff[0], diff[1], 0);
            driver.select("entryentity", diff[0], 0);
            driver.click("batchfill");
        }
        // Each difference is copied down in turn; the amount sums them: 15 + 5 + 2 = 22.
        assertEquals("15|5|2|22", values(v, 1, "diff_k", "diff_g", "diff_h", "adjustamt"));
    }

    @Test
    public void standChangeLocksTypesAndOperationsPassOptions() {
        FormView v = open(1101L);
        driver.click("createstandchange");
        // Standard change sets create type C, clears the bill type and locks it.
        assertEquals("A|null|C", values(v, -1, "biztype", "billtype", "createtype"));
        assertEquals(Boolean.FALSE, v.getState("billtype", "enable"));
        OperateOption option = OperateOption.create();
        v.invokeOperation("unaudit", option);
        assertEquals("false|false", option.getVariableValue("insertsubentry") + "|" + option.getVariableValue("isdeletebill"));
        v = open(1102L);
        driver.click("createstandchange");
        // Bill 1102 keeps create type A after the same click.
        assertEquals("A", value(v, "createtype", -1));
    }

    @Test
    public void copyStartsHandBill() {
        Store.get().execute("update t_cal_stdcostdiffbill set fcreatetype = 'C', fcheckstrikeaccount = '1' where fid = 1104");
        FormView v = open(1104L);
        v.invokeOperation("copy");
        // A copy of a C bill starts as a hand bill, A, with the check flag off; row amounts stay
        // locked for this account.
        assertEquals("A|false|false", values(v, -1, "createtype", "checkstrikeaccount") + "|" + v.getState("adjustamt", "enable[0]"));
    }

    @Test
    public void traceUpAndDown() {
        FormView v = open(1101L);
        assertEquals("cal_costupdateapplybill 3001 EDIT", click(v, "btntrackup"));
        // Bill 1101 traces up to apply bill 3001 but has nothing downstream.
        assertEquals("[tip: 没有找到相应下游单据。]", click(v, "btntrackdown"));
        v = open(1102L);
        assertEquals("[tip: 没有找到相应来源单据。]", click(v, "btntrackup"));
        v = open(null);
        // A new bill has no source to trace.
        assertEquals("[tip: 没有找到相应来源单据。]", click(v, "btntrackup"));
    }

    @Test
    public void linkedRecordsOpenFilteredLists() {
        FormView v = open(1101L);
        assertEquals("cal_fee_sharerecord [id in (9001)]", click(v, "view_feesharerecord"));
        assertEquals("ap_verifyrecord [id in (8001)]", click(v, "view_apverifyrecord"));
        assertEquals("cal_costestimaterecord [id in (4001)]", click(v, "view_costestimaterecord"));
        // Each record list opens filtered to the one related id, or gives a tip when none exists.
        assertEquals("[tip: 没有对应的记录]", click(v, "view_chargeoffbill"));
        v = open(1102L);
        assertEquals("[tip: 没有对应的记录]", click(v, "view_feesharerecord"));
        assertEquals("[tip: 没有对应的记录]", click(v, "view_costestimaterecord"));
        assertEquals("cal_stdcostdiffbill [id in (1103)]", click(v, "view_chargeoffbill"));
        v = open(1103L);
        assertEquals("cal_stdcostdiffbill [id in (1102)]", click(v, "view_chargeoffedbill"));
        v = open(null);
        // A new bill has no id, so it asks for data to be selected.
        assertEquals("[tip: 请选择要执行的数据！]", click(v, "view_chargeoffbill"));
    }

    @Test
    public void vouchersOfBillOrGroupBill() {
        FormView v = open(1102L);
        assertEquals("gl_voucher [id in (6001)]", click(v, "tracevoucher"));
        // "[]" means no form shown and no message added.
        assertEquals("[]", click(v, "bar_previewvoucher"));
        v = open(1101L);
        assertEquals("[tip: 尚未生成凭证]", click(v, "tracevoucher"));
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'is_group_diff', 'true')");
        // With group differences on, bill 1101 finds voucher 6002 through its group bill.
        assertEquals("gl_voucher [id in (6002)]", click(v, "tracevoucher"));
    }
}
