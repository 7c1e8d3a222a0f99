// Stand-in for the host's MySQL SQL generator: never chosen here (the database is PostgreSQL), so it writes the same DDL.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;

public class MysqlSQLGenerator extends PostgresSQLGenerator {
}
