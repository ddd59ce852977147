/*
 * A Vector of strings that reports its size as text, giving no for zero, and returns its contents
 * as a sorted array.
 */
package com.dorrevex.adaptor;

import com.dorrevex.Pipe;

import java.util.Vector;

import javax.servlet.util.StringHash;

final public class StringList extends Vector
{
	public final String describeSize()
	{
		if(size() == 0)
			return "no";
		else
			return ""+size();
	}
	public final String[] sortedArray()
	{
		return StringHash.sort((String[])Pipe.toArray(this, new String[size()]));
	}
}
