/*
 * Turns a WebView into a two-way bridge between page JavaScript and Java objects. The page calls
 * native code through the _dsbridge interface's call method. That method splits the method name at
 * its last dot into a namespace and a method name, looks up the object registered with
 * addJavascriptObject, and invokes its @JavascriptInterface method by reflection, either
 * synchronously or with a CompletionCallback. Native code calls the page through callHandler and
 * callHandlerWithCallback, which number each message, keep any JsCallback under that number and
 * queue the message while a page load is under way. The page ends the queue by calling _dsb.dsinit
 * and sends replies through _dsb.returnValue, which runs them on the main thread.
 */
package com.talderex.rexxar.dsbridge;

import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.DebugLogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import androidx.annotation.Keep;

import com.talderex.rexxar.view.SafeWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWebView extends SafeWebView {
    /**
     * The object the page sees as _dsbridge; its call method is the page's single entry point into
     * every registered object, including the internal _dsb one.
     */
    private InnerJavascriptInterface jsInterface;
    /**
     * Bound to the main looper so runOnMainThread can post work there from the WebView's
     * JavaScript-interface threads.
     */
    private Handler mainHandler;
    /**
     * Starts at 0 here and only feeds the log index and log extras.
     */
    protected int webViewId = 0;
    /**
     * Namespace to object; each namespace holds one object, so registering again under the same
     * name replaces it, and names without a dot resolve to the "" entry.
     */
    private Map javascriptObjects = new HashMap();
    /**
     * Pre-incremented under the callHandlerWithCallback lock, so the first message gets id 1 and
     * ids are never reused.
     */
    private int callbackIdCounter = 0;
    /**
     * Non-null means a page load started and the page has not yet called dsinit, so outgoing
     * messages wait here; null, as before any load, means they are dispatched at once.
     */
    private ArrayList pendingMessages;
    /**
     * The interface and handler must exist before initWebView, which registers jsInterface with
     * the WebView.
     */
    public DWebView(Context context) {
        super(context);
        this.jsInterface = new InnerJavascriptInterface();
        this.mainHandler = new Handler(Looper.getMainLooper());
        initWebView();
    }

    /**
     * Gives log calls the view's id under the key webview_id.
     */
    public HashMap<String, String> getLogExtra() {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("webview_id", String.valueOf(this.webViewId));

        return extra;
    }

    /**
     * With the default id this yields "DWebview:0 ", which log lines use as a prefix.
     */
    public String getLogIndex()
    {
        return String.format("DWebview:%s ", this.webViewId);
    }

    @Keep
    private void addInternalJavascriptObject() {
        addJavascriptObject(new Object() {
            @JavascriptInterface
            @Keep
            public boolean hasNativeMethod(Object args) throws JSONException {
                JSONObject jsonObject = (JSONObject) args;
                String methodName = jsonObject.getString("name").trim();
                String type = jsonObject.getString("type").trim();
                String[] nameStr = splitMethodName(methodName);
                Object jsb = javascriptObjects.get(nameStr[0]);
                if (jsb != null) {
                    Method method = null;
                    Class cls = jsb.getClass();
                    boolean asyn = true;
                    try {
                        method = cls.getMethod(
                                nameStr[1], new Class[]{Object.class,
                                        CompletionCallback.class});
                    } catch (Exception e) {
                        asyn = false;
                        try {
                            method = cls.getMethod(nameStr[1], new Class[]{Object.class});
                        } catch (Exception ignored) {
                        }
                    }
                    if (method != null) {
                        JavascriptInterface annotation = method
                                .getAnnotation(JavascriptInterface.class);
                        // An unannotated method counts as absent, matching call(), which refuses
                        // to run it.
                        if (annotation == null) {
                          return false;
                        }
                        if ("all".equals(type) || (asyn && "asyn".equals(type)) || (!asyn && "syn".equals(type))) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @JavascriptInterface
            @Keep
            public void returnValue(Object args) {
                // Posted to the main thread so each JsCallback runs there rather than on the
                // interface's calling thread.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = (JSONObject) args;
                        try {
                            int id = jsonObject.getInt("id");
                            boolean isCompleted = jsonObject.getBoolean("complete");
                            JsCallback handler = (JsCallback) callbacks.get(id);
                            Object result = null;
                            // When the page sends no data field, the callback receives null.
                            if (jsonObject.has("data")) {
                                result = (Object) jsonObject.get("data");
                            }
                            // The page's reply goes to the callback stored under its id, which is
                            // dropped once the reply is complete.
                            if (handler != null) {
                                handler.onValue(result);
                                if (isCompleted) {
                                    callbacks.remove(id);
                                }
                            }
                        } catch (JSONException e) {
                            DebugLogger.markFailure();
                            DebugLogger.logException(e);
                        }
                    }
                });
            }

            @JavascriptInterface
            @Keep
            public void dsinit(Object arg) {
                LogUtils.info("DsBridge", "onWebviewBridgeInited " + getLogIndex());
                flushPendingMessages();
            }
        }, "_dsb");
    }

    /**
     * Goes straight to the superclass with no result callback, so any value the script returns is
     * discarded; callers reach it through sendJavascript on the main thread.
     */
    private void evaluateJavascriptNow(String script) {
        super.evaluateJavascript(script, null);
    }

    /**
     * Hands the message JSON to the page's window._handleMessageFromNative; the log line keeps
     * only the first 130 characters of the script.
     */
    private void dispatchMessage(JsMessage jsMessage) {
        String js = String.format("window._handleMessageFromNative(%s)", jsMessage.toString());
        LogUtils.info("DsBridge", getLogIndex() + " "+js.substring(0, Math.min(130, js.length())));

        sendJavascript(js);
    }

    /**
     * JavaScript is enabled before both bridge objects are registered: _dsb goes into the
     * namespace map, reached via call(), and jsInterface is exposed to the page as _dsbridge.
     */
    private void initWebView() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        addInternalJavascriptObject();
        super.addJavascriptInterface(this.jsInterface, "_dsbridge");
    }

    /**
     * Sends queued messages in the order they were queued, then clears the queue so later messages
     * go out directly. It shares the object lock with callHandlerWithCallback, so no message can
     * be added to a list being drained or dropped.
     */
    private synchronized void flushPendingMessages() {
        if (this.pendingMessages != null) {
            Iterator it = this.pendingMessages.iterator();
            while (it.hasNext()) {
                dispatchMessage((JsMessage) it.next());
            }
            this.pendingMessages = null;
        }

    }

    /**
     * Splits at the last dot: "a.b.c" gives namespace "a.b" and method "c", and "get" gives
     * namespace "" and method "get".
     */
    private String[] splitMethodName(String methodName) {
        String[] nameStr;
        int lastPos = methodName.lastIndexOf('.');
        if (lastPos != -1) {
            String objectName = methodName.substring(0, lastPos);
            String methodName1 = methodName.substring(lastPos + 1);
            nameStr = new String[]{objectName, methodName1};
        } else {
            nameStr = new String[]{"", methodName};
        }
        return nameStr;
    }

    /**
     * Runs inline when already on the main thread, so the caller sees the effect before returning;
     * otherwise the runnable runs later.
     */
    private void runOnMainThread(final Runnable runnable)
    {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }

    }

    @Override
    public void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            super.loadUrl(url);
        } else {
            pendingMessages = new ArrayList<>();
            super.loadUrl(url);
        }
    }

    /**
     * A null namespace maps to ""; a null object is ignored and leaves any existing entry in
     * place.
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            this.javascriptObjects.put(namespace, object);
        }
    }

    /**
     * Sends without tracking a reply, though the message still consumes an id.
     */
    public void callHandler(String handlerName, Object[] args) {
        callHandlerWithCallback(handlerName, args, null);
    }

    /**
     * The callback is stored before the message can go out, so even an immediate reply finds it;
     * synchronized so id assignment and the queue-or-dispatch choice happen atomically with
     * respect to flushPendingMessages.
     */
    public synchronized void callHandlerWithCallback(String handlerName, Object[] args, JsCallback handler) {
        JsMessage message = new JsMessage(handlerName, ++this.callbackIdCounter, args);
        if (handler != null) {
            callbacks.put(message.callbackId, handler);
        }
        if (this.pendingMessages != null) {
            this.pendingMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    @Override
    public void reload() {
        this.pendingMessages = new ArrayList<>();
        super.reload();
    }

    /**
     * Safe to call from any thread; the script always runs on the main thread.
     */
    public void sendJavascript(final String script) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascriptNow(script);
            }
        });
    }

    @Override
    public void loadUrl(String url, Map additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            super.loadUrl(url, additionalHttpHeaders);
        } else {
            this.pendingMessages = new ArrayList<>();
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * Message id to JsCallback; synchronized because entries are added under the view's lock on
     * the caller's thread, then read and removed on the main thread in returnValue.
     */
    Map callbacks = Collections.synchronizedMap(new HashMap());

    /**
     * Arguments are serialised once at construction, and null becomes an empty array. For example,
     * callHandler("show", new Object[]{1, "x"}) as id 3 yields a JSON object with method "show",
     * callbackId 3, and data holding the string [1,"x"], so the page has to parse data a second
     * time.
     */
    private static class JsMessage {
        private String argsJson;
        private int callbackId;
        private String methodName;

        JsMessage(String methodName, int id, Object[] args) {
            Object[] objArr;
            if (args == null) {
                objArr = new Object[0];
            } else {
                objArr = args;
            }
            this.argsJson = new JSONArray(Arrays.asList(objArr)).toString();
            this.callbackId = id;
            this.methodName = methodName;
        }

        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("method", this.methodName);
                jsonObject.put("callbackId", this.callbackId);
                jsonObject.put("data", this.argsJson);
            } catch (JSONException e) {
                DebugLogger.logException(e);
            }
            return jsonObject.toString();
        }
    }

    /**
     * Exposed to the page as _dsbridge; every JavaScript-to-native call, including those to the
     * internal _dsb methods, goes through call.
     */
    private class InnerJavascriptInterface {

        private void logInfo(String msg)
        {
            LogUtils.info("DsBridge", getLogIndex() + msg);
        }

        @JavascriptInterface
        @Keep
        public String call(String methodName, String argsStr) {
            // Unless debug logging is on, empty names and hasNativeMethod probes are not logged;
            // arguments are cut to 50 characters.
            if (DebugLogger.enabled || (!TextUtils.isEmpty(methodName) && !methodName.contains("hasNativeMethod"))) {
                logInfo("JsCallNative:" + methodName + " " + (!TextUtils.isEmpty(argsStr) ? argsStr.substring(0, Math.min(50, argsStr.length())) : ""));
            }
            String error = "Js bridge called, but can't find a corresponded JavascriptInterface object! methodName:" + methodName;
            methodName = methodName.trim();
            String[] nameStr = splitMethodName(methodName);
            String objectName = nameStr[0];
            Object jsb = javascriptObjects.get(objectName);
            // Built as the failure reply up front; the success paths overwrite its code with 0 and
            // reuse it.
            JSONObject err = new JSONObject();
            try {
                err.put("code", -1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (jsb == null) {
                DebugLogger.logWarning(error);
                DebugLogger.markFailure();
                logInfo(error);
                return err.toString();
            }
            Object arg = null;
            Method method = null;
            String callback = null;
            try {
                // argsStr must be a JSON object; _dscbstub names the page function that receives
                // asynchronous results, and a missing data field leaves arg null.
                JSONObject jsonObject = new JSONObject(argsStr);
                if (jsonObject.has("_dscbstub")) {
                    callback = jsonObject.getString("_dscbstub");
                }
                if (jsonObject.has("data")) {
                    arg = jsonObject.get("data");
                }
            } catch (JSONException e) {
                String msg = String.format("The argument of \"%s\" must be a JSON object string!", nameStr[1]);
                logInfo(msg);
                DebugLogger.logWarning(msg);
                DebugLogger.markFailure();
                DebugLogger.logException(e);
                return err.toString();
            }
            Class cls = jsb.getClass();
            // The callback form is tried first, so a class that has both signatures is always
            // called asynchronously.
            boolean asyn = false;
            try {
                method = cls.getMethod(nameStr[1], Object.class, CompletionCallback.class);
                asyn = true;
            } catch (Exception e) {
                try {
                    method = cls.getMethod(nameStr[1], Object.class);
                } catch (Exception ignored) {
                }
            }
            if (method == null) {
                error = "Not find method \"" + nameStr[1] + "\" implementation! please check if the  signature or namespace of the method is right ";
                DebugLogger.logWarning(error);
                DebugLogger.markFailure();
                logInfo(error);
                return err.toString();
            } else {
                JavascriptInterface annotation = method.getAnnotation(JavascriptInterface.class);
                if (annotation == null) {
                    error = "Method " + nameStr[1] + " is not invoked, since  it is not declared with JavascriptInterface annotation! ";
                    logInfo(error);
                    DebugLogger.logWarning(error);
                    DebugLogger.markFailure();
                    return err.toString();
                } else {
                    // Lets reflection invoke the method even when its declaring class is not
                    // public.
                    method.setAccessible(true);

                    Exception executeInfo;
                    try {
                        if (!asyn) {
                            Object retData = method.invoke(jsb, arg);
                            err.put("code", 0);
                            // With Android's JSONObject, a null return value removes the key, so a
                            // method that returns nothing produces {"code":0}.
                            err.put("data", retData);
                            return err.toString();
                        } else {
                            // Copied into a final local so the anonymous callback can capture it.
                            final String _call = callback;
                            method.invoke(jsb, arg, new CompletionCallback() {
                                // Does nothing when the page gave no stub. With stub "f" and
                                // result 5, the script is f({"code":0,"data":5}.data);, followed
                                // by delete window.f when complete, which removes the page's
                                // one-shot function.
                                private void sendResult(Object returnValue, boolean complete) {
                                    try {
                                        JSONObject r = new JSONObject();
                                        r.put("code", 0);
                                        r.put("data", returnValue);
                                        if (_call != null) {
                                            String script = String.format("%s(%s.data);", _call, r.toString());
                                            if (complete) {
                                                script += "delete window." + _call;
                                            }
                                            logInfo("NativeImplementationComplete "+script.substring(0, Math.min(50, script.length())));
                                            sendJavascript(script);
                                        }
                                    } catch (Exception e) {
                                        DebugLogger.markFailure();
                                        DebugLogger.logException(e);
                                    }
                                }

                                @Override
                                public void onComplete(Object returnValue) {
                                    sendResult(returnValue, true);
                                }
                            });
                            // Returns as soon as the native method returns, which may be before it
                            // calls onComplete.
                            err.put("code", 0);
                            return err.toString();
                        }
                    } catch (Exception e) {
                        // Catches reflection failures, exceptions thrown inside the invoked method
                        // and JSON errors alike, so each of them ends in the same failure reply.
                        executeInfo = e;
                    }
                    // Failed exit
                    String msg = String.format("Call failed：The parameter of \"%s\" in Java is invalid.", nameStr[1]);
                    DebugLogger.logWarning( msg);
                    DebugLogger.markFailure();
                    DebugLogger.logException(executeInfo);
                    logInfo(msg);
                    return err.toString();
                }
            }
        }
    }

}
