package com.velnenor.entrance.npam;

/**
 * Class holding configuration parameters used during NPAM authentication
 * processes.
 *
 * @hide
 */
public class NpamConfig {
    /** Fixed service id for NP */
    public static final String SERVICE_ID = "YOUR_SERVICE_ID";
    /** Fixed service entity id for NP */
    public static final String SERVICE_ENTITY = "urn:service-entity:np";
    /** ECO system */
    private static final String NP_ENV_NP = "np";
    /** E1 system */
    private static final String NP_ENV_E1 = "e1-np";
    /** Default / current environment used when talking to NPAM */
    public static final String NP_ENV = "np";
    /** Client id when connecting to Npam E1 */
    private static final String CLIENT_ID_E1 = "YOUR_CLIENT_ID";
    /** Client secret when connecting to Npam E1 */
    private static final String CLIENT_SECRET_E1 = "YOUR_CLIENT_SECRET_E1";
    /** Client id when connecting to Npam ECO */
    private static final String CLIENT_ID_NP = "YOUR_CLIENT_ID";
    /** Client secret when connecting to Npam ECO */
    private static final String CLIENT_SECRET_NP = "YOUR_CLIENT_SECRET_NP";
    /** Client id for the current environment */
    public static final String CLIENT_ID;
    /** Client secret for the current environment */
    public static final String CLIENT_SECRET;
    /** Redirect URL for the current environment */
    public static final String REDIRECT_URL = "com.velnenor.entrance.npam://callback";
    /** The scopes we are requesting access to via NPAM.  */
    public static final String SCOPE = "openid";

    static {
        // NP_ENV is "np", so the ECO id is selected. Only "e1-np" selects the E1 values, and any
        // other value also falls back to ECO.
        CLIENT_ID = NP_ENV.equals(NP_ENV_E1) ? CLIENT_ID_E1 : CLIENT_ID_NP;
        // Uses the same test as CLIENT_ID, so the id and the secret always come from one
        // environment.
        CLIENT_SECRET = NP_ENV.equals(NP_ENV_E1) ? CLIENT_SECRET_E1 : CLIENT_SECRET_NP;
    }

}
