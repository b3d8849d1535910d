/*
 * Estimates gas use from purchase rows in t_sellinggas and meter readings in t_handplan, both read
 * through Hibernate scrollable native queries ordered by user and date. Purchases are summed per
 * user per day, and each purchase is spread evenly over the days until that user's next purchase.
 * getAllGas turns this into a total for a date window, extrapolating past each user's last
 * purchase. getFixedNum walks the readings and the purchases in step, apportions both by
 * overlapping days, and returns read gas divided by purchased gas. That walk keeps its cursor,
 * segment and sums in fields of this singleton, so getFixedNum is synchronized and resets them
 * first.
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
 * 记录投料量相关的方法
 */
@Singleton
@Component
@Path("BuySub")
public class BuySubService {
	
	@Autowired
	public SessionFactory sessionFactory;
	/**
	 * Session and cursor for the purchase query, opened by createBuyResultset, read by getSegment
	 * and closed by closeBuySession; they stay open for a whole getFixedNum call.
	 */
	private Session buySession;
	private ScrollableResults buyResultset;
	
	/**
	 * The purchase interval the reading walk is currently at; getSegment rewrites it in place and
	 * sets it to null when the purchase rows run out.
	 */
	BuySegment segment = new BuySegment();
	
	/**
	 * 统计整个表的投料量
	 * @return
	 */
	public BigDecimal getAllGas(Date start,Date end){
		
		// Each user's rows arrive in date order, and two consecutive purchase days form an
		// interval holding the earlier day's amount, which getBuyGas spreads evenly and clips to
		// the window from start to end.
		BigDecimal result=BigDecimal.ZERO;
		Session session=sessionFactory.openSession();
		String sql="select * from (\n"+
				"\tselect f_user_id, to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date, sum(f_pregas) f_pregas\n"+
				"\t from t_sellinggas\n"+
				"\tgroup BY f_user_id,to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd')\n"+
				") t_gas\n"+
				"ORDER BY f_user_id, f_operate_date";
		SQLQuery query=session.createSQLQuery(sql);
		ScrollableResults rs=query.scroll();
		
		// cUserId, cNum and cDate hold the previous row; cSumNum sums a user's purchase amounts
		// except the latest, and cStart is that user's first purchase day.
		String cUserId="";
		BigDecimal cSumNum=null;
		Date cStart=null;
		BigDecimal cNum=null;
		Date cDate=null;
		while(rs.next()){
			Object[] obj=rs.get();
			String userId=obj[0].toString();
			Date doDate=(Date)obj[1];
			BigDecimal num=(BigDecimal)obj[2];
			if(!userId.equals(cUserId)){
				if(!cUserId.equals("")){
					// When the user changes, the previous user's last purchase is extrapolated up
					// to end, from the later of that purchase and start. The rate is the average
					// of cSumNum over the days since the first purchase, or a flat 2 per day when
					// cSumNum is still null.
					if(cDate.compareTo(end)==-1){
						if(cSumNum!=null){
							BigDecimal gas=getRemainGas(cStart, cSumNum, cDate, start, end);
							result=result.add(gas);
						}else{
							BigDecimal gas=getRemainGas(cDate, start, end, new BigDecimal(2));
							result=result.add(gas);
						}
					}
				}
				// For a new user the first row only sets cStart and becomes the previous row.
				cSumNum=null;
				cStart=doDate;
			}else{
				// Only intervals that overlap the window are counted, so the clipped day count is
				// not negative. Example: 30 bought Jan 1, next purchase Jan 31, window Jan 11 to
				// Mar 1 gives 30/30 = 1.00 per day times 20 days = 20.
				if(doDate.compareTo(start)>=0&&cDate.compareTo(end)<=0){
					BigDecimal gas=getBuyGas(start,end,cDate,doDate,cNum);
					result=result.add(gas);
				}
				if(cSumNum==null){
					cSumNum=cNum;
				}else{
					cSumNum=cSumNum.add(cNum);
				}
			}
			cUserId=userId;
			cNum=num;
			cDate=doDate;
		}
		// The last user's last purchase is extrapolated the same way.
		if(!cUserId.equals("")&&cDate.compareTo(end)==-1){
			result=result.add(cSumNum!=null ? getRemainGas(cStart, cSumNum, cDate, start, end) : getRemainGas(cDate, start, end, new BigDecimal(2)));
		}
		
		session.close();
		
		return result;
	}
	/**
	 * Flat-rate extrapolation of val per day from the later of segEnd and from up to end. Example:
	 * last purchase Mar 1, from Mar 10, end Mar 20, val 2 gives 10 days times 2 = 20.
	 */
	private BigDecimal getRemainGas(Date segEnd,Date from,Date end,BigDecimal val){
		BigDecimal days=new BigDecimal(getSubDays(segEnd.compareTo(from)<0?from:segEnd,end));
		return val.multiply(days);
	}
	/**
	 * Averages sumGas over the days from start to segEnd, then applies that daily rate to the days
	 * from the later of segEnd and from up to end.
	 */
	private BigDecimal getRemainGas(Date start,BigDecimal sumGas,Date segEnd,Date from,Date end){
		BigDecimal days=new BigDecimal(getSubDays(start,segEnd));
		// The average to 2 decimal places. Rows are summed per day, so start and segEnd, the
		// first and last purchase days of a user with two or more, are at least a day apart.
		BigDecimal aver=sumGas.divide(days, 2, BigDecimal.ROUND_HALF_UP);
		
		// Example: 40 over Jan 1 to Jan 21 is 2.00 per day; with from Jan 11 and end Jan 31 the
		// span runs Jan 21 to Jan 31, 10 days, giving 20.
		days=new BigDecimal(getSubDays(segEnd.compareTo(from)<0?from:segEnd,end));
		return aver.multiply(days);
	}
	
	/**
	 * These are fields of a singleton; getFixedNum resets them at the start of each call.
	 */
	BigDecimal gasSum=BigDecimal.ZERO;
	BigDecimal handSum=BigDecimal.ZERO;
	
	/**
	 * 获取投料量
	 * 投料量 = 抄表底数/系统采购量
	 * 抄表底数=f_tablebase - f_last_tablebase
	 * @return
	 */
	@POST
	@Path("getFixedNum")
	public synchronized BigDecimal getFixedNum(){
		// A fresh segment with an empty userId, so the first addBuyGas call pulls rows from the
		// new cursor before using it.
		segment=new BuySegment();
		gasSum=BigDecimal.ZERO;
		handSum=BigDecimal.ZERO;
		//统计总的投料量
		createBuyResultset();
		// The finally block closes the purchase session even if the reading walk throws.
		try {
			getInnerFixedNum();
		} finally {
			closeBuySession();
		}
		
		if(gasSum.signum()!=0){
			// The ratio to 4 decimal places. With no purchased gas the ratio is 1.
			BigDecimal result=handSum.divide(gasSum, 4, BigDecimal.ROUND_HALF_UP);
			return result;
		}
		
		return BigDecimal.ONE;
	}
	
	/**
	 * Each reading after a user's first yields the meter difference since the previous reading,
	 * passed with that reading interval to addBuyGas. Readings come in the same user order as the
	 * purchase cursor, so segments are only consumed forward. Example: 100 on Jan 1 then 130 on
	 * Jan 31 gives 30 over Jan 1 to Jan 31.
	 */
	public void getInnerFixedNum() {
		Session session = sessionFactory.openSession();
		String sql = "select f_user_id, f_hand_date, f_tablebase\n"+
				" from t_handplan\n"+
				"ORDER BY f_user_id, f_hand_date";
		SQLQuery query = session.createSQLQuery(sql);
		ScrollableResults rs = query.scroll();

		String cUserId = "";
		BigDecimal cNum = null;
		Date cDate = null;
		while (rs.next()) {
			Object[] obj = rs.get();
			String userId = obj[0].toString();
			Date doDate = (Date) obj[1];
			BigDecimal num = (BigDecimal) obj[2];
			if (!userId.equals(cUserId)) {
				cUserId = userId;
			} else {
				BigDecimal hand = num.subtract(cNum);
				addBuyGas(cUserId, cDate, doDate, hand);
			}
			cNum = num;
			cDate = doDate;
		}

		session.close();
	}
	
	private void queryRecord(){
		Session session=sessionFactory.openSession();
		
		String sql="select f_user_id\n"+
"from t_handplan\n"+
"WHERE f_user_id IS NOT NULL\n"+
"GROUP by f_user_id";
		SQLQuery query=session.createSQLQuery(sql);
		ScrollableResults rs=query.scroll();
		while(rs.next()){
			Object[] obj=rs.get();
			String userId=obj[0].toString();
			/************************开户时间**********************/
			sql="SELECT t_userinfo.f_createfile_date"+
" FROM t_userinfo LEFT JOIN t_userfiles"+
" ON t_userinfo.f_userinfo_id = t_userfiles.f_userinfo_id"+
" WHERE t_userfiles.f_user_id = '"+userId+"'";
			ScrollableResults rs1 = session.createSQLQuery(sql).scroll();
			rs1.next();
			Date cDate=(Date)rs1.get()[0];
			/************************用户的最后集抄日期**********************/
			sql="SELECT * FROM\n"+
"(SELECT\n"+
"\tf_hand_date\n"+
"FROM t_handplan WHERE\n"+
"f_user_id = '"+userId+"'\n"+
"ORDER BY f_hand_date DESC)\n"+
"WHERE rownum=1";
			ScrollableResults rs2=session.createSQLQuery(sql).scroll();
			rs2.next();
			Date lDate=(Date)rs2.get()[0];
			
			String createDate=new SimpleDateFormat("yyyy-MM-dd").format(cDate);
			String lastDate=new SimpleDateFormat("yyyy-MM-dd").format(lDate);
			
			/************************计算抄表底数**********************/
			sql="select nvl(sum(f_tablebase-f_last_tablebase),0) as gas from T_HANDPLAN \n" +
					"where  f_user_id='"+userId+"' and f_hand_date >= to_date('"+createDate+"','yyyy-MM-dd')";
			ScrollableResults rs3=session.createSQLQuery(sql).scroll();
			rs3.next();
			BigDecimal sumMeterBase=(BigDecimal)rs3.get()[0];
			handSum=handSum.add(sumMeterBase);
			
			/************************计算表要气**********************/
			BigDecimal sumPregas=BigDecimal.ZERO;
			
			sql="SELECT f_pregas FROM t_sellinggas"+
" WHERE f_user_id = '"+userId+"' AND f_operate_date = to_date('"+lastDate+"','yyyy-MM-dd') ";
			ScrollableResults rs4=session.createSQLQuery(sql).scroll();
			if(rs4.next()){
				sql="SELECT sum(f_pregas) FROM t_sellinggas"+
" WHERE f_user_id = '"+userId+"' AND f_operate_date >= to_date('"+createDate+"','yyyy-MM-dd')"+
" AND f_operate_date <= to_date('"+lastDate+"','yyyy-MM-dd hh24:mi:ss') ";
				ScrollableResults rs5=session.createSQLQuery(sql).scroll();
				rs5.next();
				
				sumPregas=(BigDecimal)rs5.get()[0];

			}else{
				sql="select * from "+
"(select to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date,f_pregas"+
" from t_sellinggas"+
" where f_user_id="+userId+"  AND f_operate_date < to_date('"+lastDate+"','yyyy-MM-dd') \n" +
" order by f_operate_date desc)"+
" where rownum=1" +
" union ALL"+
" select * from "+
"(select to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date,f_pregas"+
" from t_sellinggas"+
" where f_user_id="+userId+"  AND f_operate_date > to_date('"+lastDate+"','yyyy-MM-dd') \n" +
" order by f_operate_date)"+
" where rownum=1";
				ScrollableResults rs5=session.createSQLQuery(sql).scroll();
				
				rs5.next();
				Date beforeDate=(Date)rs5.get()[0];
				BigDecimal beforePregas=(BigDecimal)rs5.get()[1];
				Date afterDate;
				BigDecimal afterPregas=BigDecimal.ZERO;
				if(rs5.next()){
					afterDate=(Date)rs5.get()[0];
					afterPregas=(BigDecimal)rs5.get()[1];
				}else{
					afterDate=lDate;
					afterPregas=beforePregas;
				}
				BigDecimal day1=new BigDecimal(getSubDays(beforeDate, afterDate));
				BigDecimal day2=new BigDecimal(getSubDays(beforeDate, lDate));
				BigDecimal smallPregas=afterPregas.divide(day1,2,BigDecimal.ROUND_HALF_UP).multiply(day2);
				
				sql="SELECT sum(f_pregas) FROM t_sellinggas"+
" WHERE f_user_id = '"+userId+"' AND f_operate_date >= to_date('"+createDate+"','yyyy-MM-dd')"+
" AND f_operate_date <= to_date('"+new SimpleDateFormat("yyyy-MM-dd").format(beforeDate)+"','yyyy-MM-dd hh24:mi:ss') ";
				ScrollableResults rs6=session.createSQLQuery(sql).scroll();
				
				rs6.next();
				BigDecimal mostPregas=(BigDecimal)rs6.get()[0];
				
				sumPregas=mostPregas.add(smallPregas);
			}
			gasSum=gasSum.add(sumPregas);
		}
		
		session.close();
	}
	
	/**
	 * Merge step: first skips segments of users ordered before userId or ending before the reading
	 * starts, then apportions each of this user's segments that start before the reading ends.
	 */
	private void addBuyGas(String userId, Date start, Date end, BigDecimal hand) {

		// 如果拿到的流程段落是不符合的，则找到新的流程段落，或者直接返回
		while (segment != null
				&& ((segment.userId.compareTo(userId) < 0) || (segment.userId
						.equals(userId) && segment.end.compareTo(start) == -1))) {
			segment = getSegment();
		}

		while (segment != null && segment.userId.compareTo(userId) == 0 && segment.start.compareTo(end) == -1) {
			addBuyAndHand(userId, start, end, hand);
			// A segment that runs past this reading interval is kept for the next one.
			if (segment.end.compareTo(end) == 1) {
				break;
			}
			segment=getSegment();
		}
		
		
	}
	
	/**
	 * 按当前购气段与抄表段重叠的天数，分摊累加购气量和抄表量
	 * @param userId
	 * @param start
	 * @param end
	 * @param hand
	 */
	public void addBuyAndHand(String userId,Date start,Date end,BigDecimal hand){
		
		// The overlap runs from the later start to the earlier end. Example: segment Jan 1 to Jan
		// 31 with 60 (2.00 per day), reading Jan 21 to Feb 10 with 40 (2.00 per day); the overlap
		// Jan 21 to Jan 31 is 10 days, adding 20 to gasSum and 20 to handSum.
		Date left=start;
		if(segment.start.compareTo(start)==1){
			left=segment.start;
		}
		Date right=end;
		if(segment.end.compareTo(end)==-1){
			right=segment.end;
		}
		
		BigDecimal days=new BigDecimal(getSubDays(left, right));
		
		BigDecimal buyDays = new BigDecimal(getSubDays(segment.start, segment.end));
		BigDecimal handDays = new BigDecimal(getSubDays(start, end));
		
		// Daily rates are rounded to 2 places before multiplying, so 10 over 3 days gives 3.33 per
		// day and 9.99 for all 3.
		BigDecimal buy = segment.gas.divide(buyDays, 2, BigDecimal.ROUND_HALF_UP).multiply(days);
		gasSum = gasSum.add(buy);
		
		BigDecimal read = hand.divide(handDays, 2, BigDecimal.ROUND_HALF_UP).multiply(days);
		handSum = handSum.add(read);
	}

	/**
	 * Same clipping and per-day rounding as addBuyAndHand, but for an interval passed in,
	 * returning the share instead of adding it to the fields.
	 */
	public BigDecimal getBuyGas(Date start, Date end, Date segStart,
			Date segEnd, BigDecimal gas) {

		Date left = start;
		if (segStart.compareTo(start) == 1) {
			left = segStart;
		}
		Date right = end;
		if (segEnd.compareTo(end) == -1) {
			right = segEnd;
		}

		BigDecimal days = new BigDecimal(getSubDays(left, right));

		BigDecimal buyDays = new BigDecimal(getSubDays(segStart, segEnd));
		
		BigDecimal buy = gas.divide(buyDays, 2, BigDecimal.ROUND_HALF_UP).multiply(days);

		return buy;
	}

	/**
	 * 计算两个Date之间的天数
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @return
	 */
	public int getSubDays(Date start, Date end) {
		// Whole days between the two instants, truncated toward zero: 36 hours gives 1, and an end
		// before start gives a negative count.
		long nd = 1000 * 24 * 60 * 60;

		// 获得两个时间的毫秒时间差异
		long diff = end.getTime() - start.getTime();
		// 计算差多少天
		return (int) (diff / nd);
	}
	
	
	/**
	 * Must run before getSegment and be paired with closeBuySession, since the cursor reads
	 * through the open session. The query is the same per-user, per-day purchase sum that
	 * getAllGas uses.
	 */
	public ScrollableResults createBuyResultset(){
		buySession = sessionFactory.openSession();

		String buySql = "select * from (\n"
				+ "\tselect f_user_id, to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd') f_operate_date, sum(f_pregas) f_pregas\n"
				+ "\t from t_sellinggas\n" + "\tgroup BY f_user_id, to_date(to_char(f_operate_date,'yyyy-mm-dd'),'yyyy-mm-dd')\n"
				+ ") t_gas\n" + "ORDER BY f_user_id, f_operate_date";

		SQLQuery buyQuery = buySession.createSQLQuery(buySql);
		buyResultset = buyQuery.scroll();
		return buyResultset;
	}
	
	public void closeBuySession(){
		buySession.close();
	}
	
	/**
	 * On a row for a new user it only records that day as end and its amount as preGas, then reads
	 * on; on a row for the same user it moves end to start, the stored amount into gas and the new
	 * amount into preGas. Example: rows A Jan 1 60 then A Jan 31 20 return A, Jan 1 to Jan 31, gas
	 * 60.
	 */
	public BuySegment getSegment() {

		while (buyResultset.next()) {
			Object[] obj = buyResultset.get();
			String cUserId = obj[0].toString();
			Date doDate = (Date) obj[1];
			BigDecimal buyGas = (BigDecimal) obj[2];
			
			if (segment.userId.equals(cUserId)) {
				segment.start = segment.end;
				segment.end = doDate;
				segment.gas = segment.preGas;
				segment.preGas = buyGas;
				
				return segment;
			}
			
			segment.userId=cUserId;
			segment.end=doDate;
			segment.preGas=buyGas;
		}
		
		// With the cursor exhausted, segment becomes null, which ends both loops in addBuyGas.
		segment = null;
		return null;
	}
	
	
	/**
	 * 表示两段购气记录之间的关系，包含 用户编号，前段结束日期，开始日期，后段开始日期，气量
	 */
	public class BuySegment {
		/**
		 * userId and end describe the latest purchase read, preGas its amount not yet spread;
		 * start and gas describe the finished interval that ends at end.
		 */
		public String userId;
		public Date start;
		public Date end;
		public BigDecimal preGas;
		public BigDecimal gas;

		public BuySegment() {
			this.userId = "";
		}

		@Override
		public String toString() {
			// JSON form of the fields; JSONObject.put drops a key whose value is null.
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
