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
	 * No engine, so no isql command.
	 */
	@Override
	public final String isqlCommand(String sql)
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
