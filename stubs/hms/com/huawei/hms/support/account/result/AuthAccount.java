// Stand-in for the Huawei HMS account SDK: the signed-in account with its authorization code.
package com.huawei.hms.support.account.result;

public final class AuthAccount {
    private final String authorizationCode;

    public AuthAccount(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
