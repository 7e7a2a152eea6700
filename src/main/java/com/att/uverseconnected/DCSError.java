/*
 * Holds server error codes as dotted strings of three numeric parts, grouped by their leading
 * number. Nothing is computed here, so each constant is only a fixed value to match against.
 */
package com.att.uverseconnected;

class DCSError
{
	protected final static String NonceRequired			="2.3.19";
	protected final static String ServicePatchCheckRequired     	="2.3.21";
	protected final static String ServerHasMoved			="2.5.1";

	protected final static String NoSTBAvailForServicePathCheck 	="4.1.24";
	protected final static String AuthTokenInvalid			="4.0.27";
	protected final static String NotOnHomeNetwork      		="4.0.28";
	protected final static String AllPairingSetsUsed          	="4.2.23";

	protected final static String STBUnregistered	   		="4.2.17";
	protected final static String STBClosed                   	="4.2.18";
	protected final static String InternalError               	="4.4.15";
	
	protected final static String ApplicationBlocked          	="5.0.5";
	/**
	 * InvalidNonce and NonceInvalid share one value, as do ExpiredNonce and NonceExpired below, so
	 * a code equal to either value matches both names.
	 */
	protected final static String InvalidNonce              	="5.0.8";
	protected final static String NonceInvalid              	="5.0.8";
	protected final static String ExpiredNonce              	="5.0.9";
	protected final static String NonceExpired              	="5.0.9";
	protected final static String AuthTokenRequired        		="5.0.26";
	protected final static String UnknownSTB               		="5.1.14";
	/**
	 * These are strings, not numbers, so they order by character: "5.1.14" sorts before "5.1.6".
	 * Match them with equals rather than by ordering.
	 */
	protected final static String InvalidDeviceId       		="5.1.6";
	protected final static String InvalidSTBId                	="5.1.7";
	protected final static String SessionExpired            	="5.1.16";
	protected final static String NoInput                 		="5.2.2";
	protected final static String UnparsableXML             	="5.2.3";
	protected final static String InvalidXML                	="5.2.4";

}
