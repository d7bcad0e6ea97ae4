package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
* <p>This transformation rule returns an application/x-www-form-urlencoded string.</p>
* 
* This transformer takes 1 or 2 String parameters.
* The first parameter is mandatory and contains the String to be encoded.
* The second parameter is optional and indicates the encoding mechanism (UTF-8 by default)
* 
* The optional second parameter is specified as a String.
*/

public class TRUrlEncode extends AbstractTransformRule implements ITransformRule{
	private String returnType = "String";
	private TRExpression data = null;
	/**
	 * The default encoding name is UTF8, which Java accepts as an alias for UTF-8.
	 */
	private String enc = "UTF8";
	
	
	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String, Map<String, String>> lookupPool,	Map<String, TRNodeObject> mapVariable) 
				throws DMTransformerException {
		if(args.length < 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", getClass().getSimpleName().substring(2), column + 1);
			throw new DMTransformerException(msg);
		}
		
		super.init(col, args, meta, lookupPool, mapVariable);
		
		data = expressions.get(0);
		if(expressions.size() > 1) {
			// The encoding expression is evaluated once, with no record, so it must not depend on
			// row data.
			enc = "" + expressions.get(1).doExpress(null).getValue(); 
		}
		
		
		// The decoder is used only to check that the encoding is supported, so an invalid name
		// fails during init; the message still says UrlDecode.
		try {
			// fails with UnsupportedEncodingException if the named encoding is not supported
			URLDecoder.decode("X",enc);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new DMTransformerException("Unsupported Encoding in UrlDecode Function: " + enc);
		}
	}
	

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		// Concatenating with "" turns a null value into the literal text "null", which is then
		// encoded as the string null.
		String inputData = "" + data.doExpress(record).getValue();
		
		try {
			return URLEncoder.encode(inputData, enc);
		} catch (UnsupportedEncodingException e) {
			// This fallback returns the input unencoded if the encoding is rejected at runtime.
			return inputData;
		}
	}

	@Override
	public String getReturnType() {
		return returnType;
	}
	
	@Override
	public void uninitialize() {
		super.uninitialize();
	}
}
