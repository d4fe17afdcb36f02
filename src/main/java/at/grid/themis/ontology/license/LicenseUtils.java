/*
 * Maps a license client ID to a known client, then answers whether the current or a given ID
 * belongs to a client.
 */
package at.grid.themis.ontology.license;

import at.grid.themis.ontology.ThemisApplication;

public class LicenseUtils {
    
    public enum Client {
        GRID_IT,
        KUBUS360,
        FIX,
        KAEFER,
        BELLINGER,
        THYSSEN,
        TERRA,
        OEHMKE,
        KYBERNA,
        GB_T,
        ENDRESS
    }

    /**
     * Returns null when the application has no license, or when its client ID is missing or
     * unknown.
     */
    private static Client getLicenseClient() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisLicense license = app.getLicense();
        if (license == null) return null;
        return getLicenseClient(license.getClientID());
    }

    /**
     * Lookup is an exact, case-sensitive string match. The first two clients each accept two
     * different IDs, and any ID not listed falls to default and gives null.
     */
    private static Client getLicenseClient(String clientID) {
        if (clientID == null || clientID.isEmpty()) return null;
        switch (clientID) {
            case "1097":
            case "Example Maker":
                return Client.GRID_IT;
            case "32030":
            case "Sample Customer Ltd":
                return Client.KUBUS360;
            case "34366":
                return Client.FIX;
            case "33140":
                return Client.KAEFER;
            case "52920":
                return Client.BELLINGER;
            case "36791":
                return Client.THYSSEN;
            case "55041":
                return Client.TERRA;
            case "28934":
                return Client.OEHMKE;
            case "66168":
                return Client.KYBERNA;
            case "28722":
                return Client.GB_T;
            case "36268":
                return Client.ENDRESS;
            default:
                return null;
        }
    }

    /**
     *
     * Compares the current license with the client. Returns true, iff the ids match.
     *
     * @param client The client to compare with.
     * @return True, iff a license is present and belongs to the client.
     *
     */
    public static boolean isClientEquals(Client client) {
        // With no license or an unknown ID this is false. When a client is found, the argument
        // must not be null, because equals is called on it.
        Client actualClient = getLicenseClient();
        return actualClient != null && client.equals(actualClient);
    }

    public static boolean isClientEquals(String clientID, Client client) {
        // Only null falls back to the application's license. An empty string goes to the lookup,
        // which returns null, so the result is false.
        if (clientID == null) return isClientEquals(client);
        Client actualClient = getLicenseClient(clientID);
        return actualClient != null && client.equals(actualClient);
    }

}
