/*
 * Extends a JS bridge Chrome client to decide WebView permission requests by origin host and to
 * show JavaScript alert text as a toast. Both actions are posted through BackgroundTask's task
 * handler as UITask objects rather than run inside the WebView callback, and the other overrides
 * defer to the parent.
 */
package app.jsbridge;

import app.api.ApiClient;
import bridge.JsBridgeChromeClient;
import com.pelverix.util.ToastUtil;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.core.sdk.core.UITask;
import com.core.sdk.task.BackgroundTask;

import java.io.Serializable;

public class AlertChromeClient extends JsBridgeChromeClient implements Serializable{
	private static final long serialVersionUID = 1L;

	public AlertChromeClient(String objectName, Class<?> classZ) {
		super(objectName, classZ);
	}

	@Override
	public void onPermissionRequest(final PermissionRequest permissionRequest) {
		BackgroundTask.getTaskHandler().post(new UITask() {
			@Override
			public void run() {
				// Only the app's own pages get the device; other origins are refused.
				if (Uri.parse(ApiClient.getMainHost()).getHost().equals(permissionRequest.getOrigin().getHost())) {
					// A grant happens only when the hosts are exactly equal, and then every
					// requested resource is granted at once.
					permissionRequest.grant(permissionRequest.getResources());
				} else {
					permissionRequest.deny();
				}
			}
		});

	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		BackgroundTask.getTaskHandler().post(new UITask(view.getContext(),message) {
			@Override
			public void run() {
				ToastUtil.show(getContext(), (String) getData());
			}
		});
		// The toast is only a side display; the alert's result and return value still come from
		// the parent.
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}
}
