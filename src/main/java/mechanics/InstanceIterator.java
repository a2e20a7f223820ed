/*
 * Walks an instance list by index while the list may change; callers report insertions and
 * removals through add and remove so that the cursor and end bound stay aligned.
 */
package mechanics;

import java.util.ArrayList;

public class InstanceIterator
{
   private int index = 0, size;
   private ArrayList<Entity> list;

   private InstanceIterator(ArrayList<Entity> instances)
   {
      list = instances;
      size = list.size();
   }
   
   public void rewind()
   {
      index = 0;
      size = list.size();
   }
   
   public boolean hasNext()
   {
      if(index<size)
         return true;
      return false;
   }
   
   public Entity next()
   {
      Entity r = list.get(index);
      index++;
      return r;
   }
   
   /**
    * An insertion at or before the cursor shifts the cursor forward; for example, with index 3, an
    * insertion at 2 moves it to 4.
    */
   public void add(int ind)
   {
      if(ind<=index)
         index++;
      size++;
   }
   
   public void remove(int ind)
   {
      if(ind < index)
         index--;
      size--;
   }
}
