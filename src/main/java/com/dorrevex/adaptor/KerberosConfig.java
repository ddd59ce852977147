/*
 * Supplies a JAAS login configuration that runs the Kerberos login module from a ticket cache
 * without prompting. The constructor reads KRB5_CONFIG and KRB5CCNAME from the environment, and
 * the entry, built on first request, uses the cache path found there.
 */
package com.dorrevex.adaptor;

import java.util.Hashtable;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.jhttpd.Util;

final public class KerberosConfig extends Configuration
{
	String ticketCache;
	KerberosConfig()
	{
		String config = Util.getenv("KRB5_CONFIG");
		if(config != null)
		{
			Util.setProperty("java.security.krb5.conf", config);
			Util.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
			System.out.println("SET CONFIG "+config);
		}
		ticketCache = Util.getenv("KRB5CCNAME");
		// A FILE: prefix is stripped to leave the path; an MSLSA: cache gets no explicit path, so
		// the module uses its default cache.
		if(ticketCache != null)
			if(ticketCache.indexOf("FILE:") == 0)
				ticketCache = ticketCache.substring("FILE:".length());
			else if(ticketCache.indexOf("MSLSA:") == 0)
				ticketCache = null;
	}
	// built once, on first request
	@Override
	public final AppConfigurationEntry[] getAppConfigurationEntry(String appName)
	{
		if(entry == null)
			entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
																										AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
																											new Hashtable()
			{
				{
					put("doNotPrompt", "true");
					if(ticketCache != null)
						put("ticketCache", ticketCache);
					put("useTicketCache", "true");
					System.out.println("AUTH ENTRY "+ticketCache);
				}
			});
		return new AppConfigurationEntry[] {entry};
	}
	/**
	 * Static, so the entry built by the first instance is reused by every later one, whatever its
	 * ticketCache.
	 */
	static AppConfigurationEntry entry;
	@Override
	public final void refresh()
	{
	}
	
}
