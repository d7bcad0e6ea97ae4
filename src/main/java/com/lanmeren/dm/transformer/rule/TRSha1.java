/*
 * Hashes the value of one argument expression with SHA-1 and returns the digest as a lower-case
 * hex string. init parses the expression and gets the digest object. transform evaluates the
 * expression for each record, turns the value into text and hashes its UTF-8 bytes.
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

public class TRSha1 implements ITransformRule
{
    private String      returntype = "String";
    private TRExpression arg1       = null;
    private int          column     = 0;
    /**
     * One digest per rule instance, reset before every hash, so each result depends only on its
     * own input.
     */
    private MessageDigest sha1 = null;
    
    public TRSha1()
    {
        
    }
    
    @Override
    public String getReturnType()
    {
        return returntype;
    }
    
    @Override
    public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable)
            throws DMTransformerException
    {
        column = col;
        
        if (args.length != 1){
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "sha1", column + 1);
            throw new DMTransformerException(msg);
        }
        
        arg1 = new TRExpression();
        
        try
        {
            List<String> localArgs = DMRule.parseRule((String) args[0]);
            arg1.init(column, localArgs, meta, lookupPool,mapVariable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
        
        try
        {
        	sha1 = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
    }
    
    @Override
    public Object transform(final IDMRecord record) throws DMTransformerException
    {
        // A null value is hashed as the empty string; any other value, string or not, is hashed
        // through its toString form.
        Object obj = arg1.doExpress(record).getValue();
        if (obj instanceof String) {
 			return sha1(obj.toString());
 		}
 		else if(obj==null){
			return sha1("");
		}else{
 			return sha1(obj.toString());
 		}
        
    }
    
    /**
     * Writes two hex digits per byte, high nibble first. The mask after the shift removes the sign
     * extension of the promoted byte: for 0xFF the shift gives 0x0FFFFFFF, which masks to 15, so
     * the output is "ff". A 20-byte SHA-1 digest becomes 40 characters.
     */
    private String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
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
     
 	private String sha1(String text) { 
        byte[] digesthash = null;
 		sha1.reset();
		byte[] bytes = null;
 		try {
 			// UTF-8 is a charset every Java platform must support, so the default-charset fallback
 			// is not expected to run.
 			bytes = text.getBytes("UTF-8");
 		} catch (UnsupportedEncodingException e) {
 			bytes = text.getBytes();
 		}				
		sha1.update(bytes, 0, bytes.length);
		digesthash = sha1.digest();
 		return convertToHex(digesthash); 
     }

   
    @Override
    public void setSecondPhase(boolean b)
    {
        // Phase, aggregation and cleanup pass through to the single expression, which exists only
        // after init has run.
        arg1.setSecondPhase(b);
    }
    
    @Override
    public boolean isAggregation()
    {
        if (arg1.isAggregation()) return true;
        return false;
    }

    @Override
    public void uninitialize()
    {
        arg1.uninitialize();
    }
}
