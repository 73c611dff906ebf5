/*
 * Holds the outcome of a server call: a success flag, a result code, a message and the returned
 * value. getFromJson builds one from a response object with result, resultMessage and value keys.
 * It falls back to the shared serverErrorResult when the object is null or any of those keys is
 * missing. The static instances are shared objects, so changing one through a setter changes it
 * for every caller.
 */
package raltetec.framework.http.task;

import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

/**
 * 服务器返回的结果
 *
 */
public class ApiResult {
    public static final String SUCCESS = "success";// 成功
    public static final String TOKEN_EXPIRED = "token_expired";// Token 过期
    public static final String TOKEN_INVALID = "token_invalid";// Token 失效
    public static final String FAILURE = "failure";//失败

    /**
     * Each ready-made failure has FAILURE as its result and a null value, so both isSuccess and
     * isTokenInvalid return false for it.
     */
    public static final ApiResult connectErrorResult = new ApiResult(false, null,
            "主机连接错误 请检查网络...", FAILURE);
    public static final ApiResult socketTimeOutResult = new ApiResult(false, null,
            "连接超时,请稍后再试...", FAILURE);
    public static final ApiResult serverErrorResult = new ApiResult(false, null,
            "服务器可能开小差啦，稍等一会儿再试吧...", FAILURE);
    public static final ApiResult mustUpgradeResult = new ApiResult(false, null,
            "版本过低，请马上升级!", FAILURE);

	private boolean isSuccess;  //是否成功
	private Object jsonValues; //返回的json值
	private String message; //服务器返回的消息
    private String result; //结果

    public ApiResult() {
	}

    public ApiResult(boolean isSuccess, JSONObject jsonValues, String message, String result) {
        this.isSuccess = isSuccess;
        this.jsonValues = jsonValues;
        this.message = message;
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public Object getJsonValues() {
        return jsonValues;
    }

    public String getMessage() {
        // Returns the stored message when StringUtil.isNotEmpty accepts it, and fixed fallback
        // text otherwise.
        return StringUtil.isNotEmpty(message) ? message : "未知错误";
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public void setJsonValues(Object jsonValues) {
        this.jsonValues = jsonValues;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Only the two token result codes give true; SUCCESS, FAILURE or any other code gives false.
     */
    public boolean isTokenInvalid() {
        return StringUtil.isEquals(getResult(), ApiResult.TOKEN_EXPIRED)
                || StringUtil.isEquals(getResult(), ApiResult.TOKEN_INVALID);

    }


    //=============================================================================
    //+                      static method
    //=============================================================================
    public static ApiResult getFromJson(JSONObject jsonObject) {
        ApiResult apiResult;
        if (jsonObject != null) {
            try {
                apiResult = new ApiResult();
                // getString throws JSONException when result is absent, which turns the whole call
                // into serverErrorResult; any other code is kept, so token_expired gives isSuccess
                // false and isTokenInvalid true.
                if (StringUtil.isEquals(jsonObject.getString("result"), ApiResult.SUCCESS)) {
                    apiResult.setSuccess(true);
                    apiResult.setResult(ApiResult.SUCCESS);
                } else {
                    apiResult.setSuccess(false);
                    apiResult.setResult(jsonObject.getString("result"));
                }
                apiResult.setMessage(jsonObject.getString("resultMessage"));
                // get also throws when value is absent, so a response without value becomes
                // serverErrorResult even when its result is success.
                apiResult.setJsonValues(jsonObject.get("value"));
            } catch (JSONException e) {
                e.printStackTrace();
                apiResult = serverErrorResult;
            }
        } else {
            apiResult = serverErrorResult;
        }
        return apiResult;
    }
}
