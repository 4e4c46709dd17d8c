// Stand-in for the Huawei HMS account SDK (a sign-in service). The sign-in intent is answered by
// whoever hosts the screen with a result intent; one without an authorization code is a failed
// sign-in.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public final class AccountAuthManager {
    public static final String SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    public static final String AUTHORIZATION_CODE = "authorizationCode";

    private AccountAuthManager() {
    }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(params);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String code = data.getStringExtra(AUTHORIZATION_CODE);
        return new Task<>(code == null || code.isEmpty() ? null : new AuthAccount(code));
    }
}
