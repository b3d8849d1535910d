/*
 * Takes a batch request naming a logic routine and gets its rows either from the request body or
 * by running a named SQL mapping. It then queues one task per row on a static thread pool, and
 * each task calls logicService.xtSave with that row. The POST methods answer 200 once the tasks
 * are queued, so per-row outcomes, failures and completion reach only the log. Tasks of one batch
 * share the parsed data object, a countData object and two atomic counters.
 */
package com.telvalia.rs;

import com.telvalia.sql.SqlMapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 批量执行业务流程，提供两种方法
 * 1、sqlResult
 * 2、sqlName
 * <p>
 * 数据：
 * 1、sqlResult: {logicParams: xxx, params:sqlResult}
 * 2、sqlName:   {logicParams: xxx, sqlParams}
 */
@Path("ReadMeterBusiness")
@Component
public class ReadMeterBatchBusinessService {

    private static final Logger LOGGER = Logger.getLogger(ReadMeterBatchBusinessService.class);

    @Autowired
    private SqlService sqlService;

    @Autowired
    private LogicService logicService;

    /**
     * One pool serves every batch of every request, with one thread more than the core count;
     * newFixedThreadPool queues extra tasks without limit, so rows of concurrent batches
     * interleave.
     */
    private static final Integer processors = Runtime.getRuntime().availableProcessors();
    private static final ExecutorService executorService = Executors.newFixedThreadPool(processors + 1);

    @POST
    @Path("batchRun/{logicName}")
    public Response batchRunByResult(@PathParam("logicName") String logicName, String values, @Context HttpServletRequest request) {
        JSONObject params = new JSONObject(values);
        // getJSONArray throws if params is absent or not an array, before any task is queued; the
        // whole body, not just this array, becomes the shared data object.
        JSONArray sqlResult = params.getJSONArray("params");
        doBusinessBySqlResult(logicName, values, sqlResult, request);
        return Response.ok().build();
    }

    @POST
    @Path("batchRun/{logicName}/{sqlName}")
    public Response batchRunByName(@PathParam("logicName") String logicName, @PathParam("sqlName") String sqlName, String values, @Context HttpServletRequest request) {
        JSONObject params = new JSONObject(values);
        // doBusiness parses logicParams as a JSON object, so it must hold one; sqlParams stays a
        // string that getSqlResult wraps under a data key.
        String logicParams = String.valueOf(params.get("logicParams"));
        String sqlParams = String.valueOf(params.get("sqlParams"));
        doBusinessBySqlName(logicName, logicParams, sqlName, sqlParams, request);
        return Response.ok().build();
    }

    private void doBusinessBySqlResult(String logicName, String values, JSONArray sqlResult, HttpServletRequest request) {
        doBusiness(logicName, values, sqlResult, null, null, request);
    }

    private void doBusinessBySqlName(String logicName, String values, String sqlName, String sqlParams, HttpServletRequest request) {
        doBusiness(logicName, values, null, sqlName, sqlParams, request);
    }

    private void doBusiness(String logicName, String values, JSONArray sqlResult, String sqlName, String sqlParams, HttpServletRequest request) {
        JSONObject data = new JSONObject(values);
        LOGGER.info("======\u5f00\u59cb\u6267\u884c\u6279\u91cf[" + logicName + "]\u4e1a\u52a1\u6d41\u7a0b======");
        // 采用何种方式获取sql结果
        JSONArray resultArray;
        // A non-null sqlName wins over sqlResult; a missing mapping yields null and reaches the
        // no-data log below, while a failing query throws on the request thread before any task
        // runs.
        if (sqlName != null) {
            resultArray = getSqlResult(sqlName, sqlParams);
        } else {
            resultArray = sqlResult;
        }
        // 获取sql结果，并执行业务流程
        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);
            // current numbers progress lines in the order tasks finish their logic, not by row
            // position; finished counts every task, failed or not.
            AtomicInteger current = new AtomicInteger(1);
            AtomicInteger finished = new AtomicInteger(0);
            resultArray.forEach(item -> executorService.execute(() -> {
                try {
                    // data is shared by all tasks, so put and read back together
                    JSONObject object;
                    synchronized (data) {
                        data.put("object", item);
                        // getJSONObject throws if the row is not a JSON object; the catch below
                        // logs that, but errorCount stays unchanged because only runLogic raises
                        // it.
                        object = data.getJSONObject("object");
                    }
                    runLogic(logicName, object, request, countData);
                    LOGGER.info("======\u4e1a\u52a1\u6d41\u7a0b[" + logicName + "]\u6279\u91cf\u6267\u884c\u4e2d\uff1a" + "\u603b\u6570\uff1a" + countData.getInt("total") + ", \u5f53\u524d\uff1a" + current.getAndIncrement() + "=======");
                } catch (Exception e) {
                    LOGGER.error(e);
                } finally {
                    // The batch ends when its last item has run.
                    if (finished.incrementAndGet() == countData.getInt("total")) {
                        LOGGER.info("======\u4e1a\u52a1\u6d41\u7a0b[" + logicName + "]\u6279\u91cf\u6267\u884c\u7ed3\u675f\uff0c\u9519\u8bef\u6570\uff1a" + countData.getInt("errorCount") + "=======");
                    }
                }
            }));
        } else {
            LOGGER.info("======\u4e1a\u52a1\u6d41\u7a0b[" + logicName + "]\u6279\u91cf\u6267\u884c\u672a\u6267\u884c\uff1a\u6ca1\u6709\u9700\u8981\u8f6e\u8be2\u7684\u6570\u636e");
        }
    }

    private JSONArray getSqlResult(String sqlName, String sqlData) {
        if (SqlMapper.getSql(sqlName) == null) {
            LOGGER.info("\u672a\u627e\u5230\u540d\u4e3a\u3010" + sqlName + "\u3011\u7684SQL\u6620\u5c04\u6587\u4ef6");
            return null;
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("data", sqlData);
                // The mapping runs with fixed arguments 1 and 9999999, and its result must parse
                // as a JSON array; any failure is rethrown unchecked, so the POST fails instead of
                // answering 200.
                return new JSONArray(sqlService.txExecute(sqlName, 1, 9999999, params.toString()));
            } catch (Exception e) {
                LOGGER.error("\u51fa\u73b0\u5f02\u5e38\uff1a", e);
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Failures are logged and counted rather than rethrown, and the count is locked because tasks
     * update it concurrently. The tasks run after the response has gone out, when the request may
     * already serve another call, so the logic runs without it.
     */
    private void runLogic(String logicName, JSONObject data, HttpServletRequest request, JSONObject countData) {
        try {
            logicService.xtSave(logicName, data.toString());
        } catch (Exception e) {
            LOGGER.error(logicName, e);
            synchronized (countData) {
                int errorCount = countData.getInt("errorCount") + 1;
                countData.put("errorCount", errorCount);
            }
        }
    }
}
