package com.handmark.express.common;

/**
 * A proxy request needs the account that this install has not made yet.
 */
public class NoAccountException extends Exception
{
	public NoAccountException()
	{
		super("No account");
	}
}
