package com.altero.pugpig.net;

/**
 * Represents the different possible states that a document can be in.
 */
public class DocumentStates {
    /**
     * The document is new (i.e. never had data downloaded) and may or may not have a valid source URL.
     */
    public static final int New = 0;
    /**
     * The document has been updated and no longer contains a valid source URL.
     */
    public static final int Updated = 1;

    /**
     * The document is being authorised.
     */
    public static final int Authorising = 2;
    /**
     * The document is being downloaded.
     */
    public static final int Downloading = 3;
    /**
     * The document has been downloaded but is being processed.
     */
    public static final int Processing = 4;
    /**
     * The document has been downloaded.
     */
    public static final int Downloaded = 5;
    /**
     * The document is being cleared from disk and will shortly be removed from the library.
     * Do not hold references to such a document.
     */
    public static final int Clearing = 6;
    /**
     * The document requires authorisation.
     */
    public static final int RequiresAuthorisation = 7;
}
