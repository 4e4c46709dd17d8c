// Stand-in for the Huawei HMS account SDK: collects what a sign-in asks for.
package com.huawei.hms.support.account.request;

public final class AccountAuthParamsHelper {
    private boolean id, authorizationCode;

    public AccountAuthParamsHelper setId() {
        id = true;
        return this;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(id, authorizationCode);
    }
}
