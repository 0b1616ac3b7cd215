// Stand-in for the Kingdee Cosmic platform: the keys a linked list shows (only these rows).
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
