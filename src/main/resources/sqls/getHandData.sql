select f_user_id, f_hand_date, f_tablebase, f_last_tablebase, f_meternumber from t_handplan order by f_user_id, f_hand_date
