/*
 * A WebChromeClient that overrides nothing, so it keeps every default behaviour.
 */
package cn.sylevik.lexnexus.support;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
}
