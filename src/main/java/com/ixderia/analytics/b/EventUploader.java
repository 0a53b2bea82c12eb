/*
 * Queues analytics event records in a local store and uploads them in small batches to a
 * configured server. The constructor starts a single-threaded scheduler that calls checkAndUpload
 * at a fixed delay. That method checks permissions and connectivity, then hands the upload to a
 * lazily created single-thread executor, which addEvent also uses for saves, so saves and uploads
 * run one at a time on that thread. An upload loads the last five stored records and wraps them
 * with device fields in a JSON payload. It posts the payload Base64-encoded as a form field and,
 * when the server answers with resultCode 2000, raises the daily count and removes the sent
 * records from the store.
 */
package com.ixderia.analytics.b;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixderia.analytics.a.EventRecord;

public class EventUploader {
    static final String TAG = EventUploader.class.getSimpleName();
    /**
     * Created on first use by ensureExecutor; being single-threaded, queued saves and uploads
     * never overlap.
     */
    private ExecutorService executor;
    LocalEventStore store = null;
    Context context;
    ScheduledExecutorService scheduler;

    public EventUploader(Context context) {
        this.context = context;
        this.store = new LocalEventStore(context);
        DeviceInfo.init(context);
        int interval = AppConfig.UPLOAD_INTERVAL;
        // In debug mode the scheduler fires every 4 seconds instead of the configured interval.
        if (AppConfig.DEBUG) {
            interval = 4;
        }
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the next run is timed from the end of the previous one;
        // checkAndUpload only submits work, so each run returns quickly.
        this.scheduler.scheduleWithFixedDelay(new Runnable() {
            public final void run() {
                EventUploader.this.checkAndUpload();
            }
        }, AppConfig.INITIAL_DELAY, interval, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so a scheduled tick and a direct call cannot interleave their checks. It
     * reports its outcome only through the log; the network work runs later on the executor.
     */
    public final synchronized void checkAndUpload() {
        boolean networkAvailable;
        // Both permissions must be granted; otherwise the device is treated as offline for this
        // tick.
        if (PermissionHelper.hasPermission(context, "android.permission.INTERNET")
                && PermissionHelper.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                networkAvailable = false;
            } else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // A network counts as usable only if one is active, available and connected.
                networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
            }
        } else {
            System.err.println("no android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE");
            networkAvailable = false;
        }

        if (!networkAvailable) {
            Logger.info(TAG, "没有网络，下一次任务上传数据");

        } else if (this.store.isEmpty("EVENTS")) {
            Logger.info(TAG, "本地数据缓存为空,任务返回");

        } else {
            ensureExecutor();
            this.executor.submit(new Runnable() {
                public final void run() {
                    try {
                        // Yields 0 once the stored day differs from today, so the count starts
                        // over each UTC day.
                        int todayCount = store.getTodayCount();
                        Logger.info(TAG, "今日上传了" + todayCount + "条数据");
                        // Uses <=, so with a limit of 100 and a count of exactly 100 one more
                        // batch still goes out; debug mode ignores the limit.
                        if (todayCount <= AppConfig.DAILY_UPLOAD_LIMIT || AppConfig.DEBUG) {
                            // Strategy 1 caps the batch at the last five stored records, sorted by
                            // timestamp.
                            List<EventRecord> events = store.loadEvents(1);
                            if (EmptyChecks.isEmpty(events)) {
                                Logger.info(TAG, "数据为空on tick()");
                            } else {
                                JSONObject jsonObj = buildPayload(events);
                                Logger.info(TAG, "send_data:" + jsonObj.toString());

                                // In debug mode the payload text is also handed, as message 1, to
                                // the handler MessageBridge holds, when one is set.
                                if (AppConfig.DEBUG && MessageBridge.mHandler != null) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = jsonObj.toString();
                                    MessageBridge.mHandler.sendMessage(msg);
                                }

                                // Uses HttpURLConnection on Gingerbread (API 9) and later, and
                                // Apache HttpClient below it.
                                boolean posted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? postWithUrlConnection(jsonObj) : postWithHttpClient(jsonObj);

                                if (posted) {
                                    // For example, a count of 12 plus a batch of 5 stores today's
                                    // day number with 17.
                                    recordTodayCount(todayCount + events.size());
                                    Logger.info(TAG, "数据上传成功");

                                    if (AppConfig.DEBUG) {
                                        showToast("上传数据成功:" + events.size() + "条");
                                    }
                                    // Records are removed only after a successful post, so a
                                    // failed post leaves them for the next tick.
                                    store.removeEvents(events);
                                }
                            }
                        } else {
                            Logger.info(TAG, "已超过今日最大上传数");
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "发送数据出错");
                    }
                }
            });
        }
    }

    /**
     * Login events are limited to one per UTC day outside debug mode; every other record is saved
     * asynchronously on the executor.
     */
    public final void addEvent(EventRecord record) {
        Logger.info(TAG, "addEvent");

        if (record.eventName.equals("login")) {
            long eventTime = record.timestamp;
            long loginTime = this.store.getLoginTime();
            // only one login record is kept per day
            boolean sameDay = loginTime != -1L && eventTime / 1000L / 86400L - loginTime / 1000L / 86400L == 0L;
            if (sameDay) {
                // Debug mode saves repeated same-day logins as well.
                if (!AppConfig.DEBUG) {
                    Logger.warn(TAG, "今日已有login记录,不保存本次记录");
                    return;
                }
            }
        }
        ensureExecutor();
        this.executor.submit(new Runnable() {
            public final void run() {
                store.saveEvent(record);
            }
        });
    }

    /**
     * Synchronized so callers on the scheduler thread and on app threads cannot each create an
     * executor.
     */
    private synchronized void ensureExecutor() {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Runs on the executor thread and includes a blocking IP lookup through fetchIp. A
     * JSONException is swallowed, so the returned object then holds only the fields added before
     * the failure.
     */
    private synchronized JSONObject buildPayload(List<EventRecord> events) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("gameID", AppConfig.GAME_ID);
            jsonObj.put("IMEI", DeviceInfo.getImei());
            jsonObj.put("verSDK", AppConfig.SDK_VERSION);
            jsonObj.put("verApp", DeviceInfo.getAppVersion());
            jsonObj.put("simser", DeviceInfo.getSimSerialNumber());
            jsonObj.put("province", ProvinceResolver.resolve(DeviceInfo.getSimSerialNumber()));
            jsonObj.put("dt", System.currentTimeMillis());
            jsonObj.put("isPackOne", DeviceInfo.isPackageOne());
            jsonObj.put("mac", DeviceInfo.getMac());
            jsonObj.put("ip", fetchIp());
            HashMap<String, String> extraParams = ExtraParams.getExtraParams();
            if (extraParams != null && !extraParams.isEmpty()) {
                // Extra parameters are put after the fixed fields, so one with the same key
                // replaces that field's value.
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
            }

            Logger.info(TAG, "isPackageOne:" + DeviceInfo.isPackageOne());
            JSONArray jsonArray = new JSONArray();
            for (EventRecord ev : events) {
                JSONObject eventJson = ev.toJson();
                // Records whose toJson gives null are left out of the batch.
                if (eventJson != null) {
                    jsonArray.put(eventJson);
                }
            }
            jsonObj.put("evenInfo", jsonArray);
        } catch (JSONException ignore) {
        }
        return jsonObj;
    }

    /**
     * Counts a post as successful only on HTTP 200 with resultCode 2000; optInt yields 0 when the
     * code is missing. The body is parsed before the status is checked, so a body that is not JSON
     * throws, is caught, and the method returns false.
     */
    private static boolean postWithHttpClient(JSONObject jsonObj) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.connection.timeout", AppConfig.CONNECT_TIMEOUT);
            httpClient.getParams().setParameter("http.socket.timeout", AppConfig.SO_TIMEOUT);
            HttpPost httpPost = new HttpPost(AppConfig.UPLOAD_URL);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // This path also sends a method field; the HttpURLConnection path sends only msg.
            params.add(new BasicNameValuePair("method", "event_statis_srv.upload"));
            // Base64.DEFAULT wraps lines, so the line breaks are stripped to keep the value on one
            // line.
            params.add(new BasicNameValuePair("msg", Base64.encodeToString(jsonObj.toString().getBytes(), Base64.DEFAULT).replace("\r", "").replace("\n", "")));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = httpClient.execute(httpPost);
            BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            for (; ; ) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                bos.write(b);
            }
            String jsonStr = bos.toString("UTF-8");
            Logger.info(TAG, "response->" + jsonStr);
            JSONObject responseDict = new JSONObject(jsonStr);
            if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
                int code = responseDict.optInt("resultCode");
                if (code == 2000) {
                    return true;
                }
                Logger.error(TAG, "请求服务器失败，服务器响应码" + responseDict.optInt("resultCode"));
            } else {
                Logger.error(TAG, "返回码：" + response.getStatusLine().getStatusCode());
                Logger.error(TAG, "responseDict：" + responseDict.toString());
            }
            return false;

        } catch (Exception e) {
            Logger.error(TAG, "连接服务器出错" + e);
        }
        return false;
    }

    /**
     * Sends the same Base64 msg field with fixed 2-second connect and read timeouts, not the
     * AppConfig values. It returns true only for HTTP 200 with resultCode 2000; any other status
     * or exception gives false.
     */
    private static boolean postWithUrlConnection(JSONObject jsonObj) {
        HttpURLConnection urlConn = null;
        try {
            String body = "msg=" + Base64.encodeToString(jsonObj.toString().getBytes(), Base64.DEFAULT).replace("\r", "").replace("\n", "");
            URL url = new URL(AppConfig.UPLOAD_URL);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(2000);
            urlConn.setReadTimeout(2000);
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            // The Connection: close header is added only above API 13 (HONEYCOMB_MR2).
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConn.setRequestProperty("Connection", "close");
            }
            OutputStream os = urlConn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();

            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                InputStream inputStream = urlConn.getInputStream();
                int len = -1;
                while ((len = inputStream.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                bos.close();
                inputStream.close();

                // The body bytes are decoded with the platform default charset.
                String jsonStr = new String(bos.toByteArray());
                Logger.info(TAG, "requestAPIConn->" + jsonStr);
                JSONObject responseDict = new JSONObject(jsonStr);
                int code = responseDict.optInt("resultCode");
                if (code == 2000) {
                    return true;
                } else {
                    Logger.error(TAG, "请求服务器失败，服务器响应码" + responseDict.optInt("resultCode"));
                }
            } else {
                System.out.println("访问失败" + responseCode);
            }
        } catch (Exception e) {
            Logger.error(TAG, "连接服务器出错" + e);
        } finally {
            // Disconnecting in finally releases the connection on the success, failure and
            // exception paths alike.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return false;
    }

    /**
     * Stores the value as "day#count", for example "19675#17", where the day is whole UTC days
     * since the epoch; getTodayCount parses it back.
     */
    public final void recordTodayCount(int count) {
        String str = System.currentTimeMillis() / 1000L / 86400L + "#" + count;
        this.store.setTodayCount(str);
    }

    /**
     * Expects a reply shaped like {"code":"0","data":{"ip":...}}. An empty or non-JSON reply, a
     * missing key or any other code leaves the result as "", so the payload's ip field is then
     * empty.
     */
    private static String fetchIp() {
        String res = "";
        String ipResp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ipResp = httpPostUrl(AppConfig.IP_URL);
        } else {
            ipResp = httpPostClient(AppConfig.IP_URL);
        }
        System.out.println("ipResp->" + ipResp);
        try {
            JSONObject ipObj = new JSONObject(ipResp);
            if (ipObj.getString("code").equals("0")) {
                JSONObject dataObj = ipObj.getJSONObject("data");
                String ip = dataObj.getString("ip");
                if (ip != null) {
                    res = ip;
                }
            }
        } catch (JSONException e) {

        }
        return res;
    }

    /**
     * The parameter buffer is never filled, so the POST body is zero bytes with Content-Length 0.
     * The method returns the response text on HTTP 200 and "" on any other status or error.
     */
    private static String httpPostUrl(String urlStr) {
        StringBuffer parameters = new StringBuffer();
        String responseContent = "";
        HttpURLConnection urlConn = null;
        try {
            if (parameters.length() > 0) {
                parameters.deleteCharAt(parameters.length() - 1);
            }

            byte[] urlparameters = parameters.toString().getBytes();

            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(2000);
            urlConn.setReadTimeout(2000);
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Length", String.valueOf(urlparameters.length));
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                urlConn.setRequestProperty("Connection", "close");
            }
            OutputStream os = urlConn.getOutputStream();
            os.write(urlparameters);
            os.flush();
            os.close();

            int resCode = urlConn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                InputStream inputStream = urlConn.getInputStream();
                int len = -1;
                while ((len = inputStream.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                bos.close();
                inputStream.close();
                responseContent = new String(bos.toByteArray());
            } else {
                System.out.println("访问失败" + resCode);
            }
        } catch (Exception e) {
            Logger.error(TAG, "连接服务器出错" + e);
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return responseContent;
    }

    /**
     * Posts an empty form with 2-second timeouts. On HTTP 200 it returns the body re-serialized
     * through JSONObject; otherwise, or when the body is not JSON, it returns "".
     */
    private static String httpPostClient(String urlStr) {
        String res = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.connection.timeout", 2000);
            httpClient.getParams().setParameter("http.socket.timeout", 2000);
            HttpPost httpPost = new HttpPost(urlStr);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            BufferedInputStream in = new BufferedInputStream(httpResponse.getEntity().getContent());
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            for (; ; ) {
                int b = in.read();
                if (b == -1) {
                    break;
                }
                bos.write(b);
            }

            JSONObject jsonObj = new JSONObject(bos.toString("UTF-8"));
            if (HttpURLConnection.HTTP_OK == httpResponse.getStatusLine().getStatusCode()) {
                res = jsonObj.toString();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Called from the executor thread, so the toast is posted to the UI thread. Nothing is shown
     * unless the context is an Activity.
     */
    public final void showToast(final String text) {
        if (this.context != null && this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(
                    new Runnable() {
                        public final void run() {
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
