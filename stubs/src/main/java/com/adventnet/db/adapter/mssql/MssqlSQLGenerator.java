// Stand-in for the host's MSSQL SQL generator: never chosen here (the database is PostgreSQL), so it writes the same DDL.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;

public class MssqlSQLGenerator extends PostgresSQLGenerator {
}
