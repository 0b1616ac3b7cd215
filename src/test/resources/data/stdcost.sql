-- Standard cost difference bill and list, cost update apply bill: cal org 1 with storage org 2 and
-- department 3, org 4 without parameters; account 11 (single element, current period 2099-01) and 12 (by cost
-- element); std diff bills 1101-1104 (1102 in report 7001), group bill 5001; cost update apply bills 3001-3002; balances 801 (new), 901 (old).
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂'), (2, 'KC01', '华东仓储'), (3, 'BM01', '财务部'), (4, 'ORG04', '华北工厂');
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0), (2, '10', 4, 0), (3, '01', 3, 1);
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1, 2, 1);
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1'), (2, 'zhang', '张三', '0');
insert into t_sec_userposition (fentryid, fid, fseq, fdptid) values (1, 1, 1, 3);
insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values (1, 2, 4, '', 'cal_stdcostdiffbill', ''), (2, 2, 4, '', 'cal_costupdateapplybill', '');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', '人民币', 2);
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (209901, '2099-01', 1, 2099, 1, '2099-01-01', '2099-01-31', '0');
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid, fcalbycostelement) values (1, 'P01', 1, 1, '0'), (2, 'P02', 1, 1, '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (11, 'ZB01', '华东主账簿', 1, '1', '1', 1), (12, 'YS01', '华东要素账簿', 1, '0', '1', 2), (41, 'ZB04', '华北主账簿', 4, '1', '1', 1);
insert into t_cal_systemctrl (fid, fnumber, forgid) values (1, 'S01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (1, 1, 1, 11, 209901, '1');
insert into t_bas_billtype (fid, fnumber, fname) values (366348248593474560, 'cal_costadjust_BT_S', '采购成本调整'), (452682831861140480, 'cal_costadjust_BT_SAL', '销售成本调整');
insert into t_cal_sysparam (fid, forgid, fhandcostadjustbiztype, fhandcostadjustbilltypeid) values (1, 1, 'A', 366348248593474560);
insert into t_cad_elementdef (fid, fnumber, fname, ftype) values (1, 'E01', '材料', '1'), (2, 'E02', '加工费', '2');
insert into t_cad_subelement (fid, fnumber, fname, felementid, fisdefault, fenable) values (101, 'S01', '直接材料', 1, '1', '1'), (102, 'S02', '委外加工费', 2, '0', '1');
insert into t_bd_measureunits (fid, fnumber, fname) values (1, 'PCS', '个');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fisuseauxpty, fstatus) values (501, 'M01', '钢板', 1, '1', 'C'), (502, 'M02', '螺丝', 1, '0', 'C');
insert into t_bd_materialinventoryinfo (fid, fmasterid, fcreateorgid, fenablelot) values (1, 501, 2, '1');
insert into t_bd_warehouse (fid, fnumber, fname, fisopenlocation, fenable, fstatus) values (601, 'CK01', '原料仓', '1', '1', 'C'), (602, 'CK02', '成品仓', '0', '1', 'C');
insert into t_bd_location (fid, fnumber, fname) values (701, 'CW01', '一号仓位');
insert into t_bd_warehouselocation (fentryid, fid, fseq, flocationid) values (1, 601, 1, 701);
insert into t_im_warehousesetup (fid, forgid, fwarehouseid, fstartstatus) values (1, 2, 601, 'B');
insert into t_cal_stdcostdiffbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fcurrencyid, fbiztype, fcreatetype, fbizdate, ffeeshareflag, fvoucherid)
  values (1101, 'BZCY-001', 'A', 1, 11, 1, 'A', 'A', '2099-01-10', 9001, 0),
         (1102, 'BZCY-002', 'C', 1, 11, 1, 'A', 'A', '2099-01-10', 0, 6001),
         (1103, 'BZCY-003', 'C', 1, 11, 1, 'A', 'A', '2098-12-10', 0, 0),
         (1104, 'BZCY-004', 'A', 1, 12, 1, 'A', 'A', '2099-01-10', 0, 0);
update t_cal_stdcostdiffbill set fischargeoffed = '1' where fid = 1102;
update t_cal_stdcostdiffbill set fischargeoff = '1' where fid = 1103;
insert into t_cal_stdcostdiffbillentry (fentryid, fid, fseq, fownerid, fstorageorgunitid, fmaterialid, fwarehouseid, fadjustamt, fdiff_k, finvbillentryid,
  finvbillid, finvbizentityobject, finvbillnum, fsrcbillid, fsrcbillentryid, fsrcbizentityobject, fsrcbillnum, fgroupdiffbillid)
  values (11011, 1101, 1, 1, 2, 501, 601, 100, 100, 20011, 3001, 'cal_costupdateapplybill', 'CBTJ-001', 4000, 4001, 'cal_costestimatebill', 'ZG-001', 5001),
         (11021, 1102, 1, 1, 2, 501, 601, 50, 50, 20011, 0, null, null, 2001, 20011, 'cal_costrecord', 'CBJL-001', 0),
         (11031, 1103, 1, 1, 2, 501, 601, -50, -50, 20011, 0, null, null, 0, 0, null, null, 0),
         (11041, 1104, 1, 1, 2, 502, 602, 10, 10, 0, 3002, 'cal_costupdateapplybill', null, 0, 0, null, null, 0);
insert into t_cal_stdcostdiffbilldetail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fsub_materialid, fsub_currencyid, fsub_adjustamt, fddiff_k)
  values (110111, 11011, 1, 1, 101, 501, 1, 100, 100);
insert into t_cal_costdiffgroupbill (fid, fbillno, fvoucherid) values (5001, 'CYCZ-001', 6002);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid) values (2001, 'CBJL-001', 1, 11);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid) values (20011, 2001, 1, 8001);
insert into t_cal_costupdateapplybill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fcurrencyid, fbookdate, fsrcbillentity, fsrcbillid)
  values (3001, 'CBTJ-001', 'C', 1, 11, 1, '2099-01-15', 'cad_costupdate', 777), (3002, 'CBTJ-002', 'A', 1, 11, 1, '2099-01-15', null, 0);
insert into t_cal_costupdateapplyentry (fentryid, fid, fseq, fmaterialid, fbaldetailid, fbaseqty, fcost, fnewcost) values (30011, 3001, 1, 501, 801, 10, 100, 120), (30021, 3002, 1, 502, 0, 0, 0, 0);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount) values (1201, 'CBTZ-001', 'C', 1, 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid, finvbizentityobject) values (12011, 1201, 1, 3001, 'cal_costupdateapplybill');
insert into t_cal_bal (fid, fcostaccountid, fstorageorgunitid, fwarehouseid, fownertype, fownerid, fmaterialid, fbaseunitid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal)
  values (801, 11, 2, 601, 'bos_org', 1, 501, 1, 1, 101, 10, 100), (802, 11, 2, 602, 'bos_org', 1, 502, 1, 1, 101, 4, 10);
insert into t_cal_balance (fid, fcostaccountid, fstorageorgunitid, fwarehouseid, fownertype, fownerid, fmaterialid, fbaseunitid, fperiodendqty)
  values (901, 11, 2, 601, 'bos_org', 1, 501, 1, 3);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendactualcost) values (9011, 901, 1, 101, 10), (9012, 901, 2, 102, null);
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (7009, 'HF01', '按仓库', 'warehouse');
insert into t_cal_calculateoutrpt (fid, fbillno, fcalorgid, fcostaccountid, fdividebasisid, fdividebasisvalue, fcaldimensionvalue) values (7001, 'CKBG-001', 1, 11, 7009, '601', '501');
insert into t_cal_calculateoutrptentry (fentryid, fid, fseq, fbillnumber, fbilltypenum, fbizbillid) values (70011, 7001, 1, 'BZCY-002', 'cal_stdcostdiffbill', 1102);
