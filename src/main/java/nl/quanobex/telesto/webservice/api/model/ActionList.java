/*
 * SendableList of ActionDetails whose sort override does nothing, leaving entries as the list
 * holds them.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class ActionList extends SendableList<ActionDetails>
{
   public ActionList()
   {
      super();
   }

   public ActionList(final List<ActionDetails> theList)
   {
      super(theList);
   }

   @Override
   protected void sort()
   {
      // Keeps the received order

   }
}
