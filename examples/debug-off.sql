update t_cal_dbparam set fvalue = 'false' where fnumber = 'cal_debug_model';
