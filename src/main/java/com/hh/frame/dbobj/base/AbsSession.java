/*
 * Session-level catalog access over a connection; built with both case flags false, it lists view
 * names.
 */
package com.hh.frame.dbobj.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public abstract class AbsSession extends AbsBase {

    /**
     * 会话对象
     * @param conn
     */
    public AbsSession(Connection conn) {
        super(conn);
    }

    /**
     * 获取视图名列表
     */
    public abstract Set<String> getViewNames() throws SQLException;
}
