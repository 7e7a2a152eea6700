package com.att.uverseconnected;

import java.math.BigInteger;

class CS64Key
{

protected static long _a;
protected static long _b;
protected static long _c;
protected static long _d;
protected static long _e;
protected static long _invA;
protected static long _invC;
protected static long _invE;
protected static int x;
protected static int inv;

protected void CS64Key1( BigInteger a_PRNGfirstValue, long key1, long key2, long key3 )
{
	long a_high = highHalfOf(a_PRNGfirstValue);
	long a_low = lowHalfOf(a_PRNGfirstValue);
    
    _a = (a_low  | 1L);
    _b = (a_high | 1L);
    
    _c = (key1 ^ a_low)  | 1L;
    _d = (key2 ^ a_high) | 1L;
    _e = (key3 ^ a_low)  | 1L;
}

private long highHalfOf(BigInteger n)
{
	return (n.longValue() >> 32) & 0xffffffffL;
}

private long lowHalfOf(BigInteger n)
{
	int v = n.intValue();
	return (v & 0xffffffffL);
}

// Modular inverse; the result is kept in the static fields x and inv
private static int ModInvert32_32( int n )
{
	int result = 1;
	assert (n & 1) != 0;

	if ( 1 != n )
	{
		Egcd32( n, (-1 % n) + 1 );
		inv = (x - inv * (-1 / n));
		result = inv;
	}
	return result;
}
private static void Egcd32( int a, int b ) 
{
	    int x = 0, y = 1, lastx = 1, lasty = 0, q, temp;
	    while (b != 0) {
	        q = a / b;
	        temp = b;
	        b = a % b;
	        a = temp;
	        temp = x;
	        x = lastx - q * x;
	        lastx = temp;
	        temp = y;
	        y = lasty - q * y;
	        lasty = temp;
	    }
}

protected static long CS64ComputeMAC( byte[] data, int n )
{
	    int x = read_uint(data, 0);
	    int y = (int)(_e * x);

	    long v = (y & 0xffffffffL);
	    int l = (int)(_a * v + _b);
	    x = read_uint(data, 1<<2);
	    y = (int)(_c * (l + x) + _d);
	    long aHash = ((y & 0xffffffffL) + l );
	    
	    int i;
	    for( i = 1; i < n / 2; i++ )
	    {
	    	x = read_uint(data, (i<<1)<<2);

	        v = ((int)(_e * x) & 0xffffffffL);
	
	        l = (int)((v + y) * _a + _b);
	
	        aHash += ((l) & 0xffffffffL);
	
	        x = read_uint(data,((i<<1)+1)<<2);
	        y = (int)(_c * (x + l) + _d);
	
	        aHash += ((y & 0xffffffffL));
	    }

	    return ((long)y << 32) + (aHash & 0xffffffffL);
}

private static int read_uint(byte[] buffer, int start) {
	return ((buffer[start++] & 0xff) << 24) | ((buffer[start++] & 0xff) << 16)
			| ((buffer[start++] & 0xff) << 8) | (buffer[start] & 0xff);
}

private static long lowHalf(long n) {
	int v = (int) n;
	return (v & 0xffffffffL);
}

private static long highHalf(long n) {
	return n >> 32;
}

private static long Make_Long(long hi, long lo) {
	return (hi << 32) | lo;
}

protected static long CS64InvertMac( byte[] data, int dataLen, long mac )
{
	    int  n = dataLen/4;

	    long B1 = (lowHalf(mac) & 0xffffffffL);
	    long A1 = (highHalf(mac) & 0xffffffffL);
	
	    long B2 = 0;
	    long A2 = 0;
	
	    // sum and chain value of the MAC over all but the last two blocks
	    if( n > 2 ) {
	        long aHash = CS64ComputeMAC( data, n - 2 );
	        B2 = (lowHalf(aHash) & 0xffffffffL);
	        A2 = (highHalf(aHash) & 0xffffffffL);
	    }

	    _invA = ModInvert32_32( (int)_a );
	    _invC = ModInvert32_32( (int)_c );

	    _invE = ModInvert32_32( (int)_e );
	
	    long yn1 = B1 - B2 - A1;
	    long xn  = _invC * (A1 - _d) - yn1;
	    long xn1 = _invE * (_invA * (yn1 - _b) - A2);

	    return Make_Long(xn1, xn);
}
}
