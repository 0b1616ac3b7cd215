-- Period control. Cal orgs 1 and 2, storage org 11 of org 1; user 1 is an administrator; new balance model.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东核算'), (2, 'ORG02', '华南核算'), (11, 'ORG11', '华东仓储');
insert into t_org_bizrelation (fid, ffromorgid, ftoorgid) values (12, 11, 1);
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'U01', '张三', '1');
insert into t_cal_dbparam (fid, fnumber, fvalue) values (13, 'new_balance', 'true');
-- Monthly periods 2024-01..03 (ids 21..23) of period type 20; a policy with it; accounting system 40: org 1 owns itself.
insert into t_bd_periodtype (fid, fnumber, fname) values (20, 'M', '自然月');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (21, '202401', 20, 2024, 1, '2024-01-01', '2024-01-31', '0'), (22, '202402', 20, 2024, 2, '2024-02-01', '2024-02-29', '0'),
  (23, '202403', 20, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_cal_bd_calpolicy (fid, fnumber, fname, fperiodtypeid) values (30, 'ZC01', '月度政策', 20);
insert into t_bd_accountingsys (fid, fnumber, fname) values (40, 'TX01', '核算体系');
insert into t_bd_accountingsysbizorg (fentryid, fid, fseq, fbizacctorgid, fbizorgid) values (41, 40, 1, 1, 1);
-- Accounts: 101, 102 of org 1, 201 of org 2, all enabled with policy 30.
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid, fcalsystemid) values
  (101, 'ZB01', '华东主账簿', 1, '1', '1', 30, 40), (102, 'FZ01', '华东副账簿', 1, '0', '1', 30, 40),
  (201, 'ZB02', '华南主账簿', 2, '1', '1', 30, 40);
-- Period setting of org 1: 101 starts in 2024-01 (not ended), 102 has no start period yet.
insert into t_cal_systemctrl (fid, fnumber, forgid) values (301, 'ORG01', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) values
  (311, 301, 1, 101, 30, 21, 0, '0'), (312, 301, 2, 102, 30, 0, 0, '0');
-- Account-level params of 101: no reconciliation when ending initialisation, block on stock/cal quantity differences.
insert into t_cal_costaccparamsentry (fid, fcostaccountid, fendinitcheck, fendcalinvcheck) values (51, 101, 'B', 'C');
-- Opening (init) balance of 101: 5 of material 61 in storage org 11 owned by org 1, cost 50; the stock side agrees.
insert into t_bd_material (fid, fnumber, fname) values (61, 'M01', '钢板');
insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fownerid, fownertype, fmaterialid, fbaseqty_bal, factualcost_bal)
  values (71, 1, 101, 0, 999999, 11, 1, 'bos_org', 61, 5, 50);
insert into t_im_invbalance (fid, forgid, fmaterialid, fownertype, fownerid, fperiod, fendperiod, fbalancetype, fendbaseqty)
  values (81, 11, 61, 'bos_org', 1, 0, 999999, '2', 5);
-- Two data check plans (ids beyond int, as the client sends them) for org 1 and account 101, running 2024.
insert into t_cal_datacheck_plan (fid, fnumber, fname, frepeatmode, fcyclenum, fstartdate, fenddate) values
  (5000000001, 'JH01', '月度核对', 'n', 1, '2024-01-01', '2024-12-31'), (5000000002, 'JH02', '年度核对', 'n', 1, '2024-01-01', '2024-12-31');
insert into t_cal_datacheck_plan_calorg (fpkid, fid, fbasedataid) values (5000000011, 5000000001, 1), (5000000012, 5000000002, 1);
insert into t_cal_datacheck_plan_costaccount (fpkid, fid, fbasedataid) values (5000000021, 5000000001, 101), (5000000022, 5000000002, 101);
