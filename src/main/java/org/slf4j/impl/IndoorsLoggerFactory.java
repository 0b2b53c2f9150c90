/*
 * Hands out SLF4J loggers, keeping one IndoorsLogger per name in this factory's map. Each
 * getLogger call first triggers one-time global setup, then looks up or creates the logger under
 * the map's lock.
 */
package org.slf4j.impl;

import com.norlavik.data.DataInitializer;
import com.norlavik.locator.Log;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class IndoorsLoggerFactory implements ILoggerFactory
{
  private Map<String, IndoorsLogger> loggerMap;
  private static IndoorsLoggerFactory instance;

  /**
   * The null check on instance makes setup run once; the class-level lock stops concurrent first
   * calls from repeating it.
   */
  private static synchronized void init()
  {
    if (instance == null) {
      instance = new IndoorsLoggerFactory();
      DataInitializer.initialize();
      Log.init();
    }
  }
  
  public IndoorsLoggerFactory()
  {
    loggerMap = new HashMap<String, IndoorsLogger>();
  }

  public Logger getLogger(String name)
  {
    init();
    // Locking makes the check-and-put atomic, so threads asking for the same name receive the same
    // logger.
    synchronized (this.loggerMap)
    {
      if (!loggerMap.containsKey(name))
      {
        IndoorsLogger slogger = new IndoorsLogger(name);
        loggerMap.put(name, slogger);
        return slogger;
      }
      else {
        return (Logger)loggerMap.get(name);
      }
    }
  }
}
