package com.avast.web.util;

/**
 * Small function types with zero, one or two arguments. T is the result type and R1, R2 are the
 * argument types.
 */
public class Functions {

	/**
	 * A function with no parameters.
	 */
	public interface Func0<T> {
		/**
		 * Execute the function.
		 * @return T
		 */
		T execute();
	}

	/**
	 * A function with one parameters.
	 */
	public interface Func1<T, R1> {
		/**
		 * Execute the function.
		 * @param r1 the first argument
		 * @return T
		 */
		T execute(R1 r1);
	}

	/**
	 * A function with two parameters.
	 */
	public interface Func2<T, R1, R2> {
		/**
		 * Execute the function.
		 * @param r1 the first argument
		 * @param r2 the second argument
		 * @return T
		 */
		T execute(R1 r1, R2 r2);
	}
}
