// Stand-in for the host server's TreeNode, which can't be had: a node of the tree that the server
// shares with TiVo boxes, addressed by the path of its nodes' components.
package com.torvatro.calypso;

import com.torvatro.server.HTTPResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class TreeNode implements Comparable
{
    public String name;
    public String majorType;
    public String minorType;
    public long id;

    protected TreeNode parent;

    public TreeNode(TreeNode parent)
    {
        this.parent = parent;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return majorType + "/" + minorType;
    }

    public String getUser()
    {
        return parent == null ? null : parent.getUser();
    }

    /** The parent's path and this node's URL-encoded component; "" at the root. */
    public String getURLEncodedPath()
    {
        if (parent == null) {
            return "";
        }
        return parent.getURLEncodedPath() + "/"
            + URLEncoder.encode(pathComponent(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String XMLEncode(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public int getCount() throws IOException
    {
        return getItems().size();
    }

    public int compareTo(Object other)
    {
        return getName().compareToIgnoreCase(((TreeNode) other).getName());
    }

    public abstract String pathComponent();

    public abstract boolean hasPathComponent(String s);

    public abstract boolean isContainer();

    public abstract List getItems() throws IOException;

    /** A container's entry in its parent's listing. */
    public void printAsItem(PrintWriter pw) throws IOException
    {
        pw.print("  <Item>\n    <Details>\n      <Title>" + XMLEncode(getName()) + "</Title>\n"
            + "      <ContentType>" + getType() + "</ContentType>\n    </Details>\n"
            + "    <Links>\n      <Content>\n        <Url>/TiVoConnect" + XMLEncode(getURLEncodedPath())
            + "</Url>\n      </Content>\n    </Links>\n  </Item>\n");
    }

    /** A container has nothing to play: no headers. */
    public String[] getHeadersForRequest(CalypsoRequest request)
    {
        return new String[0];
    }

    /** A container has nothing to play: 404. */
    public HTTPResponse getResponse(CalypsoRequest request) throws IOException
    {
        HTTPResponse response = new HTTPResponse();
        response.setReturnCode(404);
        return response;
    }

    public void stop()
    {
    }
}
