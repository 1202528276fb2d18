// Stand-in for Google Play services Base (com.google.android.gms.common.api.Scope): an OAuth scope name.
package com.google.android.gms.common.api;

public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
