/*
 * Stand-in for Google Play services (not the real one): the Google+ API handles a GoogleApiClient
 * is built with, and AccountApi giving the signed-in account's name and signing it out.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    public static final class PlusOptions implements Api.ApiOptions {
        private final String[] activityTypes;

        private PlusOptions(String[] activityTypes) {
            this.activityTypes = activityTypes;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String[] activityTypes = new String[0];

            public Builder addActivityTypes(String... types) {
                activityTypes = types.clone();
                return this;
            }

            public PlusOptions build() {
                return new PlusOptions(activityTypes);
            }
        }
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** Name of the account the client is connected with. */
        public static String getAccountName(GoogleApiClient client) {
            return client.getConnectedAccountName();
        }

        /** Takes the app's access back: the account leaves the device, then the callback gets a success Status. */
        public static PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.revokeAccessAndDisconnect();
            return new PendingResult<Status>(Status.SUCCESS);
        }
    }
}
