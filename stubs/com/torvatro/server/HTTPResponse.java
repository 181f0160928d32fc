// Stand-in for the host server's HTTPResponse, which can't be had: what a node answers a request
// with, for the server to send.
package com.torvatro.server;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPResponse
{
    private int returnCode = 200;
    private String contentType;
    private long contentLength = -1;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private InputStream inputStream;

    public void setReturnCode(int code)
    {
        returnCode = code;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public void setContentType(String type)
    {
        contentType = type;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentLength(long length)
    {
        contentLength = length;
    }

    /** The body's length, or -1 when it was not set. */
    public long getContentLength()
    {
        return contentLength;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public void setInputStream(InputStream is)
    {
        inputStream = is;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }
}
