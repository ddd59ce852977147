/*
 * A Table built by hand: it starts with an empty column map, and putColumn stores a ColumnRef
 * under each name, replacing duplicates.
 */
package com.dorrevex.jdbc;

import java.util.Hashtable;

public final
class TableBuilder extends Table
{
   public
   TableBuilder( String name )
   {
      super();
      this.name= name;
      columnMap= new Hashtable();
   }

   public final
   void putColumn( String name, String label )
   {
      columnMap.put( name, new ColumnRef(this, name, label) );
   }
}
