/*
 * Encodes the value of its single argument expression as a Base64 string. Byte arrays are encoded
 * directly, any other non-null value is first converted with toString and UTF-8, and null stays
 * null. Phase changes, aggregation status and cleanup pass straight through to the expression.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class TRBase64Encode implements ITransformRule
{
	private String returntype = "String";
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType()
	{
		return this.returntype;
	}
	
	public void init(final int col, final Object[] args, final List<DMMetaColumn> meta,final Map<String, Map<String, String>> lookupPool, final Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		if(args.length != 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "Base64Encode", this.column+1);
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
		}
	}
	
	public Object transform(final IDMRecord record) throws DMTransformerException
	{
		Object obj = arg1.doExpress(record).getValue();		
		if(obj == null)
		{
			return null;
		}
		else if(obj instanceof byte[])
		{
			return encode((byte[]) obj);
		}
		else
		{
			// A non-byte value such as Long 42 becomes the text "42" before encoding, which gives
			// "NDI=".
			try {
				return encode(obj.toString().getBytes("UTF8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
	}
	
	private String encode(byte[] data)
	{
		String base64 = null;
		try {
			// Base64 output is ASCII, so reading it back as UTF-8 leaves it unchanged; if the
			// conversion throws, null is returned.
			base64 = new String(Base64.encodeBase64(data), "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return (base64);
	}
	
	public void setSecondPhase(boolean b)
	{
		this.arg1.setSecondPhase(b);
	}
	
	public boolean isAggregation()
	{
		// The rule aggregates only when its argument expression does.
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
