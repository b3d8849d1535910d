/*
 * Estimates, over a date window, the ratio of gas shown by meter readings to gas bought, summed
 * over users that have both, and scales it by the given factor. Two native queries are opened as
 * forward cursors, one over readings and one over daily purchase totals, both ordered by user and
 * date, and are read in step: getFixedNum takes each user's readings, scopeTime turns consecutive
 * rows into per-day TimeAverage intervals, compute finds the same user's purchases in the other
 * cursor, and sumGas adds the daily values inside the window. A row read past the end of one user
 * is parked in handLastUser or buyGasLastUser for the next pass. All working state lives in fields
 * of this one shared instance and is reset by the public getFixedNum, so calls must not overlap.
 */
package com.telvalia.rs;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Singleton;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class NewBuySubService {

    /**
     * Source of the two sessions opened per call, one for each cursor.
     */
    @Autowired
    public SessionFactory sessionFactory;
    /**
     * Kept so closeScrollableResults can close the session behind each cursor after the cursor
     * itself.
     */
    private Session buySession;
    private Session handSession;
    /**
     * Record compares a cursor against these two fields to tell readings from purchases.
     */
    private ScrollableResults buySet;
    private ScrollableResults handSet;
    /**
     * One row per user and day: the day's summed f_pregas over rows with f_state '有效'. Both
     * queries leave out one fixed user and the users found by a subquery joining both tables with
     * f_type '超用收费', and both order by user then date, which the step-by-step merge relies on.
     */
    private final String BuySQL =
            "SELECT * FROM( SELECT f_user_id,convert(date,f_operate_date) f_operate_date,sum(f_pregas) f_pregas FROM t_sellinggas " +
                    "where  f_user_id !=10012380  and f_state= '有效' and f_user_id  not in (select ts.f_user_id from T_SELLINGGAS ts,T_HANDPLAN th " +
                    "where ts.f_user_id = th.f_user_id and f_type = '超用收费' group by ts.f_user_id )  " +
                    "GROUP BY f_user_id,convert(date,f_operate_date) ) t_gas ORDER BY f_user_id,f_operate_date";

    /**
     * Reading rows: user, reading date and meter value f_tablebase, in the same user and date
     * order as BuySQL.
     */
    private final String HandSQL =
            "SELECT f_user_id,f_hand_date,f_tablebase FROM t_handplan where    f_user_id !=10012380    " +
                    "and f_user_id  not in (select ts.f_user_id from T_SELLINGGAS ts,T_HANDPLAN th " +
                    "where ts.f_user_id = th.f_user_id and f_type = '超用收费' group by ts.f_user_id )     " +
                    "ORDER BY f_user_id, f_hand_date";

    /**
     * Current window in epoch milliseconds; scopeTime may move startDate forward to a user's first
     * reading, and sumGas reads both bounds.
     */
    private long startDate;
    private long endDate;
    private long daysNumber = 0;
    /**
     * Running totals over all counted users; their quotient is the result.
     */
    private double handSum = 0;
    private double buySum = 0;
    /**
     * A row already read from the reading or purchase cursor that belongs to a later user; the
     * next read of that cursor takes it instead of calling next().
     */
    private Record handLastUser = null;
    private Record buyGasLastUser = null;
    /**
     * 86,400,000 fits in an int, so the int product does not overflow before widening to long.
     */
    private final long ONE_DAY_MSEC = 1000 * 60 * 60 * 24;
    /**
     * Used only by TimeAverage.toString.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The caller's window, restored whenever scopeTime starts a different user.
     */
    private long handStartDate;
    private long handEndDate;
    /**
     * User whose window scopeTime last set; starting empty makes the first user reset it.
     */
    private String tempUserid="";
    /**
     * Users left with both reading and purchase intervals after trimming.
     */
    int validUserCount = 0;

    /**
     * @param year   同比条件
     * @param from 开算日期
     * @param to 截止日期
     * @return 系数
     */
    public double getFixedNum(double year, Date from, Date to) {
        startDate = from.getTime();
        handStartDate = from.getTime();
        endDate = to.getTime();
        handEndDate = to.getTime();
        // Each call starts from zero totals and no row left from an earlier call.
        handSum = 0;
        buySum = 0;
        handLastUser = null;
        buyGasLastUser = null;
        tempUserid = "";
        validUserCount = 0;
        // A factor of 0 is treated as 1.
        if (year == 0) {
            year = 1;
        }
        // Any exception, including one from the final BigDecimal conversion, yields 0; the finally
        // block closes cursors and sessions in either case.
        try {
            createScrollableResults();
            return getFixedNum() * year;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            closeScrollableResults();
        }
    }


    private double getFixedNum() {
        daysNumber = (endDate - startDate) / ONE_DAY_MSEC;
        Record record = null;
        Record endRecord = null;
        boolean flag = true;
        while (flag) {
            // The row parked by the last pass, the first row of the next user, is used before a
            // new one is read.
            if (handLastUser == null) {
                record = new Record(handSet);
            } else {
                record = handLastUser;
                handLastUser = null;
            }
            // An incomplete row, from the end of the cursor or from a null column, stops the loop.
            if (record.isComplete) {
                // Reads the second row; it links back to record only if both rows belong to the
                // same user.
                endRecord = new Record(record, handSet);
                if (endRecord.isComplete && endRecord.last != null) {
                    // scopeTime consumes the rest of this user's readings and parks the next
                    // user's first row in handLastUser.
                    List<TimeAverage> times = scopeTime(endRecord, true);
                    compute(endRecord, times);
                } else {
                    // A user with a single reading has no interval, so the row read after it,
                    // which belongs to the next user, becomes that user's first row on the next
                    // pass.
                    handLastUser = endRecord;
                }
            } else {
                flag = false;
            }
        }
        System.out.println("抄表量:" + handSum + "方");
        System.out.println("购气量:" + buySum + "方");
        System.out.println("查看到底多少条有效" + validUserCount);
        // E.g. handSum 1234.5 and buySum 1000 give 1.2345. A buySum of 0 makes the quotient
        // infinite or NaN, which new BigDecimal rejects with NumberFormatException, so the public
        // method returns 0.
        return new BigDecimal(handSum / buySum).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private void compute(Record record, List<TimeAverage> hand) {
        String userid = record.userid;
        Record buyUser = null;
        // A parked purchase row is used only if complete; otherwise a new row is read, and a
        // missing user id is filled with this user's id so the comparisons below have a value.
        if (buyGasLastUser != null && buyGasLastUser.isComplete) {
            buyUser = buyGasLastUser;
            buyGasLastUser = null;
        } else {
            buyUser = new Record(buySet);
            if (buyUser.userid == null) {
                buyUser.userid = userid;
            }
        }
        // Advances the purchase cursor to the first complete row of this user, skipping rows of
        // earlier users. A later user's row means this user bought nothing: it is kept for that user.
        if (buyUser.userid.compareTo(userid) < 0) {
            buyUser = getBuyGasUser(record, false);
        }
        if (buyUser.isComplete && buyUser.userid.compareTo(userid) > 0) {
            buyGasLastUser = buyUser;
            return;
        }
        // Reads the next purchase row, linked to buyUser when the same user continues, so
        // scopeTime starts with a pair.
        buyUser = new Record(buyUser, false);
        if (buyUser.last != null && buyUser.isComplete) {
            List<TimeAverage> buy = scopeTime(buyUser, false);
            Iterator<TimeAverage> it = hand.iterator();
            // Reading intervals that end after the last purchase interval ends are dropped, so
            // both sums cover the same span; e.g. purchases ending on day 20 drop a reading
            // interval ending on day 25.
            if (hand.size() > 0 && buy.size() > 0) {
                while (it.hasNext()) {
                    if (it.next().endDate > buy.get(buy.size() - 1).endDate) {
                        it.remove();
                    }
                }
            }
            // A user counts only when both lists still have entries; otherwise neither total
            // changes.
            if (hand.size() != 0 && buy.size() != 0) {
                validUserCount++;
                for (TimeAverage time : hand) {
                    System.out.println("有效的抄表值" + time.toString());
                }
                for (TimeAverage time : buy) {
                    System.out.println("有效的购气值" + time.toString());
                }
                handSum += sumGas(hand);
                buySum += sumGas(buy);
            }
        } else {
            // With a single purchase row, the row read after it is the next user's.
            buyGasLastUser = buyUser;
        }
    }

    private double sumGas(List<TimeAverage> items) {
        double sumValue = 0;
        long date = startDate;
        long day = 0;
        int index = 0;
        items = mergeRepetition(items);
        TimeAverage item = null;
        // The window's start may have been moved to the user's first reading.
        daysNumber = (endDate - startDate) / ONE_DAY_MSEC;
        // Walks day marks 0 to daysNumber against the sorted intervals. E.g. window days 0 to 3, A
        // from day -2 to day 1 at 4.0, B from day 1 to day 5 at 2.0: days 0 and 1 add 4.0 each,
        // day 2 passes A and adds 2.0 from B, day 3 adds 2.0, total 12.0.
        while (index < items.size() && day <= daysNumber) {
            date = startDate + day * ONE_DAY_MSEC;
            item = items.get(index);
            if (item.startDate <= date && item.endDate >= date) {
                sumValue += item.averageValue;
                // When the next interval ends on this same day, the index moves without moving the
                // day, so that day also takes the next interval's value.
                if (index + 1 < items.size() && items.get(index + 1).endDate == date) {
                    index += 1;
                } else {
                    day += 1;
                }
            } else if (item.startDate > date) {
                day += 1;
            } else {
                index += 1;
            }
        }
        return sumValue;
    }

    private List<TimeAverage> mergeRepetition(List<TimeAverage> items) {
        // A single entry is returned as is; callers pass non-empty lists, since compute sums only
        // when both lists have entries.
        if (items.size() == 1) {
            return items;
        }
        List<TimeAverage> merged = new ArrayList<>();
        // item is the pending entry; each later entry either merges into it or flushes it to the
        // result.
        TimeAverage item = items.get(0);
        for (int i = 1; i < items.size(); i++) {
            // Entries with a negative value are dropped.
            if (!items.get(i).isValid()) {
                // A skipped last entry still ends the list, so the pending interval is kept.
                if (i + 1 == items.size()) {
                    merged.add(item);
                }
                continue;
            }
            // Same start and end: for readings the merged value runs from the pending start
            // reading to the later end reading, e.g. 100 to 105 and 105 to 112 become 12 with
            // start 100 and end 112; for purchases the pending start value is added to both values
            // of the later entry.
            if (item.startDate == items.get(i).startDate && item.endDate == items.get(i).endDate) {
                if (item.type) {
                    double startValue = item.startValue;
                    double endValue = items.get(i).endValue;
                    item = new TimeAverage(item.startDate, item.endDate, item.userid,
                            item.day, endValue - startValue, startValue, endValue, item.type);
                } else {
                    double startValue = item.startValue;
                    double endValue = items.get(i).startValue + items.get(i).endValue;
                    item = new TimeAverage(item.startDate, item.endDate, item.userid,
                            item.day, startValue + endValue, startValue, endValue, item.type);
                }
                if (i + 1 == items.size()) {
                    merged.add(item);
                }
            } else {
                // Different dates flush the pending entry; if this is the last entry it is added
                // too and the list returned.
                merged.add(item);
                if (i == items.size() - 1) {
                    merged.add(items.get(i));
                    return merged;
                }
                item = items.get(i);
            }
        }
        return merged;
    }

    private List<TimeAverage> scopeTime(Record record, boolean type) {
        List<TimeAverage> list = new ArrayList<>();
        TimeAverage time = null;
        int i = 0;
        // A user different from the last one starts from the caller's window; the purchase pass
        // for the same user keeps any start moved during the reading pass.
        if (!record.userid.equals(tempUserid)) {
            startDate = handStartDate;
            endDate = handEndDate;
            tempUserid = record.userid;
        }
        // Walks pairs of consecutive rows of one user; the loop ends at a row of another user,
        // whose last is null, or at an incomplete row.
        while (record.isComplete && record.last != null) {
            time = null;
            // Previous row before the window start and current row inside it: the interval
            // straddles the start.
            if (record.last.dateTime < startDate && record.dateTime > startDate && record.dateTime <= endDate) {
                i++;
                time = new TimeAverage(record.last.dateTime, record.dateTime,
                        record.userid, type, record.last.gasNum, record.gasNum);
            } else if (record.last.dateTime < startDate && record.dateTime >= endDate) {
                i++;
                time = new TimeAverage(record.last.dateTime, record.dateTime,
                        record.userid, type, record.last.gasNum, record.gasNum);
                list.add(time);
                record = nextUser(record, type);
                break;
            } else if (record.last.dateTime >= startDate && record.last.dateTime < endDate) {
                // For readings, when no earlier interval straddled the start, the window start
                // moves to the first reading inside it, so days before that reading are not
                // counted; the purchase pass and both sums then use this start. E.g. a window from
                // day 0 with the first reading on day 5 starts on day 5.
                if (i == 0) {
                    if (type) {
                        startDate = record.last.dateTime;
                        i++;
                    }
                }
                time = new TimeAverage(record.last.dateTime, record.dateTime,
                        record.userid, type, record.last.gasNum, record.gasNum);
            }
            if (time != null) {
                list.add(time);
            }
            // Reading the next row clears the link of the current one, so only one previous row is
            // kept.
            record = new Record(record, type);
        }

        // The row left over belongs to the next user or ends the cursor, and is parked for the
        // matching cursor.
        if (type) {
            handLastUser = record;
        } else {
            buyGasLastUser = record;
        }

        return list;
    }

    /**
     * Reads rows until one of another user or an incomplete row, and returns that row.
     */
    private Record nextUser(Record record, boolean type) {
        String userid = record.userid;
        ScrollableResults scroll = type ? handSet : buySet;
        while (record.isComplete && record.userid.equals(userid)) {
            record = new Record(record, scroll);
        }
        return record;
    }

    /**
     * Reads at least one row, then keeps reading until a complete row of the same user or of a
     * later one (both cursors are ordered by user). Returns an incomplete row if the cursor ends
     * first.
     */
    private Record getBuyGasUser(Record record, boolean type) {
        String userid = record.userid;
        // compute passes false, so the purchase cursor is read.
        ScrollableResults scroll = type ? handSet : buySet;
        do {
            record = new Record(record, scroll);
        } while (record.isComplete && record.userid.compareTo(userid) < 0);
        return record;
    }

    /**
     * Opens the reading cursor first, then the purchase cursor, each in its own session.
     */
    private void createScrollableResults() {
        handSet = createScrollableResult(true, HandSQL);
        buySet = createScrollableResult(false, BuySQL);
    }

    /**
     * Stores the session in the field for its kind so closeScrollableResults can reach it;
     * scroll() gives a cursor read one row at a time.
     */
    private ScrollableResults createScrollableResult(boolean isHand, String SQL) {
        Session session = sessionFactory.openSession();
        if (isHand) {
            handSession = session;
        } else {
            buySession = session;
        }
        return session.createSQLQuery(SQL).scroll();
    }

    /**
     * Each field is checked because creation may have stopped part way; cursors are closed before
     * their sessions.
     */
    private void closeScrollableResults() {
        if (handSet != null) {
            handSet.close();
        }
        if (buySet != null) {
            buySet.close();
        }
        if (handSession != null) {
            handSession.close();
        }
        if (buySession != null) {
            buySession.close();
        }
    }

    /**
     * One interval between two consecutive rows of a user, with a daily value that sumGas adds for
     * each covered day; type true means readings, false purchases.
     */
    private class TimeAverage {
        private long startDate;
        private long endDate;
        private double startValue;
        private double endValue;
        private String userid;
        private long day;
        private double averageValue;
        public boolean type;

        @Override
        public String toString() {
            return "TimeAverage{" +
                    "startDate=" + dateFormat.format(startDate) +
                    ", endDate=" + dateFormat.format(endDate) +
                    ", startValue=" + startValue +
                    ", endValue=" + endValue +
                    ", userid='" + userid + '\'' +
                    ", day=" + day +
                    ", averageValue=" + averageValue +
                    ", type=" + type +
                    ", isValid=" + isValid() +
                    "}\n";
        }

        public TimeAverage(long startDate, long endDate, String userid, long day,
                           double averageValue, double startValue, double endValue, boolean type) {
            setParam(startDate, endDate, userid, day, averageValue, startValue, endValue, type);
        }

        /**
         * For readings the daily value is the meter increase over whole days, e.g. 100 to 130 over
         * 10 days gives 3.0; for purchases it is the earlier purchase spread until the next one,
         * e.g. 30 bought with the next purchase 10 days later gives 3.0. Under one day the amounts
         * are used as they stand.
         */
        public TimeAverage(long startDate, long endDate, String userid, boolean type, double startNum, double endNum) {
            // Integer division drops partial days, e.g. 36 hours gives 1.
            long days = (endDate - startDate) / ONE_DAY_MSEC;
            if (days < 1) {
                if (type) {//抄表
                    // A falling reading sets nothing, so the fields keep their defaults of dates 0
                    // and value 0; sumGas passes over such an entry because its end date 0 lies
                    // before any window day after the epoch.
                    if (startNum <= endNum) {
                        setParam(startDate, endDate, userid, 0, endNum - startNum, startNum, endNum, type);
                    }
                } else {//购气
                    setParam(startDate, endDate, userid, 0, startNum + endNum, startNum, endNum, type);
                }
            } else {
                double average;
                if (type) {//抄表
                    if (startNum <= endNum) {
                        average = (endNum - startNum) / days;
                        setParam(startDate, endDate, userid, days, average, startNum, endNum, type);
                    }
                } else {//购气
                    average = startNum / days;
                    setParam(startDate, endDate, userid, days, average, startNum, endNum, type);
                }
            }
        }

        private void setParam(long startDate, long endDate, String userid, long day,
                              double averageValue, double startValue, double endValue, boolean type) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.userid = userid;
            this.day = day;
            this.averageValue = averageValue;
            this.type = type;
            this.startValue = startValue;
            this.endValue = endValue;
        }

        public long getStartDate() {
            return startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public String getUserid() {
            return userid;
        }

        public long getDay() {
            return day;
        }

        public double getAverageValue() {
            return averageValue;
        }

        public boolean isType() {
            return type;
        }

        /**
         * mergeRepetition skips entries for which this is false.
         */
        public boolean isValid() {
            return averageValue >= 0;
        }
    }

    /**
     * Holds one row from either cursor. isComplete is true only when user, date and amount were
     * all non-null. last points to the previous row of the same user, if there is one.
     */
    private class Record {
        public String userid;
        public long dateTime;
        public double gasNum;
        public boolean type;//true 抄表 ，false 购气
        public Record last;
        public boolean isComplete = false;

        public Record(ScrollableResults results) {
            getRecord(results);
        }

        @Override
        public String toString() {
            return "Record{" +
                    "userid='" + userid + '\'' +
                    ", dateTime=" + dateTime +
                    ", gasNum=" + gasNum +
                    ", type=" + type +
                    ", last=" + last +
                    ", isComplete=" + isComplete +
                    '}';
        }

        /**
         * Reads the next row of the cursor chosen by type; clearing record.last first keeps the
         * chain to one previous row.
         */
        public Record(Record record, boolean type) {
            record.last = null;
            getRecord(record, type ? handSet : buySet);
        }

        /**
         * Same as the constructor above, with the cursor given directly.
         */
        public Record(Record record, ScrollableResults results) {
            record.last = null;
            getRecord(record, results);
        }

        private void getRecord(Record record, ScrollableResults results) {
            if (record == null) {
                getRecord(results);
            } else {
                getRecord(results);
                // A row is linked only when complete and of the same user, so a null last marks
                // the first row of a user.
                if (isComplete && record.userid.equals(userid)) {
                    last = record;
                }
            }
        }

        private void getRecord(ScrollableResults results) {
            // The type comes from which cursor field the results object is.
            if (results == buySet) {
                type = false;
            } else if (results == handSet) {
                type = true;
            }
            setParam(this, results);
        }

        private void setParam(Record record, ScrollableResults results) {
            // Columns are read as user id, a Date and a BigDecimal amount; a null stops filling
            // the later fields, so userid may be set on a row left incomplete.
            if (results.next()) {
                Object[] obj = results.get();
                if (obj[0] != null) {
                    record.userid = obj[0].toString();
                    if (obj[1] != null) {
                        record.dateTime = ((Date) obj[1]).getTime();
                        if (obj[2] != null) {
                            record.gasNum = ((BigDecimal) obj[2]).doubleValue();
                            record.isComplete = true;
                        }
                    }
                }
            } else {
                // At the end of the cursor the row is marked incomplete. A row with a null column
                // also keeps isComplete false.
                record.isComplete = false;
            }
        }
    }


    /**
     * Runs the calculation with a fixed window and factor 1 and discards the result; exceptions
     * are already caught inside getFixedNum.
     */
    public void junitTest(){
        getFixedNum(1,new Date(1541952000000l),new Date(1543680000000l));
    }

    public static void main(String[] args) {
    }
}
