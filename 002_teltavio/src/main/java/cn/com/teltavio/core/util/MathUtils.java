/*
 * Each operation turns its doubles into BigDecimal through Double.toString, so 0.1 stays exactly
 * 0.1, then returns the result as a double. div rounds half-up to 10 places, so 1 / 3 gives
 * 0.3333333333, and a zero divisor throws ArithmeticException. A null b in mul, sum or sub throws
 * on unboxing.
 */
package cn.com.teltavio.core.util;

import java.math.BigDecimal;

/**
 * 十进制精确运算，避免 0.1 * 3 之类的二进制误差
 */
public class MathUtils {

	public static double mul(double a, Double b) {
		return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
	}

	public static double sum(double a, Double b) {
		return new BigDecimal(Double.toString(a)).add(new BigDecimal(Double.toString(b))).doubleValue();
	}

	public static double sub(double a, Double b) {
		return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
	}

	public static double div(double a, double b) {
		return new BigDecimal(Double.toString(a)).divide(new BigDecimal(Double.toString(b)), 10, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}
}
