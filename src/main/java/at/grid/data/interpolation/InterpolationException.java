/*
 * Signals a failed interpolation, such as missing sources, no method or mismatched arrays.
 */
package at.grid.data.interpolation;

import at.grid.data.DataException;

public class InterpolationException extends DataException
{
   public InterpolationException()
   {
   }

   public InterpolationException(String message_)
   {
      super(message_);
   }
}
