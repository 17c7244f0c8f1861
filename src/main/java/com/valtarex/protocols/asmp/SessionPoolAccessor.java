package com.valtarex.protocols.asmp;

/**
 * Handed to the session factories' constructors, so that only the pools of
 * this package make factories.
 */
final class SessionPoolAccessor
{
	private SessionPoolAccessor()
	{
	}
}
