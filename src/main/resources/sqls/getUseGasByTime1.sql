select f_date, sum(gas) gas from (
  select case when :groupname = 'day' then day(f_hand_date) else month(f_hand_date) end f_date,
    f_tablebase - f_last_tablebase gas
  from t_handplan
  where f_meternumber = :meterNo
    and concat(year(f_hand_date), case when :wherename = 'month' then concat('-', right(concat('0', month(f_hand_date)), 2)) else '' end) = :f_date
) t group by f_date order by f_date
