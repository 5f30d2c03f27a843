/*
 * Stand-in for the Jeg engine's list: a cursor over its items. The item just returned by next()
 * may be removed while iterating, and iteration goes on with the one after it.
 */
package Jeg;

import java.util.ArrayList;

public class JegList {
   private final ArrayList<Object> items;
   private int cursor;

   public JegList( int capacity ) { items = new ArrayList<Object>( Math.max( capacity, 1 ) ); }

   public void add( Object item ) { items.add( item ); }

   public void remove( Object item ) {
      int index = items.indexOf( item );
      if( index < 0 ) return;
      items.remove( index );
      if( index < cursor ) cursor--;
   }

   public int size() { return items.size(); }

   public void reset() { cursor = 0; }

   public boolean hasNext() { return cursor < items.size(); }

   public Object next() { return items.get( cursor++ ); }
}
