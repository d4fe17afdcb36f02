/*
 * Decides whether a user may view, edit or manage an element from its read and write access
 * levels, and builds an SQL condition for the view rules used on lists of rows. Levels are small
 * integers, and several constants share a value (OWNER and MANAGE are 3, EDIT and AUTHENTICATED
 * are 2, VIEW and ALL are 1), so they stand in for each other in comparisons. Superadmins pass
 * both methods at once.
 */
package at.grid.cms.content;

import at.grid.cms.element.CmsElementPermission;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.util.List;

public class CmsPermission {

    public final static int VIEW = 1;
    public final static int EDIT = 2;
    public final static int OWNER = 3;
    /**
     * Equal to OWNER, so a check call with modus OWNER takes the MANAGE branch.
     */
    public final static int MANAGE = 3;
    public final static int CREATOR = 4;
    public final static int AUTHENTICATED = 2;

    //permission modus for users
    public final static int ALL = 1;
    /**
     * No branch of check matches this level, so only superadmins, creators or the element itself
     * as the user get through.
     */
    public final static int NONE = 5;

    /**
     * Any modus other than 1, 2 or 3 yields false.
     */
    public static boolean check(CmsElementPermission permissions, CmsUser user, int modus) {

        //Superadmin has everything
        if (user.isSuperadmin()) {
            return true;
        }

        if (modus == CmsPermission.VIEW) {
            //Creator
            if (permissions.getCreatorId() == user.getId()) {
                return true;
            }

            //OWNER
            if (permissions.getReadAccess() == CmsPermission.OWNER && user.isGuest(permissions.getOwnerId())) {
                return true;
            }

            //AUTHENTICATED
            if (permissions.getReadAccess() == CmsPermission.AUTHENTICATED && user.isAuthenticated()) {
                return true;
            }

            //Others
            return permissions.getReadAccess() == CmsPermission.ALL;

        } else if (modus == CmsPermission.EDIT) {
            //Own profile
            if (permissions.getId() == user.getId()) {
                return true;
            }

            //Creator
            if (permissions.getCreatorId() == user.getId()) {
                return true;
            }

            //OWNER
            if (permissions.getWriteAccess() == CmsPermission.OWNER && user.isAuthor(permissions.getOwnerId())) {
                return true;
            }

            //AUTHENTICATED
            if (permissions.getWriteAccess() == CmsPermission.AUTHENTICATED && user.isAuthenticated()) {
                return true;
            }

            //Others
            return permissions.getWriteAccess() == CmsPermission.ALL;

        } else if (modus == CmsPermission.MANAGE) {
            //Editors
            return (permissions.getWriteAccess() == CmsPermission.OWNER && user.isAdmin(permissions.getOwnerId()));
        }

        return false;
    }

    public static String getWhereClause(CmsUser user, String tableName) {

        //Superadmin has everything
        if (user.isSuperadmin()) {
            return "(1=1)";
        }

        // With "<=" below, anonymous users (1) see only ALL rows, while signed-in users (2) see
        // both ALL and AUTHENTICATED rows.
        int tmpuser = CmsPermission.ALL;

        if (user.isAuthenticated()) {
            tmpuser = CmsPermission.AUTHENTICATED;
        }

        List<Long> groups = user.getGroupIds();
        Util.toSqlString(groups);

        StringBuilder wc = new StringBuilder();
        wc.append("(");
        // VIEW
        wc.append(" ((");
        // Readable rows count only when idworkflowstatus is 4 or NULL.
        wc.append(tableName);
        wc.append(".idworkflowstatus = 4 OR ");
        wc.append(tableName);
        wc.append(".idworkflowstatus IS NULL) AND (");
        wc.append(" ");
        wc.append(tableName);
        wc.append(".idreadaccess <= ");    //all or authenticated
        wc.append(tmpuser);

        // Left out when the user has no groups, so no empty IN list is written.
        if (!groups.isEmpty()) {
            wc.append(" OR (");
            wc.append(tableName);
            wc.append(".idreadaccess = 3 AND "); //owner
            wc.append(tableName);
            wc.append(".metaowner IN ");
            wc.append(Util.toSqlString(user.getGroupIds()));
            wc.append(")");
        }
        // Writable rows are added whatever their workflow status.
        wc.append(")) OR (");
        // EDIT
        wc.append("");
        wc.append(tableName);
        wc.append(".idwriteaccess <= ");
        wc.append(tmpuser);

        if (!groups.isEmpty()) {
            wc.append(" OR (");
            wc.append(tableName);
            wc.append(".idwriteaccess = 3 AND ");
            wc.append(tableName);
            wc.append(".metaowner IN ");
            wc.append(Util.toSqlString(user.getGroupIds()));
            wc.append(")");
        }

        // Rows whose metacreator is the user always match, the last of the three ORed parts.
        wc.append(") OR (");
        // creator
        wc.append(tableName);
        wc.append(".metacreator = ");
        wc.append(user.getId());
        //EO creator
        wc.append(") ");
        wc.append(")");

        return wc.toString();
    }
}
