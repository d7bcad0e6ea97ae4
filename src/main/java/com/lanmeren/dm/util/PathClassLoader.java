/*
 * Collects jar URLs and directory classes folders from given paths, then loads classes through a
 * lazily built URLClassLoader whose parent is this class's own loader. The constructor and
 * addJarUrls fill urlList, and adding a jar clears the cached loader so the next getClass rebuilds
 * it. With no URLs, getClass falls back to plain Class.forName. main starts 1000 threads that each
 * build their own loader and instantiate one driver class.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.wrapper.DMWrapper;
import com.lanmeren.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PathClassLoader
{
	private static Log log=Log.logFor(PathClassLoader.class);
	private List<URL> urlList = new LinkedList<URL>();
	private URLClassLoader myClassLoader;

	public static void main(String[] argv) throws InterruptedException
	{
		Runnable r = new Runnable()
			{
				public void run()
				{
					try
					{
						String extDir = "C:/Trinity/DISServer/data/";
						PathClassLoader el = new PathClassLoader(extDir);
						Class<?> clz = el.getClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
						Object obj = clz.newInstance();
						System.out.println(obj);
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
		int size = 1000;
		Thread ts[] = new Thread[size];
		for(int i = 0; i < size; i++)
			ts[i] = new Thread(r);
		for(Thread t : ts)
			t.start();
		for(Thread t : ts)
			t.join();
		System.out.println("Finished!");
		Thread.sleep(20000);
		System.out.println("Done!");
	}

	public PathClassLoader(String... jarDir) throws MalformedURLException
	{
		for (String jarOrDir : jarDir)
		{
			// Null entries are skipped; a directory contributes every jar found recursively
			// beneath it, then its classes subfolder.
			if (jarOrDir != null)
			{
				File fJarOrDir = new File(jarOrDir);
				addJarUrls(fJarOrDir);
				if(fJarOrDir.isDirectory())
					urlList.add(new File(jarOrDir, "classes").toURI().toURL());
			}
		}
	}

	public Class<?> getClass(String className) throws ClassNotFoundException
	{
		// The loader is built only on first use after the URL list changes, so it sees every URL
		// added so far.
		if(myClassLoader == null && !urlList.isEmpty())
		{
			URL urls[] = urlList.toArray(new URL[urlList.size()]);
			myClassLoader = new URLClassLoader(urls, getClass().getClassLoader());
		}

		Class<?> clz = null;

		if(DMWrapper.DEBUG)
			log.message(">>urlList= " + urlList);

		try
		{
			// Passing false to forName loads the class without running its static initializers.
			clz = myClassLoader == null ? Class.forName(className)
				: Class.forName(className, false, myClassLoader);
		} catch (ClassNotFoundException e)
		{
			// With no custom loader the failure is final; otherwise loadClass is tried once more.
			if (myClassLoader == null)
				throw e;
			try
			{
				clz = myClassLoader.loadClass(className);
			} catch (ClassNotFoundException e2)
			{
				throw (e2);
			}
		}
		return clz;
	}

	public void addJarUrls(String file) throws MalformedURLException
	{
		addJarUrls(new File(file));
	}

	public void addJarUrls(File file) throws MalformedURLException
	{
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			// Sorting fixes the URL order, so among these jars the one whose name sorts first
			// supplies a duplicated class.
			Arrays.sort(files);
			for (File childFile : files)
			{
				addJarUrls(childFile);
			}
		} else if (file.getName().endsWith(".jar"))
		{
			// A jar: URL ending in !/ points at the archive root.
			URL url = new URL("jar", "", -1, file.toURI().toString() + "!/");
			urlList.add(url);
			// Clears the cached loader so the next getClass includes this jar.
			myClassLoader = null;
		}
	}

}
