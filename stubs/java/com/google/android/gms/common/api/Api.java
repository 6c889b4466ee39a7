// Stand-in for Google Play services base (com.google.android.gms.common.api.Api) written for this project; not the real library.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient connects to (e.g. LocationServices.API). */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Options an API takes when added to a client. */
    public interface ApiOptions {
        /** Options that may be left out. */
        interface NotRequiredOptions extends ApiOptions {
        }

        /** For APIs that take no options. */
        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
