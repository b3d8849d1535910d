/*
 * Estimates gas figures from two tables read through Hibernate native SQL: purchases in
 * t_sellinggas, summed per user and day, and meter readings in t_handplan. getAllGas walks each
 * user's purchases in date order, spreads each one over the days until the next, counts only the
 * part inside a date window, and estimates what follows the last purchase. getFixedNum, a POST
 * endpoint, walks consecutive readings per user. Through addBuyGas and getSegment it pairs each
 * reading interval with purchase segments pulled lazily from a second open cursor. It sums the
 * prorated read and bought gas into shared fields and returns read over bought.
 */
package com.telvalia.rs;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Singleton;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 补气溢出问题处理，计算买量与实抄量之间的关系
 */
@Path("BuySub")
@Singleton
@Component
public class BuySubService {

	/**
	 * 注入hibernate的sessionFactory
	 */
	@Autowired
	public SessionFactory sessionFactory;

	// 买量与抄表读数差值所用到的session
	private Session buySession;
	// 买量与抄表读数差值所用到的resultset
	private ScrollableResults buyResultset;
	// 信息段，初始值
	BuySegment segment = new BuySegment();
	// 气表的量
	BigDecimal gasSum = BigDecimal.ZERO;
	// 户内抄表的量
	BigDecimal handSum = BigDecimal.ZERO;
	
	/**
	 * 计算补气溢出
	 * start 开始时间
	 * end 结束时间
	 */
	public BigDecimal getAllGas(Date start, Date end) {
		BigDecimal result = BigDecimal.ZERO;
		Session session = sessionFactory.openSession();
		// 读取购气纪录，计算当前户，当前阶段的气用量。
		String sql = "select * from (\n"
				+ "	select f_user_id, to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date, sum(f_pregas) f_pregas\n"
				+ "	 from t_sellinggas\n"
				+ "	group BY f_user_id,to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd')\n"
				+ ") t_gas\n" + "ORDER BY f_user_id, f_operate_date";
		SQLQuery query = session.createSQLQuery(sql);
		// Rows come one per user per calendar day, ordered by user then date, so a change of
		// f_user_id marks the end of one user's purchases.
		ScrollableResults rs = query.scroll();
		// 上一条纪录
		String c_userId = "";
		// Holds the sum of the current user's purchases except the latest one, which sits in
		// c_num; it stays null while the user has only one purchase.
		BigDecimal c_sumNum=null;
		Date c_start = null;
		BigDecimal c_num = null;
		Date c_date = null;
		while (rs.next()) {
			Object[] obj = rs.get();
			String userId = obj[0].toString();
			Date doDate = (Date) obj[1];
			BigDecimal num = (BigDecimal) obj[2];
			// The previous user is settled only when a new user appears, because its last purchase
			// has no following date and must be estimated up to end.
			if (!userId.equals(c_userId) ) {
				// 某户的最后阶段
				if (!c_userId.equals("")&&c_date.compareTo(end)==-1) {
					if( c_sumNum!=null){
						// Estimates use after the last purchase as the average daily amount since
						// the first purchase, times the days left to end from the last purchase or
						// start, whichever is later. start and segEnd must be at least one day apart.
						BigDecimal gas = getRemainGas(c_start, c_sumNum,c_date, start, end);
						result = result.add(gas);
					}else{
						BigDecimal gas = getRemainGas(c_date,start,end,new BigDecimal(2));
						result = result.add(gas);
					}
				}
				c_sumNum=null;
				// 开始新户
				c_start = doDate;
			} else if(doDate.compareTo(start) >= 0 && c_date.compareTo(end) <= 0)
					  {
						// The previous purchase covers c_date to doDate. Example: window Jan 1–31,
						// a purchase of 30 on Jan 10 and the next on Feb 9 give 30/30 × 21 overlap
						// days = 21.
						BigDecimal gas = getBuyGas(start, end, c_date, doDate,c_num);
						result = result.add(gas);
						if( c_sumNum==null){
							c_sumNum=c_num;
						}else{
							c_sumNum = c_sumNum.add(c_num);
						}
					}
			 else {
				 // Segments outside the window add nothing to result but still count toward the
				 // average used for the last purchase.
				 if( c_sumNum==null){
						c_sumNum=c_num;
					}else{
						c_sumNum = c_sumNum.add(c_num);
					}
			}
			c_userId = userId;
			c_num = num;
			c_date = doDate;
		}
		// 最后一户的最后阶段
		if (!c_userId.equals("")&&c_date.compareTo(end)==-1) {
			// The loop settles a user only when the next one starts, so the final user is settled
			// here by the same rule.
			result = result.add(c_sumNum!=null ? getRemainGas(c_start, c_sumNum,c_date, start, end) : getRemainGas(c_date,start,end,new BigDecimal(2)));
		}
		session.close();
		return result;
	}
	/**
	 * 计算结束日期剩余的气
	 * @param segEnd
	 * @param from
	 * @param end
	 * @param val
	 */
	private BigDecimal getRemainGas(Date segEnd, Date from, Date end,
			BigDecimal val) {
		//结束日期剩余的天数，从segEnd与from中较晚者算起
		BigDecimal days = new BigDecimal(getSubDays(segEnd.compareTo(from) < 0 ? from : segEnd, end));
		// Example: getAllGas passes 2 per day; last purchase Jan 20 in the window Jan 1–31 leaves
		// 11 days, so 22.
		return val.multiply(days);
	}
	
	/**
	 * 计算结束日期剩余的气
	 * @param start
	 * @param sumGas
	 * @param segEnd
	 * @param from
	 * @param end
	 */
	private BigDecimal getRemainGas(Date start, BigDecimal sumGas,
			Date segEnd, Date from, Date end) {
		//当前气表计算间隔天数
		BigDecimal days = new BigDecimal(getSubDays(start, segEnd ));
		// Average per day from first to last purchase, rounded half up to 2 places. Example: 120
		// bought between Jan 1 and Mar 2 of a non-leap year (60 days) gives 2.00; with window Mar
		// 1–31 the later date is Mar 2, leaving 29 days, so 58.00.
		BigDecimal aver = sumGas.divide(days, 2, BigDecimal.ROUND_HALF_UP);
		//结束日期剩余的天数，从segEnd与from中较晚者算起
		days = new BigDecimal(getSubDays(segEnd.compareTo(from) < 0 ? from : segEnd, end));
		return aver.multiply(days);
	}
	
	/**
	 * 请求得到外部户与内部户之间的倍率
	 * @return 外部户与内部户之间的倍率
	 */
	@POST
	@Path("getFixedNum")
	public synchronized BigDecimal getFixedNum() {
		// The buy result set must be open before the readings are walked, because addBuyGas pulls
		// purchase segments from it; it is closed only after the walk. Each call starts from zero
		// totals and before the first segment.
		segment = new BuySegment();
		// The method is synchronized because segment, gasSum, handSum and the buy cursor are
		// fields of a single shared instance; overlapping requests would mix their totals.
		gasSum = BigDecimal.ZERO;
		handSum = BigDecimal.ZERO;
		createBuyResultset();
		try {
			getInnerFixedNum();
		} finally {
			closeBuySession();
		}
		BigDecimal result;
		// With no purchased gas to compare with, the ratio falls back to 1.
		if (gasSum.signum() != 0) {
			// The ratio to 4 decimal places.
			result = handSum.divide(gasSum, 4, BigDecimal.ROUND_HALF_UP);
		} else {
			result = BigDecimal.ONE;
		}
		return result;
	}
	/**
	 * 计算户内系数，计算当前户，当前阶段的气用量。
	 */
	public void getInnerFixedNum(){
		// Readings are ordered by user then date, so intervals reach addBuyGas in the same order
		// as the purchase cursor, which therefore only has to move forward.
		Session session = sessionFactory.openSession();
		String sql = "select f_user_id, f_hand_date, f_tablebase\n"
				+ " from t_handplan\n" + "ORDER BY f_user_id, f_hand_date";
		SQLQuery query = session.createSQLQuery(sql);
		ScrollableResults rs = query.scroll();
		// 上一条纪录
		String c_userId = "";
		BigDecimal c_num = null;
		Date c_date = null;
		while (rs.next()) {
			Object[] obj = rs.get();
			String userId = obj[0].toString();
			Date doDate = (Date) obj[1];
			BigDecimal num = (BigDecimal) obj[2];
			if (!userId.equals(c_userId)) {
				// A user's first reading only sets the baseline and forms no interval.
				c_userId = userId;
			} else {
				// 后面的指数减前面的指数等于这个户这一个阶段的走的指数。
				BigDecimal hand = num.subtract(c_num);
				addBuyGas(c_userId, c_date, doDate, hand);
			}
			c_num = num;
			c_date = doDate;
		}
		session.close();
	}
	
	/**
	 * For each user with readings, adds gas read since account creation to handSum and purchases
	 * up to the latest reading date to gasSum, the same shared totals getFixedNum uses.
	 */
	private void queryRecord(){
		Session session = sessionFactory.openSession();
		String sql="select f_user_id\n"+ 
				"from t_handplan\n"+ 
				"WHERE f_user_id IS NOT NULL\n"+ 
				"GROUP by f_user_id";
		SQLQuery query = session.createSQLQuery(sql);
		ScrollableResults rs = query.scroll();
		while(rs.next()){
			Object[] obj=rs.get();
			String userId=obj[0].toString();
			sql="SELECT t_userinfo.f_createfile_date\n" + 
					"FROM t_userinfo LEFT JOIN t_userfiles\n" + 
					"ON t_userinfo.f_userinfo_id = t_userfiles.f_userinfo_id\n" + 
					"WHERE t_userfiles.f_user_id = '"+userId+"'";
			ScrollableResults rs1=session.createSQLQuery(sql).scroll();
			// Only the first row is read; the account creation date bounds both the reading sum
			// and the purchase sums below.
			rs1.next();
			//开户时间
			Date cDate=(Date) rs1.get()[0];
			sql="SELECT * FROM\n" + 
					"(SELECT\n" + 
					"	f_hand_date\n" + 
					"FROM t_handplan WHERE\n" + 
					"f_user_id = '"+userId+"'\n" +
					"ORDER BY f_hand_date DESC)\n"+
					"WHERE rownum=1";
			//取最新的抄表日期
			ScrollableResults rs2=session.createSQLQuery(sql).scroll();
			rs2.next();
			Date lDate=(Date) rs2.get()[0];
			String createDate = new SimpleDateFormat("yyyy-MM-dd").format(cDate); 
			String lastDate = new SimpleDateFormat("yyyy-MM-dd").format(lDate); 
			// nvl makes a user with no readings since creation add 0 rather than null.
			sql="select nvl(sum(f_tablebase-f_last_tablebase),0) as gas from T_HANDPLAN \n"+
					"where  f_user_id='"+userId+"' and f_hand_date >= to_date('"+createDate+"','yyyy-MM-dd')";
			ScrollableResults rs3=session.createSQLQuery(sql).scroll();
			rs3.next();
			BigDecimal sumMeterBase=(BigDecimal) rs3.get()[0];
			//累计户内内部户抄表的量
			handSum=handSum.add(sumMeterBase);
			BigDecimal sumPregas=BigDecimal.ZERO;
			//如果最新的抄表日期跟有购气时间刚好一样
			sql="SELECT f_pregas FROM t_sellinggas\n" + 
					"WHERE f_user_id = '"+userId+"' AND f_operate_date = to_date('"+lastDate+"','yyyy-MM-dd') ";
			ScrollableResults rs4=session.createSQLQuery(sql).scroll();
			//得到当天购气表码
			if(rs4.next()){
				sql="SELECT sum(f_pregas) FROM t_sellinggas\n" + 
						"WHERE f_user_id = '"+userId+"' AND f_operate_date >= to_date('"+createDate+"','yyyy-MM-dd')\n"+
						"AND f_operate_date <= to_date('"+lastDate+"','yyyy-MM-dd hh24:mi:ss') ";
				ScrollableResults rs5=session.createSQLQuery(sql).scroll();
				rs5.next();
				//累计购气表码
				sumPregas=(BigDecimal) rs5.get()[0];
			}else{
				//表示找到lastDate前最近一天的购气日期表码
				sql="select * from \n"
					+ "(select to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date,f_pregas\n"
					+ "from t_sellinggas\n"
					+ "where f_user_id="+userId+"  AND f_operate_date < to_date('"+lastDate+"','yyyy-MM-dd') \n"
					+ "order by f_operate_date desc)\n"
					+ "where rownum=1\n"; 
				//表示找到lastDate后最近一天的购气日期表码
				sql+= "union ALL\n";
				sql+= "select * from \n";
				sql+= "(select to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date,f_pregas\n"
				+ "from t_sellinggas\n"
				+ "where f_user_id="+userId+"  AND f_operate_date > to_date('"+lastDate+"','yyyy-MM-dd') \n"
				+ "order by f_operate_date)\n"
				+ "where rownum=1";
				// The first row is taken as the last purchase before lastDate and a second row, if
				// present, as the first one after it.
				ScrollableResults rs5=session.createSQLQuery(sql).scroll();
				rs5.next();
				//前一购气时间
				Date beforeDate=(Date) rs5.get()[0];
				//前一购气表码
				BigDecimal beforePregas=(BigDecimal) rs5.get()[1];
				//后一购气时间
				Date afterDate;
				//后一购气表码
				BigDecimal afterPregas=BigDecimal.ZERO;
				if(rs5.next()){
					afterDate=(Date) rs5.get()[0];
					afterPregas=(BigDecimal) rs5.get()[1];
				}else{
					// With no later purchase, day1 equals day2, so smallPregas comes out as the
					// earlier amount, rounded to 2 places.
					afterDate = lDate;
					afterPregas = beforePregas;
				}
				//前一购气日期和后一购气日期差的天数
				BigDecimal day1=new BigDecimal(getSubDays(beforeDate, afterDate));
				//前一购气日期和最新抄表日期差的天数
				BigDecimal day2=new BigDecimal(getSubDays(beforeDate, lDate));
				//前一购气日期和最新抄表日期之间的购气表码累计
				BigDecimal smallPregas=afterPregas.divide(day1, 2, BigDecimal.ROUND_HALF_UP).multiply(day2);
				
				// smallPregas above prorates the later purchase up to the reading. Example:
				// earlier purchase Mar 1, later one of 60 on Mar 31, reading Mar 11 give day1 30,
				// day2 10, 60/30 × 10 = 20.00; it is added to the purchases through beforeDate
				// summed here.
				sql="SELECT sum(f_pregas) FROM t_sellinggas\n" + 
						"WHERE f_user_id = '"+userId+"' AND f_operate_date >= to_date('"+createDate+"','yyyy-MM-dd')\n"+
						"AND f_operate_date <= to_date('"+new SimpleDateFormat("yyyy-MM-dd").format(beforeDate)+"','yyyy-MM-dd hh24:mi:ss') ";
				ScrollableResults rs6=session.createSQLQuery(sql).scroll();
				rs6.next();
				BigDecimal mostPregas=(BigDecimal) rs6.get()[0];
				sumPregas=mostPregas.add(smallPregas);
			}
			//累计气表购气的量
			gasSum=gasSum.add(sumPregas);
		}
		session.close();
	}

	private void addBuyGas(String userId, Date start, Date end, BigDecimal hand) {
		// Skips segments of users that order before this one and this user's segments that end
		// before the interval starts. The initial segment has an empty userId, which orders first,
		// so the first call pulls the first real segment.
		while (segment != null
				&& (segment.userId.compareTo(userId) < 0 || (segment.userId
						.equals(userId) && segment.end.compareTo(start) == -1))) {
			segment = getSegment();
		}

		// A segment is used while it belongs to this user and starts before the reading interval
		// ends; one that runs past the interval's end is kept for the next interval.
		while (segment != null && segment.userId.compareTo(userId) == 0
				&& segment.start.compareTo(end) == -1) {
			addBuyAndHand(userId, start, end, hand);
			// A segment ending exactly at the interval end counts as used up, so the cursor moves
			// on to the next one.
			if (segment.end.compareTo(end) == 1) {
				break;
			}
			segment = getSegment();
		}
	}

	/** 根据时间来计算买了多少气 */
	public void addBuyAndHand(String userId, Date start, Date end,
			BigDecimal hand) {
		// 信息段与抄表段的左边时间
		Date left = start;
		if (segment.start.compareTo(start) == 1) {
			left = segment.start;
		}
		// 信息段与抄表段的右边时间
		Date right = end;
		if (segment.end.compareTo(end) == -1) {
			right = segment.end;
		}
		// 计算信息段与抄表段的有效天数
		BigDecimal days = new BigDecimal(getSubDays(left, right));
		// 信息段总天数
		BigDecimal buyDays = new BigDecimal(getSubDays(segment.start,
				segment.end));
		// Both amounts are spread per day and scaled by the same overlap. Example: reading Jan
		// 1–31 with 60 read, segment Jan 10–Feb 9 of 30: overlap 21, buy 30/30 × 21 = 21.00, read
		// 60/30 × 21 = 42.00. Two readings of one user on the same day make handDays 0, and the
		// division throws ArithmeticException.
		BigDecimal handDays = new BigDecimal(getSubDays(start, end));
		// 当前区间的买量
		BigDecimal buy = segment.gas.divide(buyDays, 2, BigDecimal.ROUND_HALF_UP).multiply(days);
		gasSum = gasSum.add(buy);
		// 当前区间的户内量
		BigDecimal read = hand.divide(handDays, 2, BigDecimal.ROUND_HALF_UP).multiply(days);
		handSum = handSum.add(read);
	}

	/** 根据时间来计算买了多少气 */
	public BigDecimal getBuyGas(Date start, Date end, Date segStart,
			Date segEnd, BigDecimal gas) {
		// 信息段与抄表段的左边时间
		Date left = start;
		// Uses the same overlap proration as addBuyAndHand, but returns the share instead of
		// adding it to the shared totals.
		if (segStart.compareTo(start) == 1) {
			left = segStart;
		}
		// 信息段与抄表段的右边时间
		Date right = end;
		if (segEnd.compareTo(end) == -1) {
			right = segEnd;
		}
		// 计算信息段与抄表段的有效天数
		BigDecimal days = new BigDecimal(getSubDays(left, right));
		// 信息段总天数
		BigDecimal buyDays = new BigDecimal(getSubDays(segStart, segEnd));
		// 当前区间的买量
		BigDecimal buy = gas.divide(buyDays, 2, BigDecimal.ROUND_HALF_UP).multiply(days);
		return buy;
	}

	/**
	 * 计算start与end间隔的天数
	 * 
	 * @param start
	 * @param end
	 */
	public int getSubDays(Date start, Date end) {
		// Whole days between the two instants, truncated toward zero, and negative when end comes
		// first. Example: Jan 1 00:00 to Jan 2 12:00 gives 1.
		long nd = 1000 * 24 * 60 * 60;
		long diff = end.getTime() - start.getTime();
		return (int) (diff / nd);
	}

	/** 创建气量和抄表纪录查询 */
	public ScrollableResults createBuyResultset() {
		// The session and cursor are left open because getSegment keeps reading buyResultset after
		// this returns; closeBuySession has to follow.
		buySession = sessionFactory.openSession();
		String buySql = "select * from (\n"
				+ "	select f_user_id, to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date, sum(f_pregas) f_pregas\n"
				+ "	 from t_sellinggas\n"
				+ "	group BY f_user_id, to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd')\n" + ") t_gas\n"
				+ "ORDER BY f_user_id, f_operate_date";
		SQLQuery buyQuery = buySession.createSQLQuery(buySql);
		buyResultset = buyQuery.scroll();
		return buyResultset;
	}

	/** 关闭查询 */
	public void closeBuySession() {
		buySession.close();
	}

	/**
	 * 根据存入的信息，再执行一条
	 */
	public BuySegment getSegment() {
		// 买量
		while (buyResultset.next()) {
			Object[] obj = buyResultset.get();
			String cUserId = obj[0].toString();
			Date doDate = (Date) obj[1];
			BigDecimal buyGas = (BigDecimal) obj[2];
			// A row of the same user closes a segment that runs from the previous purchase date to
			// this one and carries the previous amount; this row's amount waits in preGas for the
			// next segment.
			if (segment.userId.equals(cUserId)) {
				segment.start = segment.end;
				segment.end = doDate;
				segment.gas = segment.preGas;
				segment.preGas = buyGas;
				return segment;
			} else {
				// A user's first row only records its date and amount and reading goes on, so a
				// user with a single purchase yields no segment.
				segment.userId = cUserId;
				segment.end = doDate;
				segment.preGas = buyGas;
			}
		}
		// A null segment stops both loops in addBuyGas for every later interval.
		segment = null;
		return null;
	}

	/**
	 * 信息段类
	 */
	public class BuySegment {
		// 当前户的编号
		public String userId = "";
		// 买气开始日期
		public Date start;
		// 买气结束日期
		public Date end;
		// 结束日期的买量
		public BigDecimal preGas;
		// 开始日期的买量
		public BigDecimal gas;

		/**
		 * 打印输出日志
		 */
		@Override
		public String toString() {
			JSONObject result = new JSONObject();
			result.put("userId", userId);
			result.put("start", start);
			result.put("end", end);
			result.put("preGas", preGas);
			result.put("gas", gas);
			return result.toString();
		}

		public void set(String userId, Date start, Date end, BigDecimal gas) {
			this.userId = userId;
			this.start = start;
			this.end = end;
			this.gas = gas;
		}

	}
}
