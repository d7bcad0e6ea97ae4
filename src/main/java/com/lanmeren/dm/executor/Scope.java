/*
 * A kind tag, IF or LOOP, paired with a text. Instances come from the two factories, and toString
 * returns the text.
 */
package com.lanmeren.dm.executor;

class Scope
{
	static final int SCOPE_IF = 0;
	static final int SCOPE_LOOP = 1;

	int type;
	String string;

	public static Scope IF(String string)
	{
		Scope ret = new Scope();
		ret.type = SCOPE_IF;
		ret.string = string;

		return ret;
	}

	public static Scope LOOP(String string)
	{
		Scope ret = new Scope();
		ret.type = SCOPE_LOOP;
		ret.string = string;

		return ret;
	}

	@Override
	public String toString()
	{
		return string;
	}
}
