/*
 * Exposes two POST endpoints under usegas that report a meter's gas usage, either for one month by
 * day or for one year by month. Each reads meterNo and a period string from a JSON body, runs the
 * query getUseGasByTime1 through sqlServer, passes the rows to the logic ProcessingDataByUseGas1
 * through logicServer, and wraps the returned array in a JSON reply with echoCode and echoDes.
 */
package com.telvalia.rs;

import com.telvalia.logic.LogicServer;
import com.telvalia.sql.SqlServer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Path("usegas")
@Component
@Transactional
public class GasConsumptionInterface {

	@Autowired
	SqlServer sqlServer;

	@Autowired
	LogicServer logicServer;

	/**
	 * 查询本月用气明细
	 */
	@POST
	@Path("month")
	public String getMonthGas(String obj, @Context HttpServletRequest request) {

		JSONObject result = new JSONObject();

		try {
			// 参数
			JSONObject param = new JSONObject(obj);
			// get throws if the key is absent, and the cast throws if the value is not a string,
			// such as a number; both land in the catch below.
			String meterNo = (String) param.get("meterNo");
			String month = (String) param.get("month");

			// 用气表
			JSONObject data = new JSONObject();

			data.put("meterNo", meterNo);
			data.put("f_date", month);
			// groupname picks the bucket and wherename the period that f_date is matched against:
			// here daily totals within the given month.
			data.put("groupname", "day");
			data.put("wherename", "month");

			JSONObject params = new JSONObject();
			// The query reads its arguments nested under the data key.
			params.put("data", data);
			JSONArray jsonArray = sqlServer.query("getUseGasByTime1", params);

			// 逻辑 整理数据
			JSONObject json = new JSONObject();
			json.put("data", jsonArray);
			Object ob = logicServer.run("ProcessingDataByUseGas1", json);
			System.out.println("result:" + ob);
			if (ob != null) {
				// The logic result must be a JSONArray; any other non-null type fails the cast and
				// reaches the catch.
				JSONArray details = (JSONArray) ob;
				result.put("echoCode", "0000");
				result.put("echoDes", "响应成功！");
				result.put("usageDetail", details);
			} else {
				// A null result is answered as a normal reply with code 9004, not as an exception.
				result.put("echoCode", "9004");
				result.put("echoDes", "服务应用编号对应租户编号为空!");
			}

		} catch (Exception e) {
			// Every failure, including a missing meterNo or month, becomes an unchecked exception
			// with the original cause; under @Transactional that rolls the transaction back.
			throw new RuntimeException("运行异常，请查看后台打印日志！", e);
		}

		return result.toString();
	}
	 /**
     *
     * 用气量查询
     */
    @POST
    @Path("year")
    public String getYearGas(String obj, @Context HttpServletRequest request){
        JSONObject result = new JSONObject();

        try {

            //参数
            JSONObject param = new JSONObject(obj);
            String meterNo = (String)param.get("meterNo");
            String year= (String)param.get("year");

            //用气表
            JSONObject data = new JSONObject();

            data.put("meterNo",meterNo);
            data.put("f_date",year);
            // Same query as getMonthGas, but it buckets by month within the given year.
            data.put("groupname","month");
	        data.put("wherename", "year");

            JSONObject params = new JSONObject();
            params.put("data",data);
            JSONArray jsonArray = sqlServer.query("getUseGasByTime1",params);

            //逻辑 整理数据
            JSONObject json = new JSONObject();
            json.put("data", jsonArray);
            Object ob = logicServer.run("ProcessingDataByUseGas1", json);
            System.out.println("result:"+ob);
            if(ob!=null)
            {
                JSONArray details = (JSONArray) ob;
                result.put("echoCode", "0000");
                result.put("echoDes", "响应成功！");
                result.put("usageDetail", details);
            }
            else{
                result.put("echoCode", "9004");
                result.put("echoDes", "服务应用编号对应租户编号为空!");
            }

        } catch (Exception e)
        {
            // Failures are answered as in getMonthGas.
            e.printStackTrace();
            throw new RuntimeException("运行异常，请查看后台打印日志！", e);
        }
        return result.toString();
    }

}
