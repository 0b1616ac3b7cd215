/*
 * Exercises the cost-type and org relation form, opened in setUp on the base data with rows 901
 * (status 1, cost type locked) and 902 (status 0). Tests drive save, confirm, delete, cost-type
 * change and multi-factory sync through script commands. Child forms are closed with JSON results
 * through driver.close. Each test checks the form's messages in order and the stored relation
 * table through relations().
 */
package kd.fi.cal.formplugin.base;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalCosttypeOrgRelationPluginTest {
    private Driver driver;
    private FormView v;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/base.sql");
        v = driver.open("cal_costtypeorg_relation", new HashMap<>());
    }

    /**
     * Flattens each stored relation, ordered by id, into id:storageorg/costtype/status, e.g.
     * 901:21/801/1; an empty storage org prints as null.
     */
    private String relations() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> r : Store.get().query("select fid, fstorageorgunitid, fcosttypeid, fbizstatus from t_cal_bd_costtypeorg order by fid")) {
            sb.append(r.get("fid")).append(':').append(r.get("fstorageorgunitid")).append('/').append(r.get("fcosttypeid"))
                .append('/').append(r.get("fbizstatus")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void rowsLoadAndConfirmedOnesAreLocked() {
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(901L, v.getModel().getEntryRowEntity("entryentity", 0).getLong("id"));
        // Row 0 has its cost type disabled, while row 1 has no state set at all, hence null rather
        // than TRUE.
        assertEquals(Boolean.FALSE, v.getState("costtype", "enable[0]"));
        assertEquals(null, v.getState("costtype", "enable[1]"));
    }

    @Test
    public void newRowIsSavedWithItsDefaultsThenConfirmedAfterTheQuestion() {
        driver.perform("addrow entryentity");
        driver.perform("set costaccount 101 2");
        driver.perform("set storageorgunit 22 2");
        driver.perform("set costtype 801 2");
        // Once account 101 is set, the storage-org F7 of the new row offers orgs 21 and 22.
        assertEquals("[id in (21,22)]", driver.f7("storageorgunit", 2).toString());
        driver.perform("op save");
        assertEquals("success: 保存成功。", v.getMessages().get(0));
        // The new row is stored with status 0 under id 1000000000001, after the two loaded rows.
        assertEquals("901:21/801/1 902:null/802/0 1000000000001:22/801/0", relations());

        // Confirm with no row selected only adds a tip; with row 2 selected it asks first, and Yes
        // sets that row's status to 1.
        driver.perform("op confirm");
        assertEquals("tip: 请至少选择一行进行操作", v.getMessages().get(1));
        driver.select("entryentity", 2);
        driver.perform("op confirm");
        assertEquals("confirm: 确认后的对应关系不支持反确认，如需修改，通过“变更”处理，请确认是否操作？", v.getMessages().get(2));
        driver.answer(MessageBoxResult.Yes);
        assertEquals("success: 确认成功。", v.getMessages().get(3));
        assertEquals("901:21/801/1 902:null/802/0 1000000000001:22/801/1", relations());
    }

    @Test
    public void confirmedRowsCannotBeDeletedOthersAre() {
        // A selection holding a confirmed row is refused as a whole; deleting row 1 alone removes
        // 902 and leaves 901.
        driver.select("entryentity", 0);
        driver.perform("op deleteentry");
        assertEquals("tip: 删除失败,选择的行中存在业务状态为“已确认”的数据。", v.getMessages().get(0));
        driver.select("entryentity", 1);
        driver.perform("op deleteentry");
        assertEquals("901:21/801/1", relations());
    }

    @Test
    public void costTypeChangeEndsTheOldRelationAndStartsTheTarget() {
        driver.select("entryentity", 1);
        driver.perform("op costtypeupdate");
        assertEquals("tip: 变更失败,记录行未确认。", v.getMessages().get(0));
        driver.select("entryentity", 0);
        driver.perform("op costtypeupdate");
        // The change form gets the row's account, cost type, id, storage org and org as custom
        // params.
        assertEquals("{costaccount=101, costtype=801, id=901, storageorgunit=21, calorg=1}",
            v.getShownForms().get(0).getCustomParams().toString());
        // A target cost type equal to the source is refused with a tip; target 802 then adds a
        // confirmed row 21/802 and leaves 901 in place.
        driver.close(JSON.parse("{\"costaccountid\":101,\"storageorgid\":21,\"calorgid\":1,\"costtypeid\":801,"
            + "\"targetCostTypeId\":801,\"id\":\"901\"}"));
        assertEquals("tip: 目标成本类型与原成本类型相同。", v.getMessages().get(1));

        driver.close(JSON.parse("{\"costaccountid\":101,\"storageorgid\":21,\"calorgid\":1,\"costtypeid\":801,"
            + "\"targetCostTypeId\":802,\"id\":\"901\"}"));
        assertEquals("success: 变更成功。", v.getMessages().get(2));
        assertEquals("901:21/801/1 902:null/802/0 1000000000002:21/802/1", relations());
        // After this change the stop-sync flag for org 1 and storage org 21 reads 1, while the
        // refused change in the next test leaves it at 0.
        assertEquals("1", Store.get().query("select fisstop from t_cal_stopsyncsetting where fcalorgid = 1 and fstorageorgid = 21")
            .get(0).get("fisstop"));
    }

    @Test
    public void failedCostTypeChangeStartsTheSyncAgain() {
        driver.select("entryentity", 0);
        driver.perform("op costtypeupdate");
        driver.close(JSON.parse("{\"costaccountid\":101,\"storageorgid\":21,\"calorgid\":1,\"costtypeid\":801,"
            + "\"targetCostTypeId\":801,\"id\":\"901\"}"));
        assertEquals("0", Store.get().query("select fisstop from t_cal_stopsyncsetting where fcalorgid = 1 and fstorageorgid = 21")
            .get(0).get("fisstop"));
    }

    @Test
    public void syncCopiesTheOrgRelationToUncoveredFactories() {
        // With 902 confirmed, the sync adds storage org 22 under cost type 802 as a confirmed row.
        Store.get().execute("update t_cal_bd_costtypeorg set fbizstatus = '1' where fid = 902");
        driver.perform("op synmultifactory");
        assertEquals("cal_multifactory_setting", v.getShownForms().get(0).getFormId());
        driver.close(JSON.parse("{\"calorgid\":1}"));
        assertEquals("success: 同步成功。", v.getMessages().get(0));
        assertEquals("901:21/801/1 902:null/802/1 1000000000001:22/802/1", relations());
    }

    @Test
    public void accountChangeSetsOrgAndClearsCostType() {
        driver.perform("addrow entryentity");
        // Setting the storage org on a new row fills account 101; switching to account 102 then
        // sets org 1 and clears the chosen cost type.
        driver.perform("set storageorgunit 21 2");
        assertEquals(101L, ((DynamicObject) v.getModel().getValue("costaccount", 2)).getLong("id"));
        driver.perform("set costtype 801 2");
        driver.perform("set costaccount 102 2");
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("calorg", 2)).getLong("id"));
        assertEquals(null, v.getModel().getValue("costtype", 2));
        List<?> filters = driver.f7("costtype", 2);
        // The cost-type F7 nests the enable, status, type and number conditions and ends with
        // currency 81.
        assertEquals("[((((enable = '1') and (status = 'C')) and (type = '0')) and (number != 'AC001_sys')) and (currency = 81)]",
            filters.toString());
    }
}
