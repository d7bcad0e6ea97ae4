/*
 * Implements the javax.script Bindings interface as a stack of hash maps, one per scope, with the
 * innermost scope on top. Lookups, contains, remove and put on an existing name search from the
 * top of the stack downward, so an inner binding hides an outer one, while the var methods and
 * marks use only the top scope. Each scope also keeps bookkeeping under reserved "#" keys: two
 * integer marks and a list of Closeable resources that leaveScope closes when that scope is
 * popped. Callers pair enterScope with leaveScope, the constructor opens the first scope, and
 * clear resets the stack to one empty scope.
 */
package com.lanmeren.dm.executor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.script.Bindings;

public class DMSQLVarBindings implements Bindings
{
  /**
   * Index 0 is the outermost scope and the top is the current one; the reserved "#" entries live
   * here too, so keySet, entrySet and size include them.
   */
  private Stack<Map<String, Object>> varStack = new Stack<Map<String, Object>>();

  public DMSQLVarBindings(Map<String, Object> m)
  {
    // this() runs first so putAll has a scope to write into.
    this();
    if (m != null)
      putAll(m);
  }

  public DMSQLVarBindings()
  {
    enterScope();
  }

  public void enterScope()
  {
    varStack.push(new HashMap<String, Object>());
  }

  public void enterMark(int mark)
  {
        // Stored in the current scope, so the mark is dropped when that scope is left.
        varStack.peek().put("#SS", mark);
  }

  public int enterMark()
  {
        Integer pi = (Integer)varStack.peek().get("#SS");
        // Returns -1 when the top scope has no start mark; marks in outer scopes are not
        // consulted.
        return pi==null ? -1 : pi.intValue();
  }

  public void leaveScope()
  {
    // Popping the last scope leaves the stack empty, and the peek-based methods then throw
    // EmptyStackException until enterScope or clear adds a scope.
    Map<String, Object> m = varStack.pop();
    List<Closeable> scoper = (List<Closeable>)m.get("#scoper");
    if (scoper != null)
    {
      // An IOException from one resource is printed and the loop goes on, so the later resources
      // are still closed.
      for(Closeable closer : scoper)
        try	{ closer.close(); }
        catch(IOException e) { e.printStackTrace(); }

      scoper.clear();
    }

    m.clear();
  }

  public void leaveMark(int mark)
  {
    varStack.peek().put("#SE", mark);
  }

  public int leaveMark()
  {
        Integer pi = (Integer)varStack.peek().get("#SE");
        return pi==null ? -1 : pi.intValue();
  }

  public void addCloseable(Closeable resource)
  {
    // The resource list is created the first time a resource is registered in a scope.
    List<Closeable> scoper = (List<Closeable>)varStack.peek().get("#scoper");
        if (scoper == null)
    {
      scoper = new LinkedList<Closeable>();
      varStack.peek().put("#scoper", scoper);
    }
        scoper.add(resource);
  }

  /**
   * Defines the name in the current scope even if an outer scope holds it, which hides the outer
   * value; put instead updates the nearest existing binding.
   */
  public void var(String name, Object value)
  {
        checkKey(name);
    varStack.peek().put(name, value);
  }

  public Object var(String name)
  {
        checkKey(name);        
    return varStack.peek().get(name);
  }

  public Object varDelete(String name)
  {
        checkKey(name);
    return varStack.peek().remove(name);
  }

  @Override
  public Object put(String name, Object value)
  {
    checkKey(name);
    // Example: with outer {x=1} and inner {}, put("x",2) changes the outer map and returns 1,
    // while put("y",3) lands in the inner map and returns null.
    for (int i = varStack.size() - 1; i >= 0; i--)
        if (varStack.get(i).containsKey(name))
            return varStack.get(i).put(name, value);

    varStack.peek().put(name, value);

    return null;
  }

  @Override
  public void putAll(Map<? extends String, ? extends Object> toMerge)
  {
    if (toMerge == null)
      throw new NullPointerException("toMerge map is null");

    for (Entry<? extends String, ? extends Object> entry : toMerge.entrySet())
    {
      String key = entry.getKey();
      checkKey(key);
      put(key, entry.getValue());
    }
  }

  @Override
  public void clear()
  {
    // Closes each scope's resources, innermost first, before opening a fresh scope.
    while(!varStack.isEmpty())
    	leaveScope();
    enterScope();
  }

  @Override
  public boolean containsKey(Object key)
  {
    checkKey(key);
    for (int i = varStack.size() - 1; i >= 0; i--)
        if (varStack.get(i).containsKey(key))
            return true;

    return false;
  }

  @Override
  public boolean containsValue(Object value)
  {
    for (int i = varStack.size() - 1; i >= 0; i--)
        if (varStack.get(i).containsValue(value))
            return true;

    return false;
  }

  @Override
  public Set<Entry<String, Object>> entrySet()
  {
    Map<String, Object> collector = new HashMap<String, Object>();
    // Merges from the bottom up, so the values of inner scopes overwrite shadowed outer ones in
    // this new map.
    for (int i = 0; i < varStack.size(); i++)
        collector.putAll(varStack.get(i));


    return collector.entrySet();
  }

  @Override
  public Object get(Object key)
  {
    checkKey(key);
    for (int i = varStack.size() - 1; i >= 0; i--)
        if (varStack.get(i).containsKey(key))
            return varStack.get(i).get(key);

    return null;
  }

  @Override
  public boolean isEmpty()
  {
    for (int i = varStack.size() - 1; i >= 0; i--)
      if (!varStack.get(i).isEmpty())
        return false;

    return true;
  }

  @Override
  public Set<String> keySet()
  {
    Set<String> collector = new HashSet<String>();
    for (int i = 0; i < varStack.size(); i++)
        collector.addAll(varStack.get(i).keySet());

    return collector;
  }

  @Override
  public Object remove(Object key)
  {
    checkKey(key);
    for (int i = varStack.size() - 1; i >= 0; i--)
        if (varStack.get(i).containsKey(key))
            return varStack.get(i).remove(key);

    return null;
  }

  @Override
  public int size()
  {
    // Counts distinct names, so a name bound in two scopes counts once.
    return keySet().size();
  }

  public int depth()
  {
    return varStack.size();
  }

  @Override
  public Collection<Object> values()
  {
    Map<String, Object> collector = new HashMap<String, Object>();
    for (int i = 0; i < varStack.size(); i++)
        collector.putAll(varStack.get(i));

    return collector.values();
  }

  private void checkKey(Object key)
  {
    // The checks run in a fixed order: null, then non-String, then empty string.
    if (key == null)
      throw new NullPointerException("key can not be null");
    if (!(key instanceof String))
      throw new ClassCastException("key should be a String");
    if (key.equals(""))
      throw new IllegalArgumentException("key can not be empty");
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("====>>>>");
        for(int i = varStack.size()-1; i>=0; i--)
    {
      sb.append(" "+i+" {");
            Map<String, Object> b = varStack.get(i);
            int count = 0;
            for(Map.Entry<String, Object> e : b.entrySet())
      {
                // Only names starting with "$" and the four status names are printed, scope by
                // scope from the innermost index down.
                if (e.getKey().startsWith("$")
                        || e.getKey().equals("errorcode")
                        || e.getKey().equals("sqlstate")
                        || e.getKey().equals("recordcnt")
                        || e.getKey().equals("updatecnt"))
        {
                    if (count>0) sb.append(", ");
                    sb.append(e.getKey()+"="+e.getValue());
                    count++;
                }
      }
            sb.append("}");
    }

    sb.append("\n");
    return sb.toString();
  }
}
