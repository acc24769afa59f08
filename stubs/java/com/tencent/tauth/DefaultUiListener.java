// Stand-in for the QQ open SDK's com.tencent.tauth.DefaultUiListener: an IUiListener that ignores
// every answer, for subclasses to override. The QQ SDK is not served by any registry here.
package com.tencent.tauth;

public class DefaultUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
    }

    @Override
    public void onError(UiError error) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int code) {
    }
}
