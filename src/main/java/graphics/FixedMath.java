package graphics;

public class FixedMath
{


	static byte randomTable[];
	static int randIndexA;
	static int randIndexB;

	public static int freeMemory = 0;
	public static PagedReader gc;
	public static boolean debugEnabled;


	/**
	 * freeMemory is a running estimate. Once it goes negative, it is re-read from the runtime
	 * after a collection, less n and a 32768-byte margin. Any remaining shortfall is passed to
	 * evictPages.
	 */
	final void reserve(int n)
	{
		freeMemory -= n;
		if (freeMemory < 0)
		{
			Runtime runtime = Runtime.getRuntime();
			runtime.gc();
			freeMemory = (int)runtime.freeMemory() - n - 0x8000;
		}
		if (freeMemory < 0 && gc != null)
		{
			gc.evictPages(-freeMemory);
		}
	}


	final byte[] allocBytes(int n)
	{
		reserve(n);
		return new byte[n];
	}


	final short[] allocShorts(int n)
	{
		reserve(n << 1);
		return new short[n];
	}


	final int[] allocInts(int n)
	{
		reserve(n << 2);
		return new int[n];
	}


	/**
	 * t runs from 0 to 32768. The result is always opaque. Blending channel 0 toward 255 at t =
	 * 16384 gives 127.
	 */
	public static final int lerpColor(int a, int b, int t)
	{
		if (a == b)
		{
			return a;
		}
		int ar = a >> 16 & 0xff;
		int ag = a >> 8 & 0xff;
		int ab = a & 0xff;
		int dr = (b >> 16 & 0xff) - ar;
		int dg = (b >> 8 & 0xff) - ag;
		int db = (b & 0xff) - ab;
		return 0xff000000
			+ (((ar + (dr * t >> 15)) << 16))
			+ (((ag + (dg * t >> 15)) << 8))
			+ (ab + (db * t >> 15));
	}


	public final void accountBytes(byte bytes[])
	{
		freeMemory += bytes.length;
	}


	public final void accountInts(int ints[])
	{
		freeMemory += ints.length << 2;
	}


	/**
	 * Approximates the angle of the vector (x, y) with a cubic polynomial. Angles are fixed point,
	 * 32768 per full turn.
	 */

	public final int atan2Fixed(int x, int y)
	{
		int X = x;
		if (X < 0)
		{
			X = -X;
		}
		int Y = y;
		if (Y < 0)
		{
			Y = -y;
		}
		int t = Y + X;
		// Keeps the division defined at the origin, where the result is then 4096.
		if (t == 0)
		{
			t = 1;
		}
		int r;
		int angle;
		if (y >= 0)
		{
			r = divFixed(y - X, t);
			angle = 4096;
		}
		else
		{
			r = divFixed(y + X, t);
			angle = 12288;
		}
		angle = mulFixed(1023, (mulFixed(r, mulFixed(r, r))))
				   - mulFixed(5119, r)
				   + angle;
		if (x < 0)
		{
			return -angle;
		}
		return angle;
	}


	/**
	 * Returns the cosine of the specified angle
	 *
	 * @param angle the angle to find the cosine of, fixed point with 32768 per full turn
	 *
	 * @return the cosine of the specified angle.
	 *
	 */

	public static final int cosFixed(int angle)
	{
		// 8192 is a quarter turn.
		return sinFixed(8192 + angle);
	}


	/**
	 * Returns the hypotenuse of the specified x,y coordinate
	 *
	 * @param x Fixed value of x
	 *
	 * @param y Fixed value of y
	 *
	 * @return the hypotenuse of the x,y coordinate where hypotenuse = sqrt(x*x + y*y)
	 *
	 * @see #sqrtFixed
	 *
	 */

	public static final int hypotFixed(int x, int y)
	{
		// Squares are formed in long to avoid overflow. Shifting by 15 keeps the sum in fixed
		// point.
		return sqrtFixed((long)x * (long)x + (long)y * (long)y >> 15);
	}


	/**
	 * The fixed point method of performing the fixed(x) / fixed(y)
	 *
	 */
	public static final int divFixed(int x, int y)
	{
		// A y of zero throws ArithmeticException.
		return (int)(((long)x << 15) / (long)y);
	}


	/**
	 * The fixed point method of performing the fixed(x) * fixed(y)
	 *
	 */
	public static final int mulFixed(int x, int y)
	{
		if (x == 0 || y == 0)
		{
			return 0;
		}
		// 32768 is 1.0, so multiplying by it returns the other operand unchanged.
		if (x == 32768)
		{
			return y;
		}
		if (y == 32768)
		{
			return x;
		}
		return (int)((long)x * (long)y >> 15);
	}


	/**
	 * Returns a pseudo-random fixed point fraction in range 0 to 32640, from an additive
	 * generator over a 54 byte table seeded from the clock.
	 */
	public static final int nextRandom()
	{
		int n;
		if (randomTable == null)
		{
			// The table is set before the warm-up calls, so the recursive calls below skip this
			// block.
			randomTable = new byte[54];
			n = 53;
			for (int i = 0; i < 54; i++)
			{
				n += 21;
				randomTable[i] = (byte)n;
			}
			randIndexA = 23;
			randIndexB = 54;
			n = 54 + (int)(System.currentTimeMillis() & 31L);
			while (n-- > 0)
			{
				nextRandom();
			}
		}
		if (randIndexA == 0)
		{
			randIndexA = 53;
		}
		else
		{
			randIndexA--;
		}
		if (randIndexB == 0)
		{
			randIndexB = 53;
		}
		else
		{
			randIndexB--;
		}
		// Byte addition wraps modulo 256. The shared static state is not synchronized.
		randomTable[randIndexB] += randomTable[randIndexA];
		n = (randomTable[randIndexB] & 255) << 7;
		return n;
	}


	/**
	 * Returns a random number in range min to max, inclusive
	 */

	public static final int randomRange(int min, int max)
	{
		// nextRandom never exceeds 32640, so the product stays below max - min + 1. For min 1 and
		// max 6, the offset is 0 to 5.
		return min + mulFixed(nextRandom(), max - min + 1);
	}


	/**
	 * Returns the sine of the specified angle
	 *
	 * @param angle the angle to find the sine of, fixed point with 32768 per full turn
	 *
	 * @return the sine of the specified angle.
	 *
	 */

	public static final int sinFixed(int angle)
	{
		int angle2 = angle & 8191;
		// Bit 8192 mirrors the second quarter of each half, and bit 16384 negates the second half.
		// Angle 0 gives about 0, and angle 8192 gives 32767.
		if ((angle & 8192) != 0)
		{
			angle2 = 8192 - angle2;
		}
		int a2 = (angle2 << 2) - 16384;
		int ret = mulFixed(-27861, mulFixed(a2, a2)) + 23349 + a2;
		if ((angle & 16384) != 0)
		{
			return -ret;
		}
		return ret;
	}


	public static final int sqrtFixed(long x)
	{
		if (x == 0L)
		{
			return 0;
		}
		if (x < 0L)
		{
			x = -x;
		}
		// Newton iteration on x << 15, which keeps the root in fixed point. A negative input is
		// treated as its absolute value.
		long guess = x + 32768L >> 1;
		long x2 = x << 15;
		long ret;
		do
		{
			long n = x2 / guess;
			ret = guess + n >> 1;
			if (guess - ret < 4L)
			{
				break;
			}
			guess = ret;
		}
		while (true);
		return (int)ret;
	}


	final int unsignedShift(int i, int j)
	{
		return i >>> j;
	}


}
