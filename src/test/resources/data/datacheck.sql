-- Data copy, data check, domain recalculation, standard cost difference recalculation.
-- Org 1 (accounting org, storage org 3 under it) with main cost account 11 in period 2024-01; org 2 with none.
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂'), (2, 'ORG02', '华南工厂'), (3, 'KC01', '华东仓储');
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0), (2, '10', 2, 0);
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1, 3, 1);
insert into t_bd_accountingsys (fid, fnumber, fname) values (31, 'HS01', '核算体系');
insert into t_bd_accountingsysbizorg (fentryid, fid, fbizacctorgid, fbizorgid) values (1, 31, 1, 1);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalsystemid)
  values (11, 'ZB01', '华东主账簿', 1, '1', '1', 31);
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate)
  values (401, '202401', '2024年1期', 2024, 1, '2024-01-01', '2024-01-31');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (1, 'XT01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fcurrentperiodid) values (1, 1, 11, 401);
insert into t_bd_material (fid, fnumber, fname, fstatus, fenable) values
  (501, 'M001', '螺栓', 'C', '1'), (502, 'M002', '螺母', 'C', '1'), (503, 'M003', '垫片', 'A', '1');
insert into t_bd_warehouse (fid, fnumber, fname) values (601, 'W01', '原料仓'), (602, 'W02', '成品仓');
insert into t_im_warehousesetup (fid, forgid, fwarehouseid) values (1, 3, 601);
-- Data copy: cost records copied twice (bill number tagged CP), materials once (number tagged CPM).
insert into t_meta_entityobject (fid, fnumber, fname) values
  ('cal_costrecord_subentity', 'cal_costrecord_subentity', '核算成本记录'), ('bd_material', 'bd_material', '物料');
insert into t_cal_copydata (fid, fnumber, fentitymetaid, fdynamicfield, ffixedtag, fcopyvalue) values
  (801, 'FZ01', 'cal_costrecord_subentity', 'billno', 'CP', 2), (802, 'FZ02', 'bd_material', 'number', 'CPM', 1);
-- Calculation ranges of account 11 divided by warehouse; bills of January (one of February).
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (901, 'HF01', '按仓库', 'warehouse');
insert into t_cal_bd_calrange (fid, fnumber, fname, fcostaccountid, fstatus, fenable, fdividebasisid) values
  (911, 'FW01', '原料仓范围', 11, 'C', '1', 901), (912, 'FW02', '成品仓范围', 11, 'C', '1', 901);
insert into t_cal_bd_calrangeentry (fentryid, fid, fseq, fwarehouseid) values (1, 911, 1, 601), (2, 912, 1, 602);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fbookdate) values (1001, 'CR-001', 1, 11, '2024-01-15');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, flot, fwarehouseid, fcalrangeid) values
  (1101, 1001, 1, 501, 'L1', 601, 0), (1102, 1001, 2, 502, 'L2', 602, 911);
insert into t_cal_initbill (fid, fbillno, fcalorgid, fcostaccountid, fbookdate) values (1201, 'QC-001', 1, 11, '2024-01-05');
insert into t_cal_initbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fcalrangeid) values (1211, 1201, 1, 501, 602, 0);
insert into t_cal_costadjustbill (fid, fbillno, forgid, fcostaccount, fbookdate) values (1301, 'TZ-001', 1, 11, '2024-02-10');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fcalrangeid) values (1311, 1301, 1, 501, 601, 0);
-- Data check plan PLAN01 on account 11: task 1501 runs CK01 and CK03; CK02 is switched off.
insert into t_cal_datacheck_item (fid, fnumber, fname, fcheckentity, fcondition) values
  (1401, 'CK01', '核算成本记录未分配核算范围', 'cal_costrecord_subentity', 'entry.calrange = 0'),
  (1402, 'CK02', '期初核算单未分配核算范围', 'cal_initbill', 'entryentity.calrange = 0'),
  (1403, 'CK03', '成本调整单没有单据编号', 'cal_costadjust_subentity', 'billno = ''''');
insert into t_cal_datacheck_task (fid, fnumber, fname) values (1501, 'RW01', '核算检查');
insert into t_cal_datacheck_taskentry (fentryid, fid, fseq, fcheckitemid, fentryenable) values
  (1, 1501, 1, 1401, '1'), (2, 1501, 2, 1402, '0'), (3, 1501, 3, 1403, '1');
insert into t_cal_datacheck_plan (fid, fnumber, fname, fchecktaskid) values (1601, 'PLAN01', '月末检查', 1501);
insert into t_cal_datacheck_plan_costaccount (fpkid, fid, fbasedataid) values (1, 1601, 11);
