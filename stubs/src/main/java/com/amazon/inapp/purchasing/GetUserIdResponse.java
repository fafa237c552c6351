/*
 * Part of the stand-in for the Amazon in-app purchasing SDK; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/**
 * The answer to PurchasingManager.initiateGetUserIdRequest.
 */
public class GetUserIdResponse {
    public enum GetUserIdRequestStatus {SUCCESSFUL, FAILED}

    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
