// Stand-in for Google Play services' Api and its option types.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
        }
    }
}
