/*
 * Subtype of DMTransformerException whose four constructors pass message and cause upward. Because
 * it does not extend the abort type, runTransform handles it through its general Exception clause,
 * logging it and returning false like any other failure.
 */
package com.lanmeren.dm.core;

/**
 * 传送执行异常，一般表示数据传送过程中故障
 * 
 */
public class DMTransformerRuleException extends DMTransformerException {
	private static final long serialVersionUID = -881321678300933967L;

	/**
     * 缺省构造函数
     */
    public DMTransformerRuleException() {
        super();
    }

    /**
     * 构造函数，并传入一个描述故障信息的字条串
     * @param message 故障信息
     */
    public DMTransformerRuleException(String message) {
        super(message);
    }
    
    public DMTransformerRuleException(Throwable cause){
    	super(cause);
    }
    
    public DMTransformerRuleException(String message,Throwable cause) {
    	super(message,cause);
    }
}
