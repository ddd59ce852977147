package com.dorrevex.adaptor;

/**
* Adaptor that supplies no engine-specific information.
*/
public class nullAdaptor extends Adaptor
{
	/**
	 * Resolves no name; every lookup yields null.
	 */
	final String resolveName(String name)
	{
		return null;
	}
	/**
	* @return defaults to null.
	*/
	public final String getDefaultSchema()
	{
		return null;
	}
	/**
	 * No engine prefix is known for any type.
	 */
	@Override
	public final String getSchemaPrefix(String type)
	{
		return null;
	}
	/**
	 * No engine, so no connection URL.
	 */
	@Override
	final String getConnectionUrl(String host)
	{
		return null;
	}
	@Override
	public final String getSource(String type, String name)
	{
		return null;
	}
}
