/*
 * Computes keyed checksums over byte arrays with fixed-width integer arithmetic. ParveCBCMAC
 * chains 8-byte blocks through ParveEncryptBlock and returns the 64-bit result as a BigInteger.
 * CS64_Modular takes such a value as inHash, splits it into two 32-bit keys and runs a
 * multiply-add chain over 4-byte words, folded by CS64Mod. Small helpers split and join longs and
 * read big-endian words.
 */
package com.att.uverseconnected;

import java.math.BigInteger;

class MACHelper
{
	private static int SBOX_SIZE = 256;
	private static int BLK_SIZE = 8;
	private static int KEY_SIZE = 8;
	private static int NUM_ROUNDS = 8;
	private static int CS_BLOCK_SIZE = 4;
	private static int MODULUS = 0x7FFFFFFF;
	
	protected static String asHex(byte[] aBlock) 
	{
		// Each byte becomes two lowercase hex digits, with a leading 0 below 16: {0x0A, 0xFF}
		// gives "0aff".
		StringBuffer buf = new StringBuffer(aBlock.length*2);
	 	for (int i = 0; i < aBlock.length; i++) 
	 	{
	 		if((aBlock[i] & 0xff) < 0x10) buf.append("0"); // add 0 for numbers < 16
	 		buf.append(Long.toString(aBlock[i] & 0xff, 16));
	 	}
	 	return buf.toString();
	}
	
	protected static long CS64_Modular(
			byte[] data, 
			int dataLength, 
			BigInteger inHash, 
			long keyC, 
			long keyD, 
			long keyE)
	{
		int numBlocks;
		long cs64A, cs64B, cs64C, cs64D, cs64E;
		long tmp;
		long sum;
		long mac;
		int i;
		int index = 0;
		
		// dataLength must hold an even number of 4-byte words, at least two; the assert runs only
		// with assertions enabled, and bytes past the last whole word are ignored.
		numBlocks = dataLength / CS_BLOCK_SIZE;
		assert(numBlocks >= 2 && (numBlocks & 1) == 0);
		
		sum  = 0;
		// The low 32 bits of inHash become multiplier cs64A and the next 32 bits become addend
		// cs64B, each folded by CS64Mod.
		cs64A = lowWord(inHash);
		cs64A = CS64Mod(cs64A) & 0xFFFFFFFFL;
		cs64B = highWord(inHash);
		cs64B = CS64Mod(cs64B) & 0xFFFFFFFFL;
		
		cs64C = keyC;
		cs64D = keyD;
		cs64E = keyE;
		
		// index counts the words consumed; (index - 1) << 2 turns a word number into a byte
		// offset, so the second word is read at byte 4.
		index ++;
		// The first pair is special: word 0 is scaled by E before the A,B step, then word 1 is
		// added to mac before the C,D step; every mac also goes into sum.
		tmp  = CS64Mod((cs64E & 0xFFFFFFFFL) * (read_uint(data,0) & 0xFFFFFFFFL)) & 0xFFFFFFFFL; 
		mac  = CS64Mod((cs64A * tmp) + cs64B) & 0xFFFFFFFFL;
		sum += mac;	
		index ++;
		tmp = CS64Mod(mac + (read_uint(data, (index - 1)<<2) & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
		mac  = CS64Mod((cs64C * tmp) + cs64D) & 0xFFFFFFFFL;
		
		sum += mac;
		// Each remaining pair repeats this with the running mac added in, so numBlocks / 2 pairs
		// are processed in all; with 8 bytes the loop does not run.
		for (i = 1; i < (numBlocks >> 1); i++)
		{
			index ++;
			tmp = CS64Mod((mac + ((read_uint(data, (index - 1) <<2) & 0xFFFFFFFFL) * cs64E))) & 0xFFFFFFFFL;
			mac = CS64Mod((tmp * cs64A) +  cs64B) & 0xFFFFFFFFL;
			sum+= mac;
			index ++;
			tmp = CS64Mod(mac + (read_uint(data, (index - 1) << 2) & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
			mac = CS64Mod((tmp * cs64C) + cs64D) & 0xFFFFFFFFL;
			sum+= mac; 
		}
		mac = CS64Mod(mac + cs64B) & 0xFFFFFFFFL;	
		// The result packs the folded sum + D into the high 32 bits and the final mac into the low
		// 32 bits.
		return Make_Long(low(CS64Mod(sum + cs64D) & 0xFFFFFFFFL), low(mac));
	}
	
	protected static long CS64Mod(long ui)
	{
		// Since 2^32 leaves remainder 2 modulo MODULUS, the high word is doubled and added to the
		// low word, with MODULUS subtracted at most once per step. For example, 0x1_0000_0005
		// gives hi 1, lo 5, r = 2 + 5 = 7.
		long hi = high(ui);		
		long lo = low(ui);		
		long r = (long) (hi << 1);		
		if(r >= MODULUS) r -= MODULUS;		
		if(lo >= MODULUS) lo -= MODULUS;		
		r += lo;		
		if(r >= MODULUS) r -= MODULUS;		
		return r;
	}

	private static long high(long n)
	{
		return n >> 32;
	}
	private static long highWord(BigInteger n)
	{
		return (n.longValue() >> 32) & 0xFFFFFFFFL;
	}

	private static long low(long n)
	{
		// The int cast keeps the low 32 bits and the mask removes sign extension: -1L gives
		// 0xFFFFFFFF.
		return (long) ((int) n) & 0xFFFFFFFFL;
	}
	
	private static long lowWord(BigInteger n)
	{
		return (long) (n.intValue()) & 0xFFFFFFFFL;
	}
	
	private static long Make_Long(long hi, long lo)
	{		
		// lo must already fit in 32 bits, or its sign bits would overwrite hi; the caller passes
		// values from low().
		return (hi << 32) | (lo);
	}

	protected static BigInteger ParveCBCMAC(byte[] key, short[] sbox, byte[] inText, int inTextLength)
	{
		assert(sbox.length >= SBOX_SIZE);
		assert(key.length >= KEY_SIZE);
		assert(inText.length >= inTextLength);
		
		int  i, j, numBlocks;
		byte aBlock[];
		BigInteger aParveHash;
		long value;
		String string_aBlock;
		
		value = 0;
		aBlock = new byte[BLK_SIZE];
		
		// Blocks are chained: each 8-byte block is XORed into the running state, which starts at
		// zeros, and the state is encrypted in place. Trailing bytes short of a full block are
		// ignored, so 20 bytes use two blocks and an empty text returns zero.
		numBlocks = inTextLength / BLK_SIZE;
		for (i = 0; i < numBlocks; i++)
		{
			for (j = 0; j < BLK_SIZE; j++)
			{
				aBlock[j] = (byte)(aBlock[j] ^ inText[(i * BLK_SIZE) + j]);
			}
			ParveEncryptBlock(key, sbox, aBlock);
		}	
		string_aBlock = asHex(aBlock);	
		for (i = 0; i < aBlock.length; i++)
		{
			value = (value << 8) + (aBlock[i] & 0xff);
		}
		
		// Parsing the hex form with radix 16 always gives a non-negative BigInteger, even when the
		// top byte is 0x80 or higher.
		aParveHash = new BigInteger(string_aBlock,16);
			
		return aParveHash;
	}
	
	protected static void ParveDecryptBlock(byte[] key, short[] sbox, byte[] text)
	{
		assert(sbox.length >= SBOX_SIZE);
		int i, r;
		short tmp;
		
		// Reverses ParveEncryptBlock: rounds run upward from 1. Each round first restores text[0]
		// from key[7] and text[7], then text[7] down to text[1] from their lower neighbours,
		// rotating right one bit and subtracting the sbox byte.
		for (r = 1; r <= NUM_ROUNDS; r++)
		{
			i = BLK_SIZE - 1;
			tmp = ((short)(((short)((text[0]) & 0xff))));
			tmp = ((byte)((tmp >> 1) | (tmp << 7)));						
			text[0] = (byte)(tmp - (sbox[((byte)((key[i] & 0xff) + (text[i] & 0xff) + r)& 0xff)]));
			
			for (i--; i >= 0; i--)
			{
				tmp = ((short)(((short)((text[i+1]) & 0xff))));
				tmp = ((byte)((tmp >> 1)| (tmp << 7)));
										
				text[i+1] = (byte)(((tmp&0xff) - (sbox[((byte)((key[i]& 0xff) + (text[i] & 0xff) + r) & 0xff)])));
			}
		}
	}
	
	protected static void ParveEncryptBlock(byte[] key, short[] sbox, byte[] text)
	{
		assert(sbox.length >= SBOX_SIZE);
		assert(text.length >= BLK_SIZE);
		int i, r, tmp2;
		int tmp4;
		int tmp5, tmp6;
		byte tmp;
		
		// Each round, with r counting down, replaces text[1] to text[7] in turn with the old byte
		// plus sbox[(key[i] + text[i] + r) mod 256], rotated left one bit, each step using the
		// neighbour just updated; text[0] is then replaced the same way.
		for (r = NUM_ROUNDS; r > 0; r--)
		{
			for (i = 0; i < BLK_SIZE - 1; i++)
			{
				tmp2 = ((int)((int)(text[i+1]) & 0xFF));
				tmp4 = ((int)((int)(key[i]) & 0xFF) + (int)(text[i]& 0xFF) + (int)r);
				tmp5 = ((int)(byte)(((int)(tmp4))) & 0xFF);
				tmp = (byte)(tmp5);
				tmp = (byte)(sbox[(int)(byte)tmp & 0xFF] + tmp2);
							
				tmp6 = (int)(tmp) & 0xFF;
				tmp = (byte)(((tmp6) << 1) | (tmp6 >> 7));
				text[i+1] = tmp;
			}
		 	
			// i left the loop at BLK_SIZE - 1, so this step uses key[7] and the new text[7].
			tmp2 = ((int)((int)(key[i]) & 0xFF));
			tmp4 = ((int)((int)(text[i]) & 0xFF) + (int)(tmp2)+ (int)(r));
			tmp5 = ((int)(byte)(((int)(tmp4))) & 0xFF);
			tmp = (byte)(tmp5);
			tmp = (byte)(((text[0] & 0xFF) + (sbox[tmp & 0xFF])));
								
			tmp6 = (int)(tmp) & 0xFF;
			tmp = (byte)(((tmp6) << 1) | (tmp6 >> 7));
			text[0] = tmp;
		}
	}
	
	
	private static int read_uint(byte[] buffer, int offset)
	{
		// Reads four bytes big-endian: 01 02 03 04 gives 0x01020304. Callers mask the int with
		// 0xFFFFFFFFL to read it as unsigned.
		int result = ((((int)(buffer[offset++]) & 0xFF) << 24) 
				| (((int)(buffer[offset++]) & 0xFF) << 16)
				| (((int)(buffer[offset++]) & 0xFF) << 8)
				| (((int)(buffer[offset]) & 0xFF)));
		
		return result;
	}
}
