// Stand-in for the Huawei HMS account SDK: what a sign-in asks for.
package com.huawei.hms.support.account.request;

public final class AccountAuthParams {
    public final boolean id, authorizationCode;

    AccountAuthParams(boolean id, boolean authorizationCode) {
        this.id = id;
        this.authorizationCode = authorizationCode;
    }
}
