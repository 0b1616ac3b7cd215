-- Area H (fall price): two orgs, each with a main cost account, and a provision and a reversal bill of org 1.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG02', '华南工厂');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (11, 'ZB01', '华东主账簿', 1, '1', '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (12, 'FZ01', '华东副账簿', 1, '0', '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (21, 'ZB02', '华南主账簿', 2, '1', '1');
insert into t_cal_price_provbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (101, 'DJTB-0001', 'C', 1, 11);
insert into t_cal_price_provbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (102, 'DJTB-0002', 'A', 2, 21);
insert into t_cal_price_revbill (fid, fbillno, fbillstatus, forgid, fcostaccountid) values (201, 'DJZX-0001', 'A', 1, 11);
