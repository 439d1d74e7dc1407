package bridge;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bridge from a page's JavaScript to the app: each public static method of the bridge class
 * whose first parameter is the WebView shows to the page as window[objectName].method(args...).
 * <p>
 * Once a page has loaded a quarter, a script is run that defines that object; a call of it goes to
 * the app as a prompt of PREFIX plus {"method": name, "args": [...]}, onJsPrompt runs the method
 * with the WebView and the args (as String, boolean, int, long, float or double), and the prompt
 * answers {"result": value}, which the call returns.
 */
public class JsBridgeChromeClient extends WebChromeClient {

    private static final String PREFIX = "__jsbridge__";

    private final String objectName;
    private final Class<?> bridgeClass;
    private final String script;
    private boolean injected;

    public JsBridgeChromeClient(String objectName, Class<?> bridgeClass) {
        this.objectName = objectName;
        this.bridgeClass = bridgeClass;
        Set<String> names = new LinkedHashSet<String>();
        for (Method m : bridgeClass.getMethods()) {
            if (isBridgeMethod(m)) {
                names.add(m.getName());
            }
        }
        this.script = "(function(b,m){if(window[b])return;var o={};m.forEach(function(n){o[n]=function(){"
                + "var r=prompt('" + PREFIX + "'+JSON.stringify({method:n,args:Array.prototype.slice.call(arguments)}));"
                + "return r==null?undefined:JSON.parse(r).result;};});window[b]=o;})("
                + JSONObject.quote(objectName) + "," + new JSONArray(names).toString() + ");";
    }

    private static boolean isBridgeMethod(Method m) {
        Class<?>[] p = m.getParameterTypes();
        return Modifier.isStatic(m.getModifiers()) && p.length > 0 && p[0] == WebView.class;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            injected = true;
            view.evaluateJavascript(script, null);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (message == null || !message.startsWith(PREFIX)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        try {
            JSONObject call = new JSONObject(message.substring(PREFIX.length()));
            JSONArray args = call.optJSONArray("args");
            Object value = invoke(view, call.getString("method"), args != null ? args : new JSONArray());
            JSONObject answer = new JSONObject();
            answer.put("result", value == null ? JSONObject.NULL : value);
            result.confirm(answer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result.confirm("{}");
        }
        return true;
    }

    private Object invoke(WebView view, String name, JSONArray args) throws Exception {
        for (Method m : bridgeClass.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || !isBridgeMethod(m) || types.length != args.length() + 1) {
                continue;
            }
            Object[] values = new Object[types.length];
            values[0] = view;
            for (int i = 1; i < types.length; i++) {
                values[i] = convert(args.get(i - 1), types[i]);
            }
            return m.invoke(null, values);
        }
        throw new NoSuchMethodException(objectName + "." + name + " with " + args.length() + " args");
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg == JSONObject.NULL) {
            return null;
        }
        String s = String.valueOf(arg);
        if (type == String.class) {
            return s;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(s);
        }
        if (type == int.class || type == Integer.class) {
            return (int) Double.parseDouble(s);
        }
        if (type == long.class || type == Long.class) {
            return (long) Double.parseDouble(s);
        }
        if (type == float.class || type == Float.class) {
            return Float.parseFloat(s);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(s);
        }
        return arg;
    }
}
