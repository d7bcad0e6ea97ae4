/*
 * Base state for a plugin: its DMProperty configuration, a log stream, run counters and timings,
 * and the error outcome. setProperty copies the description and display name out of the
 * configuration, and getName derives the shown name from those plus the UID. Timing fields are
 * protected so subclasses fill them, while callers read them through getters. setError records a
 * failure and moves the return code from 0 to 101.
 */
package com.lanmeren.dm.core;

import java.io.PrintStream;

public abstract class DMPlugin
{
    private String name, uid;
    protected boolean initialized = false;
    protected String description = "";
    protected String displayName = "";
    protected DMProperty prop = null;
    /**
     * Defaults to standard output until a logger is passed to the constructor or to setLogger.
     */
    protected PrintStream logger = System.out;

    protected long recordCount = 0;

    protected long startProcessTime = 0;
    protected long endProcessTime = 0;
    protected long readElapsedTime = 0;
    protected long parseElapsedTime = 0;
    protected long writeElapsedTime = 0;
    protected long transformElapsedTime = 0;
    protected int returnCode = 0;
    protected Throwable error = null;
    protected String errorText = "";
    
    public DMPlugin ()
    {
    }
    
    /*
     * Message logging in plugin.
     */
    public DMPlugin (PrintStream logger)
    {
        this.logger = logger;
    }

    public PrintStream getLogger ()
    {
        return logger;
    }
    
    public void setLogger (PrintStream logger)
    {
        this.logger = logger;
    }
    
    public DMProperty getProperty ()
    {
        return prop;
    }
    
    /**
     * prop must be non-null. A "description" entry replaces the description even when blank, but
     * the display name changes only for a non-blank DISPLAY_NAME entry. The local variable shadows
     * the field, hence this.displayName.
     */
    public void setProperty (DMProperty prop)
    {
        this.prop = prop;

        String desc = prop.getProperty("description");
        if (desc != null)
        {
            description = desc;
        }

        String displayName = prop.getProperty(DMProperty.DISPLAY_NAME);
        if (displayName != null && !displayName.trim().isEmpty())
        {
            this.displayName = displayName;
        }
    }
    
    /**
     * Priority is display name, then description, then UID: display name "Orders" with description
     * "Load orders" gives "Orders". When both are blank the UID is used, so it must be set by
     * then. Any result over 36 characters is cut to its first 36.
     */
    public String getName ()
    {
        String retStr = "";
        if (description != null && !description.trim().isEmpty())
        {
            retStr = description;
        }

        if (displayName != null && !displayName.trim().isEmpty())
        {
            retStr = displayName;
        }
        
        if (retStr.isEmpty())
        {
            retStr = this.uid;
        }
        
        if (retStr.length() > 36)
        {
            retStr = retStr.substring(0, 36);
        }

        return retStr;
    }

    public String getUID()
    {
        return this.uid;
    }

    @Deprecated
    public void setName (String name)
    {
        this.name = name;
    }

    public void setUID(String uid)
    {
        this.uid = uid;
    }
    
    public void setDescription (String s)
    {
        this.description = s;
    }
    
    public String getDescription ()
    {
        return this.description;
    }
    
    public long getReadElapsedTime ()
    {
        return readElapsedTime;
    }

    public long getWriteElapsedTime ()
    {
        return writeElapsedTime;
    }
    
    public void setWriteElapsedTime ( long writeElapsedTime)
    {
         this.writeElapsedTime= writeElapsedTime; 
    }
    
    public long getTransformElapsedTime ()
    {
        return transformElapsedTime;
    }

    public long getRecordCount ()
    {
        return recordCount;
    }

    public void setRecordCount (long recordCount)
    {
        this.recordCount = recordCount;
    }

    public int getReturnCode ()
    {
        return returnCode;
    }

    /**
     * uninitialize does not reset the 101 return code set here; it clears only the initialized
     * flag.
     */
    protected void setError (Throwable error)
    {
        this.error = error;
        returnCode = 101;
    }

    public Throwable getError ()
    {
        return this.error;
    }
    
    /**
     * Derived from error, and Throwable.getMessage may itself be null for an error built without a
     * message.
     */
    public String getErrorText ()
    {
        return error == null ? "" : error.getMessage();
    }

    public void uninitialize ()
    {
        initialized = false;
    }
}
