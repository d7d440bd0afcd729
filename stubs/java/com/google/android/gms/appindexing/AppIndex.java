// Stand-in for Google Play services' App Indexing entry point AppIndex.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
