//  Class for handling fixed point scaling
public final class FixedMath {
	
	/**
	 * Set to 10^5 below, not the 1,000,000 scale used for values.
	 */
	private static int scaleFactor;
	
	static {
		scaleFactor = 1;
		for (int i = 0; i < 5; i++)
			scaleFactor *= 10;    
                
	}
	
	//  Divides the *numerator* by the *denominator* and returns the value as 
	//  a long.
	public static long divideFixed(long numerator, long denominator) {
		// Inputs and result carry a 1,000,000 scale, and the result is numerator / denominator ×
		// 1,000,000. A denominator of exactly 1.0 returns the numerator unchanged.
		if (denominator == 1000000)
			return numerator;		
                
                
		if (fractionPart(numerator) == 0 && 
			fractionPart(denominator) == 0) {
			// For whole numbers, e.g. 60,000,000 / 20,000,000 becomes 60 / 20, giving 3,000,000. A
			// zero denominator throws ArithmeticException at the final division.
			numerator /= 1000000;
			denominator /= 1000000;
		} else {
			while (numerator % 10 == 0 && 
				denominator % 10 == 0) {
					numerator /= 10;
					denominator /= 10;
			}
			
			if (Math.abs(integerPart(numerator)) > 100000 &&
				Math.abs(integerPart(denominator)) > 100) {
				// Shrinking both keeps numerator × 1,000,000 within long range, at the cost of low
				// digits.
				numerator /= scaleFactor;
				denominator /= scaleFactor;
			} else if (Math.abs(integerPart(numerator)) > 100000 &&
				Math.abs(integerPart(denominator)) > 1) {
				numerator /= (scaleFactor / 100);
				denominator /= (scaleFactor / 100);
			} else if (Math.abs(Math.abs(numerator) - Math.abs(denominator)) >= 999998999900L) {							
					throw new ArithmeticException("Overflow");							
			}			  
		}
		  		
	    return (numerator * 1000000) / denominator;		  	
	}

	//  Returns the integer portion of the scaled fixed point number with an 
	//  internal value of <value>.
	private static int integerPart(long value) {
		return (int) (value / 1000000);
	}

	//  Returns the fractional part of the scaled fixed-point number with an 
	//  internal value of <value>.
	private static int fractionPart(long value) {
		return (int) Math.abs(value - (integerPart(value) * 1000000L));
	}
}
