-- Close and settle accounts, bill groups: cal org 1 with owners 11 and 12 in accounting system 301;
-- cost account 101 of org 1, current period 2024-02 (start 2024-01); the administrator user 1.
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂'), (11, 'HZ01', '货主甲'), (12, 'HZ02', '货主乙');
insert into t_bd_accountingsys (fid, fnumber, fname) values (301, 'HSTX01', '核算体系');
insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (311, 301, 1, 1, 11), (312, 301, 2, 1, 12);
insert into t_bd_periodtype (fid, fnumber, fname) values (41, 'MONTH', '自然月');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fperiodtypeid) values (31, 'ZC01', '核算政策', 41);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid, fcalsystemid) values
  (101, 'ZB01', '华东主账簿', 1, '1', '1', 31, 301);
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (51, '202401', '2024年1期', 41, 2024, 1, '2024-01-01', '2024-01-31', '0'),
  (52, '202402', '2024年2期', 41, 2024, 2, '2024-02-01', '2024-02-29', '0'),
  (53, '202403', '2024年3期', 41, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_cal_systemctrl (fid, fnumber, forgid) values (61, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (62, 61, 1, 101, 51, 52, '1');
-- Check task of closing: both checks of unaudited bills (cost records of the cal org) are on, at the tip level 1.
insert into t_cal_datacheck_item (fid, fnumber, fname, fcheckentity, fcondition) values
  (71, 'cal_unaudit_invbill_A', '暂存库存单据', 'cal_costrecord', 'billstatus = ''A'''),
  (72, 'cal_unaudit_invbill_B', '提交库存单据', 'cal_costrecord', 'billstatus = ''B''');
insert into t_cal_datacheck_task (fid, fnumber, fname, fpurpose) values (1255063777360084992, 'GZ', '关账检查', 'A');
insert into t_cal_datacheck_taskentry (fentryid, fid, fseq, fcheckitemid, fentryenable, flevel) values
  (73, 1255063777360084992, 1, 71, '1', '1'), (74, 1255063777360084992, 2, 72, '1', '1');
-- Check task of settling: negative balances (of the org's account), at the error level 2.
insert into t_cal_datacheck_item (fid, fnumber, fname, fcheckentity, fcondition) values (75, 'cal_negative_bal', '负结存', 'cal_balance', 'periodendqty < 0');
insert into t_cal_datacheck_task (fid, fnumber, fname, fpurpose) values (1266490172376219648, 'JZ', '结账检查', 'B');
insert into t_cal_datacheck_taskentry (fentryid, fid, fseq, fcheckitemid, fentryenable, flevel) values (76, 1266490172376219648, 1, 75, '1', '2');
-- Account 101 reconciles before settling and asks when not balanced (A); its GL book is at period 2024-02.
insert into t_cal_accountparamssetting (fid, fnumber) values (81, 'P01');
insert into t_cal_costaccparamsentry (fid, fpid, fseq, fcostaccountid, fendaccountcheck) values (82, 81, 1, 101, 'A');
insert into t_gl_accountbook (fid, fnumber, forgid, fperiodtypeid, fenable, fcurperiodid) values (91, 'GL01', 1, 41, '1', 52);
insert into t_gl_accountbookentry (fentryid, fid, fseq) values (92, 91, 1);
insert into t_gl_accountbookentry_b_relatebook (fpkid, fid, fbasedataid) values (93, 92, 101);
-- Cal bills of two business bills: PR-1 (in, audited; out, saved) and PR-2 (in, audited), booked in 2024-02.
insert into t_cal_incalbill (fid, fbillno, fbillstatus, fcostaccountid, fbookdate, fbizentityobject, fbizbillid, fbizbillno) values
  (201, 'RK-1', 'C', 101, '2024-02-05', 'im_purinbill', 901, 'PR-1'),
  (202, 'RK-2', 'C', 101, '2024-02-20', 'im_purinbill', 902, 'PR-2');
insert into t_cal_outcalbill (fid, fbillno, fbillstatus, fcostaccountid, fbookdate, fbizentityobject, fbizbillid, fbizbillno) values
  (203, 'CK-1', 'A', 101, '2024-02-05', 'im_purinbill', 901, 'PR-1');
-- A balance row of account 101 (list of balances).
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fperiod, fownerid) values (401, 1, 101, 52, 11);
-- Unaudited bills of owner 11 in 2024-02: a saved cost record; storage org 13 of cal org 1 has a submitted and an audited
-- purchase receipt.
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (1, 13, 1);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fbillstatus, fbookdate) values (501, 'CR-1', 1, 101, 'A', '2024-02-10');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fownerid) values (511, 501, 1, 11);
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbookdate) values
  (601, 'PI-1', 'B', 13, '2024-02-20'), (602, 'PI-2', 'C', 13, '2024-02-20');
