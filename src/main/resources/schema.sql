CREATE TABLE IF NOT EXISTS t_sellinggas (f_user_id varchar(50), f_operate_date timestamp, f_pregas decimal, f_state varchar(20), f_type varchar(20));
CREATE TABLE IF NOT EXISTS t_handplan (f_user_id varchar(50), f_hand_date timestamp, f_tablebase decimal, f_last_tablebase decimal, f_meternumber varchar(50));
