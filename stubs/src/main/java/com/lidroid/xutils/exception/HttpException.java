/* Stand-in for xUtils' HttpException (com.lidroid.xutils): a failed request. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String msg) {
		super(msg);
	}
}
