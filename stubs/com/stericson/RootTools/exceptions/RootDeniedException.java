// Stand-in for the RootTools library: thrown when root access is denied.
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {
	public RootDeniedException(String message) {
		super(message);
	}
}
