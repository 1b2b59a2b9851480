/*
 * Hibernate SQL Server 2008 dialect that adds column and Hibernate type mappings for the national
 * character JDBC types.
 */
package cn.ixvodor.modules.springdata.jpa.hibernate.dialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * Description:用于替换hibernate.dialect.SQLServer2008Dialect，
 * 将NVARCHAR、NCHAR、LONGNVARCHAR映射为nvarchar/nchar列及字符串类型
 */
public class SqlServer2008Dialect extends SQLServer2008Dialect {

    public SqlServer2008Dialect() {
        super();
        // Registered after super() so these replace any mapping the parent set for the same codes;
        // $l is replaced by the column length.
        registerColumnType(Types.NVARCHAR, "nvarchar($l)");
        registerColumnType(Types.NCHAR, "nchar(1)");
        registerColumnType(Types.LONGNVARCHAR, "nvarchar(max)");
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.NCHAR, StandardBasicTypes.STRING.getName());
        registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
    }

}
