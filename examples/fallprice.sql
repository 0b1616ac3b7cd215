-- Example data: one org with its main cost account, two provision bills, and the debug-mode parameter on.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (11, 'ZB01', '主账簿', 1, '1', '1');
insert into t_cal_price_provbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (101, 'DJTB-0001', 'C', 1, 11);
insert into t_cal_price_provbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (102, 'DJTB-0002', 'A', 1, 11);
insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'cal_debug_model', 'true');
