/*
 * Hibernate PostgreSQL dialect that stores BLOB types as bytea binary data instead of large
 * objects.
 */
package com.r3.cordacrossports

import org.hibernate.dialect.PostgreSQL82Dialect
import org.hibernate.type.descriptor.sql.BinaryTypeDescriptor
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor
import java.sql.Types

class PostgreSQLDialectCustom : PostgreSQL82Dialect() {

    override fun remapSqlTypeDescriptor(sqlTypeDescriptor: SqlTypeDescriptor): SqlTypeDescriptor {
        if (sqlTypeDescriptor.sqlType != Types.BLOB) {
            // Registered on each non-BLOB remap so BLOB columns are created as bytea, while other
            // descriptors keep the parent dialect's mapping.
            registerColumnType(Types.BLOB, "bytea")
            return super.remapSqlTypeDescriptor(sqlTypeDescriptor)
        }

        // BLOB columns are handled as plain binary data instead of large objects.
        return BinaryTypeDescriptor.INSTANCE
    }
}
