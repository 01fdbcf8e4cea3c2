// Stand-in for com.google.android.gms.common.api.Status (Google Play services, not available
// here): the outcome message of an API call.
package com.google.android.gms.common.api;

public final class Status {
    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }
}
