/*
 * Inherits all payment-callback behaviour from WXPayCallBackActivity and adds nothing.
 */
package com.fenvabex.dressupworld.cn.wxapi;

import com.fenvabex.libmobpay.callback.WXPayCallBackActivity;

public class WXPayEntryActivity extends WXPayCallBackActivity {
}
