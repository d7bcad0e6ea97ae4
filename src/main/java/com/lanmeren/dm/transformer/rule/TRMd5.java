/*
 * Turns the value of one expression into the lowercase hexadecimal MD5 digest of its UTF-8 bytes.
 * init compiles the expression and obtains one MessageDigest that is reused for every record.
 * transform evaluates the expression, converts the result to text (null becomes the empty string)
 * and hashes it. Phase handling and aggregation status come from the inner expression.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class TRMd5 implements ITransformRule{
	private String returntype = "String";
	private TRExpression arg1 = null;
	private int column = 0;
	/**
	 * One digest shared by all calls; md5() resets it before use, so calls on one instance must
	 * not run concurrently.
	 */
	private MessageDigest md5 = null;
	
	@Override
	public String getReturnType() {
		return returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		column = col;
		// Exactly one argument is required.
		if(args.length!=1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "md5", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<String> localArgs = DMRule.parseRule((String)args[0]);
			arg1.init(column, localArgs, meta, lookupPool, mapVariable);
		}catch(Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		try {
			// If the platform offers no MD5 algorithm, the failure is reported as
			// DMTransformerException.
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
	}

	@Override
	public Object transform(IDMRecord record)throws DMTransformerException {
		Object obj = arg1.doExpress(record).getValue();
		// Null is hashed as the empty string; any other value is hashed through toString, e.g.
		// Long 5 as "5".
		if(obj instanceof String) {
			return md5(obj.toString());
		}else if(obj==null) {
			return md5("");
		}else {
			return md5(obj.toString());
		}
	}
	
	/**
	 * Emits two hex digits per byte, high nibble first; e.g. byte 0x3F gives "3f", so a 16-byte
	 * digest gives 32 characters.
	 */
	private String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			// The shift promotes the byte to an int with sign extension, and the 0x0F mask still
			// isolates the high nibble; e.g. (byte)0xA5 gives 10, which is written as 'a'.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// Runs twice: first with the high nibble, then with the low nibble assigned at the end
			// of the first pass.
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	} 
		
	private String md5(String text) { 
		byte[] md5hash = null;
		// Clears any leftover state before this text is hashed.
		md5.reset();
		byte[] bytes = null;
		try {
			// UTF-8 is always available on the Java platform; the fallback would use the default
			// charset.
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		md5.update(bytes, 0, bytes.length);
		md5hash = md5.digest();
		return convertToHex(md5hash);
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if(arg1.isAggregation()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void uninitialize() {
		arg1.uninitialize();
	}
}
