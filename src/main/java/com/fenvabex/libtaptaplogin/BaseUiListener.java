/*
 * Turns the login SDK's three UI callbacks into two hooks. Subclasses override doComplete to get a
 * non-empty JSON response. Every other outcome goes to doError: a null or empty response, an SDK
 * error, or the user cancelling.
 */
package com.fenvabex.libtaptaplogin;

import com.fenvabex.utils.LogUtils;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class  BaseUiListener extends DefaultUiListener {

    @Override
    public void onComplete(Object response) {
        if (null == response) {
            LogUtils.D("login failed. response is empty");
            doError();
            return;
        }

        
        // The cast assumes the SDK returns a JSONObject; any other type throws ClassCastException
        // here instead of reaching doError.
        JSONObject jsonResponse = (JSONObject) response;
        if (jsonResponse.length() == 0) {
            LogUtils.D("login failed. response is empty");
            doError();
            return;
        }
        LogUtils.E("onComplete");
        doComplete(jsonResponse);

    }
    @Override
    public void onError(UiError uiError) {
        LogUtils.D("login failed:" + uiError.toString());
        doError();
    }

    @Override
    public void onCancel() {
        LogUtils.D("login failed user cancel.");
        doError();
    }


    protected void doComplete(JSONObject values) {
    	
    }
    protected void doError() {
    	
    }
}
