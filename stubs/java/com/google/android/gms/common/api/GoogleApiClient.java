// Stand-in for Google Play services' GoogleApiClient: accepts its calls and connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {

    /**
     * Connects to nothing, unlike Play services.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
