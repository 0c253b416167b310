// Stand-in for the WeChat SDK (com.tencent.mm.opensdk): WeChat's answer, read from the extras of
// the intent WeChat sends back (the real SDK's extra name).
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    /**
     * Only errCode is read here, while the SDK's fromBundle also reads errStr and transaction.
     */
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
    }
}
