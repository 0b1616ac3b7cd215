-- Balance recalculation, inbound cost calculation, abnormal cost: org 1, cost account
-- 3000000011 (large id: the tasks cast JSON-parsed ids to long), periods 2024-01 and 2024-02 (current).
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (7, 'CNY', '人民币', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (41, 'MONTH', '自然月');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fperiodtypeid) values (31, 'ZC01', '核算政策', 41);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid, fcalsystemid)
  values (3000000011, 'ZB01', '华东主账簿', 1, '1', '1', 31, 35);
-- Owners of the account's accounting system: org 1.
insert into t_bd_accountingsys (fid, fnumber, fname) values (35, 'HS01', '核算体系');
insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (36, 35, 1, 1, 1);
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (51, '202401', '2024年1期', 41, 2024, 1, '2024-01-01', '2024-01-31', '0'),
  (52, '202402', '2024年2期', 41, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (61, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled)
  values (62, 61, 1, 3000000011, 51, 52, '1');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', '个');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fstatus, fenable) values
  (81, 'M01', '钢板', 91, 'C', '1'), (82, 'M02', '机床', 91, 'C', '1'), (83, 'M03', '铁矿', 91, 'C', '1');
insert into t_bd_warehouse (fid, fnumber, fname) values (96, 'W01', '一号仓');
-- Default material sub-element 71 of element 70.
insert into t_cad_elementdef (fid, fnumber, fname, ftype) values (70, 'CL', '材料', '1');
insert into t_cad_subelement (fid, fnumber, fname, felementid, fisdefault, fenable) values (71, 'CL01', '直接材料', 70, '1', '1');
-- Cost records (audited): M01 in 10 (100) in January, out 4 (40) in February; M02 in 5 (50) in February;
-- two February purchase receipts of M01 (3 and 6, costs not yet entered) for the inbound summary costing.
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fcalbilltype, fbillstatus, fperiodid, fbookdate,
  fissplitcreate, fisinitbill, fbizentityobjectid, flocalcurrencyid, fbizbillid) values
  (1001, 'CR001', 1, 3000000011, 'IN', 'C', 51, '2024-01-10', '0', '0', 'im_purinbill', 7, 0),
  (1002, 'CR002', 1, 3000000011, 'OUT', 'C', 52, '2024-02-05', '0', '0', 'im_saloutbill', 7, 0),
  (1003, 'CR003', 1, 3000000011, 'IN', 'C', 52, '2024-02-06', '0', '0', 'im_purinbill', 7, 0),
  (1004, 'CR004', 1, 3000000011, 'IN', 'C', 52, '2024-02-07', '0', '0', 'im_purinbill', 7, 0),
  (1005, 'CR005', 1, 3000000011, 'IN', 'C', 52, '2024-02-08', '0', '0', 'im_purinbill', 7, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fstorageorgunitid, fwarehouseid,
  fbizbillentryid, fbaseqty, funitactualcost, factualcost, fmaterialcost) values
  (2001, 1001, 1, 81, 91, 1, 96, 9001, 10, 10, 100, 100),
  (2002, 1002, 1, 81, 91, 1, 96, 9002, 4, 10, 40, 40),
  (2003, 1003, 1, 82, 91, 1, 96, 9003, 5, 10, 50, 50),
  (2004, 1004, 1, 81, 91, 1, 96, 9004, 3, 0, 0, 0),
  (2005, 1005, 1, 81, 91, 1, 96, 9005, 6, 0, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost, funitactualcost) values
  (3001, 2001, 1, 70, 71, 100, 10), (3002, 2002, 1, 70, 71, 40, 10), (3003, 2003, 1, 70, 71, 50, 10),
  (3004, 2004, 1, 70, 71, 0, 0), (3005, 2005, 1, 70, 71, 0, 0);
-- Audited February cost adjustment of M01: +6.
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount, fperiodid) values (4001, 'CA001', 'C', 1, 3000000011, 52);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fwarehouseid, fadjustamt)
  values (4101, 4001, 1, 81, 1, 96, 6);
insert into t_cal_costadjustdetail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fsub_adjustamt) values (4201, 4101, 1, 70, 71, 6);
-- Abnormal cost: purchase receipt 700 (submitted cost record 5000000001 of M03, 2 at cost -1) and its audited
-- twin 5000000011 (same business entry 5000000003).
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid) values (700, 'PI-700', 'C', 1);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fcalbilltype, fbillstatus, fperiodid, fbookdate,
  fissplitcreate, fisinitbill, fbizentityobjectid, flocalcurrencyid, fbizbillid) values
  (5000000001, 'CR-AB1', 1, 3000000011, 'IN', 'B', 52, '2024-02-10', '0', '0', 'im_purinbill', 7, 700),
  (5000000011, 'CR-AB2', 1, 3000000011, 'IN', 'C', 52, '2024-02-10', '0', '0', 'im_purinbill', 7, 700);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fstorageorgunitid, fwarehouseid,
  fbizbillentryid, fbaseqty, funitactualcost, factualcost) values
  (5000000002, 5000000001, 1, 83, 91, 1, 96, 5000000003, 2, -0.5, -1),
  (5000000012, 5000000011, 1, 83, 91, 1, 96, 5000000003, 4, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost) values
  (5000000004, 5000000002, 1, 70, 71, -1), (5000000014, 5000000012, 1, 70, 71, 0);
