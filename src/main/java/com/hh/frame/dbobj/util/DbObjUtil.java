package com.hh.frame.dbobj.util;

import com.hh.frame.dbobj.bean.ColDefineBean;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DbObjUtil {
	public static String getTabCreateSql(List<ColDefineBean> colBeans,String tableName) throws SQLException {
		StringBuffer sb = new StringBuffer();
			sb.append(String.format("create table %s ( \n",tableName ));
			for (int i = 0; i < colBeans.size(); i++) {
				ColDefineBean colBean = colBeans.get(i);
				sb.append(String.format("\t%s %s%s ", colBean.getName(), colBean.getType(), colBean.getDefine()));
				if (StringUtils.isNotBlank(colBean.getDefValue())) {
					sb.append(String.format(" default %s", colBean.getDefValue()));
				}
				if (i != colBeans.size() - 1) {
					sb.append(",\n");
				} else {
					sb.append("\n");
				}
			}
			sb.append(")");
		return sb.toString();
	}

}
