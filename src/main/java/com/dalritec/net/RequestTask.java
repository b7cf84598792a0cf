/*
 * Runs declarative HTTP calls as an AsyncTask. A subclass carries RequestConfig, marks fields with
 * RequestParam and declares a public nested class marked ResponseRoot. doInBackground builds an
 * HttpRequest from these, executeRequest sends it, and parseResponse turns the text into that
 * nested class through Gson. onPostExecute then gives the result to the callback and afterwards
 * tells the listener.
 */
package com.dalritec.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * 服务器请求返回
 * 所有请求tag为参数属性
 */
public class RequestTask extends AsyncTask<Void, Void, Object> {
    /**
     * Never read: the request is built and sent inside doInBackground.
     */
    private Handler handler;
    protected ResultCallback callback;
    protected TaskListener listener;
    protected HttpRequest request;
    protected Gson jsonParser = new Gson();

    public RequestTask() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Defaults when the subclass carries no RequestConfig: a form body, method "get" and a
        // null url.
        HttpRequest.DataType dataType = HttpRequest.DataType.TYPE1_FORM;

        /**获取实例继承类的annotation**/
        Annotation[] annotations = getClass().getAnnotations();
        String type = "get";
        String url = null;
        // RequestConfig is not @Inherited, so only an annotation on the concrete subclass is found
        // here.
        for (Annotation annotation : annotations) {
            if (annotation instanceof RequestConfig) {
                RequestConfig requestConfig = (RequestConfig) annotation;
                // Trimming turns " post " into "post".
                type = requestConfig.type().trim();
                url = requestConfig.url();
                dataType = requestConfig.dataType();
            }
        }

        /**初始化网络请求**/
        request = new HttpRequest(url, type);
        // 设置数据格式 （默认为表单=TYPE1_FORM）
        request.setDataType(dataType);

        /**获取实例字段中的annotation**/
        // 遍历本类属性获取全部参数
        Field[] fields = getClass().getDeclaredFields();
        // Only the runtime class's own fields are scanned. A null value or an inaccessible field
        // throws into the catch, and that field is skipped.
        for (Field field : fields) {
            RequestParam param = field.getAnnotation(RequestParam.class);
            if (param != null) {
                try {
                    Object object = field.get(this);
                    // 判断是否是文件字符串
                    if (object.toString().toLowerCase().indexOf("file://") != -1) {
                        String[] files = object.toString().split(";");
                        for (String file : files) {
                            // Skips the empty piece left by a trailing ";".
                            if (!file.equals(""))
                                request.addFile(file.replaceAll("file://", ""), field.getName());
                        }
                    } else {
                        // 判断参数是否为json(目前只有Authorization参数用"Authorization"json传值)
                        if (field.getName().equals("Authorization")) { // Authorization 作为header传递
                            // The value must be JSON text with an "Authorization" key, whose
                            // string becomes the header; bad JSON leaves the header unset.
                            JSONObject jObject = new JSONObject(object.toString());
                            request.addHeader(field.getName(), jObject.getString("Authorization"));
                        } else {
                            request.addParam(field.getName(), object.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.e("result", "param: " + request.toString());
        return parseResponse();
    }

    // 解析json构造对象
    protected Object parseResponse() {
        // Null here means execute threw.
        String result = executeRequest();

        Log.e("result", "response: " + result);
        if (result == null)
            return null;

        // A bare array is wrapped in an object named after the root class's single public field:
        // field "list" and "[1,2]" give {"list":[1,2]}.
        if (result.startsWith("[")) {
            /**处理json 返回为一个数组**/
            // 将第一个带ResponseRoot注解的内部类作为数据对象
            for (Class<?> sc : getClass().getClasses()) {
                ResponseRoot root = sc.getAnnotation(ResponseRoot.class);
                if (root != null) {
                    // Response 必须包含一个List集合用于封装数据,且只能有一个list集合对象		
                    if (sc.getFields().length == 1) {
                        for (Field field : sc.getFields()) {
                            result = "{\"" + field.getName() + "\":" + result + "}";
                        }
                        try {
                            // A Gson failure is printed and null is returned.
                            return jsonParser.fromJson(result, sc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    } else {
                        // 处理错误的response封装
                        try {
                            // Thrown and caught at once only to print the message; the task then
                            // yields null.
                            throw new Exception("Response 书写错误 json 返回为一个数组 ,Response 必须包含一个List集合用于封装数据,且只能有一个list集合对象");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }
            }
            /**处理json是一个对象**/
        } else {
            // An object response is parsed directly into the first annotated nested class.
            for (Class<?> sc : getClass().getClasses()) {
                /**查找本类中内部类**/
                ResponseRoot root = sc.getAnnotation(ResponseRoot.class);
                if (root != null) {
                    try {
                        return jsonParser.fromJson(result, sc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }
        }
        // Also reached when no nested class carries ResponseRoot.
        return null;
    }

    protected String executeRequest() {
        String result = null;
        try {
            result = request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread, calling the callback before the listener.
        if (callback != null)
            callback.onResult(result);
        if (listener != null)
            listener.onFinish(this);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // 简单回调
    public void send(ResultCallback callback) {
        this.callback = callback;
        // An AsyncTask runs once, so a second send on the same instance throws
        // IllegalStateException.
        execute();
    }

    // 回调包含监听
    public void sendWithListener(TaskListener listener, ResultCallback callback) {
        this.listener = listener;
        if (this.listener != null)
            this.listener.onStart(this);
        this.callback = callback;
        execute();
    }

    // 取消请求
    @SuppressLint("NewApi")
    public void cancelRequest() {
        // After cancel, onCancelled replaces onPostExecute, so neither callback nor listener hears
        // of the result.
        cancel(true);
    }
}
