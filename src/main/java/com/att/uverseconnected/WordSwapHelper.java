package com.att.uverseconnected;

/**
 * Class implementing the CS64_WordSwap checksum.
 */
class WordSwapHelper {
	
	/** The sum. */
	private static long sum;
	
	/** The working word. */
	private static long workingWord;
	
	/** The chain word. */
	private static long chainWord;
	
	/** The index. */
	private static int index;
	
	/** The cs_ block_ size. */
	private static int CS_BLOCK_SIZE = 4;
	
	/**
	 * Cs64_ word swap.
	 *
	 * @param pubData the pub data
	 * @param len the len
	 * @param hash the hash
	 * @return the long
	 */
	protected static long CS64_WordSwap(byte[] pubData, int len, long hash){
		
	    long key1, key2;
	    int numLongs;

	    // Trailing bytes past a multiple of 4 are ignored. For example, len 10 gives 2 blocks.
	    numLongs = len / CS_BLOCK_SIZE; // length in long
	    // The low and high 32 bits of hash become two keys, and OR with 1 makes each key odd. For
	    // example, hash 0x0000000200000004 gives key1 5 and key2 3.
	    key1 = (lowWord(hash) & 0xFFFFFFFFl)| 0x0000000000000001l;
	    key2 = (highWord(hash) & 0xFFFFFFFFl)| 0x0000000000000001l;

	    /* Process the blocks two at a time. */
	    while (numLongs > 1) {
		// Each pass reads two 4-byte blocks, one under the key1 constants and one under the key2
		// constants.
		Iteration(key1, 817042533, 957654963, 2008139383, -1584789045,pubData);
		Iteration(key2, 1488610021, 1525158095, 224458411, -530701063,pubData);
		numLongs -= 2;
	    } // while(numLongs > 1)
	    /*
	     * When the block count is odd, the left over block gets an extra iteration
	     * and a final shortcut iteration.
	     */
	    if (numLongs == 1) { // case when lengthLong is odd
		// An odd last block is read only under key1. FinalIteration for key2 mixes chainWord
		// without reading any data.
		Iteration(key1, 817042533, 957654963, 2008139383, -1584789045,pubData);
		FinalIteration(key2, 1488610021, 1525158095, 224458411, -530701063,pubData);
	    }
		// The result holds sum in the high 32 bits and the last chainWord in the low 32 bits.
		return Make_Long(sum,chainWord);
	}
	
	/**
	 * Final iteration.
	 *
	 * @param key the key
	 * @param m0 the m0
	 * @param m1 the m1
	 * @param m2 the m2
	 * @param m3 the m3
	 * @param pubData the pub data
	 */
	private static void FinalIteration(long key, int m0, int m1, int m2, int m3, byte[] pubData) {

	    workingWord = chainWord;
	    // The int casts keep the low 32 bits of the 64-bit product, with sign extension.
	    workingWord = (int) (workingWord * key + m0 * WordSwap_long(workingWord & 0xFFFFFFFFl));
	    chainWord = (int) (m1 * WordSwap_long((workingWord) & 0xFFFFFFFFl) + m2 * workingWord);
	    chainWord = ((chainWord & 0xFFFFFFFFl) + (int) (m3 * WordSwap_long((workingWord) & 0xFFFFFFFFl))) & 0xFFFFFFFFl;
	    sum += chainWord;
	    sum = sum & 0xFFFFFFFFl;
	 }
	
	/**
	 * Iteration.
	 *
	 * @param key the key
	 * @param m0 the m0
	 * @param m1 the m1
	 * @param m2 the m2
	 * @param m3 the m3
	 * @param pubData the pub data
	 */
	private static void Iteration(long key, int m0, int m1, int m2, int m3, byte[] pubData) {

	    workingWord = chainWord;
	    // Reads the next block as a big-endian 32-bit value. Index counts blocks, so index 2 reads
	    // bytes 8 to 11.
	    workingWord += (long)read_uint(pubData,(index++ << 2));
	    workingWord = (int) (workingWord * key + m0 * WordSwap_long(workingWord & 0xFFFFFFFFl));
	    chainWord = (int) (m1 * WordSwap_long((workingWord) & 0xFFFFFFFFl) + m2 * workingWord);
	    chainWord = ((chainWord & 0xFFFFFFFFl) + (int) (m3 * WordSwap_long((workingWord) & 0xFFFFFFFFl))) & 0xFFFFFFFFl;
	    sum += chainWord;
	    sum = sum & 0xFFFFFFFFl;
	 }
	
	/**
	 * High word.
	 *
	 * @param n the n
	 * @return the long
	 */
	private static long highWord(long n) {
	   return ( n >> 32);
	}
	
	/**
	 * Low word.
	 *
	 * @param n the n
	 * @return the long
	 */
	private static long lowWord(long n) {
	   return  (long)((int)(n))&(long)0x0FFFFFFFF;
	}
	
	/**
	 * Word swapped word.
	 *
	 * @param d the d
	 * @return the long
	 */
	private static long WordSwap_long( long d )
	{
		long a = d >> 16;
		// Swaps the 16-bit halves of a 32-bit value. For example, 0x12345678 becomes 0x56781234.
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
	private static long Make_Long(long hi, long lo){
		return (hi<<32l)|lo;
	}
	
	private static int read_uint(byte a[], int i) {
	    // Requires i+3 < a.length, or an ArrayIndexOutOfBoundsException is thrown.
	    return ((a[i] &  0xFF) << 24) | ((a[i+1] &  0xFF) << 16) | ((a[i+2] &  0xFF) << 8) | (a[i+3] &  0xFF);
	}
	
	/**
	 * Call this before each CS64_WordSwap. The state is static, so it otherwise carries over
	 * between calls and threads.
	 */
	protected static void reset() {
		sum = 0l;
		workingWord = 0l;
		chainWord = 0l;
		index = 0;
	}
}
