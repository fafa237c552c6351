/*
 * Turns product identifiers into server credentials through Amazon in-app purchasing, one product
 * at a time. Callers queue an identifier with its completion handler, and the queue is worked from
 * the front. The front entry is either validated against the server using a stored purchase token,
 * or a purchase is started and the manager's listener callbacks are awaited. Every outcome answers
 * all queued handlers for the front identifier before the next entry is taken. The
 * processingRequests flag keeps a single chain of calls running, so requests made mid-flight wait
 * in the queue.
 */
package com.altero.pugpig.net.auth;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AmazonAuthorisation implements Authorisation, AmazonManager.AmazonEventListener {
    
    private String skuPrefix;
    /**
     * Flat list of pairs, with an identifier at even index i and its AuthCompletionHandler at i+1;
     * index 0 is always the request being worked on.
     */
    private ArrayList pendingCredentialsRequests = new ArrayList();
    /**
     * True while a chain of purchase or validation calls is running; it is cleared only when the
     * queue drains.
     */
    private boolean processingRequests;
    /**
     * Request id returned by the manager's purchase call; purchase responses carrying any other id
     * are ignored.
     */
    private String activePurchaseRequestId;
    /**
     * Set when a purchase reports ALREADY_ENTITLED and the manager started a purchase-updates
     * request; the matching updates response resumes the queue.
     */
    private String activeUpdateRequestId;
    private String endPoint;
    
    /**
     * Registering adds this object as a listener on the shared manager, so purchase and update
     * callbacks reach it.
     */
    AmazonManager manager = AmazonManager.registerInstance(this);
    
    
    public AmazonAuthorisation(String endPoint, String skuPrefix) {
        // The three %s slots are filled in order by validateAccess with the URL-encoded user id,
        // SKU and purchase token.
        this.endPoint = endPoint + "?user_id=%s&product_sku=%s&token=%s";
        this.skuPrefix = skuPrefix;
    }
    
    @Override
    public String price(String identifier) {
        return manager.price(identifier);
    }
    
    @Override
    public boolean hasPurchasedProductIdentifier(String identifier) {
        // Only identifiers carrying the SKU prefix count, even if the manager holds an entitlement
        // for others.
        return identifier.startsWith(skuPrefix) && manager.hasPurchased(identifier);
    }
    
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler completion) {
        // Fails at once with error -1, without queuing, when no Amazon user is known or the
        // identifier lacks the prefix.
        if (!manager.isLoggedIn() || !identifier.startsWith(skuPrefix)) {
            completion.run(identifier, null, null, new AuthError(-1));
        }
        else {
            // Duplicates of one identifier are allowed and are all answered together when the
            // first one finishes.
            pendingCredentialsRequests.add(identifier);
            pendingCredentialsRequests.add(completion);
            
            // Starts processing only when idle; otherwise the running chain reaches this entry
            // later.
            if (!processingRequests) {
                processPendingCredentialRequests();
            }
        }
    }
    
    /**
     * A lost login fails the front identifier and recurses to the next one; an owned entitlement
     * goes to server validation; anything else starts a purchase whose answer arrives in
     * processPurchaseResponse.
     */
    private void processPendingCredentialRequests() {
        if (pendingCredentialsRequests.size()>0) {
            processingRequests = true;
            String identifier = (String)pendingCredentialsRequests.get(0);
            
            if (!manager.isLoggedIn()) {
                sendFailedNotifications(-1);
                processPendingCredentialRequests();
            }
            else if (manager.hasPurchased(identifier)) {
                validateAccess(identifier);
            }
            else {
                activePurchaseRequestId = manager.purchase(identifier);
            }
        }
        else {
            processingRequests = false;
        }
    }
    
    private void validateAccess(String identifier) {
        String token = manager.tokenForSku(identifier);
        URL url = URLUtils.URLWithString(String.format(endPoint, URLEncoder.encode(manager.activeUserId()), URLEncoder.encode(identifier), URLEncoder.encode(token)));
        URLRequest request = new URLRequest(url);
        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            
            @Override
            public void run(URLResponse urlResponse, byte[] data, Exception exception) {
                boolean success = false;
                // -2 means the download failed or returned no data, -1 means a response held no
                // credentials, and -3 or -4 mean the server's error status named a cancelled
                // purchase or an expired subscription.
                int errorCode = -2;
                
                if (data!=null && exception==null) {
                    errorCode = -1;
                    XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(data);
                    String errorStatus = parser.stringFromQuery("/error/@status");
                    if (errorStatus!=null && errorStatus.length()>0) {
                        if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) {
                            errorCode = -3;
                        }
                        else if (errorStatus.equalsIgnoreCase("SubscriptionExpired")) {
                            errorCode = -4;
                        }
                    }
                    String userId = parser.stringFromQuery("/credentials/userid");
                    String password = parser.stringFromQuery("/credentials/password");
                    
                    // Success needs both a non-empty user id and password; credentials win over
                    // any error status in the same response.
                    if (userId!=null && password!=null && userId.length()>0 && password.length()>0) {
                        sendSuccessfulNotifications(userId, password);
                        success = true;
                    }
                }
                if (!success) {
                    sendFailedNotifications(errorCode);
                    NotificationCenter.postNotification("KGAuthChangeNotification", this);
                }
                
                // Runs in every outcome so the next queued identifier is always picked up.
                processPendingCredentialRequests();
            }
        });
    }
    
    /**
     * Answers and removes every pair whose identifier equals the front one; i advances only past
     * non-matching pairs, because removing twice at i shifts the next pair into place. For
     * [A,h1,B,h2,A,h3], h1 and h3 are answered and [B,h2] remains.
     */
    private void sendSuccessfulNotifications(String userId, String password) {
        if (pendingCredentialsRequests.size()>0) {
            String successfulProductIdentifier = (String)pendingCredentialsRequests.get(0);
            for (int i=0; i<pendingCredentialsRequests.size(); ) {
                String identifier = (String)pendingCredentialsRequests.get(i);
                if (identifier.equals(successfulProductIdentifier)) {
                    AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
                    handler.run(identifier, userId, password, null);
                    pendingCredentialsRequests.remove(i);
                    pendingCredentialsRequests.remove(i);
                }
                else {
                    i += 2;
                }
            }
        }
    }
    
    /**
     * Same sweep as sendSuccessfulNotifications with null credentials and an AuthError of the
     * given code; it reads index 0, so it expects at least one queued pair.
     */
    private void sendFailedNotifications(int errorCode) {
        AuthError error = new AuthError(errorCode);
        String failedProductIdentifier = (String)pendingCredentialsRequests.get(0);
        for (int i=0; i<pendingCredentialsRequests.size(); ) {
            String identifier = (String)pendingCredentialsRequests.get(i);
            if (identifier.equals(failedProductIdentifier)) {
                AuthCompletionHandler handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
                handler.run(identifier, null, null, error);
                pendingCredentialsRequests.remove(i);
                pendingCredentialsRequests.remove(i);
            }
            else {
                i += 2;
            }
        }
    }
    
    /**
     * Implementation of AmazonEventListener
     */
    public void processPurchaseResponse(String sku, PurchaseResponse purchaseResponse, String updateRequestId) {
        
        // Responses matter only while this object has a purchase outstanding.
        if (activePurchaseRequestId!=null) {
            switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                // The matching success validates the SKU if it is the front identifier; otherwise
                // the front identifier fails with -1.
                if (purchaseResponse.getRequestId().equals(activePurchaseRequestId)) {
                    activePurchaseRequestId = null;
                    activeUpdateRequestId = null;
                
                    String identifier = (String)pendingCredentialsRequests.get(0);
                    if (identifier.equals(sku)) {
                        validateAccess(sku);
                    }
                    else {
                        sendFailedNotifications(-1);
                        processPendingCredentialRequests();
                    }
                }
                break;
            case ALREADY_ENTITLED:
                // No answer yet: updateRequestId is the id of the updates request the manager
                // started, or null, and processPurchaseUpdateResponse resumes on its response.
                activeUpdateRequestId = updateRequestId;
                break;
            default:
                if (purchaseResponse.getRequestId().equals(activePurchaseRequestId)) {
                    activePurchaseRequestId = null;
                    activeUpdateRequestId = null;
                    
                    // INVALID_SKU maps to -5, every other failure status to -1.
                    sendFailedNotifications((purchaseResponse.getPurchaseRequestStatus()==PurchaseResponse.PurchaseRequestStatus.INVALID_SKU)
                                            ? -5 : -1);
                    processPendingCredentialRequests();
                }
            }
        }
    }
    
    public void processPurchaseUpdateResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Only the updates response started after ALREADY_ENTITLED resumes the queue.
        if (activeUpdateRequestId!=null && activeUpdateRequestId.equals(purchaseUpdatesResponse.getRequestId())) {
            activePurchaseRequestId = null;
            activeUpdateRequestId = null;
            
            String identifier = (String)pendingCredentialsRequests.get(0);
            if (manager.hasPurchased(identifier)) {
                validateAccess(identifier);
            }
            else {
                // If the refreshed receipts still grant nothing, a successful update yields -4 and
                // a failed one -1.
                sendFailedNotifications((purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()==PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
                                        ? -4 : -1);
                processPendingCredentialRequests();
            }
        }
    }
}
