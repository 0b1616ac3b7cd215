-- Area H (settings): the public setting record, a divide basis using warehouse and a cal dimension using lot.
insert into t_cal_setting (fid, fdividebasiscols, fcaldimensioncols, fesstandards, fautoesstandard, fcalgroupcols)
  values (683799445774680063, ',calorg,owner,warehouse,', ',lot,', ',baseqty,amount,', 'amount', 'storageorgunit');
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
