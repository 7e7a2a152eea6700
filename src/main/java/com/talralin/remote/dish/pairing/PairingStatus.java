/*
 * Maps numeric status codes to named pairing states. getPairingStatusFromCode scans values in
 * declaration order and returns UNKNOWN for any code it does not match.
 */
package com.talralin.remote.dish.pairing;

public enum PairingStatus 
{
    STAND_BY(501), 
    PAIRING(402),
    NEED_RIGHTS(-301),
    IGNORED_ALL(-210),
    OK(200),
    UNKNOWN(0); 
    
    int mStatusCode;
    private PairingStatus(int statusCode) 
    {
        mStatusCode = statusCode;
    }
    
    public static PairingStatus getPairingStatusFromCode(int code)
    {
    	PairingStatus status = PairingStatus.UNKNOWN;
    	for (PairingStatus val : PairingStatus.values())
    	{
    		if (val.mStatusCode == code)
    		{
    			status = val;
    			break;
    		}
    	}
    	return status;
    	
    }
}
