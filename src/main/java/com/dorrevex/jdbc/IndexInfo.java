/*
 * Turns the rows of a DatabaseMetaData.getIndexInfo result into index entries and renders each
 * entry as a create index statement. readIndexes merges adjacent rows of one index into a single
 * entry whose columnName lists all of its columns, and it flags the unique-index columns of the
 * owning Table as primary keys. readFirstGroup instead returns one entry per column of the first
 * unique index, which Table.getPrimaryKeys uses when no primary keys are loaded. render needs
 * quoter, which Table.loadIndexes assigns.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;

import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * One row of a DatabaseMetaData.getIndexInfo result, read by position from columns 1 to 13 in
 * loadIndex; readIndexes folds all rows of one index into a single entry.
 */
final class IndexInfo extends PrimaryKey
{
   String nonUnique;
   String indexQualifier;
   String indexName;
   int type;
   int ordinalPosition;
   String ascOrDesc;
   long cardinality;
   long pages;
   String filterCondition;

   @Override
   public final String render()
   {
      String obj = tableName.indexOf(" ") >= 0 ? "\"" + tableName + "\""  :  tableName;
      obj = tableSchem != null  ?  tableSchem + "." + obj  :  obj;
      String r = "create ";
      if (nonUnique.equalsIgnoreCase("FALSE") || nonUnique.equals("0"))
         r += "unique ";
      if (type == DatabaseMetaData.tableIndexClustered)
         r += "clustered ";
      r += "index " + quoter.quoteName(indexName) +
            " on " + quoter.quoteName(obj) + 
            "\n    ( " + quoter.quoteName(columnName) + " )\n";
      return r;
   }

   /**
    * Assigned by Table.loadIndexes on every call; render needs it set.
    */
   TableMetaCache quoter;


   private static IndexInfo readOne(ResultSet rs)
   {
      try{
         if (rs.next())
            return new IndexInfo().loadIndex(rs);
      }
      catch(SQLException e){
         e.printStackTrace();
      }
      return null;
   }  

   /**
    * Rows with a null index name, such as the table-statistic rows getIndexInfo can return, are
    * skipped. Merging happens only for adjacent rows: (ix1, a), (ix1, b), (ix2, c) give two
    * entries with columns "a, b" and "c", so this depends on JDBC ordering the rows by uniqueness,
    * type, index name and position. An SQLException stops reading and keeps what was merged so
    * far.
    */
   public static IndexInfo[] readIndexes( ResultSet rs, Table table )
   {
      Vector vec = new Vector();
      IndexInfo last= null, ii= null;

      try{
         while (rs.next()){
            ii= new IndexInfo().loadIndex(rs);
            if (ii.indexName == null)
               continue;

            Column col;
            // Any nonUnique value other than "TRUE" in any case, null included, counts as unique
            // here, and the table's column of that name, when present, is flagged as a primary
            // key.
            if (! IndexInfo.isTrue(ii.nonUnique) && null != (col= (Column)table.getColumnMap().get(ii.columnName)))
               col.primaryKey= true;

            // Compares against the entry added last; appending to last.columnName changes that
            // stored entry in place.
            if (last != null && last.indexName.equals(ii.indexName))
               last.columnName += ", " + ii.columnName;
            else
               vec.addElement(last= ii);
         }
      }
      catch(SQLException e){
         e.printStackTrace();
      }
      return (IndexInfo[]) Pipe.toArray(vec, new IndexInfo[vec.size()] );
   }  


   private static boolean isTrue( String s )
   {
      return "TRUE".equalsIgnoreCase( s );
   }

   /**
    * The first row whose nonUnique is not "TRUE" fixes the index name, unless that row's name is
    * null, in which case the next such row is tried. Every later row with that name is kept, one
    * entry per column, while earlier rows are ignored. With no unique index the result is empty.
    */
   public static PrimaryKey[] readFirstGroup( ResultSet rs )
   {
      Vector vec = new Vector();

      try{
         String indexName = null;

         while (rs.next()){
            IndexInfo ii= new IndexInfo().loadIndex(rs);

            if (indexName == null && ! isTrue(ii.nonUnique))
               indexName = ii.indexName;

            if (indexName != null && indexName.equals(ii.indexName))
               vec.addElement(ii);
         }
      }
      catch(SQLException e){
         e.printStackTrace();
      }
      return (PrimaryKey[]) Pipe.toArray(vec, new PrimaryKey[vec.size()] );
   }  


   public IndexInfo()
   {
   }

   private IndexInfo( ResultSet rs ) throws SQLException
   {
      loadIndex( rs );
   }

   /**
    * Positions follow the getIndexInfo column order; getInt and getLong return 0 for SQL NULL, so
    * type, ordinalPosition, cardinality and pages read 0 when the column is null.
    */
   private IndexInfo loadIndex(ResultSet rs )
         throws SQLException
   {
      tableCat = intern( rs.getString( 1 ));
      tableSchem = intern( rs.getString( 2 ));
      tableName = intern( rs.getString( 3 ));
      nonUnique = intern( rs.getString( 4 ));
      indexQualifier = intern( rs.getString( 5 ));
      indexName = intern( rs.getString( 6 ));
      type = rs.getInt( 7 );
      ordinalPosition = rs.getInt( 8 );
      columnName = intern( rs.getString( 9 ));
      ascOrDesc = intern( rs.getString( 10 ));
      cardinality = rs.getLong( 11 );
      pages = rs.getLong( 12 );
      filterCondition = intern( rs.getString( 13 ));
      return this;
   }

   /**
    * Print this instance on the given stream
    */

   @Override
   public final void dump( PrintStream s )
   {
      s.println( "tableCat:    " + tableCat );
      s.println( "tableSchem:  " + tableSchem );
      s.println( "tableName:   " + tableName );
      s.println( "nonUnique:   " + nonUnique );
      s.println( "indexQualifier: " + indexQualifier );
      s.println( "indexName:   " + indexName );
      s.println( "type:        " + type );
      s.println( "ordinalPosition: " + ordinalPosition );
      s.println( "columnName:  " + columnName );
      s.println( "ascOrDesc:   " + ascOrDesc );
      s.println( "cardinality: " + cardinality );
      s.println( "pages:       " + pages );
      s.println( "filterCondition: " + filterCondition );
   }

   @Override
   public final String getTableCat() { return tableCat; }
   @Override
   public final String getTableSchem() { return tableSchem; }
   @Override
   public final String getTableName() { return tableName; }
   private String getNonUnique() { return nonUnique; }
   private String getIndexQualifier() { return indexQualifier; }
   private String getIndexName() { return indexName; }
   private int getType() { return type; }
   private int getOrdinalPosition() { return ordinalPosition; }
   @Override
   public final String getColumnName() { return columnName; }
   private String getAscOrDesc() { return ascOrDesc; }
   private long getCardinality() { return cardinality; }
   private long getPages() { return pages; }
   private String getFilterCondition() { return filterCondition; }

   private IndexInfo setNonUnique( String v )
   {
      this.nonUnique = v;
      return this;
   }

   private IndexInfo setIndexQualifier( String v )
   {
      this.indexQualifier = v;
      return this;
   }

   private IndexInfo setIndexName( String v )
   {
      this.indexName = v;
      return this;
   }

   private IndexInfo setType( int v )
   {
      this.type = v;
      return this;
   }

   private IndexInfo setOrdinalPosition( int v )
   {
      this.ordinalPosition = v;
      return this;
   }

   private IndexInfo setAscOrDesc( String v )
   {
      this.ascOrDesc = v;
      return this;
   }

   private IndexInfo setCardinality( long v )
   {
      this.cardinality = v;
      return this;
   }

   private IndexInfo setPages( long v )
   {
      this.pages = v;
      return this;
   }

   private IndexInfo setFilterCondition( String v )
   {
      this.filterCondition = v;
      return this;
   }

}
