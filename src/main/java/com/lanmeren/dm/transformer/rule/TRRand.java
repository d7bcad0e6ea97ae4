/*
 * Transform rule that yields a pseudo-random Double in [0, 1) for each record, drawn from one
 * Random instance kept across calls. init accepts zero or one argument. With none, the generator
 * is seeded once from the current clock. With one, the argument is compiled into an expression
 * that transform evaluates for each record to choose the seed. Phase, aggregation and cleanup
 * calls are passed on to that expression when it exists.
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

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TRRand implements ITransformRule
{
	private String returntype = "Double";
	private Random random = new Random();
	private Long seed = (long)0;
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException
	{
		column = col;
		if (args.length > 1)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument",
					"rand", column + 1);
			throw new DMTransformerException(msg);
		}
		if (args.length == 0)
		{
			Calendar cal1 = new GregorianCalendar(1971, Calendar.JANUARY, 1);
			Calendar cal2 = Calendar.getInstance();
			// With no argument the seed depends on the current time in milliseconds, so separate
			// runs produce different sequences.
			seed = cal2.getTimeInMillis() - cal1.getTimeInMillis() / 1000;
			random.setSeed(seed);
			return;
		}

		arg1 = new TRExpression();
		try
		{
			List<String> localArgs = DMRule.parseRule((String)args[0]);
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
		if (arg1 != null) {
			Object obj = arg1.doExpress(record).getValue();
			// Only a Long that differs from the last seed reseeds the generator, and other types
			// or null are ignored. Because seed starts at 0, a first value of 0L leaves the
			// generator on its construction-time seeding. Repeating the same Long lets the
			// sequence run on rather than restart.
			if (obj instanceof Long && !seed.equals((Long) obj))
			{
				seed = (Long) obj;
				random.setSeed(seed);
			}
		}

		// nextFloat gives only float precision, which is then widened into a Double in [0, 1).
		return new Double(random.nextFloat());
	}

	public void setSecondPhase(boolean secondPhase)
	{
		if (arg1 != null) {
			arg1.setSecondPhase(secondPhase);
		}
	}

	public boolean isAggregation()
	{
		if (arg1 != null && arg1.isAggregation())
		{
			return true;
		}
		return false;
	}

	@Override
	public void uninitialize()
	{
		if (arg1 != null)
		{
			arg1.uninitialize();
		}
	}
}
