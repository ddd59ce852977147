/*
 * Holds one table-privilege row read from a JDBC result set and renders it as a grant statement.
 * readAll advances the cursor over every row, load copies columns 1 to 7 by position into the
 * fields, and render turns the schema, table, privilege and grantee into SQL text through the
 * quoter, which callers must set first.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;
import com.dorrevex.adaptor.Fragment;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public final class GrantInfo extends Fragment
{
   String tableCat;
   String tableSchem;
   String tableName;
   String grantor;
   String grantee;
   String privilege;
   String grantable;


   @Override
   public final String render()
   {
      // As in IndexInfo.render, a null schema (MySQL) adds no prefix.
      String objectName= (tableSchem != null ? tableSchem + "." : "") + (tableName.indexOf(" ") >= 0 ? "\"" + tableName + "\""  :  tableName );
      // Names containing a space are double-quoted before the whole qualified name goes to
      // quoter.quoteName, and the privilege is lowercased: schema dbo, table "my tab", privilege
      // SELECT and grantee u1 give "grant select on " + quoteName("dbo.\"my tab\"") + " to " +
      // quoteName("u1") + "\n".
      return "grant " + privilege.toLowerCase() +
            " on " + quoter.quoteName( objectName ) +
            " to " + quoter.quoteName(grantee) + "\n";
   }

   /**
    * Must be assigned before render is called; nothing in this class sets it.
    */
   public TableMetaCache quoter;


   /**
    * Reads at most one row and returns null when the cursor has no next row or the read fails.
    */
   private static GrantInfo readOne(ResultSet rs)
   {
      try{
         if (rs.next())
            return new GrantInfo().load(rs);
      }
      catch(SQLException e){
         e.printStackTrace();
      }
      return null;
   }  

   /**
    * Reads every remaining row; an SQLException stops the loop, and the rows read up to that point
    * are still returned.
    */
   public static GrantInfo[] readAll(ResultSet rs)
   {
      Vector vec= new Vector();

      try {
         while (rs.next()){
            vec.addElement(new GrantInfo().load(rs));
         }
      }
      catch(SQLException e){
         e.printStackTrace();
      }

      return (GrantInfo[])Pipe.toArray(vec, new GrantInfo[vec.size()] );
   }  


   public GrantInfo()
   {
   }

   private GrantInfo( ResultSet rs ) throws SQLException
   {
      load( rs );
   }

   /**
    * Positions follow the DatabaseMetaData.getTablePrivileges column order: catalog, schema,
    * table, grantor, grantee, privilege, is-grantable.
    */
   private GrantInfo load(ResultSet rs )
         throws SQLException
   {
      tableCat = intern( rs.getString( 1 ));
      tableSchem = intern( rs.getString( 2 ));
      tableName = intern( rs.getString( 3 ));
      grantor = intern( rs.getString( 4 ));
      grantee = intern( rs.getString( 5 ));
      privilege = intern( rs.getString( 6 ));
      grantable = intern( rs.getString( 7 ));
      return this;
   }

   /**
    * Print this instance on the given stream
    */

   private void dump( PrintStream s )
   {
      s.println( "tableCat:    " + tableCat );
      s.println( "tableSchem:  " + tableSchem );
      s.println( "tableName:   " + tableName );
      s.println( "grantor:     " + grantor );
      s.println( "grantee:     " + grantee );
      s.println( "privilege:   " + privilege );
      s.println( "isGrantable: " + grantable );
   }

   private String getTableCat() { return tableCat; }
   private String getTableSchem() { return tableSchem; }
   private String getTableName() { return tableName; }
   private String getGrantor() { return grantor; }
   private String getGrantee() { return grantee; }
   private String getPrivilege() { return privilege; }
   private String getGrantable() { return grantable; }

   private GrantInfo setTableCat( String v )
   {
      this.tableCat = v;
      return this;
   }
   private GrantInfo setTableSchem( String v )
   {
      this.tableSchem = v;
      return this;
   }
   private GrantInfo setTableName( String v )
   {
      this.tableName = v;
      return this;
   }
   private GrantInfo setGrantor( String v )
   {
      this.grantor = v;
      return this;
   }
   private GrantInfo setGrantee( String v )
   {
      this.grantee = v;
      return this;
   }
   private GrantInfo setPrivilege( String v )
   {
      this.privilege = v;
      return this;
   }
   private GrantInfo setGrantable( String v )
   {
      this.grantable = v;
      return this;
   }

}
