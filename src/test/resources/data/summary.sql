-- End-balance exception summary: cal org 1 (administrator user 1) with its main cost account 101, policy 31
-- in CNY (2 decimals), current period 2024-02 (start 2024-01); materials M01..M03 in warehouse 701.
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0);
insert into t_bd_accountingsys (fid, fnumber, fname) values (301, 'HSTX01', '核算体系');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (21, 'CNY', '人民币', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (41, 'MONTH', '自然月');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid) values (31, 'ZC01', '核算政策', 41, 21);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid, fcalsystemid) values
  (101, 'ZB01', '华东主账簿', 1, '1', '1', 31, 301);
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (51, '202401', '2024年1期', 41, 2024, 1, '2024-01-01', '2024-01-31', '0'),
  (52, '202402', '2024年2期', 41, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (61, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (62, 61, 1, 101, 51, 52, '1');
insert into t_bas_billtype (fid, fnumber, fname) values (801, 'im_PurInBill_STD_BT_S', '标准采购入库'), (802, 'im_SalOutBill_STD_BT_S', '标准销售出库');
insert into t_cal_setting_calinbilltypes (fpkid, fid, fbasedataid) values (1, 683799445774680063, 801);
insert into t_bd_material (fid, fnumber, fname) values (601, 'M01', '钢材'), (602, 'M02', '铜材'), (603, 'M03', '铝材');
insert into t_bd_warehouse (fid, fnumber, fname) values (701, 'CK01', '成品仓'), (702, 'CK02', '原料仓');
-- Balances of 2024-02: M01 normal (10, 100; in warehouse 702: 6, 30), M02 cost without quantity (0, 50), M03 negative
-- cost (5, -20); an M01 row of 2024-01 only (closed by endperiod) is not shown.
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fwarehouseid, fmaterialid,
  fownertype, fownerid, flot, fperiodendqty, fperiodendactualcost) values
  (401, 1, 101, 202402, 999999, 1, 701, 601, 'bos_org', 1, '', 10, 100),
  (402, 1, 101, 202402, 999999, 1, 701, 602, 'bos_org', 1, '', 0, 50),
  (403, 1, 101, 202402, 999999, 1, 701, 603, 'bos_org', 1, '', 5, -20),
  (404, 1, 101, 202401, 202402, 1, 701, 601, 'bos_org', 1, '', 8, 80),
  (405, 1, 101, 202402, 999999, 1, 702, 601, 'bos_org', 1, '', 6, 30);
-- Account 101 has one audited cal range by warehouse over both warehouses; the cal dimension by lot.
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (91, 'HF01', '按仓库', 'warehouse');
insert into t_cal_bd_calrange (fid, fnumber, fname, fcostaccountid, fstatus, fenable, fdividebasisid) values (95, 'FW01', '全部仓库', 101, 'C', '1', 91);
insert into t_cal_bd_calrangeentry (fentryid, fid, fseq, fwarehouseid) values (96, 95, 1, 701), (97, 95, 2, 702);
insert into t_cal_bd_caldimension (fid, fnumber, fname, fcaldimension) values (81, 'WD01', '批号', 'lot');
