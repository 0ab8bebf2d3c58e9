package com.hh.frame.dbobj.example;

import com.hh.frame.dbobj.TestDb;
import com.hh.frame.dbobj.mysql.MysqlTable;

import java.sql.Connection;
import java.sql.DriverManager;

/** The README's example: prints the CREATE statement of a MariaDB table (args: schema table). */
public class PrintCreateSql {

    public static void main(String[] args) throws Exception {
        String url = String.format("jdbc:mariadb://%s:%s/", TestDb.setting("mysql.host"), TestDb.setting("mysql.port"));
        try (Connection conn = DriverManager.getConnection(url, TestDb.setting("mysql.user"), TestDb.setting("mysql.password"))) {
            System.out.println(new MysqlTable(conn, args[0], args[1]).getCreateSql());
        }
    }
}
