/*
 * Records, per WebView, the JavaScript interfaces added through it by name, so that addInterfaces
 * can add them all again to the same view. addInterface and removeInterface keep the record and
 * the view's real bindings in step, and a view with no recorded interfaces is dropped from the
 * map. The map is static and created on first use.
 */
package app.social.ui;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import java.util.HashMap;

@SuppressLint("NewApi")
public final class WebViewInterfaceRegistry {
	/**
	 * Null until getOrCreateInterfaces first runs; holds references to every registered WebView.
	 */
	public static HashMap<WebView, HashMap<String, Object>> interfacesByView;

	public static void addInterfaces(WebView webView) {
		if (webView == null)
			return;
		HashMap<String, Object> interfaces = getInterfaces(webView);
		if (interfaces == null)
			return;
		for (String interfaceName : interfaces.keySet()) {
			webView.addJavascriptInterface(interfaces.get(interfaceName), interfaceName);
		}
	}

	public static void addInterface(WebView webView, Object javascriptInterface, String interfaceName) {
		if (webView == null)
			return;

		// Removing first clears any older object under this name, so the put below always stores
		// the new one.
		removeInterface(webView, interfaceName);
		
		HashMap<String, Object> interfaces = getOrCreateInterfaces(webView);
		if (interfaces.get(interfaceName) == null) {
			interfaces.put(interfaceName, javascriptInterface);
		}
		webView.addJavascriptInterface(javascriptInterface, interfaceName);
	}

	public static void removeInterface(WebView webView, String interfaceName) {
		if (webView == null)
			return;
		
		HashMap<String, Object> interfaces = getInterfaces(webView);
		Object javascriptInterface = interfaces != null ? interfaces.get(interfaceName) : null;
		if (javascriptInterface != null) {
			interfaces = getOrCreateInterfaces(webView);
			if (interfaces != null && interfaces.get(interfaceName) != null) {
				interfaces.remove(interfaceName);
			}
			webView.removeJavascriptInterface(interfaceName);
		}

		// A view whose map became empty is removed, so getInterfaces returns null for it again.
		if (getInterfaces(webView) != null) {
			interfaces = getInterfaces(webView);
			if (interfaces != null && interfaces.isEmpty()) {
				interfacesByView.remove(webView);
			}
		}
	}

	public static HashMap<String, Object> getOrCreateInterfaces(WebView webView) {
		if (interfacesByView == null) {
			interfacesByView = new HashMap<WebView, HashMap<String, Object>>();
		}
		if (interfacesByView.get(webView) == null) {
			HashMap<String, Object> interfaces = new HashMap<String, Object>();
			interfacesByView.put(webView, interfaces);
			return interfaces;
		}
		return interfacesByView.get(webView);
	}

	public static HashMap<String, Object> getInterfaces(WebView webView) {
		if (interfacesByView != null && interfacesByView.get(webView) != null) {
			return interfacesByView.get(webView);
		}
		return null;
	}
}
