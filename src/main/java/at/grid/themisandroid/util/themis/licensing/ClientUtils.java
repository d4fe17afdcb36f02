/*
 * Compares the client ID of the currently loaded license with one fixed ID, treating a missing
 * license or a missing ID as no match.
 */
package at.grid.themisandroid.util.themis.licensing;

public class ClientUtils
{

    private static boolean isClientEquals(String clientId)
    {
        String myClient = LicenseUtils.getClientID();
        if (myClient == null || clientId == null)
        {
            return false;
        }
        return myClient.equals(clientId);
    }

    public static boolean isTerraVermessungenAG()
    {
        return isClientEquals("55041");
    }
}
