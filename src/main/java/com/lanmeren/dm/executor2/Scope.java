/*
 * Records whether an open script block is an if-type or loop-type scope, along with the token that
 * opened it; toString returns that token.
 */
package com.lanmeren.dm.executor2;

/**
 * 
 * Scope for nested script.<br/>
 *
 */
class Scope{
	static final int SCOPE_IF=0;
	static final int SCOPE_LOOP=1;
	int type;
	String string;

	public static Scope IF(String string){
		Scope ret = new Scope();
		ret.type=SCOPE_IF;
		ret.string=string;
		return ret;
	}
	
	public static Scope LOOP(String string){
		Scope ret = new Scope();
		ret.type=SCOPE_LOOP;
		ret.string=string;
		return ret;
	}
	
	@Override
	public String toString(){
		return string;
	}
}
