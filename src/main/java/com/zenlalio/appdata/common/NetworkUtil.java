/*
 * Posts a byte payload to a URL with Apache HttpClient, adding the service name as the query
 * parameter "p", and parses the JSON reply into a Result. sendMessage builds a new client for each
 * call, sends, hands the response to constructResult and then shuts the client down. It returns
 * null when an input is missing, the request throws or the reply body is empty. With no body at
 * all, the Result carries only the HTTP status code.
 */
package com.zenlalio.appdata.common;

import android.text.TextUtils;

import com.zenlalio.appdata.object.HttpHeader;
import com.zenlalio.appdata.object.Result;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class NetworkUtil
{
  private static final String LOG_TAG = NetworkUtil.class
    .getSimpleName();

  public static final String WAP_TYPE_CM = "cmwap";

  public static final String WAP_TYPE_CU = "uniwap";

  public static final String WAP_TYPE_3G = "3gwap";

  public static final String SERVICE_PREFIX = "?p=";

  public static final int RETURN_CODE_SUCCESS = 128;

  public static final int RETURN_CODE_NO_APPKEY = 0;

  public static final int RETURN_CODE_ILLEGAL_PARAM = 137;

  public static final int RETURN_CODE_SERVER_ERROR = 138;

  private static String addParams(String url, String service)
  {
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(url).append(SERVICE_PREFIX).append(service);
    return sb.toString();
  }

  /**
   * Both timeouts are in milliseconds; sendMessage passes 60000 for each, a one-minute limit to
   * connect and between reads.
   */
  private static DefaultHttpClient getHttpClient(int connectionTimeOut, int socketTimeOut)
  {
    BasicHttpParams httpParameters = new BasicHttpParams();

    HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeOut);

    HttpConnectionParams.setSoTimeout(httpParameters, socketTimeOut);

    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    return httpClient;
  }

  /**
   * The header's user agent and content type are copied onto the request, and the payload is sent
   * unchanged as the raw body.
   */
  private static HttpPost getHttpPost(String fullUrl, HttpHeader header, byte[] content)
  {
    HttpPost httpPost = new HttpPost(fullUrl);

    ByteArrayEntity entity = new ByteArrayEntity(content);

    httpPost.setHeader("user-agent", header.getUserAgent());
    httpPost.setHeader("content-type", header.getContentType());

    httpPost.setEntity(entity);
    return httpPost;
  }

  public static Result sendMessage(HttpHeader httpHeader, byte[] content, String url, String serviceName)
  {
    // An empty byte array is rejected the same way as a null one.
    if ((TextUtils.isEmpty(url)) || (httpHeader == null) || (content == null) || (content.length == 0)) {
      LogUtil.e(LOG_TAG, "Unexpected null HttpHeader, message or url.");
      return null;
    }

    url = addParams(url, serviceName);
    LogUtil.i(LOG_TAG, "url:" + url);
    DefaultHttpClient httpClient = getHttpClient(60000, 60000);
    HttpPost httpPost = getHttpPost(url, httpHeader, content);
    HttpResponse httpResponse = null;
    try {
      // If execute throws, httpResponse stays null and constructResult then returns null.
      httpResponse = httpClient.execute(httpPost);
    } catch (Exception e) {
      LogUtil.e(LOG_TAG, "An error occurred while sending message.", e);
    }

    // The response is read before the client shuts down, as shutting down closes its socket.
    Result result = constructResult(httpResponse);
    httpClient.getConnectionManager().shutdown();

    return result;
  }

  /**
   * Fills a Result from the status line and from whichever of rtn_code, rtn_msg, req_interval,
   * max_pack_size and max_silent_period the JSON body has. Missing fields are left unset.
   */
  private static Result constructResult(HttpResponse httpResponse)
  {
    if (httpResponse == null) {
      return null;
    }
    String str = null;
    Result result = new Result();
    if (httpResponse.getStatusLine() != null) {
      result.setResponseCode(httpResponse.getStatusLine().getStatusCode());
      LogUtil.e(LOG_TAG," stautsCode ="+httpResponse.getStatusLine().getStatusCode());
    }

    InputStream is = null;
    try {
      HttpEntity entity = httpResponse.getEntity();
      if (entity != null) {
        is = entity.getContent();
        // The body bytes are decoded as UTF-8 before parsing.
        str = new String(FileUtil.readBytes(is, 512), "UTF-8");
        if (!TextUtils.isEmpty(str)) {
          LogUtil.d(LOG_TAG, "Result:" + str);
          JSONObject jObj = new JSONObject(str);
          if (jObj.has("rtn_code")) {
            int returnCode = jObj.getInt("rtn_code");
            result.setReturnCode(returnCode);
          }
          if (jObj.has("rtn_msg")) {
            String message = jObj.getString("rtn_msg");
            result.setMessage(message);
          }
          if (jObj.has("req_interval")) {
            int interval = jObj.getInt("req_interval");
            result.setRequestInterval(interval);
          }
          if (jObj.has("max_pack_size")) {
            int maxPackageSize = jObj.getInt("max_pack_size");
            result.setMaxPackageSize(maxPackageSize);
          }
          if (jObj.has("max_silent_period")) {
            int silent = jObj.getInt("max_silent_period");
            result.setMaxSilentPeriod(silent);
          }
        }
        else {
          // An empty body discards the Result even though the status code was already set; the
          // finally block still closes the stream.
          return null;
        }
      }
    } catch (Exception e) {
      LogUtil.e(LOG_TAG, "An error occurred while constructing result.", e);
    } finally {
      CommonUtil.close(is);
    }

    LogUtil.e(LOG_TAG, ". str=" + str);
    LogUtil.e(LOG_TAG, ". result=" + result);

    return result;
  }
}
