/*
 * Base for pieces of output text that render themselves, with a shared string pool and a helper
 * that appends many renders to one buffer.
 */
package com.dorrevex.adaptor;

import java.util.Hashtable;

public abstract class Fragment
{
	protected boolean dirty;
	private static Hashtable internTable = new Hashtable();
		public static String intern(String value)
		{
			if(value == null)
				return null;
			else
			{
				String hit = (String)internTable.get(value);
				if(hit == null)
					internTable.put(value, hit = value);
				return hit;
			}
		}
	public abstract String render();
		public static boolean renderAll(Fragment[] fragment, StringBuffer buffer)
		{
			for(int i=0;i<(fragment).length;i++)
				buffer.append(fragment[i].render());
			// True for any non-empty array, even if every render returned empty text.
			if(fragment.length != 0)
				return true;
			return false;
		}
}
