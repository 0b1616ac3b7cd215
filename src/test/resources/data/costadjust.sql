-- Cost adjust bill and list: cal org 1 with storage org 2 and department 3, org 4 without parameters;
-- account 11 (single element, current period from 2099-01) and 12 (by cost element); bills 1001-1004.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_org_org (fid, fnumber, fname) values (2, 'KC01', '华东仓储');
insert into t_org_org (fid, fnumber, fname) values (3, 'BM01', '财务部');
insert into t_org_org (fid, fnumber, fname) values (4, 'ORG04', '华北工厂');
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0);
insert into t_org_structure (fid, fview, forgid, fparentid) values (2, '10', 4, 0);
insert into t_org_structure (fid, fview, forgid, fparentid) values (3, '01', 3, 1);
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1, 2, 1);
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (2, 'zhang', '张三', '0');
insert into t_sec_userposition (fentryid, fid, fseq, fdptid) values (1, 1, 1, 3);
insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values (1, 2, 4, '', 'cal_costadjust_subentity', '');
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', '人民币');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (209901, '2099-01', 2099, 1, '2099-01-01', '2099-01-31');
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fcalbycostelement) values (1, 'P01', 1, '0');
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fcalbycostelement) values (2, 'P02', 1, '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (11, 'ZB01', '华东主账簿', 1, '1', '1', 1);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (12, 'YS01', '华东要素账簿', 1, '0', '1', 2);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (41, 'ZB04', '华北主账簿', 4, '1', '1', 1);
insert into t_cal_systemctrl (fid, fnumber, forgid) values (1, 'S01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (1, 1, 1, 11, 209901, '1');
insert into t_bas_billtype (fid, fnumber, fname) values (366348248593474560, 'cal_costadjust_BT_S', '采购成本调整');
insert into t_bas_billtype (fid, fnumber, fname) values (452682831861140480, 'cal_costadjust_BT_SAL', '销售成本调整');
insert into t_cal_sysparam (fid, forgid, fhandcostadjustbiztype, fhandcostadjustbilltypeid) values (1, 1, 'A', 366348248593474560);
insert into t_cad_elementdef (fid, fnumber, fname, ftype) values (1, 'E01', '材料', '1');
insert into t_cad_elementdef (fid, fnumber, fname, ftype) values (2, 'E02', '加工费', '2');
insert into t_cad_subelement (fid, fnumber, fname, felementid, fisdefault, fenable) values (101, 'S01', '直接材料', 1, '1', '1');
insert into t_cad_subelement (fid, fnumber, fname, felementid, fisdefault, fenable) values (102, 'S02', '委外加工费', 2, '0', '0');
insert into t_bd_measureunits (fid, fnumber, fname) values (1, 'PCS', '个');
insert into t_bd_productline (fid, fnumber, fname) values (1, 'L01', '一号线');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fisuseauxpty, fproductlineid, fstatus) values (501, 'M01', '钢板', 1, '1', 1, 'C');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fisuseauxpty, fstatus) values (502, 'M02', '螺丝', 1, '0', 'C');
insert into t_bd_materialinventoryinfo (fid, fmasterid, fcreateorgid, fenablelot) values (1, 501, 2, '1');
insert into t_bd_warehouse (fid, fnumber, fname, fisopenlocation, fenable, fstatus) values (601, 'CK01', '原料仓', '1', '1', 'C');
insert into t_bd_warehouse (fid, fnumber, fname, fisopenlocation, fenable, fstatus) values (602, 'CK02', '成品仓', '0', '1', 'C');
insert into t_bd_location (fid, fnumber, fname) values (701, 'CW01', '一号仓位');
insert into t_bd_warehouselocation (fentryid, fid, fseq, flocationid) values (1, 601, 1, 701);
insert into t_im_warehousesetup (fid, forgid, fwarehouseid, fstartstatus) values (1, 2, 601, 'B');
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount, fcurrencyid, fbiztype, fdifftype, fcreatetype, fbizdate, ffeeshareflag)
  values (1001, 'CBTZ-001', 'A', 1, 11, 1, 'A', 'B', 'A', '2099-01-10', 9001);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fownerid, fstorageorgunitid, fmaterialid, fwarehouseid, fadjustamt, finvbillentryid,
  finvbillid, finvbizentityobject, finvbillnum, fsrcbillid, fsrcbillentryid, fsrcbizentityobject, fsrcbillnum)
  values (10011, 1001, 1, 1, 2, 501, 601, 100, 20011, 3001, 'cal_costupdateapplybill', 'CBTJ-001', 4000, 4001, 'cal_costestimatebill', 'ZG-001');
insert into t_cal_costadjustdetail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fsub_materialid, fsub_currencyid, fsub_adjustamt)
  values (100111, 10011, 1, 1, 101, 501, 1, 100);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount, fbiztype, fdifftype, fcreatetype, fbizdate, fischargeoffed)
  values (1002, 'CBTZ-002', 'C', 1, 11, 'A', 'B', 'A', '2099-01-10', '1');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fadjustamt, finvbillentryid) values (10021, 1002, 1, 501, 50, 20011);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount, fbiztype, fdifftype, fcreatetype, fbizdate, fischargeoff)
  values (1003, 'CBTZ-003', 'C', 1, 11, 'A', 'B', 'A', '2098-12-10', '1');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fadjustamt, finvbillentryid) values (10031, 1003, 1, 501, -50, 20011);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount, fbiztype, fdifftype, fcreatetype, fbizdate)
  values (1004, 'CBTZ-004', 'A', 1, 12, 'A', 'A', 'A', '2099-01-10');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fadjustamt) values (10041, 1004, 1, 502, 10);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid) values (2001, 'CBJL-001', 1, 11);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid) values (20011, 2001, 1, 8001);
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (7009, 'HF01', '按仓库', 'warehouse');
insert into t_cal_calculateoutrpt (fid, fbillno, fcalorgid, fcostaccountid, fdividebasisid, fdividebasisvalue, fcaldimensionvalue)
    values (7001, 'CKBG-001', 1, 11, 7009, '601', '501');
insert into t_cal_calculateoutrptentry (fentryid, fid, fseq, fbillnumber, fbilltypenum, fbizbillid) values (70011, 7001, 1, 'CBTZ-001', 'cal_costadjustbill', 1001);
insert into t_cal_costupdateapplybill (fid, fbillno, fbillstatus) values (3001, 'CBTJ-001', 'C');
insert into t_cal_costestimatebill (fid, fbillno, fbillstatus) values (4000, 'ZG-001', 'C');
