-- Initial calculation bill: cal org 1 with storage org 2 and owner 1; account 11 (single element, calc ranges
-- 21 default weighted average / 22 standard cost for warehouse 601, no bill yet) and 12 (standard cost by cost
-- element, bill 1001); start period 2099-01; standard cost 8 + 2 of material 501; old-model inventory balances.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂'), (2, 'KC01', '华东仓储');
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0);
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1, 2, 1);
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', '人民币', 2);
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (209901, '2099-01', 1, 2099, 1, '2099-01-01', '2099-01-31', '0');
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid, fcalbycostelement) values (1, 'P01', 1, 1, '0'), (2, 'P02', 1, 1, '1');
insert into t_cal_bd_dividebasis (fid, fnumber, fdividebasis) values (1, 'HF01', 'storageorgunit,warehouse');
insert into t_cal_bd_caldimension (fid, fnumber, fname, fcaldimension) values (1, 'WD01', '物料', 'material'), (2, 'WD02', '物料+版本', 'material,mversion');
insert into t_bd_accountingsys (fid, fnumber) values (1, 'TX01');
insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (1, 1, 1, 1, 1);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid, fcalsystemid, fdividebasisid, fenablestandardcost)
  values (11, 'ZB01', '华东主账簿', 1, '1', '1', 1, 1, 1, '0'), (12, 'YS01', '华东要素账簿', 1, '0', '1', 2, 1, 1, '1');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (1, 'S01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fisenabled) values (1, 1, 1, 11, 209901, '0'), (2, 1, 2, 12, 209901, '0');
insert into t_cal_bd_calrange (fid, fnumber, fname, fcostaccountid, fstatus, fenable, fdividebasisid, faccounttype, fcaldimensionid)
  values (21, 'FW01', '默认范围', 11, 'C', '1', 1, 'A', 1), (22, 'FW02', '原料仓', 11, 'C', '1', 1, 'E', 1), (23, 'FW03', '要素默认范围', 12, 'C', '1', 1, 'E', 1);
insert into t_cal_bd_calrangeentry (fentryid, fid, fseq, fstorageorgunitid, fwarehouseid) values (221, 22, 1, 2, 601);
insert into t_cal_bd_accounttype (fid, fcalrangeid) values (31, 21);
insert into t_cal_bd_accounttypeentry (fentryid, fid, fseq, fmaterialid, faccounttype, fcaldimensionid) values (311, 31, 1, 502, 'C', 1);
insert into t_bd_measureunits (fid, fnumber, fname) values (1, 'PCS', '个');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fisuseauxpty, fstatus) values (501, 'M01', '钢板', 1, '1', 'C'), (502, 'M02', '螺丝', 1, '0', 'C');
insert into t_bd_configuredcode (fid, fnumber, fmaterialid) values (1, 'PZ01', 501);
insert into t_bd_materialinventoryinfo (fid, fmasterid, fcreateorgid, fenablelot) values (1, 501, 2, '1');
insert into t_bd_warehouse (fid, fnumber, fname, fisopenlocation, fenable, fstatus) values (601, 'CK01', '原料仓', '1', '1', 'C'), (602, 'CK02', '成品仓', '0', '1', 'C'), (603, 'CK03', '备件仓', '1', '1', 'C');
insert into t_bd_location (fid, fnumber, fname) values (701, 'CW01', '一号仓位');
insert into t_bd_warehouselocation (fentryid, fid, fseq, flocationid) values (1, 601, 1, 701);
insert into t_im_warehousesetup (fid, forgid, fwarehouseid, fstartstatus) values (1, 2, 601, 'B'), (2, 2, 602, 'B'), (3, 2, 603, 'A');
insert into t_cad_elementdef (fid, fnumber, fname, ftype) values (1, 'E01', '材料', '1'), (2, 'E02', '加工费', '2');
insert into t_cad_subelement (fid, fnumber, fname, felementid, fisdefault, fenable) values (101, 'S01', '直接材料', 1, '1', '1'), (102, 'S02', '委外加工费', 2, '0', '1');
insert into t_cad_costtype (fid, fnumber, fname) values (41, 'CT01', '标准成本');
insert into t_cal_bd_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, fbizstatus, feffectdate, finvaliddate)
  values (1, 11, 1, 0, 41, '1', '2000-01-01', '2999-12-31'), (2, 12, 1, 0, 41, '1', '2000-01-01', '2999-12-31');
insert into t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, fassist, feffectdate, fexpdate) values (51, 41, 501, 0, '2000-01-01', '2999-12-31');
insert into t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardprice) values (511, 51, 1, 1, 101, 8), (512, 51, 2, 2, 102, 2);
insert into t_im_invbalance (fid, forgid, fmaterialid, fownertype, fownerid, fperiod, fendperiod, fbalancetype, fendbaseqty, fwarehouseid, flocationid, fbaseunitid, finbaseqty, foutbaseqty)
  values (1, 2, 501, 'bos_org', 1, 209811, 999999, '2', 10, 601, 701, 1, 30, 20), (2, 2, 502, 'bos_org', 1, 209812, 999999, '2', 5, 602, 0, 1, 5, 0),
         (3, 2, 502, 'bos_org', 1, 209901, 999999, '2', 7, 602, 0, 1, 0, 0);
insert into t_meta_entityobject (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', '采购入库单');
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid) values (801, 'CGRK-001', 'C', 2);
insert into t_cal_initbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, flocalcurrencyid, fbizdate, fbookdate, fperiodid, fbizbillid, fbizentityobjectid)
  values (1001, 'QC-001', 'A', 1, 12, 1, '2098-12-31', '2098-12-31', 209901, 801, 'im_purinbill');
insert into t_cal_initbillentry (fentryid, fid, fseq, fstorageorgunitid, fwarehouseid, fownerid, fmaterialid, fbaseunitid, faccounttype, fcalrangeid, fcaldimensionid, fbaseqty, fprice, famount, fsrcbillnum, fentrystatus)
  values (10011, 1001, 1, 2, 601, 1, 501, 1, 'E', 23, 1, 2, 10, 20, 'CGRK-001', 'A');
insert into t_cal_initbilldetail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fsub_baseqty, fsub_price, fsub_amount)
  values (100111, 10011, 1, 1, 101, 2, 8, 16), (100112, 10011, 2, 2, 102, 2, 2, 4);
