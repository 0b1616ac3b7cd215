-- The product's preset records, loaded into every new store: the records the code opens or reads by these fixed ids
-- (the public setting, the cost price categories, the unit price library and the account-level parameter setting).
insert into t_cal_setting (fid) values (683799445774680063);
insert into t_cal_costprice (fid, fname, fpricelib) values (752057291171328000, '成本价类别', '单价类别');
insert into t_cal_pricelib (fid, fname) values (747819409392815104, '单价类别');
insert into t_cal_accountparamssetting (fid) values (753692010191415296);
