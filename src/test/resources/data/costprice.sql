-- Cost prices: business objects, the rows of the preset price library (unit price categories) and cost price
-- categories, and one price scheme that uses cost price CB01 and unit prices ys-cal-001 / ys-cal-018.
insert into t_meta_entityobject (fid, fnumber, fname) values ('cal_balance', 'cal_balance', '存货余额');
insert into t_meta_entityobject (fid, fnumber, fname) values ('cal_fallprice_setting', 'cal_fallprice_setting', '跌价准备设置');
insert into t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fentityobjectid, fpriceexp_tag, fpricetranexpr) values
  (1, 747819409392815104, 1, 'ys-cal-001', '期初单价', 'cal_balance', '', ''),
  (2, 747819409392815104, 2, 'ys-cal-018', '可变现单价', 'cal_fallprice_setting', '', ''),
  (3, 747819409392815104, 3, 'ys-cal-020', '备用单价', null, '', '');
insert into t_cal_costpriceentry (fentryid, fid, fseq, fpricenum, fpricename, fprices, fentityobjectid, fbillfilter_tag) values
  (11, 752057291171328000, 1, 'CB01', '期初成本价', 'ys-cal-001', 'cal_balance', ''),
  (12, 752057291171328000, 2, 'CB02', '跌价成本价', 'ys-cal-018', 'cal_fallprice_setting', ''),
  (13, 752057291171328000, 3, 'CB03', '备用成本价', '', null, '');
insert into t_cal_pricescheme (fid, fnumber, fname, fpriceobject, fentityobjectid, fbillfilter_tag) values (901, 'QJFA-01', '期初取价', 'A', 'cal_balance', '');
insert into t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fsrcprice, fdestprice) values
  (21, 901, 1, 'CB01', 'ys-cal-001', 'ys-cal-001');
