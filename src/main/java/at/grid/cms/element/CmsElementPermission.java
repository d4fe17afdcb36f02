/*
 * Read-only accessors for an element's ids and its read and write access values.
 */
package at.grid.cms.element;

public interface CmsElementPermission
{
   public long getId();
   public long getCreatorId();
   public long getOwnerId();
   public long getReadAccess();
   public long getWriteAccess();
}
