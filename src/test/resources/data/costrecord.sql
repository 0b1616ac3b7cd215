-- Cost records: org 1 (admin user 1) with accounts 11 (single element) and 12 (by cost element).
-- Record 2001: purchase receipt 5001 (IN), account 12, with a split child 2002 (write-off 8001) and a group
-- member 2005 (same receipt, other calc bill); record 2003 charges off 2001; record 2004 (OUT) has nothing linked.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', '人民币', 2);
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fcalbycostelement) values (1, 'P01', 1, '0'), (2, 'P02', 1, '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values
  (11, 'ZB01', '华东普通账簿', 1, '0', '1', 1), (12, 'YS01', '华东主账簿', 1, '1', '1', 2);
insert into t_bas_billtype (fid, fnumber, fname, fbillformid) values (901, 'im_purinbill_BT_S', '采购入库', 'im_purinbill');
insert into t_meta_entityobject (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', '采购入库单');
insert into t_im_purinbill (fid, fbillno) values (5001, 'CGRK-001');
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fcalorgid, fcostaccountid, fbillstatus, fcalbilltype, fbizbillid,
  fbizentityobjectid, fbilltypeid, fcalbillid, fissplitcreate, fischargeoff, fischargeoffed, ffivoucherid) values
  (2001, 'CBJL-001', 'CGRK-001', 1, 12, 'C', 'IN', 5001, 'im_purinbill', 901, 3001, '0', '0', '1', 0),
  (2002, 'CBJL-002', 'CGRK-001', 1, 12, 'C', 'IN', 5001, 'im_purinbill', 901, 3001, '1', '0', '0', 0),
  (2003, 'CBJL-003', 'CGRK-003', 1, 12, 'C', 'IN', 5003, 'im_purinbill', 901, 3003, '0', '1', '0', 0),
  (2004, 'CBJL-004', 'XSCK-004', 1, 11, 'A', 'OUT', 0, null, null, 3004, '0', '0', '0', 78),
  (2005, 'CBJL-005', 'CGRK-001', 1, 12, 'C', 'IN', 5001, 'im_purinbill', 901, 3005, '0', '0', '0', 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fwriteoffid, fancestorbillid, fsrcbillid) values
  (20011, 2001, 1, 9101, 0, 0, 0), (20021, 2002, 1, 9101, 8001, 2001, 0), (20031, 2003, 1, 9103, 0, 0, 2001),
  (20041, 2004, 1, 9104, 0, 0, 0), (20051, 2005, 1, 9105, 0, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, funitstandardcost, funitactualcost) values
  (200111, 20011, 1, 0, 0), (200112, 20011, 2, 5, 6);
insert into t_ap_verifyrecord (fid, fbillno, forgid) values (8001, 'HX-001', 1);
insert into t_cal_fee_sharerecord (fid, fbillno, forgid) values (9001, 'FTJL-001', 1);
insert into t_cal_fee_sharerecordentry (fentryid, fid, fseq, fcalentryid) values (90011, 9001, 1, 9101);
insert into t_cal_fee_sharedetail (fid, fcostrecordid) values (9501, 2001);
insert into t_cal_costdetail (fid, fparentid, fcalentryid) values (9701, 2001, 9101);
insert into t_cal_costestimaterecord (fid, fbillno, fcostdetailid) values (9601, 'ZGJL-001', 9701);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount) values (1101, 'CBTZ-101', 'C', 1, 12), (1102, 'CBTZ-102', 'C', 1, 12);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid) values (11011, 1101, 1, 2001), (11021, 1102, 1, 2001);
-- Voucher 77 made through the DAP for record 2001; record 2004 still names voucher 78, which is gone.
insert into t_gl_voucher (fid, fbillno) values (77, 'JZ-077');
insert into t_ai_daptracker (fid, fsourcebillid, fvoucherid) values (1, 2001, 77);
-- Cost estimate bill: orgs 1 and 2 are companies (CNY, rate table 8: 1 USD = 7 CNY); account 12's current period begins
-- 2099-01-01. Details 9701/9702 of record 2001 have base qty 10/30. Bill 4001 (new) estimates 300 (327 with tax) of
-- freight by base qty; audited bill 4002 keeps its results (9701 shared directly, 9702 not).
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG02', '华北工厂');
insert into t_org_pattern (fid, fnumber, fpatterntype) values (1, 'GS', '1');
update t_org_org set forgpatternid = 1;
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0), (2, '10', 2, 0);
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (2, 'USD', '美元', 2);
insert into t_bd_exratetable (fid, fnumber, fname) values (8, 'HLB01', '基准汇率表');
insert into t_bd_exrate (fid, fexctable, forgcur, fcur, fexcval, feffectdate) values (1, 8, 2, 1, 7, '2099-01-01');
insert into t_bd_accountingsys_base (fid, fbaseacctorgid, fbasecurrrencyid, fexratetableid) values (1, 1, 1, 8), (2, 2, 1, 8);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (209901, '2099-01', 2099, 1, '2099-01-01', '2099-01-31');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (1, 'S01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (1, 1, 1, 12, 209901, '1');
update t_cal_setting set fesstandards = ',baseqty,amount,' where fid = 683799445774680063;
update t_cal_calcostrecord set flocalcurrencyid = 1;
update t_cal_costdetail set fbaseqty = 10, famount = 100 where fid = 9701;
insert into t_cal_costdetail (fid, fparentid, fcalentryid, fbaseqty, famount) values (9702, 2001, 9102, 30, 50);
insert into t_er_expenseitem (fid, fnumber, fname, ffullname) values (21, 'YF', '运费', '费用.运费');
insert into t_meta_entityobject (fid, fnumber, fname) values ('cal_costdetail', 'cal_costdetail', '成本记录明细'),
  ('cal_costestimatebill', 'cal_costestimatebill', '费用暂估单');
insert into t_msmod_writeofftype (fid, fnumber, fname, fmasterbillid, fasstbillid) values (3, 'ZGFT', '暂估分摊', 'cal_costestimatebill', 'cal_costdetail');
insert into t_cal_matchrule (fid, fnumber, fname, fmasterentry, fasstentry, fnonematch, fwriteofftypeid) values
  (5, 'R05', '同组织', 'expenseentity', '', '0', 3), (6, 'R06', '按单据头', '', '', '0', 3);
insert into t_cal_matchruleentry (fentryid, fid, fseq, fmasterfield, fasstfield) values (51, 5, 1, 'calorg', 'parent.calorg'), (61, 6, 1, 'calorg', 'parent.calorg');
insert into t_cal_costestimatebill (fid, fbillno, fbillstatus, fcalorgid, festimatedate, fstandardcurrencyid, fexratetableid) values
  (4001, 'ZG-001', 'A', 1, '2099-01-15', 1, 8), (4002, 'ZG-002', 'C', 1, '2099-01-15', 1, 8);
insert into t_cal_costestimateexpense (fentryid, fid, fseq, fexpenseitemid, fexpensecurrencyid, famount, frate, festimateamount,
  festimatetaxamount, festimatestandard) values (40011, 4001, 1, 21, 1, 300, 1, 300, 327, 'baseqty'), (40021, 4002, 1, 21, 1, 300, 1, 300, 327, 'baseqty');
insert into t_cal_costestimateresult (fentryid, fid, fseq, fcostdetailid, fcurrencyid, fisdirect) values
  (40022, 4002, 1, 9701, 1, '1'), (40023, 4002, 2, 9702, 1, '0');
insert into t_cal_costestimatesubresult (fdetailid, fentryid, fseq, fexitemseq, fsharedetailamt, fsharedetailamount) values
  (400221, 40022, 1, 1, 75, 75);
-- AP estimate bill 6001 (base currency USD): its first row's estimated cost is 100 USD.
insert into t_ap_busbill (fid, fbillno, fbasecurrencyid, fexratedate) values (6001, 'ZGYF-001', 2, '2099-01-10');
insert into t_ap_busbillentry (fentryid, fid, fseq, fintercostamt) values (60011, 6001, 1, 100);
