package com.att.uverseconnected;

class BV4Key {
	private static int RC4_TABLESIZE = 256;
	private static int BV4_Y_TABLESIZE = 32;
	
        private static short _i, _j;
	private static long _h;
	private static short[] _s = new short[RC4_TABLESIZE];
        private static short[] _s1 = new short[RC4_TABLESIZE];
	private static long[] _y = new long[BV4_Y_TABLESIZE];

	
	protected static void BV4Crypt_decrypt(int inputBufBytes, byte[] inputBuf) {

                int m = 0, rLen;

		short t, u;

		short[] s = _s1;
		long[] y = _y;

                long dword;

                long h = _h;
                short i = _i, j = _j;

		rLen = inputBufBytes>>2;

		while (rLen-- > 0) {

                        i = (short)((i + 1) & (RC4_TABLESIZE - 1));
			u = s[i];
			j = (short)((j + u) & (RC4_TABLESIZE - 1));
			s[i] = s[j];
			s[j] = u;

			t = (short)((((s[i] & 0xff) + (s[j] & 0xff))) & 0xff);
                        dword = ReadUInt32(inputBuf, m<<2);
                        m++ ;

			int p = s[( t & 0xff ) & (RC4_TABLESIZE - 1)];

			if (p > 255) {
                          p -= 256;
			}
			
			p = p & 0xff;
			dword ^= ((int)h * p);
			WriteUInt32(dword, inputBuf, (m - 1)<<2);
			h += y[t & (BV4_Y_TABLESIZE - 1)];
			if (h > 0xFFFFFFFFL) h -= 0x100000000L;

			s[t & 0xFF] = (short)(s[(t & 0xff) & (RC4_TABLESIZE - 1)] + (byte)(y[(t & 0xff) & (BV4_Y_TABLESIZE - 1)]));
		}

		_i = (byte)i;
		_j = (byte)j;
		_h = h;
	}
	
	protected static void BV4Crypt_encrypt(int inputBufBytes, byte[] inputBuf) {

                int m = 0, rLen;

		short t, v;

		short[] s = _s;
                long[] y = _y;

                long dword;

               long h = _h;
                short i = _i, j = _j;

		rLen = inputBufBytes>>2;
		

		while (rLen-- > 0) {
			i = (short)(((i & 0xff) + 1) & (RC4_TABLESIZE - 1));
			v = s[i];
			j = (short)(((j & 0xff) + (v & 0xff)) & (RC4_TABLESIZE - 1));
			s[i] = s[j];
			s[j] = (short)(v & 0xff);
			t = (short)((s[i] & 0xff) + (s[j] & 0xff));
                        dword = ReadUInt32(inputBuf, m<<2);
                        m++;

			int p = s[(t & 0xff) & (RC4_TABLESIZE - 1)];

			if (p > 255) {
				p -= 256;
			}
			
			p = p & 0xff;
			dword ^= ((int)h) * p;
                        WriteUInt32((int)dword, inputBuf, (m - 1)<<2);
			h += y[(t & 0xff) & (BV4_Y_TABLESIZE - 1)];
			if (h > 0xFFFFFFFFL) h -= 0x100000000L;
			s[t & 0xFF] = (short)(s[t & 0xff] + y[(t & 0xff) & (BV4_Y_TABLESIZE - 1)]);

		}

		_i = (byte)i;
		_j = (byte)j;
		_h = h;
	}
	
	protected static void BV4Key_decrypt(byte[] keyData) {
		int m = 0;
		int a = 0, b = 0;

                short p;

		short[] s = _s1;
		
		_i = _j = 0;
		// initialize the s-table
		for (a = 0; a < RC4_TABLESIZE; a++) {
			s[a] = (short)a;
		}

		// initialize the s-table based on the key
		for (a = 0; a < RC4_TABLESIZE; a++) {
			b = (((int)s[a] & 0xff) + b + ((int)keyData[m] & 0xff)) & (RC4_TABLESIZE - 1);

			p = s[a];
			s[a] = s[b];
			s[b] = p;
			m += 1;
			if (m == keyData.length) {
				m = 0;
			}
		}

		RC4Fill_decrypt();
	}
	
	protected static void BV4Key_encrypt(byte[] keyData) {

		int m = 0;
	        int a = 0, b = 0;

	        short p;

		short[] s = _s;
		
		_i = _j = 0;
		// initialize the s-table
		for (a = 0; a < RC4_TABLESIZE; a++) {
			s[a] = (short)a;
		}

		// initialize the s-table based on the key
		for (a = 0; a < RC4_TABLESIZE; a++) {
			b = (((int)s[a] & 0xff) + b + ((int)keyData[m] & 0xff)) & (RC4_TABLESIZE - 1);

			p = s[a];

			s[a] = s[b];
			s[b] = p;
			m += 1;
			if (m == keyData.length) {
				m = 0;
			}
		}

		RC4Fill();
	}
	
	protected static void RC4Fill() {

                int i = 0, j = 0, k;

                short q;
                
		short[] s = _s;
		
		i = _i;
		j = _j;

                byte[] s8Array = new byte[(BV4_Y_TABLESIZE + 1) * 4];

		for (k = 0; k < s8Array.length; k++) {

                        i = (short)((i + 1) & (RC4_TABLESIZE - 1));
			q = s[i];

			j = (short)(((j & 0xff) + (q & 0xff)) & (RC4_TABLESIZE - 1));

			s[i] = s[j];
			s[j] = q;
			
			s8Array[k] = (byte)s[((s[i] & 0xff) + (q & 0xff))&(RC4_TABLESIZE - 1)];
		}

		_i = (short)i;
		_j = (short)j;
		
		// read the 32 sized s32Array of 4 byte elements:
		_h = ReadUInt32(s8Array, 0);
		for (k = 0; k < _y.length; k++) {
                        _y[k] = ReadUInt32(s8Array, (k + 1)*4);
		}
	}
	
	protected static void RC4Fill_decrypt() {

                int i = 0, j = 0, k;

		short q;

                short[] s = _s1;
		
		i = _i;
		
		j = _j;

                byte[] s8Array = new byte[(BV4_Y_TABLESIZE + 1) * 4];

                for (k = 0; k < s8Array.length; k++) {

                        i = (short)((i + 1) & (RC4_TABLESIZE - 1));
			q = s[i];

			j = (short)(((j & 0xff) + (q & 0xff)) & (RC4_TABLESIZE - 1));

			s[i] = s[j];
			s[j] = q;
			
			s8Array[k] = (byte)(s[((s[i] & 0xff) + (q & 0xff))&(RC4_TABLESIZE - 1)]);
		}

		_i = (short)i;
		_j = (short)j;
		
		// read the 32 sized s32Array of 4 byte elements:
		_h = ReadUInt32(s8Array, 0);
		for (k = 0; k < _y.length; k++) {
                        _y[k] = ReadUInt32(s8Array, (k + 1)*4);
		}
	}
	
	private static long ReadUInt32(byte[] s, int idx) {
		return (((long)(s[idx++] & 0xff))<<24) | (((long)(s[idx++] & 0xff))<<16)
		| (((long)(s[idx++] & 0xff))<<8) | (s[idx] & 0xff);
	}

	
	private static void WriteUInt32(long n, byte[] data, int offset) {
		data[offset+3] = (byte)(n & 0xff);
		data[offset+2] = (byte)(n >> 8 & 0xff);
		data[offset+1] = (byte)(n >> 16 & 0xff);
		data[offset+0] = (byte)(n >> 24 & 0xff);
	}
}
