-- Outbound costing reports 1001/1002 of cal org 1 (storage org 2); stock-type refetch of account 21
-- (periods 11-13 = last, this and next month); manual write-off types 901 (AP bill against purchase in-bill)
-- and 902 (sales: revenue confirmation against sales out-bill).
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG01', '华东工厂');
insert into t_org_org (fid, fnumber, fname) values (2, 'KC01', '华东仓储');
insert into t_org_org (fid, fnumber, fname) values (4, 'ORG04', '华北工厂');
insert into t_org_structure (fid, fview, forgid, fparentid) values (1, '10', 1, 0);
insert into t_org_structure (fid, fview, forgid, fparentid) values (2, '10', 4, 0);
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (1, 'admin', '管理员', '1');
insert into t_sec_user (fid, fnumber, fname, fisadmin) values (2, 'zhang', '张三', '0');
insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values (1, 2, 1, '', 'cal_wfmanual', ''), (2, 2, 4, '', 'cal_wfmanual', '');
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', '人民币'), (2, 'USD', '美元');
insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (1, 'PCS', '个', 2), (2, 'BOX', '箱', 0);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fstatus) values (501, 'M01', '钢板', 1, 'C'), (502, 'M02', '螺丝', 1, 'A');
insert into t_bd_materialinventoryinfo (fid, fmasterid, fcreateorgid) values (5011, 501, 2);
insert into t_bd_measureunitconv (fid, fmaterialid, fmeasureunitid, fconvertunitid, fnumerator, fdenominator) values (1, 501, 2, 1, 12, 1);
insert into t_bd_warehouse (fid, fnumber, fname) values (601, 'CK01', '原料仓');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (209901, '2099-01', 2099, 1, '2099-01-01', '2099-01-31');
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fcalbycostelement) values (1, 'P01', 1, '0'), (2, 'P02', 1, '1');
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (11, 'ZB01', '华东主账簿', 1, '1', '0', 1);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (12, 'YS01', '华东要素账簿', 1, '0', '0', 2);
insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'matrix_write_dtlrpt', 'true'), (2, 'stocktype_cache_timeout', '600');
-- reports: divide basis storage org + warehouse, dimension material + assist; range 51 has entries, 52 none
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (31, 'DB01', '库存组织+仓库', 'storageorgunit,warehouse');
insert into t_cal_bd_caldimension (fid, fnumber, fname, fcaldimension) values (41, 'CD01', '物料+辅助属性', 'material,assist');
insert into t_cal_bd_calrange (fid, fnumber, fname, fmasterid, fenable) values (51, 'R01', '分仓范围', 51, '1'), (52, 'R02', '全范围', 52, '1');
insert into t_cal_bd_calrangeentry (fentryid, fid, fseq, fstorageorgunitid, fwarehouseid) values (1, 51, 1, 2, 601);
insert into t_cal_calculateoutrpt (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fmaterialid, fcaltime, fdividebasisid, fcaldimensionid,
    fdividebasisvalue, fcaldimensionvalue, faccounttype, fmatrix, fcalrangeid)
    values (1001, 'RPT001', 1, 11, 209901, 501, '2099-01-15 10:30:00', 31, 41, '2_601&2_#', '501_7', 'A', '1', 52);
insert into t_cal_calculateoutrpt (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fmaterialid, fcaltime, fdividebasisid, fcaldimensionid,
    fdividebasisvalue, fcaldimensionvalue, faccounttype, fmatrix, fcalrangeid)
    values (1002, 'RPT002', 1, 12, 209901, 501, '2099-01-20 08:00:00', 31, 41, '2_601', '501_0', 'C', '0', 51);
insert into t_cal_calculateoutrptentry (fentryid, fid, fseq, fbillnumber, fbilltypenum, fbizbillid, fparententryid) values
    (2001, 1001, 1, 'XSCK001', 'im_saloutbill', 3001, 0), (2002, 1001, 2, 'XSCK001', '', 0, 2001),
    (2003, 1002, 1, 'CBTZ001', 'cal_costadjust_subentity', 3002, 0), (2004, 1002, 2, 'CBTZ001', '', 0, 2003);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, forgid, fcostaccount) values (3002, 'CBTZ001', 'C', 1, 12);
-- stock-type refetch: account 21 from last month (current period this month); material 501 public, 502 private to org 1
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod)
    select 10 + x, 'P' || x, year(b), month(b), b, dateadd('SECOND', -1, dateadd('MONTH', 1, b)), 1, '0'
    from (select x, cast(dateadd('MONTH', x - 2, date_trunc('MONTH', current_date)) as timestamp) b from system_range(1, 3));
insert into t_cal_bd_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (3, 'P03', 1, 1);
insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid) values (21, 'ZB21', '存货账簿', 1, '1', '1', 3);
insert into t_cal_systemctrl (fid, fnumber, forgid) values (2, 'S02', 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) values (2, 2, 1, 21, 3, 11, 12, '1');
insert into t_cal_stocktype (fid, fnumber, fname) values (71, 'ST01', '原材料'), (72, 'ST02', '辅料'), (73, 'ST03', '低值易耗品');
insert into t_bd_materialcalinfo (fid, fmasterid, fcreateorgid, fctrlstrategy, fstatus, fgroupid) values
    (1, 501, 1, '5', 'C', 71), (2, 502, 1, '7', 'C', 72), (3, 502, 4, '5', 'C', 73);
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fbookdate) values
    (4001, 'CR001', 1, 21, dateadd('DAY', 3, date_trunc('MONTH', dateadd('MONTH', -1, current_date)))),
    (4002, 'CR002', 1, 21, current_date);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid) values (1, 4001, 1, 501), (2, 4002, 1, 501), (3, 4002, 2, 502);
insert into t_sch_schedule (fid, fnumber, fname, fstatus) values (1, 'StockTypeCalAutoUpdateTask', '存货类别重取', '1');
-- manual write-off: AP bill 6001 (others: not audited, other currency) against purchase in-bills 7001 (same supplier) and 7002
insert into t_ap_init (fid, forgid, fisfinishinit, fstandardcurrencyid) values (1, 1, '1', 1), (2, 4, '0', 2);
insert into t_bd_supplier (fid, fnumber, fname, fmasterid) values (81, 'S01', '宝钢', 81), (82, 'S02', '鞍钢', 82);
insert into t_meta_entityobject (fid, fnumber, fname) values ('ap_finapbill', 'ap_finapbill', '财务应付单'), ('im_purinbill', 'im_purinbill', '采购入库单'),
    ('ar_revcfmbill', 'ar_revcfmbill', '收入确认单'), ('im_saloutbill', 'im_saloutbill', '销售出库单');
insert into t_msmod_writeofftype (fid, fnumber, fname, fgroup) values (901, 'CGHX-01', '应付与采购入库核销', 'CGHX001');
insert into t_msmod_writeofftypeentry (fentryid, fid, fseq, fwriteoffbilltypeid) values (1, 901, 1, 'ap_finapbill'), (2, 901, 2, 'im_purinbill');
insert into t_ap_finapbill (fid, fbillno, forgid, fbillstatus, fbookdate, fasstactid, fcurrencyid) values
    (6001, 'AP001', 1, 'C', current_date, 81, 1), (6002, 'AP002', 1, 'A', current_date, 81, 1), (6003, 'AP003', 1, 'C', current_date, 81, 2);
insert into t_ap_finapbilldetailentry (fentryid, fid, fseq, fmaterialid, fprice, fe_baseunitqty, fe_unitconvertrate, funverifyquantity,
    fe_unverifybaseqty, fe_unverifyamount) values (1, 6001, 1, 501, 10, 5.126, 1, 5, 5.126, 50);
insert into t_im_purinbill (fid, fbillno, fbillstatus, fbookdate, fsettlecurrencyid) values (7001, 'PI001', 'C', current_date, 1), (7002, 'PI002', 'C', current_date, 1);
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, finvoicesupplierid, fentrysettleorgid, funitid, fqty, fbaseqty, funverifyqty, funverifybaseqty)
    values (1, 7001, 1, 5011, 81, 1, 2, 2, 24, 2, 24), (2, 7002, 1, 5011, 82, 1, 2, 1, 12, 1, 12);
-- sales write-off: revenue confirmation 8001 of customer 91 against sales out-bills 9001 (customer 91) and 9002 (92)
insert into t_ar_init (fid, forgid, fisfinishinit, fstandardcurrencyid) values (1, 1, '1', 1);
insert into t_bd_customer (fid, fnumber, fname, fmasterid) values (91, 'C01', '华东商贸', 91), (92, 'C02', '华北商贸', 92);
insert into t_msmod_writeofftype (fid, fnumber, fname, fgroup) values (902, 'XSHX-01', '收入确认与销售出库核销', 'XSHX001');
insert into t_msmod_writeofftypeentry (fentryid, fid, fseq, fwriteoffbilltypeid) values (3, 902, 1, 'ar_revcfmbill'), (4, 902, 2, 'im_saloutbill');
insert into t_ar_revcfmbill (fid, fbillno, forgid, fbillstatus, fbookdate, fasstactid, fcurrencyid) values (8001, 'AR001', 1, 'C', current_date, 91, 1);
insert into t_ar_revcfmbillentry (fentryid, fid, fseq, fe_materialid, fe_baseunitqty, fe_unitcoefficient, fe_unverifyqty, fe_unverifybaseqty, fe_unverifyamt)
    values (1, 8001, 1, 501, 3.004, 1, 3, 3.004, 30);
insert into t_im_saloutbill (fid, fbillno, fbillstatus, fbookdate, fsettlecurrencyid) values (9001, 'XS001', 'C', current_date, 1), (9002, 'XS002', 'C', current_date, 1);
insert into t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fsettlecustomerid, fentrysettleorgid, funverifyqty, funverifybaseqty)
    values (1, 9001, 1, 5011, 91, 1, 3, 3), (2, 9002, 1, 5011, 92, 1, 1, 1);
