/*
 * Holds a mutable pair of a Code and a free-text detail. Either can be replaced alone through its
 * setter, or both together through set, and toString renders them for logging.
 */
package com.torvibex.tool.status;

/**
 * Very simple storage of a code and a string.
 * 
 */
public final class Status
{
    private Code code;
    private String detail;
    
    public Status( Code code, String detail )
    {
        this.code = code;
        this.detail = detail;
    }

    public final Code getCode()
    {
        return code;
    }

    public final void setCode( Code code )
    {
        this.code = code;
    }

    public final String getDetail()
    {
        return detail;
    }

    public final void setDetail( String detail )
    {
        this.detail = detail;
    }
    
    /**
     * Replaces both fields in one call, for callers that change the code and the detail together.
     */
    public final void set( Code code, String detail )
    {
        this.code = code;
        this.detail = detail;
    }

    public final String toString()
    {
        return "[Status:code=" + code + ",detail='" + detail + "']";    
    }
    
}
