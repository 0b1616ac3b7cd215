-- Settings: the public setting record, a divide basis using warehouse and a cal dimension using lot.
update t_cal_setting set fdividebasiscols = ',calorg,owner,warehouse,', fcaldimensioncols = ',lot,', fesstandards = ',baseqty,amount,',
  fautoesstandard = 'amount', fcalgroupcols = 'storageorgunit' where fid = 683799445774680063;
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (1501, 'HFYJ01', '按仓库', ',calorg,warehouse,');
insert into t_cal_bd_caldimension (fid, fnumber, fname, fcaldimension) values (1502, 'HSWD01', '批号', ',lot,');
-- Bill types; the public setting allows two in-bill types (the standard one among them) and no out-bill type.
insert into t_bas_billtype (fid, fnumber, fname) values (1601, 'im_PurInBill_STD_BT_S', '标准采购入库单'),
  (1602, 'im_SalOutBill_STD_BT_S', '标准销售出库单'), (1603, 'im_PurInBill_OTHER', '其他采购入库单');
insert into t_cal_setting_calinbilltypes (fpkid, fid, fbasedataid) values (1611, 683799445774680063, 1603), (1612, 683799445774680063, 1601);
-- Org 1 with three cost accounts; account 1701 has account-level params. User 1 may add them, user 2 may not.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (1701, 'ZB01', '华东主账簿', 1, '1', '1'),
  (1702, 'FZ01', '华东副账簿', 1, '0', '1'), (1703, 'FZ02', '华东报表账簿', 1, '0', '1');
insert into t_cal_costaccparamsentry (fid, fpid, fcostaccountid, fendinitcheck, fendaccountcheck, fendcalinvcheck)
  values (1711, 753692010191415296, 1701, 'A', 'B', 'C');
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'U01', '张三', '0'), (2, 'U02', '李四', '0');
insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values (1721, 1, 1, '/KIUHEXROK3D', 'cal_accountparams', '47156aff000000ac');
-- Storage org 3 of cal org 1 with warehouses W01 (location managed, location L01) and W02; two cost adjust bills of account 1701.
insert into t_org_org (fid, fnumber, fname) values (3, 'ORG03', '华东仓储');
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1901, 3, 1);
insert into t_bd_location (fid, fnumber, fname) values (1911, 'L01', '一号仓位');
insert into t_bd_warehouse (fid, fnumber, fname, fisopenlocation, fstatus, fenable) values (1921, 'W01', '一号仓', '1', 'C', '1'),
  (1922, 'W02', '二号仓', '0', 'C', '1');
insert into t_bd_warehouselocation (fentryid, fid, fseq, flocationid) values (1923, 1921, 1, 1911);
insert into t_im_warehousesetup (fid, forgid, fwarehouseid) values (1924, 3, 1921), (1925, 3, 1922);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount) values (1801, 'CBTZ-01', 'A', 1, 1701), (1802, 'CBTZ-02', 'A', 1, 1701);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fwarehouseid, flocationid, faccounttype) values
  (1811, 1801, 1, 0, 0, 0, 'A'), (1812, 1802, 1, 3, 1921, 1911, 'B');
-- Batch sync and write-offs. Account 1701 uses monthly periods (May, June 2024). The enabled rule maps the purchase
-- in-bill; PI-01 (audited) has no cost record, PI-02 (audited) has a submitted one, PI-03 is not audited. Their rows
-- hold the inventory info 2012 of material M01.
insert into t_bd_periodtype (fid, fnumber, fname) values (2052, 'MONTH', '自然月');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fperiodtypeid) values (2051, 'ZC01', '核算政策', 2052);
update t_cal_bd_costaccount set fcalpolicyid = 2051;
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fbegindate, fenddate, fisadjustperiod) values
  (2053, '202405', '2024年5期', 2052, '2024-05-01', '2024-05-31', '0'), (2054, '202406', '2024年6期', 2052, '2024-06-01', '2024-06-30', '0');
insert into t_meta_entityobject (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', '采购入库单'), ('im_saloutbill', 'im_saloutbill', '销售出库单');
insert into t_cal_calbillrule (fid, fnumber, fname, fenable, fsourcebillid, fcalbilltype) values (2001, 'GZ01', '采购入库', '1', 'im_purinbill', 'IN');
insert into t_cal_calbillrulefieldmap (fentryid, fid, fseq, fcalfield, fsourcefield) values
  (2002, 2001, 1, 'material', 'material.masterid'), (2003, 2001, 2, 'baseqty', 'baseqty'), (2004, 2001, 3, 'actualcost', 'amount');
insert into t_bd_material (fid, fnumber, fname) values (2011, 'M01', '钢板');
insert into t_bd_materialinventoryinfo (fid, fmasterid) values (2012, 2011);
insert into t_bd_linetype (fid, fnumber, fname, fserviceattribute) values (2031, 'BJ', '补记', 1194029484878120960);
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbookdate) values (2021, 'PI-01', 'C', 1, '2024-06-10'),
  (2023, 'PI-02', 'C', 1, '2024-06-12'), (2025, 'PI-03', 'A', 1, '2024-06-14');
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fbaseqty, famount, flinetypeid, flogisticsbill) values
  (2022, 2021, 1, 2012, 10, 1000, 0, '0'), (2024, 2023, 1, 2012, 5, 500, 2031, '0'), (2026, 2025, 1, 2012, 1, 100, 0, '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fcalorgid, fcostaccountid, fbizbillid, fbizentityobjectid, fbillstatus,
  fcalbilltype, fbizdate, fbookdate, fissplitcreate, fwriteoffstatus, fwriteoffdate, fwriteoffperiodid, fischargeoff, fischargeoffed) values
  (2041, 'PI-02', 'PI-02', 1, 1701, 2023, 'im_purinbill', 'B', 'IN', '2024-06-12', '2024-06-12', '0', '', null, 0, '0', '0'),
  (2043, 'PI-02', 'PI-02', 1, 1701, 2023, 'im_purinbill', 'C', 'IN', '2024-06-18', '2024-06-18', '1', 'A', '2024-06-18', 2053, '0', '0'),
  (2044, 'PI-02', 'PI-02', 1, 1701, 2023, 'im_purinbill', 'C', 'IN', '2024-06-19', '2024-06-19', '1', 'A', '2024-06-19', 2054, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseqty, factualcost, funitactualcost, fwriteoffid) values
  (2042, 2041, 1, 2024, 2011, 5, 500, 100, 0), (2045, 2043, 1, 2024, 2011, 0, 50, 0, 2062), (2046, 2044, 1, 2024, 2011, 0, 30, 0, 2999);
-- AP write-offs of PI-02: 2061 has no cost record yet (5 verified for 600), 2062 has one (2043) and was reversed since;
-- cost record 2044 refers to a write-off that no longer exists.
insert into t_ap_verifyrecord (fid, fbillno, forgid, fbilldate, fbilltype, fbillid, fbillentryid, fverifyrelation) values
  (2061, 'HX-01', 1, '2024-06-20', 'im_purinbill', 2023, 2024, 'appurin'), (2062, 'HX-02', 1, '2024-06-18', 'im_purinbill', 2023, 2024, 'appurin');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_verifyqty, fe_verifyamount, fe_iswrittenoff, fe_hadwrittenoff) values
  (2063, 2061, 1, 'ap_finapbill', 2071, 5, 600, '0', '0'), (2064, 2062, 1, 'ap_finapbill', 2072, 5, 550, '0', '1');
