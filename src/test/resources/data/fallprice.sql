-- Fall price: two orgs, each with a main cost account, and a provision and a reversal bill of org 1.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG02', '华南工厂');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (11, 'ZB01', '华东主账簿', 1, '1', '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (12, 'FZ01', '华东副账簿', 1, '0', '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (21, 'ZB02', '华南主账簿', 2, '1', '1');
insert into t_cal_price_provbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (101, 'DJTB-0001', 'C', 1, 11);
insert into t_cal_price_provbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (102, 'DJTB-0002', 'A', 2, 21);
insert into t_cal_price_revbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (201, 'DJZX-0001', 'A', 1, 11);
-- Account 11: policy in CNY (2 decimals), current period 2024-06; storage org 3.
insert into t_org_org (fid, fnumber, fname) values (3, 'ORG03', '华东仓储');
update t_org_org set fstatus = 'C', fenable = case when fid = 2 then '0' else '1' end;
update t_cal_bd_costaccount set fstatus = 'C';
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (7, 'CNY', '人民币', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (41, 'MONTH', '自然月');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (31, 'ZC01', '核算政策', 7, 41);
update t_cal_bd_costaccount set fcalpolicyid = 31 where fid in (11, 12, 21);
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (51, '202406', '2024年6期', 41, 2024, 6, '2024-06-01', '2024-06-30', '0');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (61, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (62, 61, 1, 11, 51, '1');
-- Materials: M01 in group 01.01, M02 in group 02, M03 in group 01 (standard 730148448254487552); warehouses W01, W02 in group WG01.
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', '个');
insert into t_bd_materialgroupstandard (fid, fnumber, fname) values (730148448254487552, 'JBFL', '基本分类');
insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber) values (71, '01', '原材料', '01'), (72, '01.01', '钢材', '01.01'), (73, '02', '成品', '02');
insert into t_bd_material (fid, fnumber, fname, fgroupid, fbaseunitid) values (81, 'M01', '钢板', 72, 91), (82, 'M02', '机床', 73, 91), (83, 'M03', '铁矿', 71, 91);
insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values
  (85, 730148448254487552, 72, 81), (86, 730148448254487552, 73, 82), (87, 730148448254487552, 71, 83);
insert into t_bd_warehousegroup (fid, fnumber, fname) values (95, 'WG01', '主仓组');
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (96, 'W01', '一号仓', 95), (97, 'W02', '二号仓', 95);
insert into t_cal_stocktype (fid, fnumber, fname) values (98, 'ST01', '普通');
-- Opening balances (period 0) of account 11; the row of period 202406 is not an opening balance.
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fperiod, fstorageorgunitid, fownertype, fownerid, fwarehouseid, fmaterialid, fbaseunitid, flot) values
  (301, 1, 11, 0, 3, 'bos_org', 1, 96, 81, 91, 'L1'),
  (302, 1, 11, 0, 3, 'bos_org', 1, 96, 81, 91, 'L2'),
  (303, 1, 11, 0, 3, 'bos_org', 1, 97, 82, 91, 'L3'),
  (305, 1, 11, 0, 3, 'bos_org', 1, 96, 83, 91, 'L4'),
  (304, 1, 11, 202406, 3, 'bos_org', 1, 96, 81, 91, 'L9');
-- Fall-price settings of account 11: by material (A), by material group (B), by warehouse group (C); 404 is not audited.
insert into t_cal_fallprice_setting (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcostaccountid, fsetdimension, fprovdimension, fprovisionway, fmaterialgroupstandardid) values
  (401, 'DJSZ-A', '按物料', 'C', '1', 1, 11, ',material,warehouse,', ',lot,', 'A', 0),
  (402, 'DJSZ-B', '按物料分组', 'C', '1', 1, 11, ',material,warehouse,', ',lot,', 'B', 0),
  (403, 'DJSZ-C', '按仓库分组', 'C', '1', 1, 11, ',x,', ',lot,', 'C', 0),
  (404, 'DJSZ-D', '未审核', 'A', '1', 1, 11, ',warehouse,', ',lot,', 'A', 0);
insert into t_cal_fallprice_settingentry (fentryid, fid, fseq, fmaterialid, fmaterialgroupid, fwarehousegroupid, fwarehouseid, fownertype, funitrealizableamount, ffallpricescale, finvagefrom, finvageto) values
  (411, 401, 1, 81, 0, 0, 96, 'bos_org', 0, 10, 0, 180),
  (421, 402, 1, 0, 71, 0, 96, 'bos_org', 0, 20, 0, 0),
  (431, 403, 1, 0, 0, 95, 0, 'bos_org', 0, 30, 0, 0);
-- User 1 (not an admin) may view the reversal and provision bills of org 1 only.
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'U01', '成本会计', '0');
insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values
  (501, 1, 1, '', 'cal_price_revbill', '47150e89000000ac'), (502, 1, 1, '', 'cal_price_provbill', '47156aff000000ac');
