/*
 * Converts the text of its first argument in one of two ways: between traditional and simplified
 * Chinese through ChineseConverter, or by re-decoding its bytes under a named character encoding.
 * The target (second argument) and optional source (third) are evaluated once in init with no
 * record, so they stay fixed for every record. init sets at most one of the two conversion flags,
 * and transform checks those flags first. Only the first argument takes part in phase switching
 * and the aggregation check.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.ChineseConverter;
import com.lanmeren.util.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class TRConvert implements ITransformRule
{
	private String returntype = "String";
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private String to_encoding = null;
	private String from_encoding = null;
	private int column = 0;
	private ChineseConverter cc = null;
	private boolean bTCtoSC = false;
	private boolean bSCtoTC = false;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		this.column = col;
		// Two or three arguments are accepted: text, target, and an optional source.
		if ((args.length < 2) || (args.length > 3))
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "convert", Integer.valueOf(this.column + 1));
			throw new DMTransformerException(msg);
		}
		this.arg1 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String) args[0]);
			this.arg1.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		this.arg2 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String) args[1]);
			this.arg2.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
			// Evaluated once here with a null record, so the target is the same for every record.
			Object obj = this.arg2.doExpress(null).getValue();

			this.to_encoding = obj.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		if (args.length == 3)
		{
			this.arg3 = new TRExpression();
			try
			{
				List<String> localArgs = DMRule.parseRule((String) args[2]);
				this.arg3.init(this.column, localArgs, inmeta, lookupPool, mapVariable);
				Object obj = this.arg3.doExpress(null).getValue();

				this.from_encoding = obj.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		// Only the exact pairs tc to sc and sc to tc, in any letter case, select the Chinese
		// converter; any other pair falls through to byte re-decoding in transform.
		if (this.from_encoding != null)
		{
			if ((this.from_encoding.equalsIgnoreCase("tc")) && (this.to_encoding.equalsIgnoreCase("sc")))
			{
				try
				{
					this.cc = ChineseConverter.getInstance();
				}
				catch (IOException e)
				{
					throw new DMTransformerException(e.getMessage());
				}
				this.bTCtoSC = true;
			}
			else if ((this.from_encoding.equalsIgnoreCase("sc")) && (this.to_encoding.equalsIgnoreCase("tc")))
			{
				try
				{
					this.cc = ChineseConverter.getInstance();
				}
				catch (IOException e)
				{
					throw new DMTransformerException(e.getMessage());
				}
				this.bSCtoTC = true;
			}
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException
	{
		Object obj1 = this.arg1.doExpress(record).getValue();
		// A null value passes through as null; any other non-String value is converted with
		// toString first.
		if (obj1 == null)
			return null;
		String text = null;
		if ((obj1 instanceof String))
		{
			text = (String) obj1;
		}
		else
		{
			text = obj1.toString();
		}
		if (this.bTCtoSC)
		{
			String newtext = this.cc.toSimp(text);
			return newtext;
		}
		if (this.bSCtoTC)
		{
			String newtext = this.cc.toTrad(text);
			return newtext;
		}
		// With no source encoding, the bytes come from the platform default charset and are
		// decoded as the target. For example, with a UTF-8 default, "é" becomes two bytes, and
		// decoding them as ISO-8859-1 gives the two characters "Ã©".
		if (this.from_encoding == null)
		{
			try
			{
				String newtext = new String(text.getBytes(), this.to_encoding);
				return newtext;
			}
			catch (UnsupportedEncodingException e)
			{
			}
			// An unknown target name leaves the text unchanged rather than failing.
			return text;
		}
		try
		{
			String newtext = new String(text.getBytes(this.from_encoding), this.to_encoding);
			return newtext;
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// Likewise, an unknown source or target name returns the original text.
		return text;
	}

	public void setSecondPhase(boolean b)
	{
		// arg2 and arg3 are not told about the phase, since their values were fixed at init.
		this.arg1.setSecondPhase(b);
	}

	public boolean isAggregation()
	{
		if (this.arg1.isAggregation())
		{
			return true;
		}
		return false;
	}

	public void uninitialize()
	{
		this.arg1.uninitialize();
		if (this.arg2 != null)
			this.arg2.uninitialize();
		if (this.arg3 != null)
			this.arg3.uninitialize();
	}
}
