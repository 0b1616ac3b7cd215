-- Fee share: org 1 with main cost account 11 (current period 2024-06), an audited AP fee bill of supplier 5
-- (expense item 21, 300 without tax, 327 with tax) and an audited purchase cost record of that supplier with two
-- entries (base qty 10 and 20). Entry and cal-entry ids are above 2^31 so that job parameters keep them as Long.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (7, 'CNY', '人民币', 2);
insert into t_bd_exratetable (fid, fnumber, fname) values (8, 'HLB01', '基准汇率表');
insert into t_bd_accountingsys_base (fid, fbaseacctorgid, fbasecurrrencyid, fexratetableid) values (9, 1, 7, 8);
insert into t_bd_periodtype (fid, fnumber, fname) values (41, 'MONTH', '自然月');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (51, '202406', '2024年6期', 41, 2024, 6, '2024-06-01', '2024-06-30', '0');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fperiodtypeid) values (31, 'ZC01', '核算政策', 41);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (11, 'ZB01', '主账簿', 1, '1', '1', 31);
insert into t_cal_systemctrl (fid, fnumber, forgid) values (61, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (62, 61, 1, 11, 51, '1');
insert into t_bd_accountingsys (fid, fnumber, fname) values (71, 'HS01', '核算体系');
insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (72, 71, 1, 1, 1);
insert into t_cad_elementdef (fid, fnumber, fname, ftype) values (91, 'CL', '材料', '1');
insert into t_cad_subelement (fid, fnumber, fname, felementid, fisdefault) values (92, 'CL01', '直接材料', 91, '1');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M01', '钢板'), (82, 'M02', '铝板');
insert into t_bd_supplier (fid, fnumber, fname) values (5, 'SUP01', '华东钢铁'), (6, 'SUP02', '华南物流');
insert into t_er_expenseitem (fid, fnumber, fname) values (21, 'YF', '运费');
-- Bill types: the AP fee bill, the purchase cost record (an expense-type cost record), and the cost record form.
insert into t_bas_billtype (fid, fnumber, fname, fbillformid) values
  (688848270033699840, 'ap_finapbill_BT_S', '费用应付单', 'ap_finapbill'),
  (901, 'cal_costrecord_purin', '采购入库成本记录', 'im_purinbill'),
  (902, 'cal_costrecord_subentity', '核算成本记录', 'cal_costrecord_subentity');
insert into t_meta_entityobject (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', '采购入库单');
update t_cal_setting set fesstandards = ',baseqty,' where fid = 683799445774680063;
insert into t_cal_setting_expensebilltype (fpkid, fid, fbasedataid) values (1, 683799445774680063, 901);
insert into t_er_expenseitembill (fid, fexpenseitemid, fbilltypeid) values (1, 21, 902);
insert into t_msmod_writeofftype (fid, fnumber, fname) values (3, 'HXLB_YS_05', '费用分摊');
-- Match rule: the AP bill's supplier is the cost record's supplier.
insert into t_cal_matchrule (fid, fnumber, fname) values (4, 'PP01', '按供应商');
insert into t_cal_matchruleentry (fentryid, fid, fseq, fmasterfield, fasstfield) values (41, 4, 1, 'asstact', 'supplier');
insert into t_ap_finapbill (fid, fbillno, forgid, fbizdate, fbookdate, fasstacttype, fasstactid, fcurrencyid, fbasecurrencyid,
  fbilltypeid, fbillstatus, fistaxdeduction) values
  (101, 'AP-001', 1, '2024-06-10', '2024-06-10', 'bd_supplier', 5, 7, 7, 688848270033699840, 'C', '1');
insert into t_ap_finapbilldetailentry (fentryid, fid, fseq, fexpenseitemid, fe_amount, fe_pricetaxtotal) values (3000000101, 101, 1, 21, 300, 327);
insert into t_ap_finapbilldetailentry_e (fentryid, fid, fseq, funallocatedamt) values (3000000101, 101, 1, 300);
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fcalorgid, fcostaccountid, fsupplierid, flocalcurrencyid, fbilltypeid,
  fbizentityobjectid, fcalbilltype, fbillstatus, fbizdate, fbookdate, fbizbillid) values
  (201, 'CR-001', 'RK-001', 1, 11, 5, 7, 901, 'im_purinbill', 'IN', 'C', '2024-06-05', '2024-06-05', 501);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, faccounttype, fcalentryid, factualcost, funitactualcost) values
  (3000000201, 201, 1, 81, 10, 'A', 3000000301, 1000, 100),
  (3000000202, 201, 2, 81, 20, 'A', 3000000302, 2000, 100);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, factualcost) values
  (4011, 3000000201, 91, 92, 1000), (4012, 3000000202, 91, 92, 2000);
-- Submitted (not yet audited) estimate cost adjust and std-cost diff bills of supplier 5 on the first cost record entry.
insert into t_cal_costadjustbill (fid, fbillno, forgid, fcostaccount, fcurrencyid, fsupplierid, fdifftype, fbizdate, fbookdate, fbillstatus) values
  (301, 'ZG-001', 1, 11, 7, 5, 'B', '2024-06-05', '2024-06-05', 'B');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid, finvbillentryid, finvbizentityobject, fmaterialid, fadjustamt,
  fsrcbizentityobject, fsrcbillentryid, fisreversed) values (302, 301, 1, 201, 3000000201, 'cal_costrecord', 81, 80, 'cal_costestimatebill', 601, '0');
insert into t_cal_stdcostdiffbill (fid, fbillno, fcalorgid, fcostaccountid, fcurrencyid, fsupplierid, fdifftype, fbizdate, fbookdate, fbillstatus) values
  (311, 'ZG-002', 1, 11, 7, 5, 'B', '2024-06-05', '2024-06-05', 'B');
insert into t_cal_stdcostdiffbillentry (fentryid, fid, fseq, finvbillid, finvbillentryid, finvbizentityobject, fmaterialid, fadjustamt, fdiff_k,
  fsrcbizentityobject, fsrcbillentryid, fisreversed) values (312, 311, 1, 201, 3000000201, 'cal_costrecord', 81, 30, 30, 'cal_costestimatebill', 602, '0');
