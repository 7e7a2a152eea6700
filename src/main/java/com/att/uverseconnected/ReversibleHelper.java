package com.att.uverseconnected;

/**
 * Class implementing the CS64_Reversible checksum.
 */
class ReversibleHelper {
	
	/** The sum. */
	private static long sum;
	
	/** The working word. */
	private static long t;
	
	/** The word-swapped intermediate word. */
	private static long u;
	
	/** The index. */
	private static int index;
	
	/** The cs_ block_ size. */
	private static int CS_BLOCK_SIZE = 4;
	
	/**
	 * Cs64_ reversible.
	 *
	 * @param pubData the pub data
	 * @param len the len
	 * @param hash the hash
	 * @return the long
	 */
	protected static long CS64_Reversible(byte[] pubData, int len, long hash ) {
		
	    long key1, key2;
	    int numLongs;
	    int REV_L1 = 0;
	    int REV_L2 = 0;

	    // Trailing bytes past a multiple of 4 are ignored. For example, len 10 gives 2 blocks.
	    numLongs = len / CS_BLOCK_SIZE; // length in long
	    // The low and high halves of hash become the two keys, each forced odd by OR with 1.
	    key1 = (lo(hash) & 0xFFFFFFFFl)| 0x0000000000000001l;
	    key2 = (hi(hash) & 0xFFFFFFFFl)| 0x0000000000000001l; 
	   
	    /* Process the blocks two at a time. */
	    while (numLongs > 1) {
	    	// Each pass reads two blocks, the first under the key1 constants and the second under
	    	// the key2 constants.
	    	ReversibleIteration(key1, -1396992403, -1651782415, 2032963901, -1328225133,REV_L1,pubData);
			ReversibleIteration(key2, 1708849391, 413217561, 1824744093, 1082356119,REV_L2,pubData);
			numLongs -=2;
	    } // while(numLongs > 1)
	    /*
	     * When the block count is odd, the left over block gets an extra iteration
	     * and a final shortcut iteration.
	     */
	    if (numLongs == 1) { // case when lengthLong is odd
	    	ReversibleIteration(key1, -1396992403, -1651782415, 2032963901, -1328225133,REV_L1,pubData);
	    	// An odd last block is read only under key1. The key2 final step mixes t without
	    	// reading data.
	    	ReversibleFinalIteration(key2, 1708849391, 413217561, 1824744093, 1082356119,REV_L2);
	    }
		// The result holds sum in the high 32 bits, OR-ed with the final t in the low bits.
		return Make_Long(sum,t);
	}
	
	
	/**
	 * Iteration.
	 *
	 * @param key the key
	 * @param a the m0
	 * @param b the m1
	 * @param c the m2
	 * @param d the m3
	 * @param L the L
	 * @param pubData the pub data
	 */
	private static void ReversibleIteration( long key, int a, int b, int c, int d, int L, byte[] pubData ) {
		// The block is added straight into t, which carries over from the previous iteration and
		// the previous call.
		t += read_uint(pubData, (index++) << 2);
	    // The product is only cut to 32 bits when the next line masks it before swapping.
	    t *= key;
	    u = WordSwap_long(t & 0xFFFFFFFFl);
	    t = (int) (u * a & 0xFFFFFFFFl) ;
	    t = (int) (WordSwap_long(t & 0xFFFFFFFFl)*b & 0xFFFFFFFFl) & 0xFFFFFFFFl;
	    t = (int) (WordSwap_long(t & 0xFFFFFFFFl)*c & 0xFFFFFFFFl) & 0xFFFFFFFFl;
	    t = (int) (WordSwap_long(t & 0xFFFFFFFFl)*d & 0xFFFFFFFFl) & 0xFFFFFFFFl;
	    t += u * L;
	    sum += t;
	    sum = sum & 0xFFFFFFFFl;
	 }
	
	/**
	 * Final iteration.
	 *
	 * @param key the key
	 * @param a the m0
	 * @param b the m1
	 * @param c the m2
	 * @param d the m3
	 * @param L the L
	 */
	private static void ReversibleFinalIteration(long key, int a, int b, int c, int d, int L){
		t *= key;
		u = WordSwap_long(t & 0xFFFFFFFFl);
	    t = (int) (u * a & 0xFFFFFFFFl) ;
	    t = (int) (WordSwap_long(t & 0xFFFFFFFFl)*b & 0xFFFFFFFFl) & 0xFFFFFFFFl;
	    t = (int) (WordSwap_long(t & 0xFFFFFFFFl)*c & 0xFFFFFFFFl) & 0xFFFFFFFFl;
	    t = (int) (WordSwap_long(t & 0xFFFFFFFFl)*d & 0xFFFFFFFFl) & 0xFFFFFFFFl;
	    t += u * L;
	    sum += t;
	    sum = sum & 0xFFFFFFFFl;
	}
	
	/**
	 * Hi.
	 *
	 * @param n the n
	 * @return the long
	 */
	private static long hi(long n) {
	   return ( n >> 32);
	}
	
	/**
	 * Lo.
	 *
	 * @param n the n
	 * @return the long
	 */
	private static long lo(long n) {
	   return  (long)((int)(n))&(long)0x0FFFFFFFF;
	}
	
	/**
	 * Word swapped word.
	 *
	 * @param d the d
	 * @return the long
	 */
	private static long WordSwap_long( long d ) {
		// Swaps the 16-bit halves of a 32-bit value. For example, 0x12345678 becomes 0x56781234.
		long a = d >> 16;
		long b = (int)(d << 16) & 0xFFFFFFFFl;
		return ( a | b);
	}
	
	/**
	 * Make_ long.
	 *
	 * @param hi the hi
	 * @param lo the lo
	 * @return the long
	 */
	private static long Make_Long(long hi, long lo) {
		return (hi<<32l)|lo;
	}
	
	/**
	 * Read_uint.
	 *
	 * @param a the a
	 * @param i the i
	 * @return the int
	 */
	private static int read_uint(byte a[], int i) {
	    // Requires i+3 < a.length, or an ArrayIndexOutOfBoundsException is thrown.
	    return ((a[i] &  0xFF) << 24) | ((a[i+1] &  0xFF) << 16) | ((a[i+2] &  0xFF) << 8) | (a[i+3] &  0xFF);
	}
	
	/**
	 * Reset.
	 */
	protected void reset() {
		// Although this is an instance method, the fields are static, so it clears the state
		// shared by every caller. Call it before each CS64_Reversible.
		sum = 0l;
		t = 0l;
		index = 0;
			
		u = 0l;
	}
	
}
