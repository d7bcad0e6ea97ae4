/*
 * Exercises a FixedSizeQueue through DMQueue, with one producer thread and one consumer thread
 * sharing a queue built with argument 8. The producer adds Integers from 0 upward and then closes
 * the left end. The consumer removes items until it gets null after the left end is closed, checks
 * each value against a running count, closes the right end and prints the wait time of both ends.
 */
package com.lanmeren.dm.tester;

import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.dataqueue.FixedSizeQueue;

public class FixedSizeQueueTester implements Runnable
{
	DMQueue queue = null;
	String testerMode;
	/**
	 * How many Integers leftTester tries to add.
	 */
	int leftTestCount = 100000;
	
	public FixedSizeQueueTester(DMQueue q, String mode)
	{
		queue = q;
		testerMode = mode;
	}
	
	public void leftTester()
	{
		String sTestString = "A123456789B123456789" +
							   "C123456789D123456789" +
							   "E123456789F123456789" +
							   "G123456789H123456789" +
							   "I123456789J123456789" +
							   "K123456789L123456789" +
							   "M123456789";
		
		for (int i = 0; i < leftTestCount; i++)
		{
			String s = "[" + String.valueOf(i) + sTestString + "]";

			int r = queue.add(new Integer(i));
			if (r != 0)
			{
				// A result of -1 stops adding early. The left end is still closed afterwards, so
				// the consumer can finish.
				if (r == -1)
					break;
			}
		}
		queue.closeLeftEnd();
	}

	public void rightTester()
	{
		int count = 0;
		while (true)
		{
			Object o = queue.remove();
			// Null alone does not end reading; the left end must also be closed.
			if (o == null && queue.isLeftEndClosed()) 
			{
				queue.closeRightEnd();
				break;
			}
			
			if (!(new Integer(count).equals(o)))
				System.out.println("Right: error in count " + count);
			count++;
			if (count % 100000 == 0 ) System.out.println("Right: count=" + count);
			System.out.println("Right:[" + count + "] = " + o);
			
		}
		
		System.out.println("Right: total read " + count + " objects from queue.");
		System.out.println("Left total wait time:" + queue.getLeftEndWaitTime());
		System.out.println("Right total wait time:" + queue.getRightEndWaitTime());
		
	}
	
	public void run()
	{
		if (testerMode.equals("left"))
			leftTester();
		else if (testerMode.equals("right"))
			rightTester();
		
	}
	
	public static void testOneEndpoint()
	{
		FixedSizeQueue queue = new FixedSizeQueue(8);
		String sTestString = "A123456789B123456789" +
			   "C123456789D123456789" +
			   "E123456789F123456789" +
			   "G123456789H123456789" +
			   "I123456789J123456789" +
			   "K123456789L123456789" +
			   "M123456789";
		// Single-threaded check where each item is added and removed at once, so the queue never
		// holds more than one. Here only i equal to 0 passes the 100000 test.
		for (int i = 0; i < 10; i++)
		{
			queue.add("[" + String.valueOf(i) + "] " + sTestString);
			Object o = queue.remove();
			System.out.println(o);
			if (i % 100000 == 0) 
				System.out.println(i);
		}

	}
	
	
	public static void testTwoEndpoint()
	{
		DMQueue q = new FixedSizeQueue(8);

		FixedSizeQueueTester leftTester = new FixedSizeQueueTester(q, "left");
		FixedSizeQueueTester rightTester = new FixedSizeQueueTester(q, "right");
		
		Thread t1 = new Thread(leftTester);
		Thread t2 = new Thread(rightTester);
		
		// main returns right after starting both threads, and those threads keep running until
		// they finish.
		t1.start();
		t2.start();
		
	}
	
	public static void main(String[] args) 
	{
		testTwoEndpoint();
	}
	
}
