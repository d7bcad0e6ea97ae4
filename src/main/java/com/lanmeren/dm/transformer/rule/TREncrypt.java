/*
 * Rule that turns the value of one expression into its MD5 digest, written as 32 lowercase hex
 * characters. init compiles the first argument into a TRExpression. transform evaluates that
 * expression per record and hashes its string form through md5 and convertToHex. It maps digest
 * and encoding exceptions to DMTransformerException. Second-phase and aggregation queries are
 * delegated to the same expression, so the rule aggregates exactly when its input does.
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

/**
 * Encrypt input field into MD5 token format field
 */
public class TREncrypt implements ITransformRule
{
    private String returntype = "String";
    /**
     * The expression whose value is hashed; set by init and used by transform, setSecondPhase,
     * isAggregation and uninitialize.
     */
    private TRExpression arg1 = null;
    private String method = null;
    private String key = null;
    private int column = 0;

    public String getReturnType()
    {
        return returntype;
    }

    public void init(int col, Object[] args, List<DMMetaColumn> meta,
        Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException
    {
        column = col;
        // Exactly three arguments must be present; args[0] is the one compiled into the hashed
        // expression.
        if (args.length != 3)
        {
            String msg = Messages.getString("Error.Transform.RuleInitialArgument", "encrypt",
                Integer.valueOf(column + 1));
            throw new DMTransformerException(msg);
        }

        arg1 = new TRExpression();
        try
        {
            List<String> localArgs = DMRule.parseRule((String) args[0]);
            arg1.init(column, localArgs, meta, lookupPool, mapVariable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new DMTransformerException(e.getMessage());
        }
    }

    public Object transform(IDMRecord record) throws DMTransformerException
    {
        Object obj = arg1.doExpress(record).getValue();
        // Strings and other non-null values both hash their toString, while null hashes as the
        // empty string, so the result is never null.
        if (obj instanceof String)
        {
            try
            {
                return md5(obj.toString());
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new DMTransformerException(
                    "Transform rule 'md5' transform exception: no such algorithm");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new DMTransformerException(
                    "Transform rule 'md5' transform exception: unsupported encoding");
            }
        }
        if (obj == null)
        {
            try
            {
                return md5("");
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new DMTransformerException(
                    "Transform rule 'md5' transform exception: no such algorithm");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new DMTransformerException(
                    "Transform rule 'md5' transform exception: unsupported encoding");
            }
        }
        else
        {
            try
            {
                return md5(obj.toString());
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new DMTransformerException(
                    "Transform rule 'md5' transform exception: no such algorithm");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new DMTransformerException(
                    "Transform rule 'md5' transform exception: unsupported encoding");
            }
        }
    }
    
    /**
     * Builds two characters per byte, high nibble first, giving a 32-character string for the
     * 16-byte MD5 digest.
     */
    private String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask removes the sign extension of negative bytes: byte -1 becomes 0xFFFFFFFF,
            // and shifting and masking give 15, printed as 'f'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop body runs exactly twice, because two_halfs++ < 1 is true only when
            // two_halfs is 0.
            do {
                // Values 0 to 9 map to '0' to '9', and 10 to 15 map to 'a' to 'f'.
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                // The second pass prints the low nibble; for byte 0x3A the two passes print '3'
                // and then 'a'.
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    private String md5(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException  {
        // A fresh MessageDigest is created per call, so no digest state is shared between records.
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] md5hash = new byte[32];
        // getBytes without a charset uses the platform default encoding, so non-ASCII input can
        // hash differently on different platforms.
        byte[] textBytes = text.getBytes();
        md.update(textBytes, 0, textBytes.length);
        // digest returns the 16-byte hash and resets md.
        md5hash = md.digest();
        return convertToHex(md5hash);
    }
    
    public void setSecondPhase(boolean b)
    {
        arg1.setSecondPhase(b);
    }

    public boolean isAggregation()
    {
        // The rule reports aggregation only when its single input expression does.
        if (arg1.isAggregation())
            return true;
        return false;
    }

    public void uninitialize()
    {
        arg1.uninitialize();
    }
}
