/*
 * Wraps one column of a JDBC result set. It copies the column's metadata, picks a number or date
 * format from a settings hash by SQL type, and turns the current row's value into escaped HTML, an
 * XML column description or flat text. columnsOf builds one wrapper per column, and all of them
 * share the same ResultSet, so nextRow on any one advances the row for every column. The value
 * methods read whatever row the set points at, so nextRow must have returned true before they are
 * called.
 */
package com.dorrevex.adaptor;

import com.dorrevex.RegexReplacer;
import com.dorrevex.parser.SelectItem;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.servlet.util.StringHash;
import javax.servlet.util.Unchecked;

public final class ResultColumn
{
	/**
	 * Shared by all columns, it maps a decimal pattern chosen by a ChoiceFormat to its
	 * DecimalFormat; the instances are reused across threads, so formatting locks each one.
	 */
	static Hashtable formatCache = new Hashtable();
		public ResultSet
			resultSet;
		ResultSetMetaData
			metaData;
		public String 
			displayName;
		public String 
			sqlText;
		public String 
			comment;
		public String 
			label,
			name,
			typeName;
		public int 
			index,
			sqlType,
			displaySize,
			precision,
			scale,
			nullable;
		public SelectItem column;
		SimpleDateFormat dateFormat;
		ChoiceFormat choiceFormat;
		byte[] gzipBuffer;
		/**
		 * JDBC indexes are 1-based, so columns[i] pairs with result column i+1. On SQLException
		 * the error is logged and the result is null, or an array whose later slots stay null if a
		 * constructor failed partway.
		 */
		public static ResultColumn[] columnsOf(ResultSet resultSet, 
																						SelectItem[] columns, 
																							StringHash hash)
		{
			ResultColumn[] result = null;
			try
			{
				ResultSetMetaData meta = resultSet.getMetaData();
				result = new ResultColumn[meta.getColumnCount()];
				for(int i=1;i<=result.length;i++)
					result[i-1] = new ResultColumn(meta, resultSet, i, columns, hash);
			}
			catch(SQLException e)
			{
				System.err.println("RSMD init "+e.getMessage());
				e.printStackTrace();
			}
			return result;
		}
		private ResultColumn(ResultSetMetaData meta, 
													ResultSet resultSet, 
														int index, 
														SelectItem[] columns, 
															StringHash hash)
																	throws SQLException
		{
			this.resultSet = resultSet;
			this.index = index;
			// Any exception here is swallowed, so typeName stays null if its lookup fails.
			try
			{
				typeName = meta.getColumnTypeName(index);
				meta.getCatalogName(index);
				meta.getSchemaName(index);
				meta.getTableName(index);
			}
			catch(Exception e)
			{
			}
			label = meta.getColumnLabel(index);
			name = meta.getColumnName(index);
			// An empty name becomes C plus the 1-based index, e.g. C3 for the third column.
			if("".equals(name))
				name = "C"+index;
			sqlType = meta.getColumnType(index);
			displaySize = meta.getColumnDisplaySize(index);
			precision = meta.getPrecision(index);
			scale = meta.getScale(index);
			nullable = meta.isNullable(index);
			// A missing or too-short columns array leaves column null for the extra result
			// columns.
			column = (columns != null && index-1 < columns.length)
				? columns[index-1] : null;
			// Without a hash no format is loaded, so formattedValue escapes the plain string.
			// Scale picks the key: NUMERIC with scale 2 looks up numfmt, with scale 0 num0fmt, and
			// TIMESTAMP looks up datefmt.
			if(hash != null)
			switch(sqlType)
			{
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					break;
				case Types.NUMERIC:
					loadFormat(scale>0 ? "num" : "num0", hash); 
					break;
				case Types.DECIMAL:
					loadFormat(scale>0 ? "dec" : "dec0", hash); 
					break;
				case Types.BIGINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					loadFormat("int", hash); 
					break;
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					loadFormat("flt", hash); 
					break;
				case Types.TIMESTAMP:
					loadFormat("date", hash); 
					break;
				case Types.BINARY:
					break;
				case Types.VARBINARY:
					break;
				case Types.NULL:
				case Types.BIT:
				case Types.LONGVARBINARY:
				case Types.OTHER:
				case Types.JAVA_OBJECT:
				case Types.DISTINCT:
				case Types.STRUCT:
				case Types.ARRAY:
				case Types.BLOB:
				case Types.CLOB:
				case Types.REF:
				default:
			}
		}
		/**
		 * TINYINT is not listed, so it counts as non-numeric here.
		 */
		public final boolean isNumeric()
		{
			switch(sqlType)
			{
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.BIGINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					return true;
				default:
				return false;
			}
				
		}
		//-- FORMATTING
		private void loadFormat(String typeName, StringHash hash)
		{
			// The key is the type key plus fmt, e.g. intfmt. Every key but date is parsed as a
			// ChoiceFormat whose chosen text later serves as a DecimalFormat pattern, and date is
			// parsed as a SimpleDateFormat. A missing entry or a bad pattern leaves the column
			// unformatted; the bad pattern is also logged.
			String format = hash.get(typeName+"fmt");
			try
			{
				if(format==null)
					return;
				if(!typeName.equals("date"))
				{
					choiceFormat = new ChoiceFormat(format);
					return;
				}
				dateFormat = new SimpleDateFormat(format);
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		/**
		 * Advances the shared ResultSet for every column at once; an SQL error is logged and
		 * rethrown unchecked.
		 */
		public final boolean nextRow()
		{
			try
			{
				return resultSet.next();
			}
			catch(SQLException e)
			{
				System.err.println("RSMD next "+e.getMessage());
				e.printStackTrace();
				throw new Unchecked(e, "Error fetching next row");
			}
		}
	/**
	 * Builds a SQL-style declaration from the type name, e.g. VARCHAR with display size 40 gives
	 * VARCHAR(40), DECIMAL with precision 10 and scale 2 gives DECIMAL(10,2), and scale 0 gives
	 * DECIMAL(10); other types keep the bare name.
	 */
	public final String typeDeclaration()
	{
		String result = "";
		result+=typeName;
		switch(sqlType)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				result+="("+displaySize+")";
			break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				result+="("+precision+((scale != 0)? ","+scale : "")+")";
			break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.NULL:
			case Types.BIT:
			case Types.LONGVARBINARY:
			case Types.OTHER:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.REF:
			break;
		}
		return result;
	}
	/**
	 * Maps the SQL type to int, text or float; DECIMAL, the binary and object types and any
	 * unlisted type fall to float, while DATE and TIMESTAMP count as text.
	 */
	public final String simpleType()
	{
		switch(sqlType)
		{
			default:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.BIT:
			case Types.DECIMAL:
			case Types.LONGVARBINARY:
			case Types.OTHER:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.REF:
				return "float";
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
				return "int";
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return "text";
		}
	}
//-- value formatting
		public final String formattedValue()
		throws SQLException
		{
			// Long types are fetched as bytes; if the driver refuses, the string is read and
			// turned into one byte per char through ISO-8859-1.
			switch(sqlType)
			{
				case Types.BLOB:
				case Types.CLOB:
				case Types.LONGVARBINARY:
				case Types.LONGVARCHAR:
					byte[] bits = null;
					String str = null;
					try
					{
						bits = resultSet.getBytes(index);
					}
					catch(SQLException _sql)
					{
						if((str = resultSet.getString(index)) != null)
							try
							{
								bits = str.getBytes("ISO8859_1");
							}
						catch(UnsupportedEncodingException _uce)
						{
						}
					}
					// A SQL null and a value that could not be read both print as null.
					if(resultSet.wasNull() || bits == null)
						return "null";
					int totalRead = 0;
					// Reads the first two bytes little-endian, as GZIP_MAGIC is defined, so bytes
					// 1f 8b give 0x8b1f.
					int magicCode = bits.length < 2 ? 0 : (bits[1] & 0xff) << 8 | bits[0] & 0xff;
					// gzip-compressed content is shown unpacked, cut off at the buffer size
					if(magicCode ==  GZIPInputStream.GZIP_MAGIC)
						try
						{
							GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(bits));
							// The 128 KiB buffer is made once per column and reused for every row.
							if(gzipBuffer == null)
								gzipBuffer = new byte[0x20000];
							// Reads until the stream ends or the buffer is full; a full buffer
							// means the text may be cut, so " ..." is appended below.
							for(int read = 0; 
									totalRead < gzipBuffer.length && (read = gzipStream.read(gzipBuffer, 
																																					totalRead, 
																																					gzipBuffer.length  - totalRead)) != -1; 
										totalRead += read);
							gzipStream.close();
							String unzipped = new String(gzipBuffer, 0, totalRead, "UTF-8");
							if(totalRead == gzipBuffer.length)
								unzipped += " ...";
							// Wraps the unpacked text in a span whose double-click calls viewxml
							// in the page; escapeValue turns quotes into backticks and spaces and
							// line breaks into tabs.
							String anchor = "<span title='double-click to format' ondblclick='return viewxml(this);'>";
							return anchor+escapeValue(unzipped)+"</span>";
						}
						catch(Exception gz)
						{
							return "gzip decode error: "+escapeText(gz.getMessage())+", data: 0x"+escapeText(new String(bits));
						}
					// When the value came through getString, that text is shown rather than the
					// re-encoded bytes.
					if(str != null)
						return escapeText(str);
					return escapeText(new String(bits));
				case Types.CHAR:
				case Types.VARCHAR: //break thru
				default:
					// A column holds at most one format, since loadFormat sets either the date or
					// the choice format depending on its type.
					if(dateFormat != null)
					{
						Timestamp value = resultSet.getTimestamp(index);
						if(value != null)
							return dateFormat.format(value);
						else
							return "null";
					}
					else if(choiceFormat != null)
					{
						double value = resultSet.getDouble(index);
						// The ChoiceFormat maps the value's range to a DecimalFormat pattern
						// written with _ in place of #, since # is a separator in ChoiceFormat
						// patterns; e.g. the choice text _,__0.00 becomes #,##0.00.
						String pattern = choiceFormat.format(value).replace('_', '#');
						// a "*" pattern shows the raw value
						if("*".equals(pattern))
							return escapeText(resultSet.getString(index));
						DecimalFormat format = (DecimalFormat)formatCache.get(pattern);
						if(format == null)
							formatCache.put(pattern, format = new DecimalFormat(pattern));
						// wasNull is checked after getDouble, which returns 0 for a SQL null.
						if(resultSet.wasNull())
							return "null";
						else
							synchronized(format)
							{
								return format.format(value);
							}
					}
					else
						return escapeText(resultSet.getString(index));
			}
		}
		/**
		 * Emits one self-closing column element. When the select item carries a resolver, its SQL
		 * type and extra URL attributes stand in for the driver's type name, and the attribute
		 * string is appended as given.
		 */
		public final String toXml()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<column name=\""+escapeAttr(name)+"\"");
			sb.append(" type=\""+simpleType()+"\"");
			if(column != null && column.column != null && column.column.resolver != null)
			{
				String udt = escapeAttr(column.column.resolver.getSqlType());
				sb.append(" dbtype=\""+udt+"\"");
				sb.append(column.column.resolver.getUrlAttributes());
			}
			else
				sb.append(" dbtype=\""+escapeAttr(typeName)+"\"");
			return sb.toString()+"/>";
		}
		/**
		 * Returns the value on a single line for flat text output: tab, CR and LF each become a
		 * space. A SQL null gives the text null and an error gives #ERR.
		 */
		public final String stringValue()
		{
			try
			{
				String value = resultSet.getString(index);
				if(resultSet.wasNull())
					return "null";
				else
				{
					if(value.indexOf('\t') >= 0)
						value = value.replace('\t', ' ');
					if(value.indexOf('\r') >= 0)
						value = value.replace('\r', ' ');
					if(value.indexOf('\n') >= 0)
						value = value.replace('\n', ' ');
					return value;
				}
			}
			catch(SQLException e)
			{
				System.err.println("RSMD.value "+e.getMessage());
				e.printStackTrace();
				return "#ERR";
			}
		}
	/**
	 * Escapes &, < and > for element content, & first so the entities added for < and > are not
	 * escaped again. Null passes through.
	 */
	private static String escapeText(String value)
	{
		if(value == null)
			return null;
		if(value.indexOf('&') >= 0)
			value = RegexReplacer.replace(value, "&", "&amp;");
		if(value.indexOf('<') >= 0)
			value = RegexReplacer.replace(value, "<", "&lt;");
		if(value.indexOf('>') >= 0)
			value = RegexReplacer.replace(value, ">", "&gt;");
		return value;
	}
	// for a double-quoted XML attribute, which the xtab format also puts in a single-quoted script string
	private static String escapeAttr(String value)
	{
		// Quotes are escaped after escapeText so the & in &quot; and &#39; is not doubled.
		return escapeText(value).replace("\"", "&quot;").replace("'", "&#39;");
	}
	/**
	 * Prepares text for the page table: single quotes become backticks, and CR, LF and spaces
	 * become tabs. Then & and < are escaped, & first.
	 */
	private static String escapeValue(String value)
	{
		if(value.indexOf('\'') >= 0)
			value = value.replace('\'', '`');
		if(value.indexOf('\r') >= 0)
			value = value.replace('\r', '\t');
		if(value.indexOf('\n') >= 0)
			value = value.replace('\n', '\t');
		if(value.indexOf(' ') >= 0)
			value = value.replace(' ', '\t');
		if(value.indexOf('&') >= 0)
			value = RegexReplacer.replace(value, "&", "&amp;");
		if(value.indexOf('<') >= 0)
			value = RegexReplacer.replace(value, "<", "&lt;");
		return value;
	}
		/**
		 * A SQL null shows as null for text columns and 0 for the others, as simpleType decides;
		 * an SQL error gives ERR.
		 */
		public final String htmlValue()
		{
			try
			{
				String value = resultSet.getString(index);
				if(resultSet.wasNull())
					return simpleType().equals("text") ? "null" : "0";
				else
					return escapeValue(value);
			}
			catch(SQLException e)
			{
				System.err.println("RSMD.value "+e.getMessage());
				return "ERR";
			}
		}
}
