-- Account types, calculation ranges, cost type relations, home page: cal orgs 1 (initialised) and 2;
-- storage orgs 21 and 22 account to org 1 (multi-factory accounting on); owners 11 and 12 in accounting system 301.
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂'), (2, 'ORG02', '华南工厂'),
  (11, 'HZ01', '货主甲'), (12, 'HZ02', '货主乙'), (21, 'KC01', '库存组织甲'), (22, 'KC02', '库存组织乙');
insert into t_org_structure (fid, fview, forgid) values (1, '10', 1), (2, '10', 2);
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1, 21, 1), (2, 22, 1);
insert into t_cal_sysparam (fid, forgid, fmultifactoryaccount) values (1, 1, '1');
insert into t_bd_accountingsys (fid, fnumber, fname) values (301, 'HSTX01', '核算体系');
insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (311, 301, 1, 1, 11), (312, 301, 2, 1, 12);
insert into t_bd_currency (fid, fnumber, fname) values (81, 'CNY', '人民币');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid) values (31, 'ZC01', '核算政策', 81);
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (91, 'HF01', '按核算组织', ',calorg,'),
  (92, 'HF02', '按仓库', ',warehouse,');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fstatus, fcalpolicyid, fcalsystemid, fdividebasisid) values
  (101, 'ZB01', '华东主账簿', 1, '1', '1', 'C', 31, 301, 92), (102, 'ZB02', '华东停用账簿', 1, '0', '0', 'C', 31, 301, 91);
insert into t_cal_systemctrl (fid, fnumber, forgid) values (61, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fisenabled) values (62, 61, 1, 101, '1');
-- Warehouses 701 (in use) and 702 (not started) of storage org 21; 701 has location 751.
insert into t_bd_location (fid, fnumber, fname) values (751, 'CW01', '仓位一');
insert into t_bd_warehouse (fid, fnumber, fname) values (701, 'CK01', '原料仓'), (702, 'CK02', '成品仓');
insert into t_bd_warehouselocation (fentryid, fid, fseq, flocationid) values (752, 701, 1, 751);
insert into t_im_warehousesetup (fid, forgid, fwarehouseid, fstartstatus) values (1, 21, 701, 'B'), (2, 21, 702, 'A');
-- Ranges of account 101: FW01 audited with one row, FW02 saved without rows.
insert into t_cal_bd_calrange (fid, fnumber, fname, fcostaccountid, fheadcalorgid, fdividebasisid, fstatus, fenable, faccounttype) values
  (201, 'FW01', '原料仓范围', 101, 1, 92, 'C', '1', 'A'), (202, 'FW02', '空范围', 101, 1, 92, 'A', '1', 'A');
insert into t_cal_bd_calrangeentry (fentryid, fid, fseq, fstorageorgunitid, fwarehouseid) values (211, 201, 1, 21, 701);
insert into t_bd_material (fid, fnumber, fname, fstatus) values (501, 'WL01', '钢板', 'C'), (502, 'WL02', '螺栓', 'C');
-- Cost types of currency CNY; relations of account 101: 901 confirmed at storage org 21, 902 saved at org level.
insert into t_cad_costtype (fid, fnumber, fname, fenable, fstatus, ftype, fcurrencyid) values
  (801, 'BZ01', '标准成本一', '1', 'C', '0', 81), (802, 'BZ02', '标准成本二', '1', 'C', '0', 81), (803, 'AC001_sys', '系统成本', '1', 'C', '0', 81);
insert into t_cal_bd_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, fbizstatus, feffectdate, finvaliddate) values
  (901, 101, 1, 21, 801, '1', '2000-01-01', '2999-12-31 23:59:59'), (902, 101, 1, null, 802, '0', '2000-01-01', '2999-12-31 23:59:59');
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fstorageorgunitid, fmaterialid) values (401, 1, 101, 21, 501), (402, 1, 101, 21, 502);
-- User 2 may see the home page of org 1 and the account types of org 2, nothing else.
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (2, 'clerk', '会计', '0');
insert into t_perm_userorgperm (fid, fuserid, forgid, fentity) values (1, 2, 1, 'cal_apphome'), (2, 2, 2, 'cal_bd_accounttype');
