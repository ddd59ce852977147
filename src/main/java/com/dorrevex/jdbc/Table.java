/*
 * Describes one database table from JDBC metadata, loading its columns, keys and indexes on first
 * use and rendering them as a DDL script. getColumnMap is the main loader. It borrows a pooled
 * adaptor, reads the columns, and reads primary and foreign keys through loadKeys. When either
 * foreign-key array is empty it falls back to the adaptor's own key listing in loadKeysFrom, then
 * flags key columns and links foreign keys onto them. render calls getColumnMap and loadIndexes
 * before building text from the loaded arrays, so the SQL helpers see filled arrays. The add
 * methods for parts and indexes only collect source locations for callers.
 */
package com.dorrevex.jdbc;

import com.dorrevex.Pipe;
import com.dorrevex.adaptor.Adaptor;
import com.dorrevex.adaptor.Fragment;
import com.dorrevex.adaptor.SqlAdaptor;
import com.dorrevex.parser.HrefLink;
import com.dorrevex.parser.SourceLocation;

import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.util.VectorHash;

public class Table extends SqlAdaptor
{
   String catalog;
   String schema;
   String name;
   String tableType;
   String remarks;

   /**
    * Set after the first getColumnMap load, whether or not it succeeded, so the table is not
    * reloaded while columnMap exists.
    */
   boolean  loaded;
   /**
    * Column objects keyed by column name, as the key lookups in getColumnMap show.
    */
   Hashtable columnMap;
   Hashtable indexColumns;
   public Column[] columns;
   IndexInfo[] indexes;
   GrantInfo[] grants;
   PrimaryKey[] primaryKeys;
   ForeignKey[] importedKeys;
   ForeignKey[] exportedKeys;
   /**
    * Each vector is created on its first add and stays null until then.
    */
   public Vector primaryParts;
   public Vector foreignParts;
   public Vector otherParts;
   /**
    * Both hold the same HrefLink entries: indexesByName under the link's objectName and
    * indexesByKey under its label.
    */
   public VectorHash indexesByName;
   public VectorHash indexesByKey;
   /**
    * Built once by getForeignKeys, keyed by the referencing table's name.
    */
   Hashtable foreignKeysByName;

   public final
   void addPrimaryPart( SourceLocation loc )
   {
      if (primaryParts == null)
         primaryParts= new Vector();
      primaryParts.add( loc );
   }

   public final
   void addForeignPart( SourceLocation loc )
   {
      if (foreignParts == null)
         foreignParts= new Vector();
      foreignParts.add( loc );
   }

   public final
   void addIndex( HrefLink loc )
   {
      if (indexesByName == null)
         indexesByName= new VectorHash();
      indexesByName.put( loc.objectName, loc );

      if (indexesByKey == null)
         indexesByKey= new VectorHash();
      indexesByKey.put( loc.label, loc );
   }

   public final
   void addOtherPart( SourceLocation loc )
   {
      if (otherParts == null)
         otherParts= new Vector();
      otherParts.add( loc );
   }

   /**
    * Built on the first call: getColumnMap makes sure columns is filled, then each column
    * contributes its own foreign key in reversed form and every key that references it. Because
    * putForeignKey keys entries by fkTableName, a later key from the same referencing table
    * replaces an earlier one.
    */
   public final Hashtable getForeignKeys()
   {
      if (foreignKeysByName == null){
         foreignKeysByName= new Hashtable();

         getColumnMap();
         for( int i= 0; i < columns.length; i++ ){
            Column col= columns[i];

            if (col.foreignKey != null)
               putForeignKey(col.foreignKey.reversed());

            if (col.referencingKeys != null)
               for( int k= 0; k < col.referencingKeys.size(); k++ )
                  putForeignKey((ForeignKey)col.referencingKeys.get(k));
         }
      }
      return foreignKeysByName;
   }

   final void putForeignKey( ForeignKey fk )
   {
      // This is a reference comparison. The new name is set on the object copyNames returns, not
      // on the key that was passed in.
      if (fk.pkTableName != name)
         (fk= fk.copyNames()).pkTableName= name;
      foreignKeysByName.put(fk.fkTableName, fk);
   }

   @Override
   public final String schemaName() { return schema; }
   @Override
   public final String tableName() { return name; }
   @Override
   public final String objectName() { return tableType; }

   @Override
   public String objectType() { return "table"; }

   /**
    * The type or column name as this table's DDL writes it; names pass unchanged.
    */
   final String translateType( String name ) { return name; }

   /**
    * When no primary keys are loaded, the columns of the first unique index from getIndexInfo are
    * used through IndexInfo.readFirstGroup. An empty result is not kept, so each call repeats the
    * query until one is found. On SQLException the previous value, possibly null, is returned.
    */
   public final
   PrimaryKey[] getPrimaryKeys()
   {
      if (primaryKeys == null || primaryKeys.length == 0){
         try {
            DatabaseMetaData mdata= connection.adaptor.getMetaData();
            ResultSet rs= mdata.getIndexInfo(catalog, schema, name, false, false );
            primaryKeys= IndexInfo.readFirstGroup( rs );
         }
         catch(SQLException e){
            e.printStackTrace();
         }
      }

      return primaryKeys;
   }

   /**
    * A table with no declared primary key gets empty imported and exported arrays without querying
    * either, which makes getColumnMap go on to loadKeysFrom; both fields then share one empty
    * array.
    */
   void loadKeys( DatabaseMetaData mdata )
            throws SQLException
   {
      primaryKeys= PrimaryKey.readAll(mdata.getPrimaryKeys(catalog, schema, name ));
      if (primaryKeys.length == 0){
         importedKeys= exportedKeys= new ForeignKey[0];
         return;
      }

      importedKeys= ForeignKey.readAll(mdata.getImportedKeys(catalog, schema, name ));
      exportedKeys= ForeignKey.readAll(mdata.getExportedKeys(catalog, schema, name ));
   }

   /**
    * Loads when there is no map yet, or when the table is not loaded and has a connection. A
    * TableBuilder starts with a map, so it loads only if it has a connection, and then its columns
    * are kept and only keys are read.
    */
   public final
   Hashtable getColumnMap()
   {
      if (columnMap == null  ||  ! loaded && connection != null){
         // The adaptor goes back through recycle below, and because the catch takes every
         // Throwable, that call is reached whether or not loading fails.
         Adaptor adaptor= connection.adaptor.pool.borrow(null);

         try {
            DatabaseMetaData mdata= adaptor.getMetaData();
            if (columnMap == null){
               columnMap = new Hashtable();
               columns = Column.readAll(mdata.getColumns(catalog, schema, name, "%" ), this);
            }

            loadKeys( mdata );
         
            // loadKeysFrom replaces an array, primaryKeys included, only when it finds rows of
            // that kind, so an empty listing leaves the JDBC results in place.
            if (importedKeys.length == 0  ||  exportedKeys.length == 0){
               loadKeysFrom(adaptor);
            }

            int i;

            // Each key column must be in columnMap; a missing name makes get return null and the
            // dereference throws, which the catch below logs, leaving the remaining keys unlinked.
            for( i= 0; i < primaryKeys.length; i++ )
               ((Column)columnMap.get(primaryKeys[i].columnName)).primaryKey= true;

            for( i= 0; i < importedKeys.length; i++ ){
               ForeignKey fk= importedKeys[i];
               Column col = (Column)columnMap.get(fk.fkColumnName);
               col.foreignKey= fk;
            }

            // At most one exported key per referencing table is kept for each column: a key whose
            // fkTableName matches an existing entry replaces it, so keys from orders.a and
            // orders.b to the same column leave only the one read last.
            for( i= 0; i < exportedKeys.length; i++ ){
               ForeignKey fk= exportedKeys[i];
               Column col = (Column)columnMap.get(fk.pkColumnName);

               if (col.referencingKeys == null)
                  col.referencingKeys= new Vector();

               int k;
               for( k= 0; k < col.referencingKeys.size(); k++ ){
                  ForeignKey test= (ForeignKey)col.referencingKeys.get(k);
                  if (test.fkTableName.equals(fk.fkTableName)){
                     col.referencingKeys.set(k, fk);
                     fk= null;
                     break;
                  }
               }

               if (fk != null)
                  col.referencingKeys.add(fk);
            }
         }
         catch(Throwable e){
            System.err.println( "Can't get detail for table " + name + "\n" + e.getMessage());
            e.printStackTrace();
            // Falls back to an empty column array so getColumns and render still have something to
            // iterate.
            if (columns == null )
               columns= new Column[0];
         }

         adaptor.recycle();

         // Set even after a failure, so later calls return the map as it stands instead of
         // retrying.
         loaded= true;
      }
      return columnMap;
   }

   /**
    * Switches to the catalog, or the schema when the catalog is null. this_names holds the split
    * fourth column and ref_names the split fifth, both split on ", ". A "*" entry ends the list.
    */
   public
   void loadKeysFrom( Adaptor adaptor )
      throws SQLException
   {
      adaptor.changeDatabase( catalog != null ? catalog : schema );

      // A null result set leaves every key array as it was.
      ResultSet rs= adaptor.getForeignKeys(schema, name);
      if (rs == null)
         return;

      Vector keys= new Vector();
      Vector imported= new Vector();
      Vector exported= new Vector();

      while( rs.next() ){
         int col= 1;
         // Each row carries the key type, this table, the referenced table and the two
         // comma-separated column lists, read by position.
         String fk_type = intern( rs.getString(col++) );
         String this_table = intern( rs.getString(col++) );
         String ref_table = intern( rs.getString(col++) );
         String this_cols = rs.getString(col++);
         String ref_cols = rs.getString(col++);

         String[] this_names= this_cols.split( ", " );
         String[] ref_names= ref_cols.split( ", " );

         for( int i= 0; i < this_names.length; i++ ){
            String this_name = this_names[i];
            // Generated names start with "sp_"; type "primary" gives "sp_primarykey". render skips
            // dropping constraints with that prefix.
            String key_name = "sp_" + fk_type + "key";

            if ("*".equals( this_name ))
               break;

            if ("primary".equals(fk_type)){
               PrimaryKey pk= new PrimaryKey();
               pk.tableCat= catalog;
               pk.tableSchem= schema;
               pk.tableName= name;
               pk.columnName= this_name;
               pk.keySeq= 1;
               pk.pkName= key_name;
               keys.add(pk);
            }
            else{
               ForeignKey fk= new ForeignKey();
               fk.pkTableCat= fk.fkTableCat= catalog;
               fk.pkTableSchem= fk.fkTableSchem= schema;
               fk.fkName= key_name;
               fk.pkName= key_name;
               fk.pkTableName= ref_table;
               // ref_names is indexed in step with this_names, so the fifth column must list at
               // least as many names as the fourth before any "*".
               fk.pkColumnName= ref_names[i];
               fk.fkTableName= this_table;
               fk.fkColumnName= this_name;
               // keySeq 1 on every row makes alterKeysSql start a new key at each column, so a
               // two-column key renders as two single-column clauses.
               fk.keySeq= 1;

               // A key whose referenced table is this table points in from this_table and counts
               // as exported; any other is imported.
               if (ref_table.equals(name))
                  exported.add(fk);
               else
                  imported.add(fk);
            }
         }
      }

      if (keys.size() != 0)
         primaryKeys= (PrimaryKey[]) keys.toArray(new PrimaryKey[keys.size()]);
      if (imported.size() != 0)
         importedKeys= (ForeignKey[]) imported.toArray(new ForeignKey[imported.size()]);
      if (exported.size() != 0)
         exportedKeys= (ForeignKey[]) exported.toArray(new ForeignKey[exported.size()]);
   }

   /**
    * The first call runs the full load, keys included.
    */
   public final
   Column[] getColumns()
   {
      if (columns == null)
         getColumnMap();
      return columns;
   }

   public final
   Column getColumn(String name)
   {
      return (Column)getColumnMap().get(name);
   }

   /**
    * Builds one primary key clause from all loaded entries, named after the first entry's pkName
    * when it has one. Keys a and b named pk_t give "\n\n\tconstraint pk_t primary key (a, b),",
    * and substring(2) drops the leading ", " of the list. render removes the trailing comma when
    * this is the last clause.
    */
   final String primaryKeySql()
   {
      if (primaryKeys == null  ||  primaryKeys.length == 0)
         return "";

      String s= "\n\n\t", k= "";

      if (primaryKeys[0].getPkName() != null)
         s+= "constraint " + primaryKeys[0].getPkName() + " ";

      s += "primary key (";

      for( int i= 0; i < primaryKeys.length; i++ )
         k+= ", " + primaryKeys[i].getColumnName();

      return s + k.substring(2) + "),";
   }

   /**
    * A key starts at each row with keySeq 1. Imported keys become clauses inside the create
    * statement that end in "),". Any other array becomes "alter table" statements. The catalog is
    * prefixed only when the two sides' catalogs differ, the schema only when there is one.
    */
   final String alterKeysSql(ForeignKey[] keys)
   {
      if (keys == null  ||  keys.length == 0)
         return "";

      // keys == importedKeys compares references, so only the importedKeys field itself gets the
      // in-statement form; any other array, even an equal one, renders as alter statements.
      String clauseEnd= keys == importedKeys ? ")," : ")\n";
      String clauseBreak= keys == importedKeys  ?  ""  : "\n\t";
      String s= "\n\t", pkCols= null, fkCols= null, key= null, referencingTable = null, referencedTable = null;

      for( int i= 0; i < keys.length; i++ ){
         ForeignKey fk= keys[i];

         // Reaching the next key's first row flushes the clause collected so far, so the rows of
         // one key must be contiguous.
         if (fk.getKeySeq() == 1){
            if (key != null)
               s += key + clauseBreak + "foreign key (" +
                  fkCols.substring(2) + ") references " + referencedTable +
                  " (" + pkCols.substring(2) + clauseEnd;

            // Catalogs are prefixed only when the referenced catalog is non-null and differs from
            // the referencing one.
            boolean cross_database= fk.getPkTableCat() != null && ! fk.getPkTableCat().equals(fk.getFkTableCat());
            referencingTable= (cross_database ? fk.getFkTableCat() + "." : "") + (fk.getFkTableSchem() != null ? fk.getFkTableSchem() + "." : "") + fk.getFkTableName();
            key = keys == importedKeys  ?  "\n\t"  :  "\nalter table " + referencingTable + " add ";

            referencedTable= (cross_database ? fk.getPkTableCat() + "." : "") + (fk.getPkTableSchem() != null ? fk.getPkTableSchem() + "." : "") + fk.getPkTableName();

            pkCols= fkCols= "";

            if (fk.getFkName() != null)
               key += "constraint " + fk.getFkName() + " ";
         }

         pkCols += ", " + fk.getPkColumnName();
         fkCols += ", " + fk.getFkColumnName();
      }

      // Flushes the last key. An exported key fk1 from dbo.orders (c1, c2) to dbo.t (p1, p2) in
      // one catalog gives "\n\t\nalter table dbo.orders add constraint fk1 \n\tforeign key (c1,
      // c2) references dbo.t (p1, p2)\n".
      return s + key + clauseBreak + "foreign key (" +
         fkCols.substring(2) + ") references " + referencedTable +
         " (" + pkCols.substring(2) + clauseEnd;
   }


   @Override
   public String render()
   {
      // Names containing a space are double-quoted, and an empty schema adds no prefix.
      String obj = name.indexOf(" ") >= 0 ? "\"" + name + "\""  :  name;
      obj = schema.equals("") ? obj  :  schema + "." + obj;
      StringBuffer sb= new StringBuffer();
      getColumnMap();
      loadIndexes();
      // A "SYSTEM TABLE" type in any case is created as a plain table.
      String kind= tableType.toLowerCase();

      if ("system table".equals(kind))
         kind= "table";

      // Before the create, the script drops each constraint that references this table, once per
      // key at its keySeq 1 row, skipping unnamed keys and the "sp_" names that loadKeysFrom
      // generates.
      for( int k= 0; exportedKeys != null && k < exportedKeys.length; k++ )
         if (exportedKeys[k].keySeq == 1)
            if (exportedKeys[k].fkName != null && (exportedKeys[k].fkName.length() < 3 || ! exportedKeys[k].fkName.substring(0, 3).equals("sp_")))
               sb.append( "alter table " + exportedKeys[k].fkTableName + " drop constraint " + exportedKeys[k].fkName + "\n" );
      if (sb.length() > 0)
         sb.append( "go\n\n" );

      sb.append( "-- drop table " + qualifyName(obj) + "\n-- go\n\n" );

      sb.append( "create " + kind + " " + qualifyName(obj) + " (" );
      Fragment.renderAll(getColumns(), sb );
      sb.append(primaryKeySql()).append(alterKeysSql(importedKeys));

      // Removes the comma ending the last clause appended above, so the closing parenthesis
      // follows the last column or key.
      sb.deleteCharAt( sb.length() - 1 ); // kill trailing comma
      sb.append( "\n)" + connection.adaptor.getDdl(obj) + "\ngo\n\n" );

      // loadIndexes already ran above, so this returns the kept result, or queries again after an
      // earlier SQLException.
      if (loadIndexes()){
         if (Fragment.renderAll(indexes, sb ))
            sb.append( "go\n\n" );
      }
      else
         sb.append( "/*\n   index info not available, check log  */\n\n" );

      // Exported keys become alter table statements after the create; substring(3) removes the
      // leading "\n\t\n" that alterKeysSql puts before them.
      String s = alterKeysSql(exportedKeys);
      if (s.length() != 0)
         sb.append(s.substring( 3 )).append("\ngo\n\n");

      sb.append(privilegeScript());
      return sb.toString();
   }

   /**
    * Queries getIndexInfo once and keeps the merged entries. On SQLException it returns false and
    * leaves indexes null, so the next call queries again. The quoter is reassigned on every call,
    * even when the entries are kept.
    */
   final boolean loadIndexes()
   {
      if (indexes == null){
         try {
            DatabaseMetaData mdata= connection.adaptor.getMetaData();
            ResultSet rs= mdata.getIndexInfo(catalog, schema, name, false, false);

            indexes= IndexInfo.readIndexes( rs, this );
         }
         catch(SQLException e){
            e.printStackTrace();
            return false;
         }
      }

      for( int j= 0; j < indexes.length; j++ ){
         indexes[j].quoter= connection;
      }

      return true;
   }

   public final Hashtable getIndexColumns()
   {
      // Maps each index name to its comma-joined column list. When indexes cannot be loaded, a new
      // empty map is returned each time and nothing is kept.
      if (indexColumns == null && loadIndexes()){
         indexColumns= new Hashtable();
         for( int i= 0; i < indexes.length; i++ ){
            indexColumns.put(indexes[i].indexName, indexes[i].columnName);
         }
      }
      return indexColumns == null ? new Hashtable() : indexColumns;
   }

   /**
    * Reads at most one row and returns null when there is none or the read fails.
    */
   public static Table readOne(ResultSet rs)
   {
      try{
         if (rs.next())
            return new Table().readFrom(rs, null, null, null, null );
      }
      catch(SQLException e){
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Reads the first four columns of each row itself, in DatabaseMetaData.getTables order, and
    * hands them to readFrom, which then reads only remarks from column 5. Rows of type "VIEW"
    * become View instances. An SQLException ends the loop, logs the column number reached and
    * returns the tables read so far.
    */
   public static Table[] readAll(ResultSet rs)
   {
      Vector vec= new Vector();
      int colno= 0;

      try {
         while (rs.next()){
            colno= 0;
            String tableCat = intern( rs.getString( ++colno ));
            String tableSchem = intern( rs.getString( ++colno ));
            String tableName = intern( rs.getString( ++colno ));
            String table_type = intern( rs.getString( ++colno ));

            // render calls schema.equals, so a missing schema is stored as "".
            if (tableSchem == null)
               tableSchem= "";
            if (table_type.equals("VIEW"))
               vec.addElement(new View().readFrom(rs, tableCat, tableSchem, tableName, table_type));
            else
               vec.addElement(new Table().readFrom(rs, tableCat, tableSchem, tableName, table_type));
         }
      }
      catch(SQLException e){
         System.err.println("ResultSet get error on colno " + colno);
         e.printStackTrace();
      }

      return (Table[])Pipe.toArray(vec, new Table[vec.size()] );
   }

   public Table()
   {
   }

   public Table( ResultSet rs ) throws SQLException
   {
      readFrom( rs, null, null, null, null );
   }

   /**
    * Each non-null argument takes precedence over columns 1 to 4 in turn, and remarks always comes
    * from column 5. An SQLException leaves the later fields unset and still returns this.
    */
   public final Table readFrom(ResultSet rs, String tableCat, String tableSchem, String tableName, String type)
   {
      try {
         catalog = tableCat != null ? tableCat  :  intern( rs.getString( 1 ));
         schema = tableSchem != null ? tableSchem  :  intern( rs.getString( 2 ));
         name = tableName != null ? tableName  :  intern( rs.getString( 3 ));
         tableType = type != null  ?  type  :  intern( rs.getString( 4 ));
         remarks = intern( rs.getString( 5 ));
      }
      catch(SQLException e){
         e.printStackTrace();
      }

      return this;
   }

   /**
    * Print this instance on the given stream
    */

   public final void dump(PrintStream s)
   {
      s.println( "tableCat:    " + catalog );
      s.println( "tableSchem:  " + schema );
      s.println( "tableName:   " + name );
      s.println( "tableType:   " + tableType );
      s.println( "remarks:     " + remarks );
   }

   public final String getCatalog() { return catalog; }
   public final String getSchema() { return schema; }
   public final String getName() { return name; }
   public final String getType() { return tableType; }
   public final String getRemarks() { return remarks; }

   public final Table setCatalog( String v )
   {
      this.catalog = v;
      return this;
   }

   public final Table setSchema( String v )
   {
      this.schema = v;
      return this;
   }

   public final Table setTableName( String v )
   {
      this.name = v;
      return this;
   }

   public final Table setTableType( String v )
   {
      this.tableType = v;
      return this;
   }

   public final Table setRemarks( String v )
   {
      this.remarks = v;
      return this;
   }

}
