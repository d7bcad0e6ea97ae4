/*
 * Decodes a Base64 string from the first argument expression into raw bytes, or into text when a
 * charset is given as a second argument. init fixes the charset once and checks it by decoding a
 * single byte. transform then decodes each record's value with Apache Commons Codec.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Log;
import com.lanmeren.util.Messages;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * base64decode
 * 
 * 1 or 2 parameters
 * 	 1st : the base64 string to decode
 *   2nd : charset
 * 
 * return byte[], or a string of the given charset
 */
public class TRBase64Decode implements ITransformRule
{
	private static Log log = Log.logFor(TRBase64Decode.class);
	private String returntype = "Byte[]";
	private TRExpression arg1 = null;
	private int column = 0;
	private String charset = null;
	
	public String getReturnType()
	{
		return this.returntype;
	}
	
	public void init(final int col, final Object[] args, final List<DMMetaColumn> meta,final Map<String, Map<String, String>> lookupPool, final Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if(args.length < 1 || args.length > 2)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "Base64Decode", this.column+1);
			throw new DMTransformerException(msg);
		}
		else
		{
			arg1 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String)args[0]);
				arg1.init(this.column, localArgs, meta, lookupPool, mapVariable);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			
			/**
			 * A optional 2nd para
			 *  
			 *  If no 2nd para, return byte[]
			 *  else, return string of specified charset representing the same bytes
			 * 
			 */
			if(args.length == 2)
			{
				try
				{
					List<String> localArgs = DMRule.parseRule((String)args[1]);
					TRExpression arg2 = new TRExpression();
					arg2.init(this.column, localArgs, meta, lookupPool, mapVariable);
					
					// The charset expression is evaluated with a null record, so it cannot depend
					// on row data. Its result is cast to String, and giving it switches the
					// declared return type to String.
					Object obj = arg2.doExpress(null).getValue();
					this.charset = (String) obj;
					this.returntype = "String";
					
					/**
					 * fast check the validity of the charset
					 */
					String value = new String(new byte[]{0x20}, charset);
					log.debug("Check charset '" + charset + "' validity: byte 32 == " + value + ", done!");
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw new DMTransformerException(e.getMessage());
				}
			}
		}
	}
	
	public Object transform(final IDMRecord record) throws DMTransformerException
	{
		Object obj = arg1.doExpress(record).getValue();		
		// Only String input is decoded; null, byte arrays and every other type yield null.
		if(obj == null || !(obj instanceof String))
		{
			return null;
		}
		else
		{
			if (this.charset == null) {
				return (Base64.decodeBase64((String) obj));
			}
			else {
				try {
					return (new String(Base64.decodeBase64((String) obj), this.charset));
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
	}
	
	public void setSecondPhase(boolean b)
	{
		this.arg1.setSecondPhase(b);
	}
	
	public boolean isAggregation()
	{
		// Aggregation status follows the wrapped expression.
		if(arg1.isAggregation())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void uninitialize()
	{
		this.arg1.uninitialize();
	}
}
