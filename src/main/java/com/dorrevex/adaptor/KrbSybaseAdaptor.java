package com.dorrevex.adaptor;

public class KrbSybaseAdaptor extends KSybaseAdaptor
{
    static {
        // Use same string hashes as non-kerberos version
        stringHashes.put( "KrbSybase", stringHashes.get( "Sybase" ));
    }
}
