-- Area B (cost records): org 1 (admin user 1) with accounts 11 (single element) and 12 (by cost element).
-- Record 2001: purchase receipt 5001 (IN), account 12, with a split child 2002 (write-off 8001) and a group
-- member 2005 (same receipt, other calc bill); record 2003 charges off 2001; record 2004 (OUT) has nothing linked.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', '人民币', 2);
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fcalbycostelement) values (1, 'P01', 1, '0'), (2, 'P02', 1, '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values
  (11, 'ZB01', '华东普通账簿', 1, '0', '1', 1), (12, 'YS01', '华东主账簿', 1, '1', '1', 2);
insert into t_bas_billtype (fid, fnumber, fname, fbillformid) values (901, 'im_purinbill_BT_S', '采购入库', 'im_purinbill');
insert into t_meta_entityobject (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', '采购入库单');
insert into t_im_purinbill (fid, fbillno) values (5001, 'CGRK-001');
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fcalorgid, fcostaccountid, fbillstatus, fcalbilltype, fbizbillid,
  fbizentityobjectid, fbilltypeid, fcalbillid, fissplitcreate, fischargeoff, fischargeoffed, ffivoucherid) values
  (2001, 'CBJL-001', 'CGRK-001', 1, 12, 'C', 'IN', 5001, 'im_purinbill', 901, 3001, '0', '0', '1', 0),
  (2002, 'CBJL-002', 'CGRK-001', 1, 12, 'C', 'IN', 5001, 'im_purinbill', 901, 3001, '1', '0', '0', 0),
  (2003, 'CBJL-003', 'CGRK-003', 1, 12, 'C', 'IN', 5003, 'im_purinbill', 901, 3003, '0', '1', '0', 0),
  (2004, 'CBJL-004', 'XSCK-004', 1, 11, 'A', 'OUT', 0, null, null, 3004, '0', '0', '0', 78),
  (2005, 'CBJL-005', 'CGRK-001', 1, 12, 'C', 'IN', 5001, 'im_purinbill', 901, 3005, '0', '0', '0', 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fwriteoffid, fancestorbillid, fsrcbillid) values
  (20011, 2001, 1, 9101, 0, 0, 0), (20021, 2002, 1, 9101, 8001, 2001, 0), (20031, 2003, 1, 9103, 0, 0, 2001),
  (20041, 2004, 1, 9104, 0, 0, 0), (20051, 2005, 1, 9105, 0, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, funitstandardcost, funitactualcost) values
  (200111, 20011, 1, 0, 0), (200112, 20011, 2, 5, 6);
insert into t_ap_verifyrecord (fid, fbillno, forgid) values (8001, 'HX-001', 1);
insert into t_cal_fee_sharerecord (fid, fbillno, forgid) values (9001, 'FTJL-001', 1);
insert into t_cal_fee_sharerecordentry (fentryid, fid, fseq, fcalentryid) values (90011, 9001, 1, 9101);
insert into t_cal_fee_sharedetail (fid, fcostrecordid) values (9501, 2001);
insert into t_cal_costdetail (fid, fparentid, fcalentryid) values (9701, 2001, 9101);
insert into t_cal_costestimaterecord (fid, fbillno, fcostdetailid) values (9601, 'ZGJL-001', 9701);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount) values (1101, 'CBTZ-101', 'C', 1, 12), (1102, 'CBTZ-102', 'C', 1, 12);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid) values (11011, 1101, 1, 2001), (11021, 1102, 1, 2001);
insert into t_cal_calculateoutrpt (fid, fbillno, fcalorgid, fcostaccountid) values (7001, 'CKBG-001', 1, 12);
insert into t_cal_calculateoutrptentry (fentryid, fid, fseq, fbillnumber, fbilltypenum, fbizbillid) values (70011, 7001, 1, 'CBJL-001', 'im_purinbill', 2001);
-- Voucher 77 made through the DAP for record 2001; record 2004 still names voucher 78, which is gone.
insert into t_gl_voucher (fid, fbillno) values (77, 'JZ-077');
insert into t_ai_daptracker (fid, fsourcebillid, fvoucherid) values (1, 2001, 77);
