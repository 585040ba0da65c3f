/*
 * WeChat's answer arrives as this activity's Intent: onCreate hands it, with this activity as
 * event handler, to the shared WeChatManager's handleIntent. The SDK then calls back onResp, which
 * passes the response to that same manager instance. Because finish() runs straight after, within
 * onCreate, the activity never shows anything.
 */
package cn.sylevik.lexnexus.wxapi;

import android.app.Activity;
import android.os.Bundle;

import cn.sylevik.lexnexus.WeChatManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat delivers its answer. The answer goes to WeChatManager, then the activity finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatManager.getInstance(this).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        WeChatManager.getInstance(this).onWeChatResp(baseResp);
    }
}
