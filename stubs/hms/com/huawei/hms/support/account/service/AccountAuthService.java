// Stand-in for the Huawei HMS account SDK: builds the sign-in request for the host to answer.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;

public final class AccountAuthService {
    private final AccountAuthParams params;

    public AccountAuthService(AccountAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        return new Intent(AccountAuthManager.SIGN_IN)
                .putExtra("id", params.id)
                .putExtra(AccountAuthManager.AUTHORIZATION_CODE, params.authorizationCode);
    }
}
